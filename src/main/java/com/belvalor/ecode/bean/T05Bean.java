package com.belvalor.ecode.bean;

/**
 * A pending voucher revocation, stored in the table tb_t05bean (columns terminal, type,
 * voucher, sn). Strings default to "".
 */
public class T05Bean {

	private String terminal = "";

	private String type = "";

	private String voucher = "";

	private String sn = "";

	public String getTerminal() {
		return terminal;
	}

	public void setTerminal(String terminal) {
		this.terminal = terminal;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getVoucher() {
		return voucher;
	}

	public void setVoucher(String voucher) {
		this.voucher = voucher;
	}

	public String getSn() {
		return sn;
	}

	public void setSn(String sn) {
		this.sn = sn;
	}

}
