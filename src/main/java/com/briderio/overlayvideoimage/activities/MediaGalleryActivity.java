/*
 * Lets the user pick an audio, image, GIF or video item from device media, or, when the
 * directory-only extra is present, browse the app's exported files and open, share, delete or
 * rename them. onCreate works out the media mode from the intent's MIME type or an int extra and
 * requests storage permissions. setupViews runs once the permissions are held, either straight
 * away or later through onPermissionsGranted, and shows either an image/video chooser or a list.
 * The list is filled by a MediaStore query through MediaUriResolver, with recent picks placed in
 * front, and is handed to an adapter. Tapping a pickable item returns a result intent and finishes
 * the activity. The mode, adapter and pendingModel fields are shared by these paths, and a delete
 * that needs user consent parks its model in pendingModel until onActivityResult removes it from
 * the list.
 */
package com.briderio.overlayvideoimage.activities;

import base.BaseActivity;
import listeners.OnAudioSelectedListener;
import app.util.PremiumHelperBridge;
import app.util.AppUtils;
import app.util.DialogUtils;
import app.util.MediaHelper;
import app.util.MediaUriResolver;
import app.util.PreferencesStore;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.RecoverableSecurityException;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.briderio.overlayvideoimage.R;
import com.briderio.overlayvideoimage.components.AudioPlayer;
import com.briderio.overlayvideoimage.models.ExtendedFile;
import com.briderio.overlayvideoimage.models.MediaSelectionColumns;
import com.briderio.overlayvideoimage.models.ParameterizedRunnable;
import com.briderio.overlayvideoimage.models.gallery.AudioMediaModel;
import com.briderio.overlayvideoimage.models.gallery.GalleryContentModel;
import com.briderio.overlayvideoimage.models.gallery.VisualMediaModel;
import com.telriro.permissions.MultiplePermissionsRequester;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import adapter.AudioMediaAdapter;
import adapter.GalleryAdapter;

/**
 * Serves as both the audio-state listener and the permission-grant callback, so one instance
 * receives audio highlight updates and the deferred permission result.
 */
public class MediaGalleryActivity extends BaseActivity implements OnAudioSelectedListener, PremiumHelperBridge.PermissionGrantCallback {
    /**
     * These mode values are passed as-is to MediaSelectionColumns, MediaUriResolver and the
     * AppUtils export and recent helpers. The same int is read from the
     * MediaHelper.intentDataMediaType extra, so callers must send these exact values.
     */
    private static final int MEDIA_TYPE_AUDIO = 85;
    private static final int MEDIA_TYPE_IMAGE = 86;
    private static final int MEDIA_TYPE_VIDEO = 87;
    /**
     * NONE shows the image/video chooser instead of a list, and it is the default when the intent
     * carries neither a MIME type nor the int extra.
     */
    private static final int MEDIA_TYPE_NONE = 88;
    private static final int MEDIA_TYPE_GIF = 89;
    // Id used for files that are listed straight from the export folder instead of the MediaStore
    private static final long INTERNAL_MEDIA_ID = -34L;
    private static final int REQUEST_CODE_GALLERY_ITEM_SHARED = 122;
    /**
     * onActivityResult checks this code to remove pendingModel from the list once the system
     * delete or write consent comes back OK.
     */
    private static final int REQUEST_CODE_GALLERY_ITEM_DELETED = 1446;
    /**
     * Only the presence of this extra is checked. It limits visual queries to the export folder,
     * turns off the recent entries, and makes taps open the file in another app instead of
     * returning it.
     */
    private static final String EXTRA_SELECT_MEDIA_IN_DIRECTORY_ONLY = "IntentDataSelectMediaInDirectoryOnly";
    /**
     * Key under which the chosen model itself is returned when the caller supplied either the
     * directory-only extra or the int media-type extra.
     */
    private static final String EXTRA_EDITOR = "IntentData_Overlay_Editor";

    /**
     * Created by setupAudioList, paused in onPause and released and nulled in onDestroy.
     */
    private AudioPlayer audioPlayer;

    /**
     * Current media type. The chooser tabs and the close button change it, and setupViews rebuilds
     * the screen from it.
     */
    private int mode;
    /**
     * Holds an AudioMediaAdapter or a GalleryAdapter depending on mode, so every use checks its
     * type with instanceof before casting.
     */
    private Object adapter;
    /**
     * Set only after a delete-consent screen has been launched, and cleared when an OK result for
     * that request arrives.
     */
    private GalleryContentModel pendingModel = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PremiumHelperBridge.showInterstitialAd(this);
        setContentView(R.layout.activity_media_gallery);
        ((View) findViewById(R.id.btnClose)).setOnClickListener(this::onCloseClicked);


        // Created before the storage check so the same requester can be both tested and passed to
        // the request call.
        MultiplePermissionsRequester permissions = new MultiplePermissionsRequester(this, MediaHelper.getStoragePermissions());
        // Without mounted external storage nothing is built; the dialog's action finishes the
        // activity.
        if(AppUtils.isExternalStorageMounted()) {
            String type = getIntent().getType();
            if (type != null) {
                String incomingType = getIntent().getType();
                if (incomingType.equals("video/*")) {
                    mode = MEDIA_TYPE_VIDEO;
                } else if (incomingType.equals("image/*")) {
                    mode = MEDIA_TYPE_IMAGE;
                } else if (incomingType.equals("gif/*") || incomingType.equals("image/gif")) {
                    mode = MEDIA_TYPE_GIF;
                } else if (incomingType.equals("audio/*")) {
                    mode = MEDIA_TYPE_AUDIO;
                } else {
                    mode = MEDIA_TYPE_NONE;
                }
            } else {
                // With no MIME type, mode comes from the int extra and defaults to NONE when the
                // extra is missing.
                mode = getIntent().getIntExtra(MediaHelper.intentDataMediaType, MEDIA_TYPE_NONE);
            }
            // setupViews runs here only if every permission is already held; otherwise it is
            // deferred to onPermissionsGranted.
            if(!PremiumHelperBridge.isAllPermissionsGranted(permissions)) {
                PremiumHelperBridge.requestPermissions(this, permissions, this);
            }
            else {
                setupViews();
            }
        }
        else{
            DialogUtils.showMessageDialogWithAction(this, getString(R.string.storage_error_text), getString(R.string.no_storage_text), getString(R.string.cancel), this::finish);
        }
    }


    /**
     * Hides all three containers first so that repeated calls from the tabs or the close button
     * start from the same state, then reveals either the chooser or the list.
     */
    private void setupViews() {
        findViewById(R.id.layoutNoContent).setVisibility(View.GONE);
        findViewById(R.id.mediaList).setVisibility(View.GONE);
        findViewById(R.id.selectMediaLayout).setVisibility(View.GONE);
        if (mode == MEDIA_TYPE_NONE) {
            findViewById(R.id.selectMediaLayout).setVisibility(View.VISIBLE);

            ((TextView) findViewById(R.id.tvTitle)).setText(getString(R.string.select_media_text));
            findViewById(R.id.btnGalleryImage).setOnClickListener(this::onImageTabClicked);
            findViewById(R.id.btnGalleryVideo).setOnClickListener(this::onVideoTabClicked);
        } else {
            findViewById(R.id.layoutNoContent).setVisibility(View.VISIBLE);
            findViewById(R.id.mediaList).setVisibility(View.VISIBLE);

            // This title belongs to the empty-content layout. IMAGE and GIF get the image text,
            // while every other mode, including audio, gets the video text.
            if (mode != MEDIA_TYPE_IMAGE && mode != MEDIA_TYPE_GIF) {
                ((TextView) findViewById(R.id.tvTitle)).setText(getString(R.string.no_video_text));
            } else {
                ((TextView) findViewById(R.id.tvTitle)).setText(getString(R.string.no_image_text));
            }
            if (mode == MEDIA_TYPE_AUDIO) {
                setupAudioList();
            } else {
                setupVisualList();
            }
        }
    }

    /**
     * Leaves out rows whose path contains the app's media folder name as a path segment and sorts
     * them oldest-modified first. For a folder named M the pattern is "%/M/%".
     */
    private ArrayList<AudioMediaModel> queryAudioMedia(int mode) {
        MediaSelectionColumns msc = new MediaSelectionColumns(mode);
        File folder = new File(AppUtils.getMediaDirectory());
        String selection = msc.getDataColumn() + " not like ?";
        String[] selectionArgs = new String[]{"%" + File.separator + folder.getName() + File.separator + "%"};
        String order = msc.getDateModifiedColumn() + " ASC";
        return MediaUriResolver.queryAudioList(this, msc.getExternalContentURI(), selection, selectionArgs, order, false);
    }

    /**
     * Builds a LIKE filter on the data column that depends on mode and the directory-only extra,
     * sorts newest first, and may add files found directly in the export folder.
     */
    private ArrayList<VisualMediaModel> queryVisualMedia(int mode) {
        MediaSelectionColumns msc = new MediaSelectionColumns(mode);
        File folder = new File(AppUtils.getMediaDirectory());

        String selection;
        String[] selectionArgs;
        // Directory-only mode keeps just the paths that contain the media folder followed by the
        // export folder. With folders M and E the pattern is "%/M/E/%".
        if(getIntent().hasExtra(EXTRA_SELECT_MEDIA_IN_DIRECTORY_ONLY)){
            File exportFolder = new File(AppUtils.getExportDirectory(mode));
            selection = msc.getDataColumn() + " like ?";
            selectionArgs = new String[]{"%" + File.separator + folder.getName() + File.separator + exportFolder.getName()+ File.separator + "%"};
        }
        else {
            // Both branches still exclude the media folder. IMAGE additionally drops paths ending
            // in ".gif", while GIF keeps only those, so the two modes never list the same file.
            if (mode == MEDIA_TYPE_IMAGE) {
                selection = msc.getDataColumn() + "  not like ? and " + msc.getDataColumn() + " not like ?";
                selectionArgs = new String[]{"%" + File.separator + folder.getName() + File.separator + "%", "%" + ".gif"};
            } else if (mode == MEDIA_TYPE_GIF) {
                selection = msc.getDataColumn() + "  not like ? and " + msc.getDataColumn() + " like ?";
                selectionArgs = new String[]{"%" + File.separator + folder.getName() + File.separator + "%", "%" + ".gif"};
            } else {
                selection = msc.getDataColumn() + " not like ? ";
                selectionArgs = new String[]{"%" + File.separator + folder.getName() + File.separator + "%"};
            }
        }
        String order = msc.getDateModifiedColumn() + " DESC";
        ArrayList<VisualMediaModel> list = MediaUriResolver.queryVisualList(this, msc.getExternalContentURI(), mode, selection, selectionArgs, order, false);
        // The SDK test is equivalent to "at or above the scoped-storage SDK". Export-folder files
        // that the query did not return are appended with INTERNAL_MEDIA_ID, which sends their
        // later delete and share through direct file access.
        if( Build.VERSION.SDK_INT > MediaHelper.getScopedStorageSdk() - 1 && getIntent().hasExtra(EXTRA_SELECT_MEDIA_IN_DIRECTORY_ONLY)) {
            File exportFolder = new File(AppUtils.getExportDirectory(mode));
            if (exportFolder.exists() && exportFolder.isDirectory()) {
                File[] exportFiles = exportFolder.listFiles();
                if (exportFiles != null) {
                    for (File file : exportFiles) {
                        // a file that the query already listed is listed once
                        boolean listed = false;
                        // Compares each folder file with every queried row by absolute path, so
                        // the cost grows with files times rows.
                        for (VisualMediaModel queried : list)
                            listed |= file.getAbsolutePath().equals(queried.path);
                        if (listed)
                            continue;
                        ExtendedFile exportFile = new ExtendedFile(file.getAbsolutePath());
                        // The title is the file name without its extension, and size and
                        // modification time come from the file system rather than MediaStore.
                        VisualMediaModel m = new VisualMediaModel(exportFile.getFilenameWithoutExtension(),exportFile.getFile().getAbsolutePath(),INTERNAL_MEDIA_ID, mode);
                        m.fileSize = file.length();
                        m.lastModified = file.lastModified();
                        list.add(m);
                    }
                }
            }
        }
        return list;
    }

    /**
     * If the mode was picked with the chooser tabs (no int extra and no MIME type), close goes
     * back to the chooser instead of leaving. Otherwise it finishes, and back presses take the
     * same path through handleBackPressed.
     */
    private void onCloseClicked(View v) {
        if (mode != MEDIA_TYPE_NONE && !getIntent().hasExtra(MediaHelper.intentDataMediaType) && getIntent().getType() == null) {
            mode = MEDIA_TYPE_NONE;
            PremiumHelperBridge.showInterstitialAd(this);
            setupViews();
        } else {
            PremiumHelperBridge.showInterstitialAdOnNextActivity(this);
            finish();
        }
    }

    /**
     * Switches to the image list. setupViews swaps the chooser for the list.
     */
    private void onImageTabClicked(View v) {
        PremiumHelperBridge.showInterstitialAd(this);
        mode = MEDIA_TYPE_IMAGE;
        setupViews();
    }

    /**
     * Switches to the video list the same way the image tab does.
     */
    private void onVideoTabClicked(View v) {
        PremiumHelperBridge.showInterstitialAd(this);
        mode = MEDIA_TYPE_VIDEO;
        setupViews();
    }

    /**
     * Unlike setupVisualList, this hides the empty-content layout even when the query returns
     * nothing.
     */
    private void setupAudioList() {
        ArrayList<AudioMediaModel> list = queryAudioMedia(mode);
        findViewById(R.id.layoutNoContent).setVisibility(View.GONE);
        // A new player is created on each call; onDestroy releases whichever one is current.
        audioPlayer = new AudioPlayer(this);
        // Recents are added only when there are more than five results and not in directory-only
        // mode.
        if (list.size() > 5 && !getIntent().hasExtra(EXTRA_SELECT_MEDIA_IN_DIRECTORY_ONLY)) {
            ArrayList<AudioMediaModel> historyAudio = PreferencesStore.getArrayList("PreferenceRecentAudio");
            if (historyAudio != null && historyAudio.size() > 0) {
                // Headers carry recentTitle, an empty path and id -1. For history [a, b] the list
                // becomes [recent header, a, b, storage header, queried items...], because each
                // insert goes to index 0 in reverse order.
                AudioMediaModel m = new AudioMediaModel(getString(R.string.phone_storage_text), "", -1L);
                m.recentTitle = true;
                list.add(0, m);
                boolean loaded = false;
                for (int i = historyAudio.size() - 1; i >= 0; i--) {
                    list.add(0, historyAudio.get(i));
                    loaded = true;
                }
                if (loaded) {
                    m = new AudioMediaModel(getString(R.string.recently_selected_text), "", -1L);
                    m.recentTitle = true;
                    list.add(0, m);
                }
            }
        }
        adapter = new AudioMediaAdapter(this, list, new AudioMediaAdapter.AudioMediaListener() {
            @Override
            public void onAudioItemTapped(AudioMediaModel model) {
            }

            @Override
            public void onPlayRequested(AudioMediaModel m) {
                // Starts playback of the given clip through the shared player.
                audioPlayer.play(MediaGalleryActivity.this, m);
            }

            @Override
            public void onPlayPauseToggled(AudioMediaModel m) {
                // Resumes when the model's isPlaying flag is set and pauses otherwise.
                if (m.isPlaying) {
                    audioPlayer.resume();
                } else {
                    audioPlayer.pause();
                }
            }

            @Override
            public void onAudioChosen(AudioMediaModel model) {
                // Stores the choice in the recents for this mode before returning it.
                AppUtils.addRecentModel(mode, model);
                boolean fromEditor = false;
                // Editor callers get the model itself under EXTRA_EDITOR. Other callers, such as
                // those that sent a MIME type, get a content URI for the file path as the intent
                // data.
                if(getIntent().hasExtra(EXTRA_SELECT_MEDIA_IN_DIRECTORY_ONLY) || getIntent().hasExtra(MediaHelper.intentDataMediaType)) {
                    fromEditor = true;
                }
                Intent intent = new Intent();
                if (fromEditor) {
                    intent.putExtra(EXTRA_EDITOR, model);
                } else {
                    intent.setData(AppUtils.getMediaUri(MediaGalleryActivity.this, mode, new File(model.path)));
                }
                setResult(RESULT_OK, intent);
                finish();
            }
        });


        // Attaching the adapter to a vertical list is what makes the rows appear.
        RecyclerView rv = findViewById(R.id.mediaList);
        rv.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        rv.setAdapter((AudioMediaAdapter) adapter);
    }

    private void setupVisualList() {
        ArrayList<VisualMediaModel> list = queryVisualMedia(mode);
        // The empty-content layout stays visible only when the query found nothing; recents are
        // never added to an empty list.
        if (list.size() > 0) {
            findViewById(R.id.layoutNoContent).setVisibility(View.GONE);
            if (list.size() > 5 && !getIntent().hasExtra(EXTRA_SELECT_MEDIA_IN_DIRECTORY_ONLY)) {
                ArrayList<VisualMediaModel> historyVisual;
                // Each mode reads its own recents key, and any mode other than IMAGE or GIF uses
                // the video key.
                if (mode == MEDIA_TYPE_IMAGE) {
                    historyVisual = PreferencesStore.getArrayList("PreferenceRecentImages");
                } else if (mode == MEDIA_TYPE_GIF) {
                    historyVisual = PreferencesStore.getArrayList("PreferenceRecentGIFs");
                } else {
                    historyVisual = PreferencesStore.getArrayList("PreferenceRecentVideos");
                }
                if (historyVisual != null && historyVisual.size() > 0) {
                    VisualMediaModel m = new VisualMediaModel(getString(R.string.phone_storage_text), mode);
                    m.recentTitle = true;
                    list.add(0, m);
                    boolean loaded = false;
                    for (int i = historyVisual.size() - 1; i >= 0; i--) {
                        list.add(0, historyVisual.get(i));
                        loaded = true;
                    }
                    if (loaded) {
                        m = new VisualMediaModel(getString(R.string.recently_selected_text),mode);
                        m.recentTitle = true;
                        list.add(0, m);
                    }
                }
            }
        }
        adapter = new GalleryAdapter(this, list, new GalleryAdapter.MediaActionListener() {
            @Override
            public void onItemClicked(GalleryContentModel m) {
                // In directory-only mode a tap opens the file in another app through a
                // FileProvider URI. Only VIDEO and IMAGE launch a chooser, so GIF mode does
                // nothing here.
                if(getIntent().hasExtra(EXTRA_SELECT_MEDIA_IN_DIRECTORY_ONLY)){
                    try {
                        // FileProvider throws IllegalArgumentException when the path lies outside
                        // its configured roots, which the catch below turns into a log entry, a
                        // report and a toast.
                        Uri uri = FileProvider.getUriForFile(MediaGalleryActivity.this,"com.briderio.overlayvideoimage.provider",new File(m.path));
                        if (mode == MEDIA_TYPE_VIDEO) {
                            try {
                                AppUtils.showAppChooser(MediaGalleryActivity.this, Intent.ACTION_VIEW, uri, "video/*", getString(R.string.file_action_video_open_title), 123, null, getString(R.string.file_action_video_open_text), null);
                            } catch (ActivityNotFoundException e) {
                                DialogUtils.showMessageDialog(MediaGalleryActivity.this, "",getString(R.string.unable_to_launch_video_text), null);
                            }
                        } else if (mode == MEDIA_TYPE_IMAGE) {
                            try {
                                AppUtils.showAppChooser(MediaGalleryActivity.this, Intent.ACTION_VIEW,uri, "image/*", getString(R.string.file_action_open_title), 123,  null, getString(R.string.file_action_open_text), null);
                            } catch (ActivityNotFoundException e) {
                                DialogUtils.showMessageDialog(MediaGalleryActivity.this,"", getString(R.string.unable_to_launch_image_text), null);
                            }
                        }

                    }
                    catch (IllegalArgumentException e){
                        // Logs the path, id and size so the failing file can be identified.
                        AppUtils.logError(m.path + " " + m.id + " " + m.fileSize);
                        AppUtils.reportException(e);
                        AppUtils.showToastWithCancel(getString(R.string.toast_unable_to_perform_operation), Toast.LENGTH_LONG, 1);
                    }

                }
                else{
                    // In this branch the directory-only extra is absent, so only the int
                    // media-type extra can make fromEditor true.
                    AppUtils.addRecentModel(mode,m);
                    boolean fromEditor = false;
                    if(getIntent().hasExtra(EXTRA_SELECT_MEDIA_IN_DIRECTORY_ONLY) || getIntent().hasExtra(MediaHelper.intentDataMediaType)) {
                        fromEditor = true;
                    }

                    Intent intent = new Intent();
                    if (fromEditor) {
                        intent.putExtra(EXTRA_EDITOR, m);
                    }
                    else{
                        intent.setData(AppUtils.getMediaUri(MediaGalleryActivity.this,mode,new File(m.path)));
                    }

                    setResult(RESULT_OK, intent);
                    finish();
                }
            }

            @Override
            public void onItemOptionsRequested(GalleryContentModel m) {
                // items and actions are parallel lists, so the label at index i runs the action at
                // index i and both must be added in the same order.
                ArrayList<String> items = new ArrayList<>();
                ArrayList<Runnable> actions = new ArrayList<>();
                File file = new File(m.path);
                boolean allowRename = false;
                // Rename is offered only below the scoped-storage SDK, where direct File.renameTo
                // is used.
                if (Build.VERSION.SDK_INT < MediaHelper.getScopedStorageSdk()) {
                    allowRename = true;

                }
                Runnable deleteTask = () -> {
                    onDeleteRequested(m);
                };
                // For a file that no longer exists, only Delete is offered.
                if (file.exists()) {
                    if (allowRename) {
                        items.add(getString(R.string.delete_text));
                        items.add(getString(R.string.share_text));
                        items.add(getString(R.string.rename_text));
                    } else {
                        items.add(getString(R.string.delete_text));
                        items.add(getString(R.string.share_text));
                    }
                    Runnable shareTask = () -> {
                        onShareRequested(m);
                    };
                    Runnable renameTask = () -> {
                        onRenameRequested(m);
                    };
                    actions.add(deleteTask);
                    actions.add(shareTask);
                    if (allowRename) {
                        actions.add(renameTask);
                    }
                } else {
                    items.add(getString(R.string.delete_text));
                    actions.add(deleteTask);
                }
                DialogUtils.showListDialog(MediaGalleryActivity.this, "", true, items.toArray(new String[0]), actions);
            }

            // These helpers only forward to the activity's confirmDelete, shareModel and
            // showRenameDialog.
            private void onDeleteRequested(GalleryContentModel m) {
                confirmDelete(m);
            }

            private void onShareRequested(GalleryContentModel m) {
                shareModel(m);
            }

            private void onRenameRequested(GalleryContentModel m) {
                showRenameDialog(m);
            }
        }, mode);

        RecyclerView rv = findViewById(R.id.mediaList);
        rv.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        rv.setAdapter((GalleryAdapter) adapter);
    }


    /**
     * Returns without showing any dialog when the path is missing or is a directory.
     */
    private void confirmDelete(GalleryContentModel b) {
        if (!new File(b.path).exists() || new File(b.path).isDirectory()) {
            return;
        }
        final MediaSelectionColumns columns = new MediaSelectionColumns(b.mediaType);
        // Strips the app's prefix from the title shown in the confirmation text.
        String title = b.title.replace("com.briderio.overlayvideoimage_","");
        DialogUtils.showMultiButtonDialog(this, getString(R.string.delete_text), String.format(getString(R.string.confirm_delete_text), title), getString(R.string.delete_confirm_text), getString(R.string.cancel_text), "", new ParameterizedRunnable() {
            @Override
            public void run() {
                // There are three delete routes. Below scoped storage the file is deleted directly
                // and its MediaStore row is then removed. Export-folder files are deleted by path.
                // All other items are deleted through MediaStore by id, asking the user for
                // consent when needed.
                if (Build.VERSION.SDK_INT < MediaHelper.getScopedStorageSdk()) {

                    String path = b.path;
                    File fileToDelete = new File(path);
                    boolean deleted = fileToDelete.delete();
                    if (deleted) {
                        // Remove the media entry from MediaStore
                        try {
                            // Finds the row by exact path so the stale MediaStore entry goes too.
                            // Any failure is ignored because the file itself is already gone.
                            String[] projection = {columns.getIDColumn()};
                            String selection = columns.getDataColumn() + " = ?";
                            String[] selectionArgs = {fileToDelete.getAbsolutePath()};
                            Uri mediaUri = columns.getExternalContentURI();
                            Cursor cursor = getContentResolver().query(mediaUri, projection, selection, selectionArgs, null);

                            if (cursor != null && cursor.moveToFirst()) {
                                long id = cursor.getLong(cursor.getColumnIndexOrThrow(columns.getIDColumn()));
                                Uri deleteUri = ContentUris.withAppendedId(columns.getExternalContentURI(), id);
                                getContentResolver().delete(deleteUri, null, null);
                            }
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                        catch (Exception e){

                        }
                        // The list and the media scanner are updated even if the MediaStore
                        // cleanup above failed.
                        if(adapter instanceof GalleryAdapter){
                            ((GalleryAdapter)adapter).removeModel(b);
                        }
                        // Notify the media scanner of the deletion
                        AppUtils.scanMediaFiles(MediaGalleryActivity.this, new String[]{b.path});
                    } else {
                        AppUtils.showToastWithCancel(getString(R.string.toast_unable_to_perform_operation),Toast.LENGTH_LONG,1);
                    }
                } else if (b.id == INTERNAL_MEDIA_ID) {
                    File f = new File(b.path);
                    if (!f.delete()) {
                        AppUtils.showToastWithCancel(getString(R.string.toast_unable_to_perform_operation),Toast.LENGTH_LONG,1);
                        AppUtils.reportException(new Exception(" Internel file could not be deleted:" + f.getPath()));
                    } else {
                        if(adapter instanceof GalleryAdapter){
                            ((GalleryAdapter)adapter).removeModel(b);
                        }
                    }
                } else {

                    try {

                        Uri uri = ContentUris.withAppendedId(columns.getExternalContentURI(), b.id);
                        // Outside a binder call, the calling pid and uid identify this app's own
                        // process, so this checks whether the app may write this URI.
                        int hasWritePermission = checkUriPermission(uri,
                                android.os.Binder.getCallingPid(),
                                android.os.Binder.getCallingUid(),
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        if(hasWritePermission == PackageManager.PERMISSION_GRANTED){
                            // Only a positive delete count removes the row from the list.
                            if (getContentResolver().delete(uri, null, null) > 0 ) {
                                if(adapter instanceof GalleryAdapter){
                                    ((GalleryAdapter)adapter).removeModel(b);
                                }
                            }
                        }
                        else {
                            // On Android 11 and later, a system delete request asks the user for
                            // consent. The list is updated later in onActivityResult, not here.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                try {
                                    PendingIntent editPendingIntent = MediaStore.createDeleteRequest(getContentResolver(), Collections.singletonList(uri));
                                    // Ask the user to confirm the deletion
                                    if (editPendingIntent.getIntentSender() != null) {
                                        startIntentSenderForResult(editPendingIntent.getIntentSender(), REQUEST_CODE_GALLERY_ITEM_DELETED, null, 0, 0, 0);
                                        // Stored after the launch; the result is delivered later
                                        // to onActivityResult, which removes this model on OK.
                                        pendingModel = b;
                                    }

                                }
                                catch (IntentSender.SendIntentException e){

                                }

                            }
                            else {
                                try {
                                    // On Android 10, deleting media the app does not own throws
                                    // RecoverableSecurityException. Its user action asks for
                                    // access, and the result comes back under the same request
                                    // code.
                                    if(Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                                        if (getContentResolver().delete(uri, null, null) > 0) {
                                            if (adapter instanceof GalleryAdapter) {
                                                ((GalleryAdapter) adapter).removeModel(b);
                                            }
                                        }
                                    }
                                } catch (SecurityException securityException) {
                                    if (securityException instanceof RecoverableSecurityException) {
                                        RecoverableSecurityException recoverableSecurityException =
                                                (RecoverableSecurityException) securityException;
                                        // Ask the user for write access to the selected media
                                        IntentSender intentSender = recoverableSecurityException.getUserAction()
                                                .getActionIntent()
                                                .getIntentSender();
                                        try {
                                            startIntentSenderForResult(intentSender, REQUEST_CODE_GALLERY_ITEM_DELETED, null, 0, 0, 0, null);
                                            pendingModel = b;
                                        } catch (IntentSender.SendIntentException e) {
                                            e.printStackTrace();
                                            AppUtils.showToastWithCancel(getString(R.string.toast_unable_to_perform_operation),Toast.LENGTH_LONG,1);
                                        }
                                    }
                                    else{
                                        AppUtils.showToastWithCancel(getString(R.string.toast_unable_to_perform_operation),Toast.LENGTH_LONG,1);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any other failure in the MediaStore route only shows the toast.
                        AppUtils.showToastWithCancel(getString(R.string.toast_unable_to_perform_operation),Toast.LENGTH_LONG,1);

                    }
                }
            }
        }, null, null, false);
    }

    /**
     * The prompt names the item as a video in VIDEO mode and as an image in every other mode.
     */
    private void showRenameDialog(GalleryContentModel b) {
        String type;
        if(mode == MEDIA_TYPE_VIDEO){
            type = getString(R.string.video_text);
        }
        else{
            type = getString(R.string.image_text);
        }
        DialogUtils.showInputDialog(this, getString(R.string.rename_text), String.format(getString(R.string.new_name_text), type), getString(R.string.cancel), getString(R.string.rename_action_text), null, new ParameterizedRunnable() {
            @Override
            public void run() {
                // As cast here, parameter holds the dialog's EditText and parameter2 holds the
                // AlertDialog.
                EditText et = (EditText) this.parameter;
                File file = new File(b.path);
                // The typed name is trimmed and keeps the file's extension. An existing name shows
                // an error and leaves the dialog open.
                File destFile = new File(file.getParent() + File.separator + et.getText().toString().trim() + "." + new ExtendedFile(b.path).getFileExtension());
                if (destFile.exists()) {
                    et.setError(getString(R.string.file_name_exists_text));
                } else if (file.renameTo(destFile)) {
                    // Clears any earlier "name exists" error before the dialog is closed.
                    et.setError(null);
                    if(adapter instanceof GalleryAdapter){
                        ((GalleryAdapter)adapter).updateModelPath(b, destFile.getAbsolutePath());
                    }
                    // Scans both the old and the new path so MediaStore drops the old entry and
                    // indexes the renamed file.
                    AppUtils.scanMediaFiles(getApplicationContext(),new String[]{file.getAbsolutePath(),destFile.getAbsolutePath()});
                    ((AlertDialog) this.parameter2).dismiss();
                } else {
                    AppUtils.showToastWithCancel(getString(R.string.toast_unable_to_perform_operation),Toast.LENGTH_LONG,1);

                }
            }
        });
    }

    /**
     * Export-folder items are shared through a FileProvider URI with a read grant; others use
     * their MediaStore content URI built from the id. A MIME type is set only for VIDEO and IMAGE,
     * so in GIF mode the share intent has no type.
     */
    private void shareModel(GalleryContentModel m) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        Uri uri ;
        if(m.id == INTERNAL_MEDIA_ID) {
            uri = FileProvider.getUriForFile(this,"com.briderio.overlayvideoimage.provider",new File(m.path));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        else{
            MediaSelectionColumns msc = new MediaSelectionColumns(mode);
            uri = Uri.withAppendedPath(msc.getExternalContentURI(), String.valueOf(m.id));
        }
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        if (mode == MEDIA_TYPE_VIDEO) {
            intent.setType("video/*");
        } else if (mode == MEDIA_TYPE_IMAGE) {
            intent.setType("image/*");
        }
        // The result of this chooser is not handled in onActivityResult, which only reacts to the
        // delete request code.
        startActivityForResult(Intent.createChooser(intent, getString(R.string.share_via_text)), REQUEST_CODE_GALLERY_ITEM_SHARED);
    }

    /**
     * Highlights the given clip in the audio list and does nothing while a visual list is showing.
     */
    @Override
    public void onAudioStateChanged(AudioMediaModel model) {
        if (adapter instanceof AudioMediaAdapter) {
            ((AudioMediaAdapter) adapter).highlightModel(model);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for the delete request removes pendingModel; any other code or result
        // is left to the superclass.
        if (requestCode == REQUEST_CODE_GALLERY_ITEM_DELETED && resultCode == RESULT_OK) {
            if (adapter instanceof GalleryAdapter && pendingModel != null) {
                ((GalleryAdapter) adapter).removeModel(pendingModel);
            }
            // Cleared only after an OK result; a cancelled request leaves it until the next delete
            // overwrites it.
            pendingModel = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releasing and nulling the player keeps onPause and the callbacks from using a released
        // instance.
        if (audioPlayer != null) {
            audioPlayer.release();
            audioPlayer = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (audioPlayer != null) {
            // The row of the current clip is highlighted before pausing, so the list reflects the
            // clip that was playing.
            if (adapter instanceof AudioMediaAdapter) {
                AudioMediaModel currentClip = audioPlayer.currentClip;
                if (currentClip != null) {
                    ((AudioMediaAdapter) adapter).highlightModel(currentClip);
                }
            }
            audioPlayer.pause();
        }
    }

    @Override
    public void onPermissionsGranted() {
        // Deferred entry point for building the screen when onCreate had to request permissions
        // first.
        setupViews();
    }

    @Override
    protected void handleBackPressed() {
        // Routes back presses through onCloseClicked so back and the close button act the same.
        findViewById(R.id.btnClose).performClick();
    }
}
