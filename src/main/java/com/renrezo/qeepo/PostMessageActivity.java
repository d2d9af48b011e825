/*
 * Lets the user write and send a text post of at most 300 characters, with a live count of
 * characters left and a private checkbox shown only to artists. Tapping the action bar's second
 * text view starts PostData, which reads the caption and checkbox, sends them through
 * ArtistService.postWall off the main thread, and reports the outcome on it. A status_code of 1
 * sends a push through a Parse Cloud function and shows the server message in a dialog whose OK
 * closes the screen; any other outcome is shown as a toast.
 */
package com.renrezo.qeepo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.renrezo.qeepo.model.CommonModel;
import com.renrezo.qeepo.service.ArtistService;
import com.renrezo.qeepo.utils.ActionBarUtils;
import com.renrezo.qeepo.utils.SettingUtil;
import com.renrezo.qeepo.utils.view.EditTextCustom;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.conn.HttpHostConnectException;

public class PostMessageActivity extends ActionBarActivity {
	
	private EditTextCustom caption;
	private ProgressBar pBar;
	private CheckBox chxbox;
	private TextView txtCounter;
	private int counter=0;
	/**
	 * Used both to cap the input length and as the base of the remaining-character count, so the
	 * limit and the count stay in step.
	 */
	private int maxCharacter = 300;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_postmessage);
		
		ActionBarUtils.setCustomActionBar(PostMessageActivity.this,"Cancel", ActionBarUtils.TypeActionBar.POSTMESSAGE);
		
		caption = (EditTextCustom) this.findViewById(R.id.postMessage_textView);
		pBar = (ProgressBar) this.findViewById(R.id.postMessage_pBar);
		// Only the exact stored text "true", in any letter case, counts as an artist; any other
		// value hides the private checkbox.
		boolean userIsArtist = SettingUtil.getInstance(PostMessageActivity.this)
				.getProperty("is_artist")
				.equalsIgnoreCase("true");
		
		chxbox = (CheckBox)findViewById(R.id.postMesage_chxbox);
		if(!userIsArtist)chxbox.setVisibility(View.GONE);
		
		setEditTextMaxLength(maxCharacter);
		
		txtCounter = (TextView)this.findViewById(R.id.postMessage_counter);
		txtCounter.setText(maxCharacter + " left");
		
		
		ActionBarUtils.mTextView2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A post needs at least two characters: "a" is ignored, while "ab" starts an
				// upload.
				if(caption.getText().toString().length()>1){
					new PostData().execute();	
				}
			}
		});
		
		
		caption.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				txtCounter.setText(String.valueOf((maxCharacter
						- caption.length()))
						+ " left");

				// The colour turns red once fewer than 50 characters remain: with 260 typed, 300 -
				// 260 = 40 left, so the counter is red.
				if (maxCharacter - caption.length() < 50) {
					txtCounter.setTextColor(Color.RED);
				} else {
					txtCounter.setTextColor(Color.BLACK);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}
			
			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		
	}
	
	/**
	 * Replaces any filters already on the caption with a single length filter, so typing or
	 * pasting stops at the given number of characters.
	 */
	public void setEditTextMaxLength(int length) {
		InputFilter[] FilterArray = new InputFilter[1];
		FilterArray[0] = new InputFilter.LengthFilter(length);
		caption.setFilters(FilterArray);
	}
	
	private class PostData extends AsyncTask<String, String, String> {

		private CommonModel returnModel = new CommonModel();
		/**
		 * Set by doInBackground when the call throws; onPostExecute checks it before reading
		 * returnModel, which stays an empty model in that case.
		 */
		private boolean isError = false;

		@Override
		protected String doInBackground(String... strings) {
			String message = null;
			CommonModel param = new CommonModel();
			param.setProperty("caption", caption.getText().toString());
			param.setProperty("private", chxbox.isChecked());
			try {
				ArtistService service = new ArtistService(PostMessageActivity.this);
				returnModel = service.postWall(param);

			} catch (UnknownHostException e) {
				isError = true;
				message = "No internet connection.";
			} catch (HttpHostConnectException e) {
				isError = true;
				message = "No internet connection.";
			} catch (Exception e) {
				isError = true;
				message = e.getMessage();
			}
			// Null on success, otherwise the error text; AsyncTask hands this value to
			// onPostExecute as its result.
			return message;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(String result) {
			pBar.setVisibility(View.GONE);
			try {
				if (isError) {
					Toast.makeText(PostMessageActivity.this, result,
							Toast.LENGTH_SHORT).show();
				} else if (returnModel.getObject("status_code").equals(1)) {
					// Called before the dialog is built, so the push request goes out even if the
					// user never taps OK.
					sendPushNotif();
					AlertDialog.Builder builder = new AlertDialog.Builder(
							PostMessageActivity.this);
					builder.setMessage(
							returnModel.getProperty("message")).setCancelable(
							false).setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									finish();
								}
							});
					AlertDialog alert = builder.create();
					alert.show();
				} else {
					Toast.makeText(PostMessageActivity.this,
							returnModel.getProperty("errors"),
							Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				Toast.makeText(PostMessageActivity.this, e.getMessage(),
						Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}

	}
	
	/**
	 * Builds the channel by removing every space from the stored name, so "My Band" targets
	 * channel "MyBand", and starts the cloud function in the background; its callback does nothing
	 * with the result or the error.
	 */
	private void sendPushNotif() {
		String name = SettingUtil.getInstance(PostMessageActivity.this)
				.getProperty("name");
		List<String> listChannel = new ArrayList<String>();
		listChannel.add(name.replaceAll(" ", ""));
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("channel", name.replaceAll(" ", ""));
		params.put("message", name + " just update a new status");

		ParseCloud.callFunctionInBackground("sendPushToUser", params,
				new FunctionCallback<String>() {
					public void done(String result, ParseException e) {

					}
				});
	}
	
}
