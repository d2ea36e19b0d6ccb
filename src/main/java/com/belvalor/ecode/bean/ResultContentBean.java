package com.belvalor.ecode.bean;

/**
 * A "title: content" row of a result list. Strings default to "".
 */
public class ResultContentBean {

	private String title = "";

	private String content = "";

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

}
