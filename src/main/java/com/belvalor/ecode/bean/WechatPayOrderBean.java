/*
 * Holds one WeChat Pay order as plain fields. Unlike AlipayOrderBean, amounts are int cents, so
 * 1234 means 12.34 yuan and subtracting refundFee from totalFee needs no rounding.
 */
package com.belvalor.ecode.bean;

/**
 * A WeChat Pay order. Amounts are in cents. Strings default to "" and amounts to 0.
 */
public class WechatPayOrderBean {

	private String time = "";

	private String outTradeNo = "";

	private int totalFee = 0;

	private String stateName = "";

	/**
	 * In cents; 0 until set.
	 */
	private int refundFee = 0;

	private String body = "";

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getOutTradeNo() {
		return outTradeNo;
	}

	public void setOutTradeNo(String outTradeNo) {
		this.outTradeNo = outTradeNo;
	}

	public int getTotalFee() {
		return totalFee;
	}

	public void setTotalFee(int totalFee) {
		this.totalFee = totalFee;
	}

	public String getStateName() {
		return stateName;
	}

	public void setStateName(String stateName) {
		this.stateName = stateName;
	}

	public int getRefundFee() {
		return refundFee;
	}

	public void setRefundFee(int refundFee) {
		this.refundFee = refundFee;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

}
