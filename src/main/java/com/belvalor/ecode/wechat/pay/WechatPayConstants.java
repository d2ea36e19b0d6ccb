/*
 * Holds fixed Chinese display labels for payment order states, plus an ordered array of eight
 * refund-state labels.
 */
package com.belvalor.ecode.wechat.pay;

public class WechatPayConstants {
	public static final String HASPAY = "已支付";
	public static final String REFUND = "转入退款";
	public static final String REVERSE = "已撤销";
	public static final String UNPAY = "未支付";
	public static final String ERROR = "支付失败";

	public static final String[] REFUNDSTATE = { "待审核", "审核不通过", "退款申请中", "退款成功", "退款失败", "已审核", "撤销订单", "取消退款" };
}
