/*
 * Entry form for a certificate number, shared by query (Constants.operation 1) and verify (any
 * other value). onResume clears the fields and picks the title and button text. It shows a count
 * field only when verifying with the Is_Connect_Count preference on. On submit the inputs are
 * written into static Constants fields and Main_Activity switches to the query-result or
 * verify-result tab.
 */
package com.belvalor.ecode.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belvalor.ecode.global.Constants;
import com.belvalor.ecode.global.MyApplication;
import com.belvalor.ecode.wechatpay.R;
import com.belvalor.util.LogManager;

public class Input_Activity extends Activity 
{
	private EditText edtNumber;
	private EditText edtCount;
	private TextView tvTitle;
	private TextView tvCount;
	private Button btnSubmit;
	
	/**
	 * Set in each onResume and read by the submit handler, so the count check follows the mode in
	 * effect when the screen last resumed.
	 */
	private boolean isInputCount;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.input_layout);
        MyApplication.getInstance().addActivity(this);
        edtNumber = (EditText) findViewById(R.id.edt_number);
        edtCount = (EditText) findViewById(R.id.edt_count);
        tvTitle = (TextView)findViewById(R.id.tv_title_operation);
        tvCount = (TextView) findViewById(R.id.tv_count);
        btnSubmit = (Button)findViewById(R.id.btn_submit);
        btnSubmit.setOnClickListener(new View.OnClickListener() 
        {
			
			@Override
			public void onClick(View v) 
			{
				// Trimmed first, so input made only of spaces counts as empty.
				String pzNumber = edtNumber.getText().toString().trim();
				if(pzNumber.equals(""))
				{
					Toast.makeText(Input_Activity.this, "请输入凭证号", Toast.LENGTH_SHORT).show();
				}
				else
				{
					if(isInputCount)
					{
						String count = edtCount.getText().toString().trim();
						if("".equals(count))
						{
							Toast.makeText(Input_Activity.this, "请输入验证次数", Toast.LENGTH_SHORT).show();
							return;
						}
						else
						{
							// Rejects any count whose first character is 0, such as "0" or "05".
							// Apart from the empty check, this is the only check before the text
							// is stored.
							if(count.subSequence(0, 1).equals("0"))
							{
								Toast.makeText(Input_Activity.this, "请输入整数", Toast.LENGTH_SHORT).show();
								return;
							}
							else
							{
								Constants.query_count = count;
							}
						}
					}
					// Written only after every check passes; query_count keeps its previous value
					// when no count field is shown.
					Constants.cert_number = pzNumber;
					Constants.mode = 1;
					if(Constants.operation == 1)
					{
						Main_Activity.getInstance().setCurrentTabByID(Main_Activity.TAB_QUERY_RESULT);
					}
					else
					{
						Main_Activity.getInstance().setCurrentTabByID(Main_Activity.TAB_VERIFY_RESULT);
					}
				}
			}
		});
    }
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean result = true;
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Both keys lead home and are consumed, so neither finishes this activity.
			Main_Activity.getInstance().setCurrentTabByID(Main_Activity.TAB_HOME);
		}
		else if(keyCode == KeyEvent.KEYCODE_MENU)
    	{
    		Main_Activity.getInstance().setCurrentTabByID(Main_Activity.TAB_HOME);
    	}
		else
		{
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
    
    @Override
    protected void onResume()
    {
    	InputMethodManager im = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		// Forces the soft keyboard open on every resume; onPause hides it again using the number
		// field's window token.
		im.toggleSoftInput(InputMethodManager.SHOW_FORCED,InputMethodManager.HIDE_NOT_ALWAYS);
		isInputCount = false;
		if(Constants.operation == 2)
		{
			SharedPreferences sp = getSharedPreferences("wechatpay", MODE_PRIVATE);
			// The preference is read only in verify mode, so query mode never shows the count
			// field even when it is on.
			isInputCount = sp.getBoolean("Is_Connect_Count", false);
		}
		if(isInputCount)
		{
			tvCount.setVisibility(View.VISIBLE);
			edtCount.setVisibility(View.VISIBLE);
			edtCount.setText("");
		}
		else
		{
			tvCount.setVisibility(View.GONE);
			edtCount.setVisibility(View.GONE);
		}
		// Cleared on every resume so an earlier entry is not submitted again by accident.
		edtNumber.setText("");
	    LogManager.print("operation:" + Constants.operation);
		
		if(Constants.operation == 1)
		{
			tvTitle.setText(R.string.title_query);
			btnSubmit.setText("查 询");
		}
		else
		{
			tvTitle.setText(R.string.title_verify);
			btnSubmit.setText("验 证");
		}
    	super.onResume();
    }
    
    @Override
    protected void onPause()
    {
    	InputMethodManager im = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
    	im.hideSoftInputFromWindow(edtNumber.getWindowToken(), 0);
    	super.onPause();
    }
}
