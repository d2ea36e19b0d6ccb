package com.belvalor.ecode.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply of the trade record query: state, nonce, total count and the records of this page.
 * Strings default to "", total to 0, and resultList starts as an empty list that callers fill
 * in place.
 */
public class TransactionRecordsBean {

	private String stateCode = "";

	private String stateMessage = "";

	private String nonceStr = "";

	private int total = 0;

	private List<TransactionBean> resultList = new ArrayList<TransactionBean>();

	public String getStateCode() {
		return stateCode;
	}

	public void setStateCode(String stateCode) {
		this.stateCode = stateCode;
	}

	public String getStateMessage() {
		return stateMessage;
	}

	public void setStateMessage(String stateMessage) {
		this.stateMessage = stateMessage;
	}

	public void setNonceStr(String nonceStr) {
		this.nonceStr = nonceStr;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public List<TransactionBean> getResultList() {
		return resultList;
	}

}
