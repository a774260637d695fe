/*
 * Decides whether GDPR consent is required from a status cached in a static application field.
 * While that status is UNKNOWN, it is loaded from SecurePreferences.
 */
package app.util;

import com.briderio.overlayvideoimage.OverlayMediaApplication;
import com.briderio.overlayvideoimage.utilities.SecurePreferences;

public class GdprConsentChecker {

    public static boolean isGdprConsentRequired() {
        // load the stored consent state on first use
        if (OverlayMediaApplication.gdprConsentState == GdprConsent.Status.UNKNOWN) {
            SecurePreferences pref = new SecurePreferences(OverlayMediaApplication.getAppContext(), "my-preferences", "YOUR_SECRET_KEY",
                    true);

            // A missing key leaves the status UNKNOWN, so the preference is read again on the next
            // call. A stored value must parse as an integer, or Integer.valueOf throws.
            OverlayMediaApplication.gdprConsentState = pref.getString("GDPRConsentRequired") == null ? GdprConsent.Status.UNKNOWN :
                    Integer.valueOf(pref.getString("GDPRConsentRequired"));
        }

        return (OverlayMediaApplication.gdprConsentState == GdprConsent.Status.REQUIRED);
    }

    public static boolean isGdprConsentNotRequired() {
        return !isGdprConsentRequired();
    }
}
