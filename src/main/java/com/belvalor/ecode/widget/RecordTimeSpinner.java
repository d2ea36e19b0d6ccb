/*
 * Spinner over the record_time array whose tap opens a single-choice alert dialog with the current
 * position checked. Construction copies record_time into the static items array and appends one
 * map per entry, keyed "city" with "checked" false, to the static arrayList that every instance
 * shares.
 */
package com.belvalor.ecode.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

import com.belvalor.ecode.wechatpay.R;

import java.util.ArrayList;
import java.util.HashMap;

public class RecordTimeSpinner extends Spinner{

		
		private Context context;
		private int mPosition = -1;
		
		public static String[] items;
		public static  ArrayList<HashMap<String, Object>> arrayList = new ArrayList<HashMap<String,Object>>();
		
		public RecordTimeSpinner(Context context ,AttributeSet attrs) {
			super(context, attrs);
			items = getResources().getStringArray(R.array.record_time);
			for(int i=0;i<items.length;i++)
			{
				HashMap<String, Object> hashMap = new HashMap<String, Object>();
				hashMap.put("city", items[i]);
				hashMap.put("checked", false);
				arrayList.add(hashMap);
			}
			this.context = context;
		}

		
		public boolean performClick() { 
			AlertDialog dlg = createDialog();
			dlg.show();
			return true; 
		}
		public AlertDialog createDialog() {  
			AlertDialog.Builder builder = new HyxtAlertDialog.Builder(getContext());  
	        builder.setTitle(getPrompt());  
	        // Passing the spinner as the click listener lets Spinner's own handler set the chosen
	        // position and dismiss the dialog.
	        builder.setSingleChoiceItems(R.array.record_time, getSelectedItemPosition(), this);  
	        AlertDialog dlg = builder.create();  
	        return dlg;  
		}
	
		
       
}
