/*
 * "More" tab with four list entries (records, help, version check and settings) and a logout
 * button. Logout drops the shared work key, clears the terminal and update managers and returns to
 * the login screen. Version check offers an update when Constants.Update_Url is non-empty. It then
 * either installs at once, when the hasApk preference is set, or runs a Downloader on a background
 * thread. The Downloader reports through the static MyHandler, which turns message codes into
 * progress-dialog updates, installation, an error toast or a list refresh.
 */
package com.belvalor.ecode.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.belvalor.ecode.adapter.MoreAdapter;
import com.belvalor.ecode.adapter.MyListView;
import com.belvalor.ecode.global.Constants;
import com.belvalor.ecode.global.MyApplication;
import com.belvalor.ecode.global.TerminalManager;
import com.belvalor.ecode.global.UpdateManager;
import com.belvalor.ecode.net.BusinessClient;
import com.belvalor.ecode.net.Downloader;
import com.belvalor.ecode.wechatpay.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class More_Activity extends Activity 
{	
	private MyListView more_list;
	private ArrayList<String> moreItems;
	private Button btnLogout;
	/**
	 * Static so getHandler can give it to a Downloader reused from UpdateManager; each onCreate
	 * replaces it with a handler bound to the newest instance.
	 */
	private static MyHandler handler;
	private ProgressDialog pd;
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        handler = new MyHandler(this);
        setContentView(R.layout.more_layout);
        btnLogout = (Button)findViewById(R.id.more_exit_button);
        btnLogout.setOnClickListener(new View.OnClickListener() 
        {
			
			@Override
			public void onClick(View v) 
			{
				// Nulling the shared work key keeps it from being carried over into the next
				// session.
				BusinessClient.workKey = null;
				TerminalManager.getInstance().clear();
				UpdateManager.getInstance().clear();
				
				System.gc();
				Intent intent = new Intent(More_Activity.this, POSLoginActivity.class);
				// CLEAR_TOP removes activities above an existing login activity in the task, and
				// finish ends this one as well.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}
		});

        more_list = (MyListView)findViewById(R.id.lv_settings);
        more_list.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Positions must match the order of moreItems below: 0 records, 1 help, 2 version
				// check, 3 settings.
				switch (position) 
				{
				case 0:
					Main_Activity.getInstance().setCurrentTabByID(Main_Activity.TAB_RECORD);
					break;
				case 1:
					Main_Activity.getInstance().setCurrentTabByID(Main_Activity.TAB_HELP);
					break;
				case 2:
					checkVersion();
					break;
				case 3:
					Main_Activity.getInstance().setCurrentTabByID(Main_Activity.TAB_SETTING);
					break;
				default:
					break;
				}
			}
		});
        
        moreItems = new ArrayList<String>();
        moreItems.add("核销记录");
        moreItems.add("帮助说明");
        moreItems.add("版本检查");
        moreItems.add("设置");
        refreshUI();
        
        pd = new ProgressDialog(this);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean result = true;
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			Main_Activity.getInstance().setCurrentTabByID(Main_Activity.TAB_HOME);
		}
		else if(keyCode == KeyEvent.KEYCODE_MENU)
		{
			Main_Activity.getInstance().setCurrentTabByID(Main_Activity.TAB_HOME);
		}
		else
		{
			result = super.onKeyDown(keyCode, event);
		}
		return result;
    }
    
    private void refreshUI()
    {
		MoreAdapter adapter = new MoreAdapter(moreItems, this);
		more_list.setAdapter(adapter);
    }
	
	private void checkVersion()
	{
		// An empty update URL is taken to mean no newer version, so only a toast is shown.
		if(Constants.Update_Url.equals(""))
		{
			Toast.makeText(this, "当前已是最新版本", Toast.LENGTH_SHORT).show();
		}
		else
		{
			showUpdateDialog();
		}
	}
	
	/**
	 * 提示下载新版本对话框
	 */
	private void showUpdateDialog()
	{
		// Shown first so the window exists; setContentView then replaces the standard alert layout
		// with update_dialog.
		final AlertDialog dlg = new AlertDialog.Builder(this).create();
		dlg.show();
		Window window = dlg.getWindow();
		window.setContentView(R.layout.update_dialog);
		TextView tvTitle = (TextView)window.findViewById(R.id.tv_title);
		tvTitle.setText("版本更新");
		TextView tvContent = (TextView)window.findViewById(R.id.tv_content);
		tvContent.setText("检查有新版本，是否更新？");
		Button btnCancel = (Button)window.findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				dlg.dismiss();
			}
		});
		
		Button btnUpdate = (Button)window.findViewById(R.id.btn_update);
		btnUpdate.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				dlg.dismiss();
				SharedPreferences sharedPreferences = MyApplication.getInstance().getSharedPreferences("wechatpay", Context.MODE_PRIVATE);
				boolean isHasApk = sharedPreferences.getBoolean("hasApk", false);
				// When the hasApk preference is true, installation starts at once; otherwise the
				// download progress dialog opens.
				if(isHasApk)
				{
					callInstallAPK();
				}
				else
				{
					showUpdateDlg();
				}
			}
		});
	}
	
	/**
	 * 显示下载新版本进度条
	 */
	private void showUpdateDlg()
	{
		// Downloading also needs external storage mounted; without it only an error toast is
		// shown.
		if(Constants.Update_Url.equals(""))
		{
			Toast.makeText(this, "当前已是最新版本", Toast.LENGTH_SHORT).show();
		}
		else
		{
			if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			{
				pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				pd.setMessage("下载更新中，请耐心等待...");
				pd.setCanceledOnTouchOutside(false);
				// Cancelling only pauses a running download; the Downloader stays stored in
				// UpdateManager for a later attempt.
				pd.setCancelable(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() 
				{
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
						// One Downloader is kept in UpdateManager across activity instances. A new
						// one is built with the current handler. An existing one is pointed at the
						// current static handler so that progress reaches this screen.
						Downloader downloader = UpdateManager.getInstance().getDownloader();
						if(downloader == null)
						{
							downloader = new Downloader(Constants.Update_Url, Constants.Save_Path, 1, More_Activity.this, handler);
							UpdateManager.getInstance().setDownloader(downloader);
						}
						else
						{
							downloader.setHandler(getHandler());
						}
						// A download already in progress is left alone, so repeated taps do not
						// start a second one.
						if(downloader.isdownloading())
						{
							return;
						}
						else
						{
							// getDownloaderInfos runs before download on every start that is not
							// already downloading.
							downloader.getDownloaderInfos();
							downloader.download();
						}
					}
				}.start();
			}
			else
			{
				Toast.makeText(this, "存储空间异常！无法下载更新包", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	private void setProgressMax(int maxValue)
	{
		pd.setMax(maxValue);
	}
	
	private void setCurrentProgress(int progress)
	{
		pd.setProgress(progress);
	}
	
	private void dismissProgressDlg()
	{
		if(pd != null && pd.isShowing())
		{
			pd.dismiss();
		}
	}
	
	private void showToast(String toast)
	{
		Toast myToast = Toast.makeText(this, toast, Toast.LENGTH_LONG);
		myToast.show();
	}
	
	public static class MyHandler extends Handler
	{
	    /**
	     * Held weakly so a pending message does not keep a destroyed activity alive; messages
	     * arriving after it is gone are dropped.
	     */
	    WeakReference<Activity> mActivity;
	     
	    MyHandler(Activity activity) 
	    {
	        mActivity = new WeakReference<Activity>(activity);
	    }
	     
	    @Override
	    public void handleMessage(Message msg) 
	    {
	    	More_Activity activity = (More_Activity)mActivity.get();
	        if(activity != null)
	        {
	        	// what 0 sets the dialog maximum and 1 the progress, both from arg1. 2 closes the
	        	// dialog and installs. -1 closes it and reports a network or server failure. 70
	        	// rebuilds the list.
	        	switch (msg.what) 
	        	{
				case 0:
					activity.setProgressMax(msg.arg1);
					break;
				case 1:
					activity.setCurrentProgress(msg.arg1);
					break;
				case 2:
					activity.dismissProgressDlg();
					activity.callInstallAPK();
					break;
				case -1:
					activity.dismissProgressDlg();
					activity.showToast("网络连接失败或服务器异常");
					break;
				case 70:
					activity.refreshUI();
					break;
				default:
					break;
				}
	        }
	    }   
	}
	
	private void callInstallAPK()
	{
		Main_Activity.installAPK("WechatPay.apk");
	}
	
	public static MyHandler getHandler()
	{
		// Null until the first onCreate runs.
		return handler;
	}
}
