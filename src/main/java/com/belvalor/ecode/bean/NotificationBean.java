package com.belvalor.ecode.bean;

/**
 * One "new app" (type 1) or "new activity" (type 2) notice. Strings default to "" and type to 0.
 */
public class NotificationBean {

	private int type = 0;

	private String id = "";

	private String name = "";

	private String code = "";

	public void setType(int type) {
		this.type = type;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setCode(String code) {
		this.code = code;
	}

}
