package com.belvalor.ecode.bean;

import android.graphics.Bitmap;

/**
 * An activity offered to the terminal. The parsed fields come from one separator2-joined text:
 * code, order number, name, then optional picture URL, time and config params.
 * Strings default to "", and pic stays null because nothing sets it.
 */
public class ActionBean {

	private String code = "";

	private String orderNo = "";

	private String name = "";

	private String picUrl = "";

	private String time = "";

	private String configParams = "";

	private String tradeCode = "";

	private String count = "";

	private String mode = "";

	private String phone = "";

	private Bitmap pic;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setOrderNo(String orderNo) {
		this.orderNo = orderNo;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPicUrl(String picUrl) {
		this.picUrl = picUrl;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public void setConfigParams(String configParams) {
		this.configParams = configParams;
	}

	public String getTradeCode() {
		return tradeCode;
	}

	public void setTradeCode(String tradeCode) {
		this.tradeCode = tradeCode;
	}

	public String getCount() {
		return count;
	}

	public String getMode() {
		return mode;
	}

	public String getPhone() {
		return phone;
	}

	public Bitmap getPic() {
		return pic;
	}

}
