/*
 * Lists the available font names vertically, marks the font named at creation, and forwards a
 * tapped typeface and name to the host through a public listener. newInstance stores the name in
 * the arguments. setupFontList reads it back when the view is created, builds one FontItem for
 * each provider name, and hands the list to a FontAdapter along with the start position.
 */
package app.gallery;

import app.model.FontItem;
import app.util.FontProvider;
import app.util.MediaHelper;

import android.graphics.Typeface;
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
import java.util.List;

import adapter.FontAdapter;

public class FontPickerFragment extends Fragment {

    /**
     * The host assigns this field. Selections made while it is null are ignored.
     */
    public FontSelectionListener listener;

    public interface FontSelectionListener {
        void onFontSelected(Typeface fontTypeface, String fontName);
    }

    public static FontPickerFragment newInstance(String fontName) {
        FontPickerFragment fragment = new FontPickerFragment();
        Bundle args = new Bundle();
        // The name is stored even when it is null. In that case setupFontList finds the key, reads
        // null, and no item is marked.
        args.putString("selectedFont", fontName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_font_picker, container, false);
        setupFontList(rootView);
        return rootView;
    }

    private void setupFontList(View rootView) {

        List<String> fonts = FontProvider.getFontNames();
        ArrayList<FontItem> fontItems = new ArrayList<>();
        for (String name : fonts) {
            fontItems.add(new FontItem(name));
        }
        // Falls back to an empty string when there are no arguments or the key is missing.
        String selectedFont = getArguments() != null && getArguments().containsKey("selectedFont") ? getArguments().getString("selectedFont") : "";
        // On versions below the scoped-storage threshold, an extra "add_more_fonts" entry goes at
        // the end of the list. It also takes part in the matching loop below.
        if (android.os.Build.VERSION.SDK_INT < MediaHelper.getScopedStorageSdk()) {
            fontItems.add(new FontItem("add_more_fonts"));
        }
        // Stays -1 when no font name equals the stored one. If names repeat, the last match sets
        // the position.
        int selectedPosition = -1;

        for (int i = 0; i < fontItems.size(); i++) {
            FontItem fontItem = fontItems.get(i);
            if (fontItem.fontName.equals(selectedFont)) {
                fontItem.selected = true;
                selectedPosition = i;
            }
        }
        RecyclerView fontRecyclerView = rootView.findViewById(R.id.fontRecyclerView);
        fontRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        fontRecyclerView.setAdapter(new FontAdapter(fontItems, selectedPosition, new FontAdapter.OnFontSelectedListener() {
            @Override
            public void onFontSelected(Typeface fontTypeface, String fontName) {
                // Passes the adapter's typeface and name on unchanged.
                if (listener != null) {
                    listener.onFontSelected(fontTypeface, fontName);
                }
            }
        }));
    }
}
