/*
 * Shows a list of audio clips in a RecyclerView and turns taps into listener calls. Header rows
 * and clip rows share one ViewHolder, but each uses its own layout, chosen by the item's
 * recentTitle flag. The adapter keeps one piece of state of its own: the clip whose play button
 * was last pressed while it was not loaded. That clip decides whether the next press asks for a
 * fresh start or for a play/pause switch. After changing a clip's isPlaying or its playback, the
 * caller calls highlightModel so the row redraws with the matching icon.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.briderio.overlayvideoimage.R;
import com.briderio.overlayvideoimage.models.gallery.AudioMediaModel;

import java.util.ArrayList;

import app.util.AppUtils;

/**
 * The rows of audio items: a header row for each item flagged recentTitle, else the title, artist
 * and duration with a play/pause button and a button that picks the clip.
 */
public class AudioMediaAdapter extends RecyclerView.Adapter<AudioMediaAdapter.ViewHolder> {
    public interface AudioMediaListener {
        void onAudioItemTapped(AudioMediaModel model);

        /** A clip that is not the one loaded is to be played from its start. */
        void onPlayRequested(AudioMediaModel model);

        /** The loaded clip's isPlaying was switched: resume or pause it. */
        void onPlayPauseToggled(AudioMediaModel model);

        void onAudioChosen(AudioMediaModel model);
    }

    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_ITEM = 1;

    private final Context context;
    private final ArrayList<AudioMediaModel> items;
    private final AudioMediaListener listener;
    /**
     * The clip last sent to onPlayRequested, and null until the first press. It is compared by
     * identity, so a different object with equal content counts as another clip.
     */
    private AudioMediaModel loadedClip;

    public AudioMediaAdapter(Context context, ArrayList<AudioMediaModel> items, AudioMediaListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView details;
        final ImageButton playPause;
        final View choose;

        /**
         * Header rows are bound through title alone, so title is the only one of these ids the
         * header layout is read for.
         */
        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.tvSoundName);
            details = itemView.findViewById(R.id.tvDuration);
            playPause = itemView.findViewById(R.id.button_play_pause);
            choose = itemView.findViewById(R.id.btnOK);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).recentTitle ? VIEW_TYPE_HEADER : VIEW_TYPE_ITEM;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layout = viewType == VIEW_TYPE_HEADER ? R.layout.item_audio_header : R.layout.item_audio_media;
        return new ViewHolder(LayoutInflater.from(context).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        AudioMediaModel model = items.get(position);
        holder.title.setText(model.title);
        if (model.recentTitle) {
            // Header rows stop here: they get no details text, no icon and no click listeners.
            return;
        }
        holder.details.setText(model.artist == null ? AppUtils.formatDuration(model.getDuration())
                : model.artist + " - " + AppUtils.formatDuration(model.getDuration()));
        holder.playPause.setImageResource(model.isPlaying ? R.drawable.pause : R.drawable.play);
        holder.itemView.setOnClickListener(v -> listener.onAudioItemTapped(model));
        holder.playPause.setOnClickListener(v -> {
            // Example: a press on clip A with nothing loaded sets loadedClip to A and calls
            // onPlayRequested(A), leaving isPlaying untouched. A second press on A flips isPlaying
            // and calls onPlayPauseToggled(A). A press on B then makes B the loaded clip and
            // requests it from its start.
            if (model == loadedClip) {
                model.isPlaying = !model.isPlaying;
                listener.onPlayPauseToggled(model);
            } else {
                loadedClip = model;
                listener.onPlayRequested(model);
            }
        });
        holder.choose.setOnClickListener(v -> listener.onAudioChosen(model));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /** Redraws the row of the clip whose state changed. */
    public void highlightModel(AudioMediaModel model) {
        // A model not in the list gives -1, and nothing is redrawn.
        int index = items.indexOf(model);
        if (index >= 0) {
            notifyItemChanged(index);
        }
    }
}
