/*
 * Drives EditMediaActivity end to end under Robolectric. Each test opens the editor on an image or
 * video base through an intent, and adds overlays the way a user would: toolbar action, app
 * chooser, then an injected gallery result. It then edits them with taps, drags, two-finger
 * events, dialogs and the undo and redo buttons, and reads the outcome from the overlay fragment,
 * the result intent's EditMediaModel or the saved drafts. Dialogs are found by their class-name
 * tags, and lists are laid out by hand so that their rows exist. Any step that posts work is
 * followed by idling the main looper.
 */
package com.briderio.overlayvideoimage.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.briderio.overlayvideoimage.R;
import com.briderio.overlayvideoimage.components.CropOverlayView;
import com.briderio.overlayvideoimage.components.VideoTimelineView;
import com.briderio.overlayvideoimage.components.sticker.BaseStickerView;
import com.briderio.overlayvideoimage.components.sticker.TextureStickerView;
import com.briderio.overlayvideoimage.models.CropAttributes;
import com.briderio.overlayvideoimage.models.EditMediaModel;
import com.briderio.overlayvideoimage.models.SerializablePoint;
import com.briderio.overlayvideoimage.models.SerializableRect;
import com.briderio.overlayvideoimage.models.gallery.AudioMediaModel;
import com.briderio.overlayvideoimage.models.gallery.GalleryContentModel;
import com.briderio.overlayvideoimage.models.gallery.VisualMediaModel;
import com.briderio.overlayvideoimage.models.overlay.OverlayFilterModel;
import com.briderio.overlayvideoimage.models.overlay.text_overlay.Font;
import com.briderio.overlayvideoimage.models.overlay.text_overlay.TextOverlayFilterModel;
import com.briderio.overlayvideoimage.services.MediaProcessingServiceTest;
import com.briderio.overlayvideoimage.testing.DeviceMedia;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.Serializable;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import app.dialog.BackgroundColorFragment;
import app.dialog.FilterPickerDialog;
import app.dialog.OverlayEditorFragment;
import app.dialog.OverlayTrimDialog;
import app.dialog.ResizeDialog;
import app.dialog.TemplateListFragment;
import app.dialog.TextOverlayDialogFragment;
import app.dialog.TextOverlayEditorFragment;
import app.dialog.VideoOverlayEditorFragment;
import app.dialog.VolumeDialogFragment;
import app.gallery.StickerOverlayFragment;
import app.overlay.editor.ImagePreviewEditFragment;
import app.overlay.editor.VideoEditFragment;
import app.util.MediaHelper;
import app.util.MediaPlayerWrapper;
import data.PremiumManager;
import dialog.MediaOverlayFragment;
import app.util.PreferencesStore;
import app.util.SerializationUtils;

/**
 * The fixed 360x640 dp screen sets the view sizes that the pixel and ratio checks below are
 * computed from.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class EditMediaActivityTest {
    /**
     * A new blue base image is written before each test.
     */
    private File base;

    /**
     * Runs before every test: prepares the device media helper, grants storage, and writes the
     * base image into Pictures, so no test depends on files left by another test.
     */
    @Before
    public void setUp() throws Exception {
        DeviceMedia.install();
        DeviceMedia.grantStorage();
        base = DeviceMedia.image(DeviceMedia.folder("Pictures"), "base.png", Color.BLUE);
    }

    /**
     * Puts the media type and the serialized media under the extra keys the editor reads. Setup
     * takes the activity through create, start and resume, and the idle lets any fragment work
     * posted during start finish before the test touches the views.
     */
    private EditMediaActivity open(int mediaType, Serializable media) {
        Intent intent = new Intent(DeviceMedia.app(), EditMediaActivity.class)
                .putExtra(MediaHelper.intentDataMediaType, mediaType)
                .putExtra("IntentData_Overlay_Editor", media);
        EditMediaActivity editor = Robolectric.buildActivity(EditMediaActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return editor;
    }

    private EditMediaActivity openOnImage() {
        // The base model uses media type 86, the same value that addImage sends in its gallery
        // reply.
        return open(86, new VisualMediaModel("base.png", base.getAbsolutePath(), 1, 86));
    }

    /** The image base with one image overlay on it, added through the toolbar. */
    private EditMediaActivity openOnImageWithLogo() throws Exception {
        EditMediaActivity editor = openOnImage();
        addImage(editor, DeviceMedia.image(DeviceMedia.folder("Pictures"), "logo.png", Color.RED));
        return editor;
    }

    /** The image base with a 160x120 video overlay of the given length, added from the toolbar. */
    private EditMediaActivity openOnImageWithVideo(int millis) throws Exception {
        // The clip file is real, but deviceReads decides what the shadows report: a 160x120 frame
        // and the given length in milliseconds.
        File clip = DeviceMedia.video(DeviceMedia.folder("Movies"), "clip.mp4", 1);
        deviceReads(clip, "160", "120", millis);
        EditMediaActivity editor = openOnImage();
        // Adds the clip through the same chooser and gallery path as images, with toolbar action
        // 93.
        addOverlay(editor, 93, new VisualMediaModel("clip.mp4", clip.getAbsolutePath(), -1, 87));
        return editor;
    }

    /** The toolbar's image action, the app's own gallery chosen, and the gallery's reply. */
    private static void addImage(EditMediaActivity editor, File image) {
        addOverlay(editor, 92, new VisualMediaModel(image.getName(), image.getAbsolutePath(), 2, 86));
    }

    /**
     * Robolectric never runs the gallery. The helper checks that the editor started
     * MediaGalleryActivity asking for the picked model's media type, then hands the reply straight
     * to onActivityResult.
     */
    private static void addOverlay(EditMediaActivity editor, int action, GalleryContentModel picked) {
        editor.onOverlayActionRequested(action, null);
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog is the chooser opened by the action. performItemClick goes through the
        // list's click listener, as a tap would.
        ListView apps = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        shadowOf(apps).performItemClick(0);
        ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(MediaGalleryActivity.class.getName(), pick.intent.getComponent().getClassName());
        // A missing extra reads as 0, so a request without a media type fails this check.
        assertEquals(picked.mediaType, pick.intent.getIntExtra(MediaHelper.intentDataMediaType, 0));
        // The reply carries the request code the editor started the gallery with, together with
        // the picked model under the editor's extra key.
        editor.onActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().putExtra("IntentData_Overlay_Editor", picked));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aPickedImageIsLaidOnTheBaseAndSavingReturnsTheEdit() throws Exception {
        // The image base gets the image preview fragment.
        EditMediaActivity editor = openOnImage();
        assertTrue(editor.previewFragment instanceof ImagePreviewEditFragment);
        File sticker = DeviceMedia.image(DeviceMedia.folder("Pictures"), "sticker.png", Color.RED);

        addImage(editor, sticker);
        // The picked image appears as a sticker on the canvas.
        assertTrue(editor.overlayFragment.hasAnySticker());

        View preview = editor.previewFragment.getView();
        // In this editor, done_button_top takes the last step back (undo) and back_button_top
        // repeats it (redo). The next checks confirm this.
        preview.findViewById(R.id.done_button_top).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(editor.overlayFragment.hasAnySticker());
        preview.findViewById(R.id.back_button_top).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(editor.overlayFragment.hasAnySticker());

        // With an image base, save finishes the activity at once, with no size dialog. It also
        // stores a non-empty image draft in preferences.
        editor.findViewById(R.id.btn_edit_options_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(editor.isFinishing());
        EditMediaModel edit = (EditMediaModel) shadowOf(editor).getResultIntent().getSerializableExtra("IntentData_Overlay_Editor");
        assertEquals(1, edit.OverlayFilterModels.size());
        // The saved overlay keeps the path of the picked file.
        assertEquals(sticker.getAbsolutePath(), edit.OverlayFilterModels.get(0).content.path);
        assertTrue(((String) PreferencesStore.getPreference("PreferenceSavedImageDraft", "")).length() > 0);
    }

    /** What the device's retriever and player read from a clip. */
    private static void deviceReads(File clip, String width, String height, int millis) {
        // Robolectric's retriever and player shadows answer only for data sources registered in
        // advance. The clip is registered once as a file URI and once as a plain path, so the
        // player finds its length whichever form the app opens.
        DataSource source = DataSource.toDataSource(DeviceMedia.app(), Uri.fromFile(clip));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, width);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, height);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(millis));
        // The audio key is given the value "yes" as a string.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
        // MediaInfo takes the duration and a preparation delay. With a delay of 0, the player is
        // prepared as soon as it is asked.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(millis, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(millis, 0));
    }

    /** A 640x360 base video of 2 s with sound. */
    private EditMediaActivity openOnVideo() throws Exception {
        // Builds a real 2-second 640x360 clip with a sine tone so that exports can decode it. The
        // shadows get the matching values through deviceReads.
        File clip = DeviceMedia.ffmpeg(new File(DeviceMedia.folder("Movies"), "base.mp4"), "-f", "lavfi", "-i", "testsrc=size=640x360:rate=10:duration=2",
                "-f", "lavfi", "-i", "sine=duration=2", "-pix_fmt", "yuv420p", "-shortest");
        deviceReads(clip, "640", "360", 2000);
        // The video base is opened with media type 87.
        EditMediaActivity editor = open(87, new VisualMediaModel("base.mp4", clip.getAbsolutePath(), -1, 87));
        // the screen hands the player its surface
        ((VideoEditFragment) editor.previewFragment).onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
        // The idle lets the player start on the surface it was just given.
        shadowOf(Looper.getMainLooper()).idle();
        return editor;
    }

    @Test
    public void aVideoBaseOpensPlaysSeeksAndSavesAtTheChosenWidth() throws Exception {
        EditMediaActivity editor = openOnVideo();
        assertTrue(editor.previewFragment instanceof VideoEditFragment);
        // The editing media takes its width from the 640 reported by the retriever.
        assertEquals(640, editor.editMediaModel.EditingMedia.width);
        View preview = editor.previewFragment.getView();
        // The play button shows the player's state through its tag: "playing" after this tap,
        // "paused" after the seek.
        preview.findViewById(R.id.butPlay).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("playing", preview.findViewById(R.id.butPlay).getTag());
        // Seeking to 1000 ms pauses playback and shows one second as 00:01.
        editor.onPlaybackSeek(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("paused", preview.findViewById(R.id.butPlay).getTag());
        assertEquals("00:01", ((TextView) preview.findViewById(R.id.CurrentTime)).getText().toString());
        assertEquals(1000, editor.getPlaybackPosition());

        // the loudest step plays at full volume
        editor.findViewById(R.id.btn_editActions_Volume).performClick();
        // The volume dialog is a fragment tagged with its class name, so shownDialog can find it.
        View loudest = shownDialog(editor, VolumeDialogFragment.class);
        SeekBar level = loudest.findViewById(R.id.volumeSeekBar);
        // The seek bar is set to its maximum, which should give full volume.
        level.setProgress(level.getMax());
        loudest.findViewById(R.id.btnVolumeOk).performClick();
        MediaPlayerWrapper player = ReflectionHelpers.getField(editor.previewFragment, "player");
        // The player's left channel is at 1.0 at the top step.
        assertEquals(1f, shadowOf(player.getPlayer()).getLeftVolume(), 0f);

        editor.findViewById(R.id.btn_editActions_Volume).performClick();
        View volume = shownDialog(editor, VolumeDialogFragment.class);
        ((SeekBar) volume.findViewById(R.id.volumeSeekBar)).setProgress(3);
        volume.findViewById(R.id.btnVolumeOk).performClick();
        // The model keeps the chosen step itself, 3, not a fraction of the maximum.
        assertEquals(3, (int) editor.editMediaModel.BaseVideoVolume);

        addImage(editor, DeviceMedia.image(DeviceMedia.folder("Pictures"), "sticker.png", Color.RED));
        // With a video base, save does not finish the activity. It first opens the resize dialog.
        editor.findViewById(R.id.btn_edit_options_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View sizes = ((ResizeDialog) editor.getSupportFragmentManager().findFragmentByTag(ResizeDialog.class.getName())).getView();
        ((RadioButton) sizes.findViewById(R.id.radioMidSized)).setChecked(true);
        // Picks the middle output size and saves with it.
        sizes.findViewById(R.id.saveButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        EditMediaModel edit = (EditMediaModel) shadowOf(editor).getResultIntent().getSerializableExtra("IntentData_Overlay_Editor");
        // For this 640x360 base the middle option gives 400x224. The overlays are placed into that
        // frame, as the next check on the sticker's bounds shows.
        assertEquals(new SerializablePoint(400, 224), edit.UserSelectedResolution);
        OverlayFilterModel sticker = edit.OverlayFilterModels.get(0);
        assertTrue(sticker.position.x + sticker.size.x <= 400 && sticker.position.y + sticker.size.y <= 224);
        assertEquals(3, (int) edit.BaseVideoVolume);
        // The video draft is kept in its own preference, separate from the image draft.
        assertTrue(((String) PreferencesStore.getPreference("PreferenceSavedVideoDraft", "")).length() > 0);
    }

    @Test
    public void onAVideoBaseTheCanvasTakesThePreviewsSizeAndOverlaysArePlacedOnIt() throws Exception {
        EditMediaActivity editor = openOnVideo();
        View video = editor.previewFragment.getView().findViewById(R.id.videoView);
        View canvas = editor.findViewById(R.id.overlayHolderFragment);
        // The preview is laid out at more than 300 px wide, with the clip's 16:9 ratio within
        // 0.02.
        assertTrue(video.getWidth() > 300);
        assertEquals(640f / 360, video.getWidth() / (float) video.getHeight(), 0.02f);
        // The overlay canvas takes exactly the preview's size, so overlay positions line up with
        // the picture.
        assertEquals(video.getWidth(), canvas.getWidth());
        assertEquals(video.getHeight(), canvas.getHeight());

        addImage(editor, DeviceMedia.image(DeviceMedia.folder("Pictures"), "logo.png", Color.RED));
        addText(editor, "Hi").getView().findViewById(R.id.buttonDone).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // In this list the text that was added last comes first, and the image comes second.
        ArrayList<OverlayFilterModel> overlays = editor.overlayFragment.getOverlaysForMedia(editor.editMediaModel.EditingMedia, 0);
        assertTrue(overlays.get(1).size.x > 0 && overlays.get(1).size.y > 0);
        TextOverlayFilterModel text = (TextOverlayFilterModel) overlays.get(0);
        // The text reports a measured area with a width above zero.
        assertTrue(text.textAreaSize.x > 0);
        // the text keeps its size against the picture
        assertEquals(48f * 640 / canvas.getWidth(), text.getTextStyle().getTextSize(), 0.5f);
    }

    @Test
    public void anImageWithAnImageAndATextIsExported() throws Exception {
        // The base image with one image overlay. The test adds a text and then exports.
        EditMediaActivity editor = openOnImageWithLogo();
        addText(editor, "Sale").getView().findViewById(R.id.buttonDone).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        editor.findViewById(R.id.btn_edit_options_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        EditMediaModel edit = (EditMediaModel) shadowOf(editor).getResultIntent().getSerializableExtra("IntentData_Overlay_Editor");

        // The edit model goes through the service test's export helpers, and the exported file is
        // probed with FFmpeg.
        String info = MediaProcessingServiceTest.probe(MediaProcessingServiceTest.exported(MediaProcessingServiceTest.export(edit, "png")));
        // The probe must show a png video stream at 64x48.
        assertTrue(info, info.contains("Video: png") && info.contains("64x48"));
    }

    @Test
    public void aNewStepAfterAnUndoReplacesTheUndoneOne() throws Exception {
        EditMediaActivity editor = openOnImage();
        View preview = editor.previewFragment.getView();
        // The first image is added, and done_button_top undoes it.
        addImage(editor, DeviceMedia.image(DeviceMedia.folder("Pictures"), "first.png", Color.RED));
        preview.findViewById(R.id.done_button_top).performClick();
        // A new step made after an undo drops the undone one, so redo is disabled from here on.
        addImage(editor, DeviceMedia.image(DeviceMedia.folder("Pictures"), "second.png", Color.GREEN));
        assertFalse(preview.findViewById(R.id.back_button_top).isEnabled());

        // Undo now takes away the second image. The first does not come back, so the canvas is
        // empty.
        preview.findViewById(R.id.done_button_top).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(editor.overlayFragment.hasAnySticker());
    }

    @Test
    public void theTextActionPutsATextOnTheCanvasAndItsEditorTypesIntoIt() {
        EditMediaActivity editor = openOnImage();
        TextOverlayEditorFragment textEditor = addText(editor, "Hello");
        // Records the text's color, font and size before editing, so each change can be compared
        // with them.
        Font before = ((TextOverlayFilterModel) editor.overlayFragment.getOverlays(false).get(0)).getTextStyle();
        int color = before.getColor();
        String font = before.getFontName();
        float size = before.getTextSize();
        View panels = textEditor.getView();
        panels.findViewById(R.id.buttonTextColor).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The color list is laid out so that row 1 exists. Tapping its swatch recolors both the
        // overlay and the preview text.
        laidOut(panels, R.id.colorRecyclerView).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.swatch).performClick();
        TextView preview = panels.findViewById(R.id.textViewPreview);
        assertEquals(((TextOverlayFilterModel) editor.overlayFragment.getOverlays(false).get(0)).getTextStyle().getColor(), preview.getCurrentTextColor());
        panels.findViewById(R.id.buttonTextFont).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Picks the font in row 1 of the font list.
        laidOut(panels, R.id.fontRecyclerView).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.name).performClick();
        // One tap on the size button enlarges the text.
        panels.findViewById(R.id.buttonTextSizeIncrease).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Opens the panel that holds the opacity slider.
        panels.findViewById(R.id.buttonSelection).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SeekBar opacity = panels.findViewById(R.id.opacitySeekBar);
        // The slider gets an exact 400x40 size, so that a touch's x position maps onto its range.
        opacity.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        opacity.layout(0, 0, 400, 40);
        long now = SystemClock.uptimeMillis();
        // the finger puts the slider near its start
        opacity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 60, 20, 0));
        // The finger lifts at the same spot, x = 60 of 400 px.
        opacity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 60, 20, 0));
        Font after = ((TextOverlayFilterModel) editor.overlayFragment.getOverlays(false).get(0)).getTextStyle();
        assertTrue(after.getColor() != color && !after.getFontName().equals(font) && after.getTextSize() > size);
        // A touch near the start leaves the slider below its maximum of 255.
        assertTrue(opacity.getProgress() < 255);
        // The text's alpha follows the slider's value exactly.
        assertEquals(opacity.getProgress(), after.getAlpha());
        textEditor.getView().findViewById(R.id.buttonDone).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Records the overlay's x once the text editor is closed.
        int x = editor.overlayFragment.getOverlays(false).get(0).position.x;
        // The drag moves 30 px to the right, from x = 10 to x = 40, so the position should end at
        // x + 30.
        drag(editor.findViewById(R.id.textStickerContent), 10, 10, 40, 10);

        TextOverlayFilterModel text = (TextOverlayFilterModel) editor.overlayFragment.getOverlays(false).get(0);
        assertEquals("Hello", text.getText());
        assertEquals(x + 30, text.position.x);
    }

    /**
     * Idles first, so that a dialog shown with a commit is attached, then finds it by its
     * class-name tag. This only works for dialogs the app tags with their class name.
     */
    private static View shownDialog(EditMediaActivity editor, Class<?> type) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((DialogFragment) editor.getSupportFragmentManager().findFragmentByTag(type.getName())).getView();
    }

    /**
     * Measuring with 0 and 0 means unspecified sizes. The layout then gives the list 1000x200 px,
     * so only the rows that fit in that height get holders.
     */
    private static RecyclerView laidOut(View dialog, int list) {
        RecyclerView items = dialog.findViewById(list);
        items.measure(0, 0);
        items.layout(0, 0, 1000, 200);
        return items;
    }

    @Test
    public void theCanvasIsSavedAsATemplateAppliedOnAnotherAndDeleted() throws Exception {
        EditMediaActivity first = openOnImage();
        addImage(first, DeviceMedia.image(DeviceMedia.folder("Pictures"), "logo.png", Color.RED));
        // The canvas holds two overlays, an image and a text, when it is saved as a template.
        addText(first, "Promo").getView().findViewById(R.id.buttonDone).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The first editor has overlays, so the templates button opens the dialog with its add
        // button.
        first.findViewById(R.id.btn_editActions_templates).performClick();
        View templates = shownDialog(first, TemplateListFragment.class);
        templates.findViewById(R.id.addTemplate).performClick();
        ((EditText) templates.findViewById(R.id.newTemplateName)).setText("logo");
        templates.findViewById(R.id.save).performClick();
        // The new template is the first and only one in the store.
        assertEquals("logo", PremiumManager.getInstance().getTemplates().get(0).Name);

        EditMediaActivity second = openOnImage();
        second.findViewById(R.id.btn_editActions_templates).performClick();
        // The second editor's canvas is empty, and there the templates button opens no dialog.
        assertNull(second.getSupportFragmentManager().findFragmentByTag(TemplateListFragment.class.getName()));
        // Once a photo is on the canvas, the dialog opens.
        addImage(second, DeviceMedia.image(DeviceMedia.folder("Pictures"), "photo.png", Color.GREEN));
        second.findViewById(R.id.btn_editActions_templates).performClick();
        templates = shownDialog(second, TemplateListFragment.class);
        // Applying row 0 adds the template's two overlays next to the photo, 3 in all.
        laidOut(templates, R.id.templateList).findViewHolderForAdapterPosition(0).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, second.overlayFragment.getOverlays(false).size());

        second.findViewById(R.id.btn_editActions_templates).performClick();
        templates = shownDialog(second, TemplateListFragment.class);
        // The delete button inside row 0 asks for confirmation, and the template is only gone
        // after alignInfoButton1Txt is pressed.
        laidOut(templates, R.id.templateList).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.deleteTemplate).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.alignInfoButton1Txt).performClick();
        assertEquals(0, PremiumManager.getInstance().getTemplates().size());
    }

    @Test
    public void anImageBaseGetsABackgroundColourAndLosesIt() throws Exception {
        // The background color is set on an image base that already has one overlay.
        EditMediaActivity editor = openOnImageWithLogo();
        editor.findViewById(R.id.btn_editActions_BackgroundColor).performClick();
        View colours = shownDialog(editor, BackgroundColorFragment.class);
        // Picks the swatch in row 1 of the color list.
        laidOut(colours, R.id.ColorOptionsRecyclerView).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.swatch).performClick();
        View background = editor.previewFragment.getView().findViewById(R.id.preview_background);
        assertEquals(View.VISIBLE, background.getVisibility());
        assertTrue(editor.editMediaModel.BaseMediaBackground.length() > 0);
        // The model stores the color as a string, and Color.parseColor of that string must equal
        // the background drawable's color.
        assertEquals(Color.parseColor(editor.editMediaModel.BaseMediaBackground), ((ColorDrawable) background.getBackground()).getColor());

        // Clearing hides the background view without removing it and stores an empty string.
        colours.findViewById(R.id.clearBgColor).performClick();
        assertEquals(View.INVISIBLE, background.getVisibility());
        assertEquals("", editor.editMediaModel.BaseMediaBackground);
    }

    @Test
    public void videoGifAndMusicOverlaysAreLaidOnTheImageAndSaved() throws Exception {
        File movies = DeviceMedia.folder("Movies");
        File clipFile = DeviceMedia.video(movies, "clip.mp4", 1);
        // The clip is reported as 160x120 and 1000 ms long.
        deviceReads(clipFile, "160", "120", 1000);
        VisualMediaModel clip = new VisualMediaModel("clip.mp4", clipFile.getAbsolutePath(), -1, 87);
        // A 32x24 GIF, one second of test pattern at 5 frames per second.
        File gifFile = DeviceMedia.ffmpeg(new File(movies, "wave.gif"), "-f", "lavfi", "-i", "testsrc=size=32x24:rate=5:duration=1");
        File song = DeviceMedia.audio(DeviceMedia.folder("Music"), "song.mp3", 1);
        AudioMediaModel music = new AudioMediaModel("song", song.getAbsolutePath(), 5);
        // The music model's length is set by hand, since no retriever values are registered for
        // the audio file.
        music.setDuration(1000);
        EditMediaActivity editor = openOnImage();

        // Action 93 adds the clip, 94 the GIF and 96 the music, each through the chooser and an
        // injected gallery reply.
        addOverlay(editor, 93, clip);
        addOverlay(editor, 94, new VisualMediaModel("wave.gif", gifFile.getAbsolutePath(), 4, 89));
        // The idle lets the GIF sticker finish its setup before its buttons are used.
        shadowOf(Looper.getMainLooper()).idle();
        // The flip button found here belongs to the last sticker added, the GIF, as the saved
        // flags show.
        View flip = editor.findViewById(R.id.sticker_flip_horizontal);
        flip.performClick();
        ((BaseStickerView) flip.getParent()).showVolumeDialog();
        // Saving the overlay settings dialog closes it before the music is added.
        shownDialog(editor, OverlayEditorFragment.class).findViewById(R.id.saveButton).performClick();
        addOverlay(editor, 96, music);
        editor.findViewById(R.id.btn_edit_options_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        EditMediaModel edit = (EditMediaModel) shadowOf(editor).getResultIntent().getSerializableExtra("IntentData_Overlay_Editor");
        ArrayList<Integer> types = new ArrayList<>();
        for (OverlayFilterModel overlay : edit.OverlayFilterModels) {
            types.add(overlay.mediaType);
        }
        // The saved list holds the types 85, 89 and 87, the reverse of the order they were added:
        // music, GIF, clip.
        assertEquals(Arrays.asList(85, 89, 87), types);
        assertEquals(song.getAbsolutePath(), edit.OverlayFilterModels.get(0).content.path);
        // Only the horizontal flip is set. The vertical flip and the horizontal lock stay false.
        assertTrue(edit.OverlayFilterModels.get(1).flipHorizontal);
        assertFalse(edit.OverlayFilterModels.get(1).flipVertical || edit.OverlayFilterModels.get(1).lockHorizontal);
    }

    @Test
    public void aVideoOverlayIsTrimmedRefusingAnEndBeforeTheStartAndDeleted() throws Exception {
        // The video overlay is 1000 ms long, so trim times are given in seconds within 0 to 1.
        EditMediaActivity editor = openOnImageWithVideo(1000);
        editor.findViewById(R.id.sticker_edit).performClick();
        View trim = shownDialog(editor, OverlayTrimDialog.class);
        ((EditText) trim.findViewById(R.id.startSeconds)).setText("0.8");
        ((EditText) trim.findViewById(R.id.endSeconds)).setText("0.5");
        // With a start of 0.8 after an end of 0.5, save shows the error text and keeps the dialog
        // open.
        trim.findViewById(R.id.btnSave).performClick();
        assertEquals(View.VISIBLE, trim.findViewById(R.id.txtError).getVisibility());

        ((EditText) trim.findViewById(R.id.startSeconds)).setText("0.2");
        // A start of 0.2, before the end of 0.5, is accepted.
        trim.findViewById(R.id.btnSave).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        OverlayFilterModel video = editor.overlayFragment.getOverlays(false).get(0);
        // Seconds are stored as milliseconds: 0.2 becomes 200 and 0.5 becomes 500.
        assertEquals(200, video.trimStart);
        assertEquals(500, video.trimEnd);

        // The delete button on the sticker removes it from the canvas.
        editor.findViewById(R.id.sticker_delete).performClick();
        assertFalse(editor.overlayFragment.hasAnySticker());
    }

    @Test
    public void aVideoOverlayIsCroppedFromItsTrimDialog() throws Exception {
        EditMediaActivity editor = openOnImageWithVideo(1000);
        BaseStickerView sticker = (BaseStickerView) editor.findViewById(R.id.sticker_edit).getParent();
        // The sticker keeps the clip's 160:120 ratio, within 0.05.
        assertEquals(160f / 120, sticker.getStickerViewWidth() / (float) sticker.getStickerViewHeight(), 0.05f);
        editor.findViewById(R.id.sticker_edit).performClick();
        // Tapping the file name in the trim dialog opens the video cropper, a separate fragment
        // tagged with its class name.
        shownDialog(editor, OverlayTrimDialog.class).findViewById(R.id.txtFile).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        VideoOverlayEditorFragment cropper = (VideoOverlayEditorFragment) editor.getSupportFragmentManager().findFragmentByTag(VideoOverlayEditorFragment.class.getName());
        // the dialog's video view gets its surface
        cropper.onSurfaceTextureAvailable(new SurfaceTexture(0), 160, 120);
        // The crop window is used as a view so that touches can be sent to it.
        View window = cropper.getView().findViewById(R.id.cropOverlayView);
        // The crop box keeps the clip's 4:3 ratio.
        SerializablePoint box = ((CropOverlayView) window).getControlResolution();
        assertEquals(160f / 120, box.x * 1f / box.y, 0.02f);
        // The window is measured and laid out at exactly the box size, so touch positions are in
        // box pixels.
        window.measure(View.MeasureSpec.makeMeasureSpec(box.x, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(box.y, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, box.x, box.y);
        // The bottom-right corner is dragged from the full width to half the width, with the
        // height unchanged.
        drag(window, box.x, box.y, box.x / 2, box.y);
        cropper.getView().findViewById(R.id.btnVideoDone).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        CropAttributes cropped = ((VisualMediaModel) sticker.filterModel.content).getCropAttributes();
        // The crop's right edge ends at half the box width, within 2 px.
        assertEquals(box.x / 2f, cropped.getCropRect().right, 2f);

        // the left half of the 160x120 clip
        editor.findViewById(R.id.btn_edit_options_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        EditMediaModel edit = (EditMediaModel) shadowOf(editor).getResultIntent().getSerializableExtra("IntentData_Overlay_Editor");
        SerializableRect saved = edit.OverlayFilterModels.get(0).cropRect;
        // Saved in clip pixels, the crop is the left half of the 160x120 clip: right edge 160 / 2
        // = 80, bottom 120.
        assertEquals(80, saved.right, 1.5f);
        assertEquals(120, saved.bottom, 0.5f);
    }

    @Test
    public void aVideoOverlayKeepsItsSoundInTheExport() throws Exception {
        EditMediaActivity editor = openOnImageWithVideo(1000);
        ((BaseStickerView) editor.findViewById(R.id.sticker_edit).getParent()).showVolumeDialog();
        // A video overlay's settings show the mute box, so its sound counts.
        assertEquals(View.VISIBLE, shownDialog(editor, OverlayEditorFragment.class).findViewById(R.id.muteAudio).getVisibility());
        editor.findViewById(R.id.btn_edit_options_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        EditMediaModel edit = (EditMediaModel) shadowOf(editor).getResultIntent().getSerializableExtra("IntentData_Overlay_Editor");

        String info = MediaProcessingServiceTest.probe(MediaProcessingServiceTest.exported(MediaProcessingServiceTest.export(edit, "mp4")));
        // The exported mp4 keeps an AAC audio track taken from the overlay.
        assertTrue(info, info.contains("Audio: aac"));
    }

    @Test
    public void aVideoOverlayMutedWhileItHasNoPlayerIsMutedOnceItsPlayerIsPrepared() throws Exception {
        EditMediaActivity editor = openOnImageWithVideo(1000);
        TextureStickerView sticker = (TextureStickerView) editor.findViewById(R.id.sticker_edit).getParent();
        SurfaceTexture texture = new SurfaceTexture(0);
        // The surface is given and then destroyed right away, so the sticker has no player when
        // mute is set.
        sticker.onSurfaceTextureAvailable(texture, 160, 120);
        sticker.onSurfaceTextureDestroyed(texture);
        sticker.showVolumeDialog();
        View settings = shownDialog(editor, OverlayEditorFragment.class);
        ((CheckBox) settings.findViewById(R.id.muteAudio)).setChecked(true);
        // Mute is saved while no player exists.
        settings.findViewById(R.id.saveButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // A new surface brings a new player. It is prepared with no delay, as deviceReads
        // arranged.
        sticker.onSurfaceTextureAvailable(new SurfaceTexture(0), 160, 120);
        shadowOf(Looper.getMainLooper()).idle();
        MediaPlayerWrapper player = ReflectionHelpers.getField(sticker, "playerWrapper");
        assertTrue(player.isReady());
        // The mute saved earlier is applied when the player becomes ready, so the left volume is
        // 0.
        assertEquals(0f, shadowOf(player.getPlayer()).getLeftVolume(), 0f);
    }

    @Test
    public void afterAZoomTheTrimHandlesStayOnTheChosenTimes() throws Exception {
        // A 10-second overlay leaves room to zoom the trim strip.
        EditMediaActivity editor = openOnImageWithVideo(10000);
        editor.findViewById(R.id.sticker_edit).performClick();
        View trim = shownDialog(editor, OverlayTrimDialog.class);
        // The presses before and after btnOK leave an end of 8.5 s on a strip zoomed to 0 through
        // 9 s, which is what the check below works out.
        trim.findViewById(R.id.minusSegment).performClick();
        trim.findViewById(R.id.minusSegment).performClick();
        trim.findViewById(R.id.btnOK).performClick();
        trim.findViewById(R.id.minusSegment).performClick();
        // zoomed on 0 to 9 s, an end of 8.5 s sits at 8.5 / 9 of the strip
        assertEquals(8500f / 9000, ((VideoTimelineView) trim.findViewById(R.id.timeLine)).getRightProgress(), 0.001f);
    }

    @Test
    public void anImageOverlayIsCroppedAndUndoUncropsIt() throws Exception {
        EditMediaActivity editor = openOnImageWithLogo();
        BaseStickerView sticker = (BaseStickerView) editor.findViewById(R.id.sticker_edit).getParent();
        // Records the sticker height before cropping.
        int height = sticker.getStickerViewHeight();
        editor.findViewById(R.id.sticker_edit).performClick();
        // An image overlay's edit button opens the image crop dialog, not the trim dialog.
        View crop = shownDialog(editor, MediaOverlayFragment.class);
        View window = crop.findViewById(R.id.cropOverlayView);
        // Drags the window's bottom-right corner to its center, which halves both width and
        // height.
        drag(window, window.getWidth(), window.getHeight(), window.getWidth() / 2, window.getHeight() / 2);
        crop.findViewById(R.id.btnImageDone).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        CropAttributes cropped = ((VisualMediaModel) sticker.filterModel.content).getCropAttributes();
        // The crop's right edge is at half the window width, within 1 px.
        assertEquals(window.getWidth() / 2f, cropped.getCropRect().right, 1f);
        // After the crop the sticker is shorter, since it now shows only the cropped part.
        assertTrue(sticker.getStickerViewHeight() < height);

        // Undo restores the height from before the crop, within 2 px.
        editor.previewFragment.getView().findViewById(R.id.done_button_top).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(height, sticker.getStickerViewHeight(), 2);
    }

    @Test
    public void theLayersListLocksHidesPlacesAndRemovesAnOverlay() throws Exception {
        EditMediaActivity editor = openOnImageWithLogo();
        BaseStickerView sticker = (BaseStickerView) editor.findViewById(R.id.sticker_flip_horizontal).getParent();
        editor.findViewById(R.id.btn_editActions_Layers).performClick();
        // Row 0 of the layers list is the only overlay, the logo.
        View row = laidOut(shownDialog(editor, FilterPickerDialog.class), R.id.recyclerView).findViewHolderForAdapterPosition(0).itemView;
        // Once locked, a drag leaves the sticker's x unchanged.
        row.findViewById(R.id.action_lock).performClick();
        float x = sticker.getStickerView().getX();
        drag(sticker.getStickerView(), 50, 50, 80, 70);
        assertEquals(x, sticker.getStickerView().getX(), 0.01f);
        // The visibility action hides the sticker with INVISIBLE.
        row.findViewById(R.id.action_visibility).performClick();
        assertEquals(View.INVISIBLE, sticker.getVisibility());

        // The row's move-up action opens the position dialog.
        row.findViewById(R.id.action_move_up).performClick();
        View place = shownDialog(editor, TextOverlayDialogFragment.class);
        place.findViewById(R.id.nudgeRight).performClick();
        place.findViewById(R.id.btnPositionSave).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // One nudge to the right moves the sticker by 5 px.
        assertEquals(x + 5, sticker.getStickerView().getX(), 0.5f);
        // The remove action takes the overlay off the canvas.
        row.findViewById(R.id.action_remove).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(editor.overlayFragment.hasAnySticker());
    }

    @Test
    public void closingAsksBeforeDiscardingAndASavedDraftReopensWithItsOverlays() throws Exception {
        EditMediaActivity editor = openOnImageWithLogo();
        addText(editor, "Hello draft").getView().findViewById(R.id.buttonDone).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Closing an edit that has overlays opens a question instead of finishing the activity.
        editor.findViewById(R.id.btn_edit_options_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(editor.isFinishing());
        // Save writes the image draft that is read back below.
        editor.findViewById(R.id.btn_edit_options_save).performClick();

        // The draft is a serialized EditMediaModel stored as a string in preferences.
        EditMediaModel draft = (EditMediaModel) SerializationUtils.deserializeFromString((String) PreferencesStore.getPreference("PreferenceSavedImageDraft", ""));
        // Opening with media type 91 and the draft model brings back both overlays.
        EditMediaActivity reopened = open(91, draft);
        ArrayList<OverlayFilterModel> overlays = reopened.overlayFragment.getOverlays(false);
        assertEquals(2, overlays.size());
        assertEquals("Hello draft", ((TextOverlayFilterModel) overlays.get(1)).getText());
    }

    /** A finger's drag: down, a first small step, the rest of the way, up. */
    private static void drag(View view, int fromX, int fromY, int toX, int toY) {
        // All four events share one uptime as the down time and are spaced 20, 50 and 100 ms after
        // it, so they form one ordered gesture.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        // Before the full jump there is a separate one-pixel move, so the view gets two move
        // events.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, fromX + 1, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    @Test
    public void aDraggedOverlayMovesAndUndoPutsItBack() throws Exception {
        EditMediaActivity editor = openOnImageWithLogo();
        View content = ((BaseStickerView) editor.findViewById(R.id.sticker_flip_horizontal).getParent()).getStickerView();
        // Records the content's position before the drag.
        float x = content.getX();
        float y = content.getY();
        // A drag from (50, 50) to (80, 70) moves the content by 30 to the right and 20 down.
        drag(content, 50, 50, 80, 70);
        assertEquals(x + 30, content.getX(), 0.5f);
        assertEquals(y + 20, content.getY(), 0.5f);

        // Undo puts the content back. The x check allows 1.5 px.
        editor.previewFragment.getView().findViewById(R.id.done_button_top).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(x, content.getX(), 1.5f);
        assertEquals(y, content.getY(), 0.5f);
    }

    @Test
    public void theTimelineRunsToTheLatestOverlayEnd() throws Exception {
        // The clip is 3000 ms long.
        EditMediaActivity editor = openOnImageWithVideo(3000);
        addImage(editor, DeviceMedia.image(DeviceMedia.folder("Pictures"), "late.png", Color.RED));
        // The stickers are siblings in one parent, found two levels above the edit button.
        android.view.ViewGroup canvas = (android.view.ViewGroup) editor.findViewById(R.id.sticker_edit).getParent().getParent();
        for (int i = 0; i < canvas.getChildCount(); i++) {
            if (canvas.getChildAt(i) instanceof BaseStickerView) {
                OverlayFilterModel overlay = ((BaseStickerView) canvas.getChildAt(i)).filterModel;
                // Every sticker of media type 87 starts at 1000 ms, and every other sticker at 500
                // ms.
                overlay.duration.StartTime = overlay.mediaType == 87 ? 1000 : 500;
            }
        }

        // The expected total of 4000 ms is the clip's start of 1000 plus its 3000 ms length.
        assertEquals(4000, editor.overlayFragment.getTotalDuration());
    }

    @Test
    public void aCornerButtonAnchorsTheOverlayAndUndoTakesItBack() throws Exception {
        EditMediaActivity editor = openOnImageWithLogo();
        BaseStickerView sticker = (BaseStickerView) editor.findViewById(R.id.sticker_flip_horizontal).getParent();
        View content = sticker.getStickerView();
        float x = content.getX();
        float y = content.getY();
        // The corner button is shown for the selected sticker.
        View corner = editor.findViewById(R.id.sticker_view_edit_4);
        assertEquals(View.VISIBLE, corner.getVisibility());
        corner.performClick();
        // The corner sends the content to the bottom-right: x is the sticker width minus the
        // content width, and y works the same way with heights.
        assertEquals(sticker.getWidth() - sticker.getStickerViewWidth(), content.getX(), 0.5f);
        assertEquals(sticker.getHeight() - sticker.getStickerViewHeight(), content.getY(), 0.5f);

        // Undo returns the content to where it was before the corner tap.
        editor.previewFragment.getView().findViewById(R.id.done_button_top).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(x, content.getX(), 0.5f);
        assertEquals(y, content.getY(), 0.5f);
    }

    @Test
    public void choosingAnotherTextInTheTextEditorLoadsItsWords() {
        EditMediaActivity editor = openOnImage();
        addText(editor, "First").getView().findViewById(R.id.buttonDone).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A second text is open in the editor when the first is selected.
        TextOverlayEditorFragment textEditor = addText(editor, "Second");
        TextOverlayFilterModel first = (TextOverlayFilterModel) editor.overlayFragment.getOverlays(false).stream()
                .filter(overlay -> "First".equals(((TextOverlayFilterModel) overlay).getText())).findFirst().get();

        // Selecting the first text loads its words into the edit field.
        textEditor.onFilterSelected(first);

        assertEquals("First", ((EditText) textEditor.getView().findViewById(R.id.editTextOverlayText)).getText().toString());
    }

    @Test
    public void anEmptyTextIsNotSaved() {
        EditMediaActivity editor = openOnImage();
        // The text action is used but nothing is typed.
        editor.findViewById(R.id.btnTextControl).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Save with an empty text does not finish the activity.
        editor.findViewById(R.id.btn_edit_options_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(editor.isFinishing());
        // The empty text is not kept as an overlay.
        assertEquals(0, editor.overlayFragment.getOverlays(false).size());
    }

    /** The toolbar's text action and the text typed into its editor. */
    private static TextOverlayEditorFragment addText(EditMediaActivity editor, String text) {
        // Opening the text action adds the text to the canvas, as the next tests show once the
        // editor is closed.
        editor.findViewById(R.id.btnTextControl).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The text editor sits in the overlay fragment's child manager under the
        // StickerOverlayFragment class name, not under its own.
        TextOverlayEditorFragment textEditor = (TextOverlayEditorFragment) editor.overlayFragment.getChildFragmentManager()
                .findFragmentByTag(StickerOverlayFragment.class.getName());
        ((EditText) textEditor.getView().findViewById(R.id.editTextOverlayText)).setText(text);
        // The idle lets work posted by the text change run before the editor is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return textEditor;
    }

    @Test
    public void undoTakesATextAwayAndRedoBringsItBackAsTyped() {
        EditMediaActivity editor = openOnImage();
        addText(editor, "Hello").getView().findViewById(R.id.buttonDone).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With a text on the canvas, the sticker footer is visible.
        assertEquals(View.VISIBLE, editor.findViewById(R.id.stickers_footer).getVisibility());
        // Undo takes the new text away.
        editor.previewFragment.getView().findViewById(R.id.done_button_top).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(editor.overlayFragment.hasAnySticker());

        // Redo brings the text back with the words that were typed.
        editor.previewFragment.getView().findViewById(R.id.back_button_top).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Hello", ((TextOverlayFilterModel) editor.overlayFragment.getOverlays(false).get(0)).getText());
    }

    @Test
    public void theListOfTextsRemovesTheTextItNames() {
        EditMediaActivity editor = openOnImage();
        addText(editor, "One").getView().findViewById(R.id.buttonDone).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View panels = addText(editor, "Two").getView();
        // The style panel lists every text on the canvas, one row each.
        panels.findViewById(R.id.buttonTextStyle).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        LinearLayout texts = panels.findViewById(R.id.textList);
        // Looks for the row titled "One" and presses its remove button. The text still being typed
        // stays.
        for (int row = 0; row < texts.getChildCount(); row++) {
            if (((TextView) texts.getChildAt(row).findViewById(R.id.textOverlayTitle)).getText().toString().equals("One")) {
                texts.getChildAt(row).findViewById(R.id.removeTextOverlay).performClick();
                break;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<OverlayFilterModel> left = editor.overlayFragment.getOverlays(false);
        // Only the text "Two" is left.
        assertEquals(1, left.size());
        assertEquals("Two", ((TextOverlayFilterModel) left.get(0)).getText());
    }

    @Test
    public void aTextOnAVideoGetsItsTimeAndMovement() throws Exception {
        EditMediaActivity editor = openOnVideo();
        View panels = addText(editor, "Hi").getView();
        // Moves the looper clock on by 250 ms and runs the tasks due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        panels.findViewById(R.id.buttonTextEffect).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Picks row 2 of the movement list, which gives a right-to-left scroll.
        laidOut(panels, R.id.movementList).findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.tv_label).performClick();
        ((EditText) panels.findViewById(R.id.effectStart)).setText("0.5");
        ((EditText) panels.findViewById(R.id.effectEnd)).setText("1.5");
        // The effect's times are typed in seconds and take effect when applied.
        panels.findViewById(R.id.effectApply).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        OverlayFilterModel text = editor.overlayFragment.getOverlays(false).get(0);
        // Both times are stored in milliseconds: 0.5 s becomes 500 and 1.5 s becomes 1500.
        assertEquals(500, text.duration.StartTime);
        assertEquals(1500, text.duration.EndTime);
        assertEquals(MediaHelper.ScrollModes.rightToLeft, text.movement.scrollMode);
    }

    /**
     * Builds an event with two pointers, ids 0 and 1. The first finger stays at (50, 50) and the
     * second is at the given point.
     */
    private static MotionEvent twoFingers(int action, float secondX, float secondY) {
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] places = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        fingers[1].id = 1;
        places[0].x = 50;
        places[0].y = 50;
        places[1].x = secondX;
        places[1].y = secondY;
        long now = SystemClock.uptimeMillis();
        // Arguments after the coordinates: meta state 0, button state 0, x and y precision 1,
        // device 0, edge flags 0, source 0, flags 0.
        return MotionEvent.obtain(now, now, action, 2, fingers, places, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void twoFingersTurnAnOverlayAndItIsSavedTurned() throws Exception {
        // Declares multitouch support before the editor opens. The test then expects the rotation
        // hint flag to be set.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH, true);
        EditMediaActivity editor = openOnImageWithLogo();
        assertTrue((Boolean) PreferencesStore.getPreference("rotation_hint_shown", Boolean.FALSE));
        View content = ((BaseStickerView) editor.findViewById(R.id.sticker_flip_horizontal).getParent()).getStickerView();
        // Pointer index 1 is encoded into the action. The second finger starts at (150, 50), so
        // the line between the fingers points along the x axis, at 0 degrees.
        content.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 150, 50));
        // The second finger moves to (50, 150). The line now points along the y axis, a turn of 90
        // degrees.
        content.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 50, 150));
        content.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50, 150));
        editor.findViewById(R.id.btn_edit_options_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        EditMediaModel edit = (EditMediaModel) shadowOf(editor).getResultIntent().getSerializableExtra("IntentData_Overlay_Editor");
        // The saved overlay carries the 90-degree turn.
        assertEquals(90, edit.OverlayFilterModels.get(0).rotation, 0.01f);
    }

    @Test
    public void aResizedOverlayGrowsAndUndoShrinksIt() throws Exception {
        EditMediaActivity editor = openOnImageWithLogo();
        // The resize handle is a child of the sticker.
        View handle = editor.findViewById(R.id.sticker_resize);
        BaseStickerView sticker = (BaseStickerView) handle.getParent();
        int width = sticker.getStickerViewWidth();
        // Dragging the handle by 60 right and 50 down must widen the sticker by more than 40 px.
        drag(handle, 200, 200, 260, 250);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sticker.getStickerViewWidth() > width + 40);
        editor.previewFragment.getView().findViewById(R.id.done_button_top).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Undo brings the width back within 2 px.
        assertEquals(width, sticker.getStickerViewWidth(), 2);
    }
}
