package com.belvalor.ecode.fans.api;

/**
 * Reply of a fans points exchange, filled by fastjson from the JSON keys of the same names.
 * integral and balance are kept as text. Strings default to "".
 */
public class FansIntegral {

	private String stateCode = "";

	private String stateMsg = "";

	private String convertTime = "";

	private String flowNo = "";

	private String storeName = "";

	private String integral = "";

	private String balance = "";

	public String getStateCode() {
		return stateCode;
	}

	public void setStateCode(String stateCode) {
		this.stateCode = stateCode;
	}

	public String getStateMsg() {
		return stateMsg;
	}

	public void setStateMsg(String stateMsg) {
		this.stateMsg = stateMsg;
	}

	public String getConvertTime() {
		return convertTime;
	}

	public void setConvertTime(String convertTime) {
		this.convertTime = convertTime;
	}

	public String getFlowNo() {
		return flowNo;
	}

	public void setFlowNo(String flowNo) {
		this.flowNo = flowNo;
	}

	public String getStoreName() {
		return storeName;
	}

	public void setStoreName(String storeName) {
		this.storeName = storeName;
	}

	public String getIntegral() {
		return integral;
	}

	public void setIntegral(String integral) {
		this.integral = integral;
	}

	public String getBalance() {
		return balance;
	}

	public void setBalance(String balance) {
		this.balance = balance;
	}

}
