package com.renrezo.qeepo;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.renrezo.qeepo.model.CommonModel;
import com.renrezo.qeepo.service.UserService;
import com.renrezo.qeepo.utils.ActionBarUtils;
import com.renrezo.qeepo.utils.ProgressDialogUtil;

/**
 * Current, new and confirmed password sent through UserService.resetPassword. Success toasts the
 * server's message and closes; a refusal toasts its errors (or message) and stays.
 */
public class ChangePasswordActivity extends ActionBarActivity {
    private EditText edittextCurrent;
    private EditText edittextNew;
    private EditText edittextConfirm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        ActionBarUtils.setCustomActionBar(this, "Change Password", ActionBarUtils.TypeActionBar.ACTIVITY);

        edittextCurrent = (EditText) findViewById(R.id.changePassword_current);
        edittextNew = (EditText) findViewById(R.id.changePassword_new);
        edittextConfirm = (EditText) findViewById(R.id.changePassword_confirm);

        findViewById(R.id.changePassword_btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new PostChangePassword().execute(edittextCurrent.getText().toString(),
                        edittextNew.getText().toString(), edittextConfirm.getText().toString());
            }
        });
    }

    private class PostChangePassword extends AsyncTask<String, String, String> {
        ProgressDialogUtil pDialog = null;
        CommonModel returnModel;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialogUtil(ChangePasswordActivity.this, 0);
            pDialog.show();
            pDialog.setCancelable(false);
        }

        @Override
        protected String doInBackground(String... strings) {
            CommonModel param = new CommonModel();
            param.setProperty("current_password", strings[0]);
            param.setProperty("password", strings[1]);
            param.setProperty("password_confirmation", strings[2]);
            try {
                returnModel = new UserService(ChangePasswordActivity.this).resetPassword(param);
            } catch (Exception e) {
                return e.getMessage();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            pDialog.dismiss();
            String text;
            if (s != null) {
                text = s;
            } else if (returnModel.getObject("status_code") == null) {
                // resetPassword swallows every failure, leaving no status_code.
                text = "Change password failed, please try again.";
            } else if (returnModel.getObject("status_code").equals(1)) {
                Toast.makeText(ChangePasswordActivity.this, returnModel.getProperty("message"), Toast.LENGTH_SHORT).show();
                finish();
                return;
            } else if (returnModel.getProperty("errors") != null) {
                text = returnModel.getProperty("errors");
            } else {
                text = returnModel.getProperty("message");
            }
            Toast.makeText(ChangePasswordActivity.this, text, Toast.LENGTH_SHORT).show();
        }
    }
}
