/*
 * Edits a base image or video by placing overlays (pictures, gifs, videos, audio, text and
 * templates) over a preview, and returns the edited model to the caller. onCreate builds
 * editMediaModel from the launching intent, from a draft, or from saved state. It then hosts a
 * preview fragment, a toolbar fragment and an overlay fragment, and relays events between them
 * through the callback interfaces it implements. Content picked in other screens comes back
 * through onActivityResult, where it is resolved, typed, measured and handed to the overlay
 * fragment, or held until that fragment's container is ready. recordHistory and onUndoRedo share
 * one step list and an index. Saving writes a draft to preferences, reorders the overlays and
 * finishes with the model as the result.
 */
package com.briderio.overlayvideoimage.activities;

import app.callback.DialogResultListener;
import app.callback.EditorCallbacks;
import app.callback.OverlayEventListener;

import app.history.BackgroundHistoryData;
import app.history.FilterHistoryData;
import app.history.HistoryActionType;
import app.history.HistoryEntry;
import app.history.HistoryPayload;
import app.history.OverlayEditRequest;
import app.history.OverlayHistoryData;

import app.util.DialogUtils;
import app.util.MediaHelper;
import app.util.MediaUriResolver;
import app.util.AppUtils;
import app.util.PremiumHelperBridge;
import app.util.PreferencesStore;
import app.util.SerializationUtils;

import app.overlay.editor.EditFragmentBase;
import app.overlay.editor.ImagePreviewEditFragment;
import app.overlay.editor.VideoEditFragment;

import app.gallery.EditMediaOptionsFragment;
import app.gallery.StickerOverlayFragment;

import app.dialog.BackgroundColorFragment;
import app.dialog.FilterPickerDialog;
import app.dialog.OverlaySizeDialogFragment;
import app.dialog.ResizeDialog;
import app.dialog.TemplateListFragment;
import app.dialog.TextOverlayDialogFragment;
import app.dialog.VolumeDialogFragment;

import data.PremiumManager;
import base.BaseActivity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.briderio.overlayvideoimage.R;
import com.briderio.overlayvideoimage.models.CropAttributes;
import com.briderio.overlayvideoimage.models.EditMediaModel;
import com.briderio.overlayvideoimage.models.ExtendedFile;
import com.briderio.overlayvideoimage.models.FilterDuration;
import com.briderio.overlayvideoimage.models.ParameterizedRunnable;
import com.briderio.overlayvideoimage.models.SerializablePoint;
import com.briderio.overlayvideoimage.models.Template;
import com.briderio.overlayvideoimage.models.gallery.AudioMediaModel;
import com.briderio.overlayvideoimage.models.gallery.GalleryContentModel;
import com.briderio.overlayvideoimage.models.gallery.VisualMediaModel;
import com.briderio.overlayvideoimage.models.overlay.OverlayFilterModel;
import com.briderio.overlayvideoimage.models.overlay.OverlayMovementModel;
import com.briderio.overlayvideoimage.models.overlay.VideoOverlayFilterModel;
import com.briderio.overlayvideoimage.models.overlay.text_overlay.TextOverlayFilterModel;
import com.telriro.ads.PhShimmerBannerAdView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Dialogs, fragments and overlays all report back through the three interfaces implemented here.
 * editMediaModel is the state that is saved with the instance, rebuilt on restore, written as a
 * draft and returned on save.
 */
public class EditMediaActivity extends BaseActivity implements DialogResultListener, EditorCallbacks, OverlayEventListener {

    //Editing Media Model
    protected EditMediaModel editMediaModel=null;
    //Overlay Fragment;
    protected StickerOverlayFragment overlayFragment;
    /**
     * Found or created in addPreviewFragment. Its concrete type is checked with instanceof before
     * any video-only or image-only call, so code that needs one kind must test for it first.
     */
    protected EditFragmentBase previewFragment;
    protected EditMediaOptionsFragment toolbarFragment;
    /**
     * Holds content picked while the overlay container was not ready. Only one item is held: a
     * later deferral replaces it. onDialogResult retries it, using pendingRequestCode as its
     * overlay type.
     */
    private GalleryContentModel pendingContent;
    private int pendingRequestCode;
    /**
     * Updated by onPlaybackPositionChanged. New text and picked overlays are placed at this
     * position. onOverlaySelected resets it to 0 when an image base loses its last video sticker.
     */
    private long playbackPosition;
    private boolean overlayTextChanged;

    /**
     * Steps in the order they were recorded. historyIndex is the last applied step, and -1 means
     * no step is applied. Entries after the index are redo steps until the next recordHistory
     * drops them.
     */
    private final ArrayList<HistoryEntry> historyEntries = new ArrayList<>();
    private int historyIndex=-1;

    // Request codes of the content pickers
    private final int requestImage=6299;
    /**
     * onActivityResult maps each of these codes to an overlay type: the video code gives 87, the
     * gif code 89, the audio code 85, and any other code 86. The in-app gallery fallback reuses
     * the same code, so its result takes the same path.
     */
    private final int requestVideo=6300;
    private final int requestGif=6301;
    private final int requestAudio=6302;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_media);

        // Fresh start. A draft start carries a complete EditMediaModel in the extra, which is used
        // after prepare. Any other type builds a new model: the type is stored and the extra is
        // read as the base media.
        if(savedInstanceState==null){
            // If the media-type extra is missing, the type defaults to 87. The new-model branch
            // then stores 87 and measures the media with loadVideoDimensions.
            if(getIntent().getIntExtra(MediaHelper.intentDataMediaType,87)==91){//It is Initialisation and draft exists
                editMediaModel = (EditMediaModel)getIntent().getSerializableExtra("IntentData_Overlay_Editor");
                editMediaModel.EditingMedia.prepare();
                AppUtils.logError("EditMediaActivity -> Draft Restored");
            }
            else{
                editMediaModel=new EditMediaModel();
                editMediaModel.MediaType = getIntent().getIntExtra(MediaHelper.intentDataMediaType,87);
                editMediaModel.EditingMedia = (VisualMediaModel)getIntent().getSerializableExtra("IntentData_Overlay_Editor");
                try{
                    // Only type 87 media is measured here; for type 86, setupViews loads the image
                    // size later when width or height is 0. A null result shows a dialog whose OK
                    // finishes the activity, and returns before setupViews runs. Exceptions in
                    // this block are swallowed and setup continues.
                    if(editMediaModel.MediaType==87 && editMediaModel.EditingMedia!=null){
                        editMediaModel.EditingMedia.prepare();
                        editMediaModel.EditingMedia = AppUtils.loadVideoDimensions(editMediaModel.EditingMedia);
                        if(editMediaModel.EditingMedia == null){
                            DialogUtils.showMessageDialogWithAction(this,getString(R.string.title_unable_to_process_gallery_content),getString(R.string.msg_cannot_edit_gallery_content),getString(R.string.label_ok),this::finish);
                            AppUtils.reportException(new Exception("EditMediaActivity Start Failed:"+ editMediaModel.toString()));
                            return;
                        }
                    }
                }
                catch (Exception ignored){}
            }
        }
        else{
            AppUtils.logError("Restoring Session");
            // Restored models have prepare called again on their base media before any fragment
            // reads it. The model may be null if nothing was saved under this key.
            editMediaModel=(EditMediaModel)savedInstanceState.getSerializable("editMediaModel");
            if(editMediaModel!=null && editMediaModel.EditingMedia!=null)
            {
                editMediaModel.EditingMedia.prepare();
                AppUtils.logDebug("EditMediaActivity restored "+editMediaModel.EditingMedia.toString());
            }
            // The overlay fragment the system restored is removed. When addOverlayFragment is next
            // called from onContentSelected, it builds a new one with the tag. The overlays
            // themselves come back from the model's OverlayFilterModels in onDialogResult.
            StickerOverlayFragment fgOverlay = (StickerOverlayFragment) getSupportFragmentManager().findFragmentByTag(StickerOverlayFragment.class.getName());
            if (fgOverlay!=null){
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.remove(fgOverlay);
                fragmentTransaction.commit();
            }
        }
        // setupViews reads editMediaModel, so the model must be set by one of the branches above
        // before this call.
        setupViews();
        // Each layout change of the preview view asks the preview fragment to redraw through
        // onPreviewLayoutChanged.
        PhShimmerBannerAdView preview = findViewById(R.id.preview);
        if(preview!=null)
        {
            preview.addOnLayoutChangeListener(this::onPreviewLayoutChanged);
        }
        PremiumHelperBridge.showInterstitialAd(this);
    }

    private void onPreviewLayoutChanged(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if(previewFragment !=null)
        {
            previewFragment.refreshPreview();
        }
    }


    @Override
    protected void handleBackPressed()
    {
        confirmExit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key goes to confirmExit, and super is skipped for it, so the default back
        // handling does not also run. Other keys keep the default behaviour.
        if(keyCode==KeyEvent.KEYCODE_BACK){
            confirmExit();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The overlay fragment's current overlays are copied into the model before it is
        // serialized, because onCreate drops the restored overlay fragment and rebuilds it from
        // this list.
        super.onSaveInstanceState(outState);
        if(overlayFragment!=null)
        {
            editMediaModel.OverlayFilterModels=overlayFragment.getOverlayFilters();
        }
        outState.putSerializable("editMediaModel", editMediaModel);
    }

    /**
     * Wires the buttons, hides the ones that do not apply to this media, loads missing image
     * dimensions, and then adds the preview and toolbar fragments.
     */
    protected void setupViews() {
        findViewById(R.id.btn_editActions_Volume).setOnClickListener(this::onVolumeClicked);
        findViewById(R.id.btn_editActions_templates).setOnClickListener(this::onTemplatesClicked);
        findViewById(R.id.btn_editActions_Layers).setOnClickListener(this::onLayersClicked);
        // The background button is used only for a type 86 base. For any other base it is removed
        // from the layout with GONE.
        if(editMediaModel.MediaType == 86)
            findViewById(R.id.btn_editActions_BackgroundColor).setOnClickListener(this::onBackgroundClicked);
        else {
            findViewById(R.id.btn_editActions_BackgroundColor).setVisibility(View.GONE);
        }

        // Volume is only offered when the base or one of the overlays is a video
        if (editMediaModel.MediaType!=87){
            // The button is hidden when the list is null or empty, or when no overlay's content
            // has type 87. INVISIBLE keeps its space, and addOverlayOrDefer turns it visible again
            // when a type 87 overlay is added.
            if (editMediaModel.OverlayFilterModels == null || editMediaModel.OverlayFilterModels.size()<=0 ||
                    editMediaModel.OverlayFilterModels.stream().noneMatch(overlay->overlay.content.mediaType==87)){

                findViewById(R.id.btn_editActions_Volume).setVisibility(View.INVISIBLE);
            }
        }


        findViewById(R.id.btn_edit_options_close).setOnClickListener(this::onCloseClicked);

        findViewById(R.id.btn_edit_options_save).setOnClickListener(this::onSaveClicked);

        FragmentManager fm = getSupportFragmentManager();
        // Only a type 86 base is measured here. For other types, a zero size leads straight to the
        // error dialog, whose OK finishes the activity. Either way the fragments are still added
        // below, and exceptions are ignored.
        if(editMediaModel !=null && (editMediaModel.EditingMedia.height==0 || editMediaModel.EditingMedia.width==0))
        {
            try {
                if(editMediaModel.MediaType== 86){
                    editMediaModel.EditingMedia= AppUtils.loadImageDimensions(this, editMediaModel.EditingMedia);
                }
                if(editMediaModel.EditingMedia==null  ||editMediaModel.EditingMedia.width==0 || editMediaModel.EditingMedia.height==0)
                {
                    DialogUtils.showMessageDialogWithAction(this,"",getString(R.string.editor_error),getString(R.string.label_ok),this::finish);
                }
            }
            catch (Exception ignored){}
        }
        // The preview is added before the toolbar. The overlay fragment is not added here; the
        // first onContentSelected call adds it.
        addPreviewFragment(fm);
        addToolbarFragment(fm);
    }

    /**
     * Returns true only when a new fragment was committed. A type 86 base passes -1 as the
     * duration, and other bases pass the base media's duration. When a fragment with the tag
     * exists and no reference is held, it is adopted and its non-control views are removed. An
     * IllegalStateException from the transaction, such as a commit after the state was saved,
     * returns false with nothing added.
     */
    protected boolean addOverlayFragment(FragmentManager fm) {

        try{
            boolean isCreated=false;
            StickerOverlayFragment fgOverlay = (StickerOverlayFragment) fm.findFragmentByTag(StickerOverlayFragment.class.getName());
            if (fgOverlay==null){
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                overlayFragment=StickerOverlayFragment.newInstance(editMediaModel.MediaType==86? -1 : editMediaModel.EditingMedia.getDuration());
                fragmentTransaction.add(R.id.overlayHolderFragment,overlayFragment,StickerOverlayFragment.class.getName());
                fragmentTransaction.commit();
                isCreated=true;
            }
            else if(overlayFragment ==null){
                overlayFragment = fgOverlay;
                overlayFragment.removeNonControlViews();
            }
            return isCreated;
        }
        catch (IllegalStateException e)
        {
            return false;
        }
    }

    /**
     * Looks the fragment up by its class-name tag, so after recreation the restored instance is
     * reused instead of a second one being added. The transaction is committed even when nothing
     * was added to it.
     */
    protected boolean addPreviewFragment(FragmentManager fm) {
        boolean isCreated=false;
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        if (fm.findFragmentByTag(EditFragmentBase.class.getName()) == null) {
            previewFragment = EditFragmentBase.newInstance(editMediaModel);
            fragmentTransaction.add(R.id.previewHolderFragment, previewFragment, EditFragmentBase.class.getName());
            isCreated=true;
        }
        else {
            previewFragment =(EditFragmentBase) fm.findFragmentByTag(EditFragmentBase.class.getName());
        }
        fragmentTransaction.commit();
        return isCreated;
    }

    /**
     * Uses the same tag lookup as the preview fragment, so a recreated activity keeps a single
     * toolbar.
     */
    protected void addToolbarFragment(FragmentManager fm) {
        if (fm.findFragmentByTag(EditMediaOptionsFragment.class.getName()) == null) {
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            toolbarFragment = new EditMediaOptionsFragment();
            fragmentTransaction.add(R.id.toolbarHolderFragment, toolbarFragment, EditMediaOptionsFragment.class.getName());
            fragmentTransaction.commit();
        } else {
            toolbarFragment = (EditMediaOptionsFragment) fm.findFragmentByTag(EditMediaOptionsFragment.class.getName());
        }
    }

    /**
     * Asks before discarding only when the overlay fragment holds at least one sticker; otherwise
     * the activity finishes at once. On both paths an interstitial is queued for the next activity
     * before finish.
     */
    protected void confirmExit() {
        if (overlayFragment != null && overlayFragment.hasAnySticker()) {
            DialogUtils.showMultiButtonDialog(this,getString(R.string.msg_discard_edit),getString(R.string.lbl_discard),getString(R.string.discard_button),getString(R.string.label_cancel),"",new ParameterizedRunnable() {
                @Override
                public void run() {
                    PremiumHelperBridge.showInterstitialAdOnNextActivity(EditMediaActivity.this);
                    finish();
                }
            }, null,null,false);
        } else {
            PremiumHelperBridge.showInterstitialAdOnNextActivity(this);
            finish();
        }
    }

    protected void validateAndSave() {
        // With no overlay fragment nothing happens. With no stickers, a message is shown and
        // nothing is saved.
        if (overlayFragment != null) {
            if (overlayFragment.hasAnySticker()) {
                SerializablePoint containerSize= editMediaModel.EditingMedia.getResolution();
                boolean baseSizeKnown=containerSize.x>0 && containerSize.y >0;
                boolean showWidthDialog=false;
                // The width option is offered when the base size is known and any of these holds:
                // an image base with a video sticker and width of at least 640; an image base with
                // a background set; or a type 87 base of width at least 640 with stickers other
                // than audio. Example: a 1280x720 video base with one picture overlay qualifies; a
                // 480x360 base does not.
                if(baseSizeKnown){
                    if(editMediaModel.MediaType==86)
                    {
                        if(overlayFragment.hasVideoSticker() && containerSize.x>=640)
                            showWidthDialog=true;
                        else  if(editMediaModel.BaseMediaBackground !=null && editMediaModel.BaseMediaBackground.length()>0)
                            showWidthDialog=true;
                    }
                    if(!showWidthDialog){
                        if(containerSize.x>=640 && editMediaModel.MediaType==87)
                            if(!overlayFragment.hasOnlyAudioStickers())
                                showWidthDialog=true;
                    }
                }
                // The HQ option follows the stored preference. On an image base it is kept only
                // when a video sticker exists and no background is set. If neither option applies,
                // saveAndFinish runs directly; otherwise the dialog answers through
                // onResolutionSelected.
                boolean isHQSelected= (boolean) PreferencesStore.getPreference("PreferenceVideoSelectedSize",Boolean.FALSE);
                boolean showHQDialog=isHQSelected;
                if(isHQSelected && editMediaModel.MediaType==86){
                    showHQDialog=false;
                    if(overlayFragment!=null && overlayFragment.hasVideoSticker())
                        if(editMediaModel.BaseMediaBackground ==null || editMediaModel.BaseMediaBackground.length()==0)
                            showHQDialog=true;
                }
                if(showWidthDialog || showHQDialog){
                    ResizeDialog.newInstance(editMediaModel.EditingMedia.getResolution(),showHQDialog,showWidthDialog,this).show(getSupportFragmentManager(),ResizeDialog.class.getName());
                }
                else{
                    saveAndFinish();
                }
            } else {
                DialogUtils.showMessageDialog(this,"",getString(R.string.msg_add_overlay_to_save),getString(R.string.label_ok));
            }
        }
    }

    @Override
    public void onProgressChanged(int type, int percent) {

    }


    /**
     * The overlay fragment reports its own class name here once it is ready. The saved background
     * and overlays are then replayed into it, and any deferred content is added. updatePreviewSize
     * runs for every dialog name.
     */
    @Override
    public void onDialogResult(String dialogName) {
        if(dialogName.equals(StickerOverlayFragment.class.getName())) {
            if (overlayFragment!=null && overlayFragment.isContainerReady()){
                int count=0;
                if(editMediaModel.BaseMediaBackground!=null && editMediaModel.BaseMediaBackground.length()>0){
                    applyBackground(editMediaModel.BaseMediaBackground);
                }
                if(editMediaModel.OverlayFilterModels !=null ){
                    for( OverlayFilterModel ovFilter : editMediaModel.OverlayFilterModels) {
                        // Before restore, a text model's title is set from its text, with an empty
                        // string in place of null.
                        if(ovFilter instanceof TextOverlayFilterModel){
                            ((TextOverlayFilterModel)ovFilter).content.title= ((TextOverlayFilterModel)ovFilter).getText();
                            if(ovFilter.content.title ==null)
                                ovFilter.content.title="";
                        }
                        else if(ovFilter.content instanceof VisualMediaModel ){
                            // For visual content, copyCoordinates(true) is called on the crop rect
                            // before restore; applyTemplate takes the same step.
                            CropAttributes cropAttributes =((VisualMediaModel)ovFilter.content).getCropAttributes();
                            if(cropAttributes !=null) {
                                cropAttributes.getCropRect().copyCoordinates(true);
                            }
                        }
                        ++count;
                        overlayFragment.restoreOverlay(ovFilter);
                    }
                    // The list is emptied after the replay so that a later replay does not add the
                    // same overlays again; onSaveInstanceState refills it from the fragment. A
                    // non-null but empty list leaves the buttons unchanged.
                    editMediaModel.OverlayFilterModels.clear();
                    if(count>0)
                        updateButtonVisibility(count);
                }
                else
                    refreshControls();
                if(pendingContent!=null){
                    // Deferred content is retried at position 0 rather than at playbackPosition.
                    // It is cleared only if the add succeeded.
                    if(addOverlayOrDefer(pendingContent,pendingRequestCode,0))
                        pendingContent=null;
                }
            }
        }
        updatePreviewSize();
    }


    /**
     * Each picker opens through showAppChooser with a request code that onActivityResult matches.
     * The extra intent carries the type the in-app gallery should filter by.
     */
    public void onOverlayActionRequested(int overlayContentType, Object data) {
        if (overlayContentType == 92) {//image
            PremiumHelperBridge.showOnActionInterstitialAd(this);
            Intent mediaFilterData = new Intent();
            mediaFilterData.putExtra("playButtonActionText", getString(R.string.label_play_store));
            mediaFilterData.putExtra(MediaHelper.intentDataMediaType, 86);
            mediaFilterData.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            AppUtils.showAppChooser(this, Intent.ACTION_GET_CONTENT, null, "image/*",
                    getString(R.string.pick_image_title), requestImage,
                    null, getString(R.string.msg_unable_to_pick_image_tryMG), mediaFilterData);
        } else if (overlayContentType == 93) {//video
            PremiumHelperBridge.showOnActionInterstitialAd(this);
            Intent mediaFilterData = new Intent();
            mediaFilterData.putExtra("playButtonActionText", getString(R.string.label_play_store));
            mediaFilterData.putExtra(MediaHelper.intentDataMediaType, 87);
            mediaFilterData.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            AppUtils.showAppChooser(this, Intent.ACTION_GET_CONTENT, null, "video/*",
                    getString(R.string.pick_video_title), requestVideo,
                    null, getString(R.string.msg_unable_to_pick_video_tryMG), mediaFilterData);
        } else if (overlayContentType == 94) {//gif
            PremiumHelperBridge.showOnActionInterstitialAd(this);
            Intent mediaFilterData = new Intent();
            mediaFilterData.putExtra("playButtonActionText", getString(R.string.label_play_store));
            mediaFilterData.putExtra(MediaHelper.intentDataMediaType, 89);
            mediaFilterData.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            AppUtils.showAppChooser(this, Intent.ACTION_GET_CONTENT, null, "image/gif",
                    getString(R.string.pick_video_title), requestGif,
                    null, getString(R.string.msg_unable_to_pick_image_tryMG), mediaFilterData);
        } else if (overlayContentType == 96) {//music
            PremiumHelperBridge.showOnActionInterstitialAd(this);
            // Music is allowed when the base is not type 86 and has no background, or when any
            // video sticker exists; otherwise a toast is shown and no picker opens. Example: an
            // image base with only picture overlays gets the toast; after a video overlay is
            // added, the picker opens.
            if ((editMediaModel.MediaType !=86 &&
                    (editMediaModel.BaseMediaBackground ==null ||
                            editMediaModel.BaseMediaBackground.length() <=0)) || (overlayFragment != null && overlayFragment.hasVideoSticker())) {
                Intent mediaFilterData = new Intent();
                mediaFilterData.putExtra("playButtonActionText", getString(R.string.label_play_store));
                mediaFilterData.putExtra(MediaHelper.intentDataMediaType, 85);
                mediaFilterData.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                AppUtils.showAppChooser(this, Intent.ACTION_GET_CONTENT, null, "audio/*",
                        getString(R.string.toolbar_music), requestAudio,
                        null, getString(R.string.msg_unable_to_pick_music_tryMG), mediaFilterData);
            }
            else{
                AppUtils.showToastWithCancel(getString(R.string.msg_no_video_no_music), 2, 1);
            }
        }
        else if (overlayContentType == 95) {//text
            // Text needs no picker. An empty-titled model is added directly with type 90 at the
            // current playback position, or deferred if the container is not ready.
            GalleryContentModel textContent = new GalleryContentModel();
            textContent.title = "";
            addOverlayOrDefer(textContent, 90, playbackPosition);
        }
    }

    @Override
    public void onVolumeChanged(int volumePosition) {
        // A repeat of the stored volume does nothing, and -1 clears the stored value without
        // touching the player. Any other position is stored and mapped through a log curve: volume
        // = 1 − ln(max − pos) / ln(max). With a maximum of 15: position 0 gives 0, position 5
        // gives 1 − ln10/ln15 ≈ 0.15, and position 14 gives 1.
        if(editMediaModel.BaseVideoVolume == null || volumePosition!= editMediaModel.BaseVideoVolume)
        {
            if(volumePosition!=-1)
            {
                editMediaModel.BaseVideoVolume = volumePosition;
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                if (audioManager != null) {
                    final int volumeStreamMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    float volumeStreamVolume = (float) (1 - (Math.log(volumeStreamMaxVolume - volumePosition) / Math.log(volumeStreamMaxVolume)));
                    // A maximum of 1 makes the divisor ln(1) = 0, so position 0 gives 0/0 = NaN,
                    // and the maximum position gives ln(0), an infinite result: both are played
                    // at full volume.
                    if(Float.isNaN(volumeStreamVolume) || Float.isInfinite(volumeStreamVolume))
                        volumeStreamVolume =1;
                    // Only a video preview has a player; for an image base, the position is stored
                    // but nothing is played.
                    if (previewFragment instanceof VideoEditFragment) {
                        ((VideoEditFragment) previewFragment).setPlayerVolume(volumeStreamVolume);
                    }
                }
            }
            else{
                editMediaModel.BaseVideoVolume=null;
            }
        }
    }

    @Override
    public void onContentSelected(GalleryContentModel contentModel) {
        // When the base duration is 0, it takes the selected content's duration first, so the
        // overlay fragment created next receives a non-zero duration (a type 86 base still passes
        // -1).
        if (editMediaModel.EditingMedia.getDuration() == 0 )
        {
            editMediaModel.EditingMedia.setDuration(contentModel.getDuration());
        }
        addOverlayFragment(getSupportFragmentManager());
    }

    @Override
    public void onPlaybackSeek(long position) {
        if (previewFragment instanceof VideoEditFragment) {
            ((VideoEditFragment) previewFragment).onSeek(position);
        }
    }

    @Override
    public void onContentReplaced(GalleryContentModel contentModel) {
        if(overlayFragment!=null)
            overlayFragment.updateGalleryContent(contentModel);
    }

    /**
     * With overlays: templates and the footer are shown, and on an image base whose stickers are
     * not all audio, the background button as well. With none: templates stay visible only with an
     * active purchase (initialize is called before getInstance), the footer is hidden, and on an
     * image base the background button too.
     */
    public void updateButtonVisibility(int elementsCount){
        if (elementsCount>0) {
            findViewById(R.id.btn_editActions_templates).setVisibility(View.VISIBLE);
            if (editMediaModel.MediaType == 86 && overlayFragment!=null && !overlayFragment.hasOnlyAudioStickers()) {
                findViewById(R.id.btn_editActions_BackgroundColor).setVisibility(View.VISIBLE);
            }
            findViewById(R.id.stickers_footer).setVisibility(View.VISIBLE);
        } else {
            PremiumManager.initialize(this);
            if(PremiumManager.getInstance().hasActivePurchase())
            {
                findViewById(R.id.btn_editActions_templates).setVisibility(View.VISIBLE);
            }
            else{
                findViewById(R.id.btn_editActions_templates).setVisibility(View.INVISIBLE);
            }
            if (editMediaModel.MediaType == 86) {
                findViewById(R.id.btn_editActions_BackgroundColor).setVisibility(View.INVISIBLE);
            }
            findViewById(R.id.stickers_footer).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * overlayFragment must already exist. The count is the number of overlay filters it holds.
     */
    public void refreshControls(){
         updateButtonVisibility(overlayFragment.getOverlayFilters().size());
    }


    /**
     * The dialog is told the base has audio only for a type 87 base that has audio and no
     * background. A stream maximum below 5, or no AudioManager, is passed as 0. An unset volume is
     * passed as -1. The choice comes back through onVolumeChanged.
     */
    private void onVolumeClicked(View v) {
        PremiumHelperBridge.showOnActionInterstitialAd(this);
        boolean baseVideoHasAudio=editMediaModel.MediaType ==87 && editMediaModel.EditingMedia.hasAudio
                && (editMediaModel.BaseMediaBackground==null || editMediaModel.BaseMediaBackground.length()==0);
        final AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int maxVol = 0;
        if (audio != null && audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)>=5) {
            maxVol = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        }
        VolumeDialogFragment.newInstance(baseVideoHasAudio,maxVol, editMediaModel.BaseVideoVolume ==null? -1: editMediaModel.BaseVideoVolume,this).show(getSupportFragmentManager(), VolumeDialogFragment.class.getName());
    }

    /**
     * Opening needs at least one overlay or an active purchase. The list receives the current
     * overlays and the size of the first highlight rect.
     */
    private void onTemplatesClicked(View v) {
        PremiumHelperBridge.showOnActionInterstitialAd(this);
        ArrayList<OverlayFilterModel> overlays = overlayFragment.getOverlays(true);
        PremiumManager.initialize(this);
        if(overlays.size()>0 || PremiumManager.getInstance().hasActivePurchase()){
            final Rect[] rects = previewFragment.getHighlightRects(false);
            TemplateListFragment.newInstance(overlays,rects[0].width(),rects[0].height(),this).show(getSupportFragmentManager(), TemplateListFragment.class.getName());
        }
        else{
            AppUtils.showToastWithCancel(getString(R.string.msg_add_overlay_to_save), 1, 1);
        }
    }

    /**
     * Works only once the overlay fragment exists. The chosen value comes back through
     * setBackground, which records a history step.
     */
    private void onBackgroundClicked(View v) {
        PremiumHelperBridge.showOnActionInterstitialAd(this);
        if (overlayFragment != null) {
            BackgroundColorFragment backgroundFragment = BackgroundColorFragment.newInstance(editMediaModel.EditingMedia.path, editMediaModel.BaseMediaBackground);
            backgroundFragment.listener = this::setBackground;
            backgroundFragment.show(getSupportFragmentManager(), BackgroundColorFragment.class.getName());
        }
    }

    /**
     * Hides the overlap hint, then lists the overlays in a picker that reports back through this
     * activity. overlayFragment must exist.
     */
    private void onLayersClicked(View v) {
        PremiumHelperBridge.showOnActionInterstitialAd(this);
        findViewById(R.id.overlapHint).setVisibility(View.GONE);
        FilterPickerDialog editFilterDialog = FilterPickerDialog.newInstance(overlayFragment.getOverlays(false),this);
        editFilterDialog.show(getSupportFragmentManager(), FilterPickerDialog.class.getName());
    }

    @Override
    public void onOverlaySizeChanged(String id, SerializablePoint newSize, boolean isDown) {
        if(overlayFragment!=null)
            overlayFragment.setStickerSize(id,newSize,isDown);
    }

    @Override
    public void onOverlayPositionChanged(String id, SerializablePoint newPosition) {
        if(overlayFragment!=null)
            overlayFragment.setStickerPosition(id,newPosition);
    }

    @Override
    public void onPlaybackPositionChanged(long newPosition, boolean play) {
        // This position is used by addOverlayOrDefer for new text and picked content.
        playbackPosition = newPosition;
        if(overlayFragment!=null)
            overlayFragment.setStickerDurations(newPosition,play);
    }

    public long getPlaybackPosition(){
        return playbackPosition;
    }

    @Override
    public void onPlaybackCompleted(VisualMediaModel media) {
        if(overlayFragment!=null)
            overlayFragment.applyBaseDuration(false,0);
    }

    @Override
    public void onPreviewOffsetChanged(int left, int top) {
        updatePreviewSize();
    }

    @Override
    public void onDurationChanged(long duration) {
        if (previewFragment instanceof ImagePreviewEditFragment)
            ((ImagePreviewEditFragment)previewFragment).updateDuration(false,duration);
    }

    /** Where the overlay canvas starts below the top of the screen's content. */
    public int getTopPadding(){
        return findViewById(R.id.overlayHolderFragment).getTop();
    }

    /** Set once the user has typed into a text overlay. */
    public void onOverlayTextChanged(){
        overlayTextChanged = true;
    }

    public boolean isOverlayTextChanged(){
        return overlayTextChanged;
    }

    public EditMediaModel getEditMediaModel(){
        return editMediaModel;
    }

    /**
     * An unset background is stored as an empty string in the step, so undoing it sets the model
     * to empty rather than null. The step is recorded before the model changes.
     */
    private void setBackground(String background) {
        BackgroundHistoryData data=new BackgroundHistoryData();
        data.oldValue=editMediaModel.BaseMediaBackground==null?"":editMediaModel.BaseMediaBackground;
        data.newValue=background;
        recordHistory(HistoryActionType.BACKGROUND,data);
        editMediaModel.BaseMediaBackground = background;
        applyBackground(background);
    }

    /**
     * Only updates the preview. Callers keep BaseMediaBackground in step with it.
     */
    void applyBackground(String background) {
        if(previewFragment !=null){
            previewFragment.setBackgroundColorString(background);
        }
    }

    @Override
    public void onPlaybackStateChanged(boolean isPlaying , long position) {
        if(overlayFragment!=null)
            overlayFragment.applyBaseDuration(isPlaying,position);
    }

    /**
     * Sums the toolbar holder height, the preview's seekBar height if it has one, and the overlay
     * holder height. Example: 200 + 48 + 900 = 1148 px.
     */
    public int getBottomPanelHeight(){
        return findViewById(R.id.toolbarHolderFragment).getHeight()+(findViewById(R.id.previewHolderFragment).findViewById(R.id.seekBar)!=null?(findViewById(R.id.previewHolderFragment).findViewById(R.id.seekBar)).getHeight():0)+findViewById(R.id.overlayHolderFragment).getHeight();
    }

    public boolean isPanelVisible(){
        return findViewById(R.id.stickers_footer).getVisibility()==View.VISIBLE;
    }

    private void onCloseClicked(View view) {
        confirmExit();
    }

    private void onSaveClicked(View view) {
        validateAndSave();
    }

    private void saveAndFinish() {
        // The draft is written from the live overlay fragment before the output models are taken.
        // If getOverlaysForMedia gives null or an empty list, nothing is returned and the activity
        // stays open.
        saveDraft();
        if(editMediaModel.UserSelectedResolution !=null)
            editMediaModel.EditingMedia.outputResolution=new SerializablePoint(editMediaModel.UserSelectedResolution.x,editMediaModel.UserSelectedResolution.y);
        editMediaModel.OverlayFilterModels=overlayFragment.getOverlaysForMedia(editMediaModel.EditingMedia,editMediaModel.MediaType);
        overlayFragment.pauseAllStickers();
        if (editMediaModel.OverlayFilterModels != null && editMediaModel.OverlayFilterModels.size() > 0) {
            // On an image base, gif overlays go after the others and video overlays last
            if(editMediaModel.MediaType == 86)
                for(int i=editMediaModel.OverlayFilterModels.size()-1;i>=0;i--)
                {
                    // The outer loop only checks whether any overlay's mediaType is 89. The inner
                    // loop walks backwards, so the gif and video groups come out in reverse order.
                    // Example: [picture A, gif B, video C, gif D] becomes [A, D, B, C]. With no
                    // gif, video overlays keep their places.
                    if(editMediaModel.OverlayFilterModels.get(i).mediaType==89)
                    {
                        ArrayList<OverlayFilterModel> gifsModels=new ArrayList<>();
                        ArrayList<OverlayFilterModel> videoModels=new ArrayList<>();
                        for(int j=editMediaModel.OverlayFilterModels.size()-1;j>=0;j--)
                        {
                            OverlayFilterModel overlayFilterModel = editMediaModel.OverlayFilterModels.get(j);
                            if(editMediaModel.OverlayFilterModels.get(j).mediaType == 89){
                                gifsModels.add(overlayFilterModel);
                                editMediaModel.OverlayFilterModels.remove(j);
                            }
                            else if(editMediaModel.OverlayFilterModels.get(j).mediaType == 87){
                                videoModels.add(overlayFilterModel);
                                editMediaModel.OverlayFilterModels.remove(j);
                            }
                        }
                        editMediaModel.OverlayFilterModels.addAll(gifsModels);
                        editMediaModel.OverlayFilterModels.addAll(videoModels);
                        break;
                    }
                }
            // The result carries the whole model under the same extra key used to start this
            // activity.
            Intent intent = new Intent();
            intent.putExtra("IntentData_Overlay_Editor", editMediaModel);
            setResult(RESULT_OK, intent);
            finish();
        }
    }


    /**
     * Adds the content now when the overlay container is ready; an image base ignores
     * superimposeAt and uses 0. Otherwise it keeps only this content for onDialogResult and
     * returns false. Adding type 87 content shows the volume button again if setupViews hid it.
     */
    private boolean addOverlayOrDefer(GalleryContentModel data, int requestCode,long superimposeAt) {
        if(overlayFragment!=null && overlayFragment.isContainerReady()){
            overlayFragment.addGalleryItemOverlay(data,requestCode,editMediaModel.MediaType == 86 ? 0 : superimposeAt);
            if ( requestCode == 87  && findViewById(R.id.btn_editActions_Volume).getVisibility()==View.INVISIBLE) {
                findViewById(R.id.btn_editActions_Volume).setVisibility(View.VISIBLE);
            }
            refreshControls();
            return true;
        }
        else
        {
            pendingContent=data;
            pendingRequestCode = requestCode;
            return false;
        }
    }

    @Override
    public void onOverlayAction(String action, OverlayFilterModel data) {
        if(overlayFragment!=null) {
            // Each action string maps to one overlay fragment call. The position dialog opens only
            // when the sticker's position is known, and is told whether the overlay is not text
            // (type 90).
            if (action.equals(MediaHelper.OverlayActions.setMovementAction)) {
                overlayFragment.updateStickerModel(data);
            } else if (action.equals(MediaHelper.OverlayActions.deleteAction)) {
                overlayFragment.removeSticker(data.id);
            } else if (action.equals(MediaHelper.OverlayActions.setPositionSettingsAction)) {
                SerializablePoint position = overlayFragment.getStickerPosition(data.id);
                SerializablePoint size= overlayFragment.getStickerSize(data.id);
                if (position!=null) {
                    TextOverlayDialogFragment.newInstance(data.id,position,size, data.mediaType!=90,this)
                            .show(getSupportFragmentManager(), TextOverlayDialogFragment.class.getName());
                }
            } else if (action.equals(MediaHelper.OverlayActions.setSettingsAction)) {
                overlayFragment.resumeSticker(data);
            } else if (action.equals(MediaHelper.OverlayActions.setTrimSettingsAction)) {
                overlayFragment.playSticker(data);
            } else if (action.equals(MediaHelper.OverlayActions.selectAction)) {
                overlayFragment.stopStickerAnimation(data);
            }
        }
    }

    @Override
    public void onResolutionSelected(SerializablePoint size,float probableFileSize) {
        // An x of -2 opens the size dialog with the file-size estimate, and an x of -3 reopens the
        // resize dialog; neither saves. Any other size is evened down and saved. Example: 721x405
        // becomes 720x404. A null size leaves UserSelectedResolution null, so saveAndFinish keeps
        // the media's outputResolution.
        if(size!=null && size.x==-2)
            OverlaySizeDialogFragment.newInstance(editMediaModel.EditingMedia.getResolution(),probableFileSize,this).show(getSupportFragmentManager(), OverlaySizeDialogFragment.class.getName());
        else if(size!=null && size.x==-3){
            boolean isHDSelected= (boolean)PreferencesStore.getPreference("PreferenceVideoSelectedSize",Boolean.FALSE);
            ResizeDialog.newInstance(editMediaModel.EditingMedia.getResolution(),isHDSelected,true,this).show(getSupportFragmentManager(),ResizeDialog.class.getName());
        }
        else{
            if(size!=null && size.x%2!=0)
            {
                size.x-=1;
            }
            if(size!=null && size.y %2!=0)
            {
                size.y-=1;
            }
            editMediaModel.UserSelectedResolution=size;
            editMediaModel.EditedVideoSize=probableFileSize;
            saveAndFinish();
        }
    }

    /**
     * Builds a separate model with a copy of the base media and the overlay fragment's models,
     * serializes it, and stores it under the image draft key for type 86 or the video key
     * otherwise. An IOException is only logged, and the save continues.
     */
    private void saveDraft(){
        EditMediaModel draft=new EditMediaModel();
        draft.MediaType=editMediaModel.MediaType;
        draft.EditingMedia = editMediaModel.EditingMedia.copy();
        draft.BaseVideoVolume = editMediaModel.BaseVideoVolume;
        draft.BaseMediaBackground = editMediaModel.BaseMediaBackground;
        draft.OverlayFilterModels=overlayFragment.collectOverlayModels(false ,true);
        try {
            String serialized = SerializationUtils.serializeToString(draft);
            if(editMediaModel.MediaType == 86)
                PreferencesStore.putPreference("PreferenceSavedImageDraft",serialized);
            else
                PreferencesStore.putPreference("PreferenceSavedVideoDraft",serialized);
        } catch (IOException e) {
            AppUtils.logError("Error while saving draft "+e.getMessage());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the four picker codes are handled, and only with RESULT_OK. The overlay type starts
        // from the request code and may be changed by the file extension further down.
        if (requestCode == requestAudio || requestCode == requestVideo|| requestCode == requestGif || requestCode == requestImage) {
            if (RESULT_OK == resultCode) {
                int contentTypeOverlay = 86;
                if (requestCode == requestVideo) {
                    contentTypeOverlay = 87;
                }else if(requestCode == requestGif){
                    contentTypeOverlay = 89;
                }
                else if(requestCode == requestAudio){
                    contentTypeOverlay = 85;
                }
                GalleryContentModel galleryContentModel =null;
                try {
                    // Results from the in-app gallery carry the model in the extra. Results from
                    // other apps carry a URI that MediaUriResolver turns into a model. Any
                    // exception leaves the model null, which counts as not found.
                    if(data!=null){
                        if(!data.hasExtra("IntentData_Overlay_Editor")){
                            galleryContentModel = MediaUriResolver.resolveContentModel(this, data.getData(), contentTypeOverlay);
                        }
                        else{
                            if(contentTypeOverlay==85){
                                galleryContentModel=(AudioMediaModel) data.getSerializableExtra("IntentData_Overlay_Editor");
                            }
                            else
                                galleryContentModel=(GalleryContentModel)data.getSerializableExtra("IntentData_Overlay_Editor");
                        }
                    }
                }
                catch (Exception ex){}
                // Not found means a null model or an empty path. Validity is tested only when a
                // path exists.
                boolean contentPathNotFound=galleryContentModel==null || galleryContentModel.path==null||galleryContentModel.path.length()==0;
                boolean contentPathNotValid=!contentPathNotFound && !galleryContentModel.isPathValid();
                // A path that exists but fails validation gets one retry by title, in the table of
                // the overlay's type.
                if(contentPathNotValid)
                {
                    AppUtils.logError("EditMediaActivity ContentPathNotValid "+galleryContentModel.title+" "+galleryContentModel.path+" contentPathNotFound:"+contentPathNotFound+" contentPathNotValid:"+contentPathNotValid+" Trying getContentByTitle");
                    galleryContentModel = MediaUriResolver.findContent(this, galleryContentModel.title, contentTypeOverlay);
                    contentPathNotFound = galleryContentModel == null || galleryContentModel.path == null || galleryContentModel.path.length() == 0;
                    contentPathNotValid = !contentPathNotFound && !galleryContentModel.isPathValid();
                    String contentDescription = galleryContentModel==null?"N/A":galleryContentModel.toString();
                    if(!contentPathNotFound && !contentPathNotValid)
                        AppUtils.logError("EditMediaActivity getContentByTitle succeed "+contentDescription);
                    else
                        AppUtils.logError("EditMediaActivity GalleryContent Failed "+contentDescription+" contentPathNotFound:"+contentPathNotFound+" contentPathNotValid:"+contentPathNotValid);
                }
                // If the pick still fails, a toast names the last third-party app and the in-app
                // gallery opens with the same request code, so its result comes back through this
                // method.
                if(contentPathNotFound || contentPathNotValid){
                    String thirdPartyAppName = AppUtils.getLast3rdPartyAppName();
                    int message = requestCode == requestVideo ? R.string.msg_unable_to_pick_video_tryMG : requestCode == requestAudio ? R.string.msg_unable_to_pick_music_tryMG : R.string.msg_unable_to_pick_image_tryMG;
                    AppUtils.showToastWithCancel(String.format(getString(message), thirdPartyAppName), 2, 1);
                    Intent mediaGallery = new Intent(this, MediaGalleryActivity.class);
                    mediaGallery.putExtra(MediaHelper.intentDataMediaType, contentTypeOverlay);
                    mediaGallery.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                    startActivityForResult(mediaGallery, requestCode);
                }else {
                    // The file extension decides between image, gif and video
                    if(contentTypeOverlay == 86 || contentTypeOverlay==89){
                        // Example: a file picked through the image request that ends in .gif
                        // becomes 89, and one ending in .3gp becomes 87. A gif request whose file
                        // is not .gif becomes 86. Audio is not checked.
                        if(contentTypeOverlay == 89){
                            if(!new ExtendedFile(((VisualMediaModel) galleryContentModel).path).getFileExtension().equalsIgnoreCase("gif")){
                                contentTypeOverlay=86;
                            }
                        }
                        else{
                            if(new ExtendedFile(((VisualMediaModel) galleryContentModel).path).getFileExtension().equalsIgnoreCase("gif")){
                                contentTypeOverlay=89;
                            }
                            else if(new ExtendedFile(((VisualMediaModel) galleryContentModel).path).getFileExtension().equalsIgnoreCase("3gp")){
                                contentTypeOverlay=87;
                            }
                        }
                    }
                    // Video requests are always measured again; other visual content only when its
                    // width or height is 0. The loader is chosen by requestCode, not by the
                    // adjusted type. A null from either loader ends here with a dialog.
                    if(requestCode!=requestAudio){
                        VisualMediaModel visualMediaModel=(VisualMediaModel)galleryContentModel;
                        visualMediaModel.prepare();
                        if(requestCode==requestVideo || visualMediaModel.width==0 || visualMediaModel.height ==0){
                            if(requestCode==requestVideo)
                                galleryContentModel = AppUtils.loadVideoDimensions(visualMediaModel);
                            else
                                galleryContentModel = AppUtils.loadImageDimensions(this,visualMediaModel);
                        }
                    }
                    if (galleryContentModel == null) {
                        DialogUtils.showMessageDialogWithAction(this,getString(R.string.title_unable_to_process_gallery_content),getString(R.string.msg_cannot_edit_gallery_content),getString(R.string.label_ok), null);
                        AppUtils.logError("addSelectedGalleryItemAsOverlay failed:"+ MediaHelper.describeCode(requestCode));
                        return;
                    }
                    // A ClassCastException from adding the content gets the same toast as a failed
                    // pick, but the gallery is not opened.
                    try{
                        addOverlayOrDefer(galleryContentModel,contentTypeOverlay,playbackPosition);
                    }
                    catch (ClassCastException ex){
                        AppUtils.logError("EditMediaActivity Wrong media selected requestCode="+ MediaHelper.describeCode(requestCode)+" galleryContentModel="+galleryContentModel.toString());
                        String thirdPartyAppName = AppUtils.getLast3rdPartyAppName();
                        int message = requestCode == requestVideo ? R.string.msg_unable_to_pick_video_tryMG : requestCode == requestAudio ? R.string.msg_unable_to_pick_music_tryMG : R.string.msg_unable_to_pick_image_tryMG;
                        AppUtils.showToastWithCancel(String.format(getString(message), thirdPartyAppName), 2, 1);
                    }
                }
            }
        }
    }

    @Override
    public void onOverlaySelected(OverlayFilterModel overlayFilterModel, Boolean selected) {
        // Applies only to an image base with the image preview. A null selection sets the total
        // duration. Selecting a video overlay sets that video's duration with the first flag true.
        // Deselecting sets 0 and resets playbackPosition when no video sticker remains, and the
        // total duration otherwise.
        if(editMediaModel.MediaType==86){
            if (previewFragment instanceof ImagePreviewEditFragment){
                if(selected==null)
                    ((ImagePreviewEditFragment)previewFragment).updateDuration(false, overlayFragment.getTotalDuration());
                else if(selected && overlayFilterModel instanceof VideoOverlayFilterModel){
                    ((ImagePreviewEditFragment)previewFragment).updateDuration(true, ((VideoOverlayFilterModel)overlayFilterModel).content.getDuration());
                }
                else if(!selected){
                    if(overlayFragment!=null){
                        if(!overlayFragment.hasVideoSticker()){
                            playbackPosition=0;
                            ((ImagePreviewEditFragment)previewFragment).updateDuration(false,0);
                        }
                        else   ((ImagePreviewEditFragment)previewFragment).updateDuration(false,overlayFragment.getTotalDuration());

                    }
                }
            }
        }


    }

    @Override
    public void applyTemplate(Template template){
        try {
            // Template overlays are deserialized from the template string and fitted to the first
            // highlight rect's size.
            ArrayList<OverlayFilterModel> overlayFilterModels=(ArrayList<OverlayFilterModel>)SerializationUtils.deserializeFromString(template.Templates);
            Rect[] dimensions= previewFragment.getHighlightRects(false);
            int mWidth = dimensions[0].width();
            int mHeight =dimensions[0].height();
            // On an image base, a template with audio but no video is refused unless a video
            // sticker already exists. A template with neither video nor audio has its durations,
            // movement and start delays reset.
            if(editMediaModel.MediaType== 86){
                boolean hasVideo=false;boolean hasAudio=false;
                for (OverlayFilterModel overlayFilterModel : overlayFilterModels) {
                    if(overlayFilterModel.content.mediaType== 87){
                        hasVideo=true;
                    }
                    else if(overlayFilterModel.content.mediaType == 85){
                        hasAudio=true;
                    }
                }
                boolean hasVideoSticker=overlayFragment.hasVideoSticker();
                if(!hasVideo && hasAudio && !hasVideoSticker){
                    AppUtils.showToastWithCancel(getString(R.string.msg_no_video_no_music), 1, 1);
                    return;
                }
                if(!hasVideo && !hasAudio){
                    for (OverlayFilterModel overlayFilterModel : overlayFilterModels) {
                        overlayFilterModel.duration=new FilterDuration();
                        overlayFilterModel.movement=new OverlayMovementModel(MediaHelper.ScrollModes.none);
                        overlayFilterModel.startDelay=0;
                    }
                }
            }
            // Text overlays are always applied. Any other overlay is applied only when its content
            // file exists on disk; the rest are skipped without notice.
            for(OverlayFilterModel overlayFilterModel:overlayFilterModels){
                boolean setAttributes=false;
                if(overlayFilterModel instanceof TextOverlayFilterModel){
                    overlayFilterModel.content.title= ((TextOverlayFilterModel)overlayFilterModel).getText();
                    overlayFilterModel.restoredFromTemplate=true;
                    if(overlayFilterModel.content.title ==null)
                        overlayFilterModel.content.title="";
                    setAttributes=true;
                }
                else
                {
                    File overlayContentFile = new File(overlayFilterModel.content.path);
                    if(overlayContentFile.exists())
                        setAttributes=true;
                }
                if(setAttributes){
                    // An end time of 0 becomes the base media's duration.
                    if(overlayFilterModel.duration.EndTime==0)
                        overlayFilterModel.duration.EndTime=editMediaModel.EditingMedia.getDuration();
                    // The width becomes widthRatio of the preview, the height keeps the stored
                    // aspect ratio, and the width shrinks one pixel at a time until the height
                    // fits above margin.y. Example: a 1000x600 preview, ratio 0.5, size 200x300,
                    // margin.y 50: width 500, height 750, then the loop stops at 367x550.
                    if(overlayFilterModel.widthRatio>0){//Resize
                        int nwidth=(int)(mWidth*overlayFilterModel.widthRatio);
                        float ratio=(1.0f* overlayFilterModel.size.y/overlayFilterModel.size.x);
                        int nheight=(int)(nwidth*ratio);
                        int dif=overlayFilterModel.margin.y;
                        while(nheight>mHeight-dif){
                            nwidth--;
                            nheight=(int)(nwidth*ratio);
                        }
                        overlayFilterModel.size.x=nwidth;
                        overlayFilterModel.size.y=nheight;
                    }
                    // Position from the anchored corner and its margin
                    if(overlayFilterModel.anchor== MediaHelper.RequestCodes.requestCodeOne){
                        overlayFilterModel.position.x=overlayFilterModel.margin.x;
                        overlayFilterModel.position.y=overlayFilterModel.margin.y;
                    }
                    else if(overlayFilterModel.anchor== MediaHelper.RequestCodes.requestCodeThree){
                        overlayFilterModel.position.x=overlayFilterModel.margin.x;
                        overlayFilterModel.position.y=mHeight-overlayFilterModel.margin.y-overlayFilterModel.size.y;
                    }
                    else if(overlayFilterModel.anchor== MediaHelper.RequestCodes.requestCodeTwo){
                        overlayFilterModel.position.x=mWidth-overlayFilterModel.margin.x-overlayFilterModel.size.x;
                        overlayFilterModel.position.y=overlayFilterModel.margin.y;
                    }
                    else if(overlayFilterModel.anchor== MediaHelper.RequestCodes.requestCodeFour){
                        overlayFilterModel.position.x=mWidth-overlayFilterModel.margin.x-overlayFilterModel.size.x;
                        overlayFilterModel.position.y=mHeight-overlayFilterModel.margin.y-overlayFilterModel.size.y;
                    }
                    // Only the right and bottom edges are checked. An overlay that reaches past
                    // either edge is moved back so it ends exactly at that edge.
                    boolean horizontallyAdjusted=overlayFilterModel.position.x>mWidth-overlayFilterModel.size.x;
                    boolean verticallyAdjusted=overlayFilterModel.position.y>mHeight-overlayFilterModel.size.y;
                    if(horizontallyAdjusted || verticallyAdjusted){
                        if(horizontallyAdjusted){
                            overlayFilterModel.position.x=mWidth-overlayFilterModel.size.x;
                        }
                        if(verticallyAdjusted){
                            overlayFilterModel.position.y=mHeight-overlayFilterModel.size.y;
                        }
                    }
                    // A moving overlay's path is rebuilt from the new position inside the preview
                    // size.
                    if (overlayFilterModel.movement != null && !overlayFilterModel.movement.scrollMode.equals(MediaHelper.ScrollModes.none)) {
                        overlayFilterModel.movement.setPosition(new SerializablePoint(overlayFilterModel.position.x, overlayFilterModel.position.y), mWidth, mHeight);
                    }
                    if(overlayFilterModel.content instanceof VisualMediaModel && ( (VisualMediaModel) overlayFilterModel.content).getCropAttributes()!=null){
                        ((VisualMediaModel) overlayFilterModel.content).getCropAttributes().getCropRect().copyCoordinates(true);
                    }
                    // When the base duration is positive: a start past it resets the overlay to
                    // the whole base span, and an end past it is clipped. Example: base 10000 ms,
                    // overlay 4000–15000 becomes 4000–10000. A zero base duration skips both
                    // checks.
                    if(overlayFilterModel.duration != null) {
                        long mediaDuration = editMediaModel.EditingMedia.getDuration();
                        boolean durationTrimmed=true;
                        if (overlayFilterModel.duration.StartTime > mediaDuration && mediaDuration>0) {
                            overlayFilterModel.duration.StartTime = 0;
                            overlayFilterModel.duration.EndTime = editMediaModel.EditingMedia.getDuration();
                        } else if (overlayFilterModel.duration.EndTime > mediaDuration && mediaDuration>0) {
                            overlayFilterModel.duration.EndTime = editMediaModel.EditingMedia.getDuration();
                        }
                        else durationTrimmed=false;
                        // After a trim, a non-zero trimEnd becomes trimStart plus the new span.
                        // Movement restarts at the start time, and if it is longer than the span
                        // it becomes span − 500, or 500 when that would be negative. Example: span
                        // 6000 with movement 8000 gives 5500.
                        if(durationTrimmed){
                            if (overlayFilterModel.trimEnd != 0) {
                                overlayFilterModel.trimEnd = overlayFilterModel.trimStart + overlayFilterModel.duration.EndTime - overlayFilterModel.duration.StartTime;
                            }
                            if (overlayFilterModel.movement!=null && !overlayFilterModel.movement.scrollMode.equals(MediaHelper.ScrollModes.none)) {
                                overlayFilterModel.movement.startTime = overlayFilterModel.duration.StartTime;
                                if (overlayFilterModel.duration.EndTime > 0) {
                                    long visibleDuration = overlayFilterModel.duration.EndTime - overlayFilterModel.duration.StartTime;
                                    if (overlayFilterModel.movement.getDuration() > visibleDuration) {
                                        long movementDuration = visibleDuration - 500;
                                        overlayFilterModel.movement.setDuration(movementDuration >= 0 ? movementDuration : 500);
                                    }
                                }
                            }
                        }
                    }
                    overlayFragment.restoreOverlay(overlayFilterModel);
                }
            }
            // The footer is shown when the template held any overlays, even if all of them were
            // skipped. Any exception logs and toasts, and overlays restored before it stay.
            if(overlayFilterModels.size()>0){
                findViewById(R.id.stickers_footer).setVisibility(View.VISIBLE);
            }


        }
        catch (Exception e) {
            AppUtils.logError("Error while restoring template:" + e.getMessage());
            AppUtils.showToastWithCancel(getString(R.string.editor_error), 1, 1);
        }
    }
    /**
     * The overlay holder takes the preview image's layout params, so overlays share its area. The
     * display size is stored only when both sides exceed 10 px.
     */
    void updatePreviewSize() {
        FrameLayout.LayoutParams frameLayoutParams= previewFragment.getImageLayoutParams();
        findViewById(R.id.overlayHolderFragment).setLayoutParams(frameLayoutParams);
        findViewById(R.id.overlayHolderFragment).requestLayout();
        if (editMediaModel.EditingMedia != null && frameLayoutParams.width > 10 && frameLayoutParams.height>10) {
            editMediaModel.EditingMedia.setDisplaySize(new SerializablePoint(frameLayoutParams.width, frameLayoutParams.height));
        }
    }

    @Override
    public void recordHistory(int actionType, Object data) {
        boolean append=false;
        HistoryEntry historyEntry=null;
        // a new step drops the steps that were undone
        historyEntries.subList(historyIndex+1,historyEntries.size()).clear();
        // Move, resize, filter and edit changes can merge into the top entry. Example: two MOVEs
        // of overlay A in a row give one entry, and a MOVE of B after them appends a new one.
        if(actionType== HistoryActionType.MOVE || actionType== HistoryActionType.RESIZE
                || actionType== HistoryActionType.FILTER || actionType== HistoryActionType.FILTER_INTENSITY
                || actionType== HistoryActionType.EDIT || actionType== HistoryActionType.FILTER_BLUR
        ){
            // Consecutive changes of the same kind on the same item are merged into one entry
            if(historyEntries.size()>0){
                HistoryEntry top=historyEntries.get(historyEntries.size()-1);
                // All three filter kinds count as one kind for merging. The merged entry keeps its
                // first actionType and takes the new newValue.
                if((top.actionType == HistoryActionType.FILTER || top.actionType ==HistoryActionType.FILTER_INTENSITY || top.actionType ==HistoryActionType.FILTER_BLUR )
                        && (actionType ==HistoryActionType.FILTER || actionType ==HistoryActionType.FILTER_INTENSITY || actionType ==HistoryActionType.FILTER_BLUR)){
                    FilterHistoryData filterData=(FilterHistoryData)top.data;
                    if(filterData.id.equals(((FilterHistoryData)data).id)){
                        filterData.newValue =((FilterHistoryData)data).newValue;
                    }
                    else
                        append=true;
                }
                else if(top.actionType == actionType){
                    // For EDIT, move and resize, a merge writes the incoming change's oldValue
                    // into the top entry's newValue, which redo then applies. A different id
                    // appends a new entry instead.
                    if(actionType == HistoryActionType.EDIT){
                        OverlayEditRequest overlayEditData =(OverlayEditRequest) top.data;
                        if(overlayEditData.id.equals(((OverlayEditRequest)data).id)){
                            overlayEditData.newValue =((OverlayEditRequest)data).oldValue;
                        }
                        else
                            append=true;
                    }
                    else{
                        OverlayHistoryData overlayData =(OverlayHistoryData) top.data;
                        if(overlayData.id.equals(((OverlayHistoryData)data).id)){
                            overlayData.newValue =((OverlayHistoryData)data).oldValue;
                        }
                        else
                            append=true;
                    }
                }else
                    append=true;

            }else
                append=true;
            if(append){
                // Filter and edit entries keep the caller's data object itself. Move and resize
                // entries get a new OverlayHistoryData.
                if(actionType== HistoryActionType.FILTER || actionType== HistoryActionType.FILTER_INTENSITY ||actionType== HistoryActionType.FILTER_BLUR || actionType== HistoryActionType.EDIT)
                    historyEntry=new HistoryEntry(actionType,data);
                else {
                    // A fresh move or resize entry copies id and oldValue, which is also its
                    // newValue until a following change of the same type on the same id merges
                    // into it, so a redo of a single step has a value to apply.
                    OverlayHistoryData historyData = new OverlayHistoryData();
                    historyData.id = ((OverlayHistoryData) data).id;
                    historyData.oldValue = ((OverlayHistoryData) data).oldValue;
                    historyData.newValue = historyData.oldValue;
                    historyEntry = new HistoryEntry(actionType, historyData);
                }
            }
        }else if(actionType == HistoryActionType.TEXT){
            // A text change is applied to the first recorded text overlay model with the same id
            // instead of adding a step; with no such model nothing is recorded.
            HistoryPayload payload=(HistoryPayload)data;
            String id = payload.id;
            for(HistoryEntry entry: historyEntries){
                if(entry!=null && entry.data instanceof TextOverlayFilterModel &&  id.equals(((TextOverlayFilterModel)entry.data).id)){
                    ((TextOverlayFilterModel)entry.data).applyChange(payload.value);
                    break;
                }
            }
            // the text is done, so it now counts for the footer
            refreshControls();
        }
        else{
            // Any other type, such as ADD, BACKGROUND, COLOR, STYLE or FONT, is always appended
            // with the caller's data as it is.
            append=true;
            historyEntry=new HistoryEntry(actionType,data);
        }
        // Because the redo tail was cut above, appending keeps historyIndex on the newest entry.
        if(append){
            historyEntries.add(historyEntry);
            historyIndex++;
        }
        // The accept button is enabled after every call, including merges and text changes that
        // added no step.
        if(previewFragment !=null){
            previewFragment.enableAcceptButton();
        }
    }

    // Called when undo/redo button is clicked
    // Returns false when no further step is left in that direction.
    @Override
    public boolean onUndoRedo(boolean isUndo) {
        // With no overlay fragment, nothing changes and true is returned.
        if (overlayFragment != null) {
            PremiumHelperBridge.showOnActionInterstitialAd(this);
            boolean isActionPerformed = true;
            if (isUndo) {
                // Undo reverts the step at historyIndex, then moves the index back; it returns
                // false once the index reaches -1. ADD is undone by removing the sticker with the
                // data's id. BACKGROUND is set on the model and the preview here, and the other
                // types pass oldValue to the overlay fragment.
                HistoryEntry historyEntry = historyEntries.get(historyIndex);
                if (historyEntry.actionType==HistoryActionType.ADD){ //add
                    overlayFragment.removeSticker(((OverlayFilterModel)historyEntry.data).id);
                } else if (historyEntry.actionType==HistoryActionType.MOVE) {//move
                    OverlayHistoryData overlayHistoryData = (OverlayHistoryData)historyEntry.data;
                    overlayFragment.onStickerAttributeChanged(HistoryActionType.MOVE,overlayHistoryData.id,overlayHistoryData.oldValue,this);
                } else if (historyEntry.actionType ==HistoryActionType.FILTER||historyEntry.actionType ==HistoryActionType.FILTER_INTENSITY||historyEntry.actionType ==HistoryActionType.FILTER_BLUR) {
                    FilterHistoryData filterHistoryData = (FilterHistoryData)historyEntry.data;
                    overlayFragment.onStickerAttributeChanged(historyEntry.actionType,filterHistoryData.id,filterHistoryData.oldValue,this);
                }
                else if (historyEntry.actionType ==HistoryActionType.RESIZE) {//resize
                    OverlayHistoryData overlayHistoryData = (OverlayHistoryData)historyEntry.data;
                    overlayFragment.onStickerAttributeChanged(HistoryActionType.RESIZE,overlayHistoryData.id,overlayHistoryData.oldValue,this);

                }else if (historyEntry.actionType ==HistoryActionType.EDIT) {//Edit
                    OverlayEditRequest overlayHistoryData = (OverlayEditRequest)historyEntry.data;
                    overlayFragment.onStickerAttributeChanged(HistoryActionType.EDIT,overlayHistoryData.id,overlayHistoryData.oldValue,this);

                } else if (historyEntry.actionType == HistoryActionType.BACKGROUND) {
                    BackgroundHistoryData backgroundHistoryData = (BackgroundHistoryData)historyEntry.data;
                    editMediaModel.BaseMediaBackground=backgroundHistoryData.oldValue;
                    applyBackground(editMediaModel.BaseMediaBackground);
                }
                else if (historyEntry.actionType == HistoryActionType.COLOR || historyEntry.actionType==HistoryActionType.STYLE||historyEntry.actionType==HistoryActionType.FONT) {
                    BackgroundHistoryData backgroundHistoryData = (BackgroundHistoryData)historyEntry.data;
                    overlayFragment.onStickerAttributeChanged(historyEntry.actionType,backgroundHistoryData.id,backgroundHistoryData.oldValue,this);
                }
                --historyIndex;
                if(historyIndex<0){
                    isActionPerformed=false;
                }
            } else {
                // Redo moves the index forward first, then applies that step's newValue; ADD
                // restores the saved model. Example: with 3 entries and index 0, redo applies
                // entry 1 and returns true, and the next redo applies entry 2 and returns false.
                ++historyIndex;
                HistoryEntry historyEntry = historyEntries.get(historyIndex);

                if (historyEntry.actionType==HistoryActionType.ADD){ //add
                    overlayFragment.restoreOverlay((OverlayFilterModel)historyEntry.data);
                } else if (historyEntry.actionType==HistoryActionType.MOVE) {//move
                    OverlayHistoryData overlayHistoryData = (OverlayHistoryData)historyEntry.data;
                    overlayFragment.onStickerAttributeChanged(HistoryActionType.MOVE,overlayHistoryData.id,overlayHistoryData.newValue,this);

                } else if (historyEntry.actionType ==HistoryActionType.FILTER||historyEntry.actionType ==HistoryActionType.FILTER_INTENSITY||historyEntry.actionType ==HistoryActionType.FILTER_BLUR) {
                    FilterHistoryData filterHistoryData = (FilterHistoryData)historyEntry.data;
                    overlayFragment.onStickerAttributeChanged(historyEntry.actionType,filterHistoryData.id,filterHistoryData.newValue,this);

                }
                else if (historyEntry.actionType ==HistoryActionType.RESIZE) {//resize
                    OverlayHistoryData overlayHistoryData = (OverlayHistoryData)historyEntry.data;
                    overlayFragment.onStickerAttributeChanged(HistoryActionType.RESIZE,overlayHistoryData.id,overlayHistoryData.newValue,this);

                }
                else if (historyEntry.actionType ==HistoryActionType.EDIT) {//Edit
                    OverlayEditRequest overlayHistoryData = (OverlayEditRequest)historyEntry.data;
                    overlayFragment.onStickerAttributeChanged(HistoryActionType.EDIT,overlayHistoryData.id,overlayHistoryData.newValue,this);
                }
                else if (historyEntry.actionType == HistoryActionType.COLOR || historyEntry.actionType==HistoryActionType.STYLE||historyEntry.actionType==HistoryActionType.FONT) {
                    BackgroundHistoryData backgroundHistoryData = (BackgroundHistoryData)historyEntry.data;
                    overlayFragment.onStickerAttributeChanged(historyEntry.actionType,backgroundHistoryData.id,backgroundHistoryData.newValue,this);
                } else if (historyEntry.actionType == HistoryActionType.BACKGROUND) {
                    BackgroundHistoryData backgroundHistoryData = (BackgroundHistoryData)historyEntry.data;
                    editMediaModel.BaseMediaBackground=backgroundHistoryData.newValue;
                    applyBackground(editMediaModel.BaseMediaBackground);
                }
                if(historyIndex==historyEntries.size()-1)
                    isActionPerformed=false;
            }
            return isActionPerformed;
        }
        return true;
    }
}
