/*
 * Robolectric tests for the two size dialogs. Each test shows a dialog in a fresh activity, sets
 * its inputs, presses the done or save button and checks what onResolutionSelected received. The
 * shared listener records the last resolution and size and counts its calls. The rebuild test uses
 * an activity that is itself the listener, so the dialog has to report to the new activity after
 * recreation.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.briderio.overlayvideoimage.R;
import com.briderio.overlayvideoimage.models.SerializablePoint;
import com.briderio.overlayvideoimage.models.Template;
import com.briderio.overlayvideoimage.models.overlay.OverlayFilterModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.callback.OverlayEventListener;

/** The save dialogs' rules: the listed widths keep the aspect and are even, sizes in kilobits, the custom width's bounds, empty and cancelled input. */
@RunWith(RobolectricTestRunner.class)
public class SaveDialogsTest {
    private SerializablePoint chosen;
    /**
     * Starts at -1 so that a reported size of 0 can be told apart from no report at all.
     */
    private float size = -1;
    /**
     * Counts reports, so refused input can be checked as no call at all.
     */
    private int calls;

    private final OverlayEventListener listener = new OverlayEventListener() {
        @Override
        public void onOverlayAction(String action, OverlayFilterModel overlay) {
        }

        @Override
        public void onResolutionSelected(SerializablePoint resolution, float size) {
            chosen = resolution;
            SaveDialogsTest.this.size = size;
            calls++;
        }

        @Override
        public void applyTemplate(Template template) {
        }
    };

    private static View show(DialogFragment dialog) {
        // Each call builds a new activity, so every dialog starts without earlier state.
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        dialog.show(host.getSupportFragmentManager(), "dialog");
        shadowOf(Looper.getMainLooper()).idle();
        return dialog.getView();
    }

    @Test
    public void aListedWidthKeepsTheAspectAndTheTargetSizeIsInKilobits() {
        View dialog = show(ResizeDialog.newInstance(new SerializablePoint(1920, 1080), true, true, listener));

        ((RadioButton) dialog.findViewById(R.id.radioHd)).setChecked(true);
        ((EditText) dialog.findViewById(R.id.editSize)).setText("2");
        dialog.findViewById(R.id.saveButton).performClick();

        // 1920 x 1080 at a width of 720 keeps the aspect at 720 x 405. The expected height is 404,
        // the even number just below.
        assertEquals(new SerializablePoint(720, 404), chosen);
        // A typed size of 2 is expected to arrive as 15625.
        assertEquals(15625f, size, 0.01f);
    }

    /** An editor that takes the save dialog's choice, as the real one does. */
    public static class Editor extends AppCompatActivity implements OverlayEventListener {
        /**
         * Static so that it outlives the activity instance that recreate replaces. It is not reset
         * between tests.
         */
        static SerializablePoint chosen;

        @Override
        public void onOverlayAction(String action, OverlayFilterModel overlay) {
        }

        @Override
        public void onResolutionSelected(SerializablePoint resolution, float size) {
            chosen = resolution;
        }

        @Override
        public void applyTemplate(Template template) {
        }
    }

    @Test
    public void aSaveDialogRebuiltOnATurnReportsToTheRebuiltEditor() {
        org.robolectric.android.controller.ActivityController<Editor> turning = Robolectric.buildActivity(Editor.class).setup();
        // The editor activity itself is handed to the dialog as its listener.
        ResizeDialog.newInstance(new SerializablePoint(1920, 1080), false, true, turning.get()).show(turning.get().getSupportFragmentManager(), "size");
        shadowOf(Looper.getMainLooper()).idle();

        turning.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is found again by its tag in the rebuilt activity's fragment manager.
        View dialog = ((DialogFragment) turning.get().getSupportFragmentManager().findFragmentByTag("size")).getView();
        ((RadioButton) dialog.findViewById(R.id.radioBigSd)).setChecked(true);
        dialog.findViewById(R.id.saveButton).performClick();

        // The rebuilt editor, not the destroyed one, receives 640 x 360.
        assertEquals(new SerializablePoint(640, 360), Editor.chosen);
    }

    @Test
    public void theSourceResolutionSendsNone() {
        View dialog = show(ResizeDialog.newInstance(new SerializablePoint(640, 360), false, true, listener));

        ((RadioButton) dialog.findViewById(R.id.radioSourceResolution)).setChecked(true);
        dialog.findViewById(R.id.saveButton).performClick();

        // Keeping the source resolution reports a null resolution and a size of 0.
        assertNull(chosen);
        assertEquals(0f, size, 0f);
    }

    @Test
    public void aCustomWidthIsBoundedAndEmptyOrCancelledInputSendsMinusThree() {
        View custom = show(OverlaySizeDialogFragment.newInstance(new SerializablePoint(1920, 1080), 0f, listener));
        EditText width = custom.findViewById(R.id.editTextOverlaySizePixels);
        // A width of 50 is below the allowed range, so Done puts 120 in the field and reports
        // nothing.
        width.setText("50");
        custom.findViewById(R.id.btnSizeDone).performClick();
        assertEquals("120", width.getText().toString());
        assertEquals(0, calls);

        width.setText("960");
        ((EditText) custom.findViewById(R.id.editTextOverlaySizeMeasurement)).setText("2");
        custom.findViewById(R.id.btnSizeDone).performClick();
        // A width of 960 keeps the 16:9 aspect as 960 x 540, since 960 x 1080 / 1920 = 540. The
        // typed 2 is expected as 15825.
        assertEquals(new SerializablePoint(960, 540), chosen);
        assertEquals(15825f, size, 0.01f);

        // With the width left empty, Done reports -3, -3 and hands back unchanged the 7812.5 size
        // passed to newInstance.
        View empty = show(OverlaySizeDialogFragment.newInstance(new SerializablePoint(1920, 1080), 7812.5f, listener));
        empty.findViewById(R.id.btnSizeDone).performClick();
        assertEquals(new SerializablePoint(-3, -3), chosen);
        assertEquals(7812.5f, size, 0.01f);

        View cancelled = show(OverlaySizeDialogFragment.newInstance(new SerializablePoint(1920, 1080), 100f, listener));
        // Cancel reports the same -3, -3 together with the size it was given, 100.
        cancelled.findViewById(R.id.btnSizeCancel).performClick();
        assertEquals(new SerializablePoint(-3, -3), chosen);
        assertEquals(100f, size, 0.01f);
    }
}
