package com.briderio.overlayvideoimage.activities;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.briderio.overlayvideoimage.R;
import com.briderio.overlayvideoimage.models.EditMediaModel;
import com.briderio.overlayvideoimage.models.ExtendedFile;
import com.briderio.overlayvideoimage.models.overlay.OverlayFilterModel;
import com.briderio.overlayvideoimage.services.MediaProcessingService;
import com.telriro.permissions.MultiplePermissionsRequester;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import adapter.MainPagerAdapter;
import app.dialog.MediaOptionsFragment;
import app.util.AppUtils;
import app.util.DialogUtils;
import app.util.MediaHelper;
import app.util.PreferencesStore;
import app.util.PremiumHelperBridge;
import app.util.SerializationUtils;

/**
 * The main screen: the two tabs of exported projects (videos, images) and the two new-project
 * actions, which send the user to the gallery to pick the base. An edit that comes back from the
 * editor is exported by MediaProcessingService, whose progress and result come back here.
 */
public class MainActivity extends AppCompatActivity {
    static final int REQUEST_EDITOR = 100;
    static final int REQUEST_EXPORT = 101;
    private static final String EXTRA_EDITOR = "IntentData_Overlay_Editor";

    private MultiplePermissionsRequester storagePermissions;
    private ViewPager2 projectsPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        storagePermissions = new MultiplePermissionsRequester(this, MediaHelper.getStoragePermissions());

        projectsPager = findViewById(R.id.projectsPager);
        projectsPager.setAdapter(new MainPagerAdapter(this));
        findViewById(R.id.tabVideos).setOnClickListener(v -> projectsPager.setCurrentItem(0));
        findViewById(R.id.tabImages).setOnClickListener(v -> projectsPager.setCurrentItem(1));
        findViewById(R.id.btnNewVideoProject).setOnClickListener(v -> startNewProject(87));
        findViewById(R.id.btnNewImageProject).setOnClickListener(v -> startNewProject(86));

        findViewById(R.id.btnCancelExport).setOnClickListener(v -> sendBroadcast(
                new Intent("com.briderio.overlayvideoimage.stopmediaprocessing").setPackage(getPackageName())));

        // The splash passes the user's ad-free choice from the consent form.
        if (getIntent().getBooleanExtra("IntentDataUserPreferredPremium", false)) {
            PremiumHelperBridge.openPremiumFromSettings(this);
        }
    }

    /**
     * A draft that the editor left for this kind is offered first. Otherwise the gallery lists
     * media of the type, and the pick comes back with the type as request code.
     */
    private void startNewProject(int mediaType) {
        EditMediaModel draft = null;
        try {
            String saved = (String) PreferencesStore.getPreference(draftKey(mediaType), "");
            if (saved != null && saved.length() > 0) {
                draft = (EditMediaModel) SerializationUtils.deserializeFromString(saved);
            }
        } catch (Exception e) {
            AppUtils.logError("Unreadable draft " + e.getMessage());
        }
        if (draft != null) {
            MediaOptionsFragment.newInstance(draft).show(getSupportFragmentManager(), MediaOptionsFragment.class.getName());
        } else {
            startActivityForResult(new Intent(this, MediaGalleryActivity.class)
                    .putExtra(MediaHelper.intentDataMediaType, mediaType), mediaType);
        }
    }

    private static String draftKey(int mediaType) {
        return mediaType == 86 ? "PreferenceSavedImageDraft" : "PreferenceSavedVideoDraft";
    }

    /** The draft offer's answer: the draft reopens in the editor (type 91), or null drops it. */
    public void setDefaultMedia(EditMediaModel draft, int mediaType) {
        if (draft != null) {
            openEditor(91, draft);
        } else {
            PreferencesStore.putPreference(draftKey(mediaType), "");
        }
    }

    private void openEditor(int mediaType, Serializable media) {
        startActivityForResult(new Intent(this, EditMediaActivity.class)
                .putExtra(MediaHelper.intentDataMediaType, mediaType)
                .putExtra(EXTRA_EDITOR, media), REQUEST_EDITOR);
    }

    /**
     * Exports an edit: the output goes to the export folder of its kind (a video when the base or
     * an overlay is a video, else an image of the base's format, or a GIF when a GIF overlay moves
     * on it), and the service reports to onActivityResult through a pending result.
     */
    void startExport(EditMediaModel edit) {
        boolean video = edit.MediaType == 87;
        boolean gif = false;
        for (OverlayFilterModel overlay : edit.OverlayFilterModels) {
            video |= overlay.mediaType == 87;
            gif |= overlay.mediaType == 89;
        }
        String extension = video ? "mp4" : gif ? "gif" : new ExtendedFile(edit.EditingMedia.path).getFileExtension();
        File folder = new File(AppUtils.getExportDirectory(video ? 87 : 86));
        folder.mkdirs();
        edit.OutputPath = new File(folder, "Overlay_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + "." + extension).getAbsolutePath();
        // the service fills its replies into the pending result, which only a mutable one takes
        Intent work = new Intent()
                .putExtra("pending_result", createPendingResult(REQUEST_EXPORT, new Intent(), Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0))
                .putExtra(EXTRA_EDITOR, edit);
        MediaProcessingService.startProcessing(this, work);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode == 86 || requestCode == 87) && resultCode == RESULT_OK && data != null) {
            openEditor(requestCode, data.getSerializableExtra(EXTRA_EDITOR));
        } else if (requestCode == REQUEST_EDITOR && resultCode == RESULT_OK && data != null) {
            startExport((EditMediaModel) data.getSerializableExtra(EXTRA_EDITOR));
        } else if (requestCode == REQUEST_EXPORT && data != null) {
            onExportResult(resultCode, data);
        }
    }

    /** The service's codes: 2 progress, 3 started or stopped, 0 done, 6 failed. */
    private void onExportResult(int resultCode, Intent data) {
        View progressPanel = findViewById(R.id.exportProgressPanel);
        ProgressBar progress = findViewById(R.id.exportProgress);
        if (resultCode == 2) {
            progressPanel.setVisibility(View.VISIBLE);
            progress.setProgress((int) data.getDoubleExtra("RESULT", 0));
        } else if (resultCode == 3) {
            progressPanel.setVisibility("conversion_started".equals(data.getStringExtra("RESULT")) ? View.VISIBLE : View.GONE);
        } else if (resultCode == 0) {
            progressPanel.setVisibility(View.GONE);
            int exported = (int) PreferencesStore.getPreference("PreferenceTotalMediaProcessed", 0);
            PreferencesStore.putPreference("PreferenceTotalMediaProcessed", exported + 1);
            projectsPager.setAdapter(new MainPagerAdapter(this));
            if (!(boolean) PreferencesStore.getPreference("PreferenceReviewSubmitted", false)) {
                startActivity(new Intent(this, ReviewAppActivity.class));
            }
        } else if (resultCode == 6) {
            progressPanel.setVisibility(View.GONE);
            DialogUtils.showMessageDialog(this, getString(R.string.export_failed_title),
                    getString(R.string.export_failed_text, data.getIntExtra("result_code", 0)), getString(R.string.Ok));
        }
    }

    /** The project tabs ask for storage access here, where the requester was made. */
    public void requestStoragePermission(PremiumHelperBridge.PermissionGrantCallback callback) {
        PremiumHelperBridge.requestPermissions(this, storagePermissions, callback);
    }
}
