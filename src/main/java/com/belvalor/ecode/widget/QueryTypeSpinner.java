/*
 * Shows the spinner's choices, taken from the wechatpay_query_type array, as a single-choice alert
 * dialog in place of the default popup. Construction fills the class-wide items array from
 * record_type and adds one unchecked map per string to the static arrayList, which all instances
 * share and which grows each time one is built.
 */
package com.belvalor.ecode.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

import com.belvalor.ecode.wechatpay.R;

import java.util.ArrayList;
import java.util.HashMap;

public class QueryTypeSpinner extends Spinner{

		
		private Context context;
		private int mPosition = -1;
		
		public static String[] items;
		public static  ArrayList<HashMap<String, Object>> arrayList = new ArrayList<HashMap<String,Object>>();
		
		public QueryTypeSpinner(Context context ,AttributeSet attrs) {
			super(context, attrs);
			items = getResources().getStringArray(R.array.record_type);
			for(int i=0;i<items.length;i++)
			{
				HashMap<String, Object> hashMap = new HashMap<String, Object>();
				hashMap.put("city", items[i]);
				hashMap.put("checked", false);
				arrayList.add(hashMap);
			}
			this.context = context;
		}

		
		/**
		 * Returns true to report the click as handled once the dialog is shown.
		 */
		public boolean performClick() { 
			AlertDialog dlg = createDialog();
			dlg.show();
			return true; 
		}
		public AlertDialog createDialog() {  
			AlertDialog.Builder builder = new HyxtAlertDialog.Builder(getContext());  
	        builder.setTitle(getPrompt());  
	        builder.setSingleChoiceItems(R.array.wechatpay_query_type, getSelectedItemPosition(), this);  
	        AlertDialog dlg = builder.create();  
	        return dlg;  
		}
	
		
       

}
