/*
 * Applies the saved dark mode preference, which defaults to false, through PremiumHelperBridge.
 */
package app.util;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class ThemeHelper {

    public static void applyDarkModeSetting() {
        Object prefValue = PreferencesStore.getPreference("com.briderio.overlayvideoimage.settings.DarkMode", false);
        // A non-Boolean value is logged to Crashlytics and no mode change is made.
        if (!(prefValue instanceof Boolean)) {
            FirebaseCrashlytics.getInstance().log("Error: PREF_DARK_MODE is not a boolean.");
            return;
        }
        boolean enabled = (boolean) prefValue;
        if (enabled) {
            // Enables Dark Mode.
            PremiumHelperBridge.enableDarkMode();
        } else {
            // Disables Dark Mode.
            PremiumHelperBridge.disableDarkMode();
        }
    }
}
