/*
 * Stand-in for the premium-helper library's PremiumHelper (ads and premium service, not served
 * here): it keeps the permission bookkeeping the permission requesters write, owns no purchase and
 * shows no ad.
 */
package com.telriro.premiumhelper;

import android.content.Context;
import android.content.SharedPreferences;

import com.briderio.overlayvideoimage.OverlayMediaApplication;

import java.util.Arrays;

public class PremiumHelper {
    private static PremiumHelper instance;

    public final Preferences prefs = new Preferences();

    public static synchronized PremiumHelper getInstance() {
        if (instance == null) {
            instance = new PremiumHelper();
        }
        return instance;
    }

    public static class Preferences {
        private SharedPreferences store() {
            return OverlayMediaApplication.getAppContext().getSharedPreferences("premium_helper", Context.MODE_PRIVATE);
        }

        public void setPermissionRequested(String permission) {
            store().edit().putBoolean("permission_requested_" + permission, true).apply();
        }

        public void setPermissionRequested(String[] permissions) {
            for (String permission : Arrays.asList(permissions)) {
                setPermissionRequested(permission);
            }
        }

        public boolean isPermissionRequested(String permission) {
            return store().getBoolean("permission_requested_" + permission, false);
        }
    }
}
