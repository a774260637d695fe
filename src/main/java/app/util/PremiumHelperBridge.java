/*
 * Static pass-throughs to the Premium facade and PermissionUtils, covering purchase state, offers,
 * ads, rating, theme mode, support email and runtime permissions. Most methods forward their
 * arguments in a single call. requestPermissions wires three handlers on a
 * MultiplePermissionsRequester to private helpers that show dialogs or notify a
 * PermissionGrantCallback.
 */
package app.util;

import android.app.Activity;
import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.briderio.overlayvideoimage.R;
import com.telriro.permissions.MultiplePermissionsRequester;
import com.telriro.permissions.PermissionUtils;
import com.telriro.premiumhelper.Premium;

import logging.Logger;

import java.util.List;
import java.util.Map;

public class PremiumHelperBridge {



    /**
     * Invoked from the requester's granted handler that requestPermissions registers.
     */
    public interface PermissionGrantCallback {
        void onPermissionsGranted();
    }

    public static boolean isPremium() {
        return Premium.hasActivePurchase();
    }

    public static void openPremiumFromSettings(Activity activity) {
        Premium.showPremiumOffering(activity, "settings");
    }

    public static void ignoreNextAppStart() {
        Premium.ignoreNextAppStart();
    }

    public static void showPremiumScreen(AppCompatActivity activity) {
        Premium.showHappyMoment(activity, -1, 1000);
    }

    public static boolean isPremiumActivityShown(Activity activity) {
        // Returns whatever Premium.onMainActivityBackPressed reports for this activity, so each
        // call also runs that method.
        return Premium.onMainActivityBackPressed(activity);
    }

    /**
     * Returns true for an empty array. Stops at the first permission for which PermissionUtils.has returns false.
     */
    public static boolean hasAllPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (!PermissionUtils.has(context, permission)) {
                return false;
            }
        }
        return true;
    }

    public static void requestPermissions(Context context, MultiplePermissionsRequester requester,
                                          PermissionGrantCallback callback){
        // Registers three handlers before request is called. Going by the helpers' signatures below, the
        // lambda parameter named result is the requester itself.
        requester
                .onGranted(result -> notifyPermissionsGranted(callback, result))
                .onPermanentlyDenied(
                        (result, deniedPermissions, resultCode) ->
                                showPermanentDenialDialog(context, result, deniedPermissions, resultCode))
                .onRationale(
                        (result, rationale) -> showRationaleDialog(context, result, rationale))
                .request();
    }

    public static void showRateDialog(FragmentManager fragmentManager){
        Premium.showRateDialog(fragmentManager);
    }

    public static void showInfoDialog(Activity activity){
        // Sends an email through Premium.Utils.sendEmail, passing two support string resources as
        // its arguments.
        Premium.Utils.sendEmail(activity, activity.getString(R.string.support_email),
                activity.getString(R.string.support_email_vip));
    }

    public static void disableDarkMode(){
        Premium.Utils.setDayMode();
    }

    public static void enableDarkMode(){
        Premium.Utils.setNightMode();
    }

    public static void showSpecialOffer(Activity activity){
        Premium.Utils.showSpecialOffer(activity);
    }

    public static void showInterstitialAd(Activity activity){
        Premium.Ads.showInterstitialAd(activity);
    }

    public static void showInterstitialAdOnNextActivity(Activity activity) {
        Premium.Ads.showInterstitialAdOnNextActivity(activity);
    }

    public static void showOnActionInterstitialAd(Activity activity) {
        // The activity's simple class name is logged before the on-action interstitial is
        // requested.
        Logger.log("InterstitialAd: showOnActionInterstitialAd(): " + "Activity=%s",
                activity.getClass().getSimpleName());
        Premium.Ads.showInterstitialAdOnAction(activity);
    }

    public static void showAppOpenAd(Activity activity) {
        Premium.showAppOpenAd(activity);
    }

    public static void showRewardAd(Activity activity) {
        Premium.showRewardedAd(activity);
    }

    private static void showPermanentDenialDialog(Context context, MultiplePermissionsRequester permissionsRequester, Map deniedPermissionsResult, Boolean doNotAskAgain) {
        // The settings dialog appears only when the flag is true; otherwise nothing is shown. The
        // requester and the denied-permission map are not read here.
        if (doNotAskAgain) {
            PermissionUtils.showOpenSettingsDialog(context,
                    context.getString(R.string.permission_dialog_title),
                    context.getString(R.string.permission_settings_message),
                    context.getString(R.string.permission_go_to_settings),
                    context.getString(R.string.permission_not_now));
        }
    }

    private static void showRationaleDialog(Context context, MultiplePermissionsRequester permissionsRequester, List rationaleDeniedPermissions) {
        // The requester goes to PermissionUtils.showRationale with three string resources; the
        // list of permissions is not read.
        PermissionUtils.showRationale(context,
                permissionsRequester,
                context.getString(R.string.permission_dialog_title),
                context.getString(R.string.permission_rationale_message),
                context.getString(R.string.permission_go_to_settings));
    }

    private static void notifyPermissionsGranted(PermissionGrantCallback callback, MultiplePermissionsRequester permissionsRequester) {
        // A null callback is allowed, and the grant is then ignored.
        if (callback != null) {
            callback.onPermissionsGranted();
        }
    }

    public static boolean isAllPermissionsGranted(MultiplePermissionsRequester requester) {
        // Asks the requester itself, whereas hasAllPermissions checks each permission against a
        // Context.
        return requester.areAllGranted();
    }

}
