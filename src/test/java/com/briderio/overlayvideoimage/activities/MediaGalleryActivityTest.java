/*
 * Robolectric tests for MediaGalleryActivity, which lists device media of one kind and returns the
 * item the user picks. setUp installs device media through DeviceMedia and scans a PNG, a GIF, an
 * MP4 and an M4A into the media store, each under a type number. Each test opens the activity with
 * open(), which runs it through its lifecycle and drains the main looper. It then reads rows
 * through list() and row(), which force a layout, and checks the returned item with picked(). Most
 * tests grant storage first; the permission tests instead call onRequestPermissionsResult by hand
 * with chosen results.
 */
package com.briderio.overlayvideoimage.activities;

import static com.briderio.overlayvideoimage.testing.DeviceMedia.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.briderio.overlayvideoimage.R;
import com.briderio.overlayvideoimage.models.gallery.AudioMediaModel;
import com.briderio.overlayvideoimage.models.gallery.GalleryContentModel;
import com.briderio.overlayvideoimage.models.gallery.VisualMediaModel;
import com.briderio.overlayvideoimage.testing.DeviceMedia;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;

import app.util.AppUtils;
import app.util.MediaHelper;
import app.util.PreferencesStore;

@RunWith(RobolectricTestRunner.class)
public class MediaGalleryActivityTest {
    /**
     * Created in setUp; the tests compare returned model paths with these files' absolute paths.
     */
    private File photo;
    private File gif;
    private File clip;
    private File song;

    @Before
    public void setUp() throws Exception {
        DeviceMedia.install();
        File camera = DeviceMedia.folder("DCIM/Camera");
        photo = DeviceMedia.image(camera, "photo.png", Color.RED);
        // The later asserts read 64 back as the picked image's width and 1000 as the clip's
        // duration, so the trailing numbers are duration in milliseconds, then width and height.
        DeviceMedia.scan(photo, 86, "image/png", 0, 64, 48);
        // The GIF is scanned under the same type number as the photo but with a GIF MIME type. The
        // tests still expect one row in the image list and one row in the image/gif pick, so the
        // MIME type keeps the two lists apart.
        gif = DeviceMedia.image(camera, "anim.gif", Color.BLUE);
        DeviceMedia.scan(gif, 86, "image/gif", 0, 64, 48);
        clip = DeviceMedia.video(camera, "clip.mp4", 1);
        DeviceMedia.scan(clip, 87, "video/mp4", 1000, 160, 120);
        // The song sits in a separate Music folder and has no width or height.
        song = DeviceMedia.audio(DeviceMedia.folder("Music"), "song.m4a", 2);
        DeviceMedia.scan(song, 85, "audio/mp4", 2000, 0, 0);
    }

    /**
     * Explicit launch that carries the media type as an extra under the MediaHelper key. The
     * ACTION_GET_CONTENT test instead gives the kind only as a MIME type.
     */
    private static Intent forType(int mediaType) {
        return new Intent(app(), MediaGalleryActivity.class).putExtra(MediaHelper.intentDataMediaType, mediaType);
    }

    private static ActivityController<MediaGalleryActivity> open(Intent intent) {
        // setup() runs create through resume. Idling the main looper then runs any posted work,
        // such as filling the list, before the test reads the adapter.
        ActivityController<MediaGalleryActivity> controller = Robolectric.buildActivity(MediaGalleryActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static RecyclerView list(Activity activity) {
        RecyclerView rv = activity.findViewById(R.id.mediaList);
        // Robolectric does not lay views out by itself. Without this fixed 720x1280 measure and
        // layout the RecyclerView binds no view holders, and findViewHolderForAdapterPosition
        // returns null.
        rv.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 720, 1280);
        return rv;
    }

    private static View row(Activity activity, int position) {
        // Goes through list() each time, so a row fetched after the adapter changes comes from a
        // fresh layout.
        return list(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    private static GalleryContentModel picked(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        // Fails unless the activity set RESULT_OK. The chosen model travels back as a Serializable
        // extra under the editor key.
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        return (GalleryContentModel) shadow.getResultIntent().getSerializableExtra("IntentData_Overlay_Editor");
    }

    @Test
    public void picksAnImageAVideoAndAnAudioClip() {
        // Granted before opening, so the activity builds its list instead of asking for
        // permission.
        DeviceMedia.grantStorage();

        MediaGalleryActivity images = open(forType(86)).get();
        assertEquals(1, list(images).getAdapter().getItemCount());
        // For images a single tap on the row is the pick; no confirm button is involved.
        row(images, 0).performClick();
        VisualMediaModel image = (VisualMediaModel) picked(images);
        assertEquals(photo.getAbsolutePath(), image.path);
        assertEquals(64, image.width);

        MediaGalleryActivity videos = open(forType(87)).get();
        row(videos, 0).performClick();
        VisualMediaModel video = (VisualMediaModel) picked(videos);
        assertEquals(clip.getAbsolutePath(), video.path);
        assertEquals(1000, video.getDuration());

        MediaGalleryActivity audio = open(forType(85)).get();
        View songRow = row(audio, 0);
        // Audio rows start a preview with play/pause. Picking needs the separate OK button.
        songRow.findViewById(R.id.button_play_pause).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The row is fetched again after the looper runs, so the OK click lands on the view that
        // is bound now.
        songRow = row(audio, 0);
        songRow.findViewById(R.id.btnOK).performClick();
        AudioMediaModel chosen = (AudioMediaModel) picked(audio);
        assertEquals(song.getAbsolutePath(), chosen.path);
        // The returned audio model is expected to keep the playing state that the preview set.
        assertTrue("the clip was previewed", chosen.isPlaying);

        // Picking also puts the image first in the recent-images list that PreferencesStore keeps.
        ArrayList<GalleryContentModel> recentImages = PreferencesStore.getArrayList("PreferenceRecentImages");
        assertEquals(photo.getAbsolutePath(), recentImages.get(0).path);
    }

    @Test
    public void modeComesFromTheIntentTypeAndAnOutsidePickGetsAUri() {
        DeviceMedia.grantStorage();
        // No type extra here, only ACTION_GET_CONTENT with a MIME type, so the activity must
        // derive its mode from the MIME type.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/gif").setClass(app(), MediaGalleryActivity.class);

        MediaGalleryActivity gifs = open(intent).get();
        assertEquals(1, list(gifs).getAdapter().getItemCount());
        row(gifs, 0).performClick();

        // For an outside caller the result holds a content URI as its data, not the serialized
        // model.
        Intent result = shadowOf(gifs).getResultIntent();
        assertNull(result.getSerializableExtra("IntentData_Overlay_Editor"));
        assertEquals("content", result.getData().getScheme());
        // GIF picks are recorded under their own recent key, separate from images.
        ArrayList<GalleryContentModel> recentGifs = PreferencesStore.getArrayList("PreferenceRecentGIFs");
        assertEquals(gif.getAbsolutePath(), recentGifs.get(0).path);

        Intent audioIntent = new Intent(Intent.ACTION_GET_CONTENT).setType("audio/*").setClass(app(), MediaGalleryActivity.class);
        MediaGalleryActivity audio = open(audioIntent).get();
        row(audio, 0).findViewById(R.id.btnOK).performClick();
        assertEquals("content", shadowOf(audio).getResultIntent().getData().getScheme());
    }

    @Test
    public void emptyListShowsTheNoContentText() {
        DeviceMedia.grantStorage();
        // The file is deleted and every image row is removed from the media store, because a null
        // selection matches all rows. Neither the disk nor the query then finds anything.
        assertTrue(photo.delete());
        app().getContentResolver().delete(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null);

        MediaGalleryActivity images = open(forType(86)).get();

        // The no-content layout is shown and the adapter stays empty.
        assertEquals(View.VISIBLE, images.findViewById(R.id.layoutNoContent).getVisibility());
        assertEquals(0, list(images).getAdapter().getItemCount());
    }

    @Test
    public void directoryOnlyListsTheExportsAndDeletesOneAfterConfirming() throws Exception {
        DeviceMedia.grantStorage();
        // Written into the export directory the app uses for this type, not into DCIM/Camera.
        File exported = DeviceMedia.image(new File(AppUtils.getExportDirectory(86)), "export1.png", Color.GREEN);
        DeviceMedia.scan(exported, 86, "image/png", 0, 64, 48); // found by the query and on disk, listed once
        // With the directory-only flag the camera photo from setUp must not appear, leaving just
        // the export.
        Intent intent = forType(86).putExtra("IntentDataSelectMediaInDirectoryOnly", true);

        MediaGalleryActivity exports = open(intent).get();
        assertEquals(1, list(exports).getAdapter().getItemCount());

        // A long press opens an options dialog whose first item is expected to be the delete text.
        row(exports, 0).performLongClick();
        AlertDialog options = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView items = options.getListView();
        assertEquals(exports.getString(R.string.delete_text), items.getAdapter().getItem(0));
        // Choosing delete only opens a second, confirming dialog; the file must still exist until
        // that is accepted.
        shadowOf(items).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        assertTrue(exported.exists());
        // The confirm dialog uses a custom layout, and this view is its accepting button. Clicking
        // it removes both the file and the row.
        confirm.findViewById(R.id.alignInfoButton1Txt).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(exported.exists());
        assertEquals(0, list(exports).getAdapter().getItemCount());
    }

    @Test
    public void deniedStoragePermissionBuildsNoListPointsToSettingsAndCloses() {
        // Storage is not granted, so opening asks for the permission and keeps the list hidden.
        MediaGalleryActivity images = open(forType(86)).get();
        ShadowActivity.PermissionsRequest request = shadowOf(images).getLastRequestedPermission();
        assertNotNull(request);
        assertEquals(View.GONE, images.findViewById(R.id.mediaList).getVisibility());

        // Every requested permission is reported denied, whatever the number of permissions asked
        // for.
        int[] denied = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        images.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.GONE, images.findViewById(R.id.mediaList).getVisibility());
        // Cast to the AppCompat dialog type. Its positive button text is expected to point the
        // user to the settings screen.
        androidx.appcompat.app.AlertDialog settings = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(settings.isShowing());
        assertEquals(images.getString(R.string.permission_go_to_settings),
                settings.getButton(android.content.DialogInterface.BUTTON_POSITIVE).getText().toString());
        settings.dismiss();
        // After the dialog is dismissed, Back finishes the activity.
        images.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(images.isFinishing());
    }

    @Test
    public void aPermissionDeniedOnceBesideAGrantedOneIsNotTakenAsDeniedForGood() {
        MediaGalleryActivity images = open(forType(86)).get();
        ShadowActivity.PermissionsRequest request = shadowOf(images).getLastRequestedPermission();
        // Only the first permission is granted. The others are denied, but each is flagged as
        // still showing a rationale, which on Android means the user can still be asked again.
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        results[0] = PackageManager.PERMISSION_GRANTED;
        shadowOf(images).grantPermissions(request.requestedPermissions[0]);
        for (int i = 1; i < results.length; i++) {
            shadowOf(images.getPackageManager()).setShouldShowRequestPermissionRationale(request.requestedPermissions[i], true);
        }

        images.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        shadowOf(Looper.getMainLooper()).idle();

        // Passes when no dialog was ever shown, or when the latest one is closed.
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void grantedLaterBuildsTheListOfTheAskedType() {
        MediaGalleryActivity videos = open(forType(87)).get();
        ShadowActivity.PermissionsRequest request = shadowOf(videos).getLastRequestedPermission();

        DeviceMedia.grantStorage();
        // A new int array is all zeros, and PERMISSION_GRANTED is 0, so this reports every
        // permission as granted.
        int[] granted = new int[request.requestedPermissions.length];
        videos.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        shadowOf(Looper.getMainLooper()).idle();

        // The list appears and is built for the type in the launching intent; its first row is the
        // clip.
        assertEquals(View.VISIBLE, videos.findViewById(R.id.mediaList).getVisibility());
        row(videos, 0).performClick();
        assertEquals(clip.getAbsolutePath(), picked(videos).path);
    }
}
