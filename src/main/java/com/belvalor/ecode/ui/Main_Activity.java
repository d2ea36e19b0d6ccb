/*
 * Main_Activity hosts twelve embedded activities as tabs, most with hidden indicators, and moves
 * between them from five radio buttons or from other screens through setCurrentTabByID, choosing a
 * slide direction by comparing two numbers. It also runs a status bar of clock, battery, Wi-Fi,
 * Bluetooth and mobile signal icons. Their updates arrive as messages on the static MyHandler,
 * posted by a one-minute timer, by NavigationController once it holds the handler, and by a phone
 * state listener that sets the icon directly. On create, a background version check reports back
 * as message 70, which may offer an update at most once a day. Accepting it installs a package
 * already on disk or downloads one while a progress dialog is fed by messages 0, 1, 2 and -1.
 */
package com.belvalor.ecode.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.client.android.ScanActivity;
import com.belvalor.ecode.adapter.TabButton;
import com.belvalor.ecode.bean.CodeTopBean;
import com.belvalor.ecode.fans.FansHomeActivity;
import com.belvalor.ecode.global.Constants;
import com.belvalor.ecode.global.MyApplication;
import com.belvalor.ecode.global.NavigationController;
import com.belvalor.ecode.global.UpdateManager;
import com.belvalor.ecode.net.Downloader;
import com.belvalor.ecode.net.MessageService;
import com.belvalor.ecode.net.LoginApi;
import com.belvalor.ecode.net.Tcode;
import com.belvalor.ecode.wechatpay.R;
import com.belvalor.ecode.widget.MultiDirectionSlidingDrawer;
import com.belvalor.proxy.message.Protocol;
import com.belvalor.util.LogManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class Main_Activity extends TabActivity implements CompoundButton.OnCheckedChangeListener{

	/**
	 * Set in onCreate and read by the static installAPK and getInstance, so it is null until the
	 * first onCreate and then points at the latest instance.
	 */
	private static Main_Activity instance = null;
	/**
	 * Pattern letter k is hour-of-day from 1 to 24, so a quarter past midnight shows as 24:15, not
	 * 00:15.
	 */
	private SimpleDateFormat sDateFormat = new SimpleDateFormat("kk:mm");
	//radiobutton 0 1 2 3 4
	private RadioButton rb_0,rb_2,rb_3,rb_4,rb_1;
	//定义tabhost
	private TabHost tabHost;
	/**
	 * These ids are what setCurrentTabByID takes, not positions in the tab host. Position follows
	 * addTab order in onCreate, so TAB_MORE is 5 while the More tab sits at position 7.
	 */
	public static final int TAB_HOME = 0;
	public static final int TAB_INPUT = 1;
	public static final int TAB_NEW_ISSUED = 2;
	public static final int TAB_QUERY_RESULT = 3;
	public static final int TAB_VERIFY_RESULT = 4;
	public static final int TAB_MORE = 5;
	public static final int TAB_RECORD = 6;
	public static final int TAB_RECORD_DETAIL = 7;
	public static final int TAB_HELP = 8;
	public static final int TAB_SETTING = 9;
	public static final int TAB_VERIFY = 100;
	public static final int TAB_QUERY = 101;
	public static final int TAB_TAOBAO = 102;
	public static final int TAB_ISSUED = 103;
	public static final int TAB_RAFFLE = 104;
	public static final int TAB_EVALUATE = 105;
	public static final int TAB_NEW_QUERY_RESULT = 200;
	public static final int TAB_NEW_VERIFY_RESULT = 201;
	/**导航栏组件*/
	private ImageView ivPower,ivBatterCharging,ivSignal,ivWifi,ivMsg,ivBluetooth,ivHandle,ivDownload;
	private TextView tvTime;
	private Button btnClear;
	private ListView msgListView;
	private MultiDirectionSlidingDrawer mDrawer;
	
	private int currentIndex = TAB_HOME;
	
	private ProgressDialog pd;
	private Timer timer;
	private NotificationManager manager;
	private static Notification mNotification;
	/**
	 * Static and replaced on each onCreate. Timer ticks, the version check thread,
	 * NavigationController and the downloader all post to whichever instance is current.
	 */
	private static MyHandler handler;
	public static final int MESSAGE_UPDATE_TIME = 50;
	public static final int MESSAGE_UPDATE_APP = 51;
	public static final int MESSAGE_UPDATE_ACTION = 52;
	
	public static Main_Activity getInstance()
	{
		return instance;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Assigned before anything else so static helpers such as installAPK can already reach
		// this screen.
		instance = this;
		setContentView(R.layout.test1);
		// Created before initNavigation hands it to NavigationController and before the timer and
		// threads post to it.
		handler = new MyHandler(this);
		pd = new ProgressDialog(this);
		
		/** 实例化tabHost对象 */
		tabHost = getTabHost();
		// Listeners go on before any tab exists. setCurrentTabByTag below does not check a button,
		// so no check event fires during setup.
		initRadioButton();
		
		/**主页*/
		Intent intent_main = new Intent(this, CashierHomeActivity.class);
		// Each tab's tag is a string resource, and every later setCurrentTabByTag call must pass
		// the same resource string to reach it.
		TabHost.TabSpec tab1 = tabHost.newTabSpec(getResources().getString(
				R.string.tab_home));
		tab1.setIndicator(new TabButton(this, R.drawable.btn_home_default));
		tab1.setContent(intent_main);
		tabHost.addTab(tab1);
		
		/**输入*/
		Intent intent_input = new Intent(this, TypeActivity.class);
		TabHost.TabSpec tab2 = tabHost.newTabSpec(getString(R.string.tab_input));
		tab2.setIndicator(new TabButton(this, R.drawable.btn_input_default));
		tab2.setContent(intent_input);
		tabHost.addTab(tab2);

		/**新的发码*/
		Intent intent_newissued = new Intent(this, FansHomeActivity.class);
		TabHost.TabSpec tab3 = tabHost.newTabSpec(getString(R.string.tab_new_issued));
		// A GONE indicator keeps the tab out of the tab strip, so it can only be reached from code
		// through its tag.
		TabButton tb_new_issued = new TabButton(this, R.drawable.tab_line);
		tb_new_issued.setVisibility(View.GONE);
		tab3.setIndicator(tb_new_issued);
		tab3.setContent(intent_newissued);
		tabHost.addTab(tab3);

		/**查询结果*/
		Intent intent_queryresult = new Intent(this, QueryResult_Activity.class);
		TabHost.TabSpec tab4 = tabHost.newTabSpec(getString(R.string.tab_query_result));
		TabButton tb_cx_result = new TabButton(this,R.drawable.tab_line);
		tb_cx_result.setVisibility(View.GONE);
		tab4.setIndicator(tb_cx_result);
		tab4.setContent(intent_queryresult);
		tabHost.addTab(tab4);

		/**验证结果*/
		Intent intent_verifyresult = new Intent(this, VerifyResult_Activity.class);
		TabHost.TabSpec tab5 = tabHost.newTabSpec(getString(R.string.tab_verify_result));
		TabButton tb_yzh_result = new TabButton(this,R.drawable.tab_line);
		tb_yzh_result.setVisibility(View.GONE);
		tab5.setIndicator(tb_yzh_result);
		tab5.setContent(intent_verifyresult);
		tabHost.addTab(tab5);

		/**验证新结果*/
		Intent intent_verifynewresult = new Intent(this, VerifyNewResult_Activity.class);
		TabHost.TabSpec tab5_new = tabHost.newTabSpec(getString(R.string.tab_new_verify_result));
		TabButton new_verify_result = new TabButton(this,R.drawable.tab_line);
		new_verify_result.setVisibility(View.GONE);
		tab5_new.setIndicator(new_verify_result);
		tab5_new.setContent(intent_verifynewresult);
		tabHost.addTab(tab5_new);
		
		/**查询新结果*/
		Intent intent_querynewresult = new Intent(this, QueryNewResult_Activity.class);
		TabHost.TabSpec tab6 = tabHost.newTabSpec(getString(R.string.tab_new_query_result));
		TabButton new_query_result = new TabButton(this,R.drawable.tab_line);
		new_query_result.setVisibility(View.GONE);
		tab6.setIndicator(new_query_result);
		tab6.setContent(intent_querynewresult);
		tabHost.addTab(tab6);
		
		/**更多*/
		Intent intent_more = new Intent(this, More_Activity.class);
		TabHost.TabSpec tab7 = tabHost.newTabSpec(getString(R.string.tab_more));
		tab7.setIndicator(new TabButton(this,
					R.drawable.btn_more_default));
		tab7.setContent(intent_more);
		tabHost.addTab(tab7);

		/**交易记录*/
		Intent intent_TranscationRecords = new Intent(this, TranscationRecordActivity.class);
		TabHost.TabSpec tab8 = tabHost.newTabSpec(getString(R.string.tab_records));
		TabButton tb_jl = new TabButton(this, R.drawable.tab_line);
		tb_jl.setVisibility(View.GONE);
		tab8.setIndicator(tb_jl);
		tab8.setContent(intent_TranscationRecords);
		tabHost.addTab(tab8);
		
		/**记录详情*/
		Intent intent_RecordDetail = new Intent(this, RecordDetail_Activity.class);
		TabHost.TabSpec tab9 = tabHost.newTabSpec(getString(R.string.tab_record_detail));
		// Unlike the other tab_line indicators, this one is left visible.
		tab9.setIndicator(new TabButton(this,	R.drawable.tab_line));
		tab9.setContent(intent_RecordDetail);
		tabHost.addTab(tab9);
		
		/**帮助*/
		Intent intent_Help = new Intent(this, Help_Activity.class);
		TabHost.TabSpec tab10 = tabHost.newTabSpec(getString(R.string.tab_help));
		TabButton tb_help = new TabButton(this, R.drawable.tab_line);
		tb_help.setVisibility(View.GONE);
		tab10.setIndicator(tb_help);
		tab10.setContent(intent_Help);
		tabHost.addTab(tab10);
		
		/**设置*/
		Intent intent_Set = new Intent(this, Set_Activity.class);
		TabHost.TabSpec tab11 = tabHost.newTabSpec(getString(R.string.tab_setting));
		TabButton tb_set = new TabButton(this, R.drawable.tab_line);
		tb_set.setVisibility(View.GONE);
		tab11.setIndicator(tb_set);
		tab11.setContent(intent_Set);
		tabHost.addTab(tab11);
		//初始默认显示第一个tab
		tabHost.setCurrentTabByTag(getString(R.string.tab_home));

		initNavigation();
		timer = new Timer();
		// The first run has zero delay, so the clock fills in at once and then refreshes every
		// 60000 ms, one minute. The task only posts message 50, so the TextView is changed on the
		// main thread, not on the timer thread.
		timer.schedule(new UpdateTimeTask(),0, 60000);
		// Runs the version check off the main thread. Whatever happens, it posts exactly one
		// message 70.
		new UpdateThread().start();
		//登录WechatPayStore
		if (Constants.POS_Number != null && !Constants.POS_Number.equals("")) {
			new LoginAppStoreThread().start();
			startService(new Intent(this, MessageService.class));
		}
	}

	/**
	 * Runs when message 70 arrives, and does nothing unless the version check filled New_Version.
	 * At most one dialog per calendar day: today's yyyy-MM-dd string is compared with the stored
	 * one and saved before the dialog opens, so pressing cancel still silences it until the date
	 * string changes.
	 */
	private void updateVersion()
	{
		// 判断是否要升级应用程序
		if (Constants.New_Version != null	&& !Constants.New_Version.equals("")) 
		{

			SharedPreferences sprefs = MyApplication.getInstance().getSharedPreferences("wechatpay", 0);
			String currentDate  = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
			
			String updateDate = sprefs.getString("updateDate", "");
			
			if (updateDate.equals("") || !updateDate.equals(currentDate)) 
			{
				sprefs.edit().putString("updateDate", currentDate).commit();
				LogManager.print("showUpdateDialog");
				showUpdateDialog();
			}

		}
	}
	
	/**
	 * The stored hasApk flag picks between installing a package already on disk and downloading
	 * one. deleteApk resets the flag to false.
	 */
	private void checkApk()
	{
		SharedPreferences sprefs = MyApplication.getInstance().getSharedPreferences("wechatpay", 0);
		boolean hasApk = sprefs.getBoolean("hasApk", false);
		if(hasApk)
		{
			callInstallAPK();
		}
		else
		{
			showUpdateDlg();
		}
	}
	
	/**
	 * Does nothing while Update_Url is empty, and stops with a toast when external storage is not
	 * mounted. Otherwise it opens a cancelable progress dialog and starts the download on a new
	 * thread.
	 */
	private void showUpdateDlg()
	{
		if(!Constants.Update_Url.equals(""))
		{
			// 判断SD卡是否存在，并且是否具有读写权限  
		    if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))  
		    {
		    	Toast.makeText(this, "存储空间异常！无法下载更新包", Toast.LENGTH_SHORT).show();
		    }
		    else
		    {
		    	pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		        pd.setMessage("下载更新中，请耐心等待...");
		        pd.setCanceledOnTouchOutside(false);
		        pd.setCancelable(true);
		        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) 
					{
						// the downloader is stored by the thread below, possibly after a cancel
						if(UpdateManager.getInstance().getDownloader() != null && UpdateManager.getInstance().getDownloader().isdownloading())
						{
							UpdateManager.getInstance().getDownloader().pause();
						}
					}
				});
		        pd.show();
		        new Thread()
		        {
			        @Override
		        	public void run() 
			        {
			        	// The downloader lives in UpdateManager, not in this activity, so a
			        	// download paused by cancel, or begun by an earlier instance, is picked up
			        	// again here.
			        	Downloader downloader = UpdateManager.getInstance().getDownloader();
			        	if(downloader == null)
			        	{
			        		downloader = new Downloader(Constants.Update_Url, Constants.Save_Path, 1, Main_Activity.this, handler);
			        		UpdateManager.getInstance().setDownloader(downloader);
			        	}
			        	else
			        	{
			        		// A reused downloader still holds the handler it was built with, so it
			        		// is pointed at the current static handler before it resumes.
			        		downloader.setHandler(Main_Activity.getHandler());
			        	}
			        	// getDownloaderInfos runs before download, and both are skipped while a
			        	// transfer is already running, so pressing update twice does not start a
			        	// second download.
			        	if(!downloader.isdownloading())
			        	{
			        		downloader.getDownloaderInfos();
			        		downloader.download();
			        	}
		        	}
		        }.start();
		    }
		}
	}
	
	/**
	 * show() comes before getWindow().setContentView, so the custom update_dialog layout replaces
	 * the window content that the dialog put in place when it was shown.
	 */
	private void showUpdateDialog() 
	{  
	     
	    final AlertDialog dlg = new AlertDialog.Builder(this).create();  
	        
	    dlg.show();  
		
	    Window window = dlg.getWindow(); 
	    
	    window.setContentView(R.layout.update_dialog);
	    
	    TextView titleTv = (TextView) window.findViewById(R.id.tv_title);
	    titleTv.setText("版本更新");
	    
	    TextView contentTv = (TextView) window.findViewById(R.id.tv_content);
	    contentTv.setText("检查有新版本，是否更新？");
	    
	        
	    Button btnCancel = (Button) window.findViewById(R.id.btn_cancel);
	    
	    btnCancel.setOnClickListener(new View.OnClickListener(){  
	        public void onClick(View v) 
	        {  
	             
	            dlg.dismiss();
	        }           
	    });
	    
	    Button btnUpdate = (Button) window.findViewById(R.id.btn_update);
	    
	    btnUpdate.setOnClickListener(new View.OnClickListener(){  
	        public void onClick(View v) 
	        {  
	        	dlg.dismiss();
	        	// Dismissing first means checkApk opens its progress dialog or install screen with
	        	// this dialog already closed.
	        	Main_Activity.this.checkApk();
	        }           
	    });
	    
	    
	    
	}
	
	private void setProgressMax(int maxValue)
	{
		pd.setMax(maxValue);
	}
	
	private void setCurrentProgress(int progress)
	{
		pd.setProgress(progress);
	}
	
	/**
	 * Both the done (2) and failure (-1) messages call this, and the dialog may already be closed
	 * by cancel, hence the isShowing guard.
	 */
	private void dismissProgressDlg()
	{
		if(pd != null && pd.isShowing())
		{
			pd.dismiss();
		}
	}

	
	
	
	/**
	 * 安装下载的更新包
	 */
	private void callInstallAPK()
	{
		installAPK("WechatPay.apk");
	}
	
	private void initNavigation()
	{
		
		// The listener returns false, so touches on the bar are not consumed and still reach the
		// views under it.
		RelativeLayout navigationBar = (RelativeLayout)this.findViewById(R.id.relativeLayout_navigationbar);
		navigationBar.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				return false;
			}
		});
		
		tvTime = (TextView)findViewById(R.id.tv_time);
		ivPower = (ImageView)findViewById(R.id.iv_power);
		ivBatterCharging = (ImageView)findViewById(R.id.iv_power_charging);
		// Every optional icon starts hidden and appears only when its state message or onResume
		// reports it on.
		ivBatterCharging.setVisibility(View.INVISIBLE) ;
		ivBluetooth = (ImageView)findViewById(R.id.iv_bluetooth);
		ivBluetooth.setVisibility(View.GONE);
		ivDownload = (ImageView)findViewById(R.id.iv_download);
		ivDownload.setVisibility(View.GONE);
		ivWifi = (ImageView)findViewById(R.id.iv_wifi);
		ivWifi.setVisibility(View.GONE);
		ivMsg = (ImageView)findViewById(R.id.iv_msg);
		ivMsg.setVisibility(View.GONE);
		
		NavigationController nc = NavigationController.getInstance();
		// Registering the handler lets NavigationController post status codes 510 to 514, which
		// MyHandler turns into icon updates.
		nc.setHandler(handler);

		ivSignal = (ImageView)findViewById(R.id.iv_signal);
		
        MyPhoneStateListener myListener = new MyPhoneStateListener();    
        TelephonyManager tel = (TelephonyManager) MyApplication.getInstance().getSystemService(TELEPHONY_SERVICE);    
        // The signal listener is registered only when a SIM is present. Without one the icon stays
        // invisible and never changes.
        if(tel.getSimState()!=TelephonyManager.SIM_STATE_ABSENT){   
        	tel.listen(myListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        	ivSignal.setVisibility(View.VISIBLE);
        }
        else
        {
        	ivSignal.setVisibility(View.INVISIBLE);
        }
	}
	
	
/**
 * Maps the GSM strength (ASU 0 to 31, or 99 for unknown) onto five icons using cut-offs at 6, 12,
 * 18 and 24. For example, 15 fails the first two tests and lands on signal2, while 99 passes none
 * of them and shows signal4.
 */
private class MyPhoneStateListener extends PhoneStateListener{  
	        
	        @Override
			public void onSignalStrengthsChanged(SignalStrength signalStrength) {
				
			
	            super.onSignalStrengthsChanged(signalStrength);  
	            
	          int value = signalStrength.getGsmSignalStrength(); 
	          ivSignal.setVisibility(View.VISIBLE);
	          if(value<=6)
	          {
	        	  ivSignal.setBackgroundResource(R.drawable.signal0);
	          }
	          else if(value<=12)
	          {
	        	  ivSignal.setBackgroundResource(R.drawable.signal1);
	          }
	          else if(value<=18)
	          {
	        	  ivSignal.setBackgroundResource(R.drawable.signal2);
	          }
	          else if(value<=24)
	          {
	        	  ivSignal.setBackgroundResource(R.drawable.signal3);
	          }
	          else
	          {
	        	  ivSignal.setBackgroundResource(R.drawable.signal4); 
	          }
			}  
	        
	    }
	
	private void showToast(String toast)
	{
		Toast myToast=Toast.makeText(this, toast, Toast.LENGTH_SHORT);
		myToast.setGravity(Gravity.CENTER,0,0);
		myToast.show();
	}
	
	/**
	 * Called by message 50 every minute and by onResume.
	 */
	private void updateTime()
	{
		String date = sDateFormat.format(new Date());
		tvTime.setText(date);
	}
	
	private void updatePower()
	{
		// Battery levels map to power0 through power4 at cut-offs 5, 25, 50, 75 and 100. A value
		// of 30 gives power2, and anything above 100 leaves the previous icon in place.
		if(NavigationController.getInstance().isCharging())
		{
			ivBatterCharging.setVisibility(View.VISIBLE) ;
		}
		else
		{
			ivBatterCharging.setVisibility(View.INVISIBLE) ;
		}
		int value = NavigationController.getInstance().getBatteryPower();
		if(value <= 5)
		{
			ivPower.setBackgroundResource(R.drawable.power0);
		}
		else if(value <= 25)
		{
			ivPower.setBackgroundResource(R.drawable.power1);
		}
		else if(value <= 50)
		{
			ivPower.setBackgroundResource(R.drawable.power2);
		}
		else if(value <= 75)
		{
			ivPower.setBackgroundResource(R.drawable.power3);
		}
		else if(value <= 100)
		{
			ivPower.setBackgroundResource(R.drawable.power4);
		}
	}
	
	private void updateWifiState()
	{
		boolean value = NavigationController.getInstance().getWifiState();
		if(value)
		{
			ivWifi.setVisibility(View.VISIBLE) ;
		}
		else
		{
			ivWifi.setVisibility(View.GONE) ;
		}
	}
	
	/**
	 * Levels 2 and 3 share the wifi3 icon. Any value outside 0 to 4 leaves the icon as it was.
	 */
	private void updateWifiSignal()
	{
		int value = NavigationController.getInstance().getWifiSignal();
		switch(value)
		{
		case 0:
			ivWifi.setBackgroundResource(R.drawable.wifi1);
			break;
		case 1:
			ivWifi.setBackgroundResource(R.drawable.wifi2);
			break;
		case 2:
			ivWifi.setBackgroundResource(R.drawable.wifi3);
			break;
		case 3:
			ivWifi.setBackgroundResource(R.drawable.wifi3);
			break;
		case 4:
			ivWifi.setBackgroundResource(R.drawable.wifi4);
			break;
		default:
			break;
		}
	}
	
	private void updateBluetoothState()
	{
		int value = NavigationController.getInstance().getBluetoothState();
		// Only STATE_ON shows the icon. The turning-on, turning-off and off states all hide it.
		if(value == BluetoothAdapter.STATE_ON)
		{
			ivBluetooth.setVisibility(View.VISIBLE);
		}
		else
		{
			ivBluetooth.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onResume() 
	{
		// Re-selects the tab that is already current, then redraws the status icons from
		// NavigationController's present values. The Wi-Fi icon is refreshed only when Wi-Fi is
		// on; otherwise it keeps its last visibility.
		tabHost.setCurrentTab(tabHost.getCurrentTab());
		if(NavigationController.getInstance().getWifiState())
		{
			updateWifiState();
			updateWifiSignal();
		}
		
		updatePower();
		updateBluetoothState();
		updateTime();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// the clock's timer ends with the screen that started it
		timer.cancel();
		super.onDestroy();
	}


	
	/**初始化单选按钮*/
	private void initRadioButton(){
		rb_0 = (RadioButton)findViewById(R.id.radio_button0);
		rb_0.setOnCheckedChangeListener(this);
		rb_1 = (RadioButton)findViewById(R.id.radio_button1);
		rb_1.setOnCheckedChangeListener(this);
		rb_2 = (RadioButton)findViewById(R.id.radio_button2);
		rb_2.setOnCheckedChangeListener(this);
		rb_3 = (RadioButton)findViewById(R.id.radio_button3);
		rb_3.setOnCheckedChangeListener(this);
		rb_4 = (RadioButton)findViewById(R.id.radio_button4);
		rb_4.setOnCheckedChangeListener(this);
	}
	
	
	
	
	// 拦截事件函数
	// 这里用于重写菜单键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Stays true for back and menu, so those two keys are consumed here and back never
		// finishes this activity on its own.
		boolean flag = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {// 监控/拦截/屏蔽返回键
			new AlertDialog.Builder(this).setMessage("是否退出?")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) 
						{
							// Confirming only sends this broadcast. Whatever receives it does the
							// actual shutdown.
							Intent intent = new Intent("com.belvalor.shutdown");
						    sendBroadcast(intent);
						}
					}).setNegativeButton("取消", null).show();
		} 
		else if (keyCode == KeyEvent.KEYCODE_MENU) 
		{
			// Menu always returns to the home tab through the same path other screens use.
			setCurrentTabByID(TAB_HOME);
		}
		else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	// 输入页（TypeActivity）finish() 时只离开标签页，主页面继续运行
	@Override
	public void finishFromChild(Activity child) {
		if (!(child instanceof TypeActivity))
			super.finishFromChild(child);
	}

	/**
	 * Opens Constants.Save_Path, which UpdateThread sets, as an installable package in a new task.
	 * It runs through the static instance, so it needs onCreate to have run.
	 */
	public static void installAPK(String apkfile) 
	{
		//Intent.ACTION_VIEW和File对象
		String path = Constants.Save_Path;
		LogManager.print("Save_Path:"+path);
	    Intent i = new Intent(Intent.ACTION_VIEW);
	    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    // it lies in the app's own folder: readable for the installer, writable by the app alone
	    new File(path).setReadable(true, false);
	    i.setDataAndType(Uri.fromFile(new File(path)),"application/vnd.android.package-archive");
	    instance.startActivity(i);
		
	}
	
	/**
	 * Builds the same files-directory path that UpdateThread assigns to Save_Path. It removes the
	 * file if present and then clears hasApk, so the next checkApk downloads again. Any exception
	 * is swallowed.
	 */
	public static void deleteApk()
	{
		SharedPreferences sprefs = MyApplication.getInstance().getSharedPreferences("wechatpay", 0);
		
		try
	  	{
	  		String path = MyApplication.getInstance().getFilesDir().getAbsolutePath()+"/"+ "WechatPay.apk";
	  		
	  		if(!path.equals(""))
	  		{
	  			File file = new File(path);
	  				
	  			if(file.exists() && file.isFile())
	  			{
	  				file.delete();
	  			}
	  		}
	  		sprefs.edit().putBoolean("hasApk", false).commit();
	  	}
	  	catch (Exception e) 
	  	{
	  		
	  	}
	}

	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked 
				) 
	{
		// A radio group sends this both to the button losing its check and to the one gaining it.
		// Only the newly checked button acts.
		if(isChecked)
		{
			// These two static flags on the result screens are cleared before any switch, on this
			// path and in setCurrentTabByID.
			VerifyResult_Activity.IS_OnResume = false;
			QueryResult_Activity.Is_Start_Xun_OnResume = false;
			int currentTab = tabHost.getCurrentTab();
			switch(buttonView.getId()){
				case R.id.radio_button0:
					setCurrentTabWithAnim(currentTab, TAB_HOME, getString(R.string.tab_home));
				break;
				case R.id.radio_button1:
					// Button 1 opens the scanner activity instead of a tab, with CLEAR_TOP so an
					// earlier scanner instance in the task is reused.
					rb_1.setChecked(true);
					startActivity(new Intent(this, ScanActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				break;
				case R.id.radio_button2:
					setCurrentTabWithAnim(currentTab, TAB_NEW_ISSUED, getString(R.string.tab_new_issued));
				break;
				case R.id.radio_button3:
					setCurrentTabWithAnim(currentTab, TAB_MORE, getString(R.string.tab_more));
				break;
				case R.id.radio_button4:
					setCurrentTabWithAnim(currentTab, TAB_INPUT, getString(R.string.tab_input));
				break;
			}
		}
	}

	/**
	 * Checking rb_0 after the switch fires onCheckedChanged only if it was not already checked.
	 * The switch it makes then finds the tab already current and runs without animation.
	 */
	public void setHomeTab() {
		tabHost.setCurrentTabByTag(getString(R.string.tab_home));
		rb_0.setChecked(true);
	}

	public void setCurrentTabByTag(String tag)
	{
		tabHost.setCurrentTabByTag(tag);
	}
	
	public void setCurrentTabByID(int tabID)
	{
		VerifyResult_Activity.IS_OnResume = false;
		QueryResult_Activity.Is_Start_Xun_OnResume = false;
		// Stored, then the request is routed by id: home, More and the result tabs get their own
		// branches, TAB_VERIFY and TAB_QUERY open the scanner, and the rest go through the switch
		// below.
		currentIndex = tabID;
		int currentTab = tabHost.getCurrentTab();
		if(tabID == TAB_HOME)
		{
			rb_0.setChecked(true);
			// 主页 may be checked already while a tab opened by its id shows: no check event then
			setCurrentTabWithAnim(tabHost.getCurrentTab(), TAB_HOME, getString(R.string.tab_home));
		}
		else if(tabID == TAB_VERIFY)
		{
			startActivity(new Intent(this, ScanActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		}
		else if(tabID == TAB_QUERY)
		{
			// The input tab is shown behind the scanner, and Constants.operation is set to 1 only
			// on this path, before the scanner starts.
			setCurrentTabWithAnim(currentTab, TAB_QUERY, getString(R.string.tab_input));
			Constants.operation = 1;
			startActivity(new Intent(this, ScanActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		}
		else if(tabID==TAB_MORE)
		{
			// Checking a button that was not checked also runs onCheckedChanged, which switches
			// tabs itself before the call below.
			rb_3.setChecked(true);
			setCurrentTabWithAnim(currentTab, TAB_MORE, getString(R.string.tab_more));
		}
		else if(tabID==TAB_QUERY_RESULT)
		{
			setCurrentTabWithAnim(currentTab, TAB_QUERY_RESULT, getString(R.string.tab_query_result));
		}
		else if(tabID==TAB_VERIFY_RESULT)
		{
			setCurrentTabWithAnim(currentTab, TAB_VERIFY_RESULT, getString(R.string.tab_verify_result));
		}
		else if(tabID==TAB_NEW_VERIFY_RESULT)
		{
			setCurrentTabWithAnim(currentTab, TAB_NEW_VERIFY_RESULT, getString(R.string.tab_new_verify_result));
		}
		else if(tabID==TAB_NEW_QUERY_RESULT)
		{
			setCurrentTabWithAnim(currentTab, TAB_NEW_QUERY_RESULT, getString(R.string.tab_new_query_result));
		}
		else 
		{
			switch (tabID) {
			case TAB_INPUT:
				rb_4.setChecked(true);
				setCurrentTabWithAnim(currentTab, TAB_INPUT, getString(R.string.tab_input));
				break;
			case TAB_NEW_ISSUED:
				rb_2.setChecked(true);
				setCurrentTabWithAnim(currentTab, TAB_NEW_ISSUED, getString(R.string.tab_new_issued));
				break;
			case TAB_RECORD:
				// Records, record detail, help and setting light up the More button. Issued,
				// raffle and evaluate light up button 4, the input button. Taobao changes no
				// button.
				rb_3.setChecked(true);
				setCurrentTabWithAnim(currentTab, TAB_RECORD, getString(R.string.tab_records));
				break;
			case TAB_RECORD_DETAIL:
				rb_3.setChecked(true);
				setCurrentTabWithAnim(currentTab, TAB_RECORD_DETAIL, getString(R.string.tab_record_detail));
				break;
			case TAB_HELP:
				rb_3.setChecked(true);
				setCurrentTabWithAnim(currentTab, TAB_HELP, getString(R.string.tab_help));
				break;
			case TAB_SETTING:
				rb_3.setChecked(true);
				setCurrentTabWithAnim(currentTab, TAB_SETTING, getString(R.string.tab_setting));
				break;
			case TAB_ISSUED:
				rb_4.setChecked(true);
				setCurrentTabWithAnim(currentTab, TAB_ISSUED, getString(R.string.tab_issued));
				break;
			case TAB_TAOBAO:
				setCurrentTabWithAnim(currentTab, TAB_TAOBAO, getString(R.string.tab_taobao));
				break;
			case TAB_RAFFLE:
				rb_4.setChecked(true);
				setCurrentTabWithAnim(currentTab, TAB_RAFFLE, getString(R.string.tab_raffle));
				break;
			case TAB_EVALUATE:
				rb_4.setChecked(true);
				setCurrentTabWithAnim(currentTab, TAB_EVALUATE, getString(R.string.tab_evaluate));
				break;
			default:
				// Any id not matched above, such as 999, falls back to home.
				rb_0.setChecked(true);
				setCurrentTabWithAnim(currentTab, TAB_HOME, getString(R.string.tab_home));
				break;
			}
		}
	}

	/**
	 * now is the host's current position while next is a TAB_ id, and their order picks the slide.
	 * From position 7, More, to TAB_INPUT 1, 7 > 1 gives push_right. From position 0 to TAB_MORE 5
	 * gives push_left. Equal numbers switch with no animation. The out animation starts on the old
	 * view, then the tag switch makes the new view current for the in animation.
	 */
	private void setCurrentTabWithAnim(int now,int next,String tag)
	{
		LogManager.print("now:"+now+" next:"+next);
		if(now>next){
			tabHost.getCurrentView().startAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_out));
			tabHost.setCurrentTabByTag(tag);
			tabHost.getCurrentView().startAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_in));
		}else if(now<next){
			tabHost.getCurrentView().startAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));
			tabHost.setCurrentTabByTag(tag);			
			tabHost.getCurrentView().startAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
		}else if(now==next){
			tabHost.setCurrentTabByTag(tag);				
		}
	}
	
	public static MyHandler getHandler()
	{
		return handler;
	}
	
	private class UpdateTimeTask extends TimerTask
	{

		@Override
		public void run() 
		{
			// Runs on the Timer thread, so it only posts message 50 for the main thread to handle.
			handler.sendEmptyMessage(MESSAGE_UPDATE_TIME);
		}
		
	}
	
	public static class // 创建一个静态，防止内存泄漏
	MyHandler extends Handler
	{
		// 持有外部类对象的弱引用WeakReference
		WeakReference<Activity> mActivity;

		MyHandler(Activity activity)
		{
			mActivity = new WeakReference<Activity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg)
		{
			// Once the activity has been collected the weak reference is empty, and every message
			// is dropped.
			Main_Activity activity = (Main_Activity) mActivity.get();
			if (activity != null)
			{
				switch(msg.what)
				{
				// Codes 0, 1, 2 and -1 drive the update download: set the bar maximum from arg1,
				// set progress from arg1, close and install, or close with a failure toast.
				case 0:
					activity.setProgressMax(msg.arg1);
					break;
				case -1:
					activity.dismissProgressDlg();
					activity.showToast("网络连接失败或服务器异常");
					break;
				case 1:
					activity.setCurrentProgress(msg.arg1);
					break;
				case 2:
					activity.dismissProgressDlg();
					activity.callInstallAPK();
					break;
				case MESSAGE_UPDATE_TIME:
					activity.updateTime();
					break;		
				// The version check result is first forwarded to More_Activity's handler when one
				// exists, and updateVersion then decides whether to offer the update. The text in
				// obj is not read here.
				case 70:
					Handler more_handler = More_Activity.getHandler();
					if(more_handler!=null)
					{
						more_handler.sendEmptyMessage(70);
					}
					activity.updateVersion();
					break;
				// Status codes from NavigationController each refresh one icon: 510 battery, 513
				// Wi-Fi on/off, 514 Wi-Fi level, 512 Bluetooth.
				case 510:
					activity.updatePower();
					break;
				case 513:
					activity.updateWifiState();
					break;
				case 514:
					activity.updateWifiSignal();
					break;
				case 512:
					activity.updateBluetoothState();
					break;
				}
			}
		}
	}
	
	private class UpdateThread extends Thread
	{
		
		@Override
		public void run() 
		{
			
			// Starts as a failure message, so any path that does not overwrite it, such as
			// stateCode 00 without versionInfo, still reports the default failure text.
			Message msg = new Message();
			msg.what = 70;
          	msg.obj = "版本检测失败";
			try 
			{
				LoginApi api = new LoginApi();
				Protocol.Response response = api.updateCommand("wechatpay_phone",
						Constants.Current_Version);

				JSONObject obj = new JSONObject(response.getMessage());
				if(obj.has("errorCode"))
				{
					msg.what = 70;
		          	msg.obj = "版本检测失败";
		          	String errorMessage = obj.getString("errorInfo");
					if(errorMessage != null && !errorMessage.equals(""))
					{
						msg.obj = errorMessage;
					}
				}
				else if(obj.has("stateCode"))
				{
					String stateCode = obj.getString("stateCode");
					
					if (stateCode.equals("00")) 
					{
					
						if(obj.has("versionInfo"))
						{
							JSONObject versionInfoObj = obj.getJSONObject("versionInfo");
							
							Constants.New_Version = versionInfoObj.getString("version");
							Constants.Update_Url = versionInfoObj.getString("fileUrl");
							
							// If the version or URL is empty, Save_Path is cleared and the stored
							// URL bookkeeping below is skipped.
							if(Constants.New_Version.equals("") || Constants.Update_Url.equals(""))
							{
								Constants.Save_Path = "";
							}
							else
							{
								// the app's own folder: no other app can replace the package before it is installed
								Constants.Save_Path = getFilesDir().getAbsolutePath()+"/"+"WechatPay.apk";
								
								SharedPreferences spres = getSharedPreferences("wechatpay", 0);
								
								// The stored URL decides what happens to the package file. None
								// stored, as on the first run, deletes any file. A changed URL
								// clears the old downloader's records and then the file. The same
								// URL keeps the file so a partial download can resume.
								String oldUrl = spres.getString("Update_Url", "");
								
								if(oldUrl.equals(""))
								{
									deleteApk();
								}
								else if(!Constants.Update_Url.equals(oldUrl))//版本发生了变化，需要删除旧版本的文件
								{
									Downloader downloader = new Downloader(oldUrl, Constants.Save_Path, 1, MyApplication.getInstance(), null);
									downloader.getDownloaderInfos();
									try
									{
										downloader.delete(oldUrl);
										downloader.reset();
										downloader.closeDb();
										deleteApk();
										
									}
									catch(Exception e)
									{}
								}
								
								// Stored only after the comparison above, so the next check
								// compares against this URL.
								spres.edit().putString("Update_Url", Constants.Update_Url).commit();
							}
							msg.what = 70;
				          	msg.obj = "发现新版本";
						}
						
					} 
					else 
					{
						msg.what = 70;
			          	msg.obj = "版本检测失败";
			          	String stateMessage = obj.getString("stateMsg");
						if(stateMessage != null && !stateMessage.equals(""))
						{
							msg.obj = stateMessage;
						}
					}
				}
				
			} 
			catch (Exception e) 
			{
				// Any exception, including a reply that is not JSON, ends with this retry message,
				// still as code 70.
				msg.what = 70;
	          	msg.obj = "版本检测失败，请重新尝试";
			}
			
			// Posts to the static handler, so the result goes to the current instance even if the
			// one that started the thread is gone.
			handler.sendMessage(msg);
		}
		
	}
	
	private class LoginAppStoreThread extends Thread
	{

		@Override
		public void run() {
			try {
				CodeTopBean ctb = Tcode.t01(Constants.POS_Password, 1,
						Constants.Current_Version, 2, "2.0.2.2", 3,
						Constants.POS_Security_Key, "3", "T01",
						Constants.POS_Number);
				// IS_Login becomes true only for error code 00. A failure or an exception leaves
				// it unchanged, and nothing is reported.
				if (ctb != null && ctb.getError_codes().equals("00")) {
					Constants.IS_Login = true;
				}

			} catch (Exception e) {
			}
		}

	}
}
