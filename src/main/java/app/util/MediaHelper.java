/*
 * Groups constants shared across the app: an intent extra key, request codes, sentinels, scroll
 * mode and overlay action names, preference keys and direction codes. Two helpers sit alongside
 * them. getStoragePermissions picks the storage permissions to request for the running Android
 * version, and describeCode turns a known numeric code into a readable name.
 */
package app.util;

import android.Manifest;

public class MediaHelper {
    public static String intentDataMediaType = "IntentDataMediaType_Overlay_Media";

    public static class RequestCodes {
        public static int requestCodeOne = 198765;
        public static int requestCodeTwo = 198766;
        public static int requestCodeThree = 198767;
        public static int requestCodeFour = 198768;
    }

    /**
     * Android Q (API 29) is the level getStoragePermissions treats as the start of scoped storage.
     */
    public static int getScopedStorageSdk() {
        return android.os.Build.VERSION_CODES.Q;
    }

    public static String[] getStoragePermissions() {
        // Checked from newest to oldest. API 33 and up gets the three per-media read permissions,
        // API 29 to 32 gets READ_EXTERNAL_STORAGE, and anything older gets WRITE_EXTERNAL_STORAGE.
        // Example: a device on API 30 fails the first test and passes the second. A new array is
        // built on each call.
        return android.os.Build.VERSION.SDK_INT>= 33 ? new String[] { Manifest.permission.READ_MEDIA_IMAGES,Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO } :
                (android.os.Build.VERSION.SDK_INT>= getScopedStorageSdk() ? new String[] { Manifest.permission.READ_EXTERNAL_STORAGE } : new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE });
    }

    public static class ValueSentinels {
        public static int invalidId = -3;
        public static int requestCode = 98766522;
    }

    // Supported scroll modes
    public static class ScrollModes {
        public static String none = "None";
        public static String leftToRight = "LeftToRight";
        public static String rightToLeft = "RightToLeft";
        public static String topToBottom = "TopToBottom";
        public static String bottomToTop = "BottomToTop";
        public static String scroll = "Scroll";
        public static int limit = 10000;
    }

    // This is the manner of overlay actions that can exist
    public static class OverlayActions {
        public static String setSettingsAction = "OverlaySetSettings";
        public static String setTrimSettingsAction = "OverlaySetTrimSettings";
        public static String setPositionSettingsAction = "OverlaySetPositionSettings";
        public static String deleteAction = "OverlayDelete";
        public static String selectAction = "SelectOverlay";
        public static String setMovementAction = "SetOverlayMovement";
    }

    // Preference keys for text string settings
    public static class TextPreferenceKeys {
        public static String mainTextControlFeature = "PrefMainTextControlFeature";
        public static String textListFeature = "PrefTextListFeature";
        public static String textMovementFeature = "PrefTextMovementFeature";
    }

    /**
     * Returns a name for known codes and the decimal string for anything else, so it never returns
     * null. Example: 135 matches DirectionCodes.topRight and gives "DirectionTopRight", while 42
     * matches nothing and gives "42".
     */
    public static String describeCode(int code) {
        String result = String.valueOf(code);
        if (code == 6299) {
            result = "selectImageRequestCode";
        }
        else {
            if (code == 6300) {
                result = "selectVideoRequestCode";
            }
            else {
                if (code == 6301) {
                    result = "selectGIFRequestCode";
                }
                else {
                    if (code == 6302) {
                        result = "selectAudioRequestCode";
                    }
                    else {
                        if (code == 86) {
                            result = "Image";
                        }
                        else {
                            if (code == 87) {
                                result = "Video";
                            }
                            else {
                                if (code == 85) {
                                    result = "Audio";
                                }
                                else {
                                    // DirectionCodes is read at call time and the tests run in
                                    // order, so if a direction value ever equals one of the
                                    // literal codes above, the earlier name wins.
                                    if (code == DirectionCodes.topLeft) {
                                        result = "DirectionTopLeft";
                                    }
                                    else {
                                        if (code == DirectionCodes.topRight) {
                                            result = "DirectionTopRight";
                                        }
                                        else {
                                            if (code == DirectionCodes.bottomLeft) {
                                                result = "DirectionBottomLeft";
                                            }
                                            else {
                                                if (code == DirectionCodes.bottomRight) {
                                                    result = "DirectionBottomRight";
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Each of these four values has a matching name in describeCode.
     */
    public static class DirectionCodes {
        public static int topLeft = 134;
        public static int topRight = 135;
        public static int bottomLeft = 136;
        public static int bottomRight = 137;
    }
}
