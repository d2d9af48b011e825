// Stand-in for the CodaPay carrier-billing SDK (charges a phone bill through an outside service; not rebuilt here): what a payment asks for (nothing is charged, so nothing is kept).
package com.codapayments.sdk.model;

import java.util.ArrayList;

public class PayInfo {

    public PayInfo(String apiKey, String orderId, short country, short currency, String environment,
            ArrayList<ItemInfo> items) {
    }
}
