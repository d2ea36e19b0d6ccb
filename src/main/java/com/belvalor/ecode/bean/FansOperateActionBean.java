package com.belvalor.ecode.bean;

/**
 * A fans operation shown by the fans operate screen: a type, the code data to show, a title
 * and a description. Strings default to "" and type to 0.
 */
public class FansOperateActionBean {

	private int type = 0;

	private String codeData = "";

	private String title = "";

	private String description = "";

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getCodeData() {
		return codeData;
	}

	public void setCodeData(String codeData) {
		this.codeData = codeData;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

}
