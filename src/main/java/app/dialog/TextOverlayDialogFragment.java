/*
 * A dialog where the user types an overlay's position and size, nudges the position with arrow
 * buttons, and sends the result to EditorCallbacks. The inputs arrive through the arguments
 * Bundle. The listener is set directly by newInstance, or taken from the activity when the dialog
 * is rebuilt. Save reads the fields and sends a size change only when it is valid and different.
 * It then always sends the position before dismissing.
 */
package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.briderio.overlayvideoimage.R;
import com.briderio.overlayvideoimage.models.SerializablePoint;

import app.callback.EditorCallbacks;

/**
 * Places and sizes an overlay exactly: its x and y (also nudged by the arrow buttons) and its width
 * and height typed in. Save hands the place, and a changed size, to the editor.
 */
public class TextOverlayDialogFragment extends DialogFragment {
    /**
     * The step added to or taken from x or y on each arrow press.
     */
    private static final int NUDGE = 5;
    /**
     * Not kept in the arguments, so it is lost when the system rebuilds the dialog; onCreateView
     * then falls back to the activity.
     */
    private EditorCallbacks listener;

    public static TextOverlayDialogFragment newInstance(String id, SerializablePoint position, SerializablePoint size,
                                                        boolean notText, EditorCallbacks listener) {
        TextOverlayDialogFragment dialog = new TextOverlayDialogFragment();
        dialog.listener = listener;
        Bundle args = new Bundle();
        args.putString("id", id);
        args.putSerializable("position", position);
        args.putSerializable("size", size);
        args.putBoolean("notText", notText);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Any text that is not a whole number reads as 0, including an empty field or "12.5".
     */
    private static int read(EditText field) {
        try {
            return Integer.parseInt(field.getText().toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A dialog that the system rebuilt, as on a turn, reports to the rebuilt editor.
        if (listener == null && getActivity() instanceof EditorCallbacks) listener = (EditorCallbacks) getActivity();
        View root = inflater.inflate(R.layout.dialog_overlay_position, container, false);
        Bundle args = getArguments();
        String id = args.getString("id");
        SerializablePoint position = (SerializablePoint) args.getSerializable("position");
        ((TextView) root.findViewById(R.id.positionTitle)).setText(args.getBoolean("notText") ? R.string.overlay_position_title : R.string.text_position_title);
        EditText x = root.findViewById(R.id.positionX);
        EditText y = root.findViewById(R.id.positionY);
        x.setText(String.valueOf(position.x));
        y.setText(String.valueOf(position.y));
        SerializablePoint size = (SerializablePoint) args.getSerializable("size");
        EditText width = root.findViewById(R.id.sizeWidth);
        EditText height = root.findViewById(R.id.sizeHeight);
        if (size != null) {
            width.setText(String.valueOf(size.x));
            height.setText(String.valueOf(size.y));
        }
        // Each row is {button id, x step, y step}. Example: with the x field at "100", the left
        // arrow gives "95". An empty field counts as 0, so a press gives "-5".
        int[][] moves = {{R.id.nudgeLeft, -NUDGE, 0}, {R.id.nudgeRight, NUDGE, 0}, {R.id.nudgeUp, 0, -NUDGE}, {R.id.nudgeDown, 0, NUDGE}};
        for (int[] move : moves) {
            root.findViewById(move[0]).setOnClickListener(v -> {
                x.setText(String.valueOf(read(x) + move[1]));
                y.setText(String.valueOf(read(y) + move[2]));
            });
        }
        root.findViewById(R.id.btnPositionCancel).setOnClickListener(v -> dismiss());
        root.findViewById(R.id.btnPositionSave).setOnClickListener(v -> {
            if (listener != null) {
                SerializablePoint newSize = new SerializablePoint(read(width), read(height));
                // A size is sent only when one was passed in, the typed size differs from it, and
                // both sides are above 0. A width of 0 or a blank field keeps the old size. The
                // size goes out before the position, with isDown false.
                if (size != null && !newSize.equals(size) && newSize.x > 0 && newSize.y > 0) {
                    listener.onOverlaySizeChanged(id, newSize, false);
                }
                // The position goes out on every save, whether it changed or not.
                listener.onOverlayPositionChanged(id, new SerializablePoint(read(x), read(y)));
            }
            dismiss();
        });
        return root;
    }
}
