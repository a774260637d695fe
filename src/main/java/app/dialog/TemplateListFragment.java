/*
 * Lists saved templates from PremiumManager in a horizontal row. Choosing one closes the dialog
 * and passes the template to the OverlayEventListener's applyTemplate, and deleting one asks for
 * confirmation first. When the caller supplies a non-empty overlay list, an add button reveals a
 * form. That form saves those overlays, serialized to a string, as a new template along with the
 * canvas width and height. newInstance puts the size and overlays in the arguments and the
 * listener in a field. onCreateView calls setupTemplateList, which wires the list, the close
 * button and the add button. The add button calls setupSaveForm only when pressed.
 */
package app.dialog;

import app.util.SerializationUtils;
import app.util.AppUtils;
import app.util.DialogUtils;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.briderio.overlayvideoimage.R;
import com.briderio.overlayvideoimage.models.ParameterizedRunnable;
import com.briderio.overlayvideoimage.models.Template;
import com.briderio.overlayvideoimage.models.overlay.OverlayFilterModel;

import java.io.IOException;
import java.util.ArrayList;

import adapter.TemplateAdapter;
import app.callback.OverlayEventListener;
import data.PremiumManager;

public class TemplateListFragment extends androidx.fragment.app.DialogFragment {
    /**
     * Held only in this field, not in the arguments. It is therefore lost whenever the system
     * rebuilds the dialog.
     */
    private OverlayEventListener listener;
    /**
     * Kept so the delete confirmation can remove the row. It stays null when no templates exist,
     * because no adapter is built then.
     */
    private TemplateAdapter adapter;

    public static TemplateListFragment newInstance(ArrayList<OverlayFilterModel> overlays, int width, int height, OverlayEventListener listener) {
        TemplateListFragment dialog = new TemplateListFragment();
        dialog.listener = listener;
        Bundle arg = new Bundle();
        arg.putInt("CanvasWidth", width);
        arg.putInt("CanvasHeight", height);
        arg.putSerializable("templates", overlays);
        dialog.setArguments(arg);
        return dialog;
    }

    /**
     * Receives the dialog's root view. It shows the hidden form, scrolls to it, and wires both the
     * keyboard Done action and the save button.
     */
    private void setupSaveForm(View v) {
        v.findViewById(R.id.addTemplateLayout).setVisibility(View.VISIBLE);
        ((EditText)v.findViewById(R.id.newTemplateName)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // The Done key reuses the save button's handler. It returns true for every action,
                // so the editor action is always reported as handled.
                if (actionId == EditorInfo.IME_ACTION_DONE && getView() != null) {
                    getView().findViewById(R.id.save).performClick();
                }
                return true;
            }
        });
        // Posted so the scroll runs in a later pass of the UI thread rather than inside this call.
        v.findViewById(R.id.scrollView).post(new Runnable() {
            @Override
            public void run() {
                if (getView() != null) {
                    ((ScrollView)getView().findViewById(R.id.scrollView)).fullScroll(View.FOCUS_DOWN);
                }
            }
        });
        v.findViewById(R.id.addTemplateLayout)
                .findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Here v is the save button and shadows the outer parameter. The root view is used
                // to reach the name field.
                String name = ((EditText)v.getRootView().findViewById(R.id.newTemplateName)).getText().toString().trim();
                // A blank or whitespace-only name does nothing, and the form stays open.
                if (name.length() > 0) {
                    String templateName = name;
                    int i = 1;
                    // Append a numeric suffix until the name is not taken
                    while(PremiumManager.getInstance().templateExists(templateName)) {
                        // The suffix is always added to the trimmed base name, not to the last
                        // attempt. If "Intro" and "Intro_1" both exist, the saved name becomes
                        // "Intro_2".
                        templateName = name + "_" + i;
                        i++;
                    }

                    // The overlays and canvas size are read back from the arguments at save time.
                    ArrayList<OverlayFilterModel> overlays = (ArrayList<OverlayFilterModel>)getArguments().getSerializable("templates");
                    Template template = new Template();
                    template.Name = templateName;
                    template.CanvasHeight = getArguments().getInt("CanvasHeight");
                    template.CanvasWidth = getArguments().getInt("CanvasWidth");
                    // If this block throws an IOException, the trace is printed and no toast
                    // appears. The keyboard stays up and the dialog stays open.
                    try {
                        template.Templates = SerializationUtils.serializeToString(overlays);
                        PremiumManager.getInstance().saveTemplate(template);
                        AppUtils.showToastWithCancel(String.format(getString(R.string.template_saved_message), templateName ), Toast.LENGTH_LONG, 1);
                        AppUtils.hideKeyboard(v.getContext(), v.getRootView().findViewById(R.id.newTemplateName));
                        dismiss();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A dialog that the system rebuilt, as on a turn, reports to the rebuilt editor.
        if (listener == null && getActivity() instanceof OverlayEventListener) listener = (OverlayEventListener) getActivity();
        View view = inflater.inflate(R.layout.dialog_template_picker, container, false);
        setupTemplateList(view);



        return view;

    }

    private void setupTemplateList(View v) {
        // Initialized with the host activity before every use of the singleton in this dialog.
        PremiumManager.initialize(getActivity());
        ArrayList<Template> templates = PremiumManager.getInstance().getTemplates();
        // With no templates, only the empty text is shown. The list gets no layout manager or
        // adapter, and the adapter field stays null.
        if (templates.size() == 0) {
            v.findViewById(R.id.emptyText).setVisibility(View.VISIBLE);
        } else {
            RecyclerView templateListView = v.findViewById(R.id.templateList);
            adapter = new TemplateAdapter(templates, new TemplateAdapter.TemplateItemListener() {
                @Override
                public void onTemplateSelected(Template template) {
                    // Without a listener, a tap on a template is ignored and the dialog stays
                    // open.
                    if (listener != null) {
                        dismiss();
                        listener.applyTemplate(template);
                    }
                }

                @Override
                public void onTemplateDeleteRequested(Template template) {
                    // The list row is removed only when the delete call on PremiumManager reports
                    // success.
                    DialogUtils.showMultiButtonDialog(getActivity(), getString(R.string.delete_template_title), String.format(getString(R.string.delete_template_body),template.Name),getString(R.string.text_yes), getString(R.string.text_no), "", new ParameterizedRunnable() {
                        @Override
                        public void run() {
                            if (PremiumManager.getInstance().deleteTemplate(template.Name)) {
                                if (adapter != null) {
                                    adapter.removeTemplate(template);
                                }
                            }
                        }
                    }, null, null, false);
                }
            });


            templateListView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
            templateListView.setAdapter(adapter);
        }
        v.findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Looks up the name field through the root view even if the save form was never
                // shown.
                AppUtils.hideKeyboard(v.getContext(), v.getRootView().findViewById(R.id.newTemplateName));
                dismiss();
            }
        });
        // The add button is hidden unless the arguments hold a non-empty overlay list. When it is
        // shown, pressing it hides the button and reveals the save form.
        if (getArguments() != null && getArguments().containsKey("templates")) {
            ArrayList<OverlayFilterModel> overlays = (ArrayList<OverlayFilterModel>)getArguments().getSerializable("templates");

            if (overlays != null && overlays.size() > 0) {
                v.findViewById(R.id.addTemplate).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.setVisibility(View.GONE);
                        // Here v is the add button, so its root view is what lets setupSaveForm
                        // find the form's views.
                        setupSaveForm(v.getRootView());
                    }
                });
            } else {
                v.findViewById(R.id.addTemplate).setVisibility(View.GONE);
            }
        } else {
            v.findViewById(R.id.addTemplate).setVisibility(View.GONE);
        }
    }
}
