// Stand-in for the in-app billing sample's Purchase: the bought SKU, its order id and purchase token.
package com.android.vending.billing;

public class Purchase {
    private final String sku;
    private final String orderId;
    private final String token;

    /**
     * Takes plain fields, whereas the sample's Purchase parses them from the store's purchase
     * JSON.
     */
    public Purchase(String sku, String orderId, String token) {
        this.sku = sku;
        this.orderId = orderId;
        this.token = token;
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getToken() {
        return token;
    }
}
