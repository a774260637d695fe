package com.briderio.overlayvideoimage.utilities;

/**
 * Stored states. Every consent state is non-zero: 0 means that no answer has arrived yet.
 */
public class AppConstants {
    public static class ConsentState {
        public static final int UNKNOWN = 1;
        public static final int PERSONALIZED = 2;
        public static final int NON_PERSONALIZED = 3;
        public static final int REQUIRED = 4;
        public static final int ERROR = 5;
        public static final int DISMISSED = 6;
    }

    public static class PremiumState {
        public static final int FREE = 1;
        public static final int PREMIUM = 2;
    }
}
