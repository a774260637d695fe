/* Stand-in for the legacy ad consent SDK's ConsentStatus. */
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN, NON_PERSONALIZED, PERSONALIZED
}
