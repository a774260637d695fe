/*
 * Builds the resize dialog from three arguments, then turns the checked radio and the typed size
 * into a single onResolutionSelected call. setupViews hides the size controls or the whole
 * resolution section as the flags demand, labels the source radio with the source width and
 * height, hides the preset whose width equals the source width and pre-checks the first remaining
 * preset. The save handler reads the same flags and views again at click time, so the arguments
 * bundle is the state shared between setup and save.
 */
package app.dialog;

import app.util.AppUtils;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.briderio.overlayvideoimage.R;
import com.briderio.overlayvideoimage.models.SerializablePoint;

import app.callback.OverlayEventListener;

/**
 * Dialog for choosing an output resolution and/or a size for a video. It reports the choice once
 * through onResolutionSelected and then dismisses itself.
 */
public class ResizeDialog extends DialogFragment {

    /**
     * Set by newInstance, or from the host editor when the system rebuilds the dialog, and kept
     * outside the arguments bundle. Every use checks it for null first.
     */
    private OverlayEventListener listener;

    /**
     * Creates a new instance of ResizeDialog that will be initialized
     * with the given arguments.
     */
    public static ResizeDialog newInstance(SerializablePoint originalResolution, boolean canSpecifySize, boolean canSpecifyResolution, OverlayEventListener listener ) {
        ResizeDialog fragment = new ResizeDialog();
        fragment.listener = listener;

        // Supply the settings as arguments.
        Bundle args = new Bundle();
        // The Bundle keeps all three settings across recreation, unlike the listener field;
        // originalResolution may be null, which setupViews and the save handler both treat as an
        // unknown source.
        args.putSerializable("originalResolution", originalResolution);
        args.putBoolean("canSpecifySize", canSpecifySize);
        args.putBoolean("canSpecifyResolution", canSpecifyResolution);
        fragment.setArguments(args);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A dialog that the system rebuilt, as on a turn, reports to the rebuilt editor.
        if (listener == null && getActivity() instanceof OverlayEventListener) listener = (OverlayEventListener) getActivity();

        View fragmentView = inflater.inflate(R.layout.resize_dialog, container, false);

        setupViews(fragmentView);

        return fragmentView;
    }

    private void setupViews(View fragmentView) {

        // Hides both the label and the text field; the save handler checks the same flag, so no
        // size is read when they are hidden.
        if(getArguments().getBoolean("canSpecifySize") == false){
            fragmentView.findViewById(R.id.layoutSize).setVisibility(View.GONE);
            fragmentView.findViewById(R.id.editSize).setVisibility(View.GONE);
        }

        if(getArguments().getBoolean("canSpecifyResolution")) {

            // Null here skips the labels, the default checks and the trim button handler, leaving
            // the radios as the layout defines them.
            SerializablePoint originalResolution = (SerializablePoint) getArguments().getSerializable("originalResolution");

            if(originalResolution != null){

                ((RadioButton)fragmentView.findViewById(R.id.radioSourceResolution)).setText(String.format(AppUtils.getUsLocale(), "%dx%d", originalResolution.x, originalResolution.y));

                // Tracks whether a preset was pre-checked so only the first visible one in the
                // order 720, 640, 400, 200, 1080 gets checked. For a 720-wide source the HD radio
                // is hidden and 640 becomes the default.
                boolean hasChecked = false;
                // Only the width is compared, so a source 720 wide hides this option whatever its
                // height.
                if(originalResolution.x == 720){
                    fragmentView.findViewById(R.id.radioHd).setVisibility(View.GONE);
                }
                else{

                    ((RadioButton)fragmentView.findViewById(R.id.radioHd)).setText(String.format(getString(R.string.downscale_option), "720"));
                    ((RadioButton)fragmentView.findViewById(R.id.radioHd)).setChecked(true);

                    hasChecked = true;
                }


                if(originalResolution.x == 640){
                    fragmentView.findViewById(R.id.radioBigSd).setVisibility(View.GONE);
                }
                else{

                    ((RadioButton)fragmentView.findViewById(R.id.radioBigSd)).setText(String.format(getString(R.string.downscale_option), "640"));

                    if(hasChecked == false){
                        ((RadioButton)fragmentView.findViewById(R.id.radioBigSd)).setChecked(true);
                        hasChecked = true;
                    }
                }

                if(originalResolution.x == 400){
                    fragmentView.findViewById(R.id.radioMidSized).setVisibility(View.GONE);
                }
                else{

                    ((RadioButton)fragmentView.findViewById(R.id.radioMidSized)).setText(String.format(getString(R.string.downscale_option), "400"));

                    if(hasChecked == false){
                        ((RadioButton)fragmentView.findViewById(R.id.radioMidSized)).setChecked(true);
                        hasChecked = true;
                    }
                }

                if(originalResolution.x == 200){
                    fragmentView.findViewById(R.id.radioSmallSized).setVisibility(View.GONE);
                }
                else{

                    ((RadioButton)fragmentView.findViewById(R.id.radioSmallSized)).setText(String.format(getString(R.string.downscale_option), "200"));

                    if(hasChecked == false){
                        ((RadioButton)fragmentView.findViewById(R.id.radioSmallSized)).setChecked(true);
                        hasChecked = true;
                    }
                }

                // FHD is tested last, so it is checked by default only if no earlier preset was.
                if(originalResolution.x == 1080){
                    fragmentView.findViewById(R.id.radioFhd).setVisibility(View.GONE);
                }
                else{

                    ((RadioButton)fragmentView.findViewById(R.id.radioFhd)).setText(String.format(getString(R.string.downscale_option), "1080"));

                    if(hasChecked == false){
                        ((RadioButton)fragmentView.findViewById(R.id.radioFhd)).setChecked(true);
                    }
                }


                // Reports at once without reading the radios or the size field, sending a point
                // with both coordinates at -2 and size 0, then dismisses.
                fragmentView.findViewById(R.id.overlaySourceTrim).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if(listener != null){

                            SerializablePoint trimSettings = new SerializablePoint(-2, -2);
                            listener.onResolutionSelected(trimSettings, 0);
                        }

                        ResizeDialog.this.dismiss();
                    }
                });
            }

        }else{
            // With resolution disabled the save handler leaves resolution null, so these controls
            // are only hidden here.
            fragmentView.findViewById(R.id.overlaySourceResolution).setVisibility(View.GONE);
            fragmentView.findViewById(R.id.groupResolution).setVisibility(View.GONE);
            fragmentView.findViewById(R.id.overlaySourceTrim).setVisibility(View.GONE);
        }

        fragmentView.findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Stays null when resolution is not allowed, when the source resolution is unknown
                // or when the source resolution radio is checked.
                SerializablePoint resolution = null;
                if(getArguments().getBoolean("canSpecifyResolution")) {

                    SerializablePoint originalResolution = (SerializablePoint) getArguments().getSerializable("originalResolution");
                    // Views are found through the root view because v is the save button, not the
                    // dialog layout.
                    if (originalResolution != null && ((RadioButton) v.getRootView().findViewById(R.id.radioSourceResolution)).isChecked() == false) {

                        resolution = new SerializablePoint();
                        // Source height over width in floating point; for a 1920x1080 source this
                        // is 0.5625.
                        float ratio =  (float) (originalResolution.y * 1. / originalResolution.x);

                        // Tested in a fixed order; if none of these five is checked, x and y keep
                        // whatever SerializablePoint() sets.
                        if(((RadioButton)v.getRootView().findViewById(R.id.radioFhd)).isChecked()){
                            resolution.x = 1080;
                            resolution.y = (int)(ratio * 1080 );
                        }
                        else if(((RadioButton)v.getRootView().findViewById(R.id.radioHd)).isChecked()){
                            resolution.x = 720;
                            // The scaled height is truncated to int: with ratio 0.5625 and 720
                            // chosen, 0.5625 * 720 gives 405.
                            resolution.y = (int)(ratio * 720);
                        }
                        else if(((RadioButton)v.getRootView().findViewById(R.id.radioBigSd)).isChecked()){
                            resolution.x = 640;
                            resolution.y = (int)(ratio * 640);
                        }
                        else if(((RadioButton)v.getRootView().findViewById(R.id.radioMidSized)).isChecked()){
                            resolution.x = 400;
                            resolution.y = (int)(ratio * 400);
                        }
                        else if(((RadioButton)v.getRootView().findViewById(R.id.radioSmallSized)).isChecked()){
                            resolution.x = 200;
                            resolution.y = (int)(ratio * 200);
                        }

                        // Round both dimensions down to even values
                        if(resolution.x % 2 != 0){
                            resolution.x = resolution.x - 1;
                        }
                        if(resolution.y % 2 != 0){
                            resolution.y = resolution.y - 1;
                        }
                    }
                }

                // Zero is what reaches the listener when size is disabled, the field is empty, or
                // the text does not parse.
                float size = 0;
                if(getArguments().getBoolean("canSpecifySize")){

                    String sizeStr = ((EditText)v.getRootView().findViewById(R.id.editSize)).getText().toString().trim();
                    if(sizeStr.length() > 0){

                        try{
                            ((EditText)v.getRootView().findViewById(R.id.editSize)).setError(null);
                            if(listener != null) {
                                // The typed number is scaled by 7812.5; an input of 2 yields
                                // 15625. It is computed only when a listener exists, because the
                                // call below is the only reader of size.
                                size = (float) (Float.parseFloat(sizeStr) * 7812.5);
                            }

                            AppUtils.hideKeyboard(v.getContext(), v.getRootView().findViewById(R.id.editSize));
                        }
                        catch(NumberFormatException e){
                           // A non-numeric entry leaves size at 0 and skips hiding the keyboard;
                           // the dialog still reports and closes.
                           ;
                        }
                    }
                }

                if(listener != null){
                    // resolution may be null and size 0 in the same call, which together report
                    // that neither was chosen.
                    listener.onResolutionSelected(resolution, size);
                }

                // Closes after every save, whether or not the size text parsed.
                ResizeDialog.this.dismiss();
            }
        });

    }
}
