/*
 * Shows sticker overlays (image, GIF, video-source texture, text and audio views) in a FrameLayout
 * over the media being edited, builds them from gallery picks or saved models, and passes edits
 * between the sticker views, the text editor dialog and the host activity. Stickers are found by
 * model id, scanning the container's children; the fixed corner, trim and center control views in
 * the same container are skipped by type checks. onStickerAttributeChanged sends sticker edits to
 * the activity as history records when the caller passes a sticker view, and applies a stored
 * value back to a sticker when it does not. The container is set only in onCreateView, so some
 * methods check for it before walking the children and others assume it is there. Exported overlay
 * models are copies stamped with the current on-screen position and size; for templates they also
 * get a nearest-corner anchor and margin.
 */
package app.gallery;

import app.callback.DialogResultListener;
import app.callback.EditorCallbacks;
import app.callback.OverlayCallback;
import app.dialog.TextOverlayEditorFragment;
import app.history.HistoryActionType;
import app.history.HistoryPayload;
import app.history.OverlayEditRequest;
import app.history.OverlayHistoryData;
import app.util.DialogUtils;
import app.util.MediaHelper;
import app.util.AppUtils;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.briderio.overlayvideoimage.R;
import com.briderio.overlayvideoimage.activities.EditMediaActivity;
import com.briderio.overlayvideoimage.components.sticker.AudioStickerView;
import com.briderio.overlayvideoimage.components.sticker.BaseStickerView;
import com.briderio.overlayvideoimage.components.sticker.GifStickerView;
import com.briderio.overlayvideoimage.components.sticker.ImageStickerView;
import com.briderio.overlayvideoimage.components.sticker.TextStickerView;
import com.briderio.overlayvideoimage.components.sticker.TextureStickerView;
import com.briderio.overlayvideoimage.models.CropAttributes;
import com.briderio.overlayvideoimage.models.ExtendedFile;
import com.briderio.overlayvideoimage.models.FilterDuration;
import com.briderio.overlayvideoimage.models.SerializablePoint;
import com.briderio.overlayvideoimage.models.gallery.AudioMediaModel;
import com.briderio.overlayvideoimage.models.gallery.GalleryContentModel;
import com.briderio.overlayvideoimage.models.gallery.VisualMediaModel;
import com.briderio.overlayvideoimage.models.overlay.OverlayFilterModel;
import com.briderio.overlayvideoimage.models.overlay.OverlayMovementModel;
import com.briderio.overlayvideoimage.models.overlay.VideoOverlayFilterModel;
import com.briderio.overlayvideoimage.models.overlay.text_overlay.TextOverlayFilterModel;

import java.util.ArrayList;

/**
 * Sticker host for one piece of base media. It receives sticker events through OverlayCallback and
 * text editor events through the editor listener, and uses the four corner buttons as click
 * targets. At most one sticker id is tracked as selected at a time.
 */
public class StickerOverlayFragment extends DeferredUiFragment implements OverlayCallback, TextOverlayEditorFragment.OverlayEditorListener, View.OnClickListener {
    /**
     * Holds both the sticker views and the fixed control views. It is assigned in onCreateView and
     * stays null until then.
     */
    private FrameLayout overlayContainer;
    /**
     * Model id of the selected sticker. The empty string means none is selected; removeSticker and
     * removeNonControlViews reset it to that.
     */
    private String selectedStickerId = "";
    /**
     * The most recent text editor dialog opened by showTextEditDialog. Each call replaces it.
     */
    private TextOverlayEditorFragment overlayDialog;

    /**
     * Stores the base media length under "durationOfBaseMedia". addGalleryItemOverlay and
     * restoreOverlay read it and turn -1 into 0, meaning no cap. collectOverlayModels reads the
     * stored value as it is.
     */
    static public StickerOverlayFragment newInstance(long _baseMediaDuration) {
        Bundle args = new Bundle();
        args.putLong("durationOfBaseMedia", _baseMediaDuration);
        StickerOverlayFragment fragment = new StickerOverlayFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Tells an EditorCallbacks activity that this fragment is ready, passing the class name, then
     * routes the four corner buttons to onClick. It does nothing while the fragment has no
     * activity, and onCreateView calls it only once the container has a width.
     */
    private void setupClickListeners() {
        if (getActivity() != null) {
            if (getActivity() instanceof EditorCallbacks) {
                ((EditorCallbacks) getActivity()).onDialogResult(StickerOverlayFragment.class.getName());
            }

            this.overlayContainer.findViewById(R.id.sticker_view_edit_1).setOnClickListener(this);
            this.overlayContainer.findViewById(R.id.sticker_view_edit_3).setOnClickListener(this);
            this.overlayContainer.findViewById(R.id.sticker_view_edit_2).setOnClickListener(this);
            this.overlayContainer.findViewById(R.id.sticker_view_edit_4).setOnClickListener(this);
        }
    }

    /**
     * Shows or hides the four corner buttons together. true makes them INVISIBLE and false makes
     * them VISIBLE. setActiveSticker and removeSticker pass true for text and audio stickers, so
     * those never show corner controls.
     */
    private void setControlButtonsVisible(boolean state) {
        int visibility = state ? View.INVISIBLE : View.VISIBLE;
        if (this.overlayContainer != null) {
            this.overlayContainer.findViewById(R.id.sticker_view_edit_1).setVisibility(visibility);
            this.overlayContainer.findViewById(R.id.sticker_view_edit_2).setVisibility(visibility);

            this.overlayContainer.findViewById(R.id.sticker_view_edit_3).setVisibility(visibility);
            this.overlayContainer.findViewById(R.id.sticker_view_edit_4).setVisibility(visibility);

            // When the buttons are shown they are raised above any stickers added later, so taps
            // reach the buttons and not the full-size sticker views under them.
            if (!state) {
                this.overlayContainer.findViewById(R.id.sticker_view_edit_1).bringToFront();
                this.overlayContainer.findViewById(R.id.sticker_view_edit_2).bringToFront();

                this.overlayContainer.findViewById(R.id.sticker_view_edit_3).bringToFront();
                this.overlayContainer.findViewById(R.id.sticker_view_edit_4).bringToFront();
            }
        }
    }

    /**
     * Returns the child index of the first sticker whose model id matches, or -1. The index counts
     * every child, control views included, so callers can pass it straight to getChildAt or
     * removeViewAt.
     */
    private int indexOfSticker(String id) {
        for (int i = 0; i < this.overlayContainer.getChildCount(); i++) {
            View child = this.overlayContainer.getChildAt(i);
            if (child instanceof BaseStickerView) {
                BaseStickerView sticker = (BaseStickerView) child;
                if (sticker.getModelId().equals(id)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Hides the trim pair and the left/right center pair. onClick and removeSticker call it so
     * these controls do not stay on screen for a sticker that is no longer the one being edited.
     */
    private void hideSecondaryControls() {
        if (this.overlayContainer != null) {
            this.overlayContainer.findViewById(R.id.sticker_view_trim_1).setVisibility(View.INVISIBLE);
            this.overlayContainer.findViewById(R.id.sticker_view_trim_2).setVisibility(View.INVISIBLE);

            this.overlayContainer.findViewById(R.id.sticker_view_edit_left_center).setVisibility(View.INVISIBLE);
            this.overlayContainer.findViewById(R.id.sticker_view_edit_right_center).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Opens the text editor with every text sticker's model. The chosen one is put first and the
     * others follow in child order. Each model's verticalOffset is set to the activity's top
     * padding minus the sticker's top position; for example, a padding of 120 and a top of 300
     * give -180. The argument must be a TextOverlayFilterModel.
     */
    private void showTextEditDialog(OverlayFilterModel overlayFilterModel) {
        int topPaddingVal = 0;
        // Any other activity type leaves the padding at 0, so the offsets become just the negated
        // top positions.
        if (getActivity() instanceof EditMediaActivity) {
            topPaddingVal = ((EditMediaActivity) getActivity()).getTopPadding();
        }
        TextOverlayFilterModel selectedFilter = (TextOverlayFilterModel) overlayFilterModel;
        ArrayList<TextOverlayFilterModel> textFilters = new ArrayList<>();
        textFilters.add(selectedFilter);
        for (int x = 0; x < this.overlayContainer.getChildCount(); x++) {
            View child = this.overlayContainer.getChildAt(x);
            if (child instanceof TextStickerView) {
                TextStickerView textView = (TextStickerView) child;
                // The chosen model is already in the list, so its matching view only updates its
                // offset. This avoids adding it twice.
                if (!textView.getModelId().equals(selectedFilter.id)) {
                    TextOverlayFilterModel textFilter = (TextOverlayFilterModel) textView.filterModel;
                    textFilter.verticalOffset = topPaddingVal - textView.getTopPosition();
                    textFilters.add(textFilter);
                } else {
                    selectedFilter.verticalOffset = topPaddingVal - textView.getTopPosition();
                }
            }
        }
        overlayDialog = TextOverlayEditorFragment.newInstance(textFilters, this);
        overlayDialog.show(getChildFragmentManager(), StickerOverlayFragment.class.getName());
    }

    /**
     * Builds a new sticker from a gallery item, starting at the given timestamp, and puts it on
     * top of the others. Which view class is built depends on mediaType. The sticker then gets a
     * fresh model id, is made active, and is reported to the activity as selected and as an ADD
     * history entry. An unknown mediaType adds nothing.
     */
    public void addGalleryItemOverlay(final GalleryContentModel gcm, final int mediaType, final long timestamp) {
        AppUtils.logDebug("FragmentOverlayFilter addSelectedGalleryItemAsOverlay " + gcm.toString() + " " + mediaType + " " + timestamp);
        long adjustedTimestamp = timestamp;

        // Start times under half a second snap to zero, so 499 becomes 0 while 500 is kept.
        if (adjustedTimestamp < 500L) {
            adjustedTimestamp = 0L;
        }

        // A stored value of -1 is treated as 0. Zero skips both the end-time clamping below and
        // the playback reset.
        long baseMediaDuration = getArguments().getLong("durationOfBaseMedia");
        if (baseMediaDuration == -1) {
            baseMediaDuration = 0;
        }

        // Before the new view is added, every existing sticker is told playback is stopped, with a
        // seek position of -1.
        if (baseMediaDuration != 0) {
            applyBaseDuration(false, -1);
        }

        BaseStickerView overlay = null;
        if (mediaType == 87) {
            VisualMediaModel baseMedia = (VisualMediaModel) gcm;
            TextureStickerView stickerView = new TextureStickerView(getActivity());
            stickerView.enabled = true;
            // The end is the start plus the item's own length, clipped to the base length. A start
            // of 2000 with a 9000 length on a 10000 base gives 11000, which is clipped to 10000.
            long endTimestamp = adjustedTimestamp + baseMedia.getDuration();
            if (baseMediaDuration > 0 && endTimestamp > baseMediaDuration) {
                endTimestamp = baseMediaDuration;
            }
            stickerView.setVideoSource(baseMedia.path, baseMedia.width, baseMedia.height, baseMedia.rotation, baseMedia.getDuration(), baseMedia.isUrl, baseMediaDuration, adjustedTimestamp, endTimestamp, this);
            ((VisualMediaModel) stickerView.filterModel.content).hasAudio = baseMedia.hasAudio;
            stickerView.regenerateModelId();
            overlay = stickerView;
        } else if (mediaType == 86 || mediaType == 89) {
            VisualMediaModel baseMedia = (VisualMediaModel) gcm;
            // By Java precedence this reads as (type 89 and not a .gif file) or type 86. Type 86
            // always becomes an ImageStickerView, and type 89 becomes a GifStickerView only when
            // the path's extension is "gif", in any case.
            if (mediaType == 89 && !(new ExtendedFile(baseMedia.path)).getFileExtension().equalsIgnoreCase("gif") || mediaType == 86) {
                ImageStickerView stickerView = new ImageStickerView(getActivity());
                stickerView.enabled = true;
                stickerView.addStickerFromPath(baseMedia.path, baseMedia.width, baseMedia.height, baseMedia.rotation, adjustedTimestamp, baseMediaDuration, this);
                stickerView.regenerateModelId();
                overlay = stickerView;
            } else {
                GifStickerView stickerView = new GifStickerView(getActivity());
                stickerView.enabled = true;
                stickerView.createGifSticker(baseMedia.path, baseMedia.width, baseMedia.height, baseMedia.rotation, adjustedTimestamp, baseMediaDuration, this);
                stickerView.regenerateModelId();
                overlay = stickerView;
            }
        } else if (mediaType == 90) {
            TextStickerView stickerView = new TextStickerView(getActivity());
            stickerView.enabled = true;
            stickerView.initTextSticker(gcm.title, adjustedTimestamp, baseMediaDuration, this);
            stickerView.regenerateModelId();
            overlay = stickerView;
        } else if (mediaType == 85) {
            AudioMediaModel baseMedia = (AudioMediaModel) gcm;
            AudioStickerView stickerView = new AudioStickerView(getActivity());
            stickerView.enabled = true;
            // Same end-time clipping as the texture branch, using the audio item's length.
            long endTimestamp = adjustedTimestamp + baseMedia.getDuration();
            if (baseMediaDuration > 0 && endTimestamp > baseMediaDuration) {
                endTimestamp = baseMediaDuration;
            }
            stickerView.createSticker(baseMedia, baseMedia.getDuration(), baseMediaDuration, adjustedTimestamp, endTimestamp, this);
            stickerView.regenerateModelId();
            overlay = stickerView;
        }
        if (overlay != null) {
            // Every sticker view fills the container; the sticker's own position and size live
            // inside the view, not in the layout params.
            overlay.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            overlay.setISticker(this);
            this.overlayContainer.addView(overlay);

            // Deactivates the previous selection and sets the corner buttons. For a text sticker
            // this also opens the editor straight away.
            setActiveSticker(overlay.getModelId());

            // The history entry is the result of copy(), not the live model that later edits will
            // change.
            if (getActivity() instanceof DialogResultListener) {
                ((DialogResultListener) getActivity()).onOverlaySelected(overlay.filterModel, true);
                ((DialogResultListener) getActivity()).recordHistory(HistoryActionType.ADD, overlay.filterModel.copy());
            }
        }
    }

    /**
     * Rebuilds a sticker from a saved model. Each view binds the model and keeps the saved id, so
     * history entries and lookups that refer to that id still find it. The sticker is added
     * disabled and reported as selected, but it is not made the active sticker and no history is
     * recorded.
     */
    public void restoreOverlay(OverlayFilterModel overlayFilterModel) {
        final int mediaType = overlayFilterModel.mediaType;
        final GalleryContentModel gcm = overlayFilterModel.content;
        long baseMediaDuration = getArguments().getLong("durationOfBaseMedia");
        if (baseMediaDuration == -1) {
            baseMediaDuration = 0;
        }
        AppUtils.logDebug("FragmentOverlayFilter addRestoredGalleryItemAsOverlay " + overlayFilterModel.toString() + " _baseMediaDuration=" + baseMediaDuration);
        // Same reset of existing stickers as in addGalleryItemOverlay, so both paths leave the
        // container in the same playback state.
        if (baseMediaDuration != 0) {
            applyBaseDuration(false, -1);
        }

        BaseStickerView overlay = null;
        if (mediaType == 87) {
            TextureStickerView stickerView = new TextureStickerView(getActivity());
            stickerView.bindModel(overlayFilterModel, this);
            stickerView.setModelId(overlayFilterModel.id);
            overlay = stickerView;
        } else if (mediaType == 86 || mediaType == 89) {
            VisualMediaModel baseMedia = (VisualMediaModel) gcm;
            // Same image/GIF rule as addGalleryItemOverlay: type 89 with a .gif path becomes a
            // GifStickerView, and everything else here an ImageStickerView.
            if (mediaType == 89 && !(new ExtendedFile(baseMedia.path)).getFileExtension().equalsIgnoreCase("gif") || mediaType == 86) {
                ImageStickerView stickerView = new ImageStickerView(getActivity());
                stickerView.bindModel(overlayFilterModel, this);
                stickerView.setModelId(overlayFilterModel.id);
                overlay = stickerView;
            } else {
                GifStickerView stickerView = new GifStickerView(getActivity());
                stickerView.bindModel(overlayFilterModel, this);
                stickerView.setModelId(overlayFilterModel.id);
                overlay = stickerView;
            }
        } else if (mediaType == 90) {
            TextStickerView stickerView = new TextStickerView(getActivity());
            stickerView.bindModel(overlayFilterModel, this);
            stickerView.setModelId(overlayFilterModel.id);
            overlay = stickerView;
        } else if (mediaType == 85) {
            AudioStickerView stickerView = new AudioStickerView(getActivity());
            stickerView.bindModel(overlayFilterModel, this);
            stickerView.setModelId(overlayFilterModel.id);
            overlay = stickerView;
        }
        if (overlay != null) {
            overlay.enabled = false;
            overlay.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            overlay.setISticker(this);
            this.overlayContainer.addView(overlay);

            if (getActivity() instanceof DialogResultListener) {
                ((DialogResultListener) getActivity()).onOverlaySelected(overlay.filterModel, true);
            }
        }
    }

    /**
     * Calls showVolumeDialog on the first sticker with the model's id. Other stickers are
     * untouched, and an unknown id does nothing.
     */
    public void resumeSticker(OverlayFilterModel overlayFilterModel) {
        for (int x = 0; x < this.overlayContainer.getChildCount(); x++) {
            View child = this.overlayContainer.getChildAt(x);
            if (child instanceof BaseStickerView) {
                BaseStickerView sticker = (BaseStickerView) child;
                if (sticker.getModelId().equals(overlayFilterModel.id)) {
                    sticker.showVolumeDialog();
                    break;
                }
            }
        }
    }

    /**
     * Copies the model's flip flags onto the first sticker with the same id, through
     * copyFlipFlags. Nothing happens if no sticker matches.
     */
    public void restoreSticker(OverlayFilterModel overlayFilterModel) {
        for (int x = 0; x < this.overlayContainer.getChildCount(); x++) {
            View child = this.overlayContainer.getChildAt(x);
            if (child instanceof BaseStickerView) {
                BaseStickerView sticker = (BaseStickerView) child;
                if (sticker.getModelId().equals(overlayFilterModel.id)) {
                    sticker.copyFlipFlags(overlayFilterModel);
                    break;
                }
            }
        }
    }

    /**
     * Calls showEditDialog on the first sticker with the model's id. The scan stops at that
     * sticker.
     */
    public void playSticker(OverlayFilterModel overlayFilterModel) {
        for (int x = 0; x < this.overlayContainer.getChildCount(); x++) {
            View child = this.overlayContainer.getChildAt(x);
            if (child instanceof BaseStickerView) {
                BaseStickerView sticker = (BaseStickerView) child;
                if (sticker.getModelId().equals(overlayFilterModel.id)) {
                    sticker.showEditDialog();
                    break;
                }
            }
        }
    }

    /**
     * Removes the sticker with this id. Selection then moves to whatever is now the last child,
     * but only if that child is a sticker; otherwise it is cleared. Secondary controls are hidden
     * and the activity is told nothing is selected. An unknown id does nothing at all.
     */
    @Override
    public void removeSticker(String id) {
        int index = indexOfSticker(id);
        if (index != -1) {
            this.overlayContainer.removeViewAt(index);
            BaseStickerView view = null;
            // Only the topmost child is checked. If it is a control view, selection is cleared
            // even if other stickers are still below it.
            if (this.overlayContainer.getChildCount() > 0 && this.overlayContainer.getChildAt(this.overlayContainer.getChildCount() - 1) instanceof BaseStickerView) {
                view = (BaseStickerView) this.overlayContainer.getChildAt(this.overlayContainer.getChildCount() - 1);
                this.selectedStickerId = view.getModelId();
                view.setActive(true);
                setControlButtonsVisible(view instanceof TextStickerView || view instanceof AudioStickerView);
            } else {
                this.selectedStickerId = "";
                setControlButtonsVisible(true);
            }
            hideSecondaryControls();
            if (getActivity() instanceof DialogResultListener) {
                ((DialogResultListener) getActivity()).onOverlaySelected(null, false);
            }
        }
    }

    /**
     * Forwards the playback state and seek position to every sticker through onPlaybackChanged.
     * Before the container exists it does nothing.
     */
    public void applyBaseDuration(boolean isPlaying, long seekPosition) {
        if (isContainerReady()) {
            for (int x = 0; x < this.overlayContainer.getChildCount(); x++) {
                View child = this.overlayContainer.getChildAt(x);
                if (child instanceof BaseStickerView) {
                    BaseStickerView baseSticker = (BaseStickerView) child;
                    baseSticker.onPlaybackChanged(isPlaying, seekPosition);
                }
            }
        }
    }

    /**
     * Returns the movement model's position when the sticker has one; otherwise returns the view's
     * current x and y, cut to int. Returns null when no sticker has the id.
     */
    public SerializablePoint getStickerPosition(String id) {
        for (int x = 0; x < this.overlayContainer.getChildCount(); x++) {
            View child = this.overlayContainer.getChildAt(x);
            if (child instanceof BaseStickerView) {
                BaseStickerView sticker = (BaseStickerView) child;
                if (sticker.getModelId().equals(id)) {
                    if (sticker.filterModel.movement != null) {
                        return sticker.filterModel.movement.getPosition();
                    } else {
                        return new SerializablePoint((int) sticker.getStickerView().getX(), (int) sticker.getStickerView().getY());
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the sticker view's measured width and height packed as a point (x is the width, y
     * the height), or null for an unknown id. Before the first layout both are 0.
     */
    public SerializablePoint getStickerSize(String id) {
        for (int x = 0; x < this.overlayContainer.getChildCount(); x++) {
            View child = this.overlayContainer.getChildAt(x);
            if (child instanceof BaseStickerView) {
                BaseStickerView baseSticker = (BaseStickerView) child;
                if (baseSticker.getModelId().equals(id)) {
                    return new SerializablePoint(baseSticker.getStickerView().getWidth(), baseSticker.getStickerView().getHeight());
                }
            }
        }
        return null;
    }

    /**
     * Calls seekTo on every sticker with the same time and audio flag. Does nothing before the
     * container exists.
     */
    public void setStickerDurations(long updatedDuration, boolean withAudio) {
        if (isContainerReady()) {
            for (int x = 0; x < this.overlayContainer.getChildCount(); x++) {
                View child = this.overlayContainer.getChildAt(x);
                if (child instanceof BaseStickerView) {
                    BaseStickerView baseSticker = (BaseStickerView) child;
                    baseSticker.seekTo(updatedDuration, withAudio);
                }
            }
        }
    }

    /**
     * Two directions share this callback. If updatedView is a sticker view, the change is an edit
     * to record: RESIZE and MOVE keep the old point in OverlayHistoryData under the id, and TEXT
     * and EDIT are wrapped as shown. If updatedView is not a sticker, attributeValue is applied to
     * the sticker with that id, as when a history step is replayed. Without a DialogResultListener
     * activity, edits are not recorded.
     */
    @Override
    public void onStickerAttributeChanged(int attribute, String id, Object attributeValue, Object updatedView) {
        if (updatedView instanceof BaseStickerView) {
            if (getActivity() instanceof DialogResultListener) {
                if (attribute == HistoryActionType.RESIZE) { //RESIZE
                    OverlayHistoryData historyData = new OverlayHistoryData();
                    historyData.id = id;
                    historyData.oldValue = (SerializablePoint) attributeValue;
                    ((DialogResultListener) getActivity()).recordHistory(HistoryActionType.RESIZE, historyData);
                } else if (attribute == HistoryActionType.MOVE) {//MOVE
                    OverlayHistoryData historyData = new OverlayHistoryData();
                    historyData.id = id;
                    historyData.oldValue = (SerializablePoint) attributeValue;
                    ((DialogResultListener) getActivity()).recordHistory(HistoryActionType.MOVE, historyData);
                } else if (attribute != HistoryActionType.ALPHA && attribute != HistoryActionType.TEXT_COLOR && attribute != HistoryActionType.TEXT_BACKGROUND_COLOR
                        && attribute != HistoryActionType.FONT && attribute != HistoryActionType.FONT_SIZE &&
                        attribute != HistoryActionType.ROTATE) {
                    // Alpha, text color, background color, font, font size and rotation skip this
                    // block and go to history with their raw value. Of the remaining attributes,
                    // only TEXT and EDIT are recorded; anything else is dropped.
                    if (attribute == HistoryActionType.TEXT) {
                        HistoryPayload payload = new HistoryPayload();
                        payload.id = id;
                        payload.value = (String) attributeValue;
                        ((DialogResultListener) getActivity()).recordHistory(HistoryActionType.TEXT, payload);
                    } else if (attribute == HistoryActionType.EDIT) {
                        OverlayEditRequest overlayEditRequest = (OverlayEditRequest) attributeValue;
                        ((DialogResultListener) getActivity()).recordHistory(HistoryActionType.EDIT, overlayEditRequest);
                    }
                } else {
                    ((DialogResultListener) getActivity()).recordHistory(attribute, attributeValue);
                }
            }
        } else {
            // Apply branch. Only the first sticker whose id matches is changed, and attributes
            // that do not fit the view type are ignored. For example, FONT on an image sticker
            // does nothing.
            for (int x = 0; x < this.overlayContainer.getChildCount(); x++) {
                View child = this.overlayContainer.getChildAt(x);
                if (child instanceof BaseStickerView) {
                    BaseStickerView sticker = (BaseStickerView) child;
                    if (sticker.getModelId().equals(id)) {
                        if (attribute == HistoryActionType.RESIZE) {  //RESIZE
                            SerializablePoint size = (SerializablePoint) attributeValue;
                            sticker.setNewSize(size);
                        } else if (attribute == HistoryActionType.MOVE) { //MOVE
                            SerializablePoint position = (SerializablePoint) attributeValue;
                            sticker.setNewPosition(position);
                        } else if ((attribute == HistoryActionType.TEXT_COLOR || attribute == HistoryActionType.TEXT_BACKGROUND_COLOR)
                                && child instanceof TextStickerView) {
                            TextStickerView textStickerView = ((TextStickerView) child);
                            textStickerView.setTextColor((String) attributeValue, attribute == HistoryActionType.TEXT_BACKGROUND_COLOR);
                        } else if (attribute == HistoryActionType.FONT && child instanceof TextStickerView) { //FONT
                            TextStickerView textStickerView = ((TextStickerView) child);
                            textStickerView.restoreFont(null, (String) attributeValue);
                        } else if (attribute == HistoryActionType.FONT_SIZE && child instanceof TextStickerView) {
                            ((TextStickerView) child).setTextFontSize((Float) attributeValue);
                        } else if (attribute == HistoryActionType.ROTATE) {
                            // The sticker is made active before its rotation is set.
                            if (!sticker.isActive()) {
                                sticker.setActive(true);
                            }
                            sticker.setTargetRotation((Float) attributeValue);
                        } else if (attribute == HistoryActionType.ALPHA) {
                            // The value arrives as a boxed Float and is cut to int. A stored 0 is
                            // treated as 255, so replaying a zero alpha makes the sticker fully
                            // opaque, not invisible.
                            int alpha = (int) ((float) attributeValue);
                            alpha = alpha == 0 ? 255 : alpha;
                            sticker.setViewAlpha(alpha);
                        } else if (attribute == HistoryActionType.EDIT) {
                            // EDIT carries crop attributes, applied only to image and texture
                            // stickers. Other types ignore it.
                            if (child instanceof ImageStickerView) {
                                ImageStickerView imageStickerView = ((ImageStickerView) child);
                                CropAttributes attributes = (CropAttributes) attributeValue;
                                imageStickerView.cropToRect(attributes.getCropRect(), attributes.getResolutionOfCropDialog());
                            } else if (child instanceof TextureStickerView) {
                                TextureStickerView videoStickerView = ((TextureStickerView) child);
                                CropAttributes attributes = (CropAttributes) attributeValue;
                                videoStickerView.applyCrop(attributes.getCropRect(), attributes.getResolutionOfCropDialog());
                            }
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Deactivates the previously selected sticker and records the new id. If the new sticker is in
     * the container, it sets the corner buttons (hidden for text and audio) and opens the text
     * editor for a text sticker. The id is stored even when no child matches it.
     */
    @Override
    public void setActiveSticker(String id) {
        // With nothing selected (empty id), there is no previous sticker to deactivate.
        if (this.selectedStickerId.length() > 0) {
            int currentStickerIndex = indexOfSticker(this.selectedStickerId);
            if (currentStickerIndex != -1) {
                BaseStickerView textView = (BaseStickerView) this.overlayContainer.getChildAt(currentStickerIndex);
                textView.setActive(false);
            }
        }
        this.selectedStickerId = id;
        int index = indexOfSticker(id);
        View imageView = this.overlayContainer.getChildAt(index);
        if (index != -1) {
            setControlButtonsVisible(imageView instanceof TextStickerView || imageView instanceof AudioStickerView);
            if (imageView instanceof TextStickerView) {
                this.showTextEditDialog(((TextStickerView) imageView).filterModel);
            }
        }
    }

    /**
     * Moves the first sticker with this id to the position through setNewPosition. An unknown id
     * does nothing.
     */
    public void setStickerPosition(String id, SerializablePoint position) {
        for (int x = 0; x < this.overlayContainer.getChildCount(); x++) {
            View child = this.overlayContainer.getChildAt(x);
            if (child instanceof BaseStickerView) {
                BaseStickerView sticker = (BaseStickerView) child;
                if (sticker.getModelId().equals(id)) {
                    sticker.setNewPosition(position);
                    return;
                }
            }
        }
    }

    /**
     * Passes the size and autoscroll flag to applySizeConstrained on the matching sticker.
     * Unknown ids are ignored.
     */
    public void setStickerSize(String id, SerializablePoint size, boolean autoscroll) {
        for (int x = 0; x < this.overlayContainer.getChildCount(); x++) {
            View child = this.overlayContainer.getChildAt(x);
            if (child instanceof BaseStickerView) {
                BaseStickerView sticker = (BaseStickerView) child;
                if (sticker.getModelId().equals(id)) {
                    sticker.applySizeConstrained(size, autoscroll);
                    return;
                }
            }
        }
    }

    /**
     * Removes every child except the eight fixed control views, which leaves only the controls,
     * and clears the selection. Nothing is sent to the activity and no history is recorded.
     */
    public void removeNonControlViews() {
        if (this.overlayContainer != null) {
            for (int x = 0; x < this.overlayContainer.getChildCount(); x++) {
                View child = this.overlayContainer.getChildAt(x);
                if (child.getId() != R.id.sticker_view_edit_1 && child.getId() != R.id.sticker_view_edit_2 && child.getId() != R.id.sticker_view_edit_3
                        && child.getId() != R.id.sticker_view_edit_4 && child.getId() != R.id.sticker_view_trim_1 && child.getId() != R.id.sticker_view_trim_2
                        && child.getId() != R.id.sticker_view_edit_left_center && child.getId() != R.id.sticker_view_edit_right_center) {
                    this.overlayContainer.removeViewAt(x);
                    // the next child moved into this index
                    x--;
                }
            }
            this.selectedStickerId = "";
        }
    }

    /**
     * Inflates the layout and finds the container. If the container has not been measured yet
     * (width 0), setupClickListeners is put off until the first global layout; otherwise it runs
     * now.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_overlay_02, container, false);
        overlayContainer = view.findViewById(R.id.overlay_container);
        if (overlayContainer.getWidth() == 0) {
            overlayContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself so the setup runs only once. The isAlive check
                    // is there because a dead ViewTreeObserver throws when changed.
                    if (overlayContainer.getViewTreeObserver().isAlive()) {
                        overlayContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    setupClickListeners();
                }
            });
        } else {
            setupClickListeners();
        }
        return view;
    }

    /**
     * The reserved font name "add_more_fonts" picks no font. It shows an upgrade message instead,
     * and only when the host is an EditMediaActivity. Any other name sets the typeface on the text
     * sticker with that id.
     */
    @Override
    public void onFontChanged(String id, Typeface typeface, String fontName) {
        if (fontName.equals("add_more_fonts")) {
            if(getActivity() instanceof EditMediaActivity) {
                DialogUtils.showMessageDialog(getContext(), getString(R.string.unavailble_text),
                        getString(R.string.upgrade_msg),
                        getString(R.string.upgrade));
            }
        } else {
            for (int x = 0; x < this.overlayContainer.getChildCount(); x++) {
                View child = this.overlayContainer.getChildAt(x);
                if (child instanceof TextStickerView) {
                    TextStickerView textSticker = (TextStickerView) child;
                    if (textSticker.getModelId().equals(id)) {
                        textSticker.setFont(typeface, fontName);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Sets the opacity on the text sticker with that id. Other sticker types are not searched.
     */
    @Override
    public void onOpacityChanged(String id, int newValue) {
        for (int x = 0; x < this.overlayContainer.getChildCount(); x++) {
            View child = this.overlayContainer.getChildAt(x);
            if (child instanceof TextStickerView) {
                TextStickerView textSticker = (TextStickerView) child;
                if (textSticker.getModelId().equals(id)) {
                    textSticker.setOpacity(newValue);
                    break;
                }
            }
        }
    }

    /**
     * bgColor chooses between the background color and the text color; the same setter serves
     * both.
     */
    @Override
    public void onColorChanged(String id, String color, boolean bgColor) {
        for (int x = 0; x < this.overlayContainer.getChildCount(); x++) {
            View child = this.overlayContainer.getChildAt(x);
            if (child instanceof TextStickerView) {
                TextStickerView textSticker = (TextStickerView) child;
                if (textSticker.getModelId().equals(id)) {
                    textSticker.setTextColor(color, bgColor);
                    break;
                }
            }
        }
    }

    /**
     * Updates the text, then tells an EditMediaActivity the overlay text changed. A lone "|"
     * always sends the signal. Other non-empty text sends it only until the activity reports it
     * has already been told, and empty text never does.
     */
    @Override
    public void onTextChanged(String id, String text) {
        for (int x = 0; x < this.overlayContainer.getChildCount(); x++) {
            View child = this.overlayContainer.getChildAt(x);
            if (child instanceof TextStickerView) {
                TextStickerView textSticker = (TextStickerView) child;
                if (textSticker.getModelId().equals(id)) {
                    textSticker.setOverlayText(text);

                    if (getActivity() instanceof EditMediaActivity) {
                        EditMediaActivity activity = (EditMediaActivity) getActivity();
                        if (text.equals("|")) {
                            activity.onOverlayTextChanged();
                        } else if (text.length() > 0 && !activity.isOverlayTextChanged()) {
                            activity.onOverlayTextChanged();
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Calls initViews on every sticker. Does nothing before the container exists.
     */
    public void pauseAllStickers() {
        if (isContainerReady()) {
            for (int x = 0; x < this.overlayContainer.getChildCount(); x++) {
                View child = this.overlayContainer.getChildAt(x);
                if (child instanceof BaseStickerView) {
                    BaseStickerView baseSticker = ((BaseStickerView) child);
                    baseSticker.initViews();
                }
            }
        }
    }

    /**
     * Anchors the selected sticker to a corner: edit_1 is top left, edit_2 top right, edit_3
     * bottom left and edit_4 bottom right. Secondary controls are hidden first. With no sticker
     * matching the selected id, the click does nothing.
     */
    @Override
    public void onClick(View view) {
        int currentStickerIndex = indexOfSticker(this.selectedStickerId);
        if (currentStickerIndex != -1) {
            hideSecondaryControls();
            if (view.getId() == R.id.sticker_view_edit_1) {
                ((BaseStickerView) this.overlayContainer.getChildAt(currentStickerIndex)).anchorToEdge(MediaHelper.DirectionCodes.topLeft);
            } else if (view.getId() == R.id.sticker_view_edit_3) {
                ((BaseStickerView) this.overlayContainer.getChildAt(currentStickerIndex)).anchorToEdge(MediaHelper.DirectionCodes.bottomLeft);
            } else if (view.getId() == R.id.sticker_view_edit_2) {
                ((BaseStickerView) this.overlayContainer.getChildAt(currentStickerIndex)).anchorToEdge(MediaHelper.DirectionCodes.topRight);
            } else if (view.getId() == R.id.sticker_view_edit_4) {
                ((BaseStickerView) this.overlayContainer.getChildAt(currentStickerIndex)).anchorToEdge(MediaHelper.DirectionCodes.bottomRight);
            }
        }
    }

    /**
     * The trim pair and the center pair are shown or hidden separately, so any mix of the two
     * flags is allowed.
     */
    @Override
    public void setSecondaryControls(boolean trimEnabled, boolean middleEnabled) {
        if (this.overlayContainer != null) {
            if (trimEnabled) {
                this.overlayContainer.findViewById(R.id.sticker_view_trim_1).setVisibility(View.VISIBLE);
                this.overlayContainer.findViewById(R.id.sticker_view_trim_2).setVisibility(View.VISIBLE);
            } else {
                this.overlayContainer.findViewById(R.id.sticker_view_trim_1).setVisibility(View.INVISIBLE);
                this.overlayContainer.findViewById(R.id.sticker_view_trim_2).setVisibility(View.INVISIBLE);
            }
            if (middleEnabled) {
                this.overlayContainer.findViewById(R.id.sticker_view_edit_left_center).setVisibility(View.VISIBLE);
                this.overlayContainer.findViewById(R.id.sticker_view_edit_right_center).setVisibility(View.VISIBLE);
            } else {
                this.overlayContainer.findViewById(R.id.sticker_view_edit_left_center).setVisibility(View.INVISIBLE);
                this.overlayContainer.findViewById(R.id.sticker_view_edit_right_center).setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * The latest end of any overlay: a video-model overlay's length, using trimEnd minus trimStart
     * when trimmed (10000 trimmed to 2000..7000 counts as 5000), plus its positive start time; other
     * overlays count their start time. Returns 0 without a container.
     */
    public long getTotalDuration() {
        // Starts at 0 and keeps the largest end seen. A sticker that is not a video model with no
        // positive start adds 0.
        long totalVideoDuration = 0L;
        if (this.overlayContainer != null) {
            for (int x = 0; x < this.overlayContainer.getChildCount(); x++) {
                View child = this.overlayContainer.getChildAt(x);
                if (child instanceof BaseStickerView) {
                    OverlayFilterModel overlayFilterModel = ((BaseStickerView) child).filterModel;
                    long stickerEnd = 0L;
                    if (overlayFilterModel instanceof VideoOverlayFilterModel) {
                        VideoOverlayFilterModel videoFilterModel = (VideoOverlayFilterModel) overlayFilterModel;
                        long videoDuration = videoFilterModel.content.getDuration();
                        if (videoFilterModel.isTrimmed()) {
                            videoDuration = videoFilterModel.trimEnd - videoFilterModel.trimStart;
                        }
                        stickerEnd = videoDuration;
                    }
                    FilterDuration filterDuration = overlayFilterModel.duration;
                    if (filterDuration != null) {
                        // A null duration or a start time of 0 or less adds nothing.
                        if (filterDuration.StartTime > 0) {
                            stickerEnd += filterDuration.StartTime;
                        }
                    }
                    if (stickerEnd > totalVideoDuration) {
                        totalVideoDuration = stickerEnd;
                    }
                }
            }
        }
        return totalVideoDuration;
    }

    @Override
    public void onTextSizeIncreased(String id) {
        for (int x = 0; x < this.overlayContainer.getChildCount(); x++) {
            View child = this.overlayContainer.getChildAt(x);
            if (child instanceof TextStickerView) {
                TextStickerView textSticker = (TextStickerView) child;
                if (textSticker.getModelId().equals(id)) {
                    textSticker.increaseTextSize();
                    break;
                }
            }
        }
    }

    @Override
    public void onTextSizeDecreased(String id) {
        for (int x = 0; x < this.overlayContainer.getChildCount(); x++) {
            View child = this.overlayContainer.getChildAt(x);
            if (child instanceof TextStickerView) {
                TextStickerView textSticker = (TextStickerView) child;
                if (textSticker.getModelId().equals(id)) {
                    textSticker.decreaseTextSize();
                    break;
                }
            }
        }
    }

    @Override
    public void onTimingChanged(String id, long startTime, long endTime, long total) {
        for (int x = 0; x < this.overlayContainer.getChildCount(); x++) {
            View child = this.overlayContainer.getChildAt(x);
            if (child instanceof TextStickerView) {
                TextStickerView textSticker = (TextStickerView) child;
                if (textSticker.getModelId().equals(id)) {
                    textSticker.setTiming(startTime, endTime);
                    if (getActivity() instanceof DialogResultListener) {
                        ((DialogResultListener) getActivity()).onDurationChanged(total);
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void onMovementChanged(String id, OverlayMovementModel movementModel) {
        for (int x = 0; x < this.overlayContainer.getChildCount(); x++) {
            View child = this.overlayContainer.getChildAt(x);
            if (child instanceof TextStickerView) {
                TextStickerView textSticker = (TextStickerView) child;
                if (textSticker.getModelId().equals(id)) {
                    textSticker.setMovement(movementModel);
                    break;
                }
            }
        }
    }

    /**
     * Gives the sticker with the model's id the model's movement, its visibility on the canvas and
     * its lock, which keeps it from being dragged.
     */
    public void updateStickerModel(OverlayFilterModel overlayFilterModel) {
        int index = indexOfSticker(overlayFilterModel.id);
        if (index != -1) {
            BaseStickerView sticker = (BaseStickerView) this.overlayContainer.getChildAt(index);
            sticker.filterModel.visible = overlayFilterModel.visible;
            sticker.filterModel.locked = overlayFilterModel.locked;
            sticker.filterModel.lockHorizontal = overlayFilterModel.locked;
            sticker.filterModel.lockVertical = overlayFilterModel.locked;
            sticker.setVisibility(overlayFilterModel.visible ? View.VISIBLE : View.INVISIBLE);
        }
        onMovementChanged(overlayFilterModel.id, overlayFilterModel.movement);
    }

    /**
     * True as soon as any child is a TextureStickerView. False without a container.
     */
    public boolean hasVideoSticker() {
        if (this.overlayContainer != null) {
            for (int x = 0; x < this.overlayContainer.getChildCount(); x++) {
                View child = this.overlayContainer.getChildAt(x);
                if (child instanceof TextureStickerView) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true when there is no container or no stickers at all, as well as when every sticker
     * is an AudioStickerView.
     */
    public boolean hasOnlyAudioStickers() {
        if (this.overlayContainer != null) {
            for (int x = 0; x < this.overlayContainer.getChildCount(); x++) {
                View child = this.overlayContainer.getChildAt(x);
                if (child instanceof BaseStickerView && !(child instanceof AudioStickerView)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * True once onCreateView has assigned the container.
     */
    public boolean isContainerReady() {
        return this.overlayContainer != null;
    }

    public void onReset() {

    }

    /**
     * Scans from the last child down and returns true at the first sticker, so control views alone
     * give false.
     */
    public boolean hasAnySticker() {
        ViewGroup container = this.overlayContainer;
        if (container != null) {
            for (int i = container.getChildCount() - 1; i >= 0; i--) {
                if (this.overlayContainer.getChildAt(i) instanceof BaseStickerView) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Calls select() on the sticker with this model's id unless that id is already the selected
     * one; then it does nothing.
     */
    public void stopStickerAnimation(OverlayFilterModel overlayFilterModel) {
        for (int x = 0; x < this.overlayContainer.getChildCount(); x++) {
            View child = this.overlayContainer.getChildAt(x);
            if (child instanceof BaseStickerView) {
                BaseStickerView sticker = (BaseStickerView) child;
                if (sticker.getModelId().equals(overlayFilterModel.id) && !selectedStickerId.equals(overlayFilterModel.id)) {
                    sticker.select();
                    break;
                }
            }
        }
    }

    /**
     * Same as getOverlays(false): copies with position and size only, with no anchor, margin,
     * width ratio or duration changes.
     */
    public ArrayList<OverlayFilterModel> getOverlayFilters() {
        return getOverlays(false);
    }

    /**
     * Exports each sticker scaled to the base media's resolution. The scale is media size over
     * container size per axis; for example, 1920x1080 media shown in a 960x540 container gives 2.0
     * on both axes. Each sticker's preProcessOverlayFilterModel does the conversion, and null
     * results are skipped. Returns null, not an empty list, when there is no container.
     */
    public ArrayList<OverlayFilterModel> getOverlaysForMedia(VisualMediaModel gcm, int mediaType) {
        if (this.overlayContainer != null) {
            int displayWidth = this.overlayContainer.getWidth();
            int displayHeight = this.overlayContainer.getHeight();
            SerializablePoint mediaSize = gcm.getResolution();
            int mediaWidth = mediaSize.x;
            int mediaHeight = mediaSize.y;

            float baseMediaSizeRatioX = 1.0f * mediaWidth / displayWidth;
            float baseMediaSizeRatioY = 1.0f * mediaHeight / displayHeight;
            try {
                AppUtils.logError("baseMedia.Width :" + gcm.width + " baseMedia.Height:" + gcm.height + " displayWidth:" + displayWidth + " displayHeight:" + displayHeight);
            } catch (Exception e) {

            }

            ArrayList<OverlayFilterModel> overlayFilterModels = new ArrayList<>();
            // walks from the topmost child down
            for (int x = this.overlayContainer.getChildCount() - 1; x >= 0; x--) {
                View child = this.overlayContainer.getChildAt(x);
                if (child instanceof BaseStickerView) {
                    BaseStickerView sticker = (BaseStickerView) child;
                    OverlayFilterModel overlayFilterModel = sticker.preProcessOverlayFilterModel(gcm, baseMediaSizeRatioX, baseMediaSizeRatioY, mediaType);
                    if (overlayFilterModel != null) {
                        overlayFilterModels.add(overlayFilterModel);
                    }
                }
            }
            return overlayFilterModels;
        }
        return null;
    }

    /**
     * Sends the new base media to every sticker through onContentChanged. Does nothing before the
     * container exists.
     */
    public void updateGalleryContent(GalleryContentModel baseMedia) {
        if (isContainerReady()) {
            for (int x = 0; x < this.overlayContainer.getChildCount(); x++) {
                View child = this.overlayContainer.getChildAt(x);
                if (child instanceof BaseStickerView) {
                    BaseStickerView baseSticker = (BaseStickerView) child;
                    baseSticker.onContentChanged(baseMedia);
                }
            }
        }
    }

    /**
     * Never changes a full-length duration, because the second flag is passed as false.
     */
    public ArrayList<OverlayFilterModel> getOverlays(boolean isBeingLoadedForTemplate) {
        return collectOverlayModels(isBeingLoadedForTemplate, false);
    }

    /**
     * Returns copies of the sticker models in child order, stamped with on-screen position and
     * size. Text stickers with empty text, and stickers without an inner view (only logged), are
     * left out. With isBeingLoadedForTemplate the copy also gets the nearest container corner as
     * anchor, its margin from that corner, and its width as a fraction of the container.
     */
    public ArrayList<OverlayFilterModel> collectOverlayModels(boolean isBeingLoadedForTemplate, boolean isBeingUpdatedUserChoice) {
        ArrayList<OverlayFilterModel> overlayFilterModels = new ArrayList<>();
        if (this.overlayContainer != null) {
            for (int x = 0; x < this.overlayContainer.getChildCount(); x++) {
                View child = this.overlayContainer.getChildAt(x);
                if (child instanceof BaseStickerView) {
                    BaseStickerView sticker = (BaseStickerView) child;
                    // Every field set below is written on the result of copy(), never on
                    // sticker.filterModel itself.
                    OverlayFilterModel overlayFilterModel = sticker.filterModel.copy();
                    if (overlayFilterModel instanceof TextOverlayFilterModel) {
                        if (((TextOverlayFilterModel) overlayFilterModel).getText().length() == 0) {
                            continue;
                        }
                    }

                    if (sticker.getStickerView() == null) {
                        AppUtils.logError("getStickerView is null total:" + this.overlayContainer.getChildCount() + " Current=" + x + " beingLoadedForTemplate=" + isBeingLoadedForTemplate + " overlayFilterModel:" + overlayFilterModel.toString());
                    } else {
                        int left = (int) sticker.getStickerView().getX();
                        int top = (int) sticker.getStickerView().getY();
                        int overlayViewWidth = sticker.getStickerViewWidth();
                        int overlayViewHeight = sticker.getStickerViewHeight();
                        overlayFilterModel.size = new SerializablePoint(overlayViewWidth, overlayViewHeight);
                        overlayFilterModel.position = new SerializablePoint(left, top);
                        if (isBeingLoadedForTemplate) {
                            long baseMediaDuration = getArguments().getLong("durationOfBaseMedia");
                            // Outside a user-choice update, a span from 0 to exactly the stored
                            // base length is saved with EndTime 0.
                            if (!isBeingUpdatedUserChoice) {
                                FilterDuration filterDuration = overlayFilterModel.duration;
                                if (filterDuration != null) {
                                    if (filterDuration.StartTime == 0 && filterDuration.EndTime == baseMediaDuration) {
                                        filterDuration.EndTime = 0;
                                    }
                                }
                            }
                            // Picks the nearest corner by the straight-line distance from each
                            // sticker corner to the matching container corner. Example: a 1000x800
                            // container and a 200x100 sticker at (700, 50) give distances 701,
                            // 111, 955 and 657 for top left, top right, bottom left and bottom
                            // right. Top right wins, so the margin is (100, 50) with the top-right
                            // anchor code.
                            int containerWidth = this.overlayContainer.getWidth();
                            int containerHeight = this.overlayContainer.getHeight();
                            int topLeftDist = (int) Math.sqrt((left * left) + (top * top));
                            // distance to right side
                            int diffX = left + overlayViewWidth - containerWidth;
                            int topRightDist = (int) Math.sqrt((top * top) + (diffX * diffX));
                            // distance to bottom
                            int diffY = top + overlayViewHeight - containerHeight;
                            int bottomLeftDist = (int) Math.sqrt((left * left) + (diffY * diffY));
                            int bottomRightDist = (int) Math.sqrt((diffX * diffX) + (diffY * diffY));
                            overlayFilterModel.anchor = MediaHelper.RequestCodes.requestCodeOne;
                            overlayFilterModel.margin = new SerializablePoint(left, top);
                            // Each test compares against the best distance so far, kept in
                            // topLeftDist. On a tie the earlier corner stays.
                            if (topLeftDist > topRightDist) {
                                topLeftDist = topRightDist;
                                overlayFilterModel.margin = new SerializablePoint(containerWidth - left - overlayViewWidth, top);
                                overlayFilterModel.anchor = MediaHelper.RequestCodes.requestCodeTwo;
                            }
                            if (topLeftDist > bottomLeftDist) {
                                topLeftDist = bottomLeftDist;
                                overlayFilterModel.margin = new SerializablePoint(left, containerHeight - top - overlayViewHeight);
                                overlayFilterModel.anchor = MediaHelper.RequestCodes.requestCodeThree;
                            }
                            // topLeftDist is not updated here because no test follows.
                            if (topLeftDist > bottomRightDist) {
                                overlayFilterModel.margin = new SerializablePoint(containerWidth - left - overlayViewWidth, containerHeight - top - overlayViewHeight);
                                overlayFilterModel.anchor = MediaHelper.RequestCodes.requestCodeFour;
                            }
                            // In the example above this ratio is 200 / 1000 = 0.2.
                            overlayFilterModel.widthRatio = overlayViewWidth * 1.0f / this.overlayContainer.getWidth();
                        }
                        overlayFilterModels.add(overlayFilterModel);
                    }
                }
            }
        }
        return overlayFilterModels;
    }

    /**
     * Passes the model to the activity with null as the second argument. addGalleryItemOverlay and
     * restoreOverlay pass true there.
     */
    @Override
    public void onOverlaySelected(OverlayFilterModel overlayFilterModel) {
        if (getActivity() instanceof DialogResultListener) {
            ((DialogResultListener) getActivity()).onOverlaySelected(overlayFilterModel, null);
        }
    }

    /**
     * Only media type 90, the type built as TextStickerView, opens the text editor on a long
     * press.
     */
    @Override
    public void onOverlayLongPressed(OverlayFilterModel overlayFilterModel) {
        if (overlayFilterModel.mediaType == 90) {
            showTextEditDialog(overlayFilterModel);
        }
    }

    /**
     * Goes through removeSticker, so selection is moved and the activity is told just as for a
     * direct removal.
     */
    @Override
    public void onOverlayRemoved(String id) {
        removeSticker(id);
    }

    /**
     * Makes the editor's current text model the active sticker. This only swaps the active flag
     * and the selected id; unlike setActiveSticker, it changes no corner buttons and opens no
     * dialog.
     */
    @Override
    public void onCurrentFilterChanged(TextOverlayFilterModel textOverlayFilterModel) {
        for (int x = 0; x < this.overlayContainer.getChildCount(); x++) {
            View child = this.overlayContainer.getChildAt(x);
            if (child instanceof TextStickerView) {
                TextStickerView textSticker = (TextStickerView) child;
                if (textSticker.getModelId().equals(textOverlayFilterModel.id)) {
                    if (selectedStickerId.length() > 0) {
                        int currentStickerIndex = indexOfSticker(selectedStickerId);
                        if (currentStickerIndex != -1) {
                            BaseStickerView baseSticker = (BaseStickerView) this.overlayContainer.getChildAt(currentStickerIndex);
                            baseSticker.setActive(false);
                        }
                    }
                    selectedStickerId = textOverlayFilterModel.id;
                    textSticker.setActive(true);
                    break;
                }
            }
        }
    }

    /**
     * When the editor closes, text that is null, blank, or just "|" after trimming removes the
     * sticker. Any other text is committed through applyEditedText on the matching text sticker.
     */
    @Override
    public void onEditorClosed(TextOverlayFilterModel filterModel) {
        if (filterModel.getText() == null || filterModel.getText().trim().length() == 0 || filterModel.getText().trim().equals("|")) {
            this.removeSticker(filterModel.id);
        } else {
            for (int x = 0; x < this.overlayContainer.getChildCount(); x++) {
                View child = this.overlayContainer.getChildAt(x);
                if (child instanceof TextStickerView) {
                    TextStickerView textSticker = (TextStickerView) child;
                    if (textSticker.getModelId().equals(filterModel.id)) {
                        ((TextStickerView) textSticker).applyEditedText();
                        break;
                    }
                }
            }
        }
    }
}
