package com.belvalor.ecode.bean;

/**
 * One WeChat fan: nickname, icon URL and time. Strings default to "".
 */
public class WeChatFansBean {

	private String name = "";

	private String icon = "";

	private String time = "";

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

}
