/*
 * Drives the launch screen: it sizes the title text and background image once the root is laid
 * out, then queries billing to decide between the premium and free paths. Unacknowledged valid
 * purchases are acknowledged before moving on, while acknowledged ones go straight to
 * MainActivity. Free users go through a consent step. An ad-consent SDK lookup fills consentStatus
 * asynchronously, and a self-rescheduling navigation task polls that field on the app handler.
 * Depending on the value, the task shows the consent form, stores the result and opens
 * MainActivity, or gives up after about 14.5 seconds. The static initialized flag keeps the full
 * startup from running twice in one process.
 */
package com.briderio.overlayvideoimage.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.briderio.overlayvideoimage.OverlayMediaApplication;
import com.briderio.overlayvideoimage.R;
import com.briderio.overlayvideoimage.components.DottedProgressBar;
import com.briderio.overlayvideoimage.utilities.AdUtils;
import com.briderio.overlayvideoimage.utilities.AppConstants;
import com.briderio.overlayvideoimage.utilities.ImageUtils;
import com.briderio.overlayvideoimage.utilities.PremiumUtils;
import app.util.PreferencesStore;
import app.util.AppUtils;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.List;

public class SplashScreenActivity extends BillingBaseActivity {
	/**
	 * This is static, so it outlives the activity instance. A later splash launch in the same
	 * process only brings MainActivity forward.
	 */
	private static boolean initialized;
	private ConsentForm consentForm;

	private long startTime;
	/**
	 * This field is written by consent SDK and form callbacks and read by the navigation task; 0,
	 * the constructor value, means no answer has arrived yet.
	 */
	private int consentStatus;

	public SplashScreenActivity() {
		startTime = 0;
		consentForm = null;
		consentStatus = 0;
	}

	private void prepareConsentAndDelay() {
		// A stored state other than UNKNOWN triggers a fresh SDK lookup. Otherwise consentStatus
		// is set to UNKNOWN right away, so the first navigation check proceeds without a form.
		int lastKnownConsentStatus = (int) PreferencesStore.getPreference("gdpr_consent", 0);
		if (lastKnownConsentStatus != AppConstants.ConsentState.UNKNOWN) {
			requestConsentUpdate();
		} else {
			consentStatus = AppConstants.ConsentState.UNKNOWN;
		}

		startTime = new Date().getTime();
		// The two chained 1-second delays make the first navigation check run about 2 s after
		// startTime.
		OverlayMediaApplication.getInstance().handler.postDelayed(new Runnable() {
			@Override
			public void run() {

				OverlayMediaApplication.getInstance().handler.postDelayed(createNavigationTask(), 1 * 1000);
			}
		}, 1 * 1000);
	}

	private void requestConsentUpdate() {
		ConsentInformation.getInstance(SplashScreenActivity.this).requestConsentInfoUpdate(new String[]{"pub-0000000000000000"}, new ConsentInfoUpdateListener() {
			@Override
			public void onConsentInfoUpdated(ConsentStatus status) {
				// Outside the EEA, or where location is known not to need consent, the status maps
				// to UNKNOWN. Inside it, any status other than personalized or non-personalized
				// becomes REQUIRED, which makes the navigation task show the form.
				if (ConsentInformation.getInstance(SplashScreenActivity.this).isRequestLocationInEeaOrUnknown()) {
					if (status == ConsentStatus.PERSONALIZED) {
						consentStatus = AppConstants.ConsentState.PERSONALIZED;
					} else if (status == ConsentStatus.NON_PERSONALIZED) {
						consentStatus = AppConstants.ConsentState.NON_PERSONALIZED;
					} else {
						consentStatus = AppConstants.ConsentState.REQUIRED;
					}
				} else {
					consentStatus = AppConstants.ConsentState.UNKNOWN;
				}
			}

			@Override
			public void onFailedToUpdateConsentInfo(String s) {
				consentStatus = AppConstants.ConsentState.ERROR;
			}
		});
	}

	private Runnable createNavigationTask() {
		return new Runnable() {
			@Override
			public void run() {
				// While no answer has arrived, the task reposts itself every second. Checks land
				// near 2 s, 3 s and so on, and once 14500 ms have passed since startTime it goes
				// to MainActivity without a consent result.
				if (consentStatus == 0) {
					if ((new Date()).getTime() - startTime < 14500L) {
						OverlayMediaApplication.getInstance().handler.postDelayed(createNavigationTask(), 1 * 1000);
					} else {
						finish();
						startActivity(new Intent(SplashScreenActivity.this, MainActivity.class));
					}
				} else if (consentStatus == AppConstants.ConsentState.REQUIRED) {
					showConsentForm();
				} else if (consentStatus != AppConstants.ConsentState.DISMISSED) {
					PreferencesStore.putPreference("gdpr_consent", consentStatus);
					// Save the consent status for AdRequest
					if (consentStatus == AppConstants.ConsentState.PERSONALIZED) { // Personalized Ad
						ConsentInformation.getInstance(SplashScreenActivity.this).setConsentStatus(ConsentStatus.PERSONALIZED);
					} else if (consentStatus == AppConstants.ConsentState.NON_PERSONALIZED) { // Non-Personalized Ad
						ConsentInformation.getInstance(SplashScreenActivity.this).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
					}

					finish();
					startActivity(new Intent(SplashScreenActivity.this, MainActivity.class));
				}
			}
		};
	}

	private void setSplashImage(int width, final int height) {
		// A width of 0 means the root has not been laid out yet, so the decode waits for the first
		// layout pass below.
		if (width > 0) {
			try {
				Bitmap splashImage = ImageUtils.decodeResourceBitmap(R.drawable.splash_screen_background, this, height, width);
				if (splashImage != null) {
					((ImageView) findViewById(R.id.img_splash_screen)).setImageBitmap(splashImage);
					View splashText = findViewById(R.id.txt_splash);
					((FrameLayout.LayoutParams) splashText.getLayoutParams()).gravity = Gravity.BOTTOM;
					((FrameLayout.LayoutParams) splashText.getLayoutParams()).bottomMargin = AppUtils.dpToPx(20);
				} else {
					// A null bitmap is turned into an exception so that it shares the fallback
					// below: the image is hidden and the dotted progress animation is shown.
					throw new Exception("generateThumbnail Returned Null");
				}
			} catch (Exception e) {
				AppUtils.logError("Exception while setting splash screen image");
				AppUtils.reportException(e);

				findViewById(R.id.img_splash_screen).setVisibility(View.GONE);
				findViewById(R.id.dotsProgressBar).setVisibility(View.VISIBLE);
				((DottedProgressBar) findViewById(R.id.dotsProgressBar)).startProgress();
			}
		} else {
			findViewById(R.id.rl_root).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// The listener removes itself first, so the retry runs once and not on every
					// later layout.
					findViewById(R.id.rl_root).getViewTreeObserver().removeOnGlobalLayoutListener(this);
					setSplashImage(findViewById(R.id.rl_root).getWidth(), findViewById(R.id.rl_root).getHeight());
				}
			});
		}
	}

	private void fitSplashText(int width) {
		if (width > 0) {
			// The computed size is cached in preferences, so text measuring happens only on the
			// first launch.
			int fontSize = (int) PreferencesStore.getPreference("splash_screen_text_size", 0);
			Typeface font = Typeface.createFromAsset(getAssets(), "fonts/azosans_regular.otf");
			if (fontSize == 0) {
				Paint textPaint = new Paint();
				Rect bounds = new Rect();

				// The search starts at 25 px and moves one pixel at a time, measured with the same
				// font the TextView will use.
				fontSize = 25;
				textPaint.setTypeface(font);
				String text = getString(R.string.app_name);
				textPaint.setTextSize(fontSize);
				textPaint.getTextBounds(text, 0, text.length(), bounds);
				int widthOfText = bounds.width();

				// Step the text size until it fits the view, or grows to within 80px of its width
				if (widthOfText > width) {
					// Shrinking stops once the text is no wider than the view.
					while (widthOfText > width) {
						fontSize--;
						textPaint.setTextSize(fontSize);
						textPaint.getTextBounds(text, 0, text.length(), bounds);
						widthOfText = bounds.width();
					}

				} else {
					// Growing stops at the first size whose text is wider than width - 80. For
					// example, with a 1080 px view the text ends just over 1000 px wide, which
					// leaves a margin of under 80 px.
					while (widthOfText <= width - 80) {
						fontSize++;
						textPaint.setTextSize(fontSize);
						textPaint.getTextBounds(text, 0, text.length(), bounds);
						widthOfText = bounds.width();
					}
				}
				PreferencesStore.putPreference("splash_screen_text_size", fontSize);
			}

			((TextView) findViewById(R.id.txt_splash)).setTypeface(font);
			((TextView) findViewById(R.id.txt_splash)).setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);

			// The image step follows the text fit, so both use the root size from the same layout
			// pass.
			setSplashImage(findViewById(R.id.rl_root).getWidth(), findViewById(R.id.rl_root).getHeight());
		} else {
			findViewById(R.id.rl_root).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					findViewById(R.id.rl_root).getViewTreeObserver().removeOnGlobalLayoutListener(this);
					fitSplashText(findViewById(R.id.rl_root).getWidth());
				}
			});
		}
	}

	private void showConsentForm() {
		URL privacyUrl = null;
		try {
			privacyUrl = new URL("https://apps.example/privacy-policy.html");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		ConsentForm.Builder formBuilder = new ConsentForm.Builder(SplashScreenActivity.this, privacyUrl);
		formBuilder.withListener(new ConsentFormListener() {
			@Override
			public void onConsentFormClosed(
					ConsentStatus newConsentStatus,
					Boolean userPrefersAdFree) {
				// Consent form was closed.
				ConsentInformation.getInstance(SplashScreenActivity.this).setConsentStatus(newConsentStatus);
				// Any status other than personalized is stored as NON_PERSONALIZED, so the saved
				// value always leaves the "needs form" state.
				consentStatus = newConsentStatus == ConsentStatus.PERSONALIZED ? AppConstants.ConsentState.PERSONALIZED : AppConstants.ConsentState.NON_PERSONALIZED;
				PreferencesStore.putPreference("gdpr_consent", consentStatus);

				finish();
				Intent intent = new Intent(SplashScreenActivity.this, MainActivity.class);
				// Choosing the ad-free option does not change the consent status here. It only
				// tells MainActivity through an extra.
				if (userPrefersAdFree) {
					intent.putExtra("IntentDataUserPreferredPremium", true);
				}
				startActivity(intent);
			}

			@Override
			public void onConsentFormError(String errorDescription) {
				// Consent form error: the navigation task stores it and goes on to the main screen.
				consentStatus = AppConstants.ConsentState.ERROR;
				// Posting the task instead of calling it directly lets it run on the handler like
				// the other navigation checks.
				OverlayMediaApplication.getInstance().handler.post(createNavigationTask());
			}

			@Override
			public void onConsentFormLoaded() {
				// Consent form loaded successfully.
				if (!isFinishing() && !isDestroyed()) {
					// load() is asynchronous, so the form may finish loading after the user has
					// left. The isFinishing and isDestroyed guard skips showing it then.
					findViewById(R.id.dotsProgressBar).setVisibility(View.INVISIBLE);
					if (consentForm != null) {
						consentForm.show();
					}
				}
			}

			@Override
			public void onConsentFormOpened() {
				// Consent form was displayed.
				consentStatus = AppConstants.ConsentState.DISMISSED;
			}
		});
		formBuilder.withPersonalizedAdsOption();
		formBuilder.withNonPersonalizedAdsOption();
		formBuilder.withAdFreeOption();

		consentForm = formBuilder.build();
		consentForm.load();
	}

	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
		boolean canReachMain = true;
		boolean isPremium = false;
		// A null list or a non-OK response skips the loop. canReachMain then stays true, and the
		// user is treated as non-premium and sent through the consent flow.
		if (list != null && billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

			for (Purchase p : list) {
				if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED && PremiumUtils.isPurchaseValid(p)) {
					// An unacknowledged purchase blocks the normal exit. Navigation waits for the
					// acknowledge callback, which marks the user premium whatever its result code
					// is.
					if (!p.isAcknowledged()) {
						canReachMain = false;
						final String purchaseToken = p.getPurchaseToken();
						runWhenReady(new Runnable() {
							@Override
							public void run() {
								AcknowledgePurchaseParams.Builder params =
										AcknowledgePurchaseParams.newBuilder();
								params.setPurchaseToken(purchaseToken);
								AcknowledgePurchaseParams acknowledgePurchaseParams = params.build();
								billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
									@Override
									public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
										PremiumUtils.setPremiumState(AppConstants.PremiumState.PREMIUM);
										// Billing ends only after the acknowledge reply has
										// arrived, because the client is still needed until then.
										endBilling();
										finish();
										startActivity(new Intent(SplashScreenActivity.this, MainActivity.class));
									}
								});
							}
						});
					} else {
						isPremium = true;
						PremiumUtils.setPremiumState(AppConstants.PremiumState.PREMIUM);
					}

				}
			}
			// Free state and ad setup happen only when the store returns no purchases at all. A
			// list of only pending or invalid purchases leaves the stored premium state untouched.
			if (list.size() == 0 && !isPremium) {
				if (PremiumUtils.shouldShowAds()) {
					AdUtils.initAds(this);
					OverlayMediaApplication.onAdsInitialized();
				}
				PremiumUtils.setPremiumState(AppConstants.PremiumState.FREE);
			}

		}
		// This step is reached unless an acknowledgement is pending. An acknowledged premium
		// purchase goes straight to MainActivity, and everyone else gets the consent delay.
		if (canReachMain) {
			endBilling();
			if (!isPremium) {
				prepareConsentAndDelay();
			} else {
				finish();
				startActivity(new Intent(SplashScreenActivity.this, MainActivity.class));
			}
		}
	}

	@Override
	public void onBackPressed() {
		SplashScreenActivity.this.finish();
		// Calling System.exit ends the whole process, not just this activity.
		System.exit(0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This drops a splash instance that was launched on top of an existing task, so it cannot
		// restart the app flow there.
		if (!isTaskRoot()) {
			finish();
			return;
		}
		if (!initialized) {
			setContentView(R.layout.splash_screen_activity);
			initialized = true;

			if (PremiumUtils.shouldShowAds()) {
				AdUtils.initAds(this);
				OverlayMediaApplication.onAdsInitialized();
			}

			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

			// This is called before layout, so the width is usually 0. fitSplashText then defers
			// itself to the first layout pass.
			fitSplashText(findViewById(R.id.rl_root).getWidth());

			BillingClient.Builder _builder = BillingClient.newBuilder(this);
			_builder.setListener(this);
			_builder.enablePendingPurchases();
			billingClient = _builder.build();
			// The first runnable runs once billing connects and the second runs on failure. A
			// failed connection skips the purchase checks and goes straight to the consent flow.
			initBilling(new Runnable() {
				@Override
				public void run() {
					onBillingReady();
				}
			}, new Runnable() {
				@Override
				public void run() {
					prepareConsentAndDelay();
				}
			});
		} else {
			Intent i = new Intent(this, MainActivity.class);
			// REORDER_TO_FRONT reuses a running MainActivity instead of stacking a new one.
			i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(i);
			finish();
		}
	}
}
