package com.briderio.overlayvideoimage.activities;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.ArrayList;
import java.util.List;

/**
 * An activity that talks to the billing service: it connects, asks for the owned purchases and
 * hands them to onPurchasesUpdated. Work queued with runWhenReady runs once the connection is up.
 */
public abstract class BillingBaseActivity extends AppCompatActivity implements PurchasesUpdatedListener {
    protected BillingClient billingClient;
    private final List<Runnable> pendingWork = new ArrayList<>();

    /** Connects; ready runs when the service answers OK, unavailable otherwise. */
    protected void initBilling(final Runnable ready, final Runnable unavailable) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    ready.run();
                    for (Runnable work : new ArrayList<>(pendingWork)) {
                        work.run();
                    }
                    pendingWork.clear();
                } else {
                    unavailable.run();
                }
            }
        });
    }

    /** Asks for the owned purchases; they arrive in onPurchasesUpdated. */
    protected void onBillingReady() {
        billingClient.queryPurchasesAsync(BillingClient.ProductType.INAPP,
                (billingResult, purchases) -> onPurchasesUpdated(billingResult, purchases));
    }

    protected void runWhenReady(Runnable work) {
        if (billingClient != null && billingClient.isReady()) {
            work.run();
        } else {
            pendingWork.add(work);
        }
    }

    protected void endBilling() {
        if (billingClient != null) {
            billingClient.endConnection();
        }
    }
}
