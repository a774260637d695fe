/*
 * Shows the overlay filters as rows with a title, a thumbnail and action buttons, or a single
 * placeholder row when the list is null or empty. On each bind, every clickable view in a row gets
 * the row's position as its tag. The click handlers read that tag back to find the filter and hand
 * it to the OnFilterActionListener, which does the editing, removing, duplicating and reordering.
 * The visibility and lock toggles are the only handlers that change a model here: they flip its
 * flag, report it to the listener and rebind the row.
 */
package adapter;

import app.util.BitmapLoader;
import app.util.FontProvider;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.briderio.overlayvideoimage.R;
import com.briderio.overlayvideoimage.models.overlay.OverlayFilterModel;
import com.briderio.overlayvideoimage.models.overlay.text_overlay.TextOverlayFilterModel;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * <ul>
 *     <li>Provides items and views (called ViewHolder from the Recycler view) to the container (RecyclerView)</li>
 *     <li>Called when creating each ViewHolder for the number of items provided by {@link #getItemCount()}</li>
 *     <li>Called rebind the ViewHolder when View creating, using the respective data from {@link #onBindViewHolder(RecyclerView.ViewHolder, int)}</li>
 * </ul>
 *
 */


public class OverlayFilterAdapter extends  RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * The two view types only need to differ from each other; getItemViewType picks one and
	 * onCreateViewHolder branches on it.
	 */
	private final int TYPE_EMPTY = 34;
	private final int TYPE_FILTER = 35;

	/**
	 * Kept by reference as passed in; it may be null, which getItemCount and getItemViewType treat
	 * the same as an empty list.
	 */
	private final ArrayList<OverlayFilterModel> filters;

	/**
	 * May be null, in which case every click handler does nothing, including the visibility and
	 * lock toggles, which then leave the model unchanged.
	 */
	private final OnFilterActionListener listener;

	public OverlayFilterAdapter(ArrayList<OverlayFilterModel> filters, OnFilterActionListener listener) {
		this.filters = filters;
		this.listener = listener;
	}


	/**
	 * @return the number of items in our list (Recycler view)
	 */
	@Override
	public int getItemCount() {

		// An empty or null list still reports one row so the placeholder can appear; for example,
		// 0 filters give 1 row and 3 filters give 3 rows.
		if (filters != null && filters.size() != 0)
			return filters.size();
		else
			return 1;
	}

	/**
	 * The tag holds the position from the last bind, so it maps the clicked view back to its
	 * filter in the list.
	 */
	private void onItemClick(View view) {
		if (listener != null) {
			listener.onFilterEdit(filters.get((int) view.getTag()));
		}
	}

	private void onRemoveClick(View view) {
		if (listener != null) {
			listener.onFilterRemove(filters.get((int) view.getTag()));
		}
	}

	private void onDuplicateClick(View view) {
		if (listener != null) {
			listener.onFilterDuplicate(filters.get((int) view.getTag()));
		}
	}

	private void onMoveUpClick(View view) {
		if (listener != null) {
			listener.onFilterMoveUp(filters.get((int) view.getTag()));
		}
	}

	private void onMoveDownClick(View view) {
		if (listener != null) {
			listener.onFilterMoveDown(filters.get((int) view.getTag()));
		}
	}

	/**
	 * The flag flips only when a listener is set, so a model change and its callback always happen
	 * together; the row is then rebound so the eye icon shows the new state.
	 */
	private void onVisibilityToggle(View view) {
		if (listener != null) {
			OverlayFilterModel filter = filters.get((int) view.getTag());
			filter.visible = !filter.visible; // toggle the state

			listener.onFilterChanged(filter);

			notifyItemChanged((Integer) view.getTag());
		}
	}

	/**
	 * Same steps as the visibility toggle but for the locked flag; the rebind swaps between the
	 * filled and the plain lock icon.
	 */
	private void onLockToggle(View view) {
		if (listener != null) {
			OverlayFilterModel filter = filters.get((int) view.getTag());
			filter.locked = !filter.locked; // toggle the state

			listener.onFilterChanged(filter);

			notifyItemChanged((Integer) view.getTag());

		}
	}

	public interface OnFilterActionListener {
		void onFilterChanged(OverlayFilterModel filter);
		void onFilterRemove(OverlayFilterModel filter);
		void onFilterEdit(OverlayFilterModel filter);
		void onFilterMoveDown(OverlayFilterModel filter);
		void onFilterMoveUp(OverlayFilterModel filter);
		void onFilterDuplicate(OverlayFilterModel filter);
	}

	/**
	 * All rows share one type: the placeholder type when there are no filters, otherwise the
	 * filter type, so the two never appear together.
	 */
	@Override
	public int getItemViewType(int position) {
		if (filters == null || filters.size() == 0)
			return TYPE_EMPTY;

		return TYPE_FILTER;
	}

	/**
	 * We do our data binding here. based on the position
	 * if you possesses a different type of views here you can based the on the view type. (see {@link #getItemViewType(int)})
	 */
	@Override 
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// A placeholder holder has no views to fill, so only filter rows are bound.
		if (holder instanceof FilterViewHolder) {
			// Get data model based on position
			OverlayFilterModel filterItem = filters.get(position);

			// Set item views based on your views and data model
			FilterViewHolder filterHolder = (FilterViewHolder) holder;

			String title;

			// Text overlays take their title, color, alpha and font from the text style, and they
			// hide the thumbnail and the visibility, lock and duplicate buttons.
			if (filterItem instanceof TextOverlayFilterModel){
				TextOverlayFilterModel textFilter = (TextOverlayFilterModel) filterItem;

				title = textFilter.getText();

				filterHolder.title.setTextColor( textFilter.getTextStyle().getColor());
				// Alpha is stored on a 0 to 255 scale and converted to the 0 to 1 range that View
				// alpha uses; for example, 128 gives about 0.5.
				filterHolder.title.setAlpha((float) (textFilter.getTextStyle().getAlpha()/255.0));

				// A font is applied only when the name is non-empty and FontProvider resolves it
				// to a typeface.
				if (textFilter.getTextStyle() != null && textFilter.getTextStyle().getFontName().length() > 0){
					Typeface typeface = FontProvider.getAppTypeface( textFilter.getTextStyle().getFontName());

					if (typeface != null) {
						filterHolder.title.setTypeface(typeface);
					}
				}

				filterHolder.thumbnail.setVisibility(View.GONE);
				filterHolder.visibilityButton.setVisibility(View.GONE);
				filterHolder.lockButton.setVisibility(View.GONE);
				filterHolder.duplicateButton.setVisibility(View.GONE);
				filterHolder.moveUpButton.setVisibility(View.VISIBLE);

			} else {
				// When the content has no title, the file name after the last slash is used; for
				// example, a path ending in /clips/a.mp4 gives a.mp4.
				title = filterItem.content.title;
				if (title == null){
					title = filterItem.content.path.substring(filterItem.content.path.lastIndexOf("/") + 1);
				}

				// Non-text rows reset color, alpha and typeface because a recycled holder may
				// still carry a text overlay's styling.
				filterHolder.title.setTextColor( filterHolder.title.getResources().getColor(R.color.colorPrimary));
				filterHolder.title.setAlpha(1f);
				filterHolder.title.setTypeface(null);

				filterHolder.thumbnail.setVisibility(View.VISIBLE);

				// Media types 86 and 89 get every control, with lock and eye icons that match the
				// flags, and a 50 by 50 thumbnail decoded from the file at the content path.
				if (filterItem.mediaType == 86 || filterItem.mediaType == 89) {
					filterHolder.duplicateButton.setVisibility(View.VISIBLE);
					filterHolder.duplicateButton.setImageResource(R.drawable.icon_duplicate);
					filterHolder.visibilityButton.setVisibility(View.VISIBLE);
					filterHolder.lockButton.setVisibility(View.VISIBLE);

					if (filterItem.locked) {
						filterHolder.lockButton.setImageResource(R.drawable.icon_lock_fill_inverted);
					} else {
						filterHolder.lockButton.setImageResource(R.drawable.icon_lock);

					}

					if (filterItem.visible) {
						filterHolder.visibilityButton.setImageResource(R.drawable.icon_visible);
					} else {
						filterHolder.visibilityButton.setImageResource(R.drawable.icon_invisible);
					}
					filterHolder.moveUpButton.setVisibility(View.VISIBLE);

					try {
						Bitmap thumb = BitmapLoader.decodeScaledBitmap(Uri.fromFile(new File(filterItem.content.path)), filterHolder.thumbnail.getContext(),50,50,0);
						filterHolder.thumbnail.setImageBitmap(thumb);
					} catch (IOException e) {
						e.printStackTrace();
						// If decoding fails, the thumbnail is hidden so the row does not show an
						// image left over from an earlier bind.
						filterHolder.thumbnail.setVisibility(View.GONE);
					}
				}
				else if (filterItem.mediaType != 87) {
					// Any media type other than 86, 89 and 87 gets a disabled duplicate icon, a
					// fixed audio icon, and no visibility, lock or move-up controls.
					filterHolder.duplicateButton.setVisibility(View.VISIBLE);
					filterHolder.duplicateButton.setImageResource(R.drawable.icon_duplicate_disabled);
					filterHolder.visibilityButton.setVisibility(View.GONE);
					filterHolder.lockButton.setVisibility(View.GONE);
					filterHolder.moveUpButton.setVisibility(View.GONE);
					filterHolder.thumbnail.setImageResource(R.drawable.icon_audio);
				}
				else { // video: thumbnail taken from the video file
					filterHolder.duplicateButton.setVisibility(View.VISIBLE);
					filterHolder.duplicateButton.setImageResource(R.drawable.icon_duplicate_white);
					filterHolder.visibilityButton.setVisibility(View.VISIBLE);
					filterHolder.lockButton.setVisibility(View.VISIBLE);

					if (filterItem.locked) {
						filterHolder.lockButton.setImageResource(R.drawable.icon_lock_fill_inverted);
					} else {
						filterHolder.lockButton.setImageResource(R.drawable.icon_lock);

					}

					if (filterItem.visible) {
						filterHolder.visibilityButton.setImageResource(R.drawable.icon_visible);
					} else {
						filterHolder.visibilityButton.setImageResource(R.drawable.icon_invisible);
					}
					filterHolder.moveUpButton.setVisibility(View.VISIBLE);

					// MICRO_KIND asks the platform for a small frame from the video at this path;
					// if no frame can be made, the result is null and the image is cleared.
					Bitmap thumb = ThumbnailUtils.createVideoThumbnail(filterItem.content.path, MediaStore.Images.Thumbnails.MICRO_KIND);
					filterHolder.thumbnail.setImageBitmap(thumb);

				}

			}


			// Tags and click listeners are set again on every bind, so a recycled holder always
			// points at the filter now at its position.
			filterHolder.title.setText(title);

			filterHolder.root.setTag(position);
			filterHolder.root.setOnClickListener(this::onItemClick);

			filterHolder.removeButton.setTag(position);
			filterHolder.removeButton.setOnClickListener(this::onRemoveClick);

			filterHolder.duplicateButton.setTag(position);
			filterHolder.duplicateButton.setOnClickListener(this::onDuplicateClick);

			filterHolder.moveUpButton.setTag(position);
			filterHolder.moveUpButton.setOnClickListener(this::onMoveUpClick);

			filterHolder.moveDownButton.setTag(position);
			filterHolder.moveDownButton.setOnClickListener(this::onMoveDownClick);

			filterHolder.visibilityButton.setTag(position);
			filterHolder.visibilityButton.setOnClickListener(this::onVisibilityToggle);

			filterHolder.lockButton.setTag(position);
			filterHolder.lockButton.setOnClickListener(this::onLockToggle);
		}


	}

	/**
	 * creates the view holder for the given view type
	 */

	@NonNull
	@Override 
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		// The empty-state type inflates the placeholder layout, and every other type inflates a
		// filter row.
		if (viewType == TYPE_EMPTY){
			return new PlaceholderViewHolder(LayoutInflater.from(parent.getContext())
					.inflate(R.layout.view_placeholder_overlay_filters, parent, false));
		}
		else {
			return new FilterViewHolder(LayoutInflater.from(parent.getContext())
					.inflate(R.layout.view_filter_item, parent, false));
		}
	}

	/**
	 * represent the view.
	 */
	private static class PlaceholderViewHolder extends RecyclerView.ViewHolder {

		PlaceholderViewHolder(View itemView) {
			super(itemView);
		}
	}

	/**
	 * represent the view.
	 */
	private static class FilterViewHolder extends RecyclerView.ViewHolder {
		TextView title;
		ImageView thumbnail;
		ImageButton removeButton;
		ImageButton duplicateButton;
		ImageButton moveUpButton;
		ImageButton moveDownButton;
		ImageButton visibilityButton;
		ImageButton lockButton;

		View root;

		/**
		 * Child views are looked up once here and reused on each bind; the thumbnail is the view
		 * with the icon id.
		 */
		FilterViewHolder(View itemView) {
			super(itemView);

			title = itemView.findViewById(R.id.title);
			thumbnail = itemView.findViewById(R.id.icon);
			removeButton = itemView.findViewById(R.id.action_remove);
			duplicateButton = itemView.findViewById(R.id.action_duplicate);
			moveUpButton = itemView.findViewById(R.id.action_move_up);
			moveDownButton = itemView.findViewById(R.id.action_move_down);

			visibilityButton = itemView.findViewById(R.id.action_visibility);
			lockButton = itemView.findViewById(R.id.action_lock);
			root = itemView;
		}
	}

}
