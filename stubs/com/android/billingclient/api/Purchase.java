/* Stand-in for Google Play Billing's Purchase: only tests create one. */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class Purchase {
    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    private final String packageName;
    private final String product;
    private final String purchaseToken;
    private final int purchaseState;
    boolean acknowledged;

    /**
     * This stub takes the fields directly, whereas Play Billing builds a Purchase from the
     * purchase JSON and its signature.
     */
    public Purchase(String packageName, String product, String purchaseToken, int purchaseState, boolean acknowledged) {
        this.packageName = packageName;
        this.product = product;
        this.purchaseToken = purchaseToken;
        this.purchaseState = purchaseState;
        this.acknowledged = acknowledged;
    }

    public String getPackageName() {
        return packageName;
    }

    public List<String> getProducts() {
        return Collections.singletonList(product);
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }
}
