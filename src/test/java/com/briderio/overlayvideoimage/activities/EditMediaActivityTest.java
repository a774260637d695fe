package com.briderio.overlayvideoimage.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.widget.ListView;

import com.briderio.overlayvideoimage.R;
import com.briderio.overlayvideoimage.models.EditMediaModel;
import com.briderio.overlayvideoimage.models.gallery.VisualMediaModel;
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

import app.overlay.editor.ImagePreviewEditFragment;
import app.util.MediaHelper;
import app.util.PreferencesStore;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class EditMediaActivityTest {
    private File base;

    @Before
    public void setUp() throws Exception {
        DeviceMedia.install();
        DeviceMedia.grantStorage();
        base = DeviceMedia.image(DeviceMedia.folder("Pictures"), "base.png", Color.BLUE);
    }

    private EditMediaActivity open(int mediaType, VisualMediaModel media) {
        Intent intent = new Intent(DeviceMedia.app(), EditMediaActivity.class)
                .putExtra(MediaHelper.intentDataMediaType, mediaType)
                .putExtra("IntentData_Overlay_Editor", media);
        EditMediaActivity editor = Robolectric.buildActivity(EditMediaActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return editor;
    }

    @Test
    public void aPickedImageIsLaidOnTheBaseAndSavingReturnsTheEdit() throws Exception {
        EditMediaActivity editor = open(86, new VisualMediaModel("base.png", base.getAbsolutePath(), 1, 86));
        assertTrue(editor.previewFragment instanceof ImagePreviewEditFragment);
        File sticker = DeviceMedia.image(DeviceMedia.folder("Pictures"), "sticker.png", Color.RED);

        editor.onOverlayActionRequested(92, null);
        shadowOf(Looper.getMainLooper()).idle();
        ListView apps = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        shadowOf(apps).performItemClick(0);
        ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(MediaGalleryActivity.class.getName(), pick.intent.getComponent().getClassName());
        editor.onActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().putExtra("IntentData_Overlay_Editor",
                new VisualMediaModel("sticker.png", sticker.getAbsolutePath(), 2, 86)));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(editor.overlayFragment.hasAnySticker());

        editor.findViewById(R.id.btn_edit_options_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(editor.isFinishing());
        EditMediaModel edit = (EditMediaModel) shadowOf(editor).getResultIntent().getSerializableExtra("IntentData_Overlay_Editor");
        assertEquals(1, edit.OverlayFilterModels.size());
        assertEquals(sticker.getAbsolutePath(), edit.OverlayFilterModels.get(0).content.path);
        assertTrue(((String) PreferencesStore.getPreference("PreferenceSavedImageDraft", "")).length() > 0);
    }
}
