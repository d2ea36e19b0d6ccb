/*
 * Spinner over the record_type array that replaces its default popup with a single-choice alert
 * dialog. Each constructor call reads record_type into the static items array and appends a map
 * per entry to the static arrayList, so the list holds one set of entries per instance created.
 */
package com.belvalor.ecode.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

import com.belvalor.ecode.wechatpay.R;

import java.util.ArrayList;
import java.util.HashMap;

public class RecordTypeSpinner extends Spinner{

		
		private Context context;
		private int mPosition = -1;
		
		public static String[] items;
		public static  ArrayList<HashMap<String, Object>> arrayList = new ArrayList<HashMap<String,Object>>();
		
		public RecordTypeSpinner(Context context ,AttributeSet attrs) {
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
	        // The dialog opens with getSelectedItemPosition checked; choosing a row selects it on
	        // the spinner and closes the dialog.
	        builder.setSingleChoiceItems(R.array.record_type, getSelectedItemPosition(), this);  
	        AlertDialog dlg = builder.create();  
	        return dlg;  
		}
	
		
       
}
