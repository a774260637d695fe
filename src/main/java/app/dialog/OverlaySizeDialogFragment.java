/*
 * Shows a dialog where the user types an overlay width in pixels and an optional measurement, then
 * reports a resolution point and a size value to an OverlayEventListener and closes. newInstance
 * puts the original resolution and a starting size into the argument bundle and keeps the listener
 * in a field. onCreateView fills a missing listener from the host activity, inflates the layout
 * and passes it to bindViews. The Cancel and Done handlers both read the stored arguments, and
 * Done works out the height from the original resolution's aspect ratio.
 */
package app.dialog;

import app.callback.OverlayEventListener;
import app.util.AppUtils;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.briderio.overlayvideoimage.R;
import com.briderio.overlayvideoimage.models.SerializablePoint;

public class OverlaySizeDialogFragment extends DialogFragment {
    /**
     * Set by newInstance or, if still null when the view is created, taken from the host activity;
     * while it is null no handler calls it.
     */
    private OverlayEventListener listener;

    /**
     * Adapts the overlay_size layout: shows Cancel, sets the title, hides the percent label and
     * field, and shows the measurement row before wiring both buttons.
     */
    private void bindViews(final View rootView) {
        rootView.findViewById(R.id.btnSizeCancel).setVisibility(View.VISIBLE);
        ((TextView) rootView.findViewById(R.id.overlaySizeTitle)).setText(getString(R.string.size_overlay_size_title));

        rootView.findViewById(R.id.overlaySizeLabelP).setVisibility(View.GONE);
        rootView.findViewById(R.id.editTextOverlaySizePercent).setVisibility(View.GONE);
        rootView.findViewById(R.id.rowOverlayMeasurementLabels).setVisibility(View.VISIBLE);

        rootView.findViewById(R.id.btnSizeCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (listener != null) {
                    Bundle args = getArguments();
                    float sizeInKB = args.getFloat("sizeInKB");

                    // Cancel reports the point (-3, -3) with the unchanged starting size, the same
                    // point Done sends for a blank or non-integer width.
                    SerializablePoint pixels = new SerializablePoint(-3, -3);

                    listener.onResolutionSelected(pixels, sizeInKB);
                }

                dismiss();
            }
        });

        rootView.findViewById(R.id.btnSizeDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The field is found through the clicked view's root, so it must be in the same
                // window as the Done button.
                EditText editTextPixels = v.getRootView().findViewById(R.id.editTextOverlaySizePixels);
                AppUtils.hideKeyboard(v.getContext(), editTextPixels);

                Bundle args = getArguments();
                float sizeInKB = args.getFloat("sizeInKB");

                String width = editTextPixels.getText().toString().trim();

                SerializablePoint pixels;
                // A valid integer is used only when a listener exists; otherwise pixels stays
                // null, but nothing is reported in that case anyway.
                if (width.length() > 0 && AppUtils.isInteger(width)) {
                    if (listener != null) {
                        SerializablePoint resolution = (SerializablePoint) args.getSerializable("originalResolution");

                        // For an original 1920x1080 the ratio is 0.5625, so an entered width of
                        // 640 gives a height of 360 after the int cast truncates.
                        float widthToHeightRatio = (float) (resolution.y * 1.0 / resolution.x);

                        int enteredWidth = Integer.parseInt(width);

                        // An out-of-range width is clamped in the field and the handler returns,
                        // so the dialog stays open and nothing is reported: 90 becomes 120 and
                        // 2500 becomes 1920.
                        if (enteredWidth < 120 || enteredWidth > 1920) {
                            if (enteredWidth < 120) {
                                editTextPixels.setText("120");
                            } else {
                                editTextPixels.setText("1920");
                            }

                            return;
                        }

                        pixels = new SerializablePoint(enteredWidth, (int) (widthToHeightRatio * enteredWidth));
                    } else {
                        pixels = null;
                    }
                } else {
                    pixels = new SerializablePoint(-3, -3);
                }

                EditText editTextMeasurements = v.getRootView().findViewById(R.id.editTextOverlaySizeMeasurement);

                String string = editTextMeasurements.getText().toString().trim();
                // An empty measurement leaves sizeInKB at the stored argument value.
                if (string.length() == 0) {
                    AppUtils.hideKeyboard(v.getContext(), v.getRootView().findViewById(R.id.editTextOverlaySizeMeasurement));
                } else {
                    try {
                        ((EditText) v.getRootView().findViewById(R.id.editTextOverlaySizeMeasurement)).setError(null);
                        if (listener != null) {
                            // For "2" this gives 15625, and because 2 is above 1.0, 200 more is
                            // added, for 15825. Text that is not a float throws before sizeInKB
                            // changes, so the stored value is kept and the keyboard hide below is
                            // skipped.
                            sizeInKB = (float) (Float.parseFloat(string) * 7812.5);
                            if (Float.parseFloat(string) > 1.0F) {
                                sizeInKB += 200.0F;
                            }
                        }
                        AppUtils.hideKeyboard(v.getContext(), v.getRootView().findViewById(R.id.editTextOverlaySizeMeasurement));
                    } catch (NumberFormatException ignored) {
                    }
                }

                if (listener != null) {
                    listener.onResolutionSelected(pixels, sizeInKB);
                }

                dismiss();
            }
        });
    }

    /**
     * The listener is held only in a field; a recreated fragment reports to the editor that hosts it.
     */
    public static OverlaySizeDialogFragment newInstance(SerializablePoint originalResolution, float sizeInKB, OverlayEventListener listener) {
        OverlaySizeDialogFragment fragment = new OverlaySizeDialogFragment();
        fragment.listener = listener;

        // The handlers read both values back through getArguments() when a button is clicked.
        Bundle args = new Bundle();
        args.putSerializable("originalResolution", originalResolution);
        args.putFloat("sizeInKB", sizeInKB);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A dialog that the system rebuilt, as on a turn, reports to the rebuilt editor.
        if (listener == null && getActivity() instanceof OverlayEventListener) listener = (OverlayEventListener) getActivity();
        // attachToRoot is false because the DialogFragment adds the returned view itself.
        View rootView = inflater.inflate(R.layout.overlay_size, container, false);
        bindViews(rootView);

        return rootView;
    }
}
