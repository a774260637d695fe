/*
 * Robolectric tests for SplashScreenActivity's startup. The splash checks purchases through
 * BillingClient, records a premium state and a consent state in preferences, then opens
 * MainActivity. Each test sets BillingClient's static test hooks for the owned purchases and the
 * setup response code. runSplash advances the main looper one simulated second at a time until a
 * start shows up. The static initialized flag is reset in setUp; once set, a later splash only
 * brings the main screen forward, which the title test checks.
 */
package com.briderio.overlayvideoimage.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Looper;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.briderio.overlayvideoimage.R;
import com.briderio.overlayvideoimage.utilities.AppConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.time.Duration;

import app.util.PreferencesStore;

/** Real text measuring (native graphics), as the title fitting needs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SplashScreenActivityTest {
    private static final String PACKAGE = "com.briderio.overlayvideoimage";

    @Before
    public void setUp() throws Exception {
        // setBoolean with a null target works only on a static field, so the flag survives between
        // tests in the same JVM and must be cleared.
        Field initialized = SplashScreenActivity.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.setBoolean(null, false);
        // commit() writes synchronously, so the preferences are empty before the activity reads
        // them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
        // Both static hooks are reset before and after each test, so purchases or an error code
        // set by one test cannot reach the next.
        BillingClient.ownedPurchasesForTest.clear();
        BillingClient.setupResponseCodeForTest = BillingClient.BillingResponseCode.OK;
    }

    @After
    public void tearDown() {
        BillingClient.ownedPurchasesForTest.clear();
        BillingClient.setupResponseCodeForTest = BillingClient.BillingResponseCode.OK;
    }

    /**
     * Kept so a test can reach the activity after runSplash returns.
     */
    private ActivityController<SplashScreenActivity> controller;

    /** Starts the splash and runs the clock until it opens the next screen. */
    private Intent runSplash() {
        controller = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        Intent next = null;
        // Stops at the first started activity or after 20 simulated seconds. If nothing started,
        // null is returned and assertOpensMain reports "no screen opened".
        for (int second = 0; second < 20 && next == null; second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        return next;
    }

    private static void assertOpensMain(Intent next) {
        assertNotNull("no screen opened", next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Every path is expected to pass false for the premium-preference extra.
        assertFalse(next.getBooleanExtra("IntentDataUserPreferredPremium", false));
    }

    private static int pref(String key) {
        // A result of 0 means the key was never written.
        return (int) PreferencesStore.getPreference(key, 0);
    }

    @Test
    public void unpaidUserReachesMainAfterConsentServerFails() {
        Intent next = runSplash();

        assertOpensMain(next);
        assertTrue(controller.get().isFinishing());
        // With no purchases and the consent request failing, the user is stored as FREE with
        // consent ERROR.
        assertEquals(AppConstants.PremiumState.FREE, pref("premium_state"));
        assertEquals(AppConstants.ConsentState.ERROR, pref("gdpr_consent"));
    }

    @Test
    public void storedUnknownConsentIsNotAskedAgain() {
        // A stored UNKNOWN must survive the run and not be replaced by ERROR, so no new consent
        // request replaces it.
        PreferencesStore.putPreference("gdpr_consent", AppConstants.ConsentState.UNKNOWN);

        assertOpensMain(runSplash());
        assertEquals(AppConstants.ConsentState.UNKNOWN, pref("gdpr_consent"));
    }

    @Test
    public void billingUnavailableStillReachesMain() {
        BillingClient.setupResponseCodeForTest = BillingClient.BillingResponseCode.BILLING_UNAVAILABLE;

        assertOpensMain(runSplash());
        // When billing cannot be set up, premium_state stays unwritten at 0 rather than FREE, but
        // the consent step still runs.
        assertEquals(0, pref("premium_state"));
        assertEquals(AppConstants.ConsentState.ERROR, pref("gdpr_consent"));
    }

    @Test
    public void acknowledgedPremiumPurchaseSkipsConsent() {
        // The last argument marks the purchase acknowledged; an owned, purchased premium item for
        // this package makes the user PREMIUM.
        BillingClient.ownedPurchasesForTest.add(new Purchase(PACKAGE, "premium", "token-1", Purchase.PurchaseState.PURCHASED, true));

        assertOpensMain(runSplash());
        assertEquals(AppConstants.PremiumState.PREMIUM, pref("premium_state"));
        // For a premium user the consent key is never written.
        assertEquals(0, pref("gdpr_consent"));
    }

    @Test
    public void unacknowledgedPurchaseIsAcknowledgedBeforeMain() {
        Purchase purchase = new Purchase(PACKAGE, "premium", "token-2", Purchase.PurchaseState.PURCHASED, false);
        BillingClient.ownedPurchasesForTest.add(purchase);

        assertOpensMain(runSplash());
        // The splash acknowledges the purchase itself before moving on to the main screen.
        assertTrue(purchase.isAcknowledged());
        assertEquals(AppConstants.PremiumState.PREMIUM, pref("premium_state"));
    }

    @Test
    public void purchasesThatAreNotValidLeaveTheUserUnpaid() {
        // Each purchase fails one check: a different product, another package, and a pending
        // state. None of them counts.
        BillingClient.ownedPurchasesForTest.add(new Purchase(PACKAGE, "coins", "token-3", Purchase.PurchaseState.PURCHASED, true));
        BillingClient.ownedPurchasesForTest.add(new Purchase("other.app", "premium", "token-4", Purchase.PurchaseState.PURCHASED, true));
        BillingClient.ownedPurchasesForTest.add(new Purchase(PACKAGE, "premium", "token-5", Purchase.PurchaseState.PENDING, true));

        assertOpensMain(runSplash());
        assertEquals(0, pref("premium_state"));
        assertEquals(AppConstants.ConsentState.ERROR, pref("gdpr_consent"));
    }

    @Test
    public void titleSizeIsFittedToTheWidthOnceAndCached() {
        controller = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        SplashScreenActivity splash = controller.get();
        // Width of the root after layout, which the title is fitted to.
        int width = splash.findViewById(R.id.rl_root).getWidth();
        // The fitted size is cached in this preference.
        int size = pref("splash_screen_text_size");
        TextView title = splash.findViewById(R.id.txt_splash);

        assertTrue(width > 0);
        assertEquals(size, title.getTextSize(), 0.01f);
        Paint paint = new Paint();
        paint.setTypeface(Typeface.createFromAsset(splash.getAssets(), "fonts/azosans_regular.otf"));
        paint.setTextSize(size);
        Rect bounds = new Rect();
        String text = splash.getString(R.string.app_name);
        paint.getTextBounds(text, 0, text.length(), bounds);
        // The title is measured with the same font asset and the cached size. Its width must lie
        // within 80 px of the root's either way: for a width of 720, anything from 641 to 799
        // passes.
        assertTrue("text " + bounds.width() + " for width " + width, bounds.width() > width - 80 && bounds.width() < width + 80);

        // a later start of the same process only brings the main screen forward
        SplashScreenActivity again = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // initialized is still set from the first start in this test, so the second instance
        // finishes at once.
        assertTrue(again.isFinishing());
        Intent reorder = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), reorder.getComponent().getClassName());
        // The comparison covers the whole flags value, so REORDER_TO_FRONT must be the only flag
        // set.
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, reorder.getFlags());
    }

    @Test
    public void cachedTitleSizeIsUsed() {
        // A cached size is applied as it is, without measuring the text again.
        PreferencesStore.putPreference("splash_screen_text_size", 31);
        controller = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(31f, ((TextView) controller.get().findViewById(R.id.txt_splash)).getTextSize(), 0.01f);
    }
}
