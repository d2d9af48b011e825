// Stand-in for the CodaPay carrier-billing SDK (charges a phone bill through an outside service; not rebuilt here). Nothing is charged:
// pay() tells the activity (its PaymentResultHandler) through handleResult and then handleClose that carrier
// billing is unavailable, with a non-zero result code. Only a test may make the next payment report paid,
// through setNextResult; the app never calls it.
package com.codapayments.sdk;

import android.app.Activity;

import com.codapayments.sdk.interfaces.PaymentResultHandler;
import com.codapayments.sdk.model.PayInfo;
import com.codapayments.sdk.model.PayResult;

public class CodaSDK {

    private static PayResult nextResult;

    private final Activity activity;

    private CodaSDK(Activity activity) {
        this.activity = activity;
    }

    public static CodaSDK getInstance(Activity activity, Class<?> handlerClass) {
        return new CodaSDK(activity);
    }

    /** For tests only: the result the next pay() reports, once. */
    public static void setNextResult(PayResult result) {
        nextResult = result;
    }

    public void pay(PayInfo payInfo) {
        PayResult result = nextResult;
        nextResult = null;
        if (result == null) {
            result = new PayResult((short) 1, "Carrier billing unavailable",
                    "Carrier billing is not available, nothing was charged.", 0, 0, null);
        }
        PaymentResultHandler handler = (PaymentResultHandler) activity;
        handler.handleResult(result);
        handler.handleClose(result);
    }
}
