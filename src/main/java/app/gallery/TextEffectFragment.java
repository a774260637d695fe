/*
 * Edits a text overlay's entry movement and the span of time it is visible. When movement is
 * allowed, it builds one OverlayMovementModel per scroll mode, marks the mode the text already
 * uses, and passes the tapped one to onMovementChanged. The start and end fields are typed in
 * seconds and converted to milliseconds. Apply sends them with a total duration widened to cover
 * the new end.
 */
package app.gallery;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.briderio.overlayvideoimage.R;
import com.briderio.overlayvideoimage.models.FilterDuration;
import com.briderio.overlayvideoimage.models.overlay.OverlayMovementModel;
import com.briderio.overlayvideoimage.models.overlay.text_overlay.TextOverlayFilterModel;

import java.util.ArrayList;

import adapter.AnimationAdapter;
import app.util.MediaHelper;

/**
 * A text's effect: how it moves in (AnimationAdapter's list of scroll modes; offered only where the
 * text can be drawn moving) and when it shows (start and end, in seconds).
 */
public class TextEffectFragment extends Fragment {
    public interface EffectListener {
        void onMovementChanged(OverlayMovementModel preset);

        void onDurationChanged(TextOverlayFilterModel filter, long start, long end, long duration);
    }

    public EffectListener listener;
    /**
     * Set only by newInstance and not saved in the arguments. When it is null, the fields stay
     * empty and the movement list uses defaults.
     */
    private TextOverlayFilterModel filter;

    public static TextEffectFragment newInstance(TextOverlayFilterModel filter, boolean movementAvailable) {
        TextEffectFragment fragment = new TextEffectFragment();
        fragment.filter = filter;
        Bundle args = new Bundle();
        args.putBoolean("movementAvailable", movementAvailable);
        fragment.setArguments(args);
        return fragment;
    }

    private static long millis(EditText field) {
        try {
            // Converts seconds to milliseconds, rounded: "1.25" gives 1250 and "0.0005" gives 1.
            // Unreadable or empty text gives 0.
            return Math.round(Double.parseDouble(field.getText().toString().trim()) * 1000);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_text_effect, container, false);
        RecyclerView movements = root.findViewById(R.id.movementList);
        if (getArguments() != null && getArguments().getBoolean("movementAvailable")) {
            String[] modes = {MediaHelper.ScrollModes.none, MediaHelper.ScrollModes.leftToRight, MediaHelper.ScrollModes.rightToLeft,
                    MediaHelper.ScrollModes.topToBottom, MediaHelper.ScrollModes.bottomToTop, MediaHelper.ScrollModes.scroll};
            ArrayList<OverlayMovementModel> items = new ArrayList<>();
            // Index 0, the none mode, stays selected when the text has no movement or its mode is
            // not in the list.
            int selected = 0;
            for (int i = 0; i < modes.length; i++) {
                // Every option shares the current movement's duration, or 2000 ms when there is
                // none. Each starts at the text's StartTime, or at 0.
                long duration = filter != null && filter.movement != null ? filter.movement.getDuration() : 2000;
                items.add(new OverlayMovementModel(modes[i], filter != null && filter.duration != null ? filter.duration.StartTime : 0, duration));
                if (filter != null && filter.movement != null && modes[i].equals(filter.movement.scrollMode)) {
                    selected = i;
                }
            }
            movements.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
            movements.setAdapter(new AnimationAdapter(items, movement -> {
                if (listener != null) {
                    listener.onMovementChanged(movement);
                }
            }, selected));
        } else {
            movements.setVisibility(View.GONE);
        }
        EditText start = root.findViewById(R.id.effectStart);
        EditText end = root.findViewById(R.id.effectEnd);
        FilterDuration duration = filter != null ? filter.duration : null;
        if (duration != null) {
            // Shown in seconds: a StartTime of 1500 shows as "1.5".
            start.setText(String.valueOf(duration.StartTime / 1000.0));
            end.setText(String.valueOf(duration.EndTime / 1000.0));
        }
        root.findViewById(R.id.effectApply).setOnClickListener(v -> {
            long from = millis(start);
            long to = millis(end);
            // Nothing is sent unless end is after start; for example, two blank fields give 0 and
            // 0 and are dropped.
            if (to > from && listener != null) {
                // The total is the larger of the text's totalDuration and the new end: 10000 and
                // 12000 give 12000. Without a filter, the total is the end alone.
                listener.onDurationChanged(filter, from, to, filter != null ? Math.max(filter.totalDuration, to) : to);
            }
        });
        return root;
    }
}
