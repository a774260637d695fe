/*
 * Robolectric tests of the main screen on a 360x640dp configuration. They cover the per-type
 * project tabs and the gallery-then-editor flow for new projects, and a saved draft offered before
 * the gallery. They also cover delete and share from the long-press dialog, the storage permission
 * request, the handling of export replies, the cancel broadcast and the notification hand-off.
 * Each test starts from setUp, which installs fake device media and places one video and one image
 * in their export folders. Tests reach the activity through open(), or a subclass for real pending
 * results, and idle the main looper before asserting so that posted work has run.
 */
package com.briderio.overlayvideoimage.activities;

import static com.briderio.overlayvideoimage.testing.DeviceMedia.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.JobIntentService;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.briderio.overlayvideoimage.R;
import com.briderio.overlayvideoimage.models.EditMediaModel;
import com.briderio.overlayvideoimage.models.gallery.VisualMediaModel;
import com.briderio.overlayvideoimage.models.overlay.GIFOverlayFilterModel;
import com.briderio.overlayvideoimage.models.overlay.text_overlay.Font;
import com.briderio.overlayvideoimage.models.overlay.text_overlay.TextOverlayFilterModel;
import com.briderio.overlayvideoimage.services.MediaProcessingServiceTest;
import com.briderio.overlayvideoimage.testing.DeviceMedia;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

import app.dialog.MediaOptionsFragment;
import app.gallery.MyProjectsFragment;
import app.util.AppUtils;
import app.util.MediaHelper;
import app.util.PreferencesStore;
import app.util.SerializationUtils;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class MainActivityTest {
    /**
     * Created in setUp as project1.mp4 under the export folder for 87; the video tab lists it as
     * "project1".
     */
    private File exportedVideo;
    /**
     * Created in setUp as a yellow project2.png under the export folder for 86; it is also reused
     * as the picked base image in editor tests.
     */
    private File exportedImage;

    @Before
    public void setUp() throws Exception {
        // Must run before the exported files are created, since those files are written through
        // the installed fake media.
        DeviceMedia.install();
        // JobIntentService keeps the job scheduler of the first test's application that enqueued
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
        exportedVideo = DeviceMedia.video(new File(AppUtils.getExportDirectory(87)), "project1.mp4", 1);
        exportedImage = DeviceMedia.image(new File(AppUtils.getExportDirectory(86)), "project2.png", Color.YELLOW);
    }

    /**
     * Builds the activity through its full setup lifecycle and drains the main looper, so that
     * list loads or dialogs posted during creation are present when the test asserts.
     */
    private static MainActivity open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** The list of the tab that is shown, laid out. */
    private static RecyclerView shownList(MainActivity main) {
        View pager = main.findViewById(R.id.projectsPager);
        // The pager has no real window, so it is measured and laid out by hand at 720x1000; only
        // then does it attach its page fragments.
        pager.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 720, 1000);
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            // Several project fragments can exist at once as off-screen pages, so only the resumed
            // one counts as the shown tab.
            if (fragment instanceof MyProjectsFragment && fragment.isResumed()) {
                RecyclerView list = fragment.getView().findViewById(R.id.recyclerView);
                // The list itself is laid out too, because findViewHolderForAdapterPosition
                // returns null for rows that were never bound.
                list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
                list.layout(0, 0, 720, 1000);
                return list;
            }
        }
        // Reached when no resumed project fragment exists, for example before the pager has been
        // laid out.
        throw new AssertionError("no project tab is shown");
    }

    private static String title(RecyclerView list, int position) {
        // Reads the fileName text of an already laid-out row; the position must be bound, or the
        // holder lookup yields null and this throws.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.fileName)).getText().toString();
    }

    @Test
    public void tabsListTheExportedProjectsAndNewProjectsPickABase() {
        // Without the grant the tab requests permission instead of listing, as the permission test
        // shows.
        DeviceMedia.grantStorage();
        MainActivity main = open();

        RecyclerView videos = shownList(main);
        assertEquals(1, videos.getAdapter().getItemCount());
        assertEquals("project1", title(videos, 0));

        main.findViewById(R.id.tabImages).performClick();
        RecyclerView images = shownList(main);
        assertEquals(1, images.getAdapter().getItemCount());
        assertEquals("project2", title(images, 0));

        // The image button starts the gallery for a result, with the type value 86 used both as an
        // extra and as the request code.
        main.findViewById(R.id.btnNewImageProject).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaGalleryActivity.class.getName(), pick.intent.getComponent().getClassName());
        assertEquals(86, pick.intent.getIntExtra(MediaHelper.intentDataMediaType, 0));
        assertEquals(86, pick.requestCode);

        VisualMediaModel picked = new VisualMediaModel("photo", exportedImage.getAbsolutePath(), 0, 86);
        // Simulates the gallery's reply under the same request code, which makes the activity
        // forward the picked item to the editor under REQUEST_EDITOR.
        main.onActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().putExtra("IntentData_Overlay_Editor", picked));
        ShadowActivity.IntentForResult editor = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(EditMediaActivity.class.getName(), editor.intent.getComponent().getClassName());
        assertEquals(86, editor.intent.getIntExtra(MediaHelper.intentDataMediaType, 0));
        assertEquals(exportedImage.getAbsolutePath(), ((VisualMediaModel) editor.intent.getSerializableExtra("IntentData_Overlay_Editor")).path);
        assertEquals(MainActivity.REQUEST_EDITOR, editor.requestCode);
    }

    @Test
    public void aSavedDraftIsOfferedFirstAndReopensOrIsDropped() throws Exception {
        EditMediaModel draft = new EditMediaModel();
        draft.MediaType = 87;
        draft.EditingMedia = new VisualMediaModel("project1", exportedVideo.getAbsolutePath(), 0, 87);
        // The draft is stored before open(), so the new-video button finds it and shows the offer
        // dialog instead of the gallery.
        PreferencesStore.putPreference("PreferenceSavedVideoDraft", SerializationUtils.serializeToString(draft));
        MainActivity main = open();

        main.findViewById(R.id.btnNewVideoProject).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MediaOptionsFragment offer = (MediaOptionsFragment) main.getSupportFragmentManager().findFragmentByTag(MediaOptionsFragment.class.getName());
        // Clicking the draft's row reopens it: the editor receives the whole EditMediaModel, and
        // the intent's type extra is 91 rather than the draft's own 87.
        offer.getDialog().findViewById(R.id.fileName).performClick();
        ShadowActivity.IntentForResult editor = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(EditMediaActivity.class.getName(), editor.intent.getComponent().getClassName());
        assertEquals(91, editor.intent.getIntExtra(MediaHelper.intentDataMediaType, 0));
        assertEquals(exportedVideo.getAbsolutePath(), ((EditMediaModel) editor.intent.getSerializableExtra("IntentData_Overlay_Editor")).EditingMedia.path);

        main.findViewById(R.id.btnNewVideoProject).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        offer = (MediaOptionsFragment) main.getSupportFragmentManager().findFragmentByTag(MediaOptionsFragment.class.getName());
        // The clear control deletes the stored draft; the looper is idled so that the dismissal
        // and the preference write complete.
        offer.getDialog().findViewById(R.id.clear).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", PreferencesStore.getPreference("PreferenceSavedVideoDraft", ""));
        // With the draft gone, the same button goes straight to the gallery.
        main.findViewById(R.id.btnNewVideoProject).performClick();
        assertEquals(MediaGalleryActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void deletingAProjectAsksFirstThenRemovesTheFile() {
        DeviceMedia.grantStorage();
        MainActivity main = open();
        RecyclerView videos = shownList(main);

        // A long press on the first row opens the options list dialog.
        videos.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        ListView options = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // below Q a third option renames; on this SDK only delete and share are offered
        assertEquals(2, options.getAdapter().getCount());
        // Item 0 is delete; it only opens a confirmation, so the file still exists until that
        // dialog's button is clicked.
        shadowOf(options).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(exportedVideo.exists());
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.alignInfoButton1Txt).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(exportedVideo.exists());
        // After confirming, the row is removed from the adapter as well as from disk.
        assertEquals(0, videos.getAdapter().getItemCount());
    }

    @Test
    public void sharingAProjectOffersTheFileThroughTheProvider() {
        DeviceMedia.grantStorage();
        MainActivity main = open();
        RecyclerView videos = shownList(main);

        videos.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        ListView options = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Item 1 is share, which starts a chooser for a result that wraps the real send intent.
        shadowOf(options).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();

        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/*", send.getType());
        // The stream Uri is issued under the app's file-provider authority rather than as a raw
        // file path.
        assertEquals("com.briderio.overlayvideoimage.provider", ((android.net.Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
    }

    @Test
    public void withoutStorageAccessTheTabAsksAndListsOnceGranted() {
        // Storage is not granted here, so opening the screen records a permission request.
        MainActivity main = open();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertTrue(request != null);

        DeviceMedia.grantStorage();
        int[] granted = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        // Replies with every requested permission granted under the request's own code, which
        // should make the tab load and show the video.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView videos = shownList(main);
        assertEquals(View.VISIBLE, videos.getVisibility());
        assertEquals(1, videos.getAdapter().getItemCount());
    }

    @Test
    public void theEditorsResultIsExportedAndTheRepliesAreShown() {
        DeviceMedia.grantStorage();
        MainActivity main = open();
        EditMediaModel edit = new EditMediaModel();
        edit.MediaType = 86;
        edit.EditingMedia = new VisualMediaModel("photo", exportedImage.getAbsolutePath(), 0, 86);
        edit.OverlayFilterModels = new ArrayList<>();
        edit.OverlayFilterModels.add(new GIFOverlayFilterModel());

        // An editor result makes the activity pick an output path and schedule the processing job.
        main.onActivityResult(MainActivity.REQUEST_EDITOR, Activity.RESULT_OK, new Intent().putExtra("IntentData_Overlay_Editor", edit));

        JobScheduler jobs = (JobScheduler) main.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Only the first pending job is checked; its id is 1620.
        assertEquals(1620, jobs.getAllPendingJobs().get(0).getId());
        // The output path is assigned on the passed model itself, inside the export folder for 86
        // and ending in .gif.
        assertTrue(edit.OutputPath, edit.OutputPath.startsWith(AppUtils.getExportDirectory(86)) && edit.OutputPath.endsWith(".gif"));

        // Codes 3 and 2 are progress replies: the panel appears and the double 40.0 becomes
        // progress 40 on the bar.
        main.onActivityResult(MainActivity.REQUEST_EXPORT, 3, new Intent().putExtra("RESULT", "conversion_started"));
        main.onActivityResult(MainActivity.REQUEST_EXPORT, 2, new Intent().putExtra("RESULT", 40.0));
        assertEquals(View.VISIBLE, main.findViewById(R.id.exportProgressPanel).getVisibility());
        assertEquals(40, ((ProgressBar) main.findViewById(R.id.exportProgress)).getProgress());

        // Code 0 with a result string ends the export: the panel hides, the processed counter goes
        // from 0 to 1, and the review screen opens.
        main.onActivityResult(MainActivity.REQUEST_EXPORT, 0, new Intent().putExtra("RESULT", "!a@content://media/external/images/media/1||##/x.gif||##x"));
        assertEquals(View.GONE, main.findViewById(R.id.exportProgressPanel).getVisibility());
        assertEquals(1, (int) PreferencesStore.getPreference("PreferenceTotalMediaProcessed", 0));
        assertEquals(ReviewAppActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Once a review is marked submitted, a second success raises the counter to 2 but starts
        // no activity.
        PreferencesStore.putPreference("PreferenceReviewSubmitted", true);
        main.onActivityResult(MainActivity.REQUEST_EXPORT, 0, new Intent().putExtra("RESULT", "!a@content://media/external/images/media/2||##/y.gif||##y"));
        assertEquals(2, (int) PreferencesStore.getPreference("PreferenceTotalMediaProcessed", 0));
        assertEquals(null, shadowOf(main).getNextStartedActivity());

        // Code 6 carries an integer result_code and leads to a dialog being shown after the looper
        // idles.
        main.onActivityResult(MainActivity.REQUEST_EXPORT, 6, new Intent().putExtra("result_code", 8));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The main screen with the pending result that a device gives it, made with the flags it asks for. */
    public static class OnDevice extends MainActivity {
        /**
         * Holds the last pending result built, so that a test can hand it to the processing
         * service.
         */
        PendingIntent pendingResult;

        @Override
        public PendingIntent createPendingResult(int requestCode, Intent data, int flags) {
            // Returns a broadcast limited to this package, with the caller's request code and
            // flags, so that the service's replies can be captured as intents.
            pendingResult = PendingIntent.getBroadcast(this, requestCode, new Intent("export.reply").setPackage(getPackageName()), flags);
            return pendingResult;
        }
    }

    @Test
    public void aFailedExportShowsTheServicesCode() throws Exception {
        DeviceMedia.grantStorage();
        // Built without open(), since nothing posted at start-up is awaited before startExport.
        OnDevice main = Robolectric.buildActivity(OnDevice.class).setup().get();
        File base = DeviceMedia.image(DeviceMedia.folder("Pictures"), "gone.png", Color.RED);
        EditMediaModel edit = new EditMediaModel();
        edit.MediaType = 86;
        edit.EditingMedia = new VisualMediaModel("gone", base.getAbsolutePath(), 0, 86);
        edit.OverlayFilterModels = new ArrayList<>();
        edit.OverlayFilterModels.add(new TextOverlayFilterModel("gone", new Font("Arial", 12, Color.WHITE, 0)));
        main.startExport(edit);
        // The base image is deleted after the export starts, so the service run below has to fail
        // on it.
        base.delete();

        ArrayList<Intent> replies = MediaProcessingServiceTest.run(new Intent().putExtra("pending_result", main.pendingResult).putExtra("IntentData_Overlay_Editor", edit));
        // Only the service's last reply, the failure, is fed back under REQUEST_EXPORT with code
        // 6.
        main.onActivityResult(MainActivity.REQUEST_EXPORT, 6, replies.get(replies.size() - 1));
        shadowOf(Looper.getMainLooper()).idle();
        String shown = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogBodyText)).getText().toString();
        // The dialog body must contain the service's code as "error 13".
        assertTrue(shown, shown.contains("error 13"));
    }

    @Test
    public void cancelSendsTheStopBroadcast() {
        MainActivity main = open();
        // Cancel works without an export running; it sends a broadcast.
        main.findViewById(R.id.btnCancelExport).performClick();

        Intent stop = shadowOf(main.getApplication()).getBroadcastIntents().get(0);
        assertEquals("com.briderio.overlayvideoimage.stopmediaprocessing", stop.getAction());
        // The stop broadcast is restricted to this package.
        assertEquals(main.getPackageName(), stop.getPackage());
    }

    @Test
    public void notificationBringsTheMainScreenForward() {
        Intent fromNotification = new Intent(app(), NotificationActivity.class).putExtra("notification", true);
        // The notification activity is opened with the notification extra, as a tapped
        // notification would open it.
        Activity opened = Robolectric.buildActivity(NotificationActivity.class, fromNotification).setup().get();

        Intent next = shadowOf(opened).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The flags must equal REORDER_TO_FRONT exactly, so an existing main screen is brought
        // forward rather than stacked; the notification activity then finishes.
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, next.getFlags());
        assertTrue(opened.isFinishing());
    }
}
