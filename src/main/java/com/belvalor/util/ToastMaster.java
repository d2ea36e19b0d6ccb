/*
 * One shared Toast is reused, so repeated calls replace the text and show it again instead of
 * queueing new toasts. cancelToast dismisses the toast and drops it, so the next call creates a
 * new one.
 */
package com.belvalor.util;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

public class ToastMaster {
	private ToastMaster(){}
	private static Toast sToast = null;
	public static void cancelToast(){
		if(sToast != null){
			sToast.cancel();
		}
		sToast = null;
	}

	public static void popToast(Context context, String toastText){
		// Null or empty text is ignored; the resource-id overload has no such check.
		if (!TextUtils.isEmpty(toastText)) {
			if(sToast == null){
				sToast = Toast.makeText(context, toastText, Toast.LENGTH_SHORT);
			}else{
				sToast.setText(toastText);
			}
			sToast.show();
		}
	}
	
	public static void popToast(Context context, int textId){
		if(sToast == null){
			sToast = Toast.makeText(context, textId, Toast.LENGTH_SHORT);
		}else{
			sToast.setText(context.getString(textId));
		}
		sToast.show();
	}
	
}
