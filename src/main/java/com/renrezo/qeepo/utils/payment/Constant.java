package com.renrezo.qeepo.utils.payment;

/**
 * Payment values for Indonesia. Fields are public static and not final, so any code can reassign
 * them.
 */
public class Constant{
    public static String TAG = "CodaApps";
    public static String SELECTED_COUNTRY = "Indonesia";
    public static String CURRENCY_RUPIAH = "RP";
    public static String IDN_API_KEY = "YOUR_API_KEY";
    // This is a constant for the country Indonesia.
    // using the ISO code is in ISO3166-1-num.
    public static short IDN_COUNTRY_CODE = 360;
    // This is a constant to use the currency type Rupiah
    // using the ISO specification ISO4217-num.
    public static short IDN_CURRENCY_CODE = 360;
    public static String ENVIRONMENT = "Sandbox";
}
