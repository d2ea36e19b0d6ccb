/*
 * Holds Alipay trade and refund status codes as strings, each group followed by an array of six
 * Chinese display labels.
 */
package com.belvalor.ecode.alipay;

public class AlipayConstants {

	// 交易状态
	public static final String WAIT_BUYER_PAY = "WAIT_BUYER_PAY";
	public static final String TRADE_FINISHED = "TRADE_FINISHED";
	public static final String TRADE_PENDING = "TRADE_PENDING";
	public static final String TRADE_REVOKED = "TRADE_REVOKED";
	public static final String TRADE_CLOSED = "TRADE_CLOSED";
	public static final String TRADE_SUCCESS = "TRADE_SUCCESS";

	/**
	 * Nothing here ties a label to a code, so any mapping comes from the index a reader picks.
	 */
	public static final String[] PAY_STATE = new String[] { "未支付", "交易关闭", "交易成功", "待支付", "交易结束", "交易撤销" };

	// 退款状态
	public static final String REFUND_UNKNOWN = "UNKNOWN";
	public static final String REFUND_UNCHECKED = "UNCHECKED";
	public static final String REFUND_CHECKED = "CHECKED";
	public static final String REFUND_SUCCESS = "SUCCESS";
	public static final String REFUND_FAIL = "FAIL";
	public static final String REFUND_CANCEL = "CANCEL";

	/**
	 * Six labels indexed from 0, kept apart from the six refund codes above.
	 */
	public static final String[] REFUNDSTATE = new String[] { "退款成功", "退款失败", "结果未知", "待审核", "审核不通过", "审核通过" };
}
