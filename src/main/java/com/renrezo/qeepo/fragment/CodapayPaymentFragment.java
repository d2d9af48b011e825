package com.renrezo.qeepo.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.codapayments.sdk.CodaSDK;
import com.codapayments.sdk.interfaces.PaymentResultHandler;
import com.codapayments.sdk.model.ItemInfo;
import com.codapayments.sdk.model.PayInfo;
import com.codapayments.sdk.model.PayResult;
import com.renrezo.qeepo.MyApplication;
import com.renrezo.qeepo.R;
import com.renrezo.qeepo.utils.payment.Coin;
import com.renrezo.qeepo.utils.payment.CoinAdapter;
import com.renrezo.qeepo.utils.payment.Constant;

import java.util.ArrayList;
import java.util.Date;

/**
 * An Activity despite its name. It receives CodaSDK payment callbacks through PaymentResultHandler
 * and is shown as a titleless window with a transparent background that ignores outside touches.
 */
public class CodapayPaymentFragment  extends Activity implements PaymentResultHandler {
    
    // Declare Payment Item info
    private ArrayList<ItemInfo> mItemInfos;
    
	/*
     * mCoins variables
     */
    private CoinAdapter mAdapter;
    private ArrayList<Coin> mCoins;
    private ListView mListCoin;
    private int mNumSelectedCoin;
    
    // TextView for payment result
    private TextView resultView;
    
    /**
     * Static, so the values are shared across instances. selectedCoins is recomputed on every pay
     * click and added to totalCoins after a successful close, so a reopened screen shows the total.
     */
    private static int totalCoins = 0;
    private static int selectedCoins = 0;

    private Button mButtonPulsa;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        this.setFinishOnTouchOutside(false);
        setContentView(R.layout.fragment_codapay_payment);
        
       
         
        mCoins = new ArrayList<Coin>();
        mCoins.add(new Coin(25, 25000, Constant.CURRENCY_RUPIAH));
        mCoins.add(new Coin(55, 50000, Constant.CURRENCY_RUPIAH));
        mCoins.add(new Coin(111, 100000, Constant.CURRENCY_RUPIAH));
        mListCoin = (ListView)findViewById(R.id.lv_coins);
        // The list sits inside a scrolling parent. On ACTION_DOWN the parent is told not to
        // intercept so the list can scroll, and ACTION_UP gives interception back.
        mListCoin.setOnTouchListener(new View.OnTouchListener() {
            // Setting on Touch Listener for handling the touch inside ScrollView
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Disallow the touch request for parent scroll on touch of child view
                switch (event.getAction()) {
                	case MotionEvent.ACTION_DOWN:
                    // Disallow ScrollView to intercept touch events.
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    break;
                
                	case MotionEvent.ACTION_UP:
                    // Allow ScrollView to intercept touch events.
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                    break;
               }

               // Handle ListView touch events.
               v.onTouchEvent(event);
               // Returning true consumes the event after forwarding it to the list's own
               // onTouchEvent.
               return true;
            }
        });
         
        mAdapter = new CoinAdapter(this, mCoins);
        // Several packages can be picked; each becomes one ItemInfo in a single payment.
        mListCoin.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mListCoin.setAdapter(mAdapter);
        
        // Creating new button instance
         mButtonPulsa = (Button) findViewById(R.id.btn_pulsa);
         
        mButtonPulsa.setOnClickListener(new View.OnClickListener() {

              @Override
              public void onClick(View arg0) {
                // Getting selected coin
                mItemInfos = getSelectedCoin();
              
                // Checking if there is no coin gets picked
                if(mNumSelectedCoin == 0){
                     // Create toast text
                     displayToastText(MyApplication.getInstance(), "Pick your item!", 5);
                     return;
                }
                
                // Getting order ID
                String orderId = String.valueOf(new Date().getTime()); // Using current date as the order ID
                
                // Create object CodaSDK
                CodaSDK codaPay = CodaSDK.getInstance(CodapayPaymentFragment.this, CodapayPaymentFragment.class);
                
                // Create object PayInfo
                PayInfo payInfo = new PayInfo(
                        Constant.IDN_API_KEY,
                        orderId,
                        Constant.IDN_COUNTRY_CODE,
                        Constant.IDN_CURRENCY_CODE,
                        Constant.ENVIRONMENT,
                        mItemInfos );
                
                // Invoke payment
                codaPay.pay(payInfo);
              }
             
        });
          
        resultView     = (TextView) findViewById(R.id.tv_result);
        resultView.setText("Total Token: "+totalCoins);
        // handleClose finds tv_result through this reference, so it points at the instance that
        // last ran onCreate.
        MyApplication.mainActivity = this;
    }

    /**
     * Builds one ItemInfo per selected coin from its price and sums the coin counts. Example:
     * selections with 25 and 55 coins give selectedCoins 80. If an exception occurs partway, the
     * partial list is returned while mNumSelectedCoin already holds the full selection size.
     */
    private ArrayList<ItemInfo> getSelectedCoin(){
        String result = "Items : ";
         
        // Declare item info
        ArrayList<ItemInfo> itemInfos = new ArrayList<ItemInfo>();
         
        try{
              // Get selected coin
              mNumSelectedCoin = mAdapter.getBox().size();
              // Reset so repeated clicks do not accumulate counts.
              selectedCoins = 0;
              // Loop through the selected coins
              for(int i=0; i<mNumSelectedCoin; i++){
                    // Getting the amount of coin
                    double mMoney = mAdapter.getBox().get(i).getPrice();
                    // Getting the total selected coins
                    selectedCoins += mAdapter.getBox().get(i).getNumberOfCoins();
                    
                    // Create item info object
                    ItemInfo itemInfo = new ItemInfo(
                            "Coins", "Coins", mMoney, (short) 0);
                     
                    // Adding the object into the object list
                    itemInfos.add(itemInfo);
                   
                    Log.i(Constant.TAG, result + mMoney);
              }
              
             
        } catch (Exception e) {
              e.printStackTrace();
        }
        Log.i(Constant.TAG, "Amount of selection : " + mNumSelectedCoin);
        return itemInfos;
   }

   /**
    * Result code 0 means success. This callback only reports the outcome; the token total shown is
    * updated in handleClose.
    */
   @Override
   public void handleResult(PayResult payResult) {
        // Handle the payment result
        if (payResult.getResultCode() == 0) {
              // Payment was succeed
              payResult.getTotalPrice();
              String mResult     = "Success! " 
                                       + payResult.getMsisdn() + " has been charged "
                                       + String.valueOf(payResult.getTotalPrice()) + " for ";
              payResult.getTxnId();
              StringBuffer itemName = new StringBuffer("Coins");
              
              mResult = new StringBuffer(mResult).
                              append(itemName.toString()).
                              append(".").toString();
              
              // Show the result
              displayToastText(MyApplication.getInstance(), mResult , 5);

              // Send log to LogCat (can use adb)
              Log.i(Constant.TAG, "Total Price : " + String.valueOf(payResult.getTotalPrice()));
              Log.i(Constant.TAG, "Transaction Id : " + String.valueOf(payResult.getTxnId()));
              
       } else {
              // Payment was failed
              String mResult = "Transaction failed!";
              
              // Show the result
              displayToastText(MyApplication.getInstance(), mResult, 4);
               
              // Send log to LogCat (can use adb)
              Log.e(Constant.TAG, "Result Header : " + payResult.getResultHeader());
       }
    }

    @Override
    public void handleClose(PayResult payResult) {
        // Print the payment result information to screen
        if (payResult.getResultCode() == 0) {
            payResult.getTotalPrice();
            payResult.getTxnId();
            StringBuffer itemName = new StringBuffer("Coins");
            
            String mResult = "Success! "
                            + payResult.getMsisdn() + " has been charged "
                            + String.valueOf(payResult.getTotalPrice()) + " for ";
            mResult = new StringBuffer(mResult).append(itemName.toString())
                            .append(".").toString();

            // Show the result and update the token total
            displayToastText(MyApplication.getInstance(), mResult, 5);
            resultView = (TextView) MyApplication.mainActivity.findViewById(R.id.tv_result);
            // Example: totalCoins 0 and selectedCoins 80 give 80, shown as "Total token: 80".
            totalCoins += selectedCoins;
            resultView.setText("Total token: "+totalCoins);
            resultView.invalidate();
  
            // Send log to LogCat (can use adb)
            Log.i(Constant.TAG, "Total Price : " + String.valueOf(payResult.getTotalPrice()));
            Log.i(Constant.TAG, "Transaction Id : " + String.valueOf(payResult.getTxnId()));

        } else {
            // The SDK's description is preferred when present and non-empty; otherwise a generic
            // message is shown.
            if (payResult.getResultDesc() != null
                            && payResult.getResultDesc().length() > 0) {
                      // show error desc
               displayToastText(MyApplication.getInstance(), payResult.getResultDesc(), 4);

            } else {
               String mResult = "Transaction failed!";
              
               // Show the result
               displayToastText(MyApplication.getInstance(), mResult, 4);
            }
            // Send log to LogCat (can use adb)
            Log.e(Constant.TAG, "Result Header : " + payResult.getResultDesc());

       }
    }

    // Private function for toast text
    @SuppressLint("ResourceAsColor")
	private static void displayToastText(Context context, String message, int duration) {
        // Check duration
        if(duration <2){
          // duration is in seconds, with 2 as the floor.
          duration = 2;
        }

        // Create a new linear layout
        LinearLayout layout = new LinearLayout(MyApplication.getInstance());
        // The views are built on the application context; the context argument is used only by
        // makeText.
        layout.setBackgroundResource(R.color.l_gray);
        layout.setPadding(10, 10, 10, 10);

        // Create new TextView
        TextView tv = new TextView(MyApplication.getInstance());
        tv.setTextColor(Color.WHITE);
        tv.setTypeface(null, Typeface.BOLD);
        tv.setBackgroundColor(context.getResources().getColor(R.color.main_blue));
        tv.setPadding(30, 30, 30, 30);
        tv.setShadowLayer(5, 5, 5, Color.BLACK);
        tv.setTextSize(18);
        tv.setGravity(Gravity.CENTER_VERTICAL);

        // Set text
        tv.setText(message);
        layout.addView(tv);
        
        // Show toast message
        final Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        
        // Add TextView to toast message
        toast.setView(layout);
        toast.show();
        
        // Set the countdown to display the toast message
        new CountDownTimer( (duration-2)*1000, 1000){
              public void onTick(long millisUntilFinished) {
                     toast.show();
              }
               
              public void onFinish() {
                     toast.show();
              }
        }.start();
    }
 
}
