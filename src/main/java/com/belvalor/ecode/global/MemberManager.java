/*
 * Keeps one shared member session for the app and turns member, payment and campaign requests into
 * Handler messages. Each request method passes the stored mode and card number (or its own
 * arguments) to a Ccode call and gets back a CodeTopBean. It unpacks the response entries whose
 * field is 3 through parseContent, then copies the values into a bean. The member bean, the card
 * number and the latest flow number are shared state. queryMemberInfo must succeed first, because
 * recharge, exchangePoints, consume and getMemberInfo write into the member it creates. Failures
 * become message.what 1 (or 8, or -1 in some methods) with a readable error string in message.obj.
 */
package com.belvalor.ecode.global;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.belvalor.ecode.bean.ActionBean;
import com.belvalor.ecode.bean.CodeTopBean;
import com.belvalor.ecode.bean.FansOperateActionBean;
import com.belvalor.ecode.bean.MemberBean;
import com.belvalor.ecode.bean.MemberLevelBean;
import com.belvalor.ecode.bean.NewspaperStyle;
import com.belvalor.ecode.bean.ResultContentBean;
import com.belvalor.ecode.bean.WeixinBean;
import com.belvalor.ecode.net.Ccode;
import com.belvalor.util.LogManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MemberManager {

	/**
	 * Splits a response entry into its sub-field number and its content in parseContent.
	 */
	public static final char separator1 = 0x07;
	/**
	 * Splits the several values packed into one sub-field, as in queryMemberLevel.
	 */
	public static final char separator2 = 0x08;
	public static final String separator1Str = String.valueOf(separator1);
	public static final String separator2Str = String.valueOf(separator2);

	/**
	 * Created lazily by getInstance and kept for the life of the process, so every screen shares
	 * the same card, member and flow number.
	 */
	private static MemberManager instance = null;

	private Context mContext = null;
	/**
	 * Daily sequence for createOrderNo; the constructor restores it from preferences only when the
	 * stored date is today.
	 */
	private int orderNo = 1;
	/**
	 * Sent with cardNo on every member request; it stays "1" until setMode changes it.
	 */
	private String mode = "1";
	private String cardNo = null;
	/**
	 * Replaced on each successful queryMemberInfo; the other member requests update this object in
	 * place rather than create a new one.
	 */
	private MemberBean member = null;
	private ArrayList<ActionBean> vouchers = null;
	private ArrayList<ResultContentBean> results = null;
	/**
	 * Holds the flow number from the most recent recharge, exchange, consume or coupon response.
	 * The next such response overwrites it.
	 */
	private String currentFlowNo = "";

	/**
	 * Reads the application context, so MyApplication must exist before the first getInstance
	 * call.
	 */
	private MemberManager() {
		mContext = MyApplication.getInstance().getApplicationContext();
		vouchers = new ArrayList<ActionBean>();
		results = new ArrayList<ResultContentBean>();
		SharedPreferences spres = mContext.getSharedPreferences("kumofang",
				Context.MODE_PRIVATE);
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd",
				Locale.CHINA);
		String time = simpleDateFormat.format(new Date());
		String lastTime = spres.getString("OrderTime", "");
		// With no stored date, or a stored date from an earlier day, orderNo keeps its initial
		// value 1. For example, a stored date of today with OrderNo 5 makes the next order number
		// end in 0005.
		if (lastTime == null || lastTime.equals("")) {
			orderNo = 1;
		} else {
			if (lastTime.equals(time)) {
				orderNo = spres.getInt("OrderNo", 1);
			}
		}
	}

	public static MemberManager getInstance() {
		if (instance == null) {
			instance = new MemberManager();
		}
		return instance;
	}

	/**
	 * Builds today's date plus a counter padded with zeros to at least four digits. If orderNo is
	 * 7, number becomes "0007", 8 is written back to preferences, and the result is the yyyyMMdd
	 * date followed by 0007. A counter above 9999 simply gets more digits.
	 */
	public String createOrderNo() {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd",
				Locale.CHINA);
		String date = simpleDateFormat.format(new Date());
		// The post-increment uses the current value for this order and stores the next value. A
		// later constructor run resumes from that stored value.
		String number = "" + orderNo++;
		SharedPreferences spres = mContext.getSharedPreferences("kumofang",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = spres.edit();
		editor.putString("OrderTime", date);
		editor.putInt("OrderNo", orderNo);
		editor.commit();
		while (number.length() < 4) {
			number = "0" + number;
		}
		return date + number;
	}

	/**
	 * Takes an entry such as "2", separator1, "ABC" and returns field 2 with content "ABC". If the
	 * entry has no separator1, indexOf gives -1 and substring throws. A non-numeric prefix makes
	 * parseInt throw NumberFormatException. Neither exception is caught here.
	 */
	private NewspaperStyle parseContent(String content) {
		NewspaperStyle ns = new NewspaperStyle();
		ns.setField(Integer.parseInt(content.substring(0,
				content.indexOf(separator1))));
		ns.setFieldType("1");
		ns.setFieldContent(content.substring(content.indexOf(separator1) + 1));
		return ns;
	}

	public String getCardNo() {
		return cardNo;
	}

	public void setCardNo(String cardNo) {
		this.cardNo = cardNo;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public MemberBean getMember() {
		return member;
	}

	/**
	 * Returns the live list, so callers that add or remove items change the manager's own
	 * vouchers.
	 */
	public ArrayList<ActionBean> getVouchers() {
		return vouchers;
	}

	/**
	 * Does a linear scan comparing codes with equals, so two vouchers count as the same whenever
	 * their codes match, whatever their other fields hold.
	 */
	private boolean isExist(ActionBean newVoucher) {
		for (ActionBean voucher : vouchers) {
			if (voucher.getCode().equals(newVoucher.getCode())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 新增会员卡
	 */
	public void createMemberCard(MemberBean member, Handler handler) {
		// A new Message is built per call and handed to the caller's Handler at the end. The
		// caller's handleMessage therefore sees exactly one result per request.
		Message message = new Message();
		CodeTopBean ctb = Ccode.c95(member.getMode(),
				member.getCardNo(), member.getLevel(), member.getPassword(),
				member.getName(), member.getPhone(), member.getSex(),
				member.getBirthday());
		// A null bean from Ccode is treated as a network failure, which is distinct from a server
		// error code.
		if (ctb == null) {
			message.what = 1;
			message.obj = "错误原因:网络异常";
		} else {
			// "00" is the only success code; anything else leads to the error branch below.
			if (ctb.getError_codes().equals("00")) {
				// Only entries with field 3 carry member data; each holds one numbered sub-field
				// that parseContent extracts.
				for (int i = 0; i < ctb.getList().size(); i++) {
					if (ctb.getList().get(i).getField() == 3) {
						NewspaperStyle ns = parseContent(ctb.getList().get(i)
								.getFieldContent());
						switch (ns.getField()) {
						case 2:
							// Fills the member passed in, not the manager's own member, and that
							// same object is returned in message.obj.
							member.setCardNo(ns.getFieldContent());
							break;
						case 3:
							member.setLevel(ns.getFieldContent());
							break;
						case 9:
							member.setQrNo(ns.getFieldContent());
							break;
						case 10:
							member.setDiscount(ns.getFieldContent());
							break;
						case 11:
							member.setVoucher(ns.getFieldContent());
							break;
						case 12:
							try {
								// Points come as decimal text and are truncated toward zero, so
								// "120.9" becomes 120. Unparsable text is ignored and the previous
								// points value stays.
								member.setPoints((int) Double.parseDouble(ns
										.getFieldContent()));
							} catch (Exception e) {

							}
							break;
						}
					}
				}
				message.what = 0;
				message.obj = member;
			} else {
				message.what = 1;
				// An empty description falls back to showing the raw error code.
				if (ctb.getError_description().equals("")) {
					message.obj = "错误码:" + ctb.getError_codes();
				} else {
					message.obj = "错误原因:" + ctb.getError_description();
				}
			}
		}
		handler.sendMessage(message);
	}

	/**
	 * 会员查询
	 */
	public void queryMemberInfo(final Handler handler) {
		Message message = new Message();
		// Uses the card number and mode already stored through setCardNo and setMode.
		CodeTopBean ctb = Ccode.c96(mode, cardNo);
		if (ctb == null) {
			message.what = 1;
			message.obj = "错误原因:网络异常";
		} else {
			if (ctb.getError_codes().equals("00")) {
				// Created only on success, so a failed query leaves any earlier member untouched.
				member = new MemberBean();
				for (int i = 0; i < ctb.getList().size(); i++) {
					if (ctb.getList().get(i).getField() == 3) {
						NewspaperStyle ns = parseContent(ctb.getList().get(i)
								.getFieldContent());
						switch (ns.getField()) {
						case 1:
							member.setCardNo(ns.getFieldContent());
							break;
						case 3:
							member.setName(ns.getFieldContent());
							break;
						case 4:
							member.setSex(ns.getFieldContent());
							break;
						case 5:
							member.setBirthday(ns.getFieldContent());
							break;
						case 6:
							member.setLevel(ns.getFieldContent());
							break;
						case 7:
							member.setDiscount(ns.getFieldContent());
							break;
						case 8:
							member.setValueBalance(ns.getFieldContent());
							break;
						case 9:
							try {
								member.setPoints((int) Double.parseDouble(ns
										.getFieldContent()));
							} catch (Exception e) {

							}
							break;
						case 10:
							member.setPrivilegeValidtime(ns.getFieldContent());
							break;
						case 11:
							// Each field 11 entry adds one privilege. The first separated piece is
							// its number and the second its description; further pieces are
							// ignored. A missing piece leaves that property unset.
							String[] privilegeInfo = ns.getFieldContent().split(
									TerminalManager.separator2Str);
							MemberBean.PrivilegeBean bean = member.new PrivilegeBean();
							for (int j = 0; j < privilegeInfo.length; j++) {
								if (j == 0) {
									bean.setPrivilegeNo(privilegeInfo[j]);
								} else if (j == 1) {
									bean.setPrivilegeDes(privilegeInfo[j]);
								}
							}
							member.addPrivilege(bean);
							break;
						case 12:
							member.setCardValidtime(ns.getFieldContent());
							break;
						case 13:
							member.setJoin(ns.getFieldContent());
							break;
						case 14:
							member.setSensitive(ns.getFieldContent());
							break;
						case 15:
							member.setLoyal(ns.getFieldContent());
							break;
						case 16:
							member.setAmusement(ns.getFieldContent());
							break;
						case 17:
							member.setCarefor(ns.getFieldContent());
							break;
						}
					}
				}
				// No obj is set on success; callers read the result through getMember.
				message.what = 0;
			} else {
				message.what = 1;
				if (ctb.getError_description().equals("")) {
					message.obj = "错误码:" + ctb.getError_codes();
				} else {
					message.obj = "错误原因:" + ctb.getError_description();
				}
			}
		}
		handler.sendMessage(message);
	}

	/**
	 * 会员充值
	 * 
	 * @param password
	 *            会员密码
	 * @param rechargeMoney
	 *            充值的现金
	 * @param storageMoney
	 *            储值
	 */
	public void recharge(Handler handler, String password,
			Double rechargeMoney, Double storageMoney) {
		Message message = new Message();
		// Precondition: member must already be set by a successful queryMemberInfo, because the
		// success branch writes into it and would throw on null.
		CodeTopBean ctb = Ccode.c97(mode, cardNo,
				password, rechargeMoney, storageMoney);
		if (ctb == null) {
			message.what = 1;
			message.obj = "错误原因:网络异常";
		} else {
			if (ctb.getError_codes().equals("00")) {
				for (int i = 0; i < ctb.getList().size(); i++) {
					if (ctb.getList().get(i).getField() == 3) {
						NewspaperStyle ns = parseContent(ctb.getList().get(i)
								.getFieldContent());
						switch (ns.getField()) {
						case 3:
							member.setRechargeValueBalance(ns.getFieldContent());
							break;
						case 4:
							member.setValueBalance(ns.getFieldContent());
							break;
						case 5:
							String dateStr = ns.getFieldContent();
							// An empty expiry date is stored as the permanent-validity label so
							// the screen never shows a blank date.
							if (dateStr.equals("")) {
								dateStr = "永久有效";
							}
							member.setValueBalanceDate(dateStr);
							break;
						case 6:
							try {
								member.setPoints((int) Double.parseDouble(ns
										.getFieldContent()));
							} catch (Exception e) {

							}
							break;
						case 9:
							// The flow number from this response replaces currentFlowNo for later
							// use through getCurrentFlowNo.
							currentFlowNo = ns.getFieldContent();
							break;
						}
					}
				}
				message.what = 0;
				message.obj = member;
			} else {
				message.what = 1;
				if (ctb.getError_description().equals("")) {
					message.obj = "错误码:" + ctb.getError_codes();
				} else {
					message.obj = "错误原因:" + ctb.getError_description();
				}
			}
		}
		handler.sendMessage(message);
	}

	/**
	 * 积分兑换
	 * 
	 * @param password
	 *            会员密码
	 * @param pointsNum
	 *            积分数
	 */
	public void exchangePoints(Handler handler, String password,
			Double pointsNum, int transactionMode, int totalpoints) {
		Message message = new Message();
		// Updates the existing member like recharge does, so it also needs a member from
		// queryMemberInfo first.
		CodeTopBean ctb = Ccode.c98(mode, cardNo,
				password, pointsNum, transactionMode, totalpoints);
		if (ctb == null) {
			message.what = 1;
			message.obj = "错误原因:网络异常";
		} else {
			if (ctb.getError_codes().equals("00")) {
				for (int i = 0; i < ctb.getList().size(); i++) {
					if (ctb.getList().get(i).getField() == 3) {
						NewspaperStyle ns = parseContent(ctb.getList().get(i)
								.getFieldContent());
						switch (ns.getField()) {
						case 3:
							member.setPointsNum(ns.getFieldContent());
							break;
						case 5:
							try {
								member.setPoints((int) Double.parseDouble(ns
										.getFieldContent()));
							} catch (Exception e) {

							}
							break;
						case 7:
							currentFlowNo = ns.getFieldContent();
							break;
						}
					}
				}
				message.what = 0;
				message.obj = member;
			} else {
				message.what = 1;
				if (ctb.getError_description().equals("")) {
					message.obj = "错误码:" + ctb.getError_codes();
				} else {
					message.obj = "错误原因:" + ctb.getError_description();
				}
			}
		}
		handler.sendMessage(message);
	}

	/**
	 * 结算扣款
	 * 
	 * @param password
	 *            会员密码
	 */
	public void consume(Handler handler, String password, String consumeNum,
			String discount, String actualNum, String storageAmount,
			String pointsAmount, String cashAmount, String allowpoints) {
		Message message = new Message();
		// All amounts are passed as strings exactly as the caller formatted them. The success
		// branch updates balance, points and their dates on the existing member.
		CodeTopBean ctb = Ccode.c100(mode, cardNo,
				password, consumeNum, discount, actualNum, storageAmount,
				pointsAmount, cashAmount, allowpoints);
		if (ctb == null) {
			message.what = 1;
			message.obj = "错误原因:网络异常";
		} else {
			if (ctb.getError_codes().equals("00")) {
				for (int i = 0; i < ctb.getList().size(); i++) {
					if (ctb.getList().get(i).getField() == 3) {
						NewspaperStyle ns = parseContent(ctb.getList().get(i)
								.getFieldContent());
						switch (ns.getField()) {
						case 10:
							member.setValueBalance(ns.getFieldContent());
							break;
						case 11:
							String dateStr = ns.getFieldContent();
							if (dateStr.equals("")) {
								dateStr = "永久有效";
							}
							member.setValueBalanceDate(dateStr);
							break;
						case 12:
							try {
								member.setPoints((int) Double.parseDouble(ns
										.getFieldContent()));
							} catch (Exception e) {

							}
							break;
						case 13:
							member.setPointsExpirationDate(ns.getFieldContent());
							break;
						case 14:
							member.setGivepoints(ns.getFieldContent());
							break;
						case 16:
							currentFlowNo = ns.getFieldContent();
							break;
						}
					}
				}
				message.what = 0;
				message.obj = member;
			} else {
				message.what = 1;
				if (ctb.getError_description().equals("")) {
					message.obj = "错误码:" + ctb.getError_codes();
				} else {
					message.obj = "错误原因:" + ctb.getError_description();
				}
			}
		}
		handler.sendMessage(message);
	}

	/**
	 * 修改密码
	 * 
	 * @param password
	 *            会员密码
	 */
	public void modifyPassword(Handler handler, String password) {
		Message message = new Message();
		// The password given here is sent with the stored mode and card number; success returns a
		// fixed confirmation text instead of a bean.
		CodeTopBean ctb = Ccode.c99(mode, cardNo, password);
		if (ctb == null) {
			message.what = 1;
			message.obj = "错误原因:网络异常";
		} else {
			if (ctb.getError_codes().equals("00")) {
				message.what = 0;
				message.obj = "修改密码成功！";
			} else {
				message.what = 1;
				if (ctb.getError_description().equals("")) {
					message.obj = "错误码:" + ctb.getError_codes();
				} else {
					message.obj = "错误原因:" + ctb.getError_description();
				}
			}
		}
		handler.sendMessage(message);
	}

	/**
	 * 优惠券消费C101
	 */
	public void queryPrivilegeConsume(final Handler handler, String privilegeNo) {
		Message message = new Message();
		// Logs mode, card number and coupon number just before the request is sent.
		LogManager.print("C101:mode " + mode + "cardNo " + cardNo
				+ "privilegeNo " + privilegeNo);
		CodeTopBean ctb = Ccode
				.c101(mode, cardNo, privilegeNo);
		if (ctb == null) {
			message.what = 1;
			message.obj = "错误原因:网络异常";
		} else {
			if (ctb.getError_codes().equals("00")) {
				// Stays empty if the response has no field 3 description, so the caller receives
				// an empty string rather than null.
				String privilegeDes = "";
				for (int i = 0; i < ctb.getList().size(); i++) {
					if (ctb.getList().get(i).getField() == 3) {
						NewspaperStyle ns = parseContent(ctb.getList().get(i)
								.getFieldContent());
						switch (ns.getField()) {
						case 3:
							privilegeDes = ns.getFieldContent();
							break;
						case 4:
							currentFlowNo = ns.getFieldContent();
							break;
						}
					}
				}
				message.what = 0;
				message.obj = privilegeDes;
			} else {
				message.what = 1;
				if (ctb.getError_description().equals("")) {
					message.obj = "错误码:" + ctb.getError_codes();
				} else {
					message.obj = "错误原因:" + ctb.getError_description();
				}
			}
		}
		handler.sendMessage(message);
	}

	/**
	 * Success uses what = 2 here rather than 0, so the handler can tell a level list from other
	 * results.
	 */
	public void queryMemberLevel(Handler handler) {
		Message message = new Message();
		CodeTopBean ctb = Ccode.c102();
		if (ctb == null) {
			message.what = 1;
			message.obj = "错误原因:网络异常";
		} else {
			if (ctb.getError_codes().equals("00")) {
				ArrayList<MemberLevelBean> levels = new ArrayList<MemberLevelBean>();
				for (int i = 0; i < ctb.getList().size(); i++) {
					if (ctb.getList().get(i).getField() == 3) {
						NewspaperStyle ns = parseContent(ctb.getList().get(i)
								.getFieldContent());
						switch (ns.getField()) {
						case 1:
							MemberLevelBean levelBean = new MemberLevelBean();
							// Each field 1 entry must hold at least three separated values: id,
							// name and level. Fewer values throw ArrayIndexOutOfBoundsException.
							String[] values = ns.getFieldContent().split(
									separator2Str);
							levelBean.setId(values[0]);
							levelBean.setName(values[1]);
							levelBean.setLevel(values[2]);
							levels.add(levelBean);
							break;
						}
					}
				}
				message.what = 2;
				message.obj = levels;
			} else {
				message.what = 1;
				if (ctb.getError_description().equals("")) {
					message.obj = "错误码:" + ctb.getError_codes();
				} else {
					message.obj = "错误原因:" + ctb.getError_description();
				}
			}
		}
		handler.sendMessage(message);
	}

	public void payforWeixin(Handler handler, String moneyNum) {
		Message message = new Message();
		// Requests a payment for the given amount. The returned bean carries the order number and
		// an image URL, and the order number can be passed to payResultforWeixin.
		CodeTopBean ctb = Ccode.c115(moneyNum);
		if (ctb == null) {
			message.what = 1;
			message.obj = "错误原因:网络异常";
		} else {
			if (ctb.getError_codes().equals("00")) {
				WeixinBean bean = new WeixinBean();
				for (int i = 0; i < ctb.getList().size(); i++) {
					if (ctb.getList().get(i).getField() == 3) {
						NewspaperStyle ns = parseContent(ctb.getList().get(i)
								.getFieldContent());
						switch (ns.getField()) {
						case 2:
							bean.setOrderNum(ns.getFieldContent());
							break;
						case 3:
							bean.setImageUrl(ns.getFieldContent());
							break;
						}
					}
				}
				message.what = 2;
				message.obj = bean;
			} else {
				message.what = 1;
				if (ctb.getError_description().equals("")) {
					message.obj = "错误码:" + ctb.getError_codes();
				} else {
					message.obj = "错误原因:" + ctb.getError_description();
				}
			}
		}
		handler.sendMessage(message);
	}

	public void payResultforWeixin(Handler handler, String orderNum) {
		Message message = new Message();
		// Looks up the payment state for an order number from payforWeixin and returns amount,
		// date and a state flag in a new bean.
		CodeTopBean ctb = Ccode.c116(orderNum);
		if (ctb == null) {
			message.what = 1;
			message.obj = "错误原因:网络异常";
		} else {
			if (ctb.getError_codes().equals("00")) {
				WeixinBean bean = new WeixinBean();
				for (int i = 0; i < ctb.getList().size(); i++) {
					if (ctb.getList().get(i).getField() == 3) {
						NewspaperStyle ns = parseContent(ctb.getList().get(i)
								.getFieldContent());
						switch (ns.getField()) {
						case 1:
							bean.setOrderNum(ns.getFieldContent());
							break;
						case 2:
							bean.setMoneyNum(ns.getFieldContent());
							break;
						case 3:
							bean.setExchangeDate(ns.getFieldContent());
							break;
						case 4:
							bean.setStateFlag(ns.getFieldContent());
							break;
						}
					}
				}
				message.what = 2;
				message.obj = bean;
			} else {
				message.what = 1;
				if (ctb.getError_description().equals("")) {
					message.obj = "错误码:" + ctb.getError_codes();
				} else {
					message.obj = "错误原因:" + ctb.getError_description();
				}
			}
		}
		handler.sendMessage(message);
	}

	public void queryHistoryRecord(Handler handler, String fromDate,
			String endDate, int page) { // 历史记录
		Message message = new Message();
		CodeTopBean ctb = Ccode.c117(fromDate, endDate, page);
		// This method reports failures as 8 and success as 7, unlike the 1 and 0 used elsewhere,
		// so its handler must check those values.
		if (ctb == null) {
			message.what = 8;
			message.obj = "错误原因:网络异常";
		} else {
			if (ctb.getError_codes().equals("00")) {
				List<String> list = new ArrayList<String>();
				for (int i = 0; i < ctb.getList().size(); i++) {
					if (ctb.getList().get(i).getField() == 3) {
						NewspaperStyle ns = parseContent(ctb.getList().get(i)
								.getFieldContent());
						switch (ns.getField()) {
						// Entries for fields 5 and 6 go into one flat list in response order, so
						// the caller must know how they interleave.
						case 5: {
							list.add(ns.getFieldContent());
						}
							break;
						case 6: {
							list.add(ns.getFieldContent());
						}
							break;
						}
					}
				}
				message.what = 7;
				message.obj = list;
			} else {
				message.what = 8;
				if (ctb.getError_description().equals("")) {
					message.obj = "错误码:" + ctb.getError_codes();
				} else {
					message.obj = "错误原因:" + ctb.getError_description();
				}
			}
		}
		handler.sendMessage(message);
	}

	public void queryFansOperatePaiAction(int type, Handler handler) {
		Message message = new Message();
		CodeTopBean ctb = Ccode
				.c137(Constants.DEVICE_INFO, type);
		if (ctb == null) {
			message.what = -1;
			message.obj = "错误原因:网络异常";
		} else {
			if (ctb.getError_codes().equals("00")) {
				FansOperateActionBean action = new FansOperateActionBean();
				// The requested type is copied into the result so the handler can tell which
				// campaign the data belongs to.
				action.setType(type);
				for (int i = 0; i < ctb.getList().size(); i++) {
					if (ctb.getList().get(i).getField() == 3) {
						NewspaperStyle ns = parseContent(ctb.getList().get(i)
								.getFieldContent());
						switch (ns.getField()) {
						case 2:
							action.setCodeData(ns.getFieldContent());
							break;
						case 3:
							action.setTitle(ns.getFieldContent());
							break;
						case 4:
							action.setDescription(ns.getFieldContent());
							break;
						}
					}
				}
				message.what = 0;
				message.obj = action;
			} else {
				message.what = 1;
				if (ctb.getError_description().equals("")) {
					message.obj = "错误码:" + ctb.getError_codes();
				} else {
					message.obj = "错误原因:" + ctb.getError_description();
				}
			}
		}
		handler.sendMessage(message);
	}

	public void queryFansOperateRaffleAction(int type, Handler handler) {
		Message message = new Message();
		CodeTopBean ctb = Ccode
				.c138(Constants.DEVICE_INFO, type);
		if (ctb == null) {
			message.what = -1;
			message.obj = "错误原因:网络异常";
		} else {
			if (ctb.getError_codes().equals("00")) {
				FansOperateActionBean action = new FansOperateActionBean();
				action.setType(type);
				for (int i = 0; i < ctb.getList().size(); i++) {
					if (ctb.getList().get(i).getField() == 3) {
						NewspaperStyle ns = parseContent(ctb.getList().get(i)
								.getFieldContent());
						switch (ns.getField()) {
						case 2:
							action.setCodeData(ns.getFieldContent());
							break;
						case 3:
							action.setTitle(ns.getFieldContent());
							break;
						case 4:
							action.setDescription(ns.getFieldContent());
							break;
						}
					}
				}
				message.what = 0;
				message.obj = action;
			} else {
				message.what = 1;
				if (ctb.getError_description().equals("")) {
					message.obj = "错误码:" + ctb.getError_codes();
				} else {
					message.obj = "错误原因:" + ctb.getError_description();
				}
			}
		}
		handler.sendMessage(message);
	}

	/**
	 * Sends the mode and card number given as arguments, not the stored fields, yet writes the
	 * results into the stored member. A successful queryMemberInfo must come first.
	 */
	public void getMemberInfo(Handler handler, String mode, String cardNo) {
		Message message = new Message();
		CodeTopBean ctb = Ccode
				.c139(mode, cardNo);
		if (ctb == null) {
			message.what = 1;
			message.obj = "错误原因:网络异常";
		} else {
			if (ctb.getError_codes().equals("00")) {
				String privilegeDes = "";
				for (int i = 0; i < ctb.getList().size(); i++) {
					if (ctb.getList().get(i).getField() == 3) {
						NewspaperStyle ns = parseContent(ctb.getList().get(i)
								.getFieldContent());
						switch (ns.getField()) {
						case 3:
							member.setCardUrl(ns.getFieldContent());
							break;
						case 4:
							member.setName(ns.getFieldContent());
							break;
						case 5:
							member.setLevel(ns.getFieldContent());
							break;
						}
					}
				}
				message.what = 2;
				// privilegeDes is never assigned in this method, so a success always carries an
				// empty string; the updated data is read through getMember.
				message.obj = privilegeDes;
			} else {
				message.what = 1;
				if (ctb.getError_description().equals("")) {
					message.obj = "错误码:" + ctb.getError_codes();
				} else {
					message.obj = "错误原因:" + ctb.getError_description();
				}
			}
		}
		handler.sendMessage(message);
	}
	public String getCurrentFlowNo() {
		return currentFlowNo;
	}

	public void setCurrentFlowNo(String currentFlowNo) {
		this.currentFlowNo = currentFlowNo;
	}

	/**
	 * Sets cardNo to an empty string rather than null and blanks only the member's card URL and
	 * level. The member object and its other values stay until the next queryMemberInfo.
	 */
	public void clear() {
		cardNo = "";
		if (member != null) {
			member.setCardUrl("");
			member.setLevel("");
		}
	}
	public void setResults(ArrayList<ResultContentBean> results) {
		// Stores the caller's list reference itself, so later changes to that list show through
		// getResults.
		this.results=results;		
	}
	public ArrayList<ResultContentBean> getResults(){
	    return results;	
	}
}
