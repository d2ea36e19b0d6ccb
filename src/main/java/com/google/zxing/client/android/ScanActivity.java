package com.google.zxing.client.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import com.belvalor.ecode.global.Constants;
import com.belvalor.ecode.ui.Main_Activity;
import com.belvalor.ecode.ui.QueryNewResult_Activity;
import com.belvalor.ecode.ui.VerifyNewResult_Activity;
import com.belvalor.ecode.wechatpay.R;
import com.belvalor.util.ToastMaster;

/**
 * Scans an e-code with the camera and queries or verifies it, as Constants.operation already
 * says. Started from the main tabs and from TypeActivity.
 */
public class ScanActivity extends CaptureActivity {

	public ScanActivity() {
		super(R.layout.scan_layout);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 扫描模式
		Constants.mode = 2;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Main_Activity.getInstance().setCurrentTabByID(Main_Activity.TAB_HOME);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Routes a scanned e-code the way TypeActivity routes a typed one ("HY" numbers to the new
	 * result tabs, others only after a login), then finishes the scanner.
	 */
	static void routeECode(Activity scanner, String code) {
		Constants.cert_number = code;
		Constants.mode = 2;
		Main_Activity main = Main_Activity.getInstance();
		if (code.startsWith("HY")) {
			if (Constants.operation == 1) {
				main.setCurrentTabByID(Main_Activity.TAB_NEW_QUERY_RESULT);
				QueryNewResult_Activity.IS_OnResume = false;
			} else {
				main.setCurrentTabByID(Main_Activity.TAB_NEW_VERIFY_RESULT);
				VerifyNewResult_Activity.IS_OnResume = false;
			}
		} else if (!Constants.IS_Login) {
			if (Constants.POS_Number != null && !Constants.POS_Number.equals("")) {
				ToastMaster.popToast(scanner, "请检查映射的应用商店终端号或重新登录");
			} else {
				ToastMaster.popToast(scanner, "无效凭证");
			}
			main.setCurrentTabByID(Main_Activity.TAB_HOME);
		} else if (Constants.operation == 1) {
			main.setCurrentTabByID(Main_Activity.TAB_QUERY_RESULT);
		} else {
			main.setCurrentTabByID(Main_Activity.TAB_VERIFY_RESULT);
		}
		scanner.finish();
	}
}
