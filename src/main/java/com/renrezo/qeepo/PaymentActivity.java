/*
 * Lets the user tick coin packs, pays for them through the CodaPay SDK and keeps a running token
 * total. The pay button collects the ticked packs into ItemInfo entries, with their count in
 * mNumSelectedCoin and their coin sum in selectedCoins, then starts a payment with a time-based
 * order id. The SDK answers through handleResult and handleClose, and only a successful close adds
 * selectedCoins to the static totalCoins and refreshes the label. Messages go through
 * displayToastText, which keeps a custom toast up for a chosen number of seconds.
 */
package com.renrezo.qeepo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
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
import com.renrezo.qeepo.utils.ActionBarUtils;
import com.renrezo.qeepo.utils.payment.Coin;
import com.renrezo.qeepo.utils.payment.CoinAdapter;
import com.renrezo.qeepo.utils.payment.Constant;

import java.util.ArrayList;
import java.util.Date;

public class PaymentActivity extends ActionBarActivity implements View.OnClickListener, PaymentResultHandler {

	 private Button mButtonPulsa;
	 private TextView resultView;
	 private ListView mListCoin;
	 private ArrayList<Coin> mCoins;
	 private ArrayList<ItemInfo> mItemInfos;
	 private CoinAdapter mAdapter;
	 private int mNumSelectedCoin;
	 
	 
	 /**
	  * Static, so the total outlives this activity and is shown again when the screen is
	  * re-created, but it resets with the process. selectedCoins holds the coin sum of the last
	  * pay attempt.
	  */
	 private static int totalCoins = 0;
	 private static int selectedCoins = 0;
	 
	  @Override
	   protected void onCreate(Bundle savedInstanceState) {
	      super.onCreate(savedInstanceState);
	      setContentView(R.layout.fragment_codapay_payment);
	      ActionBarUtils.setCustomActionBar(this, "Payment", ActionBarUtils.TypeActionBar.ACTIVITY);
	      
	      mCoins = new ArrayList<Coin>();
	      
	      mCoins.add(new Coin(25, 25000, Constant.CURRENCY_RUPIAH));
	      mCoins.add(new Coin(55, 50000, Constant.CURRENCY_RUPIAH));
	      mCoins.add(new Coin(111, 100000, Constant.CURRENCY_RUPIAH));
	      
	      mListCoin = (ListView) findViewById(R.id.lv_coins);
	    	
	    	// Between ACTION_DOWN and ACTION_UP the parent may not intercept touches, so the list
	    	// can scroll inside a scrolling parent. The list handles the event directly, and
	    	// returning true stops any other handler.
	    	mListCoin.setOnTouchListener(new View.OnTouchListener()
	        {
	            @Override
	            public boolean onTouch(View v, MotionEvent event)
	            {
	                int action = event.getAction();
	                switch (action)
	                {
	                    case MotionEvent.ACTION_DOWN:
	                        // Disallow the parent to intercept touch events.
	                        v.getParent().requestDisallowInterceptTouchEvent(true);
	                        break;

	                    case MotionEvent.ACTION_UP:
	                        // Allow the parent to intercept touch events.
	                        v.getParent().requestDisallowInterceptTouchEvent(false);
	                        break;
	                }

	                // Let the list handle the touch event itself.
	                v.onTouchEvent(event);
	                return true;
	            }
	        });
	    	
	      mAdapter = new CoinAdapter(this, mCoins);
	      // Several packs can be ticked; getSelectedCoin reads them from the adapter's getBox(),
	      // not from the ListView.
	      mListCoin.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	      mListCoin.setAdapter(mAdapter);
	      
	      mButtonPulsa = (Button) findViewById(R.id.btn_pulsa);
	      mButtonPulsa.setOnClickListener(this);
	      
	      resultView = (TextView) findViewById(R.id.tv_result);
	      resultView.setText("Total Tokens: "+totalCoins);
	      
	      // Points mainActivity at this payment screen, and handleClose later finds tv_result
	      // through it.
	      MyApplication.mainActivity = this;
	   }
	  
	  /**
	   * Builds one ItemInfo per boxed pack, priced by getPrice. As side effects it sets
	   * mNumSelectedCoin and sums getNumberOfCoins into selectedCoins; for example, two packs
	   * reporting 25 and 111 give two items and selectedCoins 136.
	   */
	  private ArrayList<ItemInfo> getSelectedCoin(){
	     // Init message and counter
	     String mGetSelectedItem = "Items : ";
	     ArrayList<ItemInfo> mItemInfos = new ArrayList<ItemInfo>();
	     try {
	        // Check Selected Item
	        mNumSelectedCoin = mAdapter.getBox().size();
	        // Reset on each call, so the sum covers only this selection.
	        selectedCoins = 0;
	        for (int i = 0; i < mNumSelectedCoin; i++) {
	           double mMoney = mAdapter.getBox().get(i).getPrice();
	           selectedCoins = selectedCoins+mAdapter.getBox().get(i).getNumberOfCoins();
	           // Add Item(s) into Item Info
	           ItemInfo itemInfo = new ItemInfo("Coins", "Coins",
	                 mMoney, (short) 0);
	           mItemInfos.add(itemInfo);
	           // Display selected item(s)
	           Log.i(Constant.TAG, mGetSelectedItem + mMoney);
	        }
	     } catch (Exception e) {
	        e.printStackTrace();
	     }
	     Log.i(Constant.TAG, "Amount of selection : " + mNumSelectedCoin);
	     return mItemInfos;
	  }
	  
	  @Override
	  public void onClick(View v) {
	     switch (v.getId()) {
	     case R.id.btn_pulsa:
	        mItemInfos = getSelectedCoin();
	        // This is the count getSelectedCoin has just stored; zero means nothing is ticked, so
	        // no payment starts.
	        if (mNumSelectedCoin == 0) {
	           // Display message if there is no selected item
	           displayToastText(
	                 MyApplication.getInstance(), "Pick your item!", 5);
	        } else {
	        	// The current time in milliseconds, as a decimal string, serves as this payment's
	        	// order id.
	        	String orderId = String.valueOf(new Date().getTime());
				
				CodaSDK codaPay = CodaSDK.getInstance(this,
						PaymentActivity.class);

				PayInfo payInfo = new PayInfo(Constant.IDN_API_KEY,
						orderId, Constant.IDN_COUNTRY_CODE,
						Constant.IDN_CURRENCY_CODE,
						Constant.ENVIRONMENT, mItemInfos);

				// The outcome arrives later through handleResult and handleClose, which this
				// activity implements as the PaymentResultHandler.
				codaPay.pay(payInfo);
	        }
	     default:
	        break;
	     }
	  }
	
	  @Override
		public void handleResult(PayResult payResult) {
			// Result code 0 counts as success: the toast names the charged MSISDN and the total
			// price, but the token total is left unchanged here.
			if (payResult.getResultCode() == 0) {

		    	payResult.getTotalPrice();
				payResult.getTxnId();

				StringBuffer buffer = new StringBuffer("Coins");
				String message = new StringBuffer("Success! ").append(payResult.getMsisdn())
						.append(" has been charged ").append(payResult.getTotalPrice())
						.append(" for ").append(buffer.toString()).append(".").toString();

				displayToastText(MyApplication.getInstance(), message, 5);
				
				Log.i(Constant.TAG, "Total Price : " + String.valueOf(payResult.getTotalPrice()));
				Log.i(Constant.TAG, "Transaction Id : " + String.valueOf(payResult.getTxnId()));
				
			} else {
				displayToastText(MyApplication.getInstance(), "Transaction failed!",
						4);
				Log.e(Constant.TAG, "Result Header : " + payResult.getResultHeader());
			}
		}
	  
	 
	@Override
	public void handleClose(PayResult payResult) {
		// Same success test as handleResult, but here selectedCoins from the last getSelectedCoin
		// call is added to totalCoins (for example 0 + 136 = 136) and the label is rewritten.
		if (payResult.getResultCode() == 0) {

	    	payResult.getTotalPrice();
			payResult.getTxnId();

			StringBuffer buffer = new StringBuffer("Coins");
			String message = new StringBuffer("Success! ").append(payResult.getMsisdn())
					.append(" has been charged ").append(payResult.getTotalPrice())
					.append(" for ").append(buffer.toString()).append(".").toString();

			displayToastText(MyApplication.getInstance(), message, 5);
			
			// Show updated total Coins
			resultView = (TextView) MyApplication.mainActivity.findViewById(R.id.tv_result);
			totalCoins += selectedCoins;
			resultView.setText("Total Tokens: "+totalCoins);
			resultView.invalidate();
			Log.i(Constant.TAG, "Total Price : " + String.valueOf(payResult.getTotalPrice()));
			Log.i(Constant.TAG, "Transaction Id : " + String.valueOf(payResult.getTxnId()));
			
			
		} else {
			// On failure the SDK's result description is shown when it is non-empty, and a generic
			// message otherwise.
			if (payResult.getResultDesc() != null && payResult.getResultDesc().length() > 0)
				displayToastText(MyApplication.getInstance(), payResult.getResultDesc(), 4);
			else
				displayToastText(MyApplication.getInstance(), "Transaction failed!", 4);
			Log.e(Constant.TAG, "Result Header : " + payResult.getResultDesc());
		}
	}
	
	/**
	 * Shows message as bold white-on-blue text inside a padded gray layout, with duration clamped
	 * to at least 2. The timer runs for (duration - 2) seconds and re-shows the toast about every
	 * second and once more at the end. For example, 5 gives a 3000 ms timer, while 2 or less gives
	 * 0 ms, so only the finishing show follows.
	 */
	@SuppressLint("ResourceAsColor")
	private static void displayToastText(Context context, String message, int duration) {
		
		int toastDuration = 0;
		if (duration < 2)
			toastDuration = 2;
		else
			toastDuration = duration;
		
		LinearLayout ll=new LinearLayout(MyApplication.getInstance());
		ll.setBackgroundResource(R.color.l_gray);
		ll.setPadding(10, 10, 10, 10);
				
		TextView tv = new TextView(MyApplication.getInstance());
		tv.setTextColor(Color.WHITE);
		tv.setTypeface(null, Typeface.BOLD);
		tv.setBackgroundColor(context.getResources().getColor(R.color.main_blue));
		tv.setPadding(30, 30, 30, 30);
		tv.setShadowLayer(5, 5, 5, Color.BLACK);
		tv.setTextSize(18);
		tv.setGravity(Gravity.CENTER_VERTICAL);
		tv.setText(message);
		ll.addView(tv);
		
		// The message is passed here as well, but setView replaces the toast's own text view with
		// ll.
		final Toast toast=Toast.makeText(context, message, Toast.LENGTH_SHORT);
		toast.setView(ll);
		toast.show();
		
		// Re-show the toast every second so it stays visible for the whole duration
		int countDownInterval = 1000;  
	      
		new CountDownTimer((toastDuration-2)*1000, countDownInterval) {  
		  
	         // Callback fired on regular interval  
	         @Override  
	         public void onTick(long millisUntilFinished) {  
	            toast.show();  
	         }  
	         @Override  
	         public void onFinish() {  
	            toast.show();  
	         }  
		}.start(); 
	   }
}
