// Stand-in for the CodaPay carrier-billing SDK (charges a phone bill through an outside service; not rebuilt here): what the paying activity
// is told.
package com.codapayments.sdk.interfaces;

import com.codapayments.sdk.model.PayResult;

public interface PaymentResultHandler {

    void handleResult(PayResult payResult);

    void handleClose(PayResult payResult);
}
