// Stand-in for the CodaPay carrier-billing SDK (charges a phone bill through an outside service; not rebuilt here): one item of a payment (nothing is charged, so nothing is kept).
package com.codapayments.sdk.model;

public class ItemInfo {

    public ItemInfo(String name, String code, double price, short type) {
    }
}
