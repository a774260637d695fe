/*
 * Shows one slider for the text's alpha, 0 to 255, starting at the value passed to newInstance.
 * Each move the user makes is reported to the listener as it happens, not only when the slider is
 * released.
 */
package app.gallery;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.briderio.overlayvideoimage.R;

/**
 * The text's opacity, 0 (clear) to 255 (solid), on a slider; each move is handed to the listener.
 */
public class OpacityFragment extends Fragment {
    public interface OpacityListener {
        void onOpacityChanged(int progress);
    }

    /**
     * Assigned by the caller after creation. While it is null, slider moves are not reported
     * anywhere.
     */
    public OpacityListener listener;

    public static OpacityFragment newInstance(int alpha) {
        OpacityFragment fragment = new OpacityFragment();
        Bundle args = new Bundle();
        args.putInt("alpha", alpha);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_opacity, container, false);
        SeekBar opacity = root.findViewById(R.id.opacitySeekBar);
        opacity.setMax(255);
        // If the arguments or the "alpha" key are missing, the slider starts at 255, fully solid.
        opacity.setProgress(getArguments() != null ? getArguments().getInt("alpha", 255) : 255);
        opacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Checking fromUser keeps the setProgress call above from being echoed back as a
                // change.
                if (fromUser && listener != null) {
                    listener.onOpacityChanged(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        return root;
    }
}
