/*
 * Robolectric tests for ReviewAppActivity. A rating set on the bar and a tap on rl_review either
 * send the user to the app's store page, or thank them locally and close. High ratings are tested
 * at 5 and 4 stars, the local path at 2. The outcome is read back from the
 * PreferenceReviewSubmitted preference through submitted().
 */
package com.briderio.overlayvideoimage.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.RatingBar;

import com.briderio.overlayvideoimage.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import app.util.PreferencesStore;

@RunWith(RobolectricTestRunner.class)
public class ReviewAppActivityTest {
    private static boolean submitted() {
        // Defaults to false while the key has never been written.
        return (boolean) PreferencesStore.getPreference("PreferenceReviewSubmitted", false);
    }

    @Test
    public void highRatingCopiesTheTextAndOpensTheStoreReview() {
        ActivityController<ReviewAppActivity> controller = Robolectric.buildActivity(ReviewAppActivity.class).setup();
        ReviewAppActivity review = controller.get();
        ((RatingBar) review.findViewById(R.id.rating_bar)).setRating(5);
        ((EditText) review.findViewById(R.id.txt_quick_complements_hint)).setText("Great app ");

        // The typed text ends in a space; the clipboard is expected to hold it trimmed, as "Great
        // app".
        review.findViewById(R.id.rl_review).performClick();

        ClipboardManager clipboard = (ClipboardManager) review.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Great app", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The store page is opened for a result under request code 622, so the activity can time
        // how long the user stayed away. The id query parameter carries the package name.
        ShadowActivity.IntentForResult store = shadowOf(review).getNextStartedActivityForResult();
        assertEquals(622, store.requestCode);
        assertEquals(Intent.ACTION_VIEW, store.intent.getAction());
        assertEquals("com.briderio.overlayvideoimage", store.intent.getData().getQueryParameter("id"));

        // a quick return does not count as a review; one after more than 10 s does
        shadowOf(review).receiveResult(store.intent, Activity.RESULT_CANCELED, null);
        assertEquals(false, submitted());
    }

    @Test
    public void returningFromTheStoreAfterTenSecondsMarksTheReviewSubmitted() throws Exception {
        ReviewAppActivity review = Robolectric.buildActivity(ReviewAppActivity.class).setup().get();
        ((RatingBar) review.findViewById(R.id.rating_bar)).setRating(4);
        review.findViewById(R.id.rl_review).performClick();
        ShadowActivity.IntentForResult store = shadowOf(review).getNextStartedActivityForResult();

        // The visit start time is private. Reflection moves it back 11000 ms, so the return counts
        // as more than 10 s later without waiting: a start time of t becomes t - 11000.
        java.lang.reflect.Field visit = ReviewAppActivity.class.getDeclaredField("playStoreVisitTime");
        visit.setAccessible(true);
        visit.setLong(review, visit.getLong(review) - 11_000);
        shadowOf(review).receiveResult(store.intent, Activity.RESULT_CANCELED, null);

        assertTrue(submitted());
        assertTrue(review.isFinishing());
    }

    @Test
    public void lowRatingThanksAndMarksTheReviewSubmitted() {
        ReviewAppActivity review = Robolectric.buildActivity(ReviewAppActivity.class).setup().get();
        ((RatingBar) review.findViewById(R.id.rating_bar)).setRating(2);

        review.findViewById(R.id.rl_review).performClick();
        // The 2-star path shows the progress bar and starts no activity.
        assertEquals(android.view.View.VISIBLE, review.findViewById(R.id.pb_submitting_review).getVisibility());
        assertEquals(null, shadowOf(review).getNextStartedActivityForResult());
        // Three seconds of looper time run the delayed work that records the flag and finishes the
        // activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        assertTrue(submitted());
        assertTrue(review.isFinishing());
    }
}
