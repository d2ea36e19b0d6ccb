/*
 * Help screen shown as a tab of Main_Activity. The header back button and the back key return to
 * the More tab, and the menu key goes to the home tab.
 */
package com.belvalor.ecode.ui;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.belvalor.ecode.global.MyApplication;
import com.belvalor.ecode.wechat.pay.BaseActivity;
import com.belvalor.ecode.wechatpay.R;

public class Help_Activity extends BaseActivity
{
	@Override
    protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_layout);
        MyApplication.getInstance().addActivity(this);
        setHeadTitle("帮助");
        // Switches tabs rather than finishing, so the activity stays alive inside Main_Activity.
        btnBack.setOnClickListener(new View.OnClickListener() 
        {
			
			@Override
			public void onClick(View v) 
			{
				Main_Activity.getInstance().setCurrentTabByID(Main_Activity.TAB_MORE);
			}
		});
    }

    @Override
    protected void onResume() 
    {
        super.onResume();
        
    }
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back and menu are consumed by returning true after the tab switch, so the default back
		// handling never finishes this activity; other keys get the default behaviour.
		boolean result = true;
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			Main_Activity.getInstance().setCurrentTabByID(Main_Activity.TAB_MORE);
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
}
