package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.briderio.overlayvideoimage.R;

import app.callback.EditorCallbacks;

/**
 * The base video's volume on the device's music scale (0 to max). A base without sound shows a
 * message instead of the slider. OK hands the position to the editor.
 */
public class VolumeDialogFragment extends DialogFragment {
    private EditorCallbacks listener;

    /** current: the stored position, or -1 when none is stored (the slider then starts at max). */
    public static VolumeDialogFragment newInstance(boolean hasAudio, int max, int current, EditorCallbacks listener) {
        VolumeDialogFragment dialog = new VolumeDialogFragment();
        dialog.listener = listener;
        Bundle args = new Bundle();
        args.putBoolean("hasAudio", hasAudio);
        args.putInt("max", max);
        args.putInt("current", current);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A dialog that the system rebuilt, as on a turn, reports to the rebuilt editor.
        if (listener == null && getActivity() instanceof EditorCallbacks) listener = (EditorCallbacks) getActivity();
        View root = inflater.inflate(R.layout.dialog_volume, container, false);
        Bundle args = getArguments();
        SeekBar volume = root.findViewById(R.id.volumeSeekBar);
        if (!args.getBoolean("hasAudio")) {
            ((TextView) root.findViewById(R.id.volumeMessage)).setText(R.string.msg_no_audio_in_video);
            volume.setVisibility(View.GONE);
            root.findViewById(R.id.btnVolumeOk).setVisibility(View.GONE);
        } else {
            volume.setMax(args.getInt("max"));
            volume.setProgress(args.getInt("current") < 0 ? args.getInt("max") : args.getInt("current"));
        }
        root.findViewById(R.id.btnVolumeCancel).setOnClickListener(v -> dismiss());
        root.findViewById(R.id.btnVolumeOk).setOnClickListener(v -> {
            if (listener != null) {
                listener.onVolumeChanged(volume.getProgress());
            }
            dismiss();
        });
        return root;
    }
}
