/*
 * Holds terminal-wide state in one process-wide instance: session values restored from the
 * "wechatpay" preferences, the app menu, per-type activity lists, pending T05 records and WeChat
 * fan data. Most public methods make a blocking request through Ccode, Tcode or FansApi, parse the
 * reply into beans, update the shared fields, and report back by sending a Message with a numeric
 * what code to the caller's Handler. Reply entries with field 3 carry a nested string that
 * parseContent splits at separator1 and the bean parsers split at separator2. updateApps must fill
 * apps before methods that look an app up by type can work, and clear resets the session on
 * logout.
 */
package com.belvalor.ecode.global;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.belvalor.ecode.bean.ActionBean;
import com.belvalor.ecode.bean.AppBean;
import com.belvalor.ecode.bean.CodeTopBean;
import com.belvalor.ecode.bean.NewspaperStyle;
import com.belvalor.ecode.bean.NotificationBean;
import com.belvalor.ecode.bean.OrderBean;
import com.belvalor.ecode.bean.T05Bean;
import com.belvalor.ecode.bean.WeChatFansBean;
import com.belvalor.ecode.bean.WeChatQrCodeBean;
import com.belvalor.ecode.db.T05BeanDBAdapter;
import com.belvalor.ecode.net.Ccode;
import com.belvalor.ecode.net.FansApi;
import com.belvalor.ecode.net.Tcode;
import com.belvalor.ecode.ui.Main_Activity;
import com.belvalor.ecode.ui.QueryResult_Activity;
import com.belvalor.ecode.wechat.pay.WechatPayManager_S;
import com.belvalor.proxy.message.Protocol;
import com.belvalor.util.LogManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton reached only through getInstance, since the constructor is private.
 */
public class TerminalManager {
	private static TerminalManager instance = null;

	/**
	 * Separates a field number from its content, both in replies (see parseContent) and in the
	 * field strings sendCert builds.
	 */
	public static final char separator1 = 7;
	/**
	 * Separates the sub-values inside one field's content, as split by app_parseContent,
	 * action_parseContent, queryEvaluate and queryWeChatFans.
	 */
	public static final char separator2 = 8;
	public static final String separator1Str = String.valueOf(separator1);
	public static final String separator2Str = String.valueOf(separator2);

	/**
	 * Decimal string restored from "POS_Fllow_Num"; getSerialNumber advances it and writes it back
	 * only when the new value is a multiple of ten.
	 */
	private String serial_number = "0";
	/**
	 * Restored from "Is_Connect_Count"; setTypeInputCount changes only the in-memory value.
	 */
	private boolean bInputCount = false;
	private boolean hasApps = false; // 全局应用菜单
	/**
	 * Key into map for getCurrentActions and queryCurrentActions, and the type used by
	 * queryCurrentActions to pick its app.
	 */
	private String currentType = "9"; // 当前应用类型
	private ArrayList<ActionBean> currentActions; // 当前应用活动

	private boolean hasActions = false;
	private boolean hasActivate = false;
	private ActionBean raffleAction; // 刮刮卡活动
	private boolean hasEvaluateSubitem = false;

	private ActionBean evaluateAction; // 评价活动

	private ArrayList<String> subitemNo; // 服务质量评价项目编号
	private ArrayList<String> subitemNames; // 服务质量评价项目名称

	private OrderBean currentOrder; // 当前订单
	/**
	 * Loaded from the T05 database in the constructor; addT05Bean and removeT05Bean change the
	 * list and the database together.
	 */
	private ArrayList<T05Bean> t05Beans; // 待撤销的T05数据
	/**
	 * Chosen by needRevocation and consumed by verifyRevocation, so those two must be called in
	 * that order.
	 */
	private T05Bean nextT05Bean;
	private int totalNotis = 0;
	private boolean wechatRefreshFlag = true;
	/**
	 * Type 1 entries are added by updateApps for newly seen apps, type 2 entries by updateActions
	 * for newly seen activities.
	 */
	private ArrayList<NotificationBean> notifications = new ArrayList<NotificationBean>(); // 历史消息
	/**
	 * Filled by queryActions from every API in Constants.ActionAPIs; c14Actions and c41Actions
	 * receive the same beans from the first and second API only.
	 */
	private ArrayList<ActionBean> voucheractions = new ArrayList<ActionBean>();
	private ArrayList<ActionBean> c14Actions = new ArrayList<ActionBean>();
	private ArrayList<ActionBean> c41Actions = new ArrayList<ActionBean>();

	private ArrayList<AppBean> apps = new ArrayList<AppBean>();
	/**
	 * App type to activity list. A missing key means the type was never loaded, which
	 * updateActions uses to skip notifications on the first load.
	 */
	private Map<String, ArrayList<ActionBean>> map = new HashMap<String, ArrayList<ActionBean>>();
	private WeChatQrCodeBean wechatBean = new WeChatQrCodeBean();
	private ActionBean currentAction; // 当前活动

	/**
	 * Overwrites Constants.IS_Login, POS_Number, POS_Security_Key and PRINT_COUNT from
	 * preferences, keeping the current Constants value as the default except for login (false) and
	 * print count (2).
	 */
	private TerminalManager() {
		wechatBean.setTotalFans("0");
		subitemNo = new ArrayList<String>();
		subitemNames = new ArrayList<String>();

		SharedPreferences sprefs = MyApplication.getInstance().getSharedPreferences(
				"wechatpay", Activity.MODE_PRIVATE);
		bInputCount = sprefs.getBoolean("Is_Connect_Count", false);
		Constants.IS_Login = sprefs.getBoolean("IS_Login",
				false);
		Constants.POS_Number = sprefs.getString(
				"POS_Number", Constants.POS_Number);
		serial_number = sprefs.getString("POS_Fllow_Num",
				serial_number);
		Constants.POS_Security_Key = sprefs.getString(
				"POS_Security_Key",
				Constants.POS_Security_Key);
		Constants.PRINT_COUNT = sprefs.getInt("PRINT_COUNT", 2);
		t05Beans = T05BeanDBAdapter.getInstance().fetch();
	}
	
	public void setSerialNumber(String number) {
		serial_number = number;
	}
	
	/**
	 * Advances and returns the serial. For example "41" gives "42" without saving, while "49"
	 * gives "50" and saves it. If serial_number is not numeric, the catch leaves result null and
	 * temp 0, so the field becomes null and the save branch runs.
	 */
	public String getSerialNumber() {
		String result = null;
		int temp = 0;
		try {
			temp = Integer.parseInt(serial_number);
			temp++;
			result = String.valueOf(temp);
		} catch (Exception e) {
		}
		serial_number = result;
		// Persist the serial number every ten increments
		if (temp % 10 == 0) {
			SharedPreferences spres = MyApplication.getInstance()
					.getSharedPreferences("wechatpay",
							Activity.MODE_PRIVATE);
			spres.edit().putString("POS_Fllow_Num", serial_number).commit();
		}
		return result;
	}
	
	/**
	 * Returns the last issued value without advancing it.
	 */
	public String getCurrentSerialNumber() {
		return serial_number;
	}
	
	/**
	 * Previews the next value without storing it, so "41" returns "42" and the field stays "41". A
	 * non-numeric serial is returned unchanged.
	 */
	public String getNextSerialNumber() {
		String result = serial_number;
		try {
			int temp = Integer.parseInt(serial_number);
			temp += 1;
			result = String.valueOf(temp);
		} catch(Exception e) {}
		return result;
	}

	/**
	 * The first call builds the instance, which reads preferences and the T05 database, so
	 * MyApplication must already be available.
	 */
	public static TerminalManager getInstance() {
		if (instance == null)
			instance = new TerminalManager();
		return instance;
	}

	public ArrayList<AppBean> getApps() {
		return apps;
	}

	public void setApps(ArrayList<AppBean> apps) {
		this.apps = apps;
	}

	public boolean hasApps() {
		return hasApps;
	}

	public void setActions(ArrayList<ActionBean> actions) {
		voucheractions = actions;
	}

	public ArrayList<ActionBean> getActions() {
		return voucheractions;
	}

	public void setC14Actions(ArrayList<ActionBean> actions) {
		c14Actions = actions;
	}

	public ArrayList<ActionBean> getC14Actions() {
		return c14Actions;
	}

	public void setC41Actions(ArrayList<ActionBean> actions) {
		c41Actions = actions;
	}

	public ArrayList<ActionBean> getC41Actions() {
		return c41Actions;
	}

	public boolean hasActions() {
		return hasActions;
	}

	public void setPOSActivate(boolean isActivate) {
		hasActivate = isActivate;
	}

	public boolean hasActivate() {
		return hasActivate;
	}

	public ActionBean getRaffleAction() {
		return raffleAction;
	}

	public boolean hasEvaluateSubitem() {
		return hasEvaluateSubitem;
	}

	public ActionBean getEvaluateAction() {
		return evaluateAction;
	}

	public ArrayList<String> getSubitemNames() {
		return subitemNames;
	}

	public void setTypeInputCount(boolean flag) {
		bInputCount = flag;
	}

	public boolean isNeedInputcount() {
		return bInputCount;
	}

	public OrderBean getCurrentOrder() {
		return currentOrder;
	}

	/**
	 * Replaces currentOrder before the request, so a failed request leaves an order holding only
	 * the trade name. The handler receives what 3 on success, or what 4 with a message string.
	 */
	public void createOrder(String tradeName, String amount,
			Handler handler) {
		currentOrder = new OrderBean();
		currentOrder.setTradeName(tradeName);
		Message message = new Message();
		CodeTopBean ctb = Ccode.c52(tradeName, amount);
		if (ctb != null) {
			// "00" is the success code checked throughout this class.
			if (ctb.getError_codes().equals("00")) {
				for (int i = 0; i < ctb.getList().size(); i++) {
					int fieldID = ctb.getList().get(i).getField();
					switch (fieldID) {
					// A field-3 entry holds one nested field: 2 is the amount, 3 the order number
					// and 4 the order time. Other nested fields are ignored.
					case 3: {
						NewspaperStyle ns = parseContent(ctb.getList().get(i)
								.getFieldContent());
						switch (ns.getField()) {
						case 2: {
							currentOrder.setTradeAmount(ns.getFieldContent());
						}
							break;
						case 3:
							currentOrder.setOrderNo(ns.getFieldContent());
							break;
						case 4: {
							currentOrder.setOrderTime(ns.getFieldContent());
						}
							break;
						}
					}
						break;
					}
				}
				message.what = 3;
			} else {
				String resultStr = "创建订单失败，请联系管理员";
				// A non-empty server description replaces the default failure text.
				if (!ctb.getError_description().equals("")) {
					resultStr = ctb.getError_description();
				}
				message.what = 4;
				message.obj = resultStr;
			}
		} else {
			message.what = 4;
			message.obj = "网络异常";
		}
		handler.sendMessage(message);
	}

	public void setT05Beans(ArrayList<T05Bean> t05Beans) {
		this.t05Beans = t05Beans;
	}

	public ArrayList<T05Bean> getT05Beans() {
		return t05Beans;
	}

	/**
	 * Requires a prior needRevocation call that returned true, otherwise nextT05Bean may be null
	 * or stale. The record is removed once any reply arrives, whatever its error code, and the
	 * reply is returned for the caller to inspect.
	 */
	public CodeTopBean verifyRevocation() {
		CodeTopBean ctb = Tcode.t05(nextT05Bean.getType(), 1, nextT05Bean.getVoucher(), 2, nextT05Bean.getSn(), 3, "T05", nextT05Bean.getTerminal());
		if (ctb != null) {
			removeT05Bean(nextT05Bean);
		}
		return ctb;
	}

	/**
	 * Picks the first pending record with this voucher. When nothing matches, nextT05Bean keeps
	 * its previous value.
	 */
	public boolean needRevocation(String voucher) {
		boolean found = false;
		for (int i = 0; i < t05Beans.size(); i++) {
			if (t05Beans.get(i).getVoucher().equals(voucher)) {
				nextT05Bean = t05Beans.get(i);
				found = true;
				break;
			}
		}
		return found;
	}
	
	/**
	 * The bean stays in the in-memory list even when the database insert returns -1, which is
	 * reported as false.
	 */
	public boolean addT05Bean(T05Bean bean) {
		t05Beans.add(bean);
		return T05BeanDBAdapter.getInstance().add(bean) != -1;
	}

	/**
	 * Matches by serial number and removes only the first in-memory match, deleting the passed
	 * bean from the database.
	 */
	private void removeT05Bean(T05Bean bean) {
		for (int i = 0; i < t05Beans.size(); i++) {
			if (bean.getSn().equals(t05Beans.get(i).getSn())) {
				T05BeanDBAdapter.getInstance().delete(bean);
				t05Beans.remove(i);
				break;
			}
		}
	}

	/**
	 * Mode 2 or 1 sends "2" or "1" as the first T07 value. Any other mode posts an empty
	 * CodeTopBean. A null reply from t07 is posted as is, always with what 1, to
	 * QueryResult_Activity's static handler.
	 */
	public void queryCertificate() {
		CodeTopBean ctb = new CodeTopBean();
		Log.i("queryCertificate", Constants.POS_Number);
		if (Constants.mode == 2) {
			ctb = Tcode.t07("2", 1, Constants.cert_number, 2, "T07", Constants.POS_Number);
		}
		if (Constants.mode == 1) {
			ctb = Tcode.t07("1", 1, Constants.cert_number, 2, "T07", Constants.POS_Number);
		}
		Message message = new Message();
		message.what = 1;
		message.obj = ctb;
		QueryResult_Activity.getHandler().sendMessage(message);
	}
	
	public ArrayList<NotificationBean> getNotifications() {
		return notifications;
	}

	/**
	 * Rebuilds the menu into tempApps and swaps it in only on a "00" reply; on failure nothing
	 * changes and no message is sent. Each type "1" app is followed by an extra type "999" entry
	 * with the same code and order number 999. Codes missing from the old list produce
	 * notifications, so on the first call every app produces one.
	 */
	public void updateApps(Handler handler) {
		CodeTopBean ctb = Ccode.c62();
		if (ctb != null && ctb.getError_codes().equals("00")) {
			ArrayList<AppBean> tempApps = new ArrayList<AppBean>();
			for (int k = 0; k < ctb.getList().size(); k++) {
				int fieldID = ctb.getList().get(k).getField();
				if (fieldID == 3) {
					NewspaperStyle ns = parseContent(ctb.getList().get(k)
							.getFieldContent());
					AppBean app = app_parseContent(ns.getFieldContent());
					tempApps.add(app);
					if (app.getType().equals("1")) {
						AppBean raffleBean = new AppBean();
						raffleBean.setCode(app.getCode());
						raffleBean.setName("刮刮卡");
						raffleBean.setType("999");
						raffleBean.setOrderNo(999);
						tempApps.add(raffleBean);
					}
					// Compares against the old apps, which is why the swap into apps happens after
					// the loop.
					boolean isExist = false;
					for (AppBean oldApp : apps) {
						if (oldApp.getCode().equals(app.getCode())) {
							isExist = true;
							break;
						}
					}
					if (!isExist) {
						NotificationBean nb = new NotificationBean();
						nb.setType(1);
						nb.setId(app.getType());
						nb.setName(app.getName());
						nb.setCode(app.getCode());
						notifications.add(nb);
						if (app.getType().equals("1")) {
							NotificationBean notis = new NotificationBean();
							notis.setType(1);
							notis.setId("999");
							notis.setName("刮刮卡");
							notis.setCode(app.getCode());
							notifications.add(notis);
						}
					}
				}
			}
			// Clearing and refilling keeps the same list object that getApps callers may hold.
			apps.clear();
			apps.addAll(tempApps);
			hasApps = true;
			Message message = new Message();
			message.what = Main_Activity.MESSAGE_UPDATE_APP;
			handler.sendMessage(message);
		}
	}

	/**
	 * Returns the first app of the type, or null when none is loaded.
	 */
	public AppBean getAppByType(String type) {
		AppBean bean =null;
		for (int i = 0; i < apps.size(); i++) {
			if (apps.get(i).getType().equals(type)) {
				bean = apps.get(i);
				break;
			}
		}
		return bean;
	}

	public void setCurrentType(String type) {
		this.currentType = type;
	}

	public String getCurrentType() {
		return currentType;
	}

	/**
	 * Null when that type has never been loaded.
	 */
	public ArrayList<ActionBean> getActionsByType(String type) {
		return map.get(type);
	}

	/**
	 * Requires a loaded list for currentType, because the loop iterates getCurrentActions
	 * directly.
	 */
	public ActionBean getActionByCode(String code) {
		ActionBean action = null;
		for (ActionBean b : getCurrentActions()) {
			if (b.getCode().equals(code)) {
				action = b;
				break;
			}
		}
		return action;
	}

	/**
	 * Re-reads map on each call so the result follows later setCurrentType changes.
	 */
	public ArrayList<ActionBean> getCurrentActions() {
		currentActions = map.get(currentType);
		return currentActions;
	}

	public boolean hasCurrentActions() {
		return getCurrentActions() != null;
	}

	public ActionBean getCurrentAction() {
		return currentAction;
	}

	public void setCurrentAction(ActionBean currentAction) {
		this.currentAction = currentAction;
	}

	/**
	 * Combines the c63 activities, tagged C51, with extra activities for type "3" (request C14,
	 * tagged C15) or type "5" (request C41, tagged C42). Either request returning "00" stores the
	 * combined list and sends what 1, even if it is empty. Otherwise what 4 is sent, with a
	 * network message only when no request got a reply. For example, with type "3", a null c63
	 * reply and a successful t09 reply, map gets only the C15 activities. The app for currentType
	 * must be loaded.
	 */
	public void queryCurrentActions(Handler handler) {
		Message message = new Message();
		boolean hasResult = false;
		boolean isNetworkErr = true;
		ArrayList<ActionBean> actions = new ArrayList<ActionBean>();
		AppBean currentApp = getAppByType(currentType);
		CodeTopBean ctb = Ccode.c63(currentApp);
		if (ctb != null) {
			isNetworkErr = false;
			if (ctb.getError_codes().equals("00")) {
				for (int i = 0; i < ctb.getList().size(); i++) {
					int fieldID = ctb.getList().get(i).getField();
					if (fieldID == 3) {
						ActionBean action = action_parseContent(parseContent(ctb.getList().get(i).getFieldContent()).getFieldContent());
						action.setTradeCode("C51");
						actions.add(action);
					}
				}
				hasResult = true;
			}
		}
		
		String cmdStr = null;
		String tradeCode = null;
		if (currentType.equals("3")) {
			cmdStr = "C14";
			tradeCode = "C15";
		} else if (currentType.equals("5")) {
			cmdStr = "C41";
			tradeCode = "C42";
		}
		if (cmdStr != null) {
			List<NewspaperStyle> list = new ArrayList<NewspaperStyle>();
			list.add(new NewspaperStyle(1,
					"1", cmdStr));
			ctb = Tcode.t09(list);
			if (ctb != null) {
				isNetworkErr = false;
				if (ctb.getError_codes().equals("00")) {
					for (int k = 0; k < ctb.getList().size(); k++) {
						int fieldID = ctb.getList().get(k).getField();
						if (fieldID == 3) {
							ActionBean action = action_parseContent(parseContent(
									ctb.getList().get(k).getFieldContent())
									.getFieldContent());
							action.setTradeCode(tradeCode);
							actions.add(action);
						}
					}
					hasResult = true;
				}
			}
		}
		if (hasResult) {
			// Stored under the app's own type, which equals currentType because getAppByType
			// matched it.
			map.put(currentApp.getType(), actions);
			message.what = 1;
		} else {
			message.what = 4;
			if (isNetworkErr) {
				message.obj = "获取活动列表失败，请检查网络";
			} else {
				message.obj = "没有正在进行中的活动，请联系管理员配置活动";
			}
		}
		handler.sendMessage(message);
	}

	/**
	 * Refreshes every loaded app in turn and sends MESSAGE_UPDATE_ACTION once for each app that
	 * got a "00" reply. New activity codes produce type 2 notifications and drop the cached raffle
	 * (type "1") or evaluation (type "2") data, so queryRaffle or queryEvaluate reloads it.
	 */
	public void updateActions(Handler handler) {
		for (int s = 0; s < apps.size(); s++) {
			AppBean app = apps.get(s);
			boolean isFirst = false;
			boolean hasResult = false;
			ArrayList<ActionBean> actions = new ArrayList<ActionBean>();
			ArrayList<ActionBean> appActions = map.get(app.getType());
			if (appActions == null) {
				isFirst = true;
			}
			CodeTopBean ctb = Ccode.c63(app);

			if (ctb != null && ctb.getError_codes().equals("00")) {
				for (int i = 0; i < ctb.getList().size(); i++) {
					int fieldID = ctb.getList().get(i).getField();
					if (fieldID == 3) {
						ActionBean action = action_parseContent(parseContent(
								ctb.getList().get(i).getFieldContent())
								.getFieldContent());
						action.setTradeCode("C51");
						actions.add(action);
						if (!isFirst) { // Not the first
							boolean isExist = false;
							// An empty previous list produces no notifications either.
							if (appActions != null && appActions.size() > 0) {
								for (int k = 0; k < appActions.size(); k++) {
									if (appActions.get(k).getCode()
											.equals(action.getCode())) {
										isExist = true;
										LogManager.print("Exist:"
												+ action.getCode());
										break;
									}
								}
								if (!isExist) {
									NotificationBean nb = new NotificationBean();
									nb.setType(2);
									nb.setId(app.getType());
									nb.setName(action.getName());
									nb.setCode(action.getCode());
									notifications.add(nb);
									if (app.getType().equals("1")) {
										raffleAction = null;
									} else if (app.getType().equals("2")) {
										hasEvaluateSubitem = false;
										evaluateAction = null;
									}
								}
							}
						}
					}
				}
				hasResult = true;
			}
			
			String cmdStr = null;
			String tradeCode = null;
			if (app.getType().equals("3")) {
				cmdStr = "C14";
				tradeCode = "C15";
			} else if (app.getType().equals("5")) {
				cmdStr = "C41";
				tradeCode = "C42";
			}
			if (cmdStr != null) {
				List<NewspaperStyle> list = new ArrayList<NewspaperStyle>();
				list.add(new NewspaperStyle(1,
						"1", cmdStr));
				ctb = Tcode.t09(list);
				if (ctb != null) {
					if (ctb.getError_codes().equals("00")) {
						for (int k = 0; k < ctb.getList().size(); k++) {
							int fieldID = ctb.getList().get(k).getField();
							if (fieldID == 3) {
								NewspaperStyle ns = parseContent(ctb.getList()
										.get(k).getFieldContent());
								ActionBean action = action_parseContent(ns
										.getFieldContent());
								action.setTradeCode(tradeCode);
								actions.add(action);
							}
						}
						hasResult = true;
					}
				}
			}

			if (hasResult) {
				// The new list replaces the old one entirely, so activities missing from the reply
				// disappear.
				map.remove(app.getType());
				map.put(app.getType(), actions);
				Message message = new Message();
				message.what = Main_Activity.MESSAGE_UPDATE_ACTION;
				handler.sendMessage(message);
			}
		}
	}

	/**
	 * Tags each activity with Constants.ActionSendAPIs at the same index, so that array needs at
	 * least as many entries as ActionAPIs. Results are appended to the existing lists, and one
	 * what 1 message is sent per successful API. Failures are only logged.
	 */
	public void queryActions(Handler handler) {
		for (int i = 0; i < Constants.ActionAPIs.length; i++) {
			List<NewspaperStyle> list = new ArrayList<NewspaperStyle>();
			list.add(new NewspaperStyle(1,
					"1", Constants.ActionAPIs[i]));
			CodeTopBean ctb = Tcode.t09(list);

			if (ctb != null) {
				if (ctb.getError_codes().equals("00")) {
					for (int k = 0; k < ctb.getList().size(); k++) {
						int fieldID = ctb.getList().get(k).getField();
						if (fieldID == 3) {
							NewspaperStyle ns = parseContent(ctb.getList()
									.get(k).getFieldContent());
							ActionBean action = action_parseContent(ns
									.getFieldContent());
							action.setTradeCode(Constants.ActionSendAPIs[i]);
							voucheractions.add(action);
							// Sort into lists by the queried API
							if (i == 0) {
								c14Actions.add(action);
							} else if (i == 1) {
								c41Actions.add(action);
							}
						}
					}
					hasActions = true;
					Message message = new Message();
					message.what = 1;
					handler.sendMessage(message);
				} else {
					LogManager.print("获取" + Constants.ActionAPIs[i]
							+ "接口数据异常：" + ctb.getError_codes() + "::"
							+ ctb.getError_description());
				}
			}
		}
	}

	/**
	 * Builds four field strings numbered 1 to 4, holding code, count, mode and phone, each as the
	 * number, separator1 and the value. They are sent with field type 2 after the trade code. The
	 * handler receives what 3 on success or what 2 with a message, and the reply fields are only
	 * logged.
	 */
	public void sendCert(Handler handler, ActionBean action) {
		StringBuilder sbCode = new StringBuilder();
		sbCode.append("1").append(separator1).append(action.getCode());
		StringBuilder sbCount = new StringBuilder();
		sbCount.append("2").append(separator1).append(action.getCount());
		StringBuilder sbMode = new StringBuilder();
		sbMode.append("3").append(separator1).append(action.getMode());
		StringBuilder sbPhone = new StringBuilder();
		sbPhone.append("4").append(separator1).append(action.getPhone());

		List<NewspaperStyle> list = new ArrayList<NewspaperStyle>();
		list.add(new NewspaperStyle(1,
				"1", action.getTradeCode()));
		list.add(new NewspaperStyle(2,
				"1", sbCode.toString()));
		list.add(new NewspaperStyle(2,
				"1", sbCount.toString()));
		list.add(new NewspaperStyle(2,
				"1", sbMode.toString()));
		list.add(new NewspaperStyle(2,
				"1", sbPhone.toString()));

		CodeTopBean ctb = Tcode.t09(list);
		Message message = new Message();
		if (ctb != null) {
			if (ctb.getError_codes().equals("00")) {
				for (int i = 0; i < ctb.getList().size(); i++) {
					String value = ctb.getList().get(i).getFieldContent();
					LogManager.print(value);
				}
				message.what = 3;
				message.obj = "发送成功";
			} else {
				String resultStr = "发送失败，请稍后重试";
				if (!ctb.getError_description().equals("")) {
					resultStr = ctb.getError_description();
				}
				message.what = 2;
				message.obj = resultStr;
			}
		} else {
			message.what = 2;
			message.obj = "发送失败，请稍后重试";
		}
		handler.sendMessage(message);
	}

	/**
	 * Loads and caches raffleAction from the first field-3 activity of the type "1" app when none
	 * is cached, then requests its data with c82. A type "1" app must be in apps. Success sends
	 * what 10 with the reply. Error 12 with the fixed description prefix is reported as an expired
	 * activity, and other failures send what 2.
	 */
	public void queryRaffle(Handler handler) {
		Message message = new Message();
		CodeTopBean ctb = null;
		if (raffleAction == null) {
			ctb = Ccode.c63(getAppByType("1"));
			if (ctb != null && ctb.getError_codes().equals("00")) {
				for (int i = 0; i < ctb.getList().size(); i++) {
					int fieldID = ctb.getList().get(i).getField();
					if (fieldID == 3) {
						NewspaperStyle ns = parseContent(ctb.getList().get(i)
								.getFieldContent());
						raffleAction = action_parseContent(ns
								.getFieldContent());
						break;
					}
				}
			}
			// No activity was found, so the method reports with what 2 and stops before c82.
			if (raffleAction == null) {
				message.what = 2;
				message.obj = "没有正在进行中的活动，请联系管理员配置活动";
				handler.sendMessage(message);
				return;
			}
		}
		ctb = Ccode.c82(getAppByType("1").getCode(),
				raffleAction.getCode());
		if (ctb != null) {
			if (ctb.getError_codes().equals("00")) {
				message.what = 10;
				message.obj = ctb;
			} else if (ctb.getError_codes().equals("12")
					&& ctb.getError_description() != null
					&& ctb.getError_description().startsWith("终端应用活动中未找到编号为")) {
				message.what = 2;
				message.obj = "当前活动已失效，请重新登录";
			} else {
				message.what = 2;
				message.obj = "获取数据出错";
				LogManager.print("获取接口数据异常：" + ctb.getError_codes() + "::"
						+ ctb.getError_description());
			}
		} else {
			message.what = 2;
			message.obj = "网络异常，请检查";
		}
		handler.sendMessage(message);
	}

	/**
	 * Needs raffleAction from queryRaffle. A missing action, a null reply and a non-"00" reply all
	 * send the same what 2 text. Success sends what 0 with the reply.
	 */
	public void doRaffle(String num, Handler handler) {
		Message message = new Message();
		boolean isOK = false;
		if (raffleAction != null) {
			CodeTopBean ctb = Ccode.c64(
					raffleAction, num);
			if (ctb != null) {
				if (ctb.getError_codes().equals("00")) {
					isOK = true;
					message.what = 0;
					message.obj = ctb;
				} else {
					LogManager.print("获取接口数据异常：" + ctb.getError_codes() + "::"
							+ ctb.getError_description());
				}
			}
		}
		if (!isOK) {
			message.what = 2;
			message.obj = "没有正在进行中的活动，请联系管理员配置活动";
		}
		handler.sendMessage(message);
	}

	/**
	 * Loads evaluateAction from the type "2" app only until subitems are loaded. The c66 reply
	 * then fills subitemNo and subitemNames as parallel lists. Success sends what 1 with the reply
	 * and failure sends what 20. A "00" c63 reply without field-3 entries leaves evaluateAction
	 * unchanged, and if it is null the method ends in what 20.
	 */
	public void queryEvaluate(Handler handler) {
		Message message = new Message();
		CodeTopBean ctb = null;
		if (!hasEvaluateSubitem) {
			ctb = Ccode.c63(getAppByType("2"));
			if (ctb != null && ctb.getError_codes().equals("00")) {
				for (int i = 0; i < ctb.getList().size(); i++) {
					int fieldID = ctb.getList().get(i).getField();
					if (fieldID == 3) {
						NewspaperStyle ns = parseContent(ctb.getList().get(i)
								.getFieldContent());
						evaluateAction = action_parseContent(ns
								.getFieldContent());
						break;
					}
				}
			} else {
				message.what = 20;
				message.obj = "没有正在进行中的活动，请联系管理员配置活动";
				handler.sendMessage(message);
				return;
			}
		}
		boolean isOK = false;
		ctb = evaluateAction == null ? null : Ccode.c66(evaluateAction.getCode());
		if (ctb != null) {
			if (ctb.getError_codes().equals("00")) {
				isOK = true;
				// Cleared first so a repeated query replaces the subitems instead of appending.
				subitemNo.clear();
				subitemNames.clear();
				int size = ctb.getList().size();
				for (int i = 0; i < size; i++) {
					int fieldID = ctb.getList().get(i).getField();
					if (fieldID == 3) {
						NewspaperStyle ns = parseContent(ctb.getList().get(i)
								.getFieldContent());
						// Each entry needs at least a number and a name separated by separator2.
						String[] values = ns.getFieldContent().split(
								separator2Str);
						subitemNo.add(values[0]);
						subitemNames.add(values[1]);
					}
				}
				hasEvaluateSubitem = true;
				message.what = 1;
				message.obj = ctb;
			} else {
				LogManager.print("获取接口数据异常：" + ctb.getError_codes() + "::"
						+ ctb.getError_description());
			}
		}
		if (!isOK) {
			message.what = 20;
			message.obj = "没有正在进行中的活动，请联系管理员配置活动";
		}
		handler.sendMessage(message);
	}

	/**
	 * Scores are sent with subitemNo, so scores[i] must belong to the subitem at index i from the
	 * last queryEvaluate. Success sends what 4 with the reply, and failure sends what 3 with a
	 * title and detail array.
	 */
	public void doEvaluate(Handler handler, String actionNo, int[] scores) {
		CodeTopBean ctb = Ccode.c67(actionNo, subitemNo, scores);
		Message message = new Message();
		String[] results;
		if (ctb != null) {
			if (ctb.getError_codes().equals("00")) {
				message.what = 4;
				message.obj = ctb;
			} else {
				results = new String[] { "评价失败！", "请稍后重试！" };
				message.what = 3;
				message.obj = results;
			}
		} else {
			results = new String[] { "评价失败！", "请稍后重试！" };
			message.what = 3;
			message.obj = results;
		}
		handler.sendMessage(message);
	}

	/**
	 * Success sends what 5 and returns early. A failed reply forwards the server description as
	 * is, and a null reply sends a network message, both with what 2.
	 */
	public void doSendVoucher(Handler handler, String voucherNo, String phoneNo) {
		CodeTopBean ctb = Ccode.c65(voucherNo, phoneNo);
		Message message = new Message();
		if (ctb != null) {
			if (ctb.getError_codes().equals("00")) {
				message.what = 5;
				message.obj = "中奖凭证已发送";
				handler.sendMessage(message);
				return;
			} else {
				message.what = 2;
				message.obj = ctb.getError_description();
			}
		} else {
			message.what = 2;
			message.obj = "网络异常，请检查";
		}
		handler.sendMessage(message);
	}

	public WeChatQrCodeBean getWeChatBean() {
		return wechatBean;
	}

	/**
	 * Nested field 1 is the QR code URL and field 7 the fan total; both go to the bean and are
	 * saved under "wechatqrcode" and "wechattotalfans". Each field 8 entry is one fan as name,
	 * icon and time separated by separator2, and missing trailing parts are left unset. Success
	 * sends what 0 with the fan list, and failure sends what 1 with a title and detail array.
	 */
	public void queryWeChatFans(Handler handler, int refreshFlag,
			String startTime, String endTime, int startPos, int count) {
		CodeTopBean ctb = Ccode.c89(refreshFlag, startTime,
				endTime, startPos, count);
		Message message = new Message();
		String[] results;

		if (ctb != null) {
			if (ctb.getError_codes().equals("00")) {
				ArrayList<WeChatFansBean> fans = new ArrayList<WeChatFansBean>();
				int size = ctb.getList().size();

				for (int i = 0; i < size; i++) {
					NewspaperStyle newspaperStyle = ctb.getList().get(i);
					if (newspaperStyle.getField() == 3) {
						NewspaperStyle ns = parseContent(newspaperStyle
								.getFieldContent());
						if (ns.getField() == 1) {// 微信二维码地址
							LogManager.print(ns.getFieldContent());
							MyApplication
									.getInstance()
									.getSpres()
									.edit()
									.putString("wechatqrcode",
											ns.getFieldContent()).commit();
							wechatBean.setQrCodeUrl(ns.getFieldContent());
						} else if (ns.getField() == 7) {// 粉丝总数
							MyApplication
									.getInstance()
									.getSpres()
									.edit()
									.putString("wechattotalfans",
											ns.getFieldContent()).commit();
							wechatBean.setTotalFans(ns.getFieldContent());
						} else if (ns.getField() == 8) {// 粉丝列表
							String[] items = ns.getFieldContent().split(
									separator2Str);
							if (items != null) {
								WeChatFansBean fan = new WeChatFansBean();
								if (items.length > 0) {
									fan.setName(items[0]);
								}
								if (items.length > 1) {
									fan.setIcon(items[1]);
								}
								if (items.length > 2) {
									fan.setTime(items[2]);
								}
								fans.add(fan);
							}
						}
					}
				}
				message.what = 0;
				message.obj = fans;

			} else {
				String strDescription = "请稍后重试！";
				if (!ctb.getError_description().equals("")) {
					strDescription = ctb.getError_description();
				}
				results = new String[] { "请求失败", strDescription };
				message.what = 1;
				message.obj = results;
			}
		} else {
			results = new String[] { "网络异常", "请稍后重试！" };
			message.what = 1;
			message.obj = results;
		}
		handler.sendMessage(message);
	}

	/**
	 * Parses the reply as JSON. "errorCode" means failure with "errorInfo" as the text, and
	 * stateCode "00" stores "codeData" under the same "wechatqrcode" key used for the URL. Any
	 * exception, including a missing key, becomes what 1. A reply with neither key leaves the
	 * default what 0 and no obj. Nothing is sent when handler is null.
	 */
	public void getFansCode(Handler handler) {
		Message msg = new Message();
		try {
			FansApi api = new FansApi();
			Protocol.Response response = api.getFansCode();

			JSONObject obj = new JSONObject(response.getMessage());

			if (obj.has("errorCode")) {
				msg.what = 1;
				msg.obj = "请求二维码失败，请重新尝试";
				String errorMessage = obj.getString("errorInfo");
				if (errorMessage != null && !errorMessage.equals("")) {
					msg.obj = errorMessage;
				}
			} else if (obj.has("stateCode")) {
				if (obj.getString("stateCode").equals("00")) {
					String qrCode = obj.getString("codeData");
					MyApplication.getInstance().getSpres().edit()
							.putString("wechatqrcode", qrCode)
							.commit();
					wechatBean.setQrCode(qrCode);
					msg.what = 0;
				} else {
					msg.what = 1;
					msg.obj = "请求二维码失败，请重新尝试";
					String stateMessage = obj.getString("stateMsg");
					if (stateMessage != null && !stateMessage.equals("")) {
						msg.obj = stateMessage;
					}
				}
			}

		} catch (Exception e) {
			msg.what = 1;
			msg.obj = "请求二维码失败，请重新尝试";
		}

		if (handler != null)
			handler.sendMessage(msg);

	}

	/**
	 * Follows getFansCode's pattern, but success stores "countNum" as the total and sends what 40.
	 * A reply with neither key still arrives as the default what 0.
	 */
	public void getTotalFans(Handler handler) {
		Message msg = new Message();
		try {
			FansApi api = new FansApi();
			Protocol.Response response = api.getTotalFans();

			JSONObject obj = new JSONObject(response.getMessage());

			if (obj.has("errorCode")) {
				msg.what = 1;
				msg.obj = "获取粉丝总数失败";
				String errorMessage = obj.getString("errorInfo");
				if (errorMessage != null && !errorMessage.equals("")) {
					msg.obj = errorMessage;
				}
			} else if (obj.has("stateCode")) {
				if (obj.getString("stateCode").equals("00")) {
					String countNum = obj.getString("countNum");
					MyApplication
							.getInstance()
							.getSpres()
							.edit()
							.putString("wechattotalfans", countNum)
							.commit();
					wechatBean.setTotalFans(countNum);
					msg.what = 40;
				} else {
					msg.what = 1;
					msg.obj = "获取粉丝总数失败";
					String stateMessage = obj.getString("stateMsg");
					if (stateMessage != null && !stateMessage.equals("")) {
						msg.obj = stateMessage;
					}
				}
			}

		} catch (Exception e) {
			msg.what = 1;
			msg.obj = "获取粉丝总数失败";
		}

		if (handler != null)
			handler.sendMessage(msg);

	}

	/**
	 * On stateCode "00", page.totalElements becomes the bean's current fan count and is also put
	 * in the message data under "currentFans". Each element of page.elements becomes a fan with
	 * optional photo, "nikeName" and timeStamp. Success sends what 0 with the list, and errors
	 * send what 1.
	 */
	public void getFansList(Handler handler, int pageNo, int pageSize,
			String startTime, String endTime) {
		Message msg = new Message();
		try {
			FansApi api = new FansApi();
			Protocol.Response response = api.getFansList(pageNo + "", pageSize + "",
					startTime, endTime);
			JSONObject obj = new JSONObject(response.getMessage());

			if (obj.has("errorCode")) {
				msg.what = 1;
				msg.obj = "获取粉丝列表失败，请稍后重试";
				String errorMessage = obj.getString("errorInfo");
				if (errorMessage != null && !errorMessage.equals("")) {
					msg.obj = errorMessage;
				}
			} else if (obj.has("stateCode")) {
				String stateCode = obj.getString("stateCode");
				if (stateCode.equals("00")) {
					JSONObject pageObj = obj.getJSONObject("page");
					String countNum = pageObj.getString("totalElements");
					wechatBean.setCurrentFans(countNum);
					msg.getData().putString("currentFans", countNum);
					ArrayList<WeChatFansBean> fans = new ArrayList<WeChatFansBean>();
					if (pageObj.has("elements")) {
						JSONArray fansArr = pageObj.getJSONArray("elements");
						for (int i = 0; i < fansArr.length(); i++) {
							JSONObject fan = fansArr.getJSONObject(i);
							WeChatFansBean bean = new WeChatFansBean();
							if (fan.has("photo")) {
								bean.setIcon(fan.getString("photo"));
							}
							if (fan.has("nikeName")) {
								bean.setName(fan.getString("nikeName"));
							}
							if (fan.has("timeStamp")) {
								bean.setTime(fan.getString("timeStamp"));
							}
							fans.add(bean);
						}
					}

					msg.what = 0;
					msg.obj = fans;
				} else {
					msg.what = 1;
					msg.obj = "获取粉丝列表失败，请稍后重试";
					String stateMessage = obj.getString("stateMsg");
					if (stateMessage != null && !stateMessage.equals("")) {
						msg.obj = stateMessage;
					}
				}
			}

		} catch (Exception e) {
			msg.what = 1;
			msg.obj = "获取粉丝列表失败，请稍后重试";
		}

		if (handler != null)
			handler.sendMessage(msg);

	}

	public boolean isWechatRefreshFlag() {
		return wechatRefreshFlag;
	}

	/**
	 * clear sets this back to true.
	 */
	public void setWechatRefreshFlag(boolean wechatRefreshFlag) {
		this.wechatRefreshFlag = wechatRefreshFlag;
	}

	/**
	 * Splits at the first separator1 only: "3", separator1, "abc" gives field 3 and content "abc",
	 * and later separator1 characters stay in the content. The prefix must be an integer and the
	 * separator must be present, otherwise parseInt or substring throws.
	 */
	private NewspaperStyle parseContent(String content) {
		NewspaperStyle ns = new NewspaperStyle();
		ns.setField(Integer.parseInt(content.substring(0,
				content.indexOf(separator1))));
		ns.setFieldType("1");
		ns.setFieldContent(content.substring(content.indexOf(separator1) + 1));
		return ns;
	}

	/**
	 * Needs at least four parts: code, integer order number, name and type, with an optional icon
	 * URL fifth. String.split drops trailing empty parts, so an empty icon counts as absent.
	 */
	private AppBean app_parseContent(String content) {
		AppBean app = new AppBean();
		String[] values = content.split(separator2Str);
		app.setCode(values[0]);
		app.setOrderNo(Integer.parseInt(values[1]));
		app.setName(values[2]);
		app.setType(values[3]);
		if (values.length > 4)
			app.setIconUrl(values[4]);
		LogManager.print(app);
		return app;
	}

	/**
	 * Needs at least code, order number (kept as text) and name. Picture URL, time and config
	 * parameters are optional and are read only when enough parts exist.
	 */
	private ActionBean action_parseContent(String content) {
		ActionBean act = new ActionBean();
		String[] values = content.split(separator2Str);
		act.setCode(values[0]);
		act.setOrderNo(values[1]);
		act.setName(values[2]);
		if (values.length > 3)
			act.setPicUrl(values[3]);
		if (values.length > 4)
			act.setTime(values[4]);
		if (values.length > 5)
			act.setConfigParams(values[5]);
		LogManager.print(act);
		return act;
	}

	/**
	 * Logs the terminal out. It resets the login-related Constants, writes IS_Login, POS_Number
	 * and POS_Security_Key to preferences, and empties menus, caches, notifications and WeChat
	 * data. serial_number returns to "0" only in memory. Pending T05 records, currentOrder,
	 * currentType, c14Actions and c41Actions are left as they are.
	 */
	public void clear() {
		Constants.New_Version = "";
		Constants.Update_Url = "";
		Constants.IS_Login = false;
		Constants.POS_Security_Key = "YOUR_POS_SECURITY_KEY";
		Constants.POS_Number = "";
		Constants.Sign = "";
		Constants.Enterprise_Name = "";
		serial_number = "0";
		
		SharedPreferences spres = MyApplication.getInstance()
				.getSharedPreferences("wechatpay",
						Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = spres.edit();
		editor.putBoolean("IS_Login", false);
		editor.putString("POS_Number", "");
		editor.putString("POS_Security_Key", "");
		editor.commit();

		// Clearing in place keeps the list objects already handed out by the getters.
		apps.clear();
		map.clear();
		hasApps = false;
		hasActions = false;
		voucheractions.clear();

		hasEvaluateSubitem = false;
		evaluateAction = null;
		raffleAction = null;

		subitemNo.clear();
		subitemNames.clear();

		notifications.clear();

		wechatBean.setQrCodeUrl("");
		wechatBean.setTotalFans("0");
		wechatRefreshFlag = true;
		
		// Session state held by the payment manager, and the shop, store and POS names shared with
		// it, are reset along with this object.
		WechatPayManager_S.getInstance().clear();
		
		PosInfoConstants.shopId = "";
		PosInfoConstants.shopName = "";
		WechatPayManager_S.getInstance().setMerchantName("");

		PosInfoConstants.storeId = "";
		PosInfoConstants.storeName = "";
		WechatPayManager_S.getInstance().setStoreName("");

		PosInfoConstants.posName = "";
	}
}
