/*
 * Shows the palette colors in a horizontal list with the color passed at creation marked, and
 * reports each tap to the host together with the fill-or-stroke flag. newInstance puts the color
 * and the flag into the fragment arguments. setupColorList reads them when the view is created and
 * builds the adapter. updateSelection writes the new values back into the same arguments and moves
 * the adapter's highlight, so a view that is recreated later starts from the latest choice.
 */
package app.gallery;

import app.model.ColorItem;
import app.util.ColorPalette;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.briderio.overlayvideoimage.R;

import java.util.ArrayList;

import adapter.ColorAdapter;

public class ColorPickerFragment extends Fragment {
    private boolean isFillColor;
    private String selectedColor;
    /**
     * The host sets this field directly. Taps made while it is null are dropped.
     */
    public ColorSelectionListener listener;


    public interface ColorSelectionListener {
        void onColorSelected(String colorHex, boolean isFill);
    }

    /**
     * An empty color string leaves the selectedColor key out, so setupColorList uses its default
     * instead. The color must not be null because length() is called on it.
     */
    public static ColorPickerFragment newInstance(String color, boolean isFillColor) {
        ColorPickerFragment fragment = new ColorPickerFragment();
        Bundle args = new Bundle();
        args.putBoolean("isFillColor", isFillColor);
        if (color.length() > 0) args.putString("selectedColor", color);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_color_picker, container, false);
        setupColorList(rootView);
        return rootView;
    }

    private void setupColorList(View rootView) {

        ArrayList<ColorItem> colors = ColorPalette.getColors();
        final String noColorCode = "";
        final String blackColorCode = "#000000";
        isFillColor = getArguments() != null && getArguments().getBoolean("isFillColor", false);
        // A stored color is used as it is. Without one, a stroke picker defaults to black and a
        // fill picker defaults to the no-color code.
        selectedColor = getArguments() != null && getArguments().containsKey("selectedColor") ? getArguments().getString("selectedColor") : (!isFillColor) ? blackColorCode : noColorCode;
        // This stays -1 when no palette entry matches. Every matching entry gets selected set to
        // true, but when several match, the position is the last one found.
        int selectedPosition = -1;
        for (int i = 0; i < colors.size(); i++) {
            ColorItem colorItem = colors.get(i);
            if (colorItem.color.equals(selectedColor)) {
                colorItem.selected = true;
                selectedPosition = i;
            }
        }
        RecyclerView colorRecyclerView = rootView.findViewById(R.id.colorRecyclerView);
        colorRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        colorRecyclerView.setAdapter(new ColorAdapter(colors, selectedPosition, new ColorAdapter.OnColorSelectedListener() {
            @Override
            public void onColorSelected(String colorHex) {
                // The isFillColor captured here is the field, so a later updateSelection changes
                // the flag that is reported.
                if (listener != null) {
                    listener.onColorSelected(colorHex, isFillColor);
                }
            }
        }));
    }

    /**
     * Changes the selection from outside. The arguments are updated even before the view exists.
     * The list is touched only when a view exists and its adapter is a ColorAdapter.
     */
    public void updateSelection(String colorHex, boolean isFill) {
        this.selectedColor = colorHex;
        this.isFillColor = isFill;
        if (getArguments() != null) {
            getArguments().putBoolean("isFillColor", isFill);
            getArguments().putString("selectedColor", colorHex);
        }
        if (getView() == null) return;
        RecyclerView colorRecyclerView = getView().findViewById(R.id.colorRecyclerView);
        if (colorRecyclerView.getAdapter() instanceof ColorAdapter) {
            ArrayList<ColorItem> colors = ColorPalette.getColors();
            // The position is found by matching the hex string against the palette, and -1 is
            // passed when nothing matches.
            int selectedPosition = -1;
            for (int i = 0; i < colors.size(); i++) {
                if (colors.get(i).color.equals(colorHex)) {
                    selectedPosition = i;
                }
            }
            ((ColorAdapter) colorRecyclerView.getAdapter()).selectPosition(selectedPosition);
        }
    }
}
