/*
 * Serializable bean carrying four strings and a list of NewspaperStyle entries. It is filled by
 * the five-argument constructor or by the setters, and read back by the getters without any
 * checks.
 */
package com.belvalor.ecode.bean;

import java.io.Serializable;
import java.util.List;

public class ECodeBean implements Serializable{
	
	private static final long serialVersionUID = 1L;

	private String T_code;

	private String terminal_number;

	/**
	 * Not transient, so this value is written out along with the other fields whenever an instance
	 * is serialized.
	 */
	private String POS_Security_Key;

	private String serial_number;
	
	private  List<NewspaperStyle> list; 
	
	
	

	public ECodeBean() {
	}
	
	
	/**
	 * Keeps the list reference passed in rather than a copy, so the caller and this bean share one
	 * list.
	 */
	public ECodeBean(String t_code, String terminal_number, String pOS_Security_Key, String serial_number,
			List<NewspaperStyle> list) {
		super();
		T_code = t_code;
		this.terminal_number = terminal_number;
		POS_Security_Key = pOS_Security_Key;
		this.serial_number = serial_number;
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

	public String getPOS_Security_Key() {
		return POS_Security_Key;
	}

	public void setPOS_Security_Key(String pOS_Security_Key) {
		POS_Security_Key = pOS_Security_Key;
	}

	public String getSerial_number() {
		return serial_number;
	}

	public void setSerial_number(String serial_number) {
		this.serial_number = serial_number;
	}

	public List<NewspaperStyle> getList() {
		return list;
	}

	public void setList(List<NewspaperStyle> list) {
		this.list = list;
	}
	
	

}
