/*
 * Shows WeChat Pay refund orders in a list view, with the same row layout and holder pattern as
 * the order list. Each row gets the out-trade number split over two lines, the refund apply time
 * split into date and clock parts, the total fee in cents shown as yuan, and the refund state
 * display name colored by state. addlist appends further pages to the list the adapter was built
 * with.
 */
package com.belvalor.ecode.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belvalor.ecode.bean.WechatPayRefundOrderBean;
import com.belvalor.ecode.wechat.pay.WechatPayConstants;
import com.belvalor.ecode.wechatpay.R;
import com.belvalor.util.Utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * @ClassName: WechatPayRefundOrderListAdapter
 * @Description: 微信退款订单列表数据适配器
 *
 */
public class WechatPayRefundOrderListAdapter extends BaseAdapter {
	private ArrayList<WechatPayRefundOrderBean> list = null;
	private LayoutInflater listContainer;// 视图容器
	private Context context;

	public WechatPayRefundOrderListAdapter(Context context,
			ArrayList<WechatPayRefundOrderBean> list) {
		this.context = context;
		this.list = list;
		listContainer = LayoutInflater.from(context); // 创建视图容器并设置上下文
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		if (convertView == null) {
			convertView = listContainer
					.inflate(R.layout.wechatpay_order_item, null);
			holder = new ViewHolder();
			holder.orderNumTv = (TextView) convertView
					.findViewById(R.id.tv_order_number);
			holder.dateTv = (TextView) convertView.findViewById(R.id.tv_date);
			holder.amountTv = (TextView) convertView
					.findViewById(R.id.tv_amount);
			holder.stateTv = (TextView) convertView.findViewById(R.id.tv_state);
			convertView.setTag(holder);// 绑定ViewHolder对象
		} else {
			holder = (ViewHolder) convertView.getTag();// 取出ViewHolder对象
		}

		WechatPayRefundOrderBean order = list.get(position);

		// Same split as the order list: over nine characters the number is cut at length / 2, so
		// 15 characters become 7 and 8.
		int length = order.getOutTradeNo().length();
		String temp = order.getOutTradeNo();
		if (length > 9) {
			String firstString = temp.substring(0, length / 2);
			String secondString = temp.substring(length / 2);
			temp = firstString + "\n" + secondString;
		}
		holder.orderNumTv.setText(temp);
		// Needs at least 19 characters; characters 0 to 9 and 11 to 18 are kept, and the separator
		// at index 10 is dropped.
		String time = order.getRefundApplyTime().substring(0, 10) + "\n"
				+ order.getRefundApplyTime().substring(11, 19);
		holder.dateTv.setText(time);
		// getTotalFee is parsed as cents, so "500" gives 5.0 before formatting; a non-numeric
		// value throws NumberFormatException.
		double moneyNum = Double.valueOf(order.getTotalFee()) / 100.00d;
		moneyNum = new BigDecimal(moneyNum).setScale(2,
				BigDecimal.ROUND_HALF_UP).doubleValue();
		holder.amountTv.setTextColor(Color.parseColor("#767677"));
		holder.amountTv.setText("￥ "
				+ Utils.convertDoubleToAmount(moneyNum) + "元");

		String orderStateName = order.getRefundStateDisplay();
		if (!TextUtils.isEmpty(orderStateName)) {
			// A name equal to entry 3 of WechatPayConstants.REFUNDSTATE, or ending in entry 5, is
			// shown green; every other non-empty name gets the color the order list uses for
			// unpaid, and an empty name keeps the previous color.
			if (orderStateName.equals(WechatPayConstants.REFUNDSTATE[3])
					|| orderStateName.endsWith(WechatPayConstants.REFUNDSTATE[5])) {
				holder.stateTv.setTextColor(Color.parseColor("#46b049"));
			} else {
				holder.stateTv.setTextColor(Color.parseColor("#edad9c"));
			}
		}
		// Set for every row, so a reused row shows no state of another refund.
		holder.stateTv.setText(orderStateName);

		return convertView;
	}

	/**
	 * Ignores null or empty input and does not refresh the view itself.
	 */
	public void addlist(List<WechatPayRefundOrderBean> newlist) {
		if (newlist != null && !newlist.isEmpty()) {
			list.addAll(newlist);

		}
	}

	static class ViewHolder {
		TextView orderNumTv;
		TextView dateTv;
		TextView amountTv;
		TextView stateTv;
	}
}
