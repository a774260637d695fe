/*
 * Robolectric tests that show the overlay settings dialog in a bare activity, type times into its
 * fields, press Save and check what the callback received. Each save the dialog accepts appends
 * its start and end to saved, so a refused save shows up as an unchanged list. The last test
 * checks instead that a dialog rebuilt with its activity is gone.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.briderio.overlayvideoimage.R;
import com.briderio.overlayvideoimage.models.FilterDuration;
import com.briderio.overlayvideoimage.models.SerializablePoint;
import com.briderio.overlayvideoimage.models.SerializableRect;
import com.briderio.overlayvideoimage.models.gallery.VisualMediaModel;
import com.briderio.overlayvideoimage.models.overlay.OverlayFilterModel;
import com.briderio.overlayvideoimage.models.overlay.OverlayMovementModel;
import com.briderio.overlayvideoimage.models.overlay.VideoOverlayFilterModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import app.callback.CropCallback;

/** The overlay settings' time rules: a video's end follows its start, bounded by the total; bad times are refused. */
@RunWith(RobolectricTestRunner.class)
public class OverlayEditorFragmentTest {
    /**
     * Filled by the callback. It belongs to the test instance, so both dialogs opened in one test
     * add to the same list.
     */
    private final ArrayList<long[]> saved = new ArrayList<>();

    /**
     * Only onSettingsSaved records anything; the crop and trim callbacks are not exercised here.
     */
    private final CropCallback sticker = new CropCallback() {
        @Override
        public void onSettingsSaved(long start, long end, boolean fitOrContinue, boolean muteAudio, int speed, int volume,
                                    OverlayMovementModel movement, boolean belowTemplate, boolean aboveTemplate) {
            saved.add(new long[]{start, end});
        }

        @Override
        public void onTrimSelected(long trimStart, long trimEnd) {
        }

        @Override
        public void onCropRequested() {
        }

        @Override
        public void onCropSelected(SerializableRect cropRect, SerializablePoint resolution) {
        }
    };

    private View open(OverlayFilterModel overlay) {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        OverlayEditorFragment dialog = OverlayEditorFragment.newInstance(overlay, 15, sticker);
        dialog.show(host.getSupportFragmentManager(), "settings");
        // Running the queued main-thread work commits the show, so the dialog's view exists when
        // it is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog.getView();
    }

    /**
     * Hours and minutes are set to 0, so the start is exactly the given number of seconds.
     */
    private static void start(View settings, String seconds) {
        ((EditText) settings.findViewById(R.id.filtersStartHour)).setText("0");
        ((EditText) settings.findViewById(R.id.filtersStartMin)).setText("0");
        ((EditText) settings.findViewById(R.id.filtersStartSec)).setText(seconds);
    }

    private static VisualMediaModel media(int type, long durationMillis) {
        // The type code is whatever the test passes in; the duration and audio flag are set after
        // construction.
        VisualMediaModel media = new VisualMediaModel("clip", "/clip", 0, type);
        media.setDuration(durationMillis);
        media.hasAudio = true;
        return media;
    }

    @Test
    public void aVideosEndFollowsItsStartUpToTheTotalAndAStartPastTheTotalIsRefused() {
        VideoOverlayFilterModel video = new VideoOverlayFilterModel();
        video.content = media(87, 5000);
        video.duration = new FilterDuration();
        video.totalDuration = 6000;

        // The clip is 5000 ms long and the total is 6000 ms. A start of 2000 ms plus the clip
        // would end at 7000 ms, but the expected end is held at the 6000 ms total.
        View settings = open(video);
        start(settings, "2");
        settings.findViewById(R.id.saveButton).performClick();
        assertEquals(2000, saved.get(0)[0]);
        assertEquals(6000, saved.get(0)[1]);

        // The same overlay is opened again, this time with a start of 7 s, which is past the 6 s
        // total.
        View late = open(video);
        start(late, "7");
        late.findViewById(R.id.saveButton).performClick();
        // The list still has one entry because the late start was refused. The start-time label
        // shows the total as 00:06.
        assertEquals(1, saved.size());
        assertTrue(((TextView) late.findViewById(R.id.txtstickerstarttime)).getText().toString().contains("00:06"));
    }

    @Test
    public void anImageWhoseStartIsAfterItsEndIsRefused() {
        OverlayFilterModel image = new OverlayFilterModel();
        image.mediaType = 86;
        image.content = media(86, 0);
        image.duration = new FilterDuration();
        image.totalDuration = 10000;

        View settings = open(image);
        // A start of 5 s against an end of 3 s puts the end before the start.
        start(settings, "5");
        ((EditText) settings.findViewById(R.id.stickerEndHOur)).setText("0");
        ((EditText) settings.findViewById(R.id.stickerEndMin)).setText("0");
        ((EditText) settings.findViewById(R.id.stickerEndSec)).setText("3");
        settings.findViewById(R.id.saveButton).performClick();

        // Nothing is saved, and the label shows the validation string from the resources.
        assertTrue(saved.isEmpty());
        assertEquals(settings.getContext().getString(R.string.sticker_fieldsvalidation),
                ((TextView) settings.findViewById(R.id.txtstickerstarttime)).getText().toString());
    }

    @Test
    public void settingsRebuiltOnATurnWithoutTheirStickerCloseInsteadOfSavingToNothing() {
        // The controller is kept, not just the activity, so the activity can be recreated the way
        // it is on a turn.
        org.robolectric.android.controller.ActivityController<AppCompatActivity> turning = Robolectric.buildActivity(AppCompatActivity.class).setup();
        OverlayFilterModel image = new OverlayFilterModel();
        image.mediaType = 86;
        image.content = media(86, 0);
        image.duration = new FilterDuration();
        OverlayEditorFragment.newInstance(image, 15, sticker).show(turning.get().getSupportFragmentManager(), "settings");
        shadowOf(Looper.getMainLooper()).idle();

        turning.recreate();
        shadowOf(Looper.getMainLooper()).idle();

        // After the rebuild, no fragment carries the tag: the dialog is expected to have closed
        // rather than stay open with nothing to save to.
        org.junit.Assert.assertNull(turning.get().getSupportFragmentManager().findFragmentByTag("settings"));
    }
}
