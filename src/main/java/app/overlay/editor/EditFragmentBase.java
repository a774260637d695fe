/*
 * Base for the overlay editor's preview pages. newInstance picks the video or image subclass from
 * the media type and stores the media in the fragment arguments, onCreate reads it back, and
 * onCreateView inflates the matching layout. The host activity must implement
 * DialogResultListener; it is held in editor from attach to detach and receives undo/redo
 * requests. Views are bound only after the first layout pass, and the preview hooks (onSeek,
 * refreshPreview, resetViews, highlight rects, layout params, background colour) do nothing here
 * so subclasses can override them.
 */
package app.overlay.editor;

import app.callback.DialogResultListener;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.briderio.overlayvideoimage.R;
import com.briderio.overlayvideoimage.models.EditMediaModel;

import app.gallery.DeferredUiFragment;

public class EditFragmentBase extends DeferredUiFragment {
    protected EditMediaModel media;
    protected DialogResultListener editor;

    /**
     * Back button: asks the listener to step back with onUndoRedo(false). A false return means no
     * further step exists, so the button dims to 0.3 alpha and disables itself. Either way the
     * done button is re-enabled, because a step forward is now possible.
     */
    private void onLeftButtonClick(View v) {
        if (editor != null)
        {
            if(!editor.onUndoRedo(false))
            {
                v.setEnabled(false);
                v.setAlpha(0.3f);
            }
            v.getRootView().findViewById(R.id.done_button_top).setEnabled(true);
            v.getRootView().findViewById(R.id.done_button_top).setAlpha(1f);
        }
    }

    /**
     * Mirror of onLeftButtonClick: it steps forward with onUndoRedo(true), dims itself when the
     * listener reports no more steps, and re-enables the back button.
     */
    private void onRightButtonClick(View v) {
        if (editor != null)
        {
            if(!editor.onUndoRedo(true))
            {
                v.setEnabled(false);
                v.setAlpha(0.3f);
            }
            v.getRootView().findViewById(R.id.back_button_top).setEnabled(true);
            v.getRootView().findViewById(R.id.back_button_top).setAlpha(1f);
        }
    }

    public static EditFragmentBase newInstance(EditMediaModel media)
    {
        EditFragmentBase fragment;
        // MediaType 87 selects the video fragment and every other value gets the image preview;
        // onCreateView tests the same value to choose the layout.
        if(media.MediaType == 87) {
            fragment = new VideoEditFragment();
        }
        else {
            fragment = new ImagePreviewEditFragment();
        }

        Bundle args = new Bundle();
        // The key must match the one read in onCreate.
        args.putSerializable("IntentData_Overlay_Editor", media);
        fragment.setArguments(args);

        return fragment;
    }
    protected void bindViews(View v)
    {
        SeekBar seeker = v.findViewById(R.id.seekBar);
        seeker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are forwarded, so setProgress calls made by playback ticks do
                // not feed back into onSeek.
                if(fromUser){
                    onSeek(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {

            }
        });
        v.findViewById(R.id.back_button_top).setOnClickListener((v1) -> onLeftButtonClick(v1));
        v.findViewById(R.id.done_button_top).setOnClickListener((v1) -> onRightButtonClick(v1));
    }

    protected void onSeek(long position){}
    public void refreshPreview(){}
    protected void resetViews(View v){}

    public Rect[] getHighlightRects(boolean isCroppedRect)
    {
        return null;
    }
    public FrameLayout.LayoutParams getImageLayoutParams()
    {
        return null;
    }
    public void setMedia(EditMediaModel media)
    {
        this.media = media;
        // Before the view exists there is nothing to reset; the stored media is used once the view
        // is created and bound.
        View v = getView();

        if(v != null)
        {
            resetViews(v);
        }
    }
    public void enableAcceptButton(){
        if(getView() == null){
            return;
        }
        getView().findViewById(R.id.done_button_top).setEnabled(true);
        getView().findViewById(R.id.done_button_top).setAlpha(1f);
        // a new step leaves nothing to redo
        getView().findViewById(R.id.back_button_top).setEnabled(false);
        getView().findViewById(R.id.back_button_top).setAlpha(0.3f);
    }
    public void setBackgroundColorString(String color){}

    @TargetApi(23)
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Hosts without the listener are rejected at attach, so editor is always either the host
        // or null after detach, and every use checks for null.
        if(!(context instanceof DialogResultListener)){
            throw new RuntimeException(context.toString() + " must implement DialogResultListener");
        }
        editor = (DialogResultListener)context;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        if(getArguments() != null){
            media = (EditMediaModel) getArguments().getSerializable("IntentData_Overlay_Editor");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(media.MediaType == 87)
            return inflater.inflate(R.layout.layout_preview_video_edit, container, false);
        return inflater.inflate(R.layout.layout_preview_image_edit, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that ticks and callbacks running after detach skip the listener.
        editor = null;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding waits for the first layout pass so subclasses can read real view sizes. The
        // listener removes itself, so this path binds once per created view; subclasses may rebind
        // through resetViews.
        view.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if(view.getViewTreeObserver().isAlive()){
                            view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                        bindViews(view);
                    }
                });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if(!(activity instanceof DialogResultListener)){
            throw new RuntimeException(activity.toString() + " must implement DialogResultListener");
        }
        editor = (DialogResultListener)activity;
    }
}
