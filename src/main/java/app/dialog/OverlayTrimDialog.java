/*
 * Lets the user pick a trim range, as start and end milliseconds, for an overlay's media, either
 * by typing into hour, minute and second fields or by dragging handles on a VideoTimelineView.
 * bindViews reads the OverlayFilterModel stored in the arguments, fills the fields and wires the
 * timeline, buttons and step buttons. Handle drags and step buttons change startTime and endTime
 * and rewrite the fields through updateTimeFields. The OK button zooms the timeline to the current
 * selection, kept in selectionStart and selectionLength, which every fraction-to-millisecond
 * mapping then uses, and Reset returns to the whole duration. Save parses the fields, checks them
 * against the content duration and hands the range to the CropCallback.
 */
package app.dialog;

import app.callback.CropCallback;
import app.util.AppUtils;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.briderio.overlayvideoimage.R;
import com.briderio.overlayvideoimage.components.VideoTimelineView;
import com.briderio.overlayvideoimage.models.overlay.OverlayFilterModel;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class OverlayTrimDialog extends DialogFragment {
    /**
     * Set only by newInstance; it is not in the arguments, so a dialog created any other way has a
     * null listener.
     */
    private CropCallback listener;
    /**
     * Absolute start, in milliseconds, of the zoomed timeline window; meaningful only while
     * selectionLength is non-zero.
     */
    private long selectionStart;
    /**
     * Current start and end of the chosen range, in absolute milliseconds of the content, kept in
     * step with the handles and the time fields.
     */
    private long startTime;
    private long endTime;
    /**
     * Content length in milliseconds, set in bindViews; stays 0 for the media type that has no
     * timeline.
     */
    private long duration;
    /**
     * Length of the zoomed window; 0 means the timeline shows the whole duration.
     */
    private long selectionLength = 0;

    /**
     * Maps a handle fraction in [0, 1] to absolute milliseconds within the visible window. With no
     * zoom and duration 60000, progress 0.25 gives 15000; zoomed to start 10000 and length 20000,
     * progress 0.5 gives 10000 + 10000 = 20000.
     */
    private long progressToMillis(float progress) {
        if (selectionLength == 0) {
            return Math.round(duration * progress);
        } else {
            return selectionStart + Math.round(selectionLength * progress);
        }
    }

    /**
     * The model goes into the arguments under the key that bindViews and applyTrimFromInputs read
     * back.
     */
    public static OverlayTrimDialog newInstance(OverlayFilterModel overlayModel, CropCallback listener) {
        OverlayTrimDialog dialog = new OverlayTrimDialog();
        dialog.listener = listener;

        Bundle argument = new Bundle();
        argument.putSerializable("IntentData_Overlay_Editor", overlayModel);
        dialog.setArguments(argument);

        return dialog;
    }

    /**
     * Parses the six time fields into milliseconds, checks them and either shows an error, keeping
     * the dialog open, or reports the range and dismisses.
     */
    private void applyTrimFromInputs(View overlayView) {
        if (overlayView != null) {
            String startHour = ((EditText) overlayView.findViewById(R.id.startHours)).getText().toString().trim();
            String startMinute = ((EditText) overlayView.findViewById(R.id.startMinutes)).getText().toString().trim();
            String startSecond = ((EditText) overlayView.findViewById(R.id.startSeconds)).getText().toString().trim();

            String endHour = ((EditText) overlayView.findViewById(R.id.endHours)).getText().toString().trim();
            String endMinute = ((EditText) overlayView.findViewById(R.id.endMinutes)).getText().toString().trim();
            String endSecond = ((EditText) overlayView.findViewById(R.id.endSeconds)).getText().toString().trim();

            // Reads the model from the arguments again instead of from a field.
            OverlayFilterModel overlayFilterModel = (OverlayFilterModel) getArguments().getSerializable("IntentData_Overlay_Editor");
            long audioDuration_Overlay = overlayFilterModel.totalDuration;
            long videoDuration = overlayFilterModel.content.getDuration();

            // the start time
            long trim_startHour = AppUtils.isInteger(startHour) ? Integer.parseInt(startHour) : 0;
            // A field that AppUtils.isInteger rejects counts as 0.
            long trim_startMinute = AppUtils.isInteger(startMinute) ? Integer.parseInt(startMinute) : 0;
            long trim_startSecond = 0;
            long trim_startMillisecond = 0;
            // When AppUtils.isDecimal accepts the seconds text, "12.5" splits into "12" and "5"
            // and gives 12 s plus 0.5 × 1000 = 500 ms; ".5" gives 0 s and 500 ms. "12." splits to
            // one part, since split drops the trailing empty string, and is parsed whole as 12.
            if (AppUtils.isDecimal(startSecond)) {
                if (startSecond.split("\\.").length > 1) {
                    String[] secondMs = startSecond.split("\\.");
                    trim_startSecond = secondMs[0].length() > 0 ? Integer.parseInt(secondMs[0]) : 0;
                    trim_startMillisecond = secondMs[1].length() > 0 ? (long) (Float.parseFloat("." + secondMs[1]) * 1000) : 0;
                } else {
                    trim_startSecond = (long) Float.parseFloat(startSecond);
                }
            }
            // The variable is reused to hold the total start in milliseconds: 1 h, 2 min, 3.5 s
            // gives 3600000 + 120000 + 3000 + 500 = 3723500.
            trim_startSecond = TimeUnit.HOURS.toMillis(trim_startHour) + TimeUnit.MINUTES.toMillis(trim_startMinute) + TimeUnit.SECONDS.toMillis(trim_startSecond) + trim_startMillisecond;

            // the end time
            long trim_endHour = AppUtils.isInteger(endHour) ? Integer.parseInt(endHour) : 0;
            long trim_endMinute = AppUtils.isInteger(endMinute) ? Integer.parseInt(endMinute) : 0;
            long trim_endSecond = 0;
            long trim_endMillisecond = 0;
            // Same parsing as for the start seconds.
            if (AppUtils.isDecimal(endSecond)) {
                if (endSecond.split("\\.").length > 1) {
                    String[] secondMs = endSecond.split("\\.");
                    trim_endSecond = secondMs[0].length() > 0 ? Integer.parseInt(secondMs[0]) : 0;
                    trim_endMillisecond = secondMs[1].length() > 0 ? (long) (Float.parseFloat("." + secondMs[1]) * 1000) : 0;
                } else {
                    trim_endSecond = (long) Float.parseFloat(endSecond);
                }
            }
            trim_endSecond = TimeUnit.HOURS.toMillis(trim_endHour) + TimeUnit.MINUTES.toMillis(trim_endMinute) + TimeUnit.SECONDS.toMillis(trim_endSecond) + trim_endMillisecond;

            // An end within half a second of the content length snaps to it, so the rounded tenths
            // shown in the fields still reach the true end.
            if (Math.abs(trim_endSecond - videoDuration) < 500) {
                trim_endSecond = videoDuration;
            }

            // Start after end only shows the warning text; nothing is reported and the dialog
            // stays open.
            if (trim_startSecond > trim_endSecond) {
                overlayView.findViewById(R.id.txtError).setVisibility(View.VISIBLE);
                ((TextView) overlayView.findViewById(R.id.txtError)).setText(R.string.AppMsg_Warning_StartEndTime);
            } else if (videoDuration > 0 && (trim_startSecond > videoDuration || trim_endSecond > videoDuration)) {
                overlayView.findViewById(R.id.txtError).setVisibility(View.VISIBLE);
                ((TextView) overlayView.findViewById(R.id.txtError)).setText(String.format(AppUtils.getUsLocale(), getString(R.string.AppMsg_Warning_TimeOverDuration), AppUtils.formatDuration(videoDuration)));
            } else if (audioDuration_Overlay > 0) {
                // Caps the span at the overlay time left after its own start offset. With
                // totalDuration 10000, StartTime 2000, start 1000 and end 12000, the span 11000 ≥
                // 8000, so end becomes 8000 + 1000 − 1 = 8999.
                if ((trim_endSecond - trim_startSecond) >= audioDuration_Overlay - overlayFilterModel.duration.StartTime) {
                    trim_endSecond = (audioDuration_Overlay - overlayFilterModel.duration.StartTime + trim_startSecond) - 1;
                }

                // Without a listener the range is dropped, but the dialog still dismisses.
                if (listener != null) {
                    listener.onTrimSelected(trim_startSecond, trim_endSecond);
                    AppUtils.hideKeyboard(overlayView.getContext(), overlayView.findFocus());
                }
                dismiss();
            } else {
                if (listener != null) {
                    listener.onTrimSelected(trim_startSecond, trim_endSecond);
                    AppUtils.hideKeyboard(overlayView.getContext(), overlayView.findFocus());
                }
                dismiss();
            }
        }
    }

    /**
     * One factory serves both Reset and OK; each listener tells them apart by the clicked view's
     * id.
     */
    private View.OnClickListener createActionListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                // Found through the root view, since the listener receives only the clicked
                // button.
                VideoTimelineView timelineView = clicked.getRootView().findViewById(R.id.timeLine);

                if (clicked.getId() == R.id.btnReset) {
                    // Reset leaves the zoom and selects the whole duration again, then hides
                    // itself and disables OK until a handle moves.
                    timelineView.setTrimRange(0L, duration, true);
                    selectionLength = 0;
                    selectionStart = 0;

                    clicked.setVisibility(View.GONE);
                    clicked.getRootView().findViewById(R.id.btnOK).setEnabled(false);

                    startTime = 0;
                    endTime = duration;
                    updateTimeFields();
                } else if (clicked.getId() == R.id.btnOK) {
                    // Disabled until a handle drag re-enables it, so one selection cannot be
                    // zoomed twice by repeated clicks.
                    clicked.setEnabled(false);
                    // Converts handle fractions to absolute milliseconds using the current window,
                    // as progressToMillis does. Zoomed to start 10000 and length 20000, handles at
                    // 0.25 and 0.75 give 15000 and 25000.
                    long progressSelection = selectionLength == 0 ? duration : selectionLength;
                    long start = Math.round(selectionStart + progressSelection * timelineView.getLeftProgress());
                    long end = Math.round(selectionStart + progressSelection * timelineView.getRightProgress());
                    // A zoom needs more than one second of range; shorter selections only raise a
                    // toast and leave the window unchanged.
                    if (end - start > 1000) {
                        if (clicked.getRootView().findViewById(R.id.btnReset).getVisibility() == View.GONE) {
                            clicked.getRootView().findViewById(R.id.btnReset).setVisibility(View.VISIBLE);
                        }
                        // The new window becomes the reference for all later fraction conversions,
                        // so these two fields must change together with setTrimRange.
                        selectionLength = end - start;
                        selectionStart = start;
                        timelineView.setTrimRange(start, end, true);
                    } else {
                        AppUtils.showToastWithCancel(getString(R.string.Msg_VideoSegment), 2, 1);
                    }
                }
            }
        };
    }

    /**
     * Splits startTime and endTime into hours, minutes, seconds and tenths and writes them into
     * the fields. The remainder is divided by 100 and truncated, so 250 ms shows as "05.2" for
     * five seconds, and under 100 ms shows as ".0".
     */
    private void updateTimeFields() {
        // Does nothing before the view exists or after it is gone, since delegate callbacks may
        // arrive then.
        if (getView() != null) {
            View overlayView = getView();
            long tmpTime = startTime;
            long trim_startHour = TimeUnit.MILLISECONDS.toHours(tmpTime);
            tmpTime -= TimeUnit.HOURS.toMillis(trim_startHour);
            long trim_startMinute = TimeUnit.MILLISECONDS.toMinutes(tmpTime);
            tmpTime -= TimeUnit.MINUTES.toMillis(trim_startMinute);
            long trim_startSecond = TimeUnit.MILLISECONDS.toSeconds(tmpTime);
            tmpTime -= TimeUnit.SECONDS.toMillis(trim_startSecond);
            String trim_startMillisecond = String.valueOf((int) (tmpTime > 0 ? (tmpTime * 1.0) / 100 : 0));

            ((EditText) overlayView.findViewById(R.id.startHours)).setText(String.valueOf(trim_startHour));
            ((EditText) overlayView.findViewById(R.id.startMinutes)).setText(String.valueOf(trim_startMinute));
            ((EditText) overlayView.findViewById(R.id.startSeconds)).setText(String.format(Locale.getDefault(),"%02d.%s", trim_startSecond, trim_startMillisecond));

            tmpTime = endTime;
            long trim_endHour = TimeUnit.MILLISECONDS.toHours(tmpTime);
            tmpTime -= TimeUnit.HOURS.toMillis(trim_endHour);
            long trim_endMinute = TimeUnit.MILLISECONDS.toMinutes(tmpTime);
            tmpTime -= TimeUnit.MINUTES.toMillis(trim_endMinute);
            long trim_endSecond = TimeUnit.MILLISECONDS.toSeconds(tmpTime);
            tmpTime -= TimeUnit.SECONDS.toMillis(trim_endSecond);
            String trim_endMillisecond = String.valueOf((int) (tmpTime > 0 ? (tmpTime * 1.0) / 100 : 0));

            ((EditText) overlayView.findViewById(R.id.endHours)).setText(String.valueOf(trim_endHour));
            ((EditText) overlayView.findViewById(R.id.endMinutes)).setText(String.valueOf(trim_endMinute));
            ((EditText) overlayView.findViewById(R.id.endSeconds)).setText(String.format(Locale.getDefault(),"%02d.%s", trim_endSecond, trim_endMillisecond));
        }
    }

    /**
     * Shows or hides OK; callers set its enabled state separately.
     */
    private void setApplyVisible(View view, boolean visible) {
        int visibilityState = visible ? View.VISIBLE : View.GONE;
        view.findViewById(R.id.btnOK).setVisibility(visibilityState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A dialog that the system rebuilt, as on a turn, has lost its sticker, so it closes
        // instead of saving to nothing.
        if (listener == null) dismiss();
        // Inflated without attaching, as onCreateView must return the view for the fragment to
        // add.
        View overlayView = inflater.inflate(R.layout.dialog_overlay_trim, container, false);
        bindViews(overlayView);
        return overlayView;
    }

    /**
     * Wires every control and fills the fields; runs once per created view, from onCreateView.
     */
    private void bindViews(View overlayView) {
        overlayView.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                AppUtils.hideKeyboard(clicked.getContext(), clicked.getRootView().findFocus());
                OverlayTrimDialog.this.dismiss();
            }
        });

        overlayView.findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                applyTrimFromInputs(clicked.getRootView());
            }
        });

        // A missing model leaves the buttons wired but the fields and timeline untouched.
        OverlayFilterModel overlayFilterModel = (OverlayFilterModel) getArguments().getSerializable("IntentData_Overlay_Editor");
        if (overlayFilterModel != null) {
            // this overlay type has no timeline to trim
            if (overlayFilterModel.mediaType == 85) {
                ((TextView) overlayView.findViewById(R.id.txtTitle)).setText(R.string.TitleChildNoLoop);
                // In this branch duration stays 0 and no timeline, OK, Reset or step listeners are
                // set.
                overlayView.findViewById(R.id.txtFile).setVisibility(View.GONE);
                overlayView.findViewById(R.id.label_TimeLine).setVisibility(View.GONE);
            } else {
                duration = overlayFilterModel.content.getDuration();
                startTime = overlayFilterModel.trimStart;
                endTime = overlayFilterModel.trimEnd;
                // A stored end of 0 means untrimmed, so the range runs to the full content length.
                if (endTime == 0) {
                    endTime = duration;
                }

                ((TextView) overlayView.findViewById(R.id.txtTimelineTitle)).setText(String.format("%s : %s", getString(R.string.TitleChildNoLoop), getString(R.string.Trim_VideoTimeLine)));

                // Offers the crop flow instead of trimming.
                overlayView.findViewById(R.id.txtFile).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View clicked) {
                        // Closes this dialog before asking the listener to open the crop dialog,
                        // and does nothing if there is no listener.
                        if (listener != null) {
                            AppUtils.hideKeyboard(clicked.getContext(), clicked.getRootView().findFocus());
                            OverlayTrimDialog.this.dismiss();
                            listener.onCropRequested();
                        }
                    }
                });

                VideoTimelineView timeLine = overlayView.findViewById(R.id.timeLine);
                timeLine.setVideoPath(overlayFilterModel.content.path);
                // Handle positions are fractions of the whole duration here, since no zoom exists
                // yet: start 15000 of 60000 gives 0.25.
                float start = (float) (startTime * 1.0 / duration);
                float end = (float) (endTime * 1.0 / duration);
                // A zero end fraction would leave no selectable range, so the right handle starts
                // at the end instead.
                if (end == 0) end = 1;
                timeLine.setSelectionEnabled(true);
                timeLine.setLeftProgress(start);
                timeLine.setRightProgress(end);
                // Each drag converts through progressToMillis, then rewrites the fields.
                timeLine.setDelegate(new VideoTimelineView.Delegate() {
                    @Override
                    public void onRightProgressChanged(float progress) {
                        endTime = progressToMillis(progress);
                        updateTimeFields();

                        if (getView() != null) {
                            // OK is offered once the right handle leaves the end; with it at the
                            // end and the left at 0 the whole window is selected, so OK is
                            // disabled as there is nothing to zoom into.
                            if (progress < 1) {
                                setApplyVisible(getView(), true);
                                getView().findViewById(R.id.btnOK).setEnabled(true);
                            } else if (((VideoTimelineView) getView().findViewById(R.id.timeLine)).getLeftProgress() == 0)
                                getView().findViewById(R.id.btnOK).setEnabled(false);
                        }
                    }

                    @Override
                    public void onLeftProgressChanged(float progress) {
                        startTime = progressToMillis(progress);
                        updateTimeFields();

                        if (getView() != null) {
                            // Mirrors the right-handle rule: moving off 0 offers OK, and the full
                            // window disables it.
                            if (progress > 0) {
                                setApplyVisible(getView(), true);
                                getView().findViewById(R.id.btnOK).setEnabled(true);
                            } else if (((VideoTimelineView) getView().findViewById(R.id.timeLine)).getRightProgress() == 1)
                                getView().findViewById(R.id.btnOK).setEnabled(false);
                        }
                    }
                });

                overlayView.findViewById(R.id.btnOK).setOnClickListener(createActionListener());
                overlayView.findViewById(R.id.btnReset).setOnClickListener(createActionListener());

                // Steps the end forward by 500 ms up to the duration. Once the end is pinned
                // there, a span of at least 5000 ms lets the start move forward 500 ms instead,
                // shrinking the range from the left.
                overlayView.findViewById(R.id.plusSegment).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View clicked) {
                        if (endTime < duration - 500) {
                            endTime += 500;
                        } else {
                            endTime = duration;
                            if (endTime >= startTime + 5000) {
                                startTime += 500;
                                clicked.getRootView().findViewById(R.id.btnOK).setEnabled(true);
                            }
                        }
                        updateTimeFields();

                        // Handle positions are fractions of the shown window, as progressToMillis
                        // reads them: the zoomed selection, or the whole duration.
                        float end = (float) (endTime - selectionStart) / (selectionLength == 0 ? duration : selectionLength);
                        // With selectionStart 10000, length 20000 and startTime 12000, the left
                        // handle lands at 2000 / 20000 = 0.1.
                        float start = (float) (startTime - selectionStart) / (selectionLength == 0 ? duration : selectionLength);
                        ((VideoTimelineView) clicked.getRootView().findViewById(R.id.timeLine)).setLeftProgress(start);
                        ((VideoTimelineView) clicked.getRootView().findViewById(R.id.timeLine)).setRightProgress(end);
                    }
                });

                // Steps the start back by 500 ms, but not before the window start. Once pinned
                // there, a span of at least 5000 ms pulls the end in by 500 ms instead.
                overlayView.findViewById(R.id.minusSegment).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View clicked) {
                        // Compared relative to selectionStart so the start never leaves the zoomed
                        // window, which would give a negative fraction.
                        if ((startTime - selectionStart) > 500) {
                            startTime -= 500;
                        } else {
                            startTime = selectionStart;
                            if (endTime >= startTime + 5000) {
                                endTime -= 500;
                                clicked.getRootView().findViewById(R.id.btnOK).setEnabled(true);
                            }
                        }
                        updateTimeFields();

                        float end = (float) (endTime - selectionStart) / (selectionLength == 0 ? duration : selectionLength);
                        float start = (float) (startTime - selectionStart) / (selectionLength == 0 ? duration : selectionLength);
                        ((VideoTimelineView) clicked.getRootView().findViewById(R.id.timeLine)).setLeftProgress(start);
                        ((VideoTimelineView) clicked.getRootView().findViewById(R.id.timeLine)).setRightProgress(end);
                    }
                });
            }

            // Fills the fields from the stored model values rather than from startTime and
            // endTime; this runs for both media branches.
            long videoStart = overlayFilterModel.trimStart;
            long videoEnd = overlayFilterModel.trimEnd;

            // With no stored end, the field shows the shorter of totalDuration and the content
            // length, minus the overlay's StartTime when that fits. With totalDuration 8000,
            // content 10000 and StartTime 3000, the end shows 8000 − 3000 = 5000.
            if (videoEnd == 0) {
                long longAudioDuration = overlayFilterModel.totalDuration;
                videoEnd = longAudioDuration > 0 ? Math.min(longAudioDuration,  overlayFilterModel.content.getDuration()): overlayFilterModel.content.getDuration();
                if(overlayFilterModel.duration.StartTime > 0){
                    if(videoEnd >= overlayFilterModel.duration.StartTime){
                        videoEnd = videoEnd - overlayFilterModel.duration.StartTime;
                    }
                }
            }

            // Same hour, minute, second split as updateTimeFields, but the leftover milliseconds
            // become a fraction of a second rather than tenths.
            long startHours = TimeUnit.MILLISECONDS.toHours(videoStart);
            videoStart -= TimeUnit.HOURS.toMillis(startHours);
            long startMinutes = TimeUnit.MILLISECONDS.toMinutes(videoStart);
            videoStart -= TimeUnit.MINUTES.toMillis(startMinutes);
            long startSeconds = TimeUnit.MILLISECONDS.toSeconds(videoStart);
            videoStart -= TimeUnit.SECONDS.toMillis(startSeconds);
            // Seconds and fraction are summed as a float, so 5 s 250 ms shows "5.25" and a whole 5
            // s shows "5.0"; applyTrimFromInputs parses either form.
            float startMilliseconds = videoStart > 0 ? (float) (videoStart * 1.0 / 1000) : 0f;

            ((EditText) overlayView.findViewById(R.id.startHours)).setText(String.valueOf(startHours));
            ((EditText) overlayView.findViewById(R.id.startMinutes)).setText(String.valueOf(startMinutes));
            ((EditText) overlayView.findViewById(R.id.startSeconds)).setText(String.valueOf(startSeconds + startMilliseconds));

            long endHours = TimeUnit.MILLISECONDS.toHours(videoEnd);
            videoEnd -= TimeUnit.HOURS.toMillis(endHours);
            long endMinutes = TimeUnit.MILLISECONDS.toMinutes(videoEnd);
            videoEnd -= TimeUnit.MINUTES.toMillis(endMinutes);
            long endSeconds = TimeUnit.MILLISECONDS.toSeconds(videoEnd);
            videoEnd -= TimeUnit.SECONDS.toMillis(endSeconds);
            // Same fraction as for the start, added to the whole seconds for the end field.
            float endMilliseconds = videoEnd > 0 ? (float) (videoEnd * 1.0 / 1000) : 0f;

            ((EditText) overlayView.findViewById(R.id.endHours)).setText(String.valueOf(endHours));
            ((EditText) overlayView.findViewById(R.id.endMinutes)).setText(String.valueOf(endMinutes));
            ((EditText) overlayView.findViewById(R.id.endSeconds)).setText(String.valueOf(endSeconds + endMilliseconds));
        }
    }
}
