package adapter;

import app.model.ColorItem;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.IntRange;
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


public class ColorAdapter extends  RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * View type for items whose color starts with "#". The other type is this value minus 10, so
	 * 30 and 20, and the two must stay distinct.
	 */
	private final int colorViewType = 30;

	/**
	 * The caller's list is kept by reference. The selected flag on each item is changed here, so
	 * the caller sees those changes.
	 */
	private final ArrayList<ColorItem> items;
	/**
	 * Either an index into items or RecyclerView.NO_POSITION when nothing is selected.
	 */
	private int selectedIndex;
	private final OnColorSelectedListener listener;

	public interface OnColorSelectedListener{
		/**
		 * Receives the clicked item's color string as stored, whether or not it starts with "#".
		 */
		void onColorSelected(String color);
	}


	/**
	 * Only while true, unselected swatches get a top margin of half the generic padding and the
	 * selected one gets zero.
	 */
	private boolean useMargins = true;

	/**
	 * The items' selected flags are not set from selectedIndex here, so the caller must pass them
	 * consistent with each other.
	 */
	public ColorAdapter(@NonNull ArrayList<ColorItem> colorSwatches, int selectedIndex, @Nullable OnColorSelectedListener listener) {
		this.items = colorSwatches;
		this.listener = listener;
		this.selectedIndex = selectedIndex;
	}



	/**
	 * @return the color view type for items whose value starts with "#", otherwise the image view type.
	 */
	@Override
	public int getItemViewType(int position) {
		// Assumes every item has a non-null color.
		String color = items.get(position).color;
		if (color.startsWith("#")) return colorViewType;
		return colorViewType-10;
	}

	/**
	 * @return the number of items in our list (Recycler view)
	 */
	@Override
	public int getItemCount() {
		return items.size();
	}

	/**
	 * The flag is cleared and the old row redrawn before the index is reset. Resetting first would
	 * lose which row to redraw.
	 */
	public void clearSelection(){
		if (selectedIndex != RecyclerView.NO_POSITION) {
			items.get(selectedIndex).selected = false;
			notifyItemChanged(selectedIndex);
			selectedIndex = RecyclerView.NO_POSITION;
		}
	}

	/**
	 * Pass -1 (NO_POSITION) to deselect only. Any other value must be a valid index into items.
	 */
	public void selectPosition(@IntRange(from=-1) int position){
		// deselect
		if (selectedIndex != RecyclerView.NO_POSITION)  {
			items.get(selectedIndex).selected = false;
			notifyItemChanged(selectedIndex);
		}

		// select
		selectedIndex = position;
		if (selectedIndex != RecyclerView.NO_POSITION)  {
			items.get(selectedIndex).selected = true;
			notifyItemChanged(selectedIndex);
		}

	}

	/**
	 * We do our data binding here. based on the position
	 * if you possesses a different type of views here you can based the on the view type. (see {@link #getItemViewType(int)})
	 */
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// Get data model based on position
		ColorItem colorItem = items.get(position);

		if (getItemViewType(position) == colorViewType) {
			ColorViewHolder colorViewHolder = (ColorViewHolder) holder;
			// Only strings starting with "#" reach this branch. Color.parseColor throws
			// IllegalArgumentException for strings it cannot parse.
			colorViewHolder.swatch.setBackgroundColor(Color.parseColor(colorItem.color));

			// The position is stored in the tag so the click handler knows which item was tapped.
			// It is refreshed on every bind because holders are recycled.
			colorViewHolder.swatch.setTag(position);

			// Assumes the swatch sits inside a LinearLayout in view_color, or this cast fails.
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) colorViewHolder.swatch.getLayoutParams();
			if (useMargins) {
				if (colorItem.selected)
					params.topMargin = 0;
				else
					params.topMargin = (int) colorViewHolder.swatch.getContext().getResources().getDimension(R.dimen.generic_view_padding_half);
			}


			// Set item views based on your views and data model
			colorViewHolder.swatch.setOnClickListener(new View.OnClickListener() {

				/**
				 * When user clicks on a item.
				 */
				@Override
				public void onClick(View view) {
					// The old item is deselected before the new one is marked, and the listener
					// runs before either row is redrawn.
					int previousIndex = selectedIndex;
					selectedIndex = (int) view.getTag();

					if (previousIndex != RecyclerView.NO_POSITION)
						items.get(previousIndex).selected = false;

					items.get(selectedIndex).selected = true;

					if (listener != null) {
						listener.onColorSelected(items.get(selectedIndex).color);
					}

					// Both rows are rebound so the old swatch gets its margin back and the new one
					// loses it.
					if (previousIndex != RecyclerView.NO_POSITION)
						notifyItemChanged(previousIndex);
					notifyItemChanged(selectedIndex);

				}
			});

		}else { // color down view holder
			// Uses the same click logic as the swatch branch, and the two copies must be kept in
			// step.
			ImageViewHolder imageViewHolder = (ImageViewHolder) holder;
			imageViewHolder.icon.setTag(position);

			imageViewHolder.icon.setOnClickListener(new View.OnClickListener() {

				/**
				 * When user clicks on a item.
				 */
				@Override
				public void onClick(View view) {
					int previousIndex = selectedIndex;
					selectedIndex = (int) view.getTag();

					if (previousIndex != RecyclerView.NO_POSITION)
						items.get(previousIndex).selected = false;

					items.get(selectedIndex).selected = true;

					if (listener != null) {
						listener.onColorSelected(items.get(selectedIndex).color);
					}

					if (previousIndex != RecyclerView.NO_POSITION)
						notifyItemChanged(previousIndex);
					notifyItemChanged(selectedIndex);
				}
			});
		}

	}

	/**
	 * creates the view holder for the given view type
	 */

	@NonNull
	@Override 
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		if (viewType == colorViewType){
			return new ColorViewHolder(LayoutInflater.from(parent.getContext())
					.inflate(R.layout.view_color, parent, false));
		}
		else {
			return new ImageViewHolder(LayoutInflater.from(parent.getContext())
					.inflate(R.layout.view_color_downloader, parent, false));

		}


	}

	/**
	 * represent the view.
	 */
	private static class ColorViewHolder extends RecyclerView.ViewHolder {
		TextView swatch;

		View root;
		
		ColorViewHolder(View itemView) {
			super(itemView);
			swatch = itemView.findViewById(R.id.swatch);
			root = itemView;
		}
	}

	/**
	 * represent the view.
	 */
	private static class ImageViewHolder extends RecyclerView.ViewHolder {
		ImageView icon;

		View root;

		ImageViewHolder(View itemView) {
			super(itemView);
			icon = itemView.findViewById(R.id.icon);
			root = itemView;
		}
	}

}
