/*
 * Lets the operator edit the order remark: the current subject on AlipayManager is loaded into the
 * field, and Save trims the text, stores it as the subject and closes the screen.
 */
package com.belvalor.ecode.alipay.payment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belvalor.ecode.alipay.AlipayManager;
import com.belvalor.ecode.wechat.pay.BaseActivity;
import com.belvalor.ecode.wechatpay.R;

/**
 * 备注界面
 */
public class PayRemarksActivity extends BaseActivity {

    private EditText editDescription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alipay_remarks_activity);
        editDescription = (EditText) findViewById(R.id.editText1);
        setListener(editDescription);
        String text = AlipayManager.getInstance().getOrderSubject();
        // An empty or null subject leaves the field at its layout default.
        if (!TextUtils.isEmpty(text)) {
            editDescription.setText(text);
        }
        Button btnSave = (Button) findViewById(R.id.btn_ok);
        btnSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onSaveClicked();

            }
        });
        setHeadTitle("备 注");
    }

    protected void onSaveClicked() {
        // Trimmed, so a remark of only spaces is saved as an empty subject.
        String text = editDescription.getText().toString().trim();
        AlipayManager.getInstance().setOrderSubject(text);
        finish();
    }

    private void setListener(EditText edit) {
        edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // Enter key events are consumed, so the field does nothing on them; editor actions
                // without a key event return false and get the default handling.
                return event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;

            }
        });
    }
}
