/*
 * Reacts to network-change broadcasts. It shows a toast naming the active connection type or
 * saying there is none. It then records in NavigationController whether Wi-Fi is connected or
 * connecting and calls updateState(513) so the new state is acted on.
 */
package com.belvalor.ecode.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.belvalor.ecode.global.NavigationController;

/**
 * @ClassName: NetworkStateReceiver
 * @Description: 监听网络状态变化
 *
 */
public class NetworkStateReceiver extends BroadcastReceiver 
{

	@Override
	public void onReceive(Context context, Intent intent) 
	{

		// 获得网络连接服务
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is treated as disconnected; the Wi-Fi flag below comes from a
		// separate query.
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();

		if (info != null) 
		{
			Toast.makeText(context, "网络已连接，网络类型为:" + info.getTypeName(), Toast.LENGTH_SHORT).show();
		} 
		else 
		{
			Toast.makeText(context, "网络已断开，请检查", Toast.LENGTH_SHORT).show();
		}

		// CONNECTING already counts as on, and a device with no Wi-Fi interface sets the flag
		// false.
		NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if(wifiInfo != null)
		{
			if(wifiInfo.getState() == NetworkInfo.State.CONNECTED || wifiInfo.getState() == NetworkInfo.State.CONNECTING)
			{
				NavigationController.getInstance().setWifiState(true);
			}
			else
			{
				NavigationController.getInstance().setWifiState(false);
			}
		}
		else
		{
			NavigationController.getInstance().setWifiState(false);
		}
		NavigationController.getInstance().updateState(513);
	}
}
