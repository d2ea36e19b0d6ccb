/*
 * Holds one Alipay refund record as plain fields. deviceInfo, resultCode, refundReason and
 * refundId have setters only, so values stored in them cannot be read back through this class.
 * Amounts are doubles in yuan that start at 0, and strings start at "".
 */
package com.belvalor.ecode.alipay.bean;

/**
 * An Alipay refund order. Amounts are in yuan. Strings default to "" and amounts to 0.
 */
public class AlipayRefundOrderBean {

	/**
	 * Times are kept as the strings given, with no parsing or format check.
	 */
	private String gmtPayment = "";

	private String createTime = "";

	private double chargeFee = 0;

	/**
	 * A double holds a yuan amount such as 0.10 only approximately; convert through
	 * Double.toString to BigDecimal before doing arithmetic, as RefundActivity does with order
	 * amounts.
	 */
	private double refundFee = 0;

	private double totalFee = 0;

	private String buyerLogonId = "";

	/**
	 * Stays "" until set, so a display shows an empty name rather than null.
	 */
	private String storeName = "";

	private String deviceInfo = "";

	private String resultCode = "";

	private String refundStatusName = "";

	private String refundReason = "";

	private String gmtRefundPay = "";

	private String refundId = "";

	private String outTradeNo = "";

	public String getGmtPayment() {
		return gmtPayment;
	}

	public void setGmtPayment(String gmtPayment) {
		this.gmtPayment = gmtPayment;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public double getChargeFee() {
		return chargeFee;
	}

	public void setChargeFee(double chargeFee) {
		this.chargeFee = chargeFee;
	}

	public double getRefundFee() {
		return refundFee;
	}

	public void setRefundFee(double refundFee) {
		this.refundFee = refundFee;
	}

	public double getTotalFee() {
		return totalFee;
	}

	public void setTotalFee(double totalFee) {
		this.totalFee = totalFee;
	}

	public String getBuyerLogonId() {
		return buyerLogonId;
	}

	public void setBuyerLogonId(String buyerLogonId) {
		this.buyerLogonId = buyerLogonId;
	}

	public String getStoreName() {
		return storeName;
	}

	public void setStoreName(String storeName) {
		this.storeName = storeName;
	}

	public void setDeviceInfo(String deviceInfo) {
		this.deviceInfo = deviceInfo;
	}

	public void setResultCode(String resultCode) {
		this.resultCode = resultCode;
	}

	public String getRefundStatusName() {
		return refundStatusName;
	}

	public void setRefundStatusName(String refundStatusName) {
		this.refundStatusName = refundStatusName;
	}

	public void setRefundReason(String refundReason) {
		this.refundReason = refundReason;
	}

	public String getGmtRefundPay() {
		return gmtRefundPay;
	}

	public void setGmtRefundPay(String gmtRefundPay) {
		this.gmtRefundPay = gmtRefundPay;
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

}
