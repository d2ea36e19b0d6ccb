package com.belvalor.ecode.bean;

/**
 * One receipt line: field name, field value, position ("1", "2", "3" or "100") and sort number.
 * Strings default to "", so no getter returns null unless a setter stores null.
 */
public class PrinterInfoBean {

	private String fieldName = "";

	private String fieldValue = "";

	private String position = "";

	private String sortNo = "";

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getFieldValue() {
		return fieldValue;
	}

	public void setFieldValue(String fieldValue) {
		this.fieldValue = fieldValue;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public void setSortNo(String sortNo) {
		this.sortNo = sortNo;
	}

}
