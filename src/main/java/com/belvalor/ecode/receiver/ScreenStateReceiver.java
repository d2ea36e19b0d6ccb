/*
 * While Constants.IS_Login is set, stops UpdateManager's updates when the screen turns on and
 * starts them when it turns off; other actions, or any action before login, do nothing.
 */
package com.belvalor.ecode.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belvalor.ecode.global.Constants;
import com.belvalor.ecode.global.UpdateManager;

public class ScreenStateReceiver extends BroadcastReceiver 
{
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if(Constants.IS_Login)
		{
			//屏幕点亮
			if(Intent.ACTION_SCREEN_ON.equals(action))
			{
				UpdateManager.getInstance().stopUpdate();
			}
			else if(Intent.ACTION_SCREEN_OFF.equals(action))
			{
				UpdateManager.getInstance().startUpdate();
			}
		}
	}
}
