/*
 * Shows a date-picking dialog and hands the chosen date back as yyyy-MM-dd text. Each static
 * helper parses the current text of a TextView into year, month and day, builds a dialog from
 * those values and a listener, stores it in the shared static slot and shows it with an undimmed
 * window. In onCreate the OK button formats the picker's date and passes it to the listener, and
 * Cancel calls the listener's cancel method; the helpers' listeners then write the text back and
 * dismiss the dialog. One helper reads and writes a two-digit year, and another also signals a
 * Handler once a date is chosen.
 */
package com.belvalor.ecode.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import com.belvalor.ecode.wechatpay.R;

public class DatePickerDialog extends Dialog{
    
    private Context context = null; 
    /**
     * One static slot shared by the show helpers. Their listeners dismiss through it, so each
     * button points it at its own dialog before calling them.
     */
    private static  DatePickerDialog datedialog=null;
    private PriorityListener listener;
    private String showDate;
    /**
     * Month is 1-based here, as the helpers parse it from text; onCreate shifts it to the picker's
     * 0-based month.
     */
    private int year;
    private int month;
    private int dayOfMonth;
    private String loginId = "";

    public DatePickerDialog(Context context){
        super(context);
        this.context = context;
    }
 
    public DatePickerDialog(Context context, int theme){
        super(context, theme);
        this.context = context; 
    }
 
    public DatePickerDialog(Context context, int theme,PriorityListener listener){
        super(context, theme); 
        this.context = context; 
        this.listener = listener;
    }

	/**
	 * Only constructor that seeds the picker's starting date, and all three helpers use it; values
	 * of 0 come from empty text.
	 */
	public DatePickerDialog(Context context, int theme,
			PriorityListener listener, int year, int month, int dayOfMonth) {
		super(context, theme);
		this.context = context; 
		this.listener = listener;
		this.year = year;
		this.month = month;
		this.dayOfMonth = dayOfMonth;
	}
	
	
	public DatePickerDialog(Context context, int theme,PriorityListener listener,String loginId){
        super(context, theme); 
        this.context = context; 
        this.listener = listener;
        this.loginId = loginId;
    }

     /**
      * Called from the buttons in onCreate: refreshPriorityUI gets the picked date as yyyy-MM-dd
      * and cancelUI gets nothing. Neither call dismisses the dialog by itself; the helpers'
      * implementations do that.
      */
     public interface PriorityListener {  
         public void refreshPriorityUI(String date); 
         public void cancelUI();
     }
     
     
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.datepicker_dialog); 
        Button btnOK = (Button)findViewById(R.id.btn_queding);
        Button btnCancel = (Button)findViewById(R.id.btn_cancel);
        final DatePicker datepicker = (DatePicker)findViewById(R.id.datepicker);
        // Keeps the picker's inner fields from taking focus, so the date is changed through its
        // controls rather than typed.
        datepicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
        // For 2015-08-13 the stored month 8 becomes picker month 7.
        datepicker.updateDate(year, month-1, dayOfMonth);
		
        btnOK.setOnClickListener(new android.view.View.OnClickListener() {  
            @Override
            public void onClick(View v) {  
            	// Clearing focus first lets any pending edit in the picker commit before its
            	// fields are read.
            	datepicker.clearFocus();
            	String monthStr;
            	String dayStr;
            	// Zero-pads month and day: picker month 7 and day 5 give "08" and "05", so the
            	// result is "2015-08-05".
            	int month = (datepicker.getMonth() + 1);
            	if( month < 10 ){
            		monthStr = "0" + month;
            	}else{
            		monthStr = "" + month;
            	}
            	int day = datepicker.getDayOfMonth(); 
            	if( day < 10 ){
            		dayStr = "0" + day;
            	}else{
            		dayStr = "" + day;
            	}
            	String date = datepicker.getYear()+"-"+monthStr+"-"+dayStr;
                datedialog = DatePickerDialog.this;
                listener.refreshPriorityUI(date);
                
            }  
        });
         
        btnCancel.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				datedialog = DatePickerDialog.this;
				listener.cancelUI();
			}
		});

		
    }
    
    
    /**
     * Parses text such as "2015-08-13" into 2015, 8 and 13 by splitting on "-". Text with fewer
     * than three parts, or with non-digit parts, throws before any dialog is built.
     */
    public static void showDateDialog( Context context , final TextView tv){
        int year = 0;
        int month = 0;
        int dayofMonth = 0;
        String dateNumber = tv.getText().toString();
        //2015-08-13 这格式的字符串是
        if(!TextUtils.isEmpty(dateNumber)){
            String[] date = dateNumber.split("-");
            if(date != null){
                year = Integer.valueOf(date[0]);
                month = Integer.valueOf(date[1]);
                dayofMonth = Integer.valueOf(date[2]);
            }
        }
        // The slot is assigned before show so the listener below can dismiss through it; a later
        // helper call replaces it.
        DatePickerDialog.datedialog = new DatePickerDialog(context,
				R.style.customDialog,
				new PriorityListener() {
					
					@Override
					public void refreshPriorityUI(String date) {
					    tv.setText(date);
					    datedialog.dismiss();
					    
					}

					@Override
					public void cancelUI() {
						datedialog.dismiss();
						
					}
				},year,month,dayofMonth);
        // Sets a zero vertical offset and no dimming behind the dialog on the window's attribute
        // object.
        Window win = datedialog.getWindow();
        WindowManager.LayoutParams params = win.getAttributes();
        params.y = 0;
        params.dimAmount = 0.0f;
        
        // Touching outside cancels the dialog without calling either listener method, so the
        // TextView keeps its old text.
        datedialog.setCanceledOnTouchOutside(true);
        datedialog.show();
    }
    
    //微信比较特殊处理
    public static void showDateDialogForWechatPay( Context context , final TextView tv){
        int year = 0;
        int month = 0;
        int dayofMonth = 0;
        // "15-08-13" becomes "2015-08-13". Empty text leaves year, month and day at 0.
        String dateNumber = tv.getText().toString();
        //2015-08-13 这格式的字符串是
        if(!TextUtils.isEmpty(dateNumber)){
            String[] date = ("20"+dateNumber).split("-");  //必须补齐四位
            if(date != null){
                year = Integer.valueOf(date[0]);
                month = Integer.valueOf(date[1]);
                dayofMonth = Integer.valueOf(date[2]);
            }
        }
        DatePickerDialog.datedialog = new DatePickerDialog(context,
                R.style.customDialog,
                new PriorityListener() {
                    
                    // The picker result "2015-08-05" is written back as "15-08-05", the same form
                    // this helper reads.
                    @Override
                    public void refreshPriorityUI(String date) {
                        //用完的时候再把它的头两位给去掉
                        tv.setText(date.substring(2));
                        datedialog.dismiss();
                        
                    }
 
                    @Override
                    public void cancelUI() {
                        datedialog.dismiss();
                        
                    }
                },year,month,dayofMonth);
        Window win = datedialog.getWindow();
        WindowManager.LayoutParams params = win.getAttributes();
        params.y = 0;
        params.dimAmount = 0.0f;
        
        datedialog.setCanceledOnTouchOutside(true);
        datedialog.show();
    }
    
    //微信:选好日期后通过handler通知查询
    public static void showDateDialogForWeinxin( Context context , final TextView tv,final Handler handler){
    	// Parses the TextView the same way as showDateDialog, with a four-digit year.
    	int year = 0;
        int month = 0;
        int dayofMonth = 0;
        String dateNumber = tv.getText().toString();
        //2015-08-13 这格式的字符串是
        if(!TextUtils.isEmpty(dateNumber)){
            String[] date = dateNumber.split("-");
            if(date != null){
                year = Integer.valueOf(date[0]);
                month = Integer.valueOf(date[1]);
                dayofMonth = Integer.valueOf(date[2]);
            }
        }
        DatePickerDialog.datedialog = new DatePickerDialog(context,
                R.style.customDialog,
                new PriorityListener() {
                    
                    // After writing the date and dismissing, posts an empty message with what 9 to
                    // the caller's Handler; cancelling posts nothing.
                    @Override
                    public void refreshPriorityUI(String date) {
                        tv.setText(date);
                        datedialog.dismiss();
                        //手动做一下查询处理
                        handler.sendEmptyMessage(9);
                        
                    }
 
                    @Override
                    public void cancelUI() {
                        datedialog.dismiss();
                        
                    }
                },year,month,dayofMonth);
        Window win = datedialog.getWindow();
        WindowManager.LayoutParams params = win.getAttributes();
        params.y = 0;
        params.dimAmount = 0.0f;
        
        datedialog.setCanceledOnTouchOutside(true);
        datedialog.show();
    }
     
}
