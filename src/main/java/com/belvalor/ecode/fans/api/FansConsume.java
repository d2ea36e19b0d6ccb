package com.belvalor.ecode.fans.api;

/**
 * Reply of a fans payment, filled by fastjson from the JSON keys of the same names. Amounts are
 * in cents. Strings default to "" and amounts to 0.
 */
public class FansConsume {

	private String stateCode = "";

	private String stateMsg = "";

	private String consumeTime = "";

	private String flowNo = "";

	private String storeName = "";

	private long backAmount = 0;

	private long balance = 0;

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

	public String getConsumeTime() {
		return consumeTime;
	}

	public void setConsumeTime(String consumeTime) {
		this.consumeTime = consumeTime;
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

	public long getBackAmount() {
		return backAmount;
	}

	public void setBackAmount(long backAmount) {
		this.backAmount = backAmount;
	}

	public long getBalance() {
		return balance;
	}

	public void setBalance(long balance) {
		this.balance = balance;
	}

}
