package com.renrezo.qeepo;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.Toast;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.android.vending.billing.Purchase;
import com.renrezo.qeepo.fragment.ButtonBuyTokenFragment;
import com.renrezo.qeepo.model.CommonModel;
import com.renrezo.qeepo.service.UserService;
import com.renrezo.qeepo.utils.ActionBarUtils;

import java.net.UnknownHostException;

import org.apache.http.conn.HttpHostConnectException;

/**
 * Hosts the payment channel list (ButtonBuyTokenFragment) and the in-app billing helper that
 * DetailButtonBuyTokenFragment launches for Google channels. A purchase is reported to the server
 * with price_id (the SKU), order_id and purchase_token.
 */
public class BuyTokenActivity extends ActionBarActivity {
    /** Set by DetailButtonBuyTokenFragment to the chosen price id before the purchase flow. */
    public static String SKU_GAS;
    public IabHelper mHelper;

    public IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (result.isFailure()) {
                Toast.makeText(BuyTokenActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                return;
            }
            new PostGooglePayment().execute(purchase);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_token);
        ActionBarUtils.setCustomActionBar(this, "Buy Token", ActionBarUtils.TypeActionBar.ACTIVITY);

        mHelper = new IabHelper(this);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.buytoken_framelayout, new ButtonBuyTokenFragment()).commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing helper sees the result first; anything it does not handle goes on as usual.
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private class PostGooglePayment extends AsyncTask<Purchase, String, String> {
        CommonModel returnModel;

        @Override
        protected String doInBackground(Purchase... params) {
            CommonModel param = new CommonModel();
            param.setProperty("price_id", params[0].getSku());
            param.setProperty("order_id", params[0].getOrderId());
            param.setProperty("purchase_token", params[0].getToken());
            try {
                returnModel = new UserService(BuyTokenActivity.this).postGooglePaymentToServer(param);
            } catch (UnknownHostException e) {
                return "No internet connection.";
            } catch (HttpHostConnectException e) {
                return "No internet connection.";
            } catch (Exception e) {
                return e.getMessage();
            }
            return returnModel.getObject("status_code").equals(1) ? "Payment success." : "Payment failed.";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Toast.makeText(BuyTokenActivity.this, result, Toast.LENGTH_SHORT).show();
        }
    }
}
