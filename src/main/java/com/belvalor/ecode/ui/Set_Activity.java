/*
 * Settings screen with two options. The first is a checkbox whose state is saved as boolean
 * "switch" in the application's shared preferences. The second is a dialog for choosing a print
 * count of 1, 2 or 3, stored in Constants.PRINT_COUNT and in preference "PRINT_COUNT". Myadapter
 * draws each choice and checks the one equal to the current count. Back goes to the More tab, Menu
 * goes to Home, and every key is consumed.
 */
package com.belvalor.ecode.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvalor.ecode.global.Constants;
import com.belvalor.ecode.global.MyApplication;
import com.belvalor.ecode.wechatpay.R;

public class Set_Activity extends Activity {
	private CheckBox cbSwitch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_layout);
		cbSwitch = (CheckBox) findViewById(R.id.cb_wechatpay_switch);
		// The saved state is applied before the listener is attached, so restoring it does not
		// write back.
		if(MyApplication.getInstance().getSpres().getBoolean("switch", false)){
			cbSwitch.setChecked(true);
		}
		cbSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// commit writes the preference synchronously, on every toggle.
				MyApplication.getInstance().getSpres().edit().putBoolean("switch", isChecked).commit();
			}
		});
		
		RelativeLayout layoutSwitch = (RelativeLayout) findViewById(R.id.layout_switch);
		layoutSwitch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Tapping anywhere on the row flips the box. That fires the listener above, which
				// saves the new state.
				cbSwitch.setChecked(cbSwitch.isChecked() ? false : true);
			}
		});
		
		AlertDialog.Builder abuilder;
		Myadapter adapterm;
		ListView list;
		list = (ListView)LayoutInflater.from(this).inflate(R.layout.choose_listview, null).findViewById(R.id.listview);
		final int counts[] = new int[]{1,2,3};
		adapterm=new Myadapter(counts,this);
		adapterm.notifyDataSetInvalidated();
		abuilder=new AlertDialog.Builder(this).setTitle("选择打印张数").setView(list);
		// The dialog is built once here and reused on each tap, so ad is set before any click can
		// reach it.
		ad=abuilder.create();
		list.setAdapter(adapterm);
		list.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// Position indexes counts, so the second row sets PRINT_COUNT to 2. The choice is
				// saved before the dialog closes.
				Constants.PRINT_COUNT=counts[position];
				MyApplication.getInstance().getSpres().edit().putInt("PRINT_COUNT", Constants.PRINT_COUNT).commit();
				ad.dismiss();
			}
		});
		RelativeLayout print = (RelativeLayout) findViewById(R.id.layout_printer_count);
		print.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ad.show();
			}
		});
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Main_Activity.getInstance().setCurrentTabByID(Main_Activity.TAB_MORE);
		}else if (keyCode == KeyEvent.KEYCODE_MENU) {
			Main_Activity.getInstance().setCurrentTabByID(Main_Activity.TAB_HOME);
		}
		// Returning true for every key means no key, including volume, reaches default handling.
		return true;
	}
	private AlertDialog ad;
	public class Myadapter extends BaseAdapter{
		Context context;
		int[] count;
		
		public Myadapter(int[] count, Context context){
			this.count = count;
			this.context=context;
		}
		@Override
		public int getCount() {
			return count.length;
		}

		@Override
		public Object getItem(int position) {
			// getItem and getItemId return fixed placeholders. The click listener reads counts by
			// position instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call, without reusing convertView. Each time, the
			// check mark is recomputed from the current PRINT_COUNT.
			LinearLayout l= (LinearLayout) LayoutInflater.from(context).inflate(R.layout.choose_item, null);
			TextView tv=(TextView) l.findViewById(R.id.textView);
			tv.setText(""+count[position]);	
			CheckedTextView ctv=(CheckedTextView) l.findViewById(R.id.checkedTextView);
			if(Constants.PRINT_COUNT==count[position]){
				ctv.setChecked(true);
			}else{
				ctv.setChecked(false);
			}
			return l;
		}
	}

}
