/*
 * Plain holder of one member's card data: identity and contact strings, balances and vouchers,
 * points, rating-style strings, a card image string, and a list of PrivilegeBean entries. Most
 * string fields start as the empty string, so their getters return "" rather than null until a
 * setter stores something else. rechargeValueBalance and givepoints have no initializer and start
 * as null. The constructor creates the privilege list, which addPrivilege appends to and
 * getPrivileges exposes. Unlike the other beans here, it does not implement Serializable.
 */
package com.belvalor.ecode.bean;

import java.util.ArrayList;

public class MemberBean{
	/** 
	 * 会员卡模式
	 */
	private String mode = "";
	/** 
	 * 卡号
	 */
	private String cardNo = "";
	/** 
	 * 会员级别
	 */
	private String level = "";
	/** 
	 * 密码
	 */
	private String password = "";
	/** 
	 * 姓名
	 */
	private String name = "";
	/** 
	 * 电话号码
	 */
	private String phone = "";
	/** 
	 * 性别
	 */
	private String sex = "";
	/** 
	 * 生日
	 */
	private String birthday = "";
	/** 
	 * 卡的发展人
	 */
	private String presenter="";
	/** 
	 * 二维码卡号
	 */
	private String qrNo="";
	/** 
	 * 折扣
	 */
	private String discount="";
	
	/** 
	 * 储值余额
	 */
	private String valueBalance="";
	/**
	 * 储值余额最新更新时间
	 */
	private String valueBalanceDate="";
	
	/** 
	 * 储值充值余额
	 */
	private String rechargeValueBalance;
	/** 
	 * 代金券
	 */
	private String voucher="";
	/** 
	 * 代金券到期时间
	 */
	private String voucherExpirationDate="";
	/** 
	 * 积分数量
	 */
	private int points = 0;
	/**
	 * 积分文本
	 */
	private String pointsNum="";
	/**
	 * 积分到期时间
	 */
	private String pointsExpirationDate="";
	/** 
	 * 积分比率
	 */
	private double pointsSubscriptionRatio = 0;
	/**
	 * 特权到期时间
	 */
	private String privilegeValidtime = "";
	/** 
	 * 特权编号
	 */
	private String privilegeNo = "";
	/** 
	 * 特权描述
	 */
	private String privilegeDes = "";
	/**
	 * 特权信息集合
	 */
	private ArrayList<PrivilegeBean> privileges = null;
	/** 
	 * 有效期
	 */
	private String cardValidtime = "";
	/** 
	 * 入会时间
	 */
	private String join = "";
	/** 
	 * 敏感度
	 */
	private String sensitive = "";
	/** 
	 * 忠诚度
	 */
	private String loyal = "";
	/** 
	 * 乐趣
	 */
	private String amusement = "";
	/** 
	 * 健康
	 */
	private String carefor = "";
	
	
	
	/** 
	 * 积分赠送
	 */
	private String givepoints;
	
	/**
	 * 会员卡图片地址
	 */
	private String cardUrl = "";
	
	/**
	 * Replaces the null field initializer with an empty list, which addPrivilege depends on. There
	 * is no setter for the list, so it is never replaced afterwards.
	 */
	public MemberBean() {
		privileges = new ArrayList<MemberBean.PrivilegeBean>();
	}
	
	/**
	 * Appends without checking for duplicates or null. The same item, or a null, may be added more
	 * than once and will appear in getPrivileges in insertion order.
	 */
	public void addPrivilege(PrivilegeBean item){
		privileges.add(item);
	}
	/**
	 * Returns the bean's own list, not a copy. Callers that add or remove entries change this
	 * member's privileges directly.
	 */
	public ArrayList<PrivilegeBean> getPrivileges() {
		return privileges;
	}

	/**
	 * A non-static inner class, so each instance is tied to an enclosing MemberBean and must be
	 * created from one, as in member.new PrivilegeBean(). Both of its fields start as the empty
	 * string.
	 */
	public class PrivilegeBean{
		/** 
		 * 特权编号
		 */
		private String privilegeNo = "";
		/** 
		 * 特权描述
		 */
		private String privilegeDes = "";
		
		public String getPrivilegeNo() {
			return privilegeNo;
		}
		public void setPrivilegeNo(String privilegeNo) {
			this.privilegeNo = privilegeNo;
		}
		public String getPrivilegeDes() {
			return privilegeDes;
		}
		public void setPrivilegeDes(String privilegeDes) {
			this.privilegeDes = privilegeDes;
		}
		
	}
	
	public String getMode() {
		return mode;
	}
	public void setMode(String mode) {
		this.mode = mode;
	}
	public String getCardNo() {
		return cardNo;
	}
	public void setCardNo(String cardNo) {
		this.cardNo = cardNo;
	}
	public String getLevel() {
		return level;
	}
	public void setLevel(String level) {
		this.level = level;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public String getSex() {
		return sex;
	}
	public void setSex(String sex) {
		this.sex = sex;
	}
	public String getBirthday() {
		return birthday;
	}
	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}
	public String getPresenter() {
		return presenter;
	}
	public void setPresenter(String presenter) {
		this.presenter = presenter;
	}
	public String getQrNo() {
		return qrNo;
	}
	public void setQrNo(String qrNo) {
		this.qrNo = qrNo;
	}
	public String getDiscount() {
		return discount;
	}
	public void setDiscount(String discount) {
		this.discount = discount;
	}
	public String getVoucher() {
		return voucher;
	}
	public void setVoucher(String voucher) {
		this.voucher = voucher;
	}
	public String getVoucherExpirationDate() {
		return voucherExpirationDate;
	}
	public void setVoucherExpirationDate(String voucherExpirationDate) {
		this.voucherExpirationDate = voucherExpirationDate;
	}
	/**
	 * The int points and the string pointsNum are stored separately, and setting one never updates
	 * the other. A caller that needs both to agree must set both.
	 */
	public int getPoints() {
		return points;
	}
	public void setPoints(int points) {
		this.points = points;
	}
	public String getPointsExpirationDate() {
		return pointsExpirationDate;
	}
	public void setPointsExpirationDate(String pointsExpirationDate) {
		this.pointsExpirationDate = pointsExpirationDate;
	}
	/**
	 * Defaults to 0. Nothing in this class uses it to compute points; it is only stored and
	 * returned.
	 */
	public double getPointsSubscriptionRatio() {
		return pointsSubscriptionRatio;
	}
	public void setPointsSubscriptionRatio(double pointsSubscriptionRatio) {
		this.pointsSubscriptionRatio = pointsSubscriptionRatio;
	}
	
	public String getValueBalance() {
		return valueBalance;
	}

	public void setValueBalance(String valueBalance) {
		this.valueBalance = valueBalance;
	}

	public String getPrivilegeValidtime() {
		return privilegeValidtime;
	}

	public void setPrivilegeValidtime(String privilegeValidtime) {
		this.privilegeValidtime = privilegeValidtime;
	}

	public String getCardValidtime() {
		return cardValidtime;
	}
	public void setCardValidtime(String cardValidtime) {
		this.cardValidtime = cardValidtime;
	}
	public String getJoin() {
		return join;
	}
	public void setJoin(String join) {
		this.join = join;
	}
	public String getSensitive() {
		return sensitive;
	}
	public void setSensitive(String sensitive) {
		this.sensitive = sensitive;
	}
	public String getLoyal() {
		return loyal;
	}
	public void setLoyal(String loyal) {
		this.loyal = loyal;
	}
	public String getAmusement() {
		return amusement;
	}
	public void setAmusement(String amusement) {
		this.amusement = amusement;
	}
	public String getCarefor() {
		return carefor;
	}
	public void setCarefor(String carefor) {
		this.carefor = carefor;
	}
	
	
	public String getValueBalanceDate() {
		return valueBalanceDate;
	}

	public void setValueBalanceDate(String valueBalanceDate) {
		this.valueBalanceDate = valueBalanceDate;
	}

	

	/**
	 * Returns null until set, because this field has no initializer, unlike valueBalance and
	 * valueBalanceDate, which start as "".
	 */
	public String getRechargeValueBalance() {
		return rechargeValueBalance;
	}

	public void setRechargeValueBalance(String rechargeValueBalance) {
		this.rechargeValueBalance = rechargeValueBalance;
	}

	
	

	public String getPointsNum() {
		return pointsNum;
	}

	public void setPointsNum(String pointsNum) {
		this.pointsNum = pointsNum;
	}

	/**
	 * Also returns null until set, for the same reason.
	 */
	public String getGivepoints() {
		return givepoints;
	}

	public void setGivepoints(String givepoints) {
		this.givepoints = givepoints;
	}

	/**
	 * Builds the text by direct concatenation, so null fields print as "null". The privileges list
	 * and cardUrl are left out, while password and phone are included as stored.
	 */
	@Override
	public String toString() {
		return "MemberBean [mode=" + mode + ", cardNo=" + cardNo + ", level="
				+ level + ", password=" + password + ", name=" + name
				+ ", phone=" + phone + ", sex=" + sex + ", birthday="
				+ birthday + ", presenter=" + presenter + ", qrNo=" + qrNo
				+ ", discount=" + discount + ", valueBalance=" + valueBalance
				+ ", rechargeValueBalance=" + rechargeValueBalance
				+ ", valueBalanceDate=" + valueBalanceDate + ", voucher="
				+ voucher + ", voucherExpirationDate=" + voucherExpirationDate
				+ ", points=" + points + ", pointsNum=" + pointsNum
				+ ", pointsExpirationDate=" + pointsExpirationDate
				+ ", pointsSubscriptionRatio=" + pointsSubscriptionRatio
				+ ", privilegeValidtime=" + privilegeValidtime
				+ ", privilegeNo=" + privilegeNo + ", privilegeDes="
				+ privilegeDes + ", cardValidtime=" + cardValidtime
				+ ", join=" + join + ", sensitive=" + sensitive + ", loyal="
				+ loyal + ", amusement=" + amusement + ", carefor=" + carefor
				+ ", givepoints=" + givepoints + "]";
	}

	/**
	 * Starts as "" and is only stored and returned; nothing in this class reads it.
	 */
	public String getCardUrl() {
		return cardUrl;
	}

	public void setCardUrl(String cardUrl) {
		this.cardUrl = cardUrl;
	}
	
	
	
}
