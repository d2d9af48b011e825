/*
 * Collects the details of a new account (name, email prefilled from the previous screen, birthday,
 * password and gender) and registers it through UserService.register on a background task. Submit
 * first checks that the four text fields are filled and lists every blank one in a single toast.
 * On a status_code of 1 the Parse installation is tagged with the email, the email and returned
 * token are stored through SettingUtil, and after OK the app restarts at SplashScreenActivity.
 * Network failures, server errors and exceptions are shown as toasts.
 */
package com.renrezo.qeepo;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.InputType;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.Toast;

import com.parse.ParseInstallation;
import com.renrezo.qeepo.model.CommonModel;
import com.renrezo.qeepo.service.UserService;
import com.renrezo.qeepo.utils.ActionBarUtils;
import com.renrezo.qeepo.utils.ProgressDialogUtil;
import com.renrezo.qeepo.utils.SettingUtil;
import com.renrezo.qeepo.utils.view.EditTextCustom;
import com.renrezo.qeepo.utils.view.RadioButtonCustom;

import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.http.conn.HttpHostConnectException;

public class SignUpDetailActivity extends ActionBarActivity {

	private EditTextCustom edittextEmail;
	private EditTextCustom edittextPassword;
	private EditTextCustom edittextBirthday;
	private EditTextCustom edittextFullname;
	private RadioButtonCustom radioMale;
	private RadioButtonCustom radioFemale;
	/**
	 * Tracks whether the password is shown as plain text; the eye button flips it on each tap.
	 */
	private boolean isVisiblePass = false;
	/**
	 * Holds the chosen birthday; it starts at the current date, and the picker reopens on the last
	 * date picked.
	 */
	private Calendar myCalendar;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Plays the reverse of the slide used when SignUpActivity opened this screen.
		overridePendingTransition(R.anim.animation_pull_in_left,
				R.anim.animation_push_out_right);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signup_detail);
		ActionBarUtils.setCustomActionBar(SignUpDetailActivity.this, "Sign Up",
				ActionBarUtils.TypeActionBar.ACTIVITY);
		edittextEmail = (EditTextCustom) findViewById(R.id.signup_email);
		edittextPassword = (EditTextCustom) findViewById(R.id.signup_password);
		edittextBirthday = (EditTextCustom) findViewById(R.id.signup_birthday);
		edittextFullname = (EditTextCustom) findViewById(R.id.signup_fullname);
		radioMale = (RadioButtonCustom) findViewById(R.id.signup_radioMale);
		radioFemale = (RadioButtonCustom) findViewById(R.id.signup_radioFemale);

		String email = getIntent().getStringExtra("email");
		edittextEmail.setText(email);

		final ImageView imageEye = (ImageView) findViewById(R.id.login_tooglePassword);
		imageEye.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!isVisiblePass) {
					imageEye.setBackgroundResource(R.drawable.ic_invisible);
					edittextPassword.setInputType(InputType.TYPE_CLASS_TEXT);
					edittextPassword
							.setTransformationMethod(HideReturnsTransformationMethod
									.getInstance());
					// Keeps the cursor at the end of the password after switching between the
					// plain and masked modes.
					edittextPassword.setSelection(edittextPassword.getText()
							.length());
					isVisiblePass = true;
				} else {
					imageEye.setBackgroundResource(R.drawable.ic_visible);
					edittextPassword
							.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					edittextPassword
							.setTransformationMethod(PasswordTransformationMethod
									.getInstance());
					edittextPassword.setSelection(edittextPassword.getText()
							.length());
					isVisiblePass = false;
				}
			}
		});

		myCalendar = Calendar.getInstance();
		final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				myCalendar.set(Calendar.YEAR, year);
				// The picker's month is zero-based, as Calendar.MONTH is, so it is stored
				// unchanged.
				myCalendar.set(Calendar.MONTH, monthOfYear);
				myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				updateLabel();
			}

		};
		edittextBirthday.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new DatePickerDialog(SignUpDetailActivity.this, date, myCalendar
						.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
						myCalendar.get(Calendar.DAY_OF_MONTH)).show();

			}
		});

		findViewById(R.id.signUp_btnSubmit).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Messages accumulate rather than stopping at the first blank field: an
						// empty name and password give two lines in one toast.
						String mError = "";
						if (edittextFullname.getText().toString().length() == 0) {
							mError += " Fullname can't be blank \n";
						}
						if (edittextEmail.getText().toString().length() == 0) {
							mError += " Email can't be blank \n";
						}

						if (edittextBirthday.getText().toString().length() == 0) {
							mError += " Birthday can't be blank \n";
						}

						if (edittextPassword.getText().toString().length() == 0) {
							mError += " Password can't be blank \n";
						}

						if (mError.length() == 0) {
							new postDataRegister().execute();
						} else {
							Toast.makeText(SignUpDetailActivity.this, mError,
									Toast.LENGTH_LONG).show();
						}
					}
				});

	}

	private void updateLabel() {
		// Example: 5 March 1990 is written as "1990/03/05"; the field is filled only from here,
		// not typed.
		String myFormat = "yyyy/MM/dd";
		SimpleDateFormat sdf = new SimpleDateFormat(myFormat);
		edittextBirthday.setText(sdf.format(myCalendar.getTime()));
	}

	private class postDataRegister extends AsyncTask<String, String, String> {
		ProgressDialogUtil pDialog = null;
		private CommonModel returnModel = new CommonModel();
		/**
		 * Set only when the register call throws; onPostExecute checks it before trusting
		 * returnModel.
		 */
		private boolean isError = false;

		@Override
		protected String doInBackground(String... strings) {
			String message = null;
			CommonModel param = new CommonModel();
			param.setProperty("name", edittextFullname.getText().toString());
			param.setProperty("email", edittextEmail.getText().toString());
			// The username is always sent as an empty string; only the email identifies the new
			// account here.
			param.setProperty("username", "");
			param.setProperty("birth_date", edittextBirthday.getText()
					.toString());
			param.setProperty("password", edittextPassword.getText().toString());
			// Female wins if both radios are somehow checked; with neither checked the gender is
			// sent empty.
			param.setProperty("gender", radioFemale.isChecked() ? "F"
					: radioMale.isChecked() ? "M" : "");

			try {
				UserService service = new UserService(SignUpDetailActivity.this);
				returnModel = service.register(param);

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
			return message;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialogUtil(SignUpDetailActivity.this, 0);
			pDialog.show();
			pDialog.setCancelable(true);
		}

		@Override
		protected void onPostExecute(String result) {
			pDialog.dismiss();
			try {
				if (isError) {
					Toast.makeText(SignUpDetailActivity.this, result,
							Toast.LENGTH_SHORT).show();
				} else if (returnModel.getObject("status_code").equals(1)) {
					ParseInstallation installation = ParseInstallation
							.getCurrentInstallation();
					// Ties this device's push installation to the new account's email so pushes
					// can target it.
					installation.put("username", edittextEmail.getText()
							.toString());
					installation.saveInBackground();

					SettingUtil.getInstance(SignUpDetailActivity.this)
							.setProperty("username", "");
					SettingUtil.getInstance(SignUpDetailActivity.this)
							.setProperty("email", edittextEmail.getText().toString());
					SettingUtil.getInstance(SignUpDetailActivity.this)
							.setProperty("token",
									returnModel.getProperty("token"));
					// Runs after all three values are set on the shared SettingUtil instance.
					SettingUtil.getInstance(SignUpDetailActivity.this).updateSettings();
					AlertDialog.Builder builder = new AlertDialog.Builder(
							SignUpDetailActivity.this);
					builder.setMessage(
							"Sign up success!").setCancelable(
							false).setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									Intent i = new Intent(SignUpDetailActivity.this, SplashScreenActivity.class);
									i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
											| Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(i);
								}
							});
					AlertDialog alert = builder.create();
					alert.show();
				} else {
					Toast.makeText(SignUpDetailActivity.this,
							returnModel.getProperty("errors"),
							Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				Toast.makeText(SignUpDetailActivity.this, e.getMessage(),
						Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}

	}
}
