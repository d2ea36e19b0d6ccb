/*
 * Shows the fan menu grid, choosing its entries on every resume from the "switch" flag in the
 * app's shared preferences; when the flag is set, a fourth entry is added. The back and menu keys
 * are consumed and switch Main_Activity to its home tab instead of closing this screen.
 */
package com.belvalor.ecode.fans;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.GridView;
import android.widget.TextView;

import com.belvalor.ecode.adapter.GridViewAdapter;
import com.belvalor.ecode.global.MyApplication;
import com.belvalor.ecode.ui.Main_Activity;
import com.belvalor.ecode.wechatpay.R;

public class FansHomeActivity extends Activity  {
	private GridView memberList;   
	private GridViewAdapter adapter; 
	private boolean flag=false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fans_home);	
		
	}

@Override
protected void onResume() {
	super.onResume();
	// Read in onResume rather than onCreate, so a changed setting shows when the user returns to
	// this screen.
	flag=MyApplication.getInstance().getSpres().getBoolean("switch", false);
	if(flag){
		String [] data={"微信拉粉","粉丝运营","粉丝服务","微生活"};
		initView(data);
	}else{
		String [] data={"微信拉粉","粉丝运营","粉丝服务"};
		initView(data);
	}
	
}
	/**
	 * A new adapter is built on each call, so the grid always matches the array just chosen.
	 */
	private void initView(String[] data) {
		memberList=(GridView)findViewById(R.id.member_list);
		TextView title=(TextView)findViewById(R.id.tv_title);
		title.setText("粉丝");
		adapter = new GridViewAdapter(this, data);   
        memberList.setAdapter(adapter);   
	}
 
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
	       // Starts true so both intercepted keys report the event as handled.
	       boolean handled = true;      
	       if(keyCode == KeyEvent.KEYCODE_BACK) // 监控/拦截/屏蔽返回键  
	       {
	    	   Main_Activity.getInstance().setCurrentTabByID(Main_Activity.TAB_HOME);
	       }     
	       else if(keyCode == KeyEvent.KEYCODE_MENU)// 监控/拦截菜单键  
	       {
	    	   Main_Activity.getInstance().setCurrentTabByID(Main_Activity.TAB_HOME);
	       }     
	       else 
	       {                  
	    	   handled = super.onKeyDown(keyCode, event);  
	       }   
	       return handled;
	    } 
	
	
}
