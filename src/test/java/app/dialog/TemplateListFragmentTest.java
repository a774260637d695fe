/*
 * Drives the template dialog under Robolectric through saving, listing, deleting and applying.
 * Each call to show builds a fresh host activity and dialog, but the saved templates live in the
 * PremiumManager singleton, so each step sees what the steps before it saved or deleted and the
 * order of steps matters. The listener writes the applied template into a field that the test
 * reads at the end.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.briderio.overlayvideoimage.R;
import com.briderio.overlayvideoimage.models.SerializablePoint;
import com.briderio.overlayvideoimage.models.Template;
import com.briderio.overlayvideoimage.models.overlay.OverlayFilterModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import app.callback.OverlayEventListener;
import data.PremiumManager;

/** The template list's rules: saving under a free name, the empty list, applying and deleting. */
@RunWith(RobolectricTestRunner.class)
public class TemplateListFragmentTest {
    /**
     * Only the listener's applyTemplate sets this field. It stays null until a row is clicked,
     * which the test checks before it clicks one.
     */
    private Template applied;

    /**
     * Listener given to every dialog. The test observes only applyTemplate, so the other two
     * callbacks do nothing.
     */
    private final OverlayEventListener listener = new OverlayEventListener() {
        @Override
        public void onOverlayAction(String action, OverlayFilterModel overlay) {
        }

        @Override
        public void onResolutionSelected(SerializablePoint resolution, float size) {
        }

        @Override
        public void applyTemplate(Template template) {
            applied = template;
        }
    };

    /**
     * Builds and resumes a new host activity, creates the dialog for the given overlays on a 640
     * by 360 canvas, and returns the dialog's view once the main looper has run.
     */
    private View show(ArrayList<OverlayFilterModel> overlays) {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The app theme is set on the host before the dialog is shown on it.
        host.setTheme(R.style.AppTheme);
        TemplateListFragment dialog = TemplateListFragment.newInstance(overlays, 640, 360, listener);
        dialog.show(host.getSupportFragmentManager(), "templates");
        // The show transaction is not run until the main looper idles, and getView returns null
        // until it has run.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog.getView();
    }

    /**
     * Opens the name field, types the name, presses save, then idles so that posted work finishes
     * before the store is read.
     */
    private void save(View dialog, String name) {
        dialog.findViewById(R.id.addTemplate).performClick();
        ((EditText) dialog.findViewById(R.id.newTemplateName)).setText(name);
        dialog.findViewById(R.id.save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void savingTwiceUnderOneNameAddsASuffixAndTheListAppliesAndDeletes() {
        ArrayList<OverlayFilterModel> overlays = new ArrayList<>();
        overlays.add(new OverlayFilterModel());
        // The first dialog has one overlay and the store has no templates yet, so the empty text
        // is visible.
        View empty = show(overlays);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.emptyText).getVisibility());

        // The first save goes into the empty store under the plain name.
        save(empty, "party");
        // A second dialog saves the same name. Because "party" is already taken, the store gets
        // "party_1", as asserted below.
        save(show(overlays), "party");
        ArrayList<Template> saved = PremiumManager.getInstance().getTemplates();
        assertEquals("party", saved.get(0).Name);
        assertEquals("party_1", saved.get(1).Name);
        // The canvas width passed to show, 640, is kept on the saved template.
        assertEquals(640, saved.get(1).CanvasWidth);

        // With no overlays on the canvas the add button is gone, so this dialog can only list,
        // apply and delete.
        View list = show(new ArrayList<>());
        assertEquals(View.GONE, list.findViewById(R.id.addTemplate).getVisibility());
        RecyclerView templates = list.findViewById(R.id.templateList);
        // A RecyclerView creates row holders only after it is measured and laid out. Without this,
        // findViewHolderForAdapterPosition returns null.
        templates.measure(0, 0);
        templates.layout(0, 0, 1000, 200);
        // Deleting the row at position 1 opens a confirmation dialog. Nothing is removed until its
        // button is pressed.
        templates.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.deleteTemplate).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.alignInfoButton1Txt).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the confirmation, one of the two saved templates is left.
        assertEquals(1, PremiumManager.getInstance().getTemplates().size());

        assertNull(applied);
        // Clicking the whole row, rather than its delete button, applies the template through the
        // listener.
        templates.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("party", applied.Name);
    }
}
