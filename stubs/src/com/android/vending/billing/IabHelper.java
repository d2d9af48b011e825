// Stand-in for the Google Play in-app billing helper (IabHelper of the billing v3 sample code).
// There is no store here: every purchase flow reports "not purchased", unless a test's own call to
// setNextPurchase has set the next purchase.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    private static String nextOrderId;
    private static String nextPurchaseToken;

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /**
     * The context is ignored, and no setup call is needed before a purchase flow, whereas the
     * sample's IabHelper throws IllegalStateException if a flow is launched before setup has
     * finished.
     */
    public IabHelper(Context context) {
    }

    /** For tests only: the next purchase flow succeeds once with this order id and token. */
    public static void setNextPurchase(String orderId, String purchaseToken) {
        nextOrderId = orderId;
        nextPurchaseToken = purchaseToken;
    }

    /** Reports to the listener at once: a failure without a store, else the purchase set by a test. */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        if (nextOrderId == null) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device: not purchased."), null);
            return;
        }
        Purchase purchase = new Purchase(sku, nextOrderId, nextPurchaseToken);
        nextOrderId = null;
        nextPurchaseToken = null;
        listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
    }

    /** No flow ever waits for an activity result here, so the caller handles every result itself. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
