/*
 * Handles email and password sign-in. The login button passes both fields to postDataLogin, which
 * calls the user service off the main thread. On success it stores the returned user fields in
 * settings, tags the Parse installation with the email and opens MainActivity as a new task. A tap
 * on the eye icon switches the password field between plain and masked text. FetchDataFB runs the
 * same kind of exchange for a Facebook login model and reports the outcome in a dialog; both tasks
 * show a non-cancelable progress dialog from onPreExecute until onPostExecute.
 */
package com.renrezo.qeepo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.InputType;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.parse.ParseInstallation;
import com.renrezo.qeepo.model.CommonModel;
import com.renrezo.qeepo.service.UserService;
import com.renrezo.qeepo.utils.ActionBarUtils;
import com.renrezo.qeepo.utils.ProgressDialogUtil;
import com.renrezo.qeepo.utils.SettingUtil;
import com.renrezo.qeepo.utils.view.EditTextCustom;

import java.net.UnknownHostException;

import org.apache.http.conn.HttpHostConnectException;

public class LoginActivity extends ActionBarActivity {
    private EditTextCustom edittextEmail;
    private EditTextCustom edittextPassword;
    /**
     * Tracks the state of the eye toggle; it starts masked.
     */
    private boolean isVisiblePass = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        ActionBarUtils.setCustomActionBar(this, "Log In", ActionBarUtils.TypeActionBar.ACTIVITY);

        edittextEmail = (EditTextCustom) findViewById(R.id.login_email);
        edittextPassword = (EditTextCustom) findViewById(R.id.login_password);

        final ImageView imageEye = (ImageView) findViewById(R.id.login_tooglePassword);
        imageEye.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!isVisiblePass) {
                    imageEye.setBackgroundResource(R.drawable.ic_invisible);
                    // Shows the password: plain text input with a transformation that leaves
                    // characters as typed.
                    edittextPassword.setInputType(InputType.TYPE_CLASS_TEXT);
                    edittextPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    // Puts the cursor back at the end of the text after the input type changes.
                    edittextPassword.setSelection(edittextPassword.getText().length());
                    isVisiblePass = true;
                } else {
                    imageEye.setBackgroundResource(R.drawable.ic_visible);
                    // Masks the password again with the password input variation and
                    // transformation.
                    edittextPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    edittextPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    edittextPassword.setSelection(edittextPassword.getText().length());
                    isVisiblePass = false;
                }
            }
        });

        findViewById(R.id.login_btnLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Email and password reach the task as strings[0] and strings[1].
                new postDataLogin().execute(edittextEmail.getText().toString(), edittextPassword.getText().toString());
            }
        });

    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }


    /**
     * Sends the CommonModel given to execute through loginFB; errorMgs stays null on success and
     * otherwise holds the text to show.
     */
    private class FetchDataFB extends AsyncTask<CommonModel, String, String> {
        CommonModel user;
        ProgressDialogUtil pDialog = null;
        String errorMgs = null;

        @Override
        protected String doInBackground(CommonModel... params) {
            UserService s = new UserService(LoginActivity.this);
            try {
                user = s.loginFB(params[0]);

            } catch (UnknownHostException e) {
                // Only an unknown host gets this connection message; every other failure,
                // including a refused connection, shows the exception's own message.
                errorMgs = "There is no connection, Please check your internet connection!";
            } catch (Exception e) {
                e.printStackTrace();
                errorMgs = e.getMessage();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                if (errorMgs == null) {
                    // A status_code of 0 means the server rejected the login, and its errors text
                    // is shown; any other value is treated as success.
                    if (user.getObject("status_code").equals(0)) {
                        new AlertDialog.Builder(LoginActivity.this).setTitle("Login failed").setMessage(user.getProperty("errors")).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).setIcon(android.R.drawable.ic_dialog_alert).show();
                        // Each branch dismisses the progress dialog itself before returning,
                        // because the dismiss at the end of the method is skipped.
                        pDialog.dismiss();
                        return;
                    } else {
                        new AlertDialog.Builder(LoginActivity.this).setTitle("Login success").setMessage(user.getProperty("message")).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // MainActivity opens only after the user confirms the success
                                // dialog; the flags clear the back stack, so back does not return
                                // to login.
                                Intent i = new Intent(LoginActivity.this, MainActivity.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(i);
                            }
                        }).setIcon(android.R.drawable.ic_dialog_alert).show();
                        pDialog.dismiss();
                        return;
                    }

                } else {
                    Toast toast = Toast.makeText(getApplicationContext(),
                            errorMgs, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.TOP | Gravity.CENTER, 0, 30);
                    toast.show();
                }
            } catch (Exception e) {
                // An exception while building the dialogs is only logged; the dismiss below still
                // runs.
                e.printStackTrace();
            }
            pDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Created on the main thread here and dismissed in onPostExecute on every path.
            pDialog = new ProgressDialogUtil(LoginActivity.this, 0);
            pDialog.show();
            pDialog.setCancelable(false);
        }
    }

    private class postDataLogin extends AsyncTask<String, String, String> {

        ProgressDialogUtil pDialog = null;
        /**
         * Starts as an empty model so onPostExecute can read it; it is replaced only when the
         * service call returns.
         */
        private CommonModel returnModel = new CommonModel();
        private boolean isError = false;

        @Override
        protected String doInBackground(String... strings) {
            CommonModel loginData = new CommonModel();
            loginData.setProperty("email", strings[0]);
            loginData.setProperty("password", strings[1]);
            try {
                UserService service = new UserService(LoginActivity.this);
                returnModel = service.login(loginData);
            } catch (UnknownHostException e) {
                isError = true;
                return "No internet connection.";
            } catch (HttpHostConnectException e) {
                isError = true;
                return "No internet connection.";
            } catch (Exception ex) {
                isError = true;
                return ex.getMessage();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialogUtil(LoginActivity.this, 0);
            pDialog.show();
            pDialog.setCancelable(false);
        }

        @Override
        protected void onPostExecute(String s) {
            // The progress dialog is closed first, before any outcome is handled.
            pDialog.dismiss();
            if (isError) {
                Toast.makeText(LoginActivity.this, s, Toast.LENGTH_SHORT).show();
            } else {
                // Here status_code 1 is the only value treated as success; anything else shows the
                // server's errors text.
                if (returnModel.getObject("status_code").equals(1)) {
                    CommonModel res = (CommonModel) returnModel.getObject("user");
                    try {
                        // Tags the push installation with the entered email and saves it in the
                        // background without waiting.
                        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
                        installation.put("username", edittextEmail.getText().toString());
                        installation.saveInBackground();

                        // Each user field is set through the settings singleton; updateSettings is
                        // called once after all of them are set.
                        SettingUtil.getInstance(LoginActivity.this).setProperty("name", res.getProperty("name"));
                        SettingUtil.getInstance(LoginActivity.this).setProperty("user_id", res.getObject("user_id").toString());
                        SettingUtil.getInstance(LoginActivity.this).setProperty("username", res.getProperty("username"));
                        SettingUtil.getInstance(LoginActivity.this).setProperty("token", res.getProperty("token"));
                        SettingUtil.getInstance(LoginActivity.this).setProperty("is_artist", res.getObject("is_artist").toString());
                        SettingUtil.getInstance(LoginActivity.this).setProperty("avatar_thumb", res.getObject("avatar_thumb").toString());
                        SettingUtil.getInstance(LoginActivity.this).setProperty("cover_image", res.getObject("cover_image").toString());
                        SettingUtil.getInstance(LoginActivity.this).updateSettings();
                        Intent i = new Intent(LoginActivity.this, MainActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                    } catch (Exception ex) {
                        // If anything before startActivity throws, its message is shown instead
                        // and MainActivity is not opened.
                        Toast.makeText(LoginActivity.this, ex.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(LoginActivity.this, returnModel.getProperty("errors"), Toast.LENGTH_SHORT).show();
                }
            }
            super.onPostExecute(s);
        }
    }
}
