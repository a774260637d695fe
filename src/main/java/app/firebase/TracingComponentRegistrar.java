/*
 * Rewrites each component from a registrar so that creating a named one runs inside a TraceSection
 * labelled with its name. Unnamed components and the list order pass through unchanged.
 */
package app.firebase;

import components.Component;
import components.ComponentContainer;
import components.ComponentRegistrarProcessor;

import com.google.firebase.components.ComponentRegistrar;

import java.util.ArrayList;
import java.util.List;

public class TracingComponentRegistrar implements ComponentRegistrarProcessor {
  private static Object invokeTraced(String name, Component component, ComponentContainer container) {
    try {
      TraceSection.begin(name);
      // end sits in finally so the section closes even when the factory throws.
      return component.getFactory().create(container);
    } finally {
      TraceSection.end();
    }
  }

  @Override
  public List<Component<?>> processRegistrar(ComponentRegistrar registrar) {
    List<Component<?>> list = new ArrayList<>();

    for (Component<?> c : registrar.getComponents()) {
      String component_name = c.getName();
      if (component_name != null) {
        // c is reassigned below, so the lambda captures this separate variable holding the
        // original component.
        Component original = c;
        c = original.withFactory(
            (container) ->
                invokeTraced(component_name, original, container)
        );
      }
      list.add(c);
    }

    return list;
  }
}
