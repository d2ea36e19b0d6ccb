/*
 * Runs the merchant-side payment operations of a terminal through one shared object: each request
 * method opens a socket through WechatPayClient, sends one request, parses the JSON reply and
 * reports the outcome to an Android Handler as a Message. Every reply except the payment
 * notification is checked the same way: an errorCode key means failure; otherwise a stateCode of
 * "00" means success, and any other stateCode is a failure whose text is the server's stateMessage
 * only when stateCode is "exception". Results are kept in fields such as the current order, the
 * totals, the order and refund lists and the print data, which later calls and callers read, so
 * calls have an order: createOrder before a payment request, a payment request before
 * waitForNotify, and a query before code that reads its result. Message.what is 0, 30, 40 or 50 on
 * success depending on the method, 1 with a text obj on a business or parse failure, and -1 with
 * no obj on an IOException.
 */
package com.belvalor.ecode.wechat.pay;

import android.os.Handler;
import android.os.Message;

import com.belvalor.ecode.bean.FansOperateActionBean;
import com.belvalor.ecode.bean.PrinterInfoBean;
import com.belvalor.ecode.bean.WechatPayOrderBean;
import com.belvalor.ecode.bean.WechatPayRefundOrderBean;
import com.belvalor.ecode.net.WechatPayClient;
import com.belvalor.proxy.message.Protocol.Response;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微信支付业务逻辑处理类
 * 
 *
 *	移动终端刷卡操作业务逻辑类,包含业务逻辑的处理。
 *
 */
public class WechatPayManager_S {

	/**
	 * 单例对象
	 */
	private static WechatPayManager_S instance = null;

	/**
	 * 代理对象
	 */
	private WechatPayClient mClient;

	/**
	 * socket
	 */
	private Socket mSocket;

	/**
	 * 所属商户
	 */
	private String merchantName = "";

	/**
	 * 当前所在店铺
	 */
	private String storeName = "";
	
	/**
	 * 商家手机号
	 */
	private String tel = "";

	/**
	 * 订单描述
	 */
	private String orderBody = "";
	
	/**
	 * 获得所属商户
	 */
	public String getMerchantName() {
		// Filled from the shopName key of the reply by a successful getShopInfo; it stays an empty
		// string until then unless the setter is used.
		return merchantName;
	}
	
	/**
	 * 设置所属商户
	 */
	public void setMerchantName(String merchantName) {
		this.merchantName = merchantName;
	}
	
	/**
	 * 获得店铺名称
	 */
	public String getStoreName() {
		// Filled from the storeName key by getShopInfo; empty until that call succeeds or the
		// setter runs.
		return storeName;
	}
	
	/**
	 * 设置店铺名称
	 */
	public void setStoreName(String storeName) {
		this.storeName = storeName;
	}
	
	/**
	 * 获得商家手机
	 */
	public String getTel() {
		// Filled from the tel key by getShopInfo; empty until then.
		return tel;
	}
	
	/**
	 * 设置商家手机
	 */
	public void setTel(String tel) {
		this.tel = tel;
	}

	/**
	 * 订单号
	 */
	private String orderNo = "";

	/**
	 * 支付链接
	 */
	private String payUrl = "www.paysite.example";

	/**
	 * 微信授权码(扫描支付时使用)
	 */
	private String authCode = "";

	/**
	 * 当前操作支付的订单
	 */
	private WechatPayOrderBean currentOrder;
	
	/**
	 * 当前操作退款的订单
	 */
	private WechatPayRefundOrderBean currentRefundOrder;

	/**
	 *  退款金额
	 */
	private int refundFee = 0;

	/**
	 * 微信支付服务配置
	 */
	private boolean isAudit = true;

	/**
	 * 退款笔数
	 */
	private int totalRefundCount = 0;

	/**
	 * 有效支付笔数
	 */
	private int totalCount = 0;

	/**
	 * 退款金额统计
	 */
	private int totalRefundFee= 0;

	/**
	 * 有效支付金额统计
	 */
	private int totalFee = 0;

	/**
	 * 订单列表
	 */
	private ArrayList<WechatPayOrderBean> orders;

	/**
	 * 退款单列表
	 */
	private ArrayList<WechatPayRefundOrderBean> refundOrders;

	/**
	 *  打印列表
	 */
	private ArrayList<PrinterInfoBean> printerInfos;

	/**
	 * Sent as msg.obj whenever a reply carries an errorCode key, whatever value that key holds, so
	 * the server's own code never reaches the handler.
	 */
	private static final String RESPONSE_ERROR_MESSAGE	 = "系统响应异常！";

	private static final String RESPONSE_ERROR_CODE		 = "errorCode";

	/**
	 * Read with getString, so a reply that has neither errorCode nor this key throws JSONException
	 * and is reported as a parse error.
	 */
	private static final String RESPONSE_STATE_CODE		 = "stateCode";

	/**
	 * This is the only stateCode that counts as success, matched as an exact string, so "0" or "
	 * 00" is treated as a failure.
	 */
	private static final String RESPONSE_STATE_SUCCESS	 = "00";

	/**
	 * When stateCode equals this, the server's stateMessage text is passed to the handler instead
	 * of the fixed failure text.
	 */
	private static final String RESPONSE_STATE_FAILED_EXCEP = "exception";

	private static final String RESPONSE_STATE_MESSAGE	 = "stateMessage";

	/**
	 * Fixed text for any non-success stateCode other than exception; it matches EXCEPTION_RUNTIME,
	 * so the handler cannot tell these two cases apart by obj.
	 */
	private static final String RESPONSE_STATE_FAILED_ERROR = "业务处理失敗！";
	
	private static final String RESPONSE_MESSAGE_BODY	 = "messageBody";

	/**
	 * Sent when a reply or one of its fields fails to parse; it goes out with what 1 in most
	 * methods and with -1 in getOrderDetail and waitForNotify.
	 */
	private static final String EXCEPTION_JSON		 = "数据解析错误！";

	private static final String EXCEPTION_RUNTIME	 = "业务处理失敗！";

	/**
	 * Holds its preset value until getPaymentLink succeeds and replaces it with the payUrl from
	 * the reply.
	 */
	public String getPayUrl() {
		return payUrl;
	}

	/**
	 * Sent unchanged with both getPaymentLink and microPay, so it must be set before either call.
	 */
	public String getAuthCode() {
		return authCode;
	}

	public void setAuthCode(String authCode) {
		this.authCode = authCode;
	}

	/**
	 * Copied into each new order by createOrder, so a change made after createOrder does not reach
	 * the current order.
	 */
	public String getOrderBody() {
		return orderBody;
	}

	public void setOrderBody(String orderBody) {
		this.orderBody = orderBody;
	}

	/**
	 * Overwritten with the server's outTradeNo by getPaymentLink and microPay, and read by refund
	 * as the order to refund.
	 */
	public String getOrderNo() {
		return orderNo;
	}

	public void setOrderNo(String orderNo) {
		this.orderNo = orderNo;
	}

	/**
	 * Passed to refund as it is; nothing here checks it against the order's total.
	 */
	public int getRefundFee() {
		return refundFee;
	}

	public void setRefundFee(int refundFee) {
		this.refundFee = refundFee;
	}

	/**
	 * Written by getOrderList, getPrintList and getDealSum; whichever of them ran last decides the
	 * value.
	 */
	public int getTotalCount() {
		return totalCount;
	}

	/**
	 * Written by every successful getDealSum, and by getRefundList only when its reply has
	 * refundTotal.
	 */
	public int getTotalRefundFee() {
		return totalRefundFee;
	}

	/**
	 * Written by every successful getDealSum, and by getRefundList only when its reply has
	 * refundCount.
	 */
	public int getTotalRefundCount() {
		return totalRefundCount;
	}

	public int getTotalFee() {
		return totalFee;
	}

	/**
	 * Starts true and keeps that value until checkRefundType replaces it from the server reply.
	 */
	public boolean isAudit() {
		return isAudit;
	}

	public void setAudit(boolean isAudit) {
		this.isAudit = isAudit;
	}

	/**
	 * Replaced by createOrder, getOrderDetail and dealListByOutTradeNo, and updated in place by
	 * getPaymentLink and microPay, which attach the trade number.
	 */
	public WechatPayOrderBean getCurrentOrder() {
		return currentOrder;
	}

	public void setCurrentOrder(WechatPayOrderBean currentOrder) {
		this.currentOrder = currentOrder;
	}

	/**
	 * Must be set before cancelRefundById, which reads the refund id from it without a null check.
	 */
	public WechatPayRefundOrderBean getCurrentRefundOrder() {
		return currentRefundOrder;
	}

	public void setCurrentRefundOrder(WechatPayRefundOrderBean currentRefundOrder) {
		this.currentRefundOrder = currentRefundOrder;
	}
	
	/**
	 * Must run before getPaymentLink or microPay, which read the fee and body from currentOrder;
	 * the fee is sent as its decimal string, so 150 goes out as "150".
	 */
	public void createOrder(int totalFee){
		currentOrder = new WechatPayOrderBean();
		currentOrder.setTotalFee(totalFee);
		currentOrder.setBody(orderBody);
	}

	/**
	 * Holds the list built by the last successful getOrderList and is null before that;
	 * getPrintList builds its own list and leaves this one untouched.
	 */
	public ArrayList<WechatPayOrderBean> getOrders() {
		return orders;
	}

	public void setOrders(ArrayList<WechatPayOrderBean> orders) {
		this.orders = orders;
	}

	/**
	 * Rebuilt by getRefundList and dealListByOutTradeNo, so the last of them to run decides the
	 * contents.
	 */
	public ArrayList<WechatPayRefundOrderBean> getRefundOrders() {
		return refundOrders;
	}

	public void setPrinterInfos(ArrayList<PrinterInfoBean> printerInfos) {
		this.printerInfos = printerInfos;
	}
	
	/**
	 * Filled by a successful getPrintInfo, which builds a new list each time.
	 */
	public ArrayList<PrinterInfoBean> getPrinterInfos() {
		return printerInfos;
	}

	/**
	 * 私有构造方法
	 */
	private WechatPayManager_S() {
		// The single client made here serves every request method of the shared instance.
		mClient = new WechatPayClient();
	}

	/**
	 * Creates the instance on the first call and returns the same one afterwards, so every caller
	 * shares the order, list and total fields.
	 */
	public static WechatPayManager_S getInstance() {
		if (instance == null) {
			instance = new WechatPayManager_S();
		}
		return instance;
	}
	
	/**
	 * 商家基本信息获取(包括：店铺名称)
	 * @param handler
	 */
	public void getShopInfo(final Handler handler) {
		// A new Message is built for each call, and each outcome below sends it once, or not at
		// all when handler is null.
		Message msg = new Message();
		try {
			// 连接服务器
			mSocket = mClient.startSocket();

			// 发送请求并获得应答
			Response payResponse = mClient.requestShopInfo(mSocket);

			// 解析应答
			JSONObject obj = new JSONObject(payResponse.getMessage());

			// An errorCode key ends the call as a failure before stateCode is even read.
			if (obj.has(RESPONSE_ERROR_CODE)) {
				// 业务处理错误
				msg.what = 1;
				msg.obj = RESPONSE_ERROR_MESSAGE;

				if (handler != null) {
					handler.sendMessage(msg);
				}
			} else {
				// 业务处理状态码
				String stateCode = obj.getString(RESPONSE_STATE_CODE);

				// A missing stateCode key has already thrown JSONException from getString, so here
				// stateCode is a string and only its value decides the branch.
				if (!RESPONSE_STATE_SUCCESS.equals(stateCode)) {
					msg.what = 1;
					// 系统异常描述、业务处理错误描述响应
					if (stateCode.equals(RESPONSE_STATE_FAILED_EXCEP)) {
						msg.obj = obj.getString(RESPONSE_STATE_MESSAGE);
					} else {
						msg.obj = RESPONSE_STATE_FAILED_ERROR;
					}

					if (handler != null) {
						handler.sendMessage(msg);
					}
				} else {
					// messageBody is a JSON document held as a string inside the reply, so it is
					// parsed a second time.
					JSONObject subObj = new JSONObject(
							obj.getString(RESPONSE_MESSAGE_BODY));

					// 保存商家信息
					merchantName = subObj.getString("shopName");
					// The three fields are stored one after another, so if tel is missing the
					// JSONException leaves merchantName and storeName already updated.
					storeName = subObj.getString("storeName");
					tel = subObj.getString("tel");

					// 获取成功
					msg.what = 0;

					if(handler != null) {
						handler.sendMessage(msg);
					}
				}
			}
		} catch (RuntimeException serviceEx) {
			// RuntimeExceptions thrown by the client or during parsing land here and are reported
			// as a business failure with fixed text.
			msg.what = 1;
			msg.obj = EXCEPTION_RUNTIME;

			if (handler != null) {
				handler.sendMessage(msg);
			}
		} catch (IOException sendex) {
			// Connection and send failures send -1 with no obj attached, so the handler must not
			// expect a text for this code.
			msg.what = -1;

			if (handler != null) {
				handler.sendMessage(msg);
			}
		} catch (JSONException jsonex) {
			// Any JSON that does not parse, or a required key that is absent, is reported as what
			// 1 with EXCEPTION_JSON.
			msg.what = 1;
			msg.obj = EXCEPTION_JSON;

			if (handler != null) {
				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * 获得支付链接
	 * @param handler
	 */
	public void getPaymentLink(final Handler handler) {
		Message msg = new Message();
		// The socket opened here stays in mSocket, and waitForNotify later reads the payment
		// notification from it, so another request in between would replace that socket.
		try {
			// 连接服务器，支付请求超时 90 秒
			mSocket = mClient.startSocket(90000);

			// 发送请求并获得应答
			Response unifiedorder = mClient.requestUnifiedorder(
					mSocket, 
					currentOrder.getTotalFee() + "", 
					currentOrder.getBody(), 
					authCode);

			// 解析应答
			JSONObject obj = new JSONObject(unifiedorder.getMessage());

			// An errorCode reply leaves payUrl, orderNo and currentOrder unchanged.
			if (obj.has(RESPONSE_ERROR_CODE)) {
				// 业务处理错误
				msg.what = 1;
				msg.obj = RESPONSE_ERROR_MESSAGE;

				if (handler != null) {
					handler.sendMessage(msg);
				}
			} else {
				// 业务处理状态码
				String stateCode = obj.getString(RESPONSE_STATE_CODE);

				if (!RESPONSE_STATE_SUCCESS.equals(stateCode)) {
					msg.what = 1;
					// 系统异常描述、业务处理错误描述响应
					if (stateCode.equals(RESPONSE_STATE_FAILED_EXCEP)) {
						msg.obj = obj.getString(RESPONSE_STATE_MESSAGE);
					} else {
						msg.obj = RESPONSE_STATE_FAILED_ERROR;
					}

					if (handler != null) {
						handler.sendMessage(msg);
					}
				} else {
					// payUrl is stored before outTradeNo is read, so a reply without outTradeNo
					// leaves a new payUrl next to the old orderNo.
					JSONObject subObj = new JSONObject(
							obj.getString(RESPONSE_MESSAGE_BODY));

					// 获取支付链接
					payUrl = subObj.getString("payUrl");
					
					// 获取订单号
					orderNo = subObj.getString("outTradeNo");
					// The trade number goes both into orderNo, which refund uses, and onto the
					// current order, which waitForNotify compares notifications against.
					currentOrder.setOutTradeNo(orderNo);
					
					// 获取成功
					msg.what = 0;

					if(handler != null) {
						handler.sendMessage(msg);
					}
				}
			}
		} catch (RuntimeException serviceEx) {
			// A null currentOrder, meaning createOrder was not called, raises NullPointerException
			// at the request step and is reported here with EXCEPTION_RUNTIME.
			msg.what = 1;
			msg.obj = EXCEPTION_RUNTIME;
			
			if (handler != null) {
				handler.sendMessage(msg);
			}
		} catch (IOException sendex) {
			msg.what = -1;
			
			if (handler != null) {
				handler.sendMessage(msg);
			}
		} catch (JSONException jsonex) {
			msg.what = 1;
			msg.obj = EXCEPTION_JSON;
			
			if (handler != null) {
				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * 扫码支付
	 * @param handler
	 */
	public void microPay(final Handler handler) {
		// Follows the same flow as getPaymentLink with a different client request, but success
		// here is final for this method: it marks the order paid and sends what 40 without
		// touching payUrl.
		Message msg = new Message();
		try {
			// 连接服务器，支付请求超时 90 秒
			mSocket = mClient.startSocket(90000);

			// 发送请求并获得应答
			Response microPay = mClient.requestMicroPay(
					mSocket, 
					currentOrder.getTotalFee() + "", 
					currentOrder.getBody(), 
					authCode);

			// 解析应答
			JSONObject obj = new JSONObject(microPay.getMessage());

			// An errorCode or failed stateCode leaves currentOrder without a trade number from
			// this call.
			if (obj.has(RESPONSE_ERROR_CODE)) {
				// 业务处理错误
				msg.what = 1;
				msg.obj = RESPONSE_ERROR_MESSAGE;
				
				if (handler != null) {
					handler.sendMessage(msg);
				}
			} else {
				// 业务处理状态码
				String stateCode = obj.getString(RESPONSE_STATE_CODE);

				if (!RESPONSE_STATE_SUCCESS.equals(stateCode)) {
					msg.what = 1;
					// 系统异常描述、业务处理错误描述响应
					if (stateCode.equals(RESPONSE_STATE_FAILED_EXCEP)) {
						msg.obj = obj.getString(RESPONSE_STATE_MESSAGE);
					} else {
						msg.obj = RESPONSE_STATE_FAILED_ERROR;
					}
					
					if (handler != null) {
						handler.sendMessage(msg);
					}
				} else {
					JSONObject subObj = new JSONObject(obj
							.getString(RESPONSE_MESSAGE_BODY));

					// 获取订单号
					orderNo = subObj.getString("outTradeNo");
					currentOrder.setOutTradeNo(orderNo);

					// 获取成功
					currentOrder.setStateName("已支付");
					// 40 marks a completed payment, distinct from the 0 that getPaymentLink sends
					// when a payment link is ready.
					msg.what = 40;
					
					if (handler != null) {
						handler.sendMessage(msg);
					}
				}
			}
		} catch (RuntimeException serviceEx) {
			msg.what = 1;
			msg.obj = EXCEPTION_RUNTIME;
			
			if (handler != null) {
				handler.sendMessage(msg);
			}
		} catch (IOException sendex) {
			msg.what = -1;
			
			if (handler != null) {
				handler.sendMessage(msg);
			}
		} catch (JSONException jsonex) {
			msg.what = 1;
			msg.obj = EXCEPTION_JSON;
			
			if (handler != null) {
				handler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * 获取交易单列表
	 * @param startTime
	 * @param endTime
	 * @param pageSize
	 * @param pageNum
	 * @param handler
	 */
	public void getOrderList(String startTime, String endTime, int pageSize, int pageNum, final Handler handler) {
		// pageNum is handed to requestOrders before pageSize, the reverse of this method's
		// parameter order.
		Message msg = new Message();
		try {
			// 连接服务器
			mSocket = mClient.startSocket();

			// 发送请求并获得应答
			Response orderQuery = mClient.requestOrders(
					mSocket,
					startTime, 
					endTime, 
					pageNum, 
					pageSize);

			// 解析应答
			JSONObject obj = new JSONObject(orderQuery.getMessage());

			if (obj.has(RESPONSE_ERROR_CODE)) {
				// 业务处理错误
				msg.what = 1;
				msg.obj = RESPONSE_ERROR_MESSAGE;
				
				if (handler != null) {
					handler.sendMessage(msg);
				}
			} else {
				// 业务处理状态码
				String stateCode = obj.getString(RESPONSE_STATE_CODE);

				if (!RESPONSE_STATE_SUCCESS.equals(stateCode)) {
					msg.what = 1;
					// 系统异常描述、业务处理错误描述响应
					if (stateCode.equals(RESPONSE_STATE_FAILED_EXCEP)) {
						msg.obj = obj.getString(RESPONSE_STATE_MESSAGE);
					} else {
						msg.obj = RESPONSE_STATE_FAILED_ERROR;
					}
					
					if (handler != null) {
						handler.sendMessage(msg);
					}
				} else {
					JSONObject subObj = new JSONObject(
							obj.getString(RESPONSE_MESSAGE_BODY));

					// A fresh list replaces orders only once the reply passed its status checks,
					// so a failed query keeps the previous list.
					orders = new ArrayList<WechatPayOrderBean>();
					
					// count and dealTotal arrive as strings and go through Integer.valueOf: "12"
					// gives 12, while "12.5" throws NumberFormatException, which is caught as a
					// RuntimeException and reported with EXCEPTION_RUNTIME.
					totalCount = Integer.valueOf(subObj.getString("count"));
					
					totalFee = Integer.valueOf(subObj.getString("dealTotal"));

					// resultList is read as a string and parsed again into an array.
					JSONArray listJson = new JSONArray(
							subObj.getString("resultList"));

					if (!listJson.equals("[]")) {
						// Each entry needs all six keys; one missing key throws JSONException, and
						// the entries parsed so far remain in orders because the list was assigned
						// above.
						for (int i = 0; i < listJson.length(); i++) {
							JSONObject order = listJson.getJSONObject(i);
							WechatPayOrderBean bean = new WechatPayOrderBean();
							// 获取时间
							bean.setTime(order.getString("timeStart"));
							// 获取订单号
							bean.setOutTradeNo(order.getString("outTradeNo"));
							// 获取订单总金额
							bean.setTotalFee(order.getInt("totalFee"));
							// 获取订单状态名称
							bean.setStateName(order.getString("stateName"));
							// 获取订单退款总金额
							bean.setRefundFee(order.getInt("refundFee"));
							// 获取订单内容
							bean.setBody(order.getString("body"));
							 
							orders.add(bean);
						}
					}
					
					// 30 with the list as obj signals a loaded page; the same list is also
					// returned by getOrders.
					msg.what = 30;
					msg.obj = orders;

					if (handler != null) {
						handler.sendMessage(msg);
					}
				}
			}
		} catch (RuntimeException serviceEx) {
			msg.what = 1;
			msg.obj = EXCEPTION_RUNTIME;
			
			if (handler != null) {
				handler.sendMessage(msg);
			}
		} catch (IOException sendex) {
			msg.what = -1;
			
			if (handler != null) {
				handler.sendMessage(msg);
			}
		} catch (JSONException jsonex) {
			msg.what = 1;
			msg.obj = EXCEPTION_JSON;
			
			if (handler != null) {
				handler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * 获取打印订单列表
	 */
	public void getPrintList(String startTime, String endTime, int pageSize, int pageNum, final Handler handler) {
		// Sends the same order query as getOrderList but returns the page in a local list with
		// what 50, leaving orders untouched while still overwriting totalCount and totalFee.
		Message msg = new Message();
		try {
			// 连接服务器
			mSocket = mClient.startSocket();

			// 发送请求并获得应答
			Response orderQuery = mClient.requestOrders(
					mSocket, 
					startTime, 
					endTime, 
					pageNum, 
					pageSize);

			// 解析应答
			JSONObject obj = new JSONObject(orderQuery.getMessage());

			if (obj.has(RESPONSE_ERROR_CODE)) {
				// 业务处理错误
				msg.what = 1;
				msg.obj = RESPONSE_ERROR_MESSAGE;
				
				if (handler != null) {
					handler.sendMessage(msg);
				}
			} else {
				// 业务处理状态码
				String stateCode = obj.getString(RESPONSE_STATE_CODE);

				if (!RESPONSE_STATE_SUCCESS.equals(stateCode)) {
					msg.what = 1;
					// 系统异常描述、业务处理错误描述响应
					if (stateCode.equals(RESPONSE_STATE_FAILED_EXCEP)) {
						msg.obj = obj.getString(RESPONSE_STATE_MESSAGE);
					} else {
						msg.obj = RESPONSE_STATE_FAILED_ERROR;
					}
					
					if (handler != null) {
						handler.sendMessage(msg);
					}
				} else {
					
					JSONObject subObj = new JSONObject(
							obj.getString(RESPONSE_MESSAGE_BODY));

					// This list lives only in the message, so the handler is the sole holder of
					// the parsed page.
					ArrayList<WechatPayOrderBean> list = new ArrayList<WechatPayOrderBean>();
					
					totalCount = Integer.valueOf(subObj.getString("count"));
					
					totalFee = Integer.valueOf(subObj.getString("dealTotal"));

					JSONArray listJson = new JSONArray(
							subObj.getString("resultList"));

					if (!listJson.equals("[]")) {
						for (int i = 0; i < listJson.length(); i++) {
							JSONObject order = listJson.getJSONObject(i);
							WechatPayOrderBean bean = new WechatPayOrderBean();
							// 获取时间
							bean.setTime(order.getString("timeStart"));
							// 获取订单号
							bean.setOutTradeNo(order.getString("outTradeNo"));
							// 获取订单总金额
							bean.setTotalFee(order.getInt("totalFee"));
							// 获取订单状态名称
							bean.setStateName(order.getString("stateName"));
							// 获取订单退款总金额
							bean.setRefundFee(order.getInt("refundFee"));
							// 获取订单内容
							bean.setBody(order.getString("body"));
							 
							list.add(bean);
						}
					}
					
					// 50 distinguishes this page from the 30 that getOrderList sends for the same
					// query.
					msg.what = 50;
					msg.obj = list;

					if (handler != null) {
						handler.sendMessage(msg);
					}
				}
			}
		} catch (RuntimeException serviceEx) {
			msg.what = 1;
			msg.obj = EXCEPTION_RUNTIME;
			
			if (handler != null) {
				handler.sendMessage(msg);
			}
		} catch (IOException sendex) {
			msg.what = -1;
			
			if (handler != null) {
				handler.sendMessage(msg);
			}
		} catch (JSONException jsonex) {
			msg.what = 1;
			msg.obj = EXCEPTION_JSON;
			
			if (handler != null) {
				handler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * 获得订单详情
	 */
	public void getOrderDetail(String outTradeNo, final Handler handler) {
		// Replaces currentOrder with the order named by outTradeNo, so any order begun with
		// createOrder is discarded on success.
		Message msg = new Message();
		try {
			// 连接服务器
			mSocket = mClient.startSocket();

			// 发送请求并获得应答
			Response orderDetail = mClient.requestOrderDetail(
					mSocket, 
					outTradeNo);

			// 解析应答
			JSONObject obj = new JSONObject(orderDetail.getMessage());

			if (obj.has(RESPONSE_ERROR_CODE)) {
				// 业务处理错误
				msg.what = 1;
				msg.obj = RESPONSE_ERROR_MESSAGE;
				
				if (handler != null) {
					handler.sendMessage(msg);
				}
			} else {
				// 业务处理状态码
				String stateCode = obj.getString(RESPONSE_STATE_CODE);

				if (!RESPONSE_STATE_SUCCESS.equals(stateCode)) {
					msg.what = 1;
					// 系统异常描述、业务处理错误描述响应
					if (stateCode.equals(RESPONSE_STATE_FAILED_EXCEP)) {
						msg.obj = obj.getString(RESPONSE_STATE_MESSAGE);
					} else {
						msg.obj = RESPONSE_STATE_FAILED_ERROR;
					}
					
					if (handler != null) {
						handler.sendMessage(msg);
					}
				} else {
					
					// currentOrder is replaced before its fields are read, so a missing key leaves
					// a partly filled order in place.
					JSONObject subObj = new JSONObject(obj.getString("messageBody"));
					 currentOrder = new WechatPayOrderBean();
					 // 获取时间
					 currentOrder.setTime(subObj.getString("timeStart"));
					 // 获取订单号
					 currentOrder.setOutTradeNo(subObj.getString("outTradeNo"));
					 // 获取订单总金额
					 currentOrder.setTotalFee(subObj.getInt("totalFee"));
					// 获取订单状态名称
					 currentOrder.setStateName(subObj.getString("stateName"));
					// 获取订单退款总金额
					 currentOrder.setRefundFee(subObj.getInt("refundFee"));
					// 获取订单内容
					 currentOrder.setBody(subObj.getString("body"));
	        
					// 0 with no obj; the detail is read back through getCurrentOrder.
					msg.what = 0;

					if (handler != null) {
						handler.sendMessage(msg);
					}
				}
			}
		} catch (RuntimeException serviceEx) {
			msg.what = 1;
			msg.obj = EXCEPTION_RUNTIME;
			
			if (handler != null) {
				handler.sendMessage(msg);
			}
		} catch (IOException sendex) {
			msg.what = -1;
			
			if (handler != null) {
				handler.sendMessage(msg);
			}
		} catch (JSONException jsonex) {
			// In this method a parse error sends -1, the code the other methods use for a network
			// failure, with EXCEPTION_JSON attached.
			msg.what = -1;
			msg.obj = EXCEPTION_JSON;
			
			if (handler != null) {
				handler.sendMessage(msg);
			}
		}
	}
	
	public void refund(String userId, String pwd, final Handler handler) {
		// The order and amount come from the orderNo and refundFee fields rather than from
		// parameters, so they must be set, by a payment call or the setters, before this call;
		// userId and pwd go with the request unchanged.
		Message msg = new Message();
		try {
			// 连接服务器
			mSocket = mClient.startSocket();

			// 发送请求并获得应答
			Response refund = mClient.requestRefund(
					mSocket,
					userId,
					pwd,
					orderNo, 
					refundFee);

			// 解析应答
			JSONObject obj = new JSONObject(refund.getMessage());

			// On any failure nothing local changes; the refund result lives only on the server.
			if (obj.has(RESPONSE_ERROR_CODE)) {
				// 业务处理错误
				msg.what = 1;
				msg.obj = RESPONSE_ERROR_MESSAGE;
				
				if (handler != null) {
					handler.sendMessage(msg);
				}
			} else {
				// 业务处理状态码
				String stateCode = obj.getString(RESPONSE_STATE_CODE);

				if (!RESPONSE_STATE_SUCCESS.equals(stateCode)) {
					msg.what = 1;
					// 系统异常描述、业务处理错误描述响应
					if (stateCode.equals(RESPONSE_STATE_FAILED_EXCEP)) {
						msg.obj = obj.getString(RESPONSE_STATE_MESSAGE);
					} else {
						msg.obj = RESPONSE_STATE_FAILED_ERROR;
					}
					
					if (handler != null) {
						handler.sendMessage(msg);
					}
				} else {
					// 退款成功
					msg.what = 0;

					// Success sends 0 with no obj, and no local order, list or total is updated.
					if (handler != null) {
						handler.sendMessage(msg);
					}
				}
			}
		} catch (RuntimeException serviceEx) {
			msg.what = 1;
			msg.obj = EXCEPTION_RUNTIME;
			
			if (handler != null) {
				handler.sendMessage(msg);
			}
		} catch (IOException sendex) {
			msg.what = -1;
			
			if (handler != null) {
				handler.sendMessage(msg);
			}
		} catch (JSONException jsonex) {
			msg.what = 1;
			msg.obj = EXCEPTION_JSON;
			
			if (handler != null) {
				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * 查询退款审核配置
	 * @param handler
	 */
	public void checkRefundType(final Handler handler) {
		// Asks the server whether refunds go through review and keeps the answer in isAudit.
		Message msg = new Message();
		try {
			// 连接服务器
			mSocket = mClient.startSocket();

			// 发送请求并获得应答
			Response config = mClient.requestConfig(mSocket);
			
			// 解析应答
			JSONObject obj = new JSONObject(config.getMessage());

			if (obj.has(RESPONSE_ERROR_CODE)) {
				// 业务处理错误
				msg.what = 1;
				msg.obj = RESPONSE_ERROR_MESSAGE;
				
				if (handler != null) {
					handler.sendMessage(msg);
				}
			} else {
				// 业务处理状态码
				String stateCode = obj.getString(RESPONSE_STATE_CODE);

				if (!RESPONSE_STATE_SUCCESS.equals(stateCode)) {
					msg.what = 1;
					// 系统异常描述、业务处理错误描述响应
					if (stateCode.equals(RESPONSE_STATE_FAILED_EXCEP)) {
						msg.obj = obj.getString(RESPONSE_STATE_MESSAGE);
					} else {
						msg.obj = RESPONSE_STATE_FAILED_ERROR;
					}
					
					if (handler != null) {
						handler.sendMessage(msg);
					}
				} else {
					// 获取成功
					JSONObject subObj = new JSONObject(
							obj.getString(RESPONSE_MESSAGE_BODY));
					
					// Boolean.valueOf gives true only for "true" in any letter case; any other
					// text, such as "1" or "yes", gives false.
					isAudit = Boolean.valueOf(
							subObj.getString("isAudit"));
					
					// 30 with no obj; the result is read through isAudit.
					msg.what = 30;

					if (handler != null) {
						handler.sendMessage(msg);
					}
				}
			}
		} catch (RuntimeException serviceEx) {
			msg.what = 1;
			msg.obj = EXCEPTION_RUNTIME;
			
			if (handler != null) {
				handler.sendMessage(msg);
			}
		} catch (IOException sendex) {
			msg.what = -1;
			
			if (handler != null) {
				handler.sendMessage(msg);
			}
		} catch (JSONException jsonex) {
			msg.what = 1;
			msg.obj = EXCEPTION_JSON;
			
			if (handler != null) {
				handler.sendMessage(msg);
			}
		}
	}
	
	public void cancelRefundById(final Handler handler,String account,String pwd){
		// currentRefundOrder must be set first; if it is null the NullPointerException is reported
		// with EXCEPTION_RUNTIME.
		Message msg=new Message();
		try {
			// 连接服务器
			mSocket =mClient.startSocket();
			// 发送请求并获得应答
			Response response=mClient.requestCancelRefund(mSocket, currentRefundOrder.getRefundId(),account,pwd);
			JSONObject obj = new JSONObject(response.getMessage());
			if (obj.has(RESPONSE_ERROR_CODE)) {
				// 业务处理错误
				msg.what = 1;
				msg.obj = RESPONSE_ERROR_MESSAGE;
				
				if (handler != null) {
					handler.sendMessage(msg);
				}
			} else {
				// 业务处理状态码
				String stateCode = obj.getString(RESPONSE_STATE_CODE);

				if (!RESPONSE_STATE_SUCCESS.equals(stateCode)) {
					msg.what = 1;
					// 系统异常描述、业务处理错误描述响应
					if (stateCode.equals(RESPONSE_STATE_FAILED_EXCEP)) {
						msg.obj = obj.getString(RESPONSE_STATE_MESSAGE);
					} else {
						msg.obj = RESPONSE_STATE_FAILED_ERROR;
					}
					
					if (handler != null) {
						handler.sendMessage(msg);
					}
				} else {	
					// 撤销成功
					msg.what = 0;
					// The success message carries orders, the list from the last getOrderList,
					// which this call does not refresh and which is null if no list was loaded.
					msg.obj = orders;

					if (handler != null) {
						handler.sendMessage(msg);
					}
				}
			
		}
		} catch (RuntimeException serviceEx) {
			msg.what = 1;
			msg.obj = EXCEPTION_RUNTIME;
			
			if (handler != null) {
				handler.sendMessage(msg);
			}
		} catch (IOException sendex) {
			msg.what = -1;
			
			if (handler != null) {
				handler.sendMessage(msg);
			}
		} catch (JSONException jsonex) {
			msg.what = 1;
			msg.obj = EXCEPTION_JSON;
			
			if (handler != null) {
				handler.sendMessage(msg);
			}
		}
		
	}
	
	public void getRefundList(String startDate, String endDate, final Handler handler){
		// Loads the refunds between startDate and endDate into refundOrders and may update the two
		// refund totals.
		Message msg=new Message();
		try {
			// 连接服务器
			mSocket =mClient.startSocket();

			// 发送请求并获得应答
			Response payResponse = mClient.requestRefundList(mSocket, startDate, endDate);

			// 解析应答
			
			refundOrders = new ArrayList<WechatPayRefundOrderBean>();
			// refundOrders was emptied just above, so from here any failure leaves it empty rather
			// than holding the previous results.
			JSONObject obj = new JSONObject(payResponse.getMessage());

			if (obj.has(RESPONSE_ERROR_CODE)) {
				// 业务处理错误
				msg.what = 1;
				msg.obj = RESPONSE_ERROR_MESSAGE;

				if (handler != null) {
					handler.sendMessage(msg);
				}
			} else {
				// 业务处理状态码
				String stateCode = obj.getString(RESPONSE_STATE_CODE);

				if (!RESPONSE_STATE_SUCCESS.equals(stateCode)) {
					msg.what = 1;
					// 系统异常描述、业务处理错误描述响应
					if (stateCode.equals(RESPONSE_STATE_FAILED_EXCEP)) {
						msg.obj = obj.getString(RESPONSE_STATE_MESSAGE);
					} else {
						msg.obj = RESPONSE_STATE_FAILED_ERROR;
					}
					
					if (handler != null) {
						handler.sendMessage(msg);
					}
				} else {
					
					JSONObject subObj = new JSONObject(
							obj.getString(RESPONSE_MESSAGE_BODY));
					
					// Both totals are optional in the reply; when a key is absent the value left
					// by an earlier getRefundList or getDealSum stays.
					if (subObj.has("refundCount")) {
						totalRefundCount = subObj.getInt("refundCount");
					}
					
					if (subObj.has("refundTotal")) {
						totalRefundFee = subObj.getInt("refundTotal");
					}
					
					JSONArray listJson = new JSONArray(
							subObj.getString("resultList"));
					
					if (!listJson.equals("[]")) {
						// Each entry needs all ten keys; one missing key throws JSONException and
						// leaves the entries parsed so far in refundOrders.
						for (int i = 0; i < listJson.length(); i++) {
							JSONObject refundJson = listJson.getJSONObject(i);
							WechatPayRefundOrderBean bean = new WechatPayRefundOrderBean();
							bean.setRefundApplyTime(refundJson.getString("refundApplyTime"));
							bean.setOutRefundNo(refundJson.getString("outRefundNo"));
							bean.setRefundId(refundJson.getString("refundId"));
							bean.setOutTradeNo(refundJson.getString("outTradeNo"));
							bean.setTotalFee(refundJson.getInt("totalFee"));
							bean.setRefundState(refundJson.getString("refundStatus"));
							bean.setRefundFee(refundJson.getInt("refundFee"));
							bean.setOpUserId(refundJson.getString("opUserId"));
							bean.setStoreName(refundJson.getString("storeName"));
							bean.setRefundStateDisplay(refundJson.getString("refundStateDisplay"));
							refundOrders.add(bean);
						}
					}
			
					// 30 with the refund list as obj; getRefundOrders returns the same list.
					msg.what = 30;
					msg.obj = refundOrders;

					if (handler != null) {
						handler.sendMessage(msg);
					}
				}
			}
		} catch (RuntimeException serviceEx) {
			msg.what = 1;
			msg.obj = EXCEPTION_RUNTIME;
			
			if (handler != null) {
				handler.sendMessage(msg);
			}
		} catch (IOException sendex) {
			msg.what = -1;
			
			if (handler != null) {
				handler.sendMessage(msg);
			}
		} catch (JSONException jsonex) {
			msg.what = 1;
			msg.obj = EXCEPTION_JSON;
			
			if (handler != null) {
				handler.sendMessage(msg);
			}
		}
	}
	
	public void dealListByOutTradeNo(String outTradeNo, final Handler handler) {
		// Loads one transaction with its refunds: the transaction becomes currentOrder and its
		// refunds replace refundOrders, overwriting what getRefundList left there.
		Message msg = new Message();
		try {
			// 连接服务器
			mSocket = mClient.startSocket();

			// 发送请求并获得应答
			Response payResponse = mClient.dealListByOutTradeNo(mSocket, outTradeNo);

			// 解析应答
			JSONObject obj = new JSONObject(payResponse.getMessage());

			if (obj.has(RESPONSE_ERROR_CODE)) {
				// 业务处理错误
				msg.what = 1;
				msg.obj = RESPONSE_ERROR_MESSAGE;

				if (handler != null) {
					handler.sendMessage(msg);
				}
			} else {
				// 业务处理状态码
				String stateCode = obj.getString(RESPONSE_STATE_CODE);

				if (!RESPONSE_STATE_SUCCESS.equals(stateCode)) {
					msg.what = 1;
					// 系统异常描述、业务处理错误描述响应
					if (stateCode.equals(RESPONSE_STATE_FAILED_EXCEP)) {
						msg.obj = obj.getString(RESPONSE_STATE_MESSAGE);
					} else {
						msg.obj = RESPONSE_STATE_FAILED_ERROR;
					}

					if (handler != null) {
						handler.sendMessage(msg);
					}
				} else {
					
					JSONObject subObj = new JSONObject(obj.getString(RESPONSE_MESSAGE_BODY));
					
					// transaction is a nested object read directly, while refundDtoList below is
					// read as a string and parsed again.
					JSONObject objJson = subObj.getJSONObject("transaction");
					currentOrder = new WechatPayOrderBean();
					currentOrder.setOutTradeNo(objJson.getString("outTradeNo"));
					currentOrder.setTotalFee(objJson.getInt("totalFee"));
					currentOrder.setRefundFee(objJson.getInt("refundFee"));
					currentOrder.setTime(objJson.getString("timeStart"));
					currentOrder.setStateName(objJson.getString("stateName"));
					currentOrder.setBody(objJson.getString("body"));
					// refundOrders is replaced only after all transaction fields parse, so a bad
					// transaction leaves the old list in place but a partly filled currentOrder.
					refundOrders = new ArrayList<WechatPayRefundOrderBean>();
					JSONArray listJson = new JSONArray(
							subObj.getString("refundDtoList"));
					
					if (!listJson.equals("[]")) {
						for (int i = 0; i < listJson.length(); i++) {
							
							JSONObject  refundJson = listJson.getJSONObject(i);
							
							WechatPayRefundOrderBean bean = new WechatPayRefundOrderBean();
							bean.setRefundApplyTime(refundJson.getString("refundApplyTime"));
							bean.setOutRefundNo(refundJson.getString("outRefundNo"));
							bean.setRefundId(refundJson.getString("refundId"));
							bean.setOutTradeNo(refundJson.getString("outTradeNo"));
							bean.setTotalFee(refundJson.getInt("totalFee"));
							bean.setRefundState(refundJson.getString("refundStatus"));
							bean.setRefundFee(refundJson.getInt("refundFee"));
							bean.setOpUserId(refundJson.getString("opUserId"));
							bean.setStoreName(refundJson.getString("storeName"));
							bean.setRefundStateDisplay(refundJson.getString("refundStateDisplay"));
							refundOrders.add(bean);
						}
					}
					
					// 30 with the refund list as obj; the transaction itself is read through
					// getCurrentOrder.
					msg.what = 30;
					msg.obj = refundOrders;
					
					if (handler != null) {
						handler.sendMessage(msg);
					}
				}
			}
		} catch (RuntimeException serviceEx) {
			msg.what = 1;
			msg.obj = EXCEPTION_RUNTIME;

			if (handler != null) {
				handler.sendMessage(msg);
			}
		} catch (IOException sendex) {
			msg.what = -1;

			if (handler != null) {
				handler.sendMessage(msg);
			}
		} catch (JSONException jsonex) {
			msg.what = 1;
			msg.obj = EXCEPTION_JSON;

			if (handler != null) {
				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * 获得微信打印模板数据
	 * @param outTradeNo 
	 * @param handler
	 */
	public void getPrintInfo(String outTradeNo, final Handler handler) {
		// Fetches the print template fields for one trade number and keeps them in printerInfos.
		Message msg = new Message();
		try {
			// 连接服务器
			mSocket = mClient.startSocket();

			// 发送请求并获得应答
			Response payResponse = mClient.requestPrintJson(mSocket, outTradeNo);

			// 解析应答
			JSONObject obj = new JSONObject(payResponse.getMessage());

			if (obj.has(RESPONSE_ERROR_CODE)) {
				// 业务处理错误
				msg.what = 1;
				msg.obj = RESPONSE_ERROR_MESSAGE;

				if (handler != null) {
					handler.sendMessage(msg);
				}
			} else {
				// 业务处理状态码
				String stateCode = obj.getString(RESPONSE_STATE_CODE);

				if (!RESPONSE_STATE_SUCCESS.equals(stateCode)) {
					msg.what = 1;
					// 系统异常描述、业务处理错误描述响应
					if (stateCode.equals(RESPONSE_STATE_FAILED_EXCEP)) {
						msg.obj = obj.getString(RESPONSE_STATE_MESSAGE);
					} else {
						msg.obj = RESPONSE_STATE_FAILED_ERROR;
					}

					if (handler != null) {
						handler.sendMessage(msg);
					}
				} else {
					// 获取成功
					JSONObject subObj = new JSONObject(
							obj.getString(RESPONSE_MESSAGE_BODY));

					// A new list is made only on success, so a failure before this point keeps the
					// previous print data.
					printerInfos = new ArrayList<PrinterInfoBean>();
					
					JSONArray contentJson = new JSONArray(subObj.getString("content"));

					// Entries are kept in reply order; sortNo and position are stored but nothing
					// here reorders them.
					for (int i = 0; i < contentJson.length(); i++) {
						JSONObject info = contentJson.getJSONObject(i);

						PrinterInfoBean bean = new PrinterInfoBean();

						bean.setFieldName(info.getString("fieldName"));
						bean.setFieldValue(info.getString("fieldValue"));
						bean.setPosition(info.getString("position"));
						// sortNo is read as an int and stored as its decimal text, so 3 becomes
						// "3".
						bean.setSortNo(String.valueOf(info.getInt("sortNo")));

						printerInfos.add(bean);
					}


					msg.what = 0;
					// obj carries the template data, the list getPrinterInfos returns.
					msg.obj = printerInfos;

					if (handler != null) {
						handler.sendMessage(msg);
					}
				}
			}
		} catch (RuntimeException serviceEx) {
			msg.what = 1;
			msg.obj = EXCEPTION_RUNTIME;

			if (handler != null) {
				handler.sendMessage(msg);
			}
		} catch (IOException sendex) {
			msg.what = -1;

			if (handler != null) {
				handler.sendMessage(msg);
			}
		} catch (JSONException jsonex) {
			msg.what = 1;
			msg.obj = EXCEPTION_JSON;

			if (handler != null) {
				handler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * 获得交易概要
	 */
	public void getDealSum(String startDate, String endDate, final Handler handler) {
		// Replaces all four totals from one reply; the list queries write some of the same fields,
		// so whichever call ran last decides what the getters return.
		Message msg = new Message();
		try {
			// 连接服务器
			mSocket = mClient.startSocket();

			// 发送请求并获得应答
			Response dealSum = mClient.requestDealSum(mSocket, startDate, endDate);

			// 解析应答
			JSONObject obj = new JSONObject(dealSum.getMessage());

			if (obj.has(RESPONSE_ERROR_CODE)) {
				// 业务处理错误
				msg.what = 1;
				msg.obj = RESPONSE_ERROR_MESSAGE;

				if (handler != null) {
					handler.sendMessage(msg);
				}
			} else {
				// 业务处理状态码
				String stateCode = obj.getString(RESPONSE_STATE_CODE);
				
				if (!RESPONSE_STATE_SUCCESS.equals(stateCode)) {
					msg.what = 1;
					// 系统异常描述、业务处理错误描述响应
					if (stateCode.equals(RESPONSE_STATE_FAILED_EXCEP)) {
						msg.obj = obj.getString(RESPONSE_STATE_MESSAGE);
					} else {
						msg.obj = RESPONSE_STATE_FAILED_ERROR;
					}

					if (handler != null) {
						handler.sendMessage(msg);
					}
				} else {
					// 获取成功
					JSONObject subObj = new JSONObject(obj.getString(RESPONSE_MESSAGE_BODY));

					// 总交易笔数
					totalCount = subObj.getInt("dealCount");

					// 总交易金额
					totalFee = subObj.getInt("dealTotal");

					// 总退款金额
					totalRefundFee = subObj.getInt("refundTotal");

					// 总退款笔数
					totalRefundCount = subObj.getInt("refundCount");
					
					// 30 with no obj; the totals are read through their getters, and a missing key
					// throws JSONException after the totals before it are already replaced.
					msg.what = 30;

					if (handler != null) {
						handler.sendMessage(msg);
					}
				}
			}
		} catch (RuntimeException serviceEx) {
			msg.what = 1;
			msg.obj = EXCEPTION_RUNTIME;

			if (handler != null) {
				handler.sendMessage(msg);
			}
		} catch (IOException sendex) {
			msg.what = -1;

			if (handler != null) {
				handler.sendMessage(msg);
			}
		} catch (JSONException jsonex) {
			msg.what = 1;
			msg.obj = EXCEPTION_JSON;

			if (handler != null) {
				handler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * 关注有礼
	 */
	public void queryFansOperatePaiAction(final int type, final Handler handler) {
		// Fetches code content and texts and returns them in a FansOperateActionBean; type is only
		// copied into the bean, and the request itself takes no parameter.
		Message msg = new Message();
		try {
			// 连接服务器
			mSocket = mClient.startSocket();

			// 发送请求并获得应答
			Response codeResponse = mClient.requestCodeByLiveCoupon(mSocket);

			// 解析应答
			JSONObject obj = new JSONObject(codeResponse.getMessage());

			if (obj.has(RESPONSE_ERROR_CODE)) {
				// 业务处理错误
				msg.what = 1;
				msg.obj = RESPONSE_ERROR_MESSAGE;

				if (handler != null) {
					handler.sendMessage(msg);
				}
			} else {
				// 业务处理状态码
				String stateCode = obj.getString(RESPONSE_STATE_CODE);

				if (!RESPONSE_STATE_SUCCESS.equals(stateCode)) {
					msg.what = 1;
					// 系统异常描述、业务处理错误描述响应
					if (stateCode.equals(RESPONSE_STATE_FAILED_EXCEP)) {
						msg.obj = obj.getString(RESPONSE_STATE_MESSAGE);
					} else {
						msg.obj = RESPONSE_STATE_FAILED_ERROR;
					}

					if (handler != null) {
						handler.sendMessage(msg);
					}
				} else {
					
					// 获取成功
					JSONObject subObj = new JSONObject(
							obj.getString(RESPONSE_MESSAGE_BODY));

					// urlContent becomes the code data and content becomes the description; the
					// bean goes out as obj with what 0.
					FansOperateActionBean action = new FansOperateActionBean();
					action.setType(type);
					action.setCodeData(subObj.getString("urlContent"));
					action.setTitle(subObj.getString("title"));
					action.setDescription(subObj.getString("content"));
					
					msg.what = 0;
					msg.obj = action;

					if (handler != null) {
						handler.sendMessage(msg);
					}
				}
			}
		} catch (RuntimeException serviceEx) {
			msg.what = 1;
			msg.obj = EXCEPTION_RUNTIME;

			if (handler != null) {
				handler.sendMessage(msg);
			}
		} catch (IOException sendex) {
			msg.what = -1;

			if (handler != null) {
				handler.sendMessage(msg);
			}
		} catch (JSONException jsonex) {
			msg.what = 1;
			msg.obj = EXCEPTION_JSON;

			if (handler != null) {
				handler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * 关注抽奖
	 */
	public void queryFansOperateRaffleAction(final int type, final Handler handler) {
		// Works exactly like queryFansOperatePaiAction except for the client request it sends.
		Message msg = new Message();
		try {
			// 连接服务器
			mSocket = mClient.startSocket();

			// 发送请求并获得应答
			Response codeResponse = mClient.requestCodeByFerriswheel(mSocket);

			// 解析应答
			JSONObject obj = new JSONObject(codeResponse.getMessage());

			if (obj.has(RESPONSE_ERROR_CODE)) {
				// 业务处理错误
				msg.what = 1;
				msg.obj = RESPONSE_ERROR_MESSAGE;

				if (handler != null) {
					handler.sendMessage(msg);
				}
			} else {
				// 业务处理状态码
				String stateCode = obj.getString(RESPONSE_STATE_CODE);

				if (!RESPONSE_STATE_SUCCESS.equals(stateCode)) {
					msg.what = 1;
					// 系统异常描述、业务处理错误描述响应
					if (stateCode.equals(RESPONSE_STATE_FAILED_EXCEP)) {
						msg.obj = obj.getString(RESPONSE_STATE_MESSAGE);
					} else {
						msg.obj = RESPONSE_STATE_FAILED_ERROR;
					}

					if (handler != null) {
						handler.sendMessage(msg);
					}
				} else {
					
					// 获取成功
					JSONObject subObj = new JSONObject(
							obj.getString(RESPONSE_MESSAGE_BODY));

					FansOperateActionBean action = new FansOperateActionBean();
					action.setType(type);
					action.setCodeData(subObj.getString("urlContent"));
					action.setTitle(subObj.getString("title"));
					action.setDescription(subObj.getString("content"));
					
					msg.what = 0;
					msg.obj = action;

					if (handler != null) {
						handler.sendMessage(msg);
					}
				}
			}
		} catch (RuntimeException serviceEx) {
			msg.what = 1;
			msg.obj = EXCEPTION_RUNTIME;

			if (handler != null) {
				handler.sendMessage(msg);
			}
		} catch (IOException sendex) {
			msg.what = -1;

			if (handler != null) {
				handler.sendMessage(msg);
			}
		} catch (JSONException jsonex) {
			msg.what = 1;
			msg.obj = EXCEPTION_JSON;

			if (handler != null) {
				handler.sendMessage(msg);
			}
		}
	}

	public void clear() {
	}

	/**
	 *  等待通知
	 * @param handler
	 */
	public void waitForNotify(final Handler handler) {
		// Opens no socket: it reads from the one left in mSocket by the previous request, normally
		// getPaymentLink, so it must follow that call with no other request in between.
		Message msg = new Message();
		try {
			// No errorCode or stateCode check is made here; outTradeNo and state are read directly
			// from the notification.
			Response notify = mClient.waitForNotify(mSocket);

			// 获得支付状态通知
			JSONObject obj = new JSONObject(notify.getMessage());

			// 用订单号过滤通知
			if (currentOrder!= null
					&& !currentOrder.getOutTradeNo().equals(
							obj.getString("outTradeNo"))) {
				// A notification for another trade number ends the call with no message sent,
				// while a null currentOrder lets every notification through.
				return;
			}

			// "1" in state, compared without case, means paid and sends 30; any other value sends
			// 1 with a fixed failure text.
			if ("1".equalsIgnoreCase(obj.getString("state"))) {
				// 支付成功
				msg.what = 30;
			} else {
				// 支付失败
				msg.what = 1;
				msg.obj = "支付失败！";
			}

			if (handler != null) {
				handler.sendMessage(msg);
			}
		} catch (RuntimeException serviceEx) {
			msg.what = 1;
			msg.obj = EXCEPTION_RUNTIME;

			if (handler != null) {
				handler.sendMessage(msg);
			}
		} catch (IOException sendex) {
			msg.what = -1;

			if (handler != null) {
				handler.sendMessage(msg);
			}
		} catch (JSONException jsonex) {
			// A parse error sends -1 here, as in getOrderDetail, with EXCEPTION_JSON attached.
			msg.what = -1;
			msg.obj = EXCEPTION_JSON;

			if (handler != null) {
				handler.sendMessage(msg);
			}
		}
	}
}
