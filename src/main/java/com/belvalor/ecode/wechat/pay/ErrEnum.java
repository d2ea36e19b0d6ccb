/*
 * Payment error codes of the form PAY-nn, each paired with a user-facing message, with lookup by
 * the numeric part.
 */
package com.belvalor.ecode.wechat.pay;

/**
 * 错误码类型
 */
public enum ErrEnum {
	PAY01("PAY-01", "不能跨年度查询!"), PAY02("PAY-02", "起始时间不能晚于结束时间!"), PAY03("PAY-03", "只能查询半年内的数据!"), PAY04(
			"PAY-04", "单笔交易超过限额!"), PAY05("PAY-05", "交易超过今日限额!"), PAY06("PAY-06", "没有找到该设备对应的商家!"), PAY07(
			"PAY-07", "订单未找到,或已失效!"), PAY08("PAY-08",
			"无权限,订单和设备所属商家或门店不一致!"), PAY09("PAY-09",
			"没有找到对应的微信支付配置!"), PAY10("PAY-10", "退款金额不能为0!"), PAY11(
			"PAY-11", "订单未成功支付或已撤销!"), PAY12("PAY-12",
			"退款金额应小于(总金额-现金券-历史退款金额)!"), PAY13("PAY-13", "用户密码验证失败!"), PAY14(
			"PAY-14", "订单未支付或已退款,不允许撤销!"), PAY15("PAY-15", "不能跨年度查询!"), PAY16("PAY-16",
			"该订单的发起人与当前用户不符！"), PAY17("PAY-17", "退款已被处理完成，无法撤销！"), PAY18("PAY-18",
			"必须指定门店ID！"), PAY19("PAY-19", "设备号不符！");

	private String code;
	private String msg;

	private ErrEnum(String code, String msg) {
		this.code = code;
		this.msg = msg;
	}

	public String getCode() {
		return this.code;
	}

	/**
	 * Takes the two characters after the dash as the number: PAY-07 gives index 3, substring(4, 6)
	 * is 07, so getMsg(7) returns that text. Returns null when no code matches; the first match in
	 * declaration order wins.
	 */
	public static String getMsg(int code) {
		String msg = null;
		for (ErrEnum errEnum : ErrEnum.values()) {
			int index = errEnum.getCode().indexOf("-");
			int errCode = Integer.valueOf(errEnum.getCode().substring(index + 1, index + 3));// PAY-数字
																								// 取数字并转为整形。
			if (errCode == code) {
				msg = errEnum.originMsg();
				break;
			}
		}
		return msg;
	}

	public String originMsg() {
		return this.msg;
	}

	/**
	 * Prefixed form: the code in square brackets followed by the message, e.g. [PAY-10] and then
	 * its text.
	 */
	public String getMsg() {
		return "[" + code + "]" + msg;
	}
}
