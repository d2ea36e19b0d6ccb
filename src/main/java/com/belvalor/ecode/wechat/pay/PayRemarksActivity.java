/*
 * Edits the remark of the next order, which is kept as the order body in WechatPayManager_S. The
 * field opens with the stored remark, and Save stores the trimmed text and closes the screen.
 */
package com.belvalor.ecode.wechat.pay;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belvalor.ecode.wechatpay.R;

public class PayRemarksActivity extends BaseActivity {
	private EditText editDescription;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alipay_remarks_activity);

		editDescription = (EditText) findViewById(R.id.editText1);
		setListener(editDescription);
		// 设置标题
		setHeadTitle("备  注");
		String text = WechatPayManager_S.getInstance().getOrderBody();
		if(!TextUtils.isEmpty(text)){
			editDescription.setText(text);
		}
		
		final Button btnSave = (Button) findViewById(R.id.btn_ok);
		btnSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onSaveClicked();
			}
		});
	}

	protected void onSaveClicked() {
		// Trimming turns a remark of only spaces into an empty one.
		String text = editDescription.getText().toString().trim();
		WechatPayManager_S.getInstance().setOrderBody(text);
		this.finish();
	}

	// 回车键监听
	private void setListener(EditText edit) {
		edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// 判断点击回车键
				if (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					
					return true;
				}
				return false;
			}
		});
	}

}
