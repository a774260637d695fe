package adapter;

import app.util.MediaHelper;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.briderio.overlayvideoimage.R;
import com.briderio.overlayvideoimage.models.overlay.OverlayMovementModel;

import java.util.ArrayList;

/**
 * <ul>
 *     <li>Provides items and views (called ViewHolder from the Recycler view) to the container (RecyclerView)</li>
 *     <li>Called when creating each ViewHolder for the number of items provided by {@link #getItemCount()}</li>
 *     <li>Called rebind the ViewHolder when View creating, using the respective data from {@link #onBindViewHolder(RecyclerView.ViewHolder, int)}</li>
 * </ul>
 *
 */


public class AnimationAdapter extends  RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private final ArrayList<OverlayMovementModel> items;
	/**
	 * Starts at 0. The constructor only changes it for non-negative values, so -1 leaves the first
	 * item selected.
	 */
	private int selectedPosition = 0; // the first item is selected by default

	private final OnMovementSelectedListener listener;

	public interface OnMovementSelectedListener {
		void onMovementSelected(OverlayMovementModel selectedMovement);
	}

	public AnimationAdapter(ArrayList<OverlayMovementModel> items, OnMovementSelectedListener listener, int selectedPosition) {
		this.items = items;
		this.listener = listener;

		if (selectedPosition > -1)
			this.selectedPosition = selectedPosition;
	}


	/**
	 * @return the number of items in our list (Recycler view)
	 */
	@Override
	public int getItemCount() {
		return items.size();
	}

	/**
	 * Reads the item through the label's tag, so the tag must be set before this runs.
	 * onBindViewHolder sets it before posting.
	 */
	private void animateText(TextViewHolder holder) {
		String scrollMode = items.get((int) holder.label.getTag()).scrollMode;

		long duration = items.get((int) holder.label.getTag()).getDuration();
		// A negative duration is replaced by MediaHelper.ScrollModes.limit and written back to the
		// model, so later binds reuse it.
		if (duration < 0){
			duration = MediaHelper.ScrollModes.limit;
			items.get((int) holder.label.getTag()).setDuration( duration);
		}

		// Only the four slide directions start an animation here. Other modes, such as scroll,
		// start none.
		if (scrollMode.equals(MediaHelper.ScrollModes.leftToRight)) {
			startAnimation(holder.label, R.anim.slide_right, duration);
		} else if (scrollMode.equals(MediaHelper.ScrollModes.rightToLeft)) {
			startAnimation(holder.label, R.anim.slide_left, duration);
		}
		else if (scrollMode.equals(MediaHelper.ScrollModes.topToBottom)) {
			startAnimation(holder.label, R.anim.slide_top, duration);
		}
		else if (scrollMode.equals(MediaHelper.ScrollModes.bottomToTop)) {
			startAnimation(holder.label, R.anim.slide_bottom, duration);
		}

	}

	/**
	 * Each time the animation ends, it is restarted 500 ms later, so it loops with a pause between
	 * runs.
	 */
	private void startAnimation(TextView textView, int animId, long duration) {
		// Load the animation from the XML resource
		Animation animation = AnimationUtils.loadAnimation(textView.getContext(), animId);
		// The model's duration overrides whatever duration the XML sets.
		animation.setDuration(duration); // Set the duration for the animation

		// Set an AnimationListener to repeat the animation when it finishes
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Delay the restart of the animation
				textView.postDelayed(() -> textView.startAnimation(animation), 500); // 500 milliseconds delay
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});

		// Start the animation on the TextView
		textView.startAnimation(animation);
	}

	/**
	 * We do our data binding here. based on the position
	 * if you possesses a different type of views here you can based the on the view type. (see {@link #getItemViewType(int)})
	 */
	@Override 
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		TextViewHolder textViewHolder = (TextViewHolder) holder;

		// The highlight is set or cleared on every bind because recycled holders keep their old
		// background.
		if (position == selectedPosition)
			textViewHolder.itemView.setBackgroundResource(R.drawable.bg_view_round);
		else
			textViewHolder.itemView.setBackgroundResource(R.color.transparent);

		// A recycled row stops the slide that it ran before, whose listener would restart it.
		if (textViewHolder.label.getAnimation() != null)
			textViewHolder.label.getAnimation().setAnimationListener(null);
		textViewHolder.label.clearAnimation();

		// Scroll mode uses a marquee. A TextView only runs a marquee while it is single-line and
		// selected, and this one repeats 5 times.
		if (items.get(position).scrollMode.equals(MediaHelper.ScrollModes.scroll)) {

			// A long sample text, so the label has more content than it can show.
			String string = "\u067e\u0627\u06a9 \u0633\u0631\u0632\u0645\u06cc\u0646 \u0634\u0627\u062f \u0628\u0627\u062f \u0643\u0634\u0648\u0631\u0650 \u062d\u0633\u064a\u0646 \u0634\u0627\u062f \u0628\u0627\u062f \u062a\u064f\u0648 \u0646\u0634\u0627\u0646\u0650 \u0639\u0632\u0645\u0650 \u0639\u0627\u0644\u06cc \u0634\u0627\u0646 \u0627\u0631\u0636\u0650 \u067e\u0627\u06a9\u0633\u062a\u0627\u0646! \u0645\u0631\u06a9\u0632\u0650 \u06cc\u0642\u06cc\u0646 \u0634\u0627\u062f \u0628\u0627\u062f \u067e\u0627\u06a9 \u0633\u0631\u0632\u0645\u06cc\u0646 \u06a9\u0627 \u0646\u0638\u0627\u0645 \u0642\u0648\u0651\u062a\u0650\u0650 \u0627\u064f\u062e\u0648\u0651\u062a\u0650 \u0639\u0648\u0627\u0645 \u0642\u0648\u0645\u060c \u0645\u0644\u06a9\u060c \u0633\u0644\u0637\u0646\u062a \u067e\u0627\u0626\u0646\u062f\u0647 \u062a\u0627\u0628\u0646\u062f\u0647 \u0628\u0627\u062f! \u0634\u0627\u062f \u0628\u0627\u062f \u0645\u0646\u0632\u0644\u0650 \u0645\u0631\u0627\u062f \u067e\u0631\u0686\u0645\u0650 \u0633\u062a\u0627\u0631\u0647 \u0648 \u06c1\u0644\u0627\u0644 \u0631\u06c1\u0628\u0631\u0650 \u062a\u0631\u0642\u0651\u06cc \u0648 \u06a9\u0645\u0627\u0644 \u062a\u0631\u062c\u0645\u0627\u0646\u0650 \u0645\u0627\u0636\u06cc\u060c \u0634\u0627\u0646\u0650 \u062d\u0627\u0644 \u062c\u0627\u0646\u0650 \u0627\u0633\u062a\u0642\u0628\u0627\u0644! \u0633\u0627\u06cc\u06c2 \u062e\u062f\u0627\u0626\u06d2 \u0630\u0648\u0627\u0644\u062c\u0644\u0627\u0644";
			textViewHolder.label.setText(string);
			textViewHolder.label.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			textViewHolder.label.setSingleLine(true);
			textViewHolder.label.setMarqueeRepeatLimit(5);
			textViewHolder.label.setSelected(true);

		}
		else{
			// A short sample text for the slide modes.
			textViewHolder.label.setText("\u0627\u0628 \u067e");
			textViewHolder.label.setSelected(false);
		}

		// Must be set before the delayed animateText call below, which reads it.
		textViewHolder.label.setTag(position);
		textViewHolder.label.postDelayed(() -> animateText(textViewHolder), 500);

		// Set item views based on your views and data model
		textViewHolder.label.setOnClickListener(this::onItemClick);

	}

	/**
	 * Tapping the item that is already selected does nothing.
	 */
	private void onItemClick(View view) {
		int previousPosition = selectedPosition;
		selectedPosition = (int) view.getTag();

		if (previousPosition != selectedPosition) {
			if (listener != null){
				// The listener gets the newly selected model before the rows are redrawn.
				listener.onMovementSelected(items.get(selectedPosition));
			}

			if (previousPosition != RecyclerView.NO_POSITION)
				notifyItemChanged(previousPosition);
			notifyItemChanged(selectedPosition);
		}
	}



	/**
	 * creates the view holder for the given view type
	 */
	@NonNull
	@Override 
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		return new TextViewHolder(LayoutInflater.from(parent.getContext())
				.inflate(R.layout.view_text_view_mode, parent, false));
	}

	/**
	 * represent the view.
	 */
	private static class TextViewHolder extends RecyclerView.ViewHolder {
		TextView label;

		TextViewHolder(View itemView) {
			super(itemView);
			label = itemView.findViewById(R.id.tv_label);
		}
	}

}
