/*
 * A password prompt that forwards each user action to its listener. The OK button passes the
 * trimmed field text, while Cancel and the forgot-password link each call their own method. The
 * dialog never dismisses itself, so the listener decides when to close it.
 */
package com.belvalor.ecode.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belvalor.ecode.wechatpay.R;

public class PasswordInputDialog extends Dialog {
	private Context context = null;
	private static PasswordInputDialog passworddialog = null;
	private PriorityListener listener;
	private String loginId = "";

	public PasswordInputDialog(Context context) {
		super(context);
		this.context = context;
	}

	public PasswordInputDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
	}

	public PasswordInputDialog(Context context, int theme,
			PriorityListener listener) {
		super(context, theme);
		this.context = context;
		this.listener = listener;
	}

	public PasswordInputDialog(Context context, int theme,
			PriorityListener listener, String loginId) {
		super(context, theme);
		this.context = context;
		this.listener = listener;
		this.loginId = loginId;
	}

	/**
	 * comment receives the password with leading and trailing whitespace removed, so an input of
	 * only spaces arrives as an empty string.
	 */
	public interface PriorityListener {
		public void comment(String password);

		public void cancelUI();

		public void forgetpassword();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.input_password_dialog);
		final EditText passwordEt = (EditText) findViewById(R.id.passwordEt);
		TextView forgetPasswordTv = (TextView) findViewById(R.id.forgetPasswordTv);
		Button cancelBtn = (Button) findViewById(R.id.cancelBtn);
		Button okBtn = (Button) findViewById(R.id.OKBtn);
		forgetPasswordTv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.forgetpassword();
			}
		});
		cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.cancelUI();
			}
		});
		okBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// toString copies the live edit buffer into an immutable String, so the listener
				// gets a fixed snapshot that later typing does not change.
				String password = passwordEt.getEditableText().toString()
						.trim();
				listener.comment(password);

			}
		});

	}

}
