package com.belvalor.ecode.fans.operate;

import com.belvalor.ecode.wechatpay.R;

/**
 * 现场领券: shows the QR of the coupon action, exactly like RaffleShowCodeActivity (same extras
 * type/codeData/title/description, same views, same keys), in its own layout. FansOperateActivity
 * starts it only for type 0, which already gives the head title "现场领券".
 */
public class PaiShowCodeActivity extends RaffleShowCodeActivity {

	/**
	 * RaffleShowCodeActivity sets its layout itself; this swaps in the coupon layout, which has the
	 * same ids (textView_title, button_back, tv_action_title, iv_qrcode, tv_action_desc).
	 */
	@Override
	public void setContentView(int layoutResID) {
		if (layoutResID == R.layout.fans_operate_raffle_layout) {
			layoutResID = R.layout.fans_operate_pai_layout;
		}
		super.setContentView(layoutResID);
	}
}
