/*
 * Holds one WeChat Pay refund record as plain fields. Amounts are int cents, e.g. a refundFee of
 * 500 is 5.00 yuan. outRefundNo, refundState, opUserId and storeName have setters only, so only
 * refundStateDisplay of the two state fields can be read back.
 */
package com.belvalor.ecode.bean;

/**
 * A WeChat Pay refund order. Amounts are in cents. Strings default to "" and amounts to 0.
 */
public class WechatPayRefundOrderBean {

	private String refundApplyTime = "";

	private String outRefundNo = "";

	private String refundId = "";

	private String outTradeNo = "";

	private int totalFee = 0;

	private String refundState = "";

	/**
	 * As an int in cents, the largest amount held is 2147483647 cents, about 21.47 million yuan.
	 */
	private int refundFee = 0;

	private String opUserId = "";

	private String storeName = "";

	private String refundStateDisplay = "";

	public String getRefundApplyTime() {
		return refundApplyTime;
	}

	public void setRefundApplyTime(String refundApplyTime) {
		this.refundApplyTime = refundApplyTime;
	}

	public void setOutRefundNo(String outRefundNo) {
		this.outRefundNo = outRefundNo;
	}

	public String getRefundId() {
		return refundId;
	}

	public void setRefundId(String refundId) {
		this.refundId = refundId;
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

	public void setRefundState(String refundState) {
		this.refundState = refundState;
	}

	public int getRefundFee() {
		return refundFee;
	}

	public void setRefundFee(int refundFee) {
		this.refundFee = refundFee;
	}

	public void setOpUserId(String opUserId) {
		this.opUserId = opUserId;
	}

	public void setStoreName(String storeName) {
		this.storeName = storeName;
	}

	public String getRefundStateDisplay() {
		return refundStateDisplay;
	}

	public void setRefundStateDisplay(String refundStateDisplay) {
		this.refundStateDisplay = refundStateDisplay;
	}

}
