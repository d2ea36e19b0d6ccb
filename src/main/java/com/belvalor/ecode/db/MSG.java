package com.belvalor.ecode.db;

/**
 * One row of the table tb_ecode: id, time, content and phone number.
 */
public class MSG {

	private String id;

	private String time;

	private String content;

	private String phoneNumber;

	public MSG(String id, String time, String content, String phoneNumber) {
		this.id = id;
		this.time = time;
		this.content = content;
		this.phoneNumber = phoneNumber;
	}

	public String getId() {
		return id;
	}

	public String getTime() {
		return time;
	}

	public String getContent() {
		return content;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

}
