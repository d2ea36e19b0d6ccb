package com.belvalor.ecode.bean;

/**
 * One member level: id, name and level. Strings default to "".
 */
public class MemberLevelBean {

	private String id = "";

	private String name = "";

	private String level = "";

	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setLevel(String level) {
		this.level = level;
	}

}
