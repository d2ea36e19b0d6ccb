/*
 * Holds one batch of values as a Serializable bean: string identifiers, a page position given by
 * two ints, an error code and text, a signature string, and a list of NewspaperStyle entries.
 * Values go in through the full constructor or the setters and come out through the matching
 * getters. No method checks or derives anything, so each field reads back exactly as it was last
 * stored.
 */
package com.belvalor.ecode.bean;

import java.io.Serializable;
import java.util.List;

public class CodeTopBean implements Serializable {
	
	/**
	 * Fixed at 1 so that serialized instances stay readable while the stored fields keep a
	 * compatible shape. Change it only when the fields change in an incompatible way.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 业务类型
	 */
	private String T_code;
	/**
	 * 终端机身号
	 */
	private String terminal_number;
	/**
	 * 交易流水号
	 */
	private String serial_number;
	/**
	 * 当前页码
	 */
	private int now_page_number;
	/**
	 * 总页数
	 */
	private int max_page_number;
	/**
	 * 错误代码
	 */
	private String error_codes;
	/**
	 * 错误描述
	 */
	private String error_description;
	/**
	 * 签名
	 */
	private String sign;
	
	private  List<NewspaperStyle> list; 

	public CodeTopBean() {
	}

	/**
	 * Assigns every argument directly, with no null or range check. For instance, now_page_number
	 * may be larger than max_page_number. The list reference itself is kept, so later changes the
	 * caller makes to that list show up here.
	 */
	public CodeTopBean(String t_code, String terminal_number, String serial_number, int now_page_number,
			int max_page_number, String error_codes, String error_description, String sign,
			List<NewspaperStyle> list) {
		super();
		T_code = t_code;
		this.terminal_number = terminal_number;
		this.serial_number = serial_number;
		this.now_page_number = now_page_number;
		this.max_page_number = max_page_number;
		this.error_codes = error_codes;
		this.error_description = error_description;
		this.sign = sign;
		this.list = list;
	}

	public String getT_code() {
		return T_code;
	}

	public void setT_code(String t_code) {
		T_code = t_code;
	}

	public String getTerminal_number() {
		return terminal_number;
	}

	public void setTerminal_number(String terminal_number) {
		this.terminal_number = terminal_number;
	}

	public String getSerial_number() {
		return serial_number;
	}

	public void setSerial_number(String serial_number) {
		this.serial_number = serial_number;
	}

	public int getNow_page_number() {
		return now_page_number;
	}

	public void setNow_page_number(int now_page_number) {
		this.now_page_number = now_page_number;
	}

	public int getMax_page_number() {
		return max_page_number;
	}

	public void setMax_page_number(int max_page_number) {
		this.max_page_number = max_page_number;
	}

	public String getError_codes() {
		return error_codes;
	}

	public void setError_codes(String error_codes) {
		this.error_codes = error_codes;
	}

	public String getError_description() {
		return error_description;
	}

	public void setError_description(String error_description) {
		this.error_description = error_description;
	}

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public List<NewspaperStyle> getList() {
		return list;
	}

	/**
	 * Stores the given reference as is. Null is accepted, and getList then returns null.
	 */
	public void setList(List<NewspaperStyle> list) {
		this.list = list;
	}
	

}
