package adapter;

import app.model.FontItem;

import app.util.FontProvider;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.briderio.overlayvideoimage.R;

import java.util.ArrayList;

/**
 * <ul>
 *     <li>Provides items and views (called ViewHolder from the Recycler view) to the container (RecyclerView)</li>
 *     <li>Called when creating each ViewHolder for the number of items provided by {@link #getItemCount()}</li>
 *     <li>Called rebind the ViewHolder when View creating, using the respective data from {@link #onBindViewHolder(RecyclerView.ViewHolder, int)}</li>
 * </ul>
 *
 */


public class FontAdapter extends  RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * When the add-more row is tapped, selectedFont is null and fontFile is "add_more_fonts", so
	 * listeners must check for that.
	 */
	public interface OnFontSelectedListener{
		void onFontSelected(Typeface selectedFont, String fontFile);
	}

	private final ArrayList<FontItem> fonts;
	private int selectedIndex;

	private final OnFontSelectedListener listener;

	/**
	 * The list is kept by reference, and each item's selected flag is changed on click.
	 */
	public FontAdapter(@NonNull ArrayList<FontItem> fonts, int selectedIndex, @Nullable OnFontSelectedListener listener) {
		this.fonts = fonts;
		this.listener = listener;
		this.selectedIndex = selectedIndex;
	}


	/**
	 * @return the number of items in our list (Recycler view)
	 */
	@Override
	public int getItemCount() {
		return fonts.size();
	}

	/**
	 * The position comes from the name view's tag, which is set at bind time.
	 */
	private void onFontClick(View view) {
		int previousIndex = selectedIndex;
		selectedIndex = (int) view.getTag();

		if (previousIndex != RecyclerView.NO_POSITION)
			fonts.get(previousIndex).selected = false;

		fonts.get(selectedIndex).selected = true;

		if (listener != null) {
			listener.onFontSelected(FontProvider.getTypeface(view.getContext(), fonts.get(selectedIndex).fontName), fonts.get(selectedIndex).fontName);
		}

		// Both the old and new rows are rebound so their text colors swap.
		notifyItemChanged(previousIndex);
		notifyItemChanged(selectedIndex);
	}

	/**
	 * Reports the same "add_more_fonts" marker string that onBindViewHolder matches.
	 */
	private void onAddMoreFontsClick(View view) {
		if (listener != null) {
			listener.onFontSelected(null, "add_more_fonts");
		}
	}

	/**
	 * We do our data binding here. based on the position
	 * if you possesses a different type of views here you can based the on the view type. (see {@link #getItemViewType(int)})
	 */
	@Override 
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// Get data model based on position
		FontItem fontItem = fonts.get(position);

		// Set item views based on your views and data model
		FontViewHolder fontHolder = (FontViewHolder) holder;

		// An entry with this exact name is drawn as a button instead of a font sample.
		if (fontItem.fontName.equals("add_more_fonts")) {
			// Both visibilities are set on every bind because a recycled holder may have shown the
			// other kind of row.
			fontHolder.name.setVisibility(View.GONE);
			fontHolder.addMore.setVisibility(View.VISIBLE);
			fontHolder.addMore.setText(R.string.action_add_more_fonts);

			fontHolder.addMore.setOnClickListener(this::onAddMoreFontsClick);
		}
		else {
			fontHolder.name.setVisibility(View.VISIBLE);
			fontHolder.addMore.setVisibility(View.GONE);

			// Looks up the typeface by the full stored name, including any leading "|".
			Typeface typeface = FontProvider.getTypeface(fontHolder.name.getContext(), fontItem.fontName);
			fontHolder.name.setTypeface(typeface);

			fontHolder.name.setTag(position);

			// A leading "|" is removed for display only. The lookup and the listener still get the
			// full name.
			if (fontItem.fontName.startsWith("|")){
				fontHolder.name.setText(fontItem.fontName.substring(1));
			}
			else {
				fontHolder.name.setText(fontItem.fontName);
			}

			// Selected fonts use the first color and all others the second. Both are set every
			// time because holders are reused.
			if (fontItem.selected)
				fontHolder.name.setTextColor(Color.parseColor("#1E898A"));
			else
				fontHolder.name.setTextColor(Color.parseColor("#BCBCBC"));

			fontHolder.name.setOnClickListener(this::onFontClick);
		}


	}

	/**
	 * creates the view holder for the given view type
	 */

	@NonNull
	@Override 
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		return new FontViewHolder(LayoutInflater.from(parent.getContext())
				.inflate(R.layout.view_font, parent, false));
	}

	/**
	 * represent the view.
	 */
	private class FontViewHolder extends RecyclerView.ViewHolder {
		TextView name;
		Button addMore;

		FontViewHolder(View itemView) {
			super(itemView);
			name = itemView.findViewById(R.id.name);
			addMore = itemView.findViewById(R.id.action_add_more_fonts);
		}
	}

}
