package com.belvalor.ecode.fans.api;

/**
 * A fan's member data, filled by fastjson from the JSON keys of the same names. stored is in
 * cents, memberLevelRate is a percentage (0 = none). Strings default to "" and numbers to 0.
 */
public class FansInfo {

	private String wxNickName = "";

	private String fansLevelName = "";

	private long stored = 0;

	private int integral = 0;

	private String wxPhoto = "";

	private String mobile = "";

	private String hyUserId = "";

	private int memberLevelRate = 0;

	public String getWxNickName() {
		return wxNickName;
	}

	public void setWxNickName(String wxNickName) {
		this.wxNickName = wxNickName;
	}

	public String getFansLevelName() {
		return fansLevelName;
	}

	public void setFansLevelName(String fansLevelName) {
		this.fansLevelName = fansLevelName;
	}

	public long getStored() {
		return stored;
	}

	public void setStored(long stored) {
		this.stored = stored;
	}

	public int getIntegral() {
		return integral;
	}

	public void setIntegral(int integral) {
		this.integral = integral;
	}

	public String getWxPhoto() {
		return wxPhoto;
	}

	public void setWxPhoto(String wxPhoto) {
		this.wxPhoto = wxPhoto;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getHyUserId() {
		return hyUserId;
	}

	public void setHyUserId(String hyUserId) {
		this.hyUserId = hyUserId;
	}

	public int getMemberLevelRate() {
		return memberLevelRate;
	}

	public void setMemberLevelRate(int memberLevelRate) {
		this.memberLevelRate = memberLevelRate;
	}

}
