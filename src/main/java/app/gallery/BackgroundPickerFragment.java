/*
 * Builds a plain vertical list of rows, one per text overlay, inside a LinearLayout rather than a
 * RecyclerView. The list of filters is the caller's own object. Deleting a row removes its filter
 * from that list, rebuilds every row, and only then tells the listener. So the listener sees a
 * list that already lacks that filter.
 */
package app.gallery;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.briderio.overlayvideoimage.R;
import com.briderio.overlayvideoimage.models.overlay.text_overlay.TextOverlayFilterModel;

import java.util.ArrayList;

/**
 * The list of the canvas' texts: a tap selects one for editing, its delete button removes it (from
 * the shared list too, which the text editor reads).
 */
public class BackgroundPickerFragment extends Fragment {
    public interface BackgroundListener {
        void onFilterSelected(TextOverlayFilterModel filter);

        void onFilterRemoved(TextOverlayFilterModel filter);
    }

    /**
     * Set by the caller after creation. While it is null, a select tap does nothing, but a delete
     * still edits the list.
     */
    public BackgroundListener listener;
    /**
     * Set only by newInstance and not saved in the arguments. A fragment rebuilt by the system
     * therefore has null here and shows an empty list.
     */
    private ArrayList<TextOverlayFilterModel> filters;

    public static BackgroundPickerFragment newInstance(ArrayList<TextOverlayFilterModel> filters) {
        BackgroundPickerFragment fragment = new BackgroundPickerFragment();
        fragment.filters = filters;
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_text_list, container, false);
        showList(root.findViewById(R.id.textList), inflater);
        return root;
    }

    private void showList(LinearLayout list, LayoutInflater inflater) {
        list.removeAllViews();
        if (filters == null) {
            return;
        }
        // Rows are built from a copy of the list, while the delete handlers edit the original
        // list.
        for (TextOverlayFilterModel filter : new ArrayList<>(filters)) {
            View row = inflater.inflate(R.layout.item_text_overlay, list, false);
            ((TextView) row.findViewById(R.id.textOverlayTitle)).setText(filter.getText());
            row.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onFilterSelected(filter);
                }
            });
            row.findViewById(R.id.removeTextOverlay).setOnClickListener(v -> {
                filters.remove(filter);
                showList(list, inflater);
                if (listener != null) {
                    listener.onFilterRemoved(filter);
                }
            });
            list.addView(row);
        }
    }
}
