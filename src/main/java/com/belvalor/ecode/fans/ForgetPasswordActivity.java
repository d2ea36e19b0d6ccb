/*
 * Sets a new password once both fields are non-empty and equal after trimming. It then shows a
 * progress dialog and calls MemberManager.modifyPassword on a worker thread, passing it
 * mainHandler. Any message to that handler hides the progress. Code 0 toasts its text and closes
 * the screen; code 1 toasts and keeps the screen open for another try.
 */
package com.belvalor.ecode.fans;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.belvalor.ecode.global.MemberManager;
import com.belvalor.ecode.wechatpay.R;
import com.belvalor.util.MyDialog;
import com.belvalor.util.ToastMaster;

public class ForgetPasswordActivity extends Activity implements View.OnClickListener {

    private EditText passwordEdt;
    private EditText confirmPasswordEdt;
    private Button OKBtn;
    /**
     * Static and replaced in each onCreate, so mainHandler dismisses the progress dialog of the
     * latest screen.
     */
    private static MyDialog dialog;

    /**
     * Created with the activity on the main thread, so its messages are handled there.
     */
    private Handler mainHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Runs for every message, including codes other than 0 and 1.
            dialog.dismissProgressDialog();

            if (msg.what == 0) {
                String message = (String) msg.obj;
                ToastMaster.popToast(ForgetPasswordActivity.this, message);
                finish();
            }
            if (msg.what == 1) {
                String message = (String) msg.obj;
                ToastMaster.popToast(ForgetPasswordActivity.this, message);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forgetpassword);

        dialog = new MyDialog(this);

        passwordEdt = (EditText) findViewById(R.id.passwordEdt);
        confirmPasswordEdt = (EditText) findViewById(R.id.confirmPasswordEdt);
        OKBtn = (Button) findViewById(R.id.OKBtn);
        OKBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.OKBtn:

                // Trimmed, so leading and trailing spaces never become part of the password; final
                // so the worker thread can use it.
                final String strPwd = passwordEdt.getText().toString().trim();
                String strPwdRepeat = confirmPasswordEdt.getText().toString().trim();

                if (TextUtils.isEmpty(strPwd)) {
                    ToastMaster.popToast(this, "请输入新密码");
                } else if (TextUtils.isEmpty(strPwdRepeat)) {
                    ToastMaster.popToast(this, "请输入确认密码");
                } else if (strPwd.compareTo(strPwdRepeat) != 0) {
                    passwordEdt.setText("");
                    confirmPasswordEdt.setText("");
                    ToastMaster.popToast(this, "两次输入的密码不一致");
                } else {
                    dialog.showProgressDialog("正在为您修改密码....");

                    new Thread() {
                        public void run() {
                            MemberManager.getInstance().modifyPassword(mainHandler, strPwd);
                        }
                    }.start();
                }
                break;
        }
    }
}
