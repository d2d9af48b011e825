/*
 * Takes the email that starts sign-up and opens SignUpDetailActivity with it once it is non-empty
 * and accepted by CommonUtil.isEmailValid. A blank or rejected email is reported on the field
 * itself and the screen stays put.
 */
package com.renrezo.qeepo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.renrezo.qeepo.model.CommonModel;
import com.renrezo.qeepo.service.UserService;
import com.renrezo.qeepo.utils.ActionBarUtils;
import com.renrezo.qeepo.utils.CommonUtil;
import com.renrezo.qeepo.utils.ProgressDialogUtil;

import java.net.UnknownHostException;

public class SignUpActivity extends ActionBarActivity{

	private EditText edittextEmail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signup);
		ActionBarUtils.setCustomActionBar(SignUpActivity.this, "Sign Up", ActionBarUtils.TypeActionBar.ACTIVITY);
		edittextEmail = (EditText) findViewById(R.id.signUp1_email);
		findViewById(R.id.signUp1_btnNext).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Blank input gets its own message, so the format check runs only on text that has
				// at least one character.
				if(edittextEmail.getText().toString().length()>0){
					if(CommonUtil.isEmailValid(edittextEmail.getText().toString())){
						Intent i = new Intent(SignUpActivity.this, SignUpDetailActivity.class);
						// SignUpDetailActivity reads this "email" extra to prefill its email
						// field.
						i.putExtra("email", edittextEmail.getText().toString());
						startActivity(i);
						// Slides the next screen in from the right; SignUpDetailActivity plays the
						// reverse pair when the user goes back.
						overridePendingTransition(R.anim.animation_pull_in_right,R.anim.animation_push_out_left);
					}else{
						edittextEmail.setError("Email not valid!");
					}
				}else{
					edittextEmail.setError("Email can't be blank!");
				}
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}


	private class FetchDataFB extends AsyncTask<CommonModel, String, String> {
		CommonModel user;
		ProgressDialogUtil pDialog = null;
		String errorMgs = null;
		@Override
		protected String doInBackground(CommonModel... params) {
			UserService userService = new UserService(SignUpActivity.this);
			try {
				user = userService.registerFB(params[0]);
			} catch (UnknownHostException uhe) {
				errorMgs = "There is no connection, Please check your internet connection!";
			} catch (Exception e) {
				e.printStackTrace();
				errorMgs = e.getMessage();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				if(errorMgs == null){
					if(user.getObject("status_code").equals(0)){
						AlertDialog.Builder err = new AlertDialog.Builder(SignUpActivity.this).setTitle("Register failed").setMessage(user.getProperty("errors"))
								.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
									}
								}).setIcon(android.R.drawable.ic_dialog_alert);
						err.show();
						pDialog.dismiss();
						return;
					}else{
						
						AlertDialog.Builder builder = new AlertDialog.Builder(SignUpActivity.this).setTitle("Login success").setMessage(user.getProperty("message"))
								.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										Intent i = new Intent(SignUpActivity.this, MainActivity.class);
										i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
										startActivity(i);
									}
								}).setIcon(android.R.drawable.ic_dialog_alert);
						builder.show();
						pDialog.dismiss();
						return;
					}
					
				}else{
					Toast toast=Toast.makeText(getApplicationContext(), errorMgs, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.TOP  | Gravity.CENTER_HORIZONTAL, 0, 30);
					toast.show();
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			pDialog.dismiss();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialogUtil(SignUpActivity.this, 0);
			pDialog.show();
			pDialog.setCancelable(false);
		}
	}
	
}
