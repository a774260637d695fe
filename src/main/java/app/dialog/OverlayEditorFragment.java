/*
 * A dialog that edits one overlay item's timing, audio volume, layering and scroll movement.
 * newInstance puts the model and the maximum volume into the arguments and keeps the callback in a
 * field. onCreateView inflates the layout, and initViews fills the controls from the model, hiding
 * those that do not apply to its mediaType value. View tags set to "selected" or "unselected" hold
 * the layering and direction choices, and onClick changes them. On save, submitDuration parses the
 * typed times and checks them against the total duration, then saveMovement writes the movement
 * back into the model before the callback is told and the dialog closes.
 */
package app.dialog;

import app.callback.CropCallback;
import app.util.MediaHelper;
import app.util.AppUtils;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.briderio.overlayvideoimage.R;
import com.briderio.overlayvideoimage.models.FilterDuration;
import com.briderio.overlayvideoimage.models.gallery.VisualMediaModel;
import com.briderio.overlayvideoimage.models.overlay.AudioOverlayFilterModel;
import com.briderio.overlayvideoimage.models.overlay.OverlayFilterModel;
import com.briderio.overlayvideoimage.models.overlay.OverlayMovementModel;
import com.briderio.overlayvideoimage.models.overlay.VideoOverlayFilterModel;

import java.util.concurrent.TimeUnit;

public class OverlayEditorFragment extends DialogFragment implements View.OnClickListener {
    /**
     * Gets the saved settings from submitDuration; when it is null, a save passes nothing on but
     * the dialog still closes.
     */
    private CropCallback listener;
    /**
     * Loads a new Animation from the resource for each call, so every arrow has its own instance
     * and its own AnimationRepeater. The duration is in milliseconds.
     */
    private void startIconAnimation(ImageView iconView, int animationId, long duration) {
        final Animation animation = AnimationUtils.loadAnimation(iconView.getContext(), animationId);

        animation.setDuration(duration);
        // The repeater must be attached before the animation starts, or the first end would not
        // trigger the 500 ms restart.
        animation.setAnimationListener(new AnimationRepeater(iconView, animation));
        iconView.startAnimation(animation);
    }

    private void initViews(View root) {
        View cancelView = root.findViewById(R.id.cancelButton);
        cancelView.setOnClickListener(this);

        View saveButton = root.findViewById(R.id.saveButton);
        saveButton.setOnClickListener(this);

        // The same key as newInstance and submitDuration; a null model skips all of the setup
        // below and leaves the layout's defaults.
        OverlayFilterModel overlayFilterModel = (OverlayFilterModel) getArguments().getSerializable("IntentData_Overlay_Editor");
        if (overlayFilterModel !=null) {
            FilterDuration stickerDuration = overlayFilterModel.duration;
            // Splits the start time in milliseconds into hours, minutes and seconds, with the
            // remainder as a fraction of a second. For example, 3723500 ms gives 1 h, leaving
            // 123500; then 2 min, leaving 3500; then 3 s, leaving 500, so millis is 0.5 and the
            // seconds field reads "3.5".
            long duration=  stickerDuration.StartTime;
            TimeUnit timeUnit = TimeUnit.MILLISECONDS;
            long hours = timeUnit.toHours(duration);
            duration = duration - TimeUnit.HOURS.toMillis(hours);
            long minutes = timeUnit.toMinutes(duration);
            duration = duration - TimeUnit.MINUTES.toMillis(minutes);
            long seconds = timeUnit.toSeconds(duration);
            duration = duration - TimeUnit.SECONDS.toMillis(seconds);
            // When the remainder is zero, the seconds field still shows a float such as "3.0";
            // submitDuration splits on the dot to read it back.
            float millis = 0;
            if(duration > 0)
            {
                millis = (float) (duration * 1.0 /1000);
            }

            ((EditText)root.findViewById(R.id.filtersStartHour)).setText(String.valueOf(hours));
            ((EditText)root.findViewById(R.id.filtersStartMin)).setText(String.valueOf(minutes));
            ((EditText)root.findViewById(R.id.filtersStartSec)).setText(String.valueOf(seconds + millis));

            // Only a video model flagged as muted sets this. It later checks the mute box and
            // forces the volume bar to zero.
            boolean muted= false;
            if(overlayFilterModel instanceof VideoOverlayFilterModel){
                VideoOverlayFilterModel videoModel = (VideoOverlayFilterModel) overlayFilterModel;

                if(videoModel.muted){
                    muted = true;
                }
            }
            // Content that reports no audio loses the mute and volume controls here, whatever its
            // mediaType.
            if(overlayFilterModel.content instanceof VisualMediaModel){
                if(!((VisualMediaModel)overlayFilterModel.content).hasAudio) {
                    root.findViewById(R.id.muteAudio).setVisibility(View.GONE);
                    root.findViewById(R.id.audioVolumeLayout).setVisibility(View.GONE);
                }
            }

            // Media types 86 and 89 go to the else branch: no audio controls, and an end time only
            // when the total duration is positive. Every other type gets the layering, volume and
            // trim handling below.
            if (overlayFilterModel.mediaType != 86 && overlayFilterModel.mediaType != 89) {

                // Hiding both layering buttons here also skips their highlight and click setup at
                // the visibility check further down. It also makes submitDuration leave both
                // template flags false.
                if (overlayFilterModel.mediaType == 90) {
                    root.findViewById(R.id.shapUpDown).setVisibility(View.GONE);
                    root.findViewById(R.id.shapOntop).setVisibility(View.GONE);
                }

                // For type 85, the start label and the title switch to the trim wording, the
                // end-time fields are shown and filled by showDuration, and the fit-on-screen
                // controls are hidden. Every other type hides the whole row that holds the
                // end-time layout.
                if (overlayFilterModel.mediaType == 85) {
                    root.findViewById(R.id.muteAudio).setVisibility(View.GONE);
                    TextView tv = root.findViewById(R.id.stickerStart);
                    tv.setText(getString(R.string.trim_start_stop));
                    root.findViewById(R.id.stickerDuration).setVisibility(View.VISIBLE);
                    root.findViewById(R.id.bitmpaFitOnScreenCheck).setVisibility(View.GONE);
                    root.findViewById(R.id.fitOnScreenLayout).setVisibility(View.GONE);

                    TextView configTitle = root.findViewById(R.id.stickerConfigtxt);
                    configTitle.setText(getString(R.string.trim_conf));
                    showDuration(root,overlayFilterModel, stickerDuration);
                }else {
                    ((LinearLayout) root.findViewById(R.id.stickerDurationlayout).getParent()).setVisibility(View.GONE);
                }

                // A maximum of zero or less hides the volume layout instead of setting up the bar.
                int maxVolume = getArguments().getInt("maximumVolume");
                if(maxVolume>0)
                {
                    // Stays 0 for a model that is neither a video nor an audio model, which then
                    // counts as unset below.
                    int volume = 0;
                    if(overlayFilterModel instanceof VideoOverlayFilterModel){
                        volume = ((VideoOverlayFilterModel)overlayFilterModel).volume;
                    }else if(overlayFilterModel instanceof AudioOverlayFilterModel){
                        volume = ((AudioOverlayFilterModel)overlayFilterModel).volume;
                    }
                    // the seek bar is centred on the player's maximum volume
                    ((SeekBar) root.findViewById(R.id.audioVolume)).setMax(maxVolume*2);

                    // A stored 0 on an item that is not muted counts as unset, so the thumb starts
                    // at the midpoint. For example, a maximum of 100 gives a range of 0..200 with
                    // progress 100. submitDuration maps that midpoint back to 0.
                    if(volume == 0 && !muted){
                        ((SeekBar)root.findViewById(R.id.audioVolume)).setProgress(maxVolume);
                    }else
                    {
                        ((SeekBar)root.findViewById(R.id.audioVolume)).setProgress(volume);
                    }

                    ((SeekBar)root.findViewById(R.id.audioVolume)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                            // Only drags by the user update the icon and the mute box; the
                            // setProgress calls made during setup do not. getView() stays null
                            // until onCreateView returns the root, hence the check.
                            if (fromUser) {
                                if (getView() != null) {
                                    Drawable icon = null;
                                    // Progress 0 shows the mute icon and checks the mute box; any
                                    // other value shows the volume icon and unchecks it.
                                    if (progress == 0)
                                        icon = getResources().getDrawable(R.drawable.mute_audio_icon);
                                    else
                                        icon = getResources().getDrawable(R.drawable.vol_up_icon);
                                    ((ImageView) getView().findViewById(R.id.volUpIcon)).setImageDrawable(icon);
                                    ((CheckBox) getView().findViewById(R.id.muteAudio)).setChecked(progress == 0);
                                }

                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {

                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {

                        }
                    });

                    // Type 85 is read as an AudioOverlayFilterModel here. Its repeat flag checks
                    // the continue box, and a checked box disables the end-time fields, since no
                    // fixed end is needed.
                    if(overlayFilterModel.mediaType == 85) {
                        boolean repeat = ((AudioOverlayFilterModel)overlayFilterModel).repeat;
                        ((CheckBox)root.findViewById(R.id.continueMedia)).setChecked(repeat);
                        AppUtils.setViewTreeEnabled(!repeat, root.findViewById(R.id.stickerDurationlayout));
                        ((CheckBox)root.findViewById(R.id.continueMedia)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                                if (getView() != null) {
                                    AppUtils.setViewTreeEnabled(!isChecked, getView().findViewById(R.id.stickerDurationlayout));
                                }
                            }
                        });
                        // This runs after the repeat setting, so at first the end-time fields are
                        // enabled only when the content is longer than 5000 ms, whatever the
                        // repeat flag. Later taps on the box switch them by the box alone.
                        AppUtils.setViewTreeEnabled(overlayFilterModel.content.getDuration() > 5000L, root.findViewById(R.id.stickerDurationlayout));
                    }
                }else
                {
                    root.findViewById(R.id.audioVolumeLayout).setVisibility(View.GONE);
                }
            }
            else
            {
                // For types 86 and 89, with no positive total duration the start and end rows are
                // removed. The title is made INVISIBLE so it still keeps its space in the layout.
                root.findViewById(R.id.muteAudio).setVisibility(View.GONE);
                root.findViewById(R.id.audioVolumeLayout).setVisibility(View.GONE);
                if (overlayFilterModel.totalDuration > 0) {
                    TextView tv = root.findViewById(R.id.stickerConfigtxt);
                    tv.setText(getString(R.string.sticker_conf));
                    showDuration(root,overlayFilterModel, stickerDuration);
                }else {
                    root.findViewById(R.id.from_layout).setVisibility(View.GONE);
                    root.findViewById(R.id.to_layout).setVisibility(View.GONE);
                    root.findViewById(R.id.stickerConfigtxt).setVisibility(View.INVISIBLE);
                }
            }


            // Gray with the tag "selected" mirrors the model's flags, and onClick switches each
            // button on its own, so both can be selected at once.
            if(root.findViewById(R.id.shapUpDown).getVisibility()==View.VISIBLE) {
                if (overlayFilterModel.aboveTemplate) {
                    root.findViewById(R.id.shapOntop).setBackgroundColor(Color.GRAY);
                    root.findViewById(R.id.shapOntop).setTag("selected");
                }


                if (overlayFilterModel.belowTemplate) {
                    root.findViewById(R.id.shapUpDown).setBackgroundColor(Color.GRAY);
                    root.findViewById(R.id.shapUpDown).setTag("selected");
                }

                {
                    root.findViewById(R.id.shapOntop).setOnClickListener(this);
                    root.findViewById(R.id.shapUpDown).setOnClickListener(this);
                }
            }

            ((CheckBox)root.findViewById(R.id.muteAudio)).setChecked(muted);

            if(muted){
                ((SeekBar)root.findViewById(R.id.audioVolume)).setProgress(0);
                Drawable icon = getResources().getDrawable(R.drawable.mute_audio_icon);
                ((ImageView)root.findViewById(R.id.volUpIcon)).setImageDrawable(icon);
            }

            ((CheckBox)root.findViewById(R.id.bitmpaFitOnScreenCheck)).setChecked(!overlayFilterModel.fitOnScreenDisabled);

            // A speed of 0 leaves the bar at the layout's own default.
            if(overlayFilterModel.speed != 0)
            {
                ((SeekBar) root.findViewById(R.id.filterProgress)).setProgress(overlayFilterModel.speed);
            }


            // Movement controls exist only for items with a total duration that are not audio
            // models; every other item hides the format section entirely.
            if(overlayFilterModel.totalDuration != 0  && !(overlayFilterModel instanceof AudioOverlayFilterModel))
            {
                // Each arrow loops its own animation lasting ScrollModes.limit milliseconds, and
                // all four arrows plus "none" go to the fallback branch of onClick.
                ImageView leftArrow = root.findViewById(R.id.leftarrow);
                startIconAnimation(leftArrow, R.anim.arrow_horizontal, MediaHelper.ScrollModes.limit);
                leftArrow.setOnClickListener(this);
                ImageView rightArrow = root.findViewById(R.id.rightarrow);
                startIconAnimation(rightArrow, R.anim.arrow_horizontal_vertical, MediaHelper.ScrollModes.limit);
                rightArrow.setOnClickListener(this);
                ImageView downArrow = root.findViewById(R.id.downarrow);
                startIconAnimation(downArrow, R.anim.arrow_horizontal_top_down, MediaHelper.ScrollModes.limit);
                downArrow.setOnClickListener(this);
                ImageView upArrow = root.findViewById(R.id.uparrow);
                startIconAnimation(upArrow, R.anim.arrow_horizontal_vertical_top_up, MediaHelper.ScrollModes.limit);
                upArrow.setOnClickListener(this);
                root.findViewById(R.id.none).setOnClickListener(this);

                OverlayMovementModel scrollModel = overlayFilterModel.movement;
                // Highlights the arrow whose mode string equals the stored scrollMode. A missing
                // movement, or the none mode, highlights "none" instead.
                if (scrollModel != null && !scrollModel.scrollMode.equals(MediaHelper.ScrollModes.none)) {

                    if (overlayFilterModel.movement.scrollMode.equals(MediaHelper.ScrollModes.bottomToTop)) {
                        upArrow.setBackgroundResource(R.drawable.shape_border_light);
                        upArrow.setTag("selected");

                    } else if (overlayFilterModel.movement.scrollMode.equals(MediaHelper.ScrollModes.topToBottom)) {
                        downArrow.setBackgroundResource(R.drawable.shape_border_light);
                        downArrow.setTag("selected");

                    } else if (overlayFilterModel.movement.scrollMode.equals(MediaHelper.ScrollModes.leftToRight)) {
                        leftArrow.setBackgroundResource(R.drawable.shape_border_light);
                        leftArrow.setTag("selected");

                    } else if (overlayFilterModel.movement.scrollMode.equals(MediaHelper.ScrollModes.rightToLeft)) { rightArrow.setBackgroundResource(R.drawable.shape_border_light);
                        rightArrow.setTag("selected");
                    }

                    // The speed row is shown only while a direction is chosen; onClick hides it
                    // again when "none" is picked.
                    root.findViewById(R.id.continueMediaLayout).setVisibility(View.VISIBLE);

                    // Writes the movement duration as seconds with three-digit milliseconds. For
                    // example, 2500 ms gives 2 s and a remainder of 500, so "2.500"; 2050 ms gives
                    // "2.050". The duration variable is reused for the remainder.
                    long movementSeconds = timeUnit.toSeconds(overlayFilterModel.movement.getDuration());
                    duration = (overlayFilterModel.movement.getDuration() - TimeUnit.SECONDS.toMillis(movementSeconds));

                    ((TextView)root.findViewById(R.id.speedDuration)).setText(String.format(AppUtils.getUsLocale(), "%d.%03d", movementSeconds, duration));
                }
                else
                {
                    root.findViewById(R.id.none).setBackgroundResource(R.drawable.shape_border_light);
                    root.findViewById(R.id.none).setTag("selected");
                }
            }

            else
                root.findViewById(R.id.slectformat).setVisibility(View.GONE);

        }

    }

    /**
     * The volume parameter is the maximum volume: it sets the seek bar range to twice its value
     * and its midpoint as the neutral setting. The model goes in under the key that initViews and
     * submitDuration both read.
     */
    public static OverlayEditorFragment newInstance(OverlayFilterModel overlayFilterModel,int volume, CropCallback listener) {
        OverlayEditorFragment fragment = new OverlayEditorFragment();
        // The listener is kept in this field, not in the arguments, so a dialog that the system
        // rebuilds without it closes in onCreateView.
        fragment.listener = listener;
        Bundle args = new Bundle();
        args.putSerializable("IntentData_Overlay_Editor", overlayFilterModel);
        args.putInt("maximumVolume", volume);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Parses and checks the typed times, then saves and closes. When a check fails, a message is
     * shown in txtstickerstarttime and the dialog stays open for a fix.
     */
    private void submitDuration(View root)
    {
        if(root == null)
            return;
        String fromhour = ((EditText)root.findViewById(R.id.filtersStartHour)).getText().toString().trim();
        String fromHMin = ((EditText)root.findViewById(R.id.filtersStartMin)).getText().toString().trim();
        String fromSec = ((EditText)root.findViewById(R.id.filtersStartSec)).getText().toString().trim();

        String toHour = ((EditText)root.findViewById(R.id.stickerEndHOur)).getText().toString().trim();
        String toMin = ((EditText)root.findViewById(R.id.stickerEndMin)).getText().toString().trim();
        String toSec = ((EditText)root.findViewById(R.id.stickerEndSec)).getText().toString().trim();

        // A field that is blank or not a number counts as zero.
        long from_hour = 0;
        long from_min = 0;
        long from_sec = 0;
        long from_millsec = 0;

        if(AppUtils.isInteger(fromhour))
            from_hour = Integer.parseInt(fromhour);

        if(AppUtils.isInteger(fromHMin))
            from_min = Integer.parseInt(fromHMin);
        // The whole and fractional seconds are parsed apart. For example, "3.5" gives 3 s and
        // (long)(0.5 * 1000) = 500 ms, and ".5" gives 0 s and 500 ms. "3." splits into one part
        // and goes to the else branch as 3 s.
        if(AppUtils.isDecimal(fromSec)) {
            if (fromSec.split("\\.").length > 1) {
                String[] secsplit = fromSec.split("\\.");
                if (secsplit[0].length() > 0)
                    from_sec = Integer.parseInt(secsplit[0]);
                if (secsplit[1].length() > 0)
                    from_millsec = (long) (Float.parseFloat("." + secsplit[1]) * 1000);
            } else {
                from_sec = (long) Float.parseFloat(fromSec);
            }

        }

        // For example, 0 h, 1 min and "3.5" s give 60000 + 3000 + 500 = 63500 ms.
        long from = TimeUnit.HOURS.toMillis(from_hour) +  TimeUnit.MINUTES.toMillis(from_min) + TimeUnit.SECONDS.toMillis(from_sec) + (from_millsec);


        int speed = ((SeekBar)root.findViewById(R.id.filterProgress)).getProgress();
        boolean aboveTemplate = false;
        boolean belowTemplate = false;
        // The template flags are read only while the buttons are shown; otherwise both stay false.
        if (root.findViewById(R.id.shapUpDown).getVisibility() == View.VISIBLE)
        {
            aboveTemplate = root.findViewById(R.id.shapOntop).getTag().equals("selected");
            belowTemplate = root.findViewById(R.id.shapUpDown).getTag().equals("selected");
        }

        OverlayFilterModel overlayFilterModel = (OverlayFilterModel) getArguments().getSerializable("IntentData_Overlay_Editor");
        long totalDuration = overlayFilterModel.totalDuration;
        // A total under one second counts as no total, which turns off every upper-bound check
        // below.
        if(totalDuration < 1000)
            totalDuration = 0;

        // For types 87 and 85, only the start is checked and the end follows from it. A start past
        // a positive total shows the exceeded-duration warning with the total formatted.
        if (overlayFilterModel.mediaType == 87 || overlayFilterModel.mediaType == 85) {
            if (totalDuration > 0 && from > totalDuration) {
                root.findViewById(R.id.txtstickerstarttime).setVisibility(View.VISIBLE);
                ((TextView) root.findViewById(R.id.txtstickerstarttime)).setText(String.format(AppUtils.getUsLocale(), getString(R.string.sticker_exceededDurationWarning), AppUtils.formatDuration(totalDuration)));
            } else {
                // the end follows from the start and the media's own length
                long mediaDuration = overlayFilterModel.content.getDuration();
                // The end is the start plus the content length, capped at the total. With a total
                // of 10000, a start of 4000 and content of 8000, the sum 12000 is capped to 10000;
                // content of 3000 gives 7000.
                if (totalDuration > 0 && ((from + mediaDuration) >= totalDuration))
                    mediaDuration = totalDuration;
                else
                    mediaDuration = from + mediaDuration;



                if (listener != null) {
                    boolean duplicate = false;
                    boolean muteaudio = false;
                    // For type 87, "duplicate" is the fit-on-screen box and the mute box is read.
                    // For type 85, "duplicate" is the continue box and mute stays false.
                    if (overlayFilterModel.mediaType == 87) {
                        duplicate = ((CheckBox)root.findViewById(R.id.bitmpaFitOnScreenCheck)).isChecked();
                        muteaudio = ((CheckBox)root.findViewById(R.id.muteAudio)).isChecked();
                    }else {
                        duplicate = ((CheckBox)root.findViewById(R.id.continueMedia)).isChecked();
                    }

                    int volume = ((SeekBar) root.findViewById(R.id.audioVolume)).getProgress();
                    // The midpoint, which is getMax() / 2 in integer division, is sent as 0, the
                    // same value initViews treats as unset. For example, a range of 0..200 with
                    // progress 100 sends 0.
                    if (volume == (((SeekBar) root.findViewById(R.id.audioVolume)).getMax() / 2))
                        volume = 0;

                    // This must run before the callback, because saveMovement may create or
                    // replace the movement that the callback receives.
                    saveMovement(root,from,overlayFilterModel);
                    // the template places are the model's; the sticker's last two slots are its flips
                    overlayFilterModel.belowTemplate = belowTemplate;
                    overlayFilterModel.aboveTemplate = aboveTemplate;
                    listener.onSettingsSaved(from, mediaDuration, duplicate, muteaudio, speed, volume,overlayFilterModel.movement, overlayFilterModel.flipVertical, overlayFilterModel.flipHorizontal);
                    // Closes the soft keyboard for whichever field still has focus before the
                    // dialog goes away.
                    AppUtils.hideKeyboard(root.getContext(), root.findFocus());
                }
                dismiss();
            }

        } else {
            // The other media types take a typed end time, parsed the same way as the start.
            long to_hour = 0;
            long to_min = 0;
            long to_sec = 0;
            long to_millsec = 0;

            if (AppUtils.isInteger(toHour))
                to_hour = Integer.parseInt(toHour);

            if (AppUtils.isInteger(toMin))
                to_min = Integer.parseInt(toMin);
            if (AppUtils.isDecimal(toSec)) {
                if (toSec.split("\\.").length > 1) {
                    String[] secsplit = toSec.split("\\.");
                    if (secsplit[0].length() > 0)
                        to_sec = Integer.parseInt(secsplit[0]);
                    if (secsplit[1].length() > 0)
                        to_millsec = (long) (Float.parseFloat("." + secsplit[1]) * 1000);
                } else {
                    to_sec = (long) Float.parseFloat(toSec);
                }

            }

            long to = TimeUnit.HOURS.toMillis(to_hour) + TimeUnit.MINUTES.toMillis(to_min) + TimeUnit.SECONDS.toMillis(to_sec) + (to_millsec);

            // an end within half a second of the total duration snaps to it
            long endTime = 0;
            // For example, with a total of 10000, an end of 9700 is 300 away and snaps to 10000.
            // With a total of 0, any end under 500 ms snaps to 0.
            if (Math.abs(to - totalDuration) < 500)
                endTime = totalDuration;
            else
                endTime = to;

            // A start after the end is flagged only while the start lies inside the total. With a
            // total of 0, the last test cannot pass for a start of 0 or more. For example, a total
            // of 10000, a start of 5000 and an end of 3000 show the field-validation message.
            if (from > endTime && (totalDuration == 0 || endTime < totalDuration) && from < totalDuration){
                root.findViewById(R.id.txtstickerstarttime).setVisibility(View.VISIBLE);
                ((TextView) root.findViewById(R.id.txtstickerstarttime)).setText(R.string.sticker_fieldsvalidation);
            } else if (endTime > totalDuration && totalDuration > 0 || from > totalDuration && totalDuration > 0) {
                root.findViewById(R.id.txtstickerstarttime).setVisibility(View.VISIBLE);
                ((TextView) root.findViewById(R.id.txtstickerstarttime)).setText(String.format(AppUtils.getUsLocale(),getString(R.string.sticker_exceededDurationWarning), AppUtils.formatDuration(totalDuration)));

            } else {

                if (listener != null) {

                    boolean duplicate = ((CheckBox)root.findViewById(R.id.bitmpaFitOnScreenCheck)).isChecked();
                    boolean muteaudio = false;

                    if(overlayFilterModel.mediaType == 87) {
                        muteaudio = ((CheckBox)root.findViewById(R.id.muteAudio)).isChecked();
                    }

                    saveMovement(root,from,overlayFilterModel);

                    // the template places are the model's; the sticker's last two slots are its flips
                    overlayFilterModel.belowTemplate = belowTemplate;
                    overlayFilterModel.aboveTemplate = aboveTemplate;
                    // This branch always sends a volume of 0, and the end is the snapped typed end
                    // rather than one derived from the content.
                    listener.onSettingsSaved(from, endTime, duplicate, muteaudio, speed, 0, overlayFilterModel.movement, overlayFilterModel.flipVertical, overlayFilterModel.flipHorizontal);
                    AppUtils.hideKeyboard(root.getContext(), root.findFocus());
                }
                dismiss();
            }


        }


    }

    /**
     * Reads the direction from the tags in a fixed order (left, right, down, up, none), and the
     * first one selected wins. With none selected, the mode stays null and the model is not
     * changed.
     */
    private void saveMovement(View root,long start, OverlayFilterModel overlayFilterModel){
        if(overlayFilterModel.totalDuration > 0  && !(overlayFilterModel instanceof AudioOverlayFilterModel)) {

            String mode = null;
            if(root.findViewById(R.id.leftarrow).getTag().equals("selected"))
            {
                mode = MediaHelper.ScrollModes.leftToRight;
            }else if(root.findViewById(R.id.rightarrow).getTag().equals("selected"))
            {
                mode = MediaHelper.ScrollModes.rightToLeft;
            }else if(root.findViewById(R.id.downarrow).getTag().equals("selected"))
            {
                mode = MediaHelper.ScrollModes.topToBottom;
            }else if(root.findViewById(R.id.uparrow).getTag().equals("selected"))
            {
                mode = MediaHelper.ScrollModes.bottomToTop;
            }else if(root.findViewById(R.id.none).getTag().equals("selected"))
            {
                mode = MediaHelper.ScrollModes.none;
            }

            if(mode != null)
            {
                // ScrollModes.limit is kept when the text is blank or cannot be parsed. Otherwise
                // the text is read as seconds, so "2.500" becomes 2500 ms.
                long movementDuration = MediaHelper.ScrollModes.limit;
                String template_movementDuration = ((TextView) root.findViewById(R.id.speedDuration)).getText().toString().trim();
                try {
                    if (template_movementDuration.length() > 0)
                        movementDuration = (long) (Float.parseFloat(template_movementDuration) * 1000);
                } catch (Exception ex){
                    AppUtils.logError("Error while getting movement duration in settings screen:" + ex);
                }

                // A new movement is made only for a real direction. An existing movement is
                // updated even to none, and its start is moved to the saved start time.
                if (overlayFilterModel.movement == null) {
                    if(!mode.equals(MediaHelper.ScrollModes.none))
                        overlayFilterModel.movement = new OverlayMovementModel(mode, start, movementDuration);
                }
                else {
                    overlayFilterModel.movement.scrollMode = mode;
                    overlayFilterModel.movement.startTime = start;
                    overlayFilterModel.movement.setDuration(movementDuration);
                }
            }
        }
    }


    /**
     * The end comes from the filter's EndTime, falling back to the model's total when that is 0,
     * and is split the same way as the start. For example, 90000 ms gives 0 h, 1 min and "30.0".
     */
    private void showDuration(View root,OverlayFilterModel overlayFilterModel, FilterDuration stickerDuration) {

        long totalDuration = stickerDuration.EndTime;
        if (totalDuration == 0)
            totalDuration = overlayFilterModel.totalDuration;

        TimeUnit timeUnit = TimeUnit.MILLISECONDS;
        long fhours = timeUnit.toHours(totalDuration);
        totalDuration = totalDuration - TimeUnit.HOURS.toMillis(fhours);
        long fminutes = timeUnit.toMinutes(totalDuration);
        totalDuration = totalDuration - TimeUnit.MINUTES.toMillis(fminutes);
        long fseconds = timeUnit.toSeconds(totalDuration);
        totalDuration = totalDuration - TimeUnit.SECONDS.toMillis(fseconds);
        float fmillis = 0;
        if (totalDuration > 0) {
            fmillis = (float) (totalDuration * 1.0 / 1000);
        }

        ((EditText) root.findViewById(R.id.stickerEndHOur)).setText(String.valueOf(fhours));
        ((EditText) root.findViewById(R.id.stickerEndMin)).setText(String.valueOf(fminutes));
        ((EditText) root.findViewById(R.id.stickerEndSec)).setText(String.valueOf(fseconds + fmillis));
    }

    @Override
    public void onClick(View v) {


        if(v.getId()==R.id.saveButton){
            // submitDuration looks up every field by id from the window's root view, not from the
            // clicked button.
            submitDuration(v.getRootView());

        }else if (v.getId() == R.id.cancelButton){
            dismiss();
        }else if(v.getId()==R.id.shapOntop || v.getId()==R.id.shapUpDown) {

            // Each layering button switches on its own, between gray with "selected" and white
            // with "unselected".
            if (v.getTag().equals("selected")) {
                v.setTag("unselected");
                v.setBackgroundColor(Color.WHITE);
            } else {
                v.setTag("selected");
                v.setBackgroundColor(Color.GRAY);
            }
        }else {
            // Any other click is a direction arrow or "none". Their parent layout also holds the
            // speed row. Only the first selected choice found is cleared, and then the clicked
            // view becomes the selected one.
            View parent = (LinearLayout)v.getParent();
            if(parent.findViewById(R.id.leftarrow).getTag().equals("selected"))
            {
                parent.findViewById(R.id.leftarrow).setBackgroundResource(0);
                parent.findViewById(R.id.leftarrow).setTag("unselected");
            }else if(parent.findViewById(R.id.rightarrow).getTag().equals("selected"))
            {
                parent.findViewById(R.id.rightarrow).setBackgroundResource(0);
                parent.findViewById(R.id.rightarrow).setTag("unselected");
            }else if(parent.findViewById(R.id.downarrow).getTag().equals("selected"))
            {
                parent.findViewById(R.id.downarrow).setBackgroundResource(0);
                parent.findViewById(R.id.downarrow).setTag("unselected");
            }else if(parent.findViewById(R.id.uparrow).getTag().equals("selected"))
            {
                parent.findViewById(R.id.uparrow).setBackgroundResource(0);
                parent.findViewById(R.id.uparrow).setTag("unselected");
            }else if(parent.findViewById(R.id.none).getTag().equals("selected"))
            {
                parent.findViewById(R.id.none).setBackgroundResource(0);
                parent.findViewById(R.id.none).setTag("unselected");
            }

            v.setBackgroundResource(R.drawable.shape_border_light);
            v.setTag("selected");
            if(v.getId()==R.id.none)
            {
                // Choosing "none" hides the speed row, and saveMovement then stores the none mode.
                parent.findViewById(R.id.continueMediaLayout).setVisibility(View.GONE);

            }else
            {
                parent.findViewById(R.id.continueMediaLayout).setVisibility(View.VISIBLE);


                TimeUnit timeUnit = TimeUnit.MILLISECONDS;
                // Picking a direction resets the speed text to whole seconds of ScrollModes.limit
                // followed by ".0", so any part of the limit under a second is dropped.
                long seconds = timeUnit.toSeconds(MediaHelper.ScrollModes.limit);

                ((TextView)parent.findViewById(R.id.speedDuration)).setText(String.format(AppUtils.getUsLocale(), "%d.%d", seconds, 0));
            }

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A dialog that the system rebuilt, as on a turn, has lost its sticker, so it closes
        // instead of saving to nothing.
        if (listener == null) dismiss();
        // initViews runs on the inflated root before it is returned, so getView() is still null
        // while it runs. This is why the listeners it sets check getView() first.
        View root =  inflater.inflate(R.layout.activity_crop, container, false);
        initViews(root);
        return root;
    }
}
