/*
 * Runs the login screen of a payment terminal app: it checks the terminal number and password,
 * stores them in the "wechatpay" preferences, and starts a background thread whose result comes
 * back to the main thread through the static MyHandler. The same handler carries the once-a-minute
 * clock tick and the status-bar refresh messages, and it is also handed to NavigationController.
 * onCreate has to set the server address, the version name and the handler before any login thread
 * can run, because those threads read static fields and post to that handler. A successful login
 * reply fills the static shop, store and terminal fields and opens Main_Activity.
 */
package com.belvalor.ecode.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belvalor.ecode.bean.CodeTopBean;
import com.belvalor.ecode.global.Constants;
import com.belvalor.ecode.global.MyApplication;
import com.belvalor.ecode.global.NavigationController;
import com.belvalor.ecode.global.PosInfoConstants;
import com.belvalor.ecode.net.BusinessClient;
import com.belvalor.ecode.net.Downloader;
import com.belvalor.ecode.net.LoginApi;
import com.belvalor.ecode.net.NetworkManager;
import com.belvalor.ecode.net.NetworkManager.OnOpenNetworkListener;
import com.belvalor.ecode.net.Tcode;
import com.belvalor.ecode.wechat.pay.WechatPayManager_S;
import com.belvalor.ecode.wechatpay.R;
import com.belvalor.proxy.message.Protocol;
import com.belvalor.util.LogManager;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class POSLoginActivity extends Activity {

    /**
     * The what code for a clock refresh; UpdateTimeTask sends it every minute and MyHandler
     * answers it with updateTime.
     */
    public final static int MESSAGE_UPDATE_TIME = 50;
    /**
     * The 'k' pattern counts hours 1 to 24, so five past midnight shows as "24:05", not "00:05".
     */
    private SimpleDateFormat sDateFormat = new SimpleDateFormat("kk:mm");
    private EditText name_EditText, password_EditText;
    private Button login_Button;
    private CheckBox remember_password_CheckBox;
    private ProgressDialog progressDialog;
    private AlertDialog configDlg;

    /**
     * Static, so getHandler and the worker threads can reach it without an instance; each onCreate
     * replaces it with one bound to the newest activity.
     */
    private static MyHandler handler;
    private Timer timer;

    private TextView tvTime;
    private ImageView ivPower;
    private ImageView ivBatterCharging;
    private ImageView ivMsg;
    private ImageView ivWifi;
    private ImageView ivBluetooth;
    private ImageView ivDownload;
    private ImageView ivSignal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_layout);
        MyApplication.getInstance().addActivity(this);
        handler = new MyHandler(this);
        // The stored server address, or BusinessClient.HOST_IP if none was saved, is copied into
        // both BusinessClient and Tcode before any request can be sent.
        SharedPreferences spres =getSharedPreferences("wechatpay", 0);
        String address = spres.getString("server_address", BusinessClient.HOST_IP);
        BusinessClient.HOST_IP = address;
        Tcode.setDstName(address);
        initView();
        try {
            // Current_Version is read later by UpdateThread and LoginAppStoreThread; if the
            // package lookup fails it keeps whatever value it had before.
            Constants.Current_Version = this.getPackageManager().getPackageInfo(
                    this.getPackageName(), 0).versionName;
            LogManager.log_D("versionName", Constants.Current_Version);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
        login_Button.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Both fields are trimmed, so input made only of spaces counts as empty and gets
                // the toast below.
                final String password = password_EditText.getText().toString()
                        .trim();
                final String terminalNumber = name_EditText.getText().toString()
                        .trim();
                // The terminal number is checked before the password, so when both are empty only
                // the terminal-number toast appears.
                if (null != terminalNumber && !terminalNumber.equals("")) {
                    if (null != password && !password.equals("")) {
                        SharedPreferences spres = getSharedPreferences(
                                "wechatpay", 0);
                        SharedPreferences.Editor editor = spres.edit();
                        // rememberPassword is first set to true and then overwritten with false
                        // when the box is unchecked. userName is saved either way, while the
                        // password is saved only when the box is checked and is cleared otherwise;
                        // initView reads the same keys back.
                        editor.putBoolean("rememberPassword", true);
                        editor.putString("userName", terminalNumber);
                        if (remember_password_CheckBox.isChecked()) {
                            editor.putString("userPwd", password);
                        } else {
                            editor.putBoolean("rememberPassword", false);
                            editor.putString("userPwd", "");
                        }
                        editor.commit();
                        // When the state is anything but CONNECTED, a cancelable dialog is shown
                        // and MyTask runs on the handler 8 seconds later. It sends message 60,
                        // which closes the dialog and calls goLogin to try again.
                        if (getNetState(POSLoginActivity.this) != State.CONNECTED) {
                            progressDialog = new ProgressDialog(POSLoginActivity.this);
                            progressDialog.setTitle("");
                            progressDialog.setMessage("连接服务器中...");
                            progressDialog.setCancelable(true);
                            progressDialog.show();
                            MyTask mytask = new MyTask();
                            handler.postDelayed(mytask, 8000);
                        } else {
                            // With a connected network, login starts only from the listener's
                            // normal() callback, using the password and terminal number captured
                            // at the moment of the click.
                            NetworkManager.networkConfigDialog(POSLoginActivity.this, new OnOpenNetworkListener() {
                                @Override
                                public void normal() {
                                    login(password, terminalNumber);
                                }
                            });
                        }
                    } else {
                        Toast.makeText(POSLoginActivity.this, "密码不能为空", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(POSLoginActivity.this, "终端编号不能为空", Toast.LENGTH_SHORT).show();
                }
            }
        });

        initNavigation();
        timer = new Timer();
        // The first tick comes at once and then one every 60 seconds on the Timer's own thread,
        // which is why the task only posts a message rather than touching the view.
        timer.schedule(new UpdateTimeTask(), 0, 60 * 1000);
    }

    /**
     * Reads the fields again at call time. A connected network starts a login, and any other state
     * opens the network dialog.
     */
    private void goLogin() {
        if (getNetState(POSLoginActivity.this) == State.CONNECTED) {
            login(password_EditText.getText().toString().trim(),
                    name_EditText.getText().toString().trim());
        } else {
            showDialog(POSLoginActivity.this);
        }
    }

    private void showToast(String toast){
        Toast.makeText(POSLoginActivity.this, toast, Toast.LENGTH_SHORT).show();
    }

    /**
     * Asks for a clock change only by a broadcast with the action "com.belvalor.settime" and the
     * string under the extra "Time"; this class does not handle it itself.
     */
    private void setTime(String time){
        Intent intent = new Intent("com.belvalor.settime");
        intent.putExtra("Time", time);
        sendBroadcast(intent);
    }

    /**
     * 获得handler
     */
    public static MyHandler getHandler() {
        // Returns whichever handler the most recent onCreate made, or null if no instance has been
        // created yet.
        return handler;
    }

    /**
     * Static and bound to the given context. The positive button closes the dialog and opens the
     * system wireless settings through that context; the negative button only closes it.
     */
    public static void showDialog(final Context context) {
        Builder builder = new Builder(context);
        builder.setTitle("网络异常");
        builder.setMessage("没有找到可用的网络，请确认网络可以使用");
        builder.setPositiveButton("网络设置", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
                context.startActivity(intent);
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Returns UNKNOWN when the service is missing, when there is no active network, or when the
     * lookup throws. Callers compare the result against CONNECTED.
     */
    public static NetworkInfo.State getNetState(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager != null) {
                NetworkInfo info = manager.getActiveNetworkInfo();
                if (info != null) {
                    return info.getState();
                }
            }
        } catch (Exception e) {
            LogManager.log_E("网络连接状态获取失败:" + e);
        }
        return State.UNKNOWN;
    }


    /**
     * A static nested class with a weak reference, so a message still in the queue does not keep a
     * destroyed activity alive; once the activity is collected, messages are dropped silently.
     */
    public static class MyHandler extends Handler {

        /*
         * 使用弱引用，避免Handler泄露,引用外部Activity,只适用于当前页不被finish掉的情况
         */
        WeakReference<POSLoginActivity> mActivity;

        MyHandler(POSLoginActivity activity) {
            mActivity = new WeakReference<POSLoginActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            POSLoginActivity theActivity = mActivity.get();
            if (theActivity != null) {
                // Cases 0, 1 and 60 close the progress dialog first whenever it is showing. Codes
                // 510, 512, 513 and 514 each call a single status-bar refresh, and any other code
                // is ignored.
                switch (msg.what) {
                    case 0:// 登录成功
                        if (theActivity.progressDialog != null && theActivity.progressDialog.isShowing()) {
                            theActivity.progressDialog.dismiss();
                        }
                        theActivity.handleLogin();
                        break;
                    case 1: // pos终端登录失败
                        if (theActivity.progressDialog != null && theActivity.progressDialog.isShowing()) {
                            theActivity.progressDialog.dismiss();
                        }
                        theActivity.showToast((String)msg.obj);
                        break;

                    case 60:// 延时结束后重新尝试登录
                        if (theActivity.progressDialog != null && theActivity.progressDialog.isShowing()) {
                            theActivity.progressDialog.dismiss();
                        }
                        theActivity.goLogin();
                        break;
                    case MESSAGE_UPDATE_TIME:
                        theActivity.updateTime();
                        break;
                    case 510:
                        theActivity.updatePower();
                        break;
                    case 513:
                        theActivity.updateWifiState();
                        break;
                    case 514:
                        theActivity.updateWifiSignal();
                        break;
                    case 512:
                        theActivity.updateBluetoothState();
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected void onResume() {
        // The Wi-Fi icon and its signal level are refreshed only while Wi-Fi is reported on.
        // Power, Bluetooth and the clock are refreshed on every resume, so the bar is current even
        // when no tick has arrived yet.
        if (NavigationController.getInstance().getWifiState()) {
            updateWifiState();
            updateWifiSignal();
        }
        updatePower();
        updateBluetoothState();
        updateTime();

        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // the clock's timer ends with the screen that started it
        timer.cancel();
        super.onDestroy();
    }

    /**
     * pos终端登录
     */
    private void login(String password, String terminalNumber) {
        // Reuses the dialog left over from the connect wait, changing only its text, or makes a
        // new cancelable one. Cancelling the dialog does not stop the thread.
        if (progressDialog != null) {
            progressDialog.setMessage("登录中...");
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        } else {
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle("");
            progressDialog.setMessage("登录中...");
            progressDialog.setCancelable(true);
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }
        // Each call starts a new thread; the thread reads the fields on its own and ignores the
        // arguments passed to this method.
        PosLoginThread thread = new PosLoginThread();
        thread.start();
    }

    private void initView() {
        name_EditText = (EditText) findViewById(R.id.edt_account);
        password_EditText = (EditText) findViewById(R.id.edt_pwd);
        remember_password_CheckBox = (CheckBox) findViewById(R.id.checkBoxRemember);
        login_Button = (Button) findViewById(R.id.login_button);

        // Fills in the saved terminal number every time; the password and the checked box are
        // restored only when rememberPassword was saved as true.
        SharedPreferences spres = getSharedPreferences("wechatpay", 0);
        name_EditText.setText(spres.getString("userName", ""));
        if (spres.getBoolean("rememberPassword", false)) {
            password_EditText.setText(spres.getString("userPwd", ""));
            remember_password_CheckBox.setChecked(true);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        // Back and Menu are consumed here and return true. Other keys go to the default handling
        // and return its result.
        switch (keyCode) {

            // Back never finishes this screen directly; it only opens the exit confirmation.
            case KeyEvent.KEYCODE_BACK:
                exitDialog(POSLoginActivity.this);
                break;

            case KeyEvent.KEYCODE_MENU:
                openOptionsMenu();
                break;

            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }

        return result;
    }

    private void exitDialog(Context context) {

        // Confirming sends the shutdown broadcast first and then calls MyApplication exit;
        // cancelling just closes the dialog.
        new AlertDialog.Builder(context)
                .setMessage("是否退出")
                .setPositiveButton("确定",
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                shutdown();
                                MyApplication.getInstance().exit();
                            }
                        }).setNegativeButton("取消", null).show();
    }

    private void shutdown() {
        Intent intent = new Intent("com.belvalor.shutdown");
        sendBroadcast(intent);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // The superclass result is ignored. Unknown item ids return false, and all others return
        // true after they are handled here.
        super.onOptionsItemSelected(item);
        Intent intent = new Intent();
        switch (item.getItemId()) {

            case R.id.scan:
                intent.setAction(Settings.ACTION_WIRELESS_SETTINGS);
                startActivity(intent);
                break;

            case R.id.disconnect:

                intent.setAction(Settings.ACTION_SETTINGS);
                startActivity(intent);
                break;

            case R.id.ipconfig:
                showConfigDialog();
                break;

            default:
                result = false;
                break;
        }

        return result;
    }

    private void showConfigDialog(){
        // requestWindowFeature must come before the dialog installs its content. show() is then
        // called before the findViewById lookups, because an AlertDialog's views are not in its
        // window until it has been shown.
        configDlg = new AlertDialog.Builder(POSLoginActivity.this).create();
        configDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        configDlg.setView(getLayoutInflater().inflate(R.layout.config_dialog, null));
        configDlg.show();
        Button btnOk = (Button) configDlg.findViewById(R.id.btn_ok);
        Button btnCancel = (Button) configDlg.findViewById(R.id.btn_cancel);
        final EditText edtPhone = (EditText)configDlg.findViewById(R.id.edt_phone);
        btnOk.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                configDlg.dismiss();
                // The entered text is stored with no format check, and an empty entry is saved as
                // the server address too. It takes effect at once in BusinessClient and Tcode, and
                // the next onCreate reads it back.
                String address = edtPhone.getText().toString().trim();
                BusinessClient.HOST_IP = address;
                Tcode.setDstName(address);
                SharedPreferences spres =getSharedPreferences("wechatpay", 0);
                spres.edit().putString("server_address", address).commit();

            }
        });
        btnCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                configDlg.dismiss();
            }
        });
    }

    /**
     * 初始化状态栏
     */
    private void initNavigation() {
        RelativeLayout navigationBar = (RelativeLayout) this
                .findViewById(R.id.relativeLayout_navigationbar1);
        // The listener returns false, so touches on the bar are not consumed and pass on as usual.
        navigationBar.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        tvTime = (TextView) this.findViewById(R.id.tv_time);
        ivPower = (ImageView) this.findViewById(R.id.iv_power);
        ivBatterCharging = (ImageView) this.findViewById(R.id.iv_power_charging);
        // The charging, Bluetooth, download, Wi-Fi and message icons start hidden; the update
        // methods show them once NavigationController reports the matching state.
        ivBatterCharging.setVisibility(View.INVISIBLE);
        ivBluetooth = (ImageView) this.findViewById(R.id.iv_bluetooth);
        ivBluetooth.setVisibility(View.GONE);
        ivDownload = (ImageView) this.findViewById(R.id.iv_download);
        ivDownload.setVisibility(View.GONE);
        ivWifi = (ImageView) this.findViewById(R.id.iv_wifi);
        ivWifi.setVisibility(View.GONE);
        ivMsg = (ImageView) this.findViewById(R.id.iv_msg);
        ivMsg.setVisibility(View.GONE);

        NavigationController nc = NavigationController.getInstance();
        // Gives the status-bar controller the same static handler that carries the login results.
        nc.setHandler(handler);

        ivSignal = (ImageView) findViewById(R.id.iv_signal);
        MyPhoneStateListener myListener = new MyPhoneStateListener();
        TelephonyManager tel = (TelephonyManager) MyApplication.getInstance()
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Signal updates are subscribed to only when a SIM is present; without one the icon stays
        // invisible and the listener is never registered.
        if(tel.getSimState()!=TelephonyManager.SIM_STATE_ABSENT){
            tel.listen(myListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
            ivSignal.setVisibility(View.VISIBLE);
        }else{
            ivSignal.setVisibility(View.INVISIBLE);
        }
    }

    private class MyPhoneStateListener extends PhoneStateListener {
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);

            // getGsmSignalStrength gives an ASU value from 0 to 31, or 99 when unknown. A value of
            // 15 falls in the third band and shows signal2, while 99 matches no band and leaves
            // the icon as it was.
            int value = signalStrength.getGsmSignalStrength() ;
            ivSignal.setVisibility(View.VISIBLE);

            if (value <= 6) {
                ivSignal.setBackgroundResource(R.drawable.signal0);
            }else if (value <= 12) {
                ivSignal.setBackgroundResource(R.drawable.signal1);
            } else if (value <= 18) {
                ivSignal.setBackgroundResource(R.drawable.signal2);
            } else if (value <= 24) {
                ivSignal.setBackgroundResource(R.drawable.signal3);
            } else if (value <= 31) {
                ivSignal.setBackgroundResource(R.drawable.signal4);
            }
        }
    }

    private void updateTime() {
        // Runs on the main thread because it is reached only through the handler or onResume, and
        // it uses the shared formatter.
        String date = sDateFormat.format(new Date());
        tvTime.setText(date);
   }

    private class UpdateTimeTask extends TimerTask {

        @Override
        public void run() {
            // Reads the static handler at run time, so after a new onCreate the tick goes to the
            // newest handler.
            handler.sendEmptyMessage(MESSAGE_UPDATE_TIME);
        }
    }

    private void updatePower() {
        // The charging mark is independent of the level icon. A reading of 30 skips the first two
        // bands and shows power2, and a value above 100 leaves the icon unchanged.
        boolean ischarging = NavigationController.getInstance().isCharging() ;
        if (ischarging) {
            ivBatterCharging.setVisibility(View.VISIBLE);
        } else {
            ivBatterCharging.setVisibility(View.INVISIBLE);
        }
        int value = NavigationController.getInstance().getBatteryPower();
        if (value <= 5) {
            ivPower.setBackgroundResource(R.drawable.power0);
        } else if (value <= 25) {
            ivPower.setBackgroundResource(R.drawable.power1);
        } else if (value <= 50) {
            ivPower.setBackgroundResource(R.drawable.power2);
        } else if (value <= 75) {
            ivPower.setBackgroundResource(R.drawable.power3);
        } else if (value <= 100) {
            ivPower.setBackgroundResource(R.drawable.power4);
        }
    }

    private void updateWifiState() {
        boolean value = NavigationController.getInstance().getWifiState();

        if (value) {
            ivWifi.setVisibility(View.VISIBLE);
        } else {
            ivWifi.setVisibility(View.GONE);
        }
    }

    private void updateWifiSignal() {
        int value = NavigationController.getInstance().getWifiSignal();
        // Levels 2 and 3 share the wifi3 image. Any value outside 0 to 4 keeps the current
        // background.
        switch (value) {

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


    private void updateBluetoothState() {
        int value = NavigationController.getInstance().getBluetoothState();

        // Only STATE_ON shows the icon; the turning-on, turning-off and off states all hide it.
        if (value == BluetoothAdapter.STATE_ON) {
            ivBluetooth.setVisibility(View.VISIBLE);
        } else {
            ivBluetooth.setVisibility(View.GONE);
        }
    }

    private void handleLogin() {
        // Called for message 0 after the dialog is closed. It goes straight to the next screen, so
        // the update check and the app-store login are not part of this path.
        toNextPage();
    }

    /**
     * 检测紧急更新
     */
    private void checkUpdate() {
        // progressDialog must already exist here, because this method shows it but never creates
        // it.
        progressDialog.show();
        new UpdateThread().start();
    }

    /**
     * 登录应用商店
     */
    private void loginAppStore() {
        // Starts the app-store login only when a terminal number was set by a login reply that had
        // oldPosNo; otherwise it goes straight to the next screen.
        if (Constants.POS_Number != null
                && !Constants.POS_Number.equals("")) {
            progressDialog.show();
            new LoginAppStoreThread().start();
        } else {
            toNextPage();
        }
    }

    /**
     * 登陆成功时显示二级菜单页面
     */
    private void toNextPage() {
        // This screen is not finished, so Back from Main_Activity comes back to it.
        Intent my_Intent = new Intent(this, Main_Activity.class);
        startActivity(my_Intent);
    }

    /**
     * Posted with postDelayed rather than scheduled on a Timer, so run happens on the handler's
     * thread; it only sends message 60.
     */
    private class MyTask extends TimerTask {
        @Override
        public void run() {
            handler.sendEmptyMessage(60);
        }
    }

    class my_inputFilter implements InputFilter {

        private int str_length;

        public my_inputFilter(int str_length) {
            this.str_length = str_length;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {
            try {
                // GB18030 stores ASCII in one byte and common Chinese characters in two. The
                // length counts the whole of dest, including any span this edit replaces.
                int destLen = dest.toString().getBytes("GB18030").length;// 获取字符个数(一个中文算2个字符)
                int sourceLen = source.toString().getBytes("GB18030").length;
                // Returning "" drops the whole insertion rather than cutting it short. With a
                // limit of 10 and 8 bytes in the field, typing one Chinese character (2 bytes) is
                // accepted, but pasting "abc" (3 bytes) is rejected with a toast.
                if (destLen + sourceLen > str_length) {
                    Toast.makeText(POSLoginActivity.this,
                            "输入长度不得超过" + str_length + "字节", Toast.LENGTH_SHORT)
                            .show();
                    return "";
                } else if (source.length() < 1 && (dend - dstart) >= 1) {// 删除字符时
                    source = dest.subSequence(dstart, dend - 1);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return "";
            }
            return source;
        }

    }

    /**
     * 登录线程
     */
    private class PosLoginThread extends Thread {
        @Override
        public void run() {
            // The fields are read on this worker thread, and the values are put into the
            // BusinessClient statics before the login request is made.
            final String userName = name_EditText
                    .getText().toString().trim();
            BusinessClient.USER_ACCOUNT = userName;
            final String userPwd = password_EditText
                    .getText().toString().trim();
            BusinessClient.USER_PASSWORD = userPwd;

            // The message starts as a failure with a general text. It stays that way when the
            // reply has neither errorCode nor stateCode, and when any required key is missing.
            Message msg = new Message();
            msg.what = 1;
            msg.obj = "登录失败，请稍后重新尝试";
            try {
                LoginApi api = new LoginApi();
                Protocol.Response response = api.requestLogin();
                JSONObject obj = new JSONObject(response.getMessage());

                // An errorCode reply shows errorMsg when it is not empty. A reply with errorCode
                // but no errorMsg throws, and the catch then gives the general text.
                if (obj.has("errorCode")) {
                    msg.what = 1;
                    msg.obj = "登录失败，请稍后重新尝试";

                    String errorMessage = obj.getString("errorMsg");

                    if (null != errorMessage && !errorMessage.equals("")) {
                        msg.obj = errorMessage;
                    }
                } else if (obj.has("stateCode")) {
                    // Only state "00" counts as success. Each getString or getJSONObject below
                    // throws if its key is absent, which jumps to the catch with the general
                    // failure, even though the fields set before that point keep their new values.
                    if (obj.getString("stateCode").equals("00")) {
                        BusinessClient.workKey = obj.getString("workKey");

                        JSONObject posInfoObj = obj.getJSONObject("posInfo");
                        JSONObject shopInfoObj = posInfoObj.getJSONObject("shop");
                        PosInfoConstants.shopId = shopInfoObj.getString("id");
                        PosInfoConstants.shopName = shopInfoObj.getString("name");
                        WechatPayManager_S.getInstance().setMerchantName(PosInfoConstants.shopName);

                        JSONObject storeInfoObj = posInfoObj.getJSONObject("store");
                        PosInfoConstants.storeId = storeInfoObj.getString("id");
                        PosInfoConstants.storeName = storeInfoObj.getString("name");
                        PosInfoConstants.storeTel = storeInfoObj.getString("tel");
                        WechatPayManager_S.getInstance().setStoreName(PosInfoConstants.storeName);
                        WechatPayManager_S.getInstance().setTel(PosInfoConstants.storeTel);

                        PosInfoConstants.posName = posInfoObj.getString("name");
                        if (posInfoObj.has("oldPosNo")) {
                            Constants.DEVICE_INFO = posInfoObj.getString("oldPosNo");
                            // A terminal number of even length is used as it is, and an odd one
                            // gets a leading "F": "1234" stays "1234", while "12345" becomes
                            // "F12345".
                            if (Constants.DEVICE_INFO.length() % 2 == 0)
                                Constants.POS_Number = Constants.DEVICE_INFO;
                            else
                                Constants.POS_Number = "F" + Constants.DEVICE_INFO;

                            if (posInfoObj.has("oldPosPwd"))
                                Constants.POS_Password = posInfoObj.getString("oldPosPwd");
                        }
                        // The server time is optional; when present it goes out through the same
                        // broadcast that setTime uses.
                        if (obj.has("timestamp")){
                            String timeStr = obj.getString("timestamp");
                            setTime(timeStr);
                        }
                        msg.what = 0;

                    } else {
                        msg.what = 1;
                        msg.obj = "登录失败，请稍后重新尝试";

                        String stateMessage = obj.getString("stateMsg");

                        if (null != stateMessage && !stateMessage.equals("")) {
                            msg.obj = stateMessage;
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception, from the request or from JSON parsing, ends in the same general
                // failure text.
                msg.what = 1;
                msg.obj = "登录失败，请稍后重新尝试";
            }
            // Always sends exactly one message, either 0 or 1, so the progress dialog is closed on
            // every path.
            handler.sendMessage(msg);
        }
    }

    /**
     * 检测紧急更新线程
     */
    private class UpdateThread extends Thread {
        @Override
        public void run() {
            // obj stays null on success, or becomes an error text; what is set to 40 at the end of
            // every path, replacing any earlier value.
            Message msg = new Message();
            try {
                LoginApi api = new LoginApi();
                Protocol.Response response = api.updateCommand("wechatpay_phone", Constants.Current_Version);
                JSONObject obj = new JSONObject(response.getMessage());

                if (obj.has("errorCode")) {
                    msg.what = 3;
                    msg.obj = "获取终端信息失败，请重新尝试";
                    String errorMessage = obj.getString("errorInfo");

                    if (errorMessage != null && !errorMessage.equals("")) {
                        msg.obj = errorMessage;
                    }
                } else if (obj.has("stateCode")) {
                    if (obj.getString("stateCode").equals("00")) {
                        if (obj.has("versionInfo")) {
                            JSONObject versionInfoObj = obj.getJSONObject("versionInfo");
                            Constants.New_Version = versionInfoObj.getString("version");
                            Constants.Update_Url = versionInfoObj.getString("fileUrl");

                            // An empty version or URL clears Save_Path, and no older download is
                            // then checked.
                            if (Constants.New_Version.equals("") || Constants.Update_Url.equals("")) {
                                Constants.Save_Path = "";
                            } else {
                                // the app's own folder: no other app can replace the package before it is installed
                                Constants.Save_Path = getFilesDir().getAbsolutePath() + "/" + "WechatPay.apk";
                                SharedPreferences spres = getSharedPreferences("wechatpay", 0);
                                String oldPath = spres.getString("Save_Path", "");
                                String oldUrl = spres.getString("Update_Url", "");

                                Downloader downloader = null;
                                // Old download data is removed only when the new URL differs from
                                // the saved one and a saved URL exists; an unchanged URL keeps its
                                // download state.
                                if (!Constants.Update_Url.equals(oldUrl)) {
                                    if (!oldUrl.equals("")) {
                                        downloader = new Downloader(oldUrl, oldPath, 1, MyApplication.getInstance(), null);
                                        downloader.getDownloaderInfos();
                                        try {
                                            downloader.delete(oldUrl);
                                            downloader.reset();
                                            downloader.closeDb();
                                            Main_Activity.deleteApk();
                                        } catch (Exception e) {

                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        String stateMessage = obj.getString("stateMsg");
                        if (stateMessage != null && !stateMessage.equals("")) {
                            msg.obj = stateMessage;
                        }
                    }
                }
            } catch (Exception e) {
                msg.obj = "获取终端信息失败，请重新尝试";
            }
            msg.what = 40;
            handler.sendMessage(msg);
        }
    }

    /**
     * 登录应用商店
     */
    private class LoginAppStoreThread extends Thread {
        @Override
        public void run() {
            Message msg = new Message();
            msg.what = 10;
            try {
                // The credentials, key and terminal number come from the static Constants fields
                // that a successful login set earlier.
                CodeTopBean ctb = Tcode.t01(Constants.POS_Password, 1,
                        Constants.Current_Version, 2,
                        "2.0.2.2", 3, Constants.POS_Security_Key,
                        "3", "T01",
                        Constants.POS_Number);
                if (null != ctb) {
                    // Success is the error code "00"; a null bean or any other code leaves
                    // IS_Login unchanged.
                    if (null != ctb.getError_codes()
                            && ctb.getError_codes().equals("00")) {
                        // Every entry is scanned: field 11 sets Enterprise_Name and field 7 is
                        // passed on as a time broadcast. Later entries with the same field
                        // overwrite the earlier ones.
                        for (int i = 0; i < ctb.getList().size(); i++) {
                            if (ctb.getList().get(i).getField() == 11) {
                                Constants.Enterprise_Name = ctb
                                        .getList().get(i).getFieldContent();
                            }

                            if(ctb.getList().get(i).getField() == 7){
                                String timeStr = ctb.getList().get(i).getFieldContent();
                                setTime(timeStr);
                            }
                        }
                        // Set only after the whole list has been read without an exception.
                        Constants.IS_Login = true;
                    }
                }
            } catch (Exception e) {
            }
            // Exceptions are swallowed above, so message 10 is sent whether or not the login
            // worked.
            handler.sendMessage(msg);
        }
    }
}
