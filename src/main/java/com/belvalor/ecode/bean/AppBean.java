package com.belvalor.ecode.bean;

/**
 * A terminal application: code, order number, name, type and optional icon URL.
 * Strings default to "" and orderNo to 0.
 */
public class AppBean {

	private String code = "";

	private int orderNo = 0;

	private String name = "";

	private String type = "";

	private String iconUrl = "";

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setOrderNo(int orderNo) {
		this.orderNo = orderNo;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

}
