/*
 * Fills a grid of fixed menu tiles: getView sets a hard-coded icon, label and click target for
 * positions 0 to 3, and the data array only decides how many cells the grid asks for. Tapping a
 * tile's image button starts an activity in this app, or for position 3 an activity in another
 * installed package, falling back to a toast when that activity cannot be resolved.
 */
package com.belvalor.ecode.adapter;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belvalor.ecode.fans.FansServiceActivity;
import com.belvalor.ecode.fans.operate.FansOperateActivity;
import com.belvalor.ecode.ui.wechatfans.WeixinFansActivity;
import com.belvalor.ecode.wechatpay.R;
import com.belvalor.util.ToastMaster;

public class GridViewAdapter extends BaseAdapter {
	
	private String[] data = null;
	private Activity context = null;
	private LayoutInflater inflater = null;

	public GridViewAdapter(Activity context, String[] data) {
		// Nothing in data is displayed; it is read only through data.length in getCount.
		this.data = data;
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	/**
	 * 实现Adapter必须重写的方法
	 */
	public int getCount() {
		return data.length;
	}

	/**
	 * 实现Adapter必须重写的方法
	 */
	public Object getItem(int position) {
		// Returns the position itself rather than an element of data.
		return position;
	}

	/**
	 * 实现Adapter必须重写的方法
	 */
	public long getItemId(int position) {
		return position;
	}

	/**
	 * 实现Adapter必须重写的方法
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.gridview_item, null);
			holder = new Holder();
			holder.textTv = (TextView) convertView.findViewById(R.id.gridview_text);
			holder.imageBtn = (ImageButton) convertView.findViewById(R.id.gridview_img);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		if (position == 0) {
			holder.imageBtn.setBackgroundResource(R.drawable.button_icon_weixin);
			holder.textTv.setText("微信拉粉");
			// The listener is set again on every bind, replacing the one left by the recycled row,
			// so for positions 0 to 3 a reused cell opens the target of its current position.
			holder.imageBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent mIntent = new Intent(context, WeixinFansActivity.class);
					mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(mIntent);
				}

			});
		} else if (position == 1) {
			holder.imageBtn.setBackgroundResource(R.drawable.button_icon_oprate);
			holder.textTv.setText("粉丝运营");
			holder.imageBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent mIntent = new Intent(context, FansOperateActivity.class);
					mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(mIntent);
				}

			});
		} else if (position == 2) {
			holder.imageBtn.setBackgroundResource(R.drawable.button_icon_service);
			holder.textTv.setText("粉丝服务");
			holder.imageBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent mIntent = new Intent(context, FansServiceActivity.class);
					mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(mIntent);
				}

			});
		} else if (position == 3) {
			holder.imageBtn.setBackgroundResource(R.drawable.button_icon_newpos);
			holder.textTv.setText("微生活");
			holder.imageBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ComponentName comp = new ComponentName("com.makefuture.androidpos",
							"com.makefuture.androidpos.ui.AdminLoginActivity");
					Intent mIntentNewPos = new Intent();

					mIntentNewPos.setComponent(comp);
					// A null result means no installed package offers that component, so the click
					// shows a toast instead of letting startActivity throw
					// ActivityNotFoundException.
					if (context.getPackageManager().resolveActivity(mIntentNewPos, 0) == null) {
						// 说明系统中不存在这个activity
						ToastMaster.popToast(context, "本商户没有安装微生活卡券核销功能");
					} else {
						// The VIEW action is added only after the check, so resolution is tested
						// against the explicit component alone.
						mIntentNewPos.setAction("android.intent.action.VIEW");
						mIntentNewPos.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(mIntentNewPos);
					}

				}

			});
		}

		return convertView;
	}

	private class Holder {
		private ImageButton imageBtn;
		private TextView textTv;
	}
}
