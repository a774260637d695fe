/*
 * Shows image or video items in a RecyclerView, with header rows for items flagged recentTitle,
 * and reports taps and long taps to the listener. The caller's list is held by reference, not
 * copied. So removeModel and updateModelPath change the same list the caller sees, then notify the
 * matching row. The mediaType fixed at construction decides, for every row, whether the second
 * line shows a duration or a size, and whether a thumbnail is decoded.
 */
package adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.briderio.overlayvideoimage.R;
import com.briderio.overlayvideoimage.models.ExtendedFile;
import com.briderio.overlayvideoimage.models.gallery.GalleryContentModel;
import com.briderio.overlayvideoimage.models.gallery.VisualMediaModel;

import java.util.ArrayList;

import app.util.AppUtils;
import app.util.BitmapLoader;

/**
 * The rows of image and video items: a header row for each item flagged recentTitle, else a row
 * with a thumbnail, the title and the size or duration. A tap and a long tap go to the listener.
 */
public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.ViewHolder> {
    public interface MediaActionListener {
        void onItemClicked(GalleryContentModel model);

        void onItemOptionsRequested(GalleryContentModel model);
    }

    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_ITEM = 1;

    private final Context context;
    private final ArrayList<VisualMediaModel> items;
    private final MediaActionListener listener;
    /**
     * A value of 87 gives the duration text and the video icon, with no decode. Any other value
     * gives the size in MB and tries a decoded thumbnail.
     */
    private final int mediaType;

    public GalleryAdapter(Context context, ArrayList<VisualMediaModel> items, MediaActionListener listener, int mediaType) {
        this.context = context;
        this.items = items;
        this.listener = listener;
        this.mediaType = mediaType;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView thumbnail;
        final TextView title;
        final TextView details;

        ViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.fileImage);
            title = itemView.findViewById(R.id.fileName);
            details = itemView.findViewById(R.id.fileDetails);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).recentTitle ? VIEW_TYPE_HEADER : VIEW_TYPE_ITEM;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layout = viewType == VIEW_TYPE_HEADER ? R.layout.item_gallery_header : R.layout.item_gallery_media;
        return new ViewHolder(LayoutInflater.from(context).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        VisualMediaModel model = items.get(position);
        holder.title.setText(model.title);
        if (model.recentTitle) {
            return;
        }
        // Size example: fileSize 5,242,880 bytes divided by 1,048,576 is 5.0, shown as "5.0 MB".
        holder.details.setText(mediaType == 87
                ? AppUtils.formatDuration(model.getDuration())
                : String.format(AppUtils.getUsLocale(), "%.1f MB", model.fileSize / (1024f * 1024f)));
        // The icon is set before any decode. That way a recycled row never keeps the previous
        // item's bitmap when this item has no uri, decodes to null, or throws.
        holder.thumbnail.setImageResource(mediaType == 87 ? R.drawable.ic_media_video : R.drawable.ic_media_image);
        if (mediaType != 87 && model.uri != null) {
            try {
                // Asked for at 96 by 96. A failure is only logged, and the row keeps the icon.
                Bitmap thumbnail = BitmapLoader.decodeScaledBitmap(model.uri, context, 96, 96, 0);
                if (thumbnail != null) {
                    holder.thumbnail.setImageBitmap(thumbnail);
                }
            } catch (Exception e) {
                AppUtils.logError("No thumbnail for " + model.path);
            }
        }
        holder.itemView.setOnClickListener(v -> listener.onItemClicked(model));
        // Returning true consumes the long press, so no click follows it.
        holder.itemView.setOnLongClickListener(v -> {
            listener.onItemOptionsRequested(model);
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Removes the item from the caller's list and animates out only that row. A model that is not
     * found leaves everything as it is.
     */
    public void removeModel(GalleryContentModel model) {
        int index = items.indexOf(model);
        if (index >= 0) {
            items.remove(index);
            notifyItemRemoved(index);
        }
    }

    public void updateModelPath(GalleryContentModel model, String path) {
        // Path and title change even when the model is not in this list; only the redraw depends
        // on finding it.
        model.path = path;
        model.title = new ExtendedFile(path).getFilenameWithoutExtension();
        int index = items.indexOf(model);
        if (index >= 0) {
            notifyItemChanged(index);
        }
    }
}
