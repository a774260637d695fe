/*
 * Shows a dialog with a horizontal row of palette colors, marks the one passed in as the current
 * choice, and reports each pick through the public listener field. newInstance puts the current
 * color and an optional media path into the arguments. onCreateView inflates the layout and hands
 * it to setupViews, which reads them back. When a media path is given, a small preview image acts
 * as a clear button. It is hidden until some color is selected, and tapping it clears the
 * adapter's selection and reports an empty string.
 */
package app.dialog;

import app.util.BitmapLoader;

import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapter.ColorAdapter;
import com.briderio.overlayvideoimage.R;
import com.briderio.overlayvideoimage.activities.EditMediaActivity;

import app.model.ColorItem;

import app.util.ColorPalette;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class BackgroundColorFragment extends androidx.fragment.app.DialogFragment {

    public interface BackgroundSelectListener {
        void onColorSelected(String colorHex);

    }

    public BackgroundSelectListener listener;

    private void setupViews(View view) {
        ArrayList<ColorItem> colors = ColorPalette.getColors();
        // Stays -1 when no palette entry matches. The adapter receives it as the starting
        // selection, and it also hides the clear image further down.
        int selectedColorIndex = -1;
        // Keeps this default when the argument is missing or holds null, so the equality test in
        // the loop below always has a non-null argument.
        String selectedColorHex =  "";
        if (getArguments() != null && getArguments().containsKey("selectedColor")) {
            if (getArguments().getString("selectedColor") != null) {
                selectedColorHex = getArguments().getString("selectedColor");
            }
        }
        // Every matching entry is flagged, but the index records only the last one. If entries 2
        // and 5 both match, both are marked and the index ends at 5.
        for (int i = 0; i < colors.size(); i++) {
            ColorItem item = colors.get(i);
            if  (item.color.equals(selectedColorHex)) {
                item.selected = true;
                selectedColorIndex = i;

            }
        }


        // With no media path, the clear image is not touched at all. It keeps the visibility and
        // content it has in the layout, and it gets no click handler.
        String baseMediaFile = null;
        if ((getArguments() != null && getArguments().containsKey("backgroundBaseMediaPath"))) {
            baseMediaFile = getArguments().getString("backgroundBaseMediaPath");
        }
        if (baseMediaFile != null) {
            ImageView imageView= view.findViewById(R.id.clearBgColor);
            // A host model of media type 87 gets a video thumbnail at MICRO_KIND. Any other host,
            // or type, decodes the file as a bitmap scaled with the 50 by 50 bounds.
            if ((getActivity() instanceof EditMediaActivity) && ((EditMediaActivity) getActivity()).getEditMediaModel().MediaType == 87) {
                imageView.setImageBitmap(ThumbnailUtils.createVideoThumbnail(baseMediaFile, MediaStore.Video.Thumbnails.MICRO_KIND));
            } else {
                try {
                    imageView.setImageBitmap(BitmapLoader.decodeScaledBitmap(Uri.fromFile(new File(baseMediaFile)), getActivity(), 50, 50, 0));
                } catch (IOException e) {
                    // If decoding fails, the image has no bitmap, but the click handler and the
                    // visibility rule below still apply.
                    e.printStackTrace();
                }
            }
            imageView.setOnClickListener((View v) -> clearSelection(v));
            // Nothing is selected yet, so there is nothing to clear. The adapter callback makes it
            // visible again once a color is picked.
            if (selectedColorIndex == -1) {
                imageView.setVisibility(View.GONE);
            }
        }


        RecyclerView colorsRecyclerView = view.findViewById(R.id.ColorOptionsRecyclerView);


        colorsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        colorsRecyclerView.setAdapter(new ColorAdapter(colors, selectedColorIndex, new ColorAdapter.OnColorSelectedListener() {
            @Override
            public void onColorSelected(String color) {
                // The callback can arrive when the fragment has no view, so the lookup is skipped
                // then.
                if (getView() != null) {
                    ImageView imageView= getView().findViewById(R.id.clearBgColor);
                    imageView.setVisibility(View.VISIBLE);
                }
                if (BackgroundColorFragment.this.listener != null) {
                    BackgroundColorFragment.this.listener.onColorSelected(color);
                }
            }
        }));

    }

    /**
     * Finds the color list through the root of the tapped view. It resets the adapter's selection,
     * then sends an empty string to the listener.
     */
    private void clearSelection(View view) {
        view.setVisibility(View.GONE);
        RecyclerView colorsRecyclerView = view.getRootView().findViewById(R.id.ColorOptionsRecyclerView);
        if (colorsRecyclerView.getAdapter() != null) {
            ((ColorAdapter)colorsRecyclerView.getAdapter()).clearSelection();
        }
        if (listener != null) {
            listener.onColorSelected("");
        }

    }


    /**
     * Both values go into the arguments bundle and may be null, since setupViews checks each one.
     * The listener is not stored here and must be assigned on the returned instance.
     */
    public static BackgroundColorFragment newInstance(String baseMediaFile, String selectedColor) {
        BackgroundColorFragment fragment = new BackgroundColorFragment();
        Bundle bundle = new Bundle();
        bundle.putString("selectedColor", selectedColor);
        bundle.putString("backgroundBaseMediaPath", baseMediaFile);
        fragment.setArguments(bundle);
        return fragment;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_bg_color_picker, container, false);
        setupViews(view);

        return view;

    }
}
