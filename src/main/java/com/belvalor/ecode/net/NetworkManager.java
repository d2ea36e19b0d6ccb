/*
 * Checks for a network through NetworkUtils and either lets the caller continue or offers to open
 * the wireless settings. networkConfigDialog calls the listener's normal() only when a network is
 * found; otherwise it shows the dialog, and the listener is not called on either button. The
 * static isSettingLater flag records the user's choice: true after opening settings, false after
 * cancel.
 */
package com.belvalor.ecode.net;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

/**
 * 网络管理器
 */
public class NetworkManager
{
	/**
	 * Starts false and changes only through the dialog buttons or setSettingLater.
	 */
	private static boolean isSettingLater;

	public static boolean isSettingLater()
	{
		return isSettingLater;
	}

	public static void setSettingLater(boolean isSettingLater)
	{
		NetworkManager.isSettingLater = isSettingLater;
	}

	public interface OnOpenNetworkListener
	{
		void normal();
	}

	/**
	 * 验证网络
	 * 
	 * @param context
	 * @param listener
	 */
	public static void networkConfigDialog(final Context context,OnOpenNetworkListener listener)
	{

		if (checkNetWork(context))
		{// 网络开启
			listener.normal();
			
		} else
		{
			showDialog(context);
		}
	}

	public static boolean checkNetWork(Context context)
	{
		return NetworkUtils.checkNetWork(context);
	}

	public static void showDialog(final Context context)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("网络异常");
		builder.setMessage("没有找到可用的网络，请确认WLAN、3G、2G至少一项可以使用");
		builder.setPositiveButton("网络设置", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
				context.startActivity(intent);
				// Set after the settings screen is launched, so callers can tell that the user
				// left to change the network.
				setSettingLater(true);
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				setSettingLater(false);
			}
		});
		builder.create().show();
	}
}
