/*
 * Runs a rate-the-app screen that routes each rating one of two ways. Ratings of four stars or
 * more copy any typed text to the clipboard and open the store review page through PremiumUtils.
 * Lower ratings show a short fake submission and then close. playStoreVisitTime is the state
 * shared across the steps: it is set just before the store opens, kept across recreation in the
 * saved-instance Bundle, and measured in onActivityResult to decide whether a review probably
 * happened. "PreferenceReviewSubmitted" is the flag both branches write.
 */
package com.briderio.overlayvideoimage.activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.briderio.overlayvideoimage.OverlayMediaApplication;
import com.briderio.overlayvideoimage.R;
import com.briderio.overlayvideoimage.utilities.PremiumUtils;
import app.util.PreferencesStore;
import app.util.AppUtils;

import java.util.Date;

public class ReviewAppActivity extends AppCompatActivity {
	/**
	 * Wall-clock millis when the store was opened, 0 if it never was; onActivityResult turns it
	 * into an elapsed duration.
	 */
	private long playStoreVisitTime;

	private void setupViews() {
		// A standard RatingBar progress drawable has three layers: 0 background, 1 secondary
		// progress, 2 filled progress. Only the filled stars get the accent colour, and the other
		// two get the grey.
		LayerDrawable reviewProgressDrawable = (LayerDrawable) ((RatingBar) findViewById(R.id.rating_bar)).getProgressDrawable();
		tintDrawable(reviewProgressDrawable.getDrawable(2), ContextCompat.getColor(this, R.color.colorAccent));
		tintDrawable(reviewProgressDrawable.getDrawable(1), ContextCompat.getColor(this, R.color.alto));
		tintDrawable(reviewProgressDrawable.getDrawable(0), ContextCompat.getColor(this, R.color.alto));
		findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		findViewById(R.id.rl_review).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The 4-star threshold decides between sending the user to the store and the local
				// thank-you path.
				if (((RatingBar) findViewById(R.id.rating_bar)).getRating() >= 4) {
					String reviewText = ((EditText) findViewById(R.id.txt_quick_complements_hint)).getText().toString().trim();
					if (reviewText.trim().length() > 0) {
						ClipboardManager cb = (ClipboardManager)
								getSystemService(Context.CLIPBOARD_SERVICE);
						ClipData clipboarData = ClipData.newPlainText("app_review", reviewText);
						if (cb != null) {
							cb.setPrimaryClip(clipboarData);
						}
						AppUtils.showToastWithCancel(getString(R.string.review_copied_for_playstore_paste_text), 1, 1);
					}
					// The timestamp must be taken before the store opens so that the return in
					// onActivityResult can measure how long the user stayed away.
					playStoreVisitTime = new Date().getTime();
					PremiumUtils.openPlayStoreReview(ReviewAppActivity.this);
				} else {
					findViewById(R.id.pb_submitting_review).setVisibility(View.VISIBLE);
					// Removing the listener stops repeated taps from queuing more delayed
					// thank-you tasks during the 3-second wait.
					findViewById(R.id.rl_review).setOnClickListener(null);
					OverlayMediaApplication.getInstance().handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							AppUtils.showToastWithCancel(getString(R.string.thanks_for_review_text), 1, 1);
							finish();
							// The flag is written after finish() is called, but it still runs
							// because the runnable continues to its end.
							PreferencesStore.putPreference("PreferenceReviewSubmitted", true);
						}
					}, 3000);
				}
			}
		});
	}

	private void tintDrawable(Drawable drawable, int color) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			DrawableCompat.setTint(drawable, color);
		} else {
			drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
		switch (requestCode) {
			case 622:
				// Only a recorded launch is measured. For example, leaving at t and returning 12 s
				// later gives 12000 > 10000, so the review counts as submitted, while a 5 s round
				// trip does not.
				if (playStoreVisitTime > 0) {
					playStoreVisitTime = new Date().getTime() - playStoreVisitTime;
					if (playStoreVisitTime > 10 * 1000) {
						PreferencesStore.putPreference("PreferenceReviewSubmitted", true);
					}
				}
				finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.review_app_activity);
		if (savedInstanceState != null) {
			// This restores the launch time if the activity was destroyed while the store was in
			// front, so the elapsed check still works.
			if (savedInstanceState.containsKey("googlePlayStoreActivityTime")) {
				playStoreVisitTime = savedInstanceState.getLong("googlePlayStoreActivityTime");
			}
		}
		setupViews();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Nothing is saved while the value is 0, which matches the "never opened" meaning that
		// onActivityResult tests for.
		if (playStoreVisitTime != 0) {
			outState.putLong("googlePlayStoreActivityTime", playStoreVisitTime);
		}
	}
}
