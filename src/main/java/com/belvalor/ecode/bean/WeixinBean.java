/*
 * Holds a WeChat top-up order of a member card as strings, the money amount included. There are
 * only setters, so values stored cannot be read back through this class, and every field starts as
 * "".
 */
package com.belvalor.ecode.bean;

/**
 * A WeChat top-up order of a member card. Strings default to "".
 */
public class WeixinBean {

	private String orderNum = "";

	private String imageUrl = "";

	private String moneyNum = "";

	private String exchangeDate = "";

	private String stateFlag = "";

	public void setOrderNum(String orderNum) {
		this.orderNum = orderNum;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setMoneyNum(String moneyNum) {
		this.moneyNum = moneyNum;
	}

	public void setExchangeDate(String exchangeDate) {
		this.exchangeDate = exchangeDate;
	}

	public void setStateFlag(String stateFlag) {
		this.stateFlag = stateFlag;
	}

}
