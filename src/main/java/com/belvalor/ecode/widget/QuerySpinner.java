/*
 * A Spinner that, when tapped, shows its choices in an alert dialog built from
 * HyxtAlertDialog.Builder instead of the default popup. Each construction reads the record_type
 * strings into the static items array and appends one map per string to the static arrayList, so
 * the shared list grows with every instance.
 */
package com.belvalor.ecode.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

import com.belvalor.ecode.wechatpay.R;

import java.util.ArrayList;
import java.util.HashMap;

public class QuerySpinner extends Spinner{

		
		private Context context;
		private int mPosition = -1;
		
		public static String[] items;
		public static  ArrayList<HashMap<String, Object>> arrayList = new ArrayList<HashMap<String,Object>>();
		
		public QuerySpinner(Context context ,AttributeSet attrs) {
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

		
		public boolean performClick() { 
			AlertDialog dlg = createDialog();
			dlg.show();
			return true; 
		}
		public AlertDialog createDialog() {  
			AlertDialog.Builder builder = new HyxtAlertDialog.Builder(getContext());  
	        builder.setTitle(getPrompt());  
	        // Lists alipay_query_type with the current selection checked. The spinner itself
	        // handles the click, selecting that position and dismissing the dialog.
	        builder.setSingleChoiceItems(R.array.alipay_query_type, getSelectedItemPosition(), this);  
	        AlertDialog dlg = builder.create();  
	        return dlg;  
		}
	
		
       
}
