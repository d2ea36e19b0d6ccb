package com.belvalor.ecode.bean;

/**
 * A terminal order: trade name, amount, order number and time. Strings default to "".
 */
public class OrderBean {

	private String tradeName = "";

	private String tradeAmount = "";

	private String orderNo = "";

	private String orderTime = "";

	public void setTradeName(String tradeName) {
		this.tradeName = tradeName;
	}

	public void setTradeAmount(String tradeAmount) {
		this.tradeAmount = tradeAmount;
	}

	public void setOrderNo(String orderNo) {
		this.orderNo = orderNo;
	}

	public void setOrderTime(String orderTime) {
		this.orderTime = orderTime;
	}

}
