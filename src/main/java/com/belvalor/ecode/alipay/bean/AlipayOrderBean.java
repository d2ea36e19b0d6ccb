/*
 * Holds one Alipay order as plain fields with getters and setters and no logic. RefundActivity
 * reads totalFee and refundFee to work out the refundable amount, and outTradeNo to name the order
 * to AlipayManager. Fields start at "" or 0, so an order with only some fields set yields empty
 * strings rather than null.
 */
package com.belvalor.ecode.alipay.bean;

/**
 * An Alipay order. Amounts are in yuan. Strings default to "" (callers rely on this for
 * subject and buyerLogonId) and amounts to 0.
 */
public class AlipayOrderBean {

	/**
	 * Total of the order in yuan as a double; RefundActivity converts it through Double.toString
	 * to BigDecimal before subtracting, e.g. 100.00 minus 30.00 leaves 70.00.
	 */
	private double totalFee = 0;

	private String subject = "";

	/**
	 * RefundActivity shows this number and passes it to AlipayManager.setOrderNo.
	 */
	private String outTradeNo = "";

	private String buyerLogonId = "";

	private double chargeFee = 0;

	/**
	 * Amount already refunded in yuan; 0 leaves the whole total refundable.
	 */
	private double refundFee = 0;

	/**
	 * Times are kept as strings exactly as set, with no parsing.
	 */
	private String gmtPayment = "";

	private String gmtCreate = "";

	private String tradeStatus = "";

	private String tradeStatusName = "";

	private String buyerEmail = "";

	private String refundStatusName = "";

	public double getTotalFee() {
		return totalFee;
	}

	public void setTotalFee(double totalFee) {
		this.totalFee = totalFee;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getOutTradeNo() {
		return outTradeNo;
	}

	public void setOutTradeNo(String outTradeNo) {
		this.outTradeNo = outTradeNo;
	}

	public String getBuyerLogonId() {
		return buyerLogonId;
	}

	public void setBuyerLogonId(String buyerLogonId) {
		this.buyerLogonId = buyerLogonId;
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

	public String getGmtPayment() {
		return gmtPayment;
	}

	public void setGmtPayment(String gmtPayment) {
		this.gmtPayment = gmtPayment;
	}

	public String getGmtCreate() {
		return gmtCreate;
	}

	public void setGmtCreate(String gmtCreate) {
		this.gmtCreate = gmtCreate;
	}

	public String getTradeStatus() {
		return tradeStatus;
	}

	public void setTradeStatus(String tradeStatus) {
		this.tradeStatus = tradeStatus;
	}

	public String getTradeStatusName() {
		return tradeStatusName;
	}

	public void setTradeStatusName(String tradeStatusName) {
		this.tradeStatusName = tradeStatusName;
	}

	public String getBuyerEmail() {
		return buyerEmail;
	}

	public void setBuyerEmail(String buyerEmail) {
		this.buyerEmail = buyerEmail;
	}

	public String getRefundStatusName() {
		return refundStatusName;
	}

	public void setRefundStatusName(String refundStatusName) {
		this.refundStatusName = refundStatusName;
	}

}
