/*
 * Mutable holder of one record's strings and counts plus a list of string maps, with no checks and
 * no derived values. String fields start as "", the counts at 0 and custom as an empty list.
 * Getters therefore return non-null values until a setter stores null. It does not implement
 * Serializable.
 */
package com.belvalor.ecode.bean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TransactionBean {
	
	private String code="";
	
	/**
	 * Created empty for each instance, so getCustom can be appended to without a null check.
	 * setCustom replaces this list with the caller's reference.
	 */
	private List<Map<String, String>> custom = new ArrayList<Map<String,String>>();
	
	/**
	 * Defaults to 0 when never set.
	 */
	private int dealtype;
	
	private String flowNum="";
	
	private String lastNum="";
	
	private String nonceStr="";
	
	private String stateCode="";
	
	private String stateMsg="";
	
	/**
	 * totalNum and usedNum are independent ints. Nothing keeps usedNum within totalNum or computes
	 * a remainder from them.
	 */
	private int totalNum=0;
	
	private int usedNum=0;
	
	private String verifyResult="";
	
	private String verifyTime="";

	
	
	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	

	public List<Map<String, String>> getCustom() {
		return custom;
	}

	public void setCustom(List<Map<String, String>> custom) {
		this.custom = custom;
	}

	public int getDealtype() {
		return dealtype;
	}

	public void setDealtype(int dealtype) {
		this.dealtype = dealtype;
	}

	public String getFlowNum() {
		return flowNum;
	}

	public void setFlowNum(String flowNum) {
		this.flowNum = flowNum;
	}

	public String getLastNum() {
		return lastNum;
	}

	public void setLastNum(String lastNum) {
		this.lastNum = lastNum;
	}

	

	public String getNonceStr() {
		return nonceStr;
	}

	public void setNonceStr(String nonceStr) {
		this.nonceStr = nonceStr;
	}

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

	public int getTotalNum() {
		return totalNum;
	}

	public void setTotalNum(int totalNum) {
		this.totalNum = totalNum;
	}

	public int getUsedNum() {
		return usedNum;
	}

	public void setUsedNum(int usedNum) {
		this.usedNum = usedNum;
	}

	public String getVerifyResult() {
		return verifyResult;
	}

	public void setVerifyResult(String verifyResult) {
		this.verifyResult = verifyResult;
	}

	public String getVerifyTime() {
		return verifyTime;
	}

	public void setVerifyTime(String verifyTime) {
		this.verifyTime = verifyTime;
	}

	
	
	
}
