/*
 * A read-only row of trade fields with no setters or constructor, so every getter returns the ""
 * each field starts with.
 */
package com.belvalor.ecode.bean;

/**
 * One trade record row. Nothing fills it, so every getter returns "".
 */
public class Trade {

	private String time = "";

	private String name = "";

	private String pzNumber = "";

	private String count = "";

	private String serialNumber = "";

	private String result = "";

	public String getTime() {
		return time;
	}

	public String getName() {
		return name;
	}

	public String getPzNumber() {
		return pzNumber;
	}

	public String getCount() {
		return count;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public String getResult() {
		return result;
	}

}
