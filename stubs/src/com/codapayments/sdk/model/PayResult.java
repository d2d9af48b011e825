// Stand-in for the CodaPay carrier-billing SDK (charges a phone bill through an outside service; not rebuilt here): the outcome of a payment;
// result code 0 means paid.
package com.codapayments.sdk.model;

public class PayResult {

    private final short resultCode;
    private final String resultHeader;
    private final String resultDesc;
    private final double totalPrice;
    private final long txnId;
    private final String msisdn;

    public PayResult(short resultCode, String resultHeader, String resultDesc, double totalPrice, long txnId,
            String msisdn) {
        this.resultCode = resultCode;
        this.resultHeader = resultHeader;
        this.resultDesc = resultDesc;
        this.totalPrice = totalPrice;
        this.txnId = txnId;
        this.msisdn = msisdn;
    }

    public short getResultCode() {
        return resultCode;
    }

    public String getResultHeader() {
        return resultHeader;
    }

    public String getResultDesc() {
        return resultDesc;
    }

    public double getTotalPrice() {
        return totalPrice;
    }

    public long getTxnId() {
        return txnId;
    }

    public String getMsisdn() {
        return msisdn;
    }
}
