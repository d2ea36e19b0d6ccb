/*
 * Holds the server's reply to a top-up as a plain bean with no logic of its own: each getter and
 * setter only reads or writes its field. The field names must match the reply's JSON keys exactly,
 * because fastjson maps each key onto its setter by name.
 */
package com.belvalor.ecode.fans.api;

/**
 * Reply of a fans top-up, filled by fastjson from the JSON keys of the same names. Amounts are
 * in cents. Strings default to "" and amounts to 0.
 */
public class FansStore {

	private String stateCode = "";

	private String stateMsg = "";

	private String storedTime = "";

	private String flowNo = "";

	private String remark = "";

	private String storeName = "";

	/**
	 * The amount fields are long rather than int, so cent values above about 21 million yuan still
	 * fit without overflow.
	 */
	private long amount = 0;

	private long balance = 0;

	/**
	 * Filled from its own key like the others; nothing here derives it from amount or balance.
	 */
	private long giveAmount = 0;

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

	public String getStoredTime() {
		return storedTime;
	}

	public void setStoredTime(String storedTime) {
		this.storedTime = storedTime;
	}

	public String getFlowNo() {
		return flowNo;
	}

	public void setFlowNo(String flowNo) {
		this.flowNo = flowNo;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getStoreName() {
		return storeName;
	}

	public void setStoreName(String storeName) {
		this.storeName = storeName;
	}

	public long getAmount() {
		return amount;
	}

	public void setAmount(long amount) {
		this.amount = amount;
	}

	public long getBalance() {
		return balance;
	}

	public void setBalance(long balance) {
		this.balance = balance;
	}

	public long getGiveAmount() {
		return giveAmount;
	}

	public void setGiveAmount(long giveAmount) {
		this.giveAmount = giveAmount;
	}

}
