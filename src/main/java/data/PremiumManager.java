/*
 * Holds one shared instance that reports the premium status and stores the saved templates as a
 * list under a single preferences key. initialize has to run before getInstance, which returns
 * null until then. Each template method reads the whole list, changes it and writes it back.
 */
package data;

import android.content.Context;

import com.briderio.overlayvideoimage.models.Template;
import com.telriro.premiumhelper.Premium;

import java.util.ArrayList;

import app.util.PreferencesStore;

/**
 * The user's premium purchase, as the premium service knows it, and the templates, which are kept
 * in the app's own preferences.
 */
public class PremiumManager {
    private static final String TEMPLATES_KEY = "PreferenceTemplates";
    private static PremiumManager instance;

    public static void initialize(Context context) {
        // Later calls keep the first instance.
        if (instance == null) {
            instance = new PremiumManager();
        }
    }

    public static PremiumManager getInstance() {
        return instance;
    }

    public boolean hasActivePurchase() {
        return Premium.hasActivePurchase();
    }

    @SuppressWarnings("unchecked")
    public ArrayList<Template> getTemplates() {
        ArrayList<Template> templates = PreferencesStore.getArrayList(TEMPLATES_KEY);
        // Gives an empty list when nothing is stored, so callers need no null check.
        return templates != null ? templates : new ArrayList<>();
    }

    public boolean templateExists(String name) {
        for (Template template : getTemplates()) {
            if (template.Name.equals(name)) {
                return true;
            }
        }
        return false;
    }

    public void saveTemplate(Template template) {
        ArrayList<Template> templates = getTemplates();
        // Appended without any name check; templateExists is there to find a duplicate first.
        templates.add(template);
        PreferencesStore.putArrayList(TEMPLATES_KEY, templates);
    }

    /** Whether a template of that name was there to delete. */
    public boolean deleteTemplate(String name) {
        ArrayList<Template> templates = getTemplates();
        for (int i = 0; i < templates.size(); i++) {
            // Only the first template with that name is removed, and only then is the list written
            // back.
            if (templates.get(i).Name.equals(name)) {
                templates.remove(i);
                PreferencesStore.putArrayList(TEMPLATES_KEY, templates);
                return true;
            }
        }
        return false;
    }
}
