/*
 * Holds a fans QR code and two fan counts as strings. qrCodeUrl has a setter but no getter, so it
 * cannot be read back through this class. The counts are strings, so they must be parsed before
 * any arithmetic.
 */
package com.belvalor.ecode.bean;

/**
 * The WeChat fans QR code and the fan counts. Strings default to "".
 */
public class WeChatQrCodeBean {

	private String qrCodeUrl = "";

	private String qrCode = "";

	private String totalFans = "";

	private String currentFans = "";

	public void setQrCodeUrl(String qrCodeUrl) {
		this.qrCodeUrl = qrCodeUrl;
	}

	public String getQrCode() {
		return qrCode;
	}

	public void setQrCode(String qrCode) {
		this.qrCode = qrCode;
	}

	public String getTotalFans() {
		return totalFans;
	}

	public void setTotalFans(String totalFans) {
		this.totalFans = totalFans;
	}

	public String getCurrentFans() {
		return currentFans;
	}

	public void setCurrentFans(String currentFans) {
		this.currentFans = currentFans;
	}

}
