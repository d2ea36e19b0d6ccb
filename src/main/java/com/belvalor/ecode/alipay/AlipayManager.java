/*
 * Runs payment, order-query, refund, configuration and receipt requests through one AliPayClient
 * and reports each outcome to a caller-supplied Android Handler, from a single instance created on
 * first use. Each Handler-based method opens a socket through the client, stores it in mSocket and
 * sends one request. It then parses the JSON reply, sets Message.what (and sometimes Message.obj)
 * and sends the message; with a null Handler nothing is sent and results stay only in fields.
 * Replies are checked in a fixed order: an errorCode key first, then stateCode against "00", and
 * only then the messageBody payload. Parsed results go into shared fields such as currentOrder,
 * orderNo, orders, refundOrders and printerInfos, so getters and later calls read what earlier
 * calls wrote, and waitForNotify reads from whatever socket the previous request left in mSocket.
 */
package com.belvalor.ecode.alipay;

import android.os.Handler;
import android.os.Message;

import com.belvalor.ecode.alipay.bean.AlipayOrderBean;
import com.belvalor.ecode.alipay.bean.AlipayRefundOrderBean;
import com.belvalor.ecode.bean.PrinterInfoBean;
import com.belvalor.proxy.message.Protocol.Response;
import com.belvalor.util.JsonUtils;
import com.belvalor.util.LogManager;
import com.belvalor.util.Utils;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State lives in this one instance across transactions and stays until a later request or setter
 * overwrites it.
 */
public class AlipayManager {
    /**
     * Created on the first getInstance call and returned unchanged by every call after that.
     */
    private static AlipayManager instance = null;
    // 默认订单金额
    private double orderAmount = 0.00;
    // 支付出错信息
    private static final String RESPONSE_STATE_FAILED_ERROR = "业务处理失敗！";
    // 订单主题
    private String orderSubject = "";
    // 订单号，应该由中间件返回
    private String orderNo = "";
    // 二维码支付Url
    private String payUrl = "www.paygate.example";
    // 条码支付码
    private String authCode = "";
    
    /**
     * Order being paid or viewed. createOrder, getOrderDetail and dealListByOutTradeNo each
     * replace it with a new bean. getPaymentLink and microPay dereference it, so a null value
     * there ends in their RuntimeException branch.
     */
    private AlipayOrderBean currentOrder;
    /**
     * Set and read only through its accessors; no request method in this class fills it.
     */
    private AlipayRefundOrderBean currentRefundOrder;

    // 退款金额
    private double refundFee = 0.00;

    /**
     * Socket from the most recent request. Each request method overwrites it, and waitForNotify
     * reads from it without opening its own, so the payment call must be the last request made
     * before waiting.
     */
    private Socket mSocket;
    
    // 是否需要审核
    private boolean isAudit = false;

    // 响应字段及状态常量
    private static final String RESPONSE_STATE_CODE = "stateCode";
    /**
     * stateCode must equal this exactly for messageBody to be parsed; any other value is reported
     * as a failure with what = 1.
     */
    private static final String RESPONSE_STATE_SUCCESS = "00";
    /**
     * Only for this stateCode is the server's own stateMessage passed on as msg.obj; every other
     * failing code gets the fixed failure text.
     */
    private static final String RESPONSE_STATE_FAILED_EXCEP = "exception";
    private static final String RESPONSE_STATE_MESSAGE = "stateMessage";
    /**
     * Most methods read the payload as a string and parse it again, which works whether the server
     * sends a nested object or a string that holds JSON.
     */
    private static final String RESPONSE_MESSAGE_BODY = "messageBody";

    /**
     * The mere presence of this key marks a reply as failed. Its value is never read; getOrderSum
     * logs the separate errorMsg key instead.
     */
    private static final String RESPONSE_ERROR_CODE = "errorCode";
    private static final String RESPONSE_ERROR_MESSAGE = "系统响应异常！";
    /**
     * Created once in the private constructor and used by every request method for the life of the
     * instance.
     */
    private AliPayClient mClient;
    
    // 异常信息
    private static final String EXCEPTION_NETERROR = "网络异常";
    private static final String EXCEPTION_RUNTIME = "业务处理失敗！";
    private static final String EXCEPTION_JSON = "数据解析错误！";
    private static final String EXCEPTION_UNKNOWN = "未知错误";

    // 退款总笔数
    private int totalRefundCount = 0;
    // 交易总笔数
    private int totalCount = 0;
    // 退款总金额
    private double totalRefundFee = 0.00;
    // 交易总金额
    private double totalFee = 0.00;
    /**
     * Replaced with a new list by each successful getOrderList, or through setOrders; null until
     * then.
     */
    private ArrayList<AlipayOrderBean> orders;
    /**
     * Replaced by getRefundList at its very start, and by dealListByOutTradeNo after the trade
     * record has been parsed.
     */
    private ArrayList<AlipayRefundOrderBean> refundOrders;
    /**
     * Filled by a successful getPrintInfo, one bean per entry of the content array, or set
     * directly through setPrinterInfos.
     */
    private ArrayList<PrinterInfoBean> printerInfos;
    

    /**
     * Private so that instances can only come from getInstance.
     */
    private AlipayManager() {
        this.mClient = new AliPayClient();
    }

    /**
     * Returns the initial field value until a successful getPaymentLink stores the payUrl from the
     * server.
     */
    public String getPayUrl() {
        return payUrl;
    }

    public String getAuthCode() {
        return authCode;
    }

    /**
     * Must be set before microPay, which sends this code along with the amount and subject.
     */
    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public double getOrderAmount() {
        return orderAmount;
    }

    public void setOrderAmount(double orderAmount) {
        this.orderAmount = orderAmount;
    }

    public String getOrderSubject() {
        return orderSubject;
    }

    public void setOrderSubject(String orderSubject) {
        this.orderSubject = orderSubject;
    }

    public String getOrderNo() {
        return orderNo;
    }

    /**
     * refund sends this value, not currentOrder's outTradeNo. Set it here, or complete
     * getPaymentLink or microPay, before calling refund.
     */
    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public double getRefundFee() {
        return refundFee;
    }

    /**
     * Amount that refund sends; set it before calling refund.
     */
    public void setRefundFee(double refundFee) {
        this.refundFee = refundFee;
    }

    /**
     * Holds dealCount from the last successful getOrderList or getPrintList, and 0 before either
     * has succeeded.
     */
    public int getTotalCount() {
        return totalCount;
    }

    /**
     * Holds refundTotal from the last getRefundList whose reply contained that key; the value is
     * passed through float on the way in.
     */
    public double getTotalRefundFee() {
        return totalRefundFee;
    }

    public int getTotalRefundCount() {
        return totalRefundCount;
    }


    /**
     * Holds dealTotal from the last successful getOrderList or getPrintList. getPrintList passes
     * it through float first.
     */
    public double getTotalFee() {
        return totalFee;
    }

    /**
     * false until checkRefundType succeeds or setAudit is called.
     */
    public boolean isAudit() {
		return isAudit;
	}

	public void setAudit(boolean isAudit) {
		this.isAudit = isAudit;
	}

	public AlipayOrderBean getCurrentOrder() {
        return currentOrder;
    }

    public void setCurrentOrder(AlipayOrderBean currentOrder) {
        this.currentOrder = currentOrder;
    }

    public AlipayRefundOrderBean getCurrentRefundOrder() {
        return currentRefundOrder;
    }

    public void setCurrentRefundOrder(AlipayRefundOrderBean currentRefundOrder) {
        this.currentRefundOrder = currentRefundOrder;
    }

    /**
     * Starts a fresh order for the next payment call and drops any previous currentOrder together
     * with its outTradeNo. The subject is left at the bean's own value; if that is empty,
     * getPaymentLink or microPay fills in a default.
     */
    public void createOrder(double totalFee) {
        currentOrder = new AlipayOrderBean();
        currentOrder.setTotalFee(totalFee);
    }

    /**
     * Same as the one-argument form but also sets the subject. Passing "" still lets the payment
     * calls fill in their default subject.
     */
    public void createOrder(double totalFee, String subject) {
        currentOrder = new AlipayOrderBean();
        currentOrder.setTotalFee(totalFee);
        currentOrder.setSubject(subject);
    }

    public ArrayList<AlipayOrderBean> getOrders() {
        return orders;
    }

    public void setOrders(ArrayList<AlipayOrderBean> orders) {
        this.orders = orders;
    }

    public ArrayList<AlipayRefundOrderBean> getRefundOrders() {
        return refundOrders;
    }
    
    public void setPrinterInfos(ArrayList<PrinterInfoBean> printerInfos) {
		this.printerInfos = printerInfos;
	}
	
	public ArrayList<PrinterInfoBean> getPrinterInfos() {
		return printerInfos;
	}

    /**
     * Creates the instance on the first call; later calls return that same object.
     */
    public static AlipayManager getInstance() {
        if (instance == null) {
            instance = new AlipayManager();
        }
        return instance;
    }

    /**
     * 获取二维码支付链接
     *
     * @param handler Handler信息
     */
    public void getPaymentLink(final Handler handler) {
        // Blocks while it requests a QR payment link for currentOrder, so call createOrder first.
        // It passes 90000 to startSocket, whereas the query methods use the no-argument form.
        // Success stores payUrl and orderNo and sends what = 0. A server-side failure sends what =
        // 1 with a message, and an IOException sends what = -1.
        Message msg = new Message();
        try {
            // The socket is kept so waitForNotify can later read the pushed result from it. It is
            // opened before currentOrder is touched, so with a null currentOrder a socket is still
            // opened before the call fails with what = 1.
            mSocket = mClient.startSocket(90000);
            // An empty subject is replaced before the request, so the server gets a non-empty
            // subject.
            if (currentOrder.getSubject().equals("")) {
                currentOrder.setSubject("二维码支付");
            }
            // The amount is sent as String.valueOf of a double, so 12.5 goes out as "12.5" and 10
            // as "10.0".
            Response unifiedorder = mClient.requestUnifiedorder(mSocket, String.valueOf(currentOrder.getTotalFee()),
            		currentOrder.getSubject());
            // A reply that is not valid JSON throws JSONException here and is reported as what = 1
            // with the parse-error text.
            JSONObject obj = new JSONObject(unifiedorder.getMessage());
            if (obj.has(AlipayManager.RESPONSE_ERROR_CODE)) {
                msg.what = 1;
                msg.obj = AlipayManager.RESPONSE_ERROR_MESSAGE;
                if (handler != null) {
                    handler.sendMessage(msg);
                }
            } else {
                // getString throws if stateCode is missing, which also lands in the JSONException
                // branch. When it succeeds the result is non-null, so the comparisons below cannot
                // fail on null.
                String stateCode = obj.getString(AlipayManager.RESPONSE_STATE_CODE);
                if (!AlipayManager.RESPONSE_STATE_SUCCESS.equals(stateCode)) {
                    msg.what = 1;
                    if (stateCode.equals(AlipayManager.RESPONSE_STATE_FAILED_EXCEP)) {
                        msg.obj = obj.getString(AlipayManager.RESPONSE_STATE_MESSAGE);
                    } else {
                        msg.obj = AlipayManager.RESPONSE_STATE_FAILED_ERROR;
                    }
                    if (handler != null) {
                        handler.sendMessage(msg);
                    }
                } else {
                    JSONObject subObj = new JSONObject(obj.getString(AlipayManager.RESPONSE_MESSAGE_BODY));
                    // Both payUrl and outTradeNo must be present. If outTradeNo is missing, payUrl
                    // has already been overwritten when the JSONException branch runs. orderNo is
                    // kept for refund and copied into currentOrder so that waitForNotify can match
                    // the pushed result.
                    payUrl = subObj.getString("payUrl");
                    orderNo = subObj.getString("outTradeNo");
                    currentOrder.setOutTradeNo(orderNo);
                    msg.what = 0;
                    if (handler != null) {
                        handler.sendMessage(msg);
                    }
                }
            }
        } catch (RuntimeException e) {
            // This branch covers, among other cases, a null currentOrder or a null subject
            // reaching equals.
            msg.what = 1;
            msg.obj = AlipayManager.EXCEPTION_RUNTIME;
            if (handler != null) {
                handler.sendMessage(msg);
            }
        } catch (IOException e) {
            // Of the branches that send what = -1, only this one attaches the network-error text;
            // the others send -1 with a null obj.
            msg.what = -1;
            msg.obj = AlipayManager.EXCEPTION_NETERROR;
            if (handler != null) {
                handler.sendMessage(msg);
            }
        } catch (JSONException e) {
            msg.what = 1;
            msg.obj = AlipayManager.EXCEPTION_JSON;
            if (handler != null) {
                handler.sendMessage(msg);
            }
        }
    }

	/**
     * 刷卡支付
     *
     * @param handler Handler信息
     */
    public void microPay(final Handler handler) {
        // Runs a barcode payment with the same reply handling as getPaymentLink, but it sends
        // authCode and reports success as what = 40. No pay URL is involved. Set authCode and
        // create the order before calling it.
        Message msg = new Message();
        try {
            mSocket = mClient.startSocket(90000);
            if (currentOrder.getSubject().equals("")) {
                currentOrder.setSubject("条码支付");
            }
            Response microPay = mClient.requestMicroPay(mSocket, String.valueOf(currentOrder.getTotalFee()),
            		currentOrder.getSubject(), authCode);
            JSONObject obj = new JSONObject(microPay.getMessage());
            if (obj.has(AlipayManager.RESPONSE_ERROR_CODE)) {
                msg.what = 1;
                msg.obj = AlipayManager.RESPONSE_ERROR_MESSAGE;
                if (handler != null) {
                    handler.sendMessage(msg);
                }
            } else {
                String stateCode = obj.getString(AlipayManager.RESPONSE_STATE_CODE);
                if (!AlipayManager.RESPONSE_STATE_SUCCESS.equals(stateCode)) {
                    msg.what = 1;
                    if (stateCode.equals(AlipayManager.RESPONSE_STATE_FAILED_EXCEP)) {
                        msg.obj = obj.getString(AlipayManager.RESPONSE_STATE_MESSAGE);
                    } else {
                        msg.obj = AlipayManager.RESPONSE_STATE_FAILED_ERROR;
                    }
                    if (handler != null) {
                        handler.sendMessage(msg);
                    }
                } else {
                    JSONObject subObj = new JSONObject(obj.getString(AlipayManager.RESPONSE_MESSAGE_BODY));
                    // orderNo is overwritten here just as in getPaymentLink, so a later refund
                    // targets this trade unless setOrderNo changes it.
                    orderNo = subObj.getString("outTradeNo");
                    currentOrder.setOutTradeNo(orderNo);
                    // buyerLogonId is optional in the reply; when it is absent, the bean keeps
                    // whatever value it already had.
                    if (subObj.has("buyerLogonId")) {
                    	currentOrder.setBuyerLogonId(subObj.getString("buyerLogonId"));
					}
                    // 40 lets a Handler tell this success apart from the 0 that getPaymentLink
                    // sends.
                    msg.what = 40;
                    if (handler != null) {
                        handler.sendMessage(msg);
                    }
                }
            }
        } catch (RuntimeException e) {
            msg.what = 1;
            msg.obj = AlipayManager.EXCEPTION_RUNTIME;
            if (handler != null) {
                handler.sendMessage(msg);
            }
        } catch (IOException e) {
            msg.what = -1;
            if (handler != null) {
                handler.sendMessage(msg);
            }
        } catch (JSONException e) {
            msg.what = 1;
            msg.obj = AlipayManager.EXCEPTION_JSON;
            if (handler != null) {
                handler.sendMessage(msg);
            }
        }
    }
    

    /**
     * Blocks while it queries one page of trades between startTime and endTime. The client call
     * takes pageNum before pageSize, the reverse of this method's parameter order. Success
     * replaces orders, updates totalCount and totalFee, and sends what = 30 with that same list as
     * msg.obj.
     */
    public void getOrderList(String startTime, String endTime, int pageSize, int pageNum, final Handler handler) {
        // 查询交易列表
        Message msg = new Message();
        try {
            mSocket = mClient.startSocket();
            Response orderQuery = mClient.requestOrders(mSocket,
            		startTime,endTime,
            		pageNum,pageSize);
            JSONObject obj = new JSONObject(orderQuery.getMessage());
            // The raw reply is logged only after it has parsed as JSON, but before any status
            // check, so failed replies are logged as well.
            LogManager.log_D("交易列表", orderQuery.getMessage());
            if (obj.has(AlipayManager.RESPONSE_ERROR_CODE)) {
                msg.what = 1;
                msg.obj = AlipayManager.RESPONSE_ERROR_MESSAGE;
                if (handler != null) {
                    handler.sendMessage(msg);
                }
            } else {
                String stateCode = obj.getString(AlipayManager.RESPONSE_STATE_CODE);
                if (!AlipayManager.RESPONSE_STATE_SUCCESS.equals(stateCode)) {
                    msg.what = 1;
                    if (stateCode.equals(AlipayManager.RESPONSE_STATE_FAILED_EXCEP)) {
                        msg.obj = obj.getString(AlipayManager.RESPONSE_STATE_MESSAGE);
                    } else {
                        msg.obj = AlipayManager.RESPONSE_STATE_FAILED_ERROR;
                    }
                    if (handler != null) {
                        handler.sendMessage(msg);
                    }
                } else {
                    JSONObject subObj = new JSONObject(obj.getString(AlipayManager.RESPONSE_MESSAGE_BODY));
                    // A new list is created rather than the old one cleared, so a list already
                    // handed to a Handler is left unchanged by this call.
                    orders = new ArrayList<AlipayOrderBean>();
                    // dealCount is read with getInt, which throws JSONException when the key is
                    // absent; the other two values go through JsonUtils.
                    totalCount = subObj.getInt("dealCount");
                    totalFee = JsonUtils.getDouble(subObj, "dealTotal");
                    JSONArray listJson = new JSONArray(JsonUtils.getString(subObj, "resultList"));
                    if (!listJson.equals("[]")) {
                        // An empty resultList produces an empty orders list, because the loop runs
                        // zero times.
                        for (int i = 0; i < listJson.length(); i++) {
                            JSONObject order = listJson.getJSONObject(i);
                            AlipayOrderBean bean = new AlipayOrderBean();
                            // The same ten fields are copied in getPrintList as well, so a new
                            // order field has to be added in both places.
                            bean.setTotalFee(JsonUtils.getDouble(order, "totalFee"));
                            bean.setChargeFee(JsonUtils.getDouble(order, "chargeFee"));
                            bean.setRefundFee(JsonUtils.getDouble(order, "refundFee"));
                            bean.setGmtPayment(JsonUtils.getString(order, "gmtPayment"));
                            bean.setGmtCreate(JsonUtils.getString(order, "gmtCreate"));
                            bean.setOutTradeNo(JsonUtils.getString(order, "outTradeNo"));
                            bean.setTradeStatus(JsonUtils.getString(order, "tradeStatus"));
                            bean.setTradeStatusName(JsonUtils.getString(order, "tradeStatusName"));
                            bean.setSubject(JsonUtils.getString(order, "subject"));
                            bean.setBuyerEmail(JsonUtils.getString(order, "buyerEmail"));
                            orders.add(bean);
                        }
                    }
                    // 30 is also sent by getRefundList and dealListByOutTradeNo, so a Handler
                    // shared among them has to tell results apart by the element type of msg.obj.
                    msg.what = 30;
                    msg.obj = orders;
                    if (handler != null) {
                        handler.sendMessage(msg);
                    }
                }
            }
        } catch (RuntimeException e) {
            msg.what = 1;
            msg.obj = AlipayManager.EXCEPTION_RUNTIME;
            if (handler != null) {
                handler.sendMessage(msg);
            }
        } catch (IOException e) {
            msg.what = -1;
            if (handler != null) {
                handler.sendMessage(msg);
            }
        } catch (JSONException e) {
            msg.what = 1;
            msg.obj = AlipayManager.EXCEPTION_JSON;
            if (handler != null) {
                handler.sendMessage(msg);
            }
        } catch (Exception e) {
            // Among the Handler-based methods only this one has a catch-all branch; any other
            // checked exception is reported with the unknown-error text.
            msg.what = 1;
            msg.obj = AlipayManager.EXCEPTION_UNKNOWN;
            if (handler != null) {
                handler.sendMessage(msg);
            }
        }
	}
    
    /**
     * 为打印获取订单列表
     *
     * @param startTime 开始时间
     * @param endTime   结束时间
     * @param pageSize  每页数量
     * @param pageNum   页数
     * @param handler   Handler信息
     */
    public void getPrintList(String startTime, String endTime, int pageSize, int pageNum, final Handler handler) {
        // 查询交易列表
        Message msg = new Message();
        // Sends the same request as getOrderList, but the page is delivered only through msg.obj
        // with what = 50 and is not stored in orders. totalCount and totalFee are still
        // overwritten. dealCount, dealTotal and resultList are read with strict getters, so any
        // missing key reports the parse error.
        try {
            mSocket = mClient.startSocket();
            Response orderQuery = mClient.requestOrders(mSocket,
            		startTime,endTime,
            		pageNum,pageSize);
            JSONObject obj = new JSONObject(orderQuery.getMessage());
            if (obj.has(AlipayManager.RESPONSE_ERROR_CODE)) {
                msg.what = 1;
                msg.obj = AlipayManager.RESPONSE_ERROR_MESSAGE;
                if (handler != null) {
                    handler.sendMessage(msg);
                }
            } else {
                String stateCode = obj.getString(AlipayManager.RESPONSE_STATE_CODE);
                if (!AlipayManager.RESPONSE_STATE_SUCCESS.equals(stateCode)) {
                    msg.what = 1;
                    if (stateCode.equals(AlipayManager.RESPONSE_STATE_FAILED_EXCEP)) {
                        msg.obj = obj.getString(AlipayManager.RESPONSE_STATE_MESSAGE);
                    } else {
                        msg.obj = AlipayManager.RESPONSE_STATE_FAILED_ERROR;
                    }
                    if (handler != null) {
                        handler.sendMessage(msg);
                    }
                } else {
                    JSONObject subObj = new JSONObject(obj.getString(AlipayManager.RESPONSE_MESSAGE_BODY));
                    ArrayList<AlipayOrderBean> list = new ArrayList<AlipayOrderBean>();
                    totalCount = subObj.getInt("dealCount");
                    // The value passes through float, so a dealTotal of 0.1 is stored as
                    // 0.10000000149011612.
                    totalFee = (float) subObj.getDouble("dealTotal");
                    JSONArray listJson = new JSONArray(subObj.getString("resultList"));
                    if (!listJson.equals("[]")) {
                        for (int i = 0; i < listJson.length(); i++) {
                            JSONObject order = listJson.getJSONObject(i);
                            AlipayOrderBean bean = new AlipayOrderBean();
                            bean.setTotalFee(JsonUtils.getDouble(order, "totalFee"));
                            bean.setChargeFee(JsonUtils.getDouble(order, "chargeFee"));
                            bean.setRefundFee(JsonUtils.getDouble(order, "refundFee"));
                            bean.setGmtPayment(JsonUtils.getString(order, "gmtPayment"));
                            bean.setGmtCreate(JsonUtils.getString(order, "gmtCreate"));
                            bean.setOutTradeNo(JsonUtils.getString(order, "outTradeNo"));
                            bean.setTradeStatus(JsonUtils.getString(order, "tradeStatus"));
                            bean.setTradeStatusName(JsonUtils.getString(order, "tradeStatusName"));
                            bean.setSubject(JsonUtils.getString(order, "subject"));
                            bean.setBuyerEmail(JsonUtils.getString(order, "buyerEmail"));
                            list.add(bean);
                        }
                    }
                    // 50 keeps print-list results apart from the 30 that getOrderList sends.
                    msg.what = 50;
                    msg.obj = list;
                    if (handler != null) {
                        handler.sendMessage(msg);
                    }
                }
            }
        } catch (RuntimeException e) {
            msg.what = 1;
            msg.obj = AlipayManager.EXCEPTION_RUNTIME;
            if (handler != null) {
                handler.sendMessage(msg);
            }
        } catch (IOException e) {
            msg.what = -1;
            if (handler != null) {
                handler.sendMessage(msg);
            }
        } catch (JSONException e) {
            msg.what = 1;
            msg.obj = AlipayManager.EXCEPTION_JSON;
            if (handler != null) {
                handler.sendMessage(msg);
            }
        }
    }


    /**
     * 获取订单详情
     *
     * @param outTradeNo 商户订单号
     * @param handler    Handler信息
     */
    public void getOrderDetail(String outTradeNo, final Handler handler) {
        // Fetches one trade by outTradeNo and replaces currentOrder with it, discarding any order
        // being paid. Success sends what = 0, and the data is left in currentOrder rather than in
        // msg.obj.
        Message msg = new Message();
        try {
            mSocket = mClient.startSocket();
            Response orderDetail = mClient.requestOrderDetail(mSocket, outTradeNo);
            JSONObject obj = new JSONObject(orderDetail.getMessage());
            
            if (obj.has(AlipayManager.RESPONSE_ERROR_CODE)) {
                msg.what = 1;
                msg.obj = AlipayManager.RESPONSE_ERROR_MESSAGE;
                if (handler != null) {
                    handler.sendMessage(msg);
                }
            } else {
                String stateCode = obj.getString(AlipayManager.RESPONSE_STATE_CODE);
                if (!AlipayManager.RESPONSE_STATE_SUCCESS.equals(stateCode)) {
                    msg.what = 1;
                    if (stateCode.equals(AlipayManager.RESPONSE_STATE_FAILED_EXCEP)) {
                        msg.obj = obj.getString(AlipayManager.RESPONSE_STATE_MESSAGE);
                    } else {
                        msg.obj = AlipayManager.RESPONSE_STATE_FAILED_ERROR;
                    }
                    if (handler != null) {
                        handler.sendMessage(msg);
                    }
                } else {
                    JSONObject subObj = new JSONObject(obj.getString(AlipayManager.RESPONSE_MESSAGE_BODY));
                    // currentOrder is replaced before any field is read, so a missing key leaves a
                    // partly filled bean behind when the JSONException branch runs.
                    currentOrder = new AlipayOrderBean();
                    // totalFee is narrowed through float, so 19.99 becomes 19.989999771118164,
                    // while refundFee keeps full double precision.
                    currentOrder.setTotalFee((float) subObj.getDouble("totalFee"));
                    currentOrder.setRefundFee(subObj.getDouble("refundFee"));
                    currentOrder.setChargeFee(JsonUtils.getDouble(subObj, "chargeFee"));
                    currentOrder.setGmtPayment(subObj.getString("gmtPayment"));
                    currentOrder.setGmtCreate(subObj.getString("gmtCreate"));
                    currentOrder.setOutTradeNo(subObj.getString("outTradeNo"));
                    currentOrder.setTradeStatus(subObj.getString("tradeStatus"));
                    currentOrder.setTradeStatusName(subObj.getString("tradeStatusName"));
                    currentOrder.setSubject(subObj.getString("subject"));
                    currentOrder.setBuyerEmail(subObj.getString("buyerEmail"));
                    msg.what = 0;
                    if (handler != null) {
                        handler.sendMessage(msg);
                    }
                }
            }
        } catch (RuntimeException e) {
            msg.what = 1;
            msg.obj = AlipayManager.EXCEPTION_RUNTIME;
            if (handler != null) {
                handler.sendMessage(msg);
            }
        } catch (IOException e) {
            msg.what = -1;
            if (handler != null) {
                handler.sendMessage(msg);
            }
        } catch (JSONException e) {
            // A parse failure here sends what = -1, the same code as a network failure, whereas
            // the other methods use 1 for it.
            msg.what = -1;
            msg.obj = AlipayManager.EXCEPTION_JSON;
            if (handler != null) {
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * 退款
     *
     * @param handler Handler信息
     */
    public void refund(String userId, String pwd, final Handler handler) {
        // Sends a refund of refundFee against orderNo, with the given userId and pwd; both fields
        // must be set beforehand through the setters or a successful payment call. Success sends
        // what = 0 and, if currentOrder exists, records the server's refundStatusName on it.
        Message msg = new Message();
        try {
            mSocket = mClient.startSocket();
            Response refund = mClient.requestRefund(mSocket, userId, pwd, orderNo, refundFee);
            // The raw reply is logged before it is parsed, so replies that are not JSON are logged
            // too.
            LogManager.log_D("退款申请", refund.getMessage());
            JSONObject obj = new JSONObject(refund.getMessage());
            if (obj.has(AlipayManager.RESPONSE_ERROR_CODE)) {
                msg.what = 1;
                msg.obj = AlipayManager.RESPONSE_ERROR_MESSAGE;
                if (handler != null) {
                    handler.sendMessage(msg);
                }
            } else {
                String stateCode = obj.getString(AlipayManager.RESPONSE_STATE_CODE);
                if (!AlipayManager.RESPONSE_STATE_SUCCESS.equals(stateCode)) {
                    msg.what = 1;
                    if (stateCode.equals(AlipayManager.RESPONSE_STATE_FAILED_EXCEP)) {
                        msg.obj = obj.getString(AlipayManager.RESPONSE_STATE_MESSAGE);
                    } else {
                        msg.obj = AlipayManager.RESPONSE_STATE_FAILED_ERROR;
                    }
                    if (handler != null) {
                        handler.sendMessage(msg);
                    }
                } else {
                    // getJSONObject needs messageBody to be a nested object. A string that holds
                    // JSON, which the other methods accept, throws JSONException here.
                    JSONObject objMsg = obj.getJSONObject(AlipayManager.RESPONSE_MESSAGE_BODY);
                    // currentOrder may be null when orderNo was set directly; in that case only
                    // the Handler message reports success.
                    if (currentOrder != null) {
                        currentOrder.setRefundStatusName(JsonUtils.getString(objMsg, "refundStatusName"));
                    }
                    msg.what = 0;
                    if (handler != null) {
                        handler.sendMessage(msg);
                    }
                }
            }
        } catch (RuntimeException e) {
            msg.what = 1;
            msg.obj = AlipayManager.EXCEPTION_RUNTIME;
            if (handler != null) {
                handler.sendMessage(msg);
            }
        } catch (IOException e) {
            msg.what = -1;
            if (handler != null) {
                handler.sendMessage(msg);
            }
        } catch (JSONException e) {
            msg.what = 1;
            msg.obj = AlipayManager.EXCEPTION_JSON;
            if (handler != null) {
                handler.sendMessage(msg);
            }
        }
    }


    /**
     * 获取配置信息，判断退款是否需要审核
     *
     * @param handler Handler信息
     */
    public void checkRefundType(final Handler handler) {
        // Reads server configuration to decide whether refunds need review. Success stores isAudit
        // and sends what = 2, a code no other method in this class sends.
        Message msg = new Message();
        try {
            mSocket = mClient.startSocket();
            Response config = mClient.requestConfig(mSocket);
            JSONObject obj = new JSONObject(config.getMessage());
            if (obj.has(AlipayManager.RESPONSE_ERROR_CODE)) {
                msg.what = 1;
                msg.obj = AlipayManager.RESPONSE_ERROR_MESSAGE;
                if (handler != null) {
                    handler.sendMessage(msg);
                }
            } else {
                String stateCode = obj.getString(AlipayManager.RESPONSE_STATE_CODE);
                if (!AlipayManager.RESPONSE_STATE_SUCCESS.equals(stateCode)) {
                    msg.what = 1;
                    if (stateCode.equals(AlipayManager.RESPONSE_STATE_FAILED_EXCEP)) {
                        msg.obj = obj.getString(AlipayManager.RESPONSE_STATE_MESSAGE);
                    } else {
                        msg.obj = AlipayManager.RESPONSE_STATE_FAILED_ERROR;
                    }
                    if (handler != null) {
                        handler.sendMessage(msg);
                    }
                } else {
                    JSONObject subObj = new JSONObject(obj.getString(AlipayManager.RESPONSE_MESSAGE_BODY));
                    // Boolean.valueOf returns true only for "true" in any letter case, so a value
                    // such as "1" or "yes" leaves isAudit false.
                    isAudit = Boolean.valueOf(subObj.getString("isAudit"));
                    msg.what = 2;
                    if (handler != null) {
                        handler.sendMessage(msg);
                    }
                }
            }
        } catch (RuntimeException e) {
            msg.what = 1;
            msg.obj = AlipayManager.EXCEPTION_RUNTIME;
            if (handler != null) {
                handler.sendMessage(msg);
            }
        } catch (IOException e) {
            msg.what = -1;
            if (handler != null) {
                handler.sendMessage(msg);
            }
        } catch (JSONException e) {
            msg.what = 1;
            msg.obj = AlipayManager.EXCEPTION_JSON;
            if (handler != null) {
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * 退款查询
     *
     * @param startDate 开始时间
     * @param endDate   结束时间
     * @param handler   Handler信息
     */
    public void getRefundList(String startDate, String endDate, final Handler handler) {
        // Queries refunds between startDate and endDate. Success updates the refund totals and
        // sends what = 30 with refundOrders as msg.obj.
        Message msg = new Message();
        try {
            // refundOrders is reset before the socket opens, so after any failure it holds an
            // empty list rather than the previous result.
            refundOrders = new ArrayList<AlipayRefundOrderBean>();
            mSocket = mClient.startSocket();
            Response refundList = mClient.requestRefundList(mSocket, startDate, endDate);
            JSONObject obj = new JSONObject(refundList.getMessage());
            if (obj.has(AlipayManager.RESPONSE_ERROR_CODE)) {
                msg.what = 1;
                msg.obj = AlipayManager.RESPONSE_ERROR_MESSAGE;
                if (handler != null) {
                    handler.sendMessage(msg);
                }
            } else {
                String stateCode = obj.getString(AlipayManager.RESPONSE_STATE_CODE);
                if (!AlipayManager.RESPONSE_STATE_SUCCESS.equals(stateCode)) {
                    msg.what = 1;
                    if (stateCode.equals(AlipayManager.RESPONSE_STATE_FAILED_EXCEP)) {
                        msg.obj = obj.getString(AlipayManager.RESPONSE_STATE_MESSAGE);
                    } else {
                        msg.obj = AlipayManager.RESPONSE_STATE_FAILED_ERROR;
                    }
                    if (handler != null) {
                        handler.sendMessage(msg);
                    }
                } else {
                    JSONObject subObj = new JSONObject(obj.getString(AlipayManager.RESPONSE_MESSAGE_BODY));
                    // Both totals are optional; when a key is missing, the previous
                    // totalRefundCount or totalRefundFee stays in place.
                    if (subObj.has("refundCount")) {
                        totalRefundCount = subObj.getInt("refundCount");
                    }
                    if (subObj.has("refundTotal")) {
                        totalRefundFee = (float) subObj.getDouble("refundTotal");
                    }
                    JSONArray listJson = new JSONArray(JsonUtils.getString(subObj, "resultList"));
                    if (!listJson.equals("[]")) {
                        // Every field here goes through JsonUtils, whereas dealListByOutTradeNo
                        // reads most of the same fields with strict getters.
                        for (int i = 0; i < listJson.length(); i++) {
                            JSONObject objBean = listJson.getJSONObject(i);
                            AlipayRefundOrderBean bean = new AlipayRefundOrderBean();
                            bean.setGmtPayment(JsonUtils.getString(objBean, "gmtPayment"));
                            bean.setCreateTime(JsonUtils.getString(objBean, "createTime"));
                            bean.setChargeFee(JsonUtils.getDouble(objBean, "chargeFee"));
                            bean.setRefundFee(JsonUtils.getDouble(objBean, "refundFee"));
                            bean.setTotalFee(JsonUtils.getDouble(objBean, "totalFee"));
                            bean.setBuyerLogonId(JsonUtils.getString(objBean, "buyerLogonId"));
                            bean.setStoreName(JsonUtils.getString(objBean, "storeName"));
                            bean.setDeviceInfo(JsonUtils.getString(objBean, "deviceInfo"));
                            bean.setResultCode(JsonUtils.getString(objBean, "resultCode"));
                            bean.setRefundStatusName(JsonUtils.getString(objBean, "refundStatusName"));
                            bean.setRefundReason(JsonUtils.getString(objBean, "refundReason"));
                            bean.setGmtRefundPay(JsonUtils.getString(objBean, "gmtRefundPay"));
                            bean.setRefundId(JsonUtils.getString(objBean, "refundId"));
                            bean.setOutTradeNo(JsonUtils.getString(objBean, "outTradeNo"));
                            refundOrders.add(bean);
                        }
                    }
                    msg.what = 30;
                    msg.obj = refundOrders;
                    if (handler != null) {
                        handler.sendMessage(msg);
                    }
                }
            }
        } catch (RuntimeException e) {
            msg.what = 1;
            msg.obj = AlipayManager.EXCEPTION_RUNTIME;
            if (handler != null) {
                handler.sendMessage(msg);
            }
        } catch (IOException e) {
        	msg.what = -1;
            if (handler != null) {
                handler.sendMessage(msg);
            }
        } catch (JSONException e) {
            msg.what = 1;
            msg.obj = AlipayManager.EXCEPTION_JSON;
            if (handler != null) {
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * 根据流水号获取流水记录
     *
     * @param outTradeNo 流水号
     * @param handler    Handler信息
     */
    public void dealListByOutTradeNo(String outTradeNo, final Handler handler) {
        // Fetches one trade and its refunds by outTradeNo. The alipayTrade object replaces
        // currentOrder and the alipayRefundList array replaces refundOrders, then what = 30 is
        // sent with refundOrders.
        Message msg = new Message();
        try {
            mSocket = mClient.startSocket();
            Response dealList = mClient.dealListByOutTradeNo(mSocket, outTradeNo);
            JSONObject obj = new JSONObject(dealList.getMessage());
            if (obj.has(AlipayManager.RESPONSE_ERROR_CODE)) {
                msg.what = 1;
                msg.obj = AlipayManager.RESPONSE_ERROR_MESSAGE;
                if (handler != null) {
                    handler.sendMessage(msg);
                }
            } else {
                String stateCode = obj.getString(AlipayManager.RESPONSE_STATE_CODE);
                if (!AlipayManager.RESPONSE_STATE_SUCCESS.equals(stateCode)) {
                    msg.what = 1;
                    if (stateCode.equals(AlipayManager.RESPONSE_STATE_FAILED_EXCEP)) {
                        msg.obj = obj.getString(AlipayManager.RESPONSE_STATE_MESSAGE);
                    } else {
                        msg.obj = AlipayManager.RESPONSE_STATE_FAILED_ERROR;
                    }
                    if (handler != null) {
                        handler.sendMessage(msg);
                    }
                } else {
                    JSONObject subObj = new JSONObject(obj.getString(AlipayManager.RESPONSE_MESSAGE_BODY));
                    // alipayTrade must be a nested JSON object; otherwise getJSONObject throws and
                    // the parse-error message is sent.
                    JSONObject objJson = subObj.getJSONObject("alipayTrade");
                    // currentOrder is replaced before refundOrders. A parse failure in the refund
                    // list therefore leaves the new currentOrder in place alongside the old
                    // refundOrders.
                    currentOrder = new AlipayOrderBean();
                    currentOrder.setGmtCreate(JsonUtils.getString(objJson, "gmtCreate"));
                    currentOrder.setChargeFee(JsonUtils.getDouble(objJson, "chargeFee"));
                    currentOrder.setTotalFee(objJson.getDouble("totalFee"));
                    currentOrder.setRefundFee(objJson.getDouble("refundFee"));
                    currentOrder.setGmtPayment(objJson.getString("gmtPayment"));
                    currentOrder.setOutTradeNo(objJson.getString("outTradeNo"));
                    currentOrder.setTradeStatus(objJson.getString("tradeStatus"));
                    currentOrder.setTradeStatusName(objJson.getString("tradeStatusName"));
                    currentOrder.setSubject(objJson.getString("subject"));
                    currentOrder.setBuyerEmail(objJson.getString("buyerEmail"));


                    refundOrders = new ArrayList<AlipayRefundOrderBean>();
                    // alipayRefundList is required. It is read with getString and parsed again, so
                    // it may arrive either as an array or as a string holding one.
                    JSONArray listJson = new JSONArray(subObj.getString("alipayRefundList"));
                    if (!listJson.equals("[]")) {
                        for (int i = 0; i < listJson.length(); i++) {
                            JSONObject refundObj = listJson.getJSONObject(i);
                            AlipayRefundOrderBean bean = new AlipayRefundOrderBean();
                            bean.setChargeFee(JsonUtils.getDouble(refundObj, "chargeFee"));
                            // Most refund fields use strict getters, so one missing key in any
                            // element aborts the whole list with the parse error.
                            bean.setRefundFee(refundObj.getDouble("refundFee"));
                            bean.setTotalFee(refundObj.getDouble("totalFee"));
                            bean.setBuyerLogonId(refundObj.getString("buyerLogonId"));
                            bean.setStoreName(refundObj.getString("storeName"));
                            bean.setDeviceInfo(refundObj.getString("deviceInfo"));
                            bean.setResultCode(refundObj.getString("resultCode"));
                            bean.setRefundStatusName(refundObj.getString("refundStatusName"));
                            bean.setRefundReason(refundObj.getString("refundReason"));
                            bean.setGmtRefundPay(refundObj.getString("gmtRefundPay"));
                            bean.setGmtPayment(JsonUtils.getString(refundObj, "gmtPayment"));
                            bean.setCreateTime(JsonUtils.getString(refundObj, "createTime"));
                            bean.setRefundId(refundObj.getString("refundId"));
                            bean.setOutTradeNo(refundObj.getString("outTradeNo"));
                            refundOrders.add(bean);
                        }
                    }
                    msg.what = 30;
                    msg.obj = refundOrders;
                    if (handler != null) {
                        handler.sendMessage(msg);
                    }
                }
            }
        } catch (RuntimeException e) {
            msg.what = 1;
            msg.obj = AlipayManager.EXCEPTION_RUNTIME;
            if (handler != null) {
                handler.sendMessage(msg);
            }
        } catch (IOException e) {
        	msg.what = -1;
            if (handler != null) {
                handler.sendMessage(msg);
            }
        } catch (JSONException e) {
            msg.what = 1;
            msg.obj = AlipayManager.EXCEPTION_JSON;
            if (handler != null) {
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * 获取打印信息
     *
     * @param outTradeNo 商户订单号
     * @param handler    Handler信息
     */
    public void getPrintInfo(String outTradeNo, final Handler handler) {
        // Fetches receipt lines for outTradeNo into printerInfos and sends what = 0; callers then
        // read the lines through getPrinterInfos. It tests for success first and handles failure
        // in the else branch, with the same outcomes as the other methods.
        Message msg = new Message();
        try {
            mSocket = mClient.startSocket();
            Response print = mClient.requestPrintJson(mSocket, outTradeNo);
            JSONObject obj = new JSONObject(print.getMessage());
            LogManager.log_D("获取打印信息", print.getMessage());
            if (obj.has(AlipayManager.RESPONSE_ERROR_CODE)) {
                msg.what = 1;
                msg.obj = AlipayManager.RESPONSE_ERROR_MESSAGE;
                if (handler != null) {
                    handler.sendMessage(msg);
                }
            } else {
                String stateCode = obj.getString(AlipayManager.RESPONSE_STATE_CODE);
                if (AlipayManager.RESPONSE_STATE_SUCCESS.equals(stateCode)) {
                	JSONObject subObj = new JSONObject(obj.getString(AlipayManager.RESPONSE_MESSAGE_BODY));
                    // printerInfos is replaced only after messageBody has parsed, so a failure
                    // before this point keeps the previous lines.
                    printerInfos = new ArrayList<PrinterInfoBean>();
                    JSONArray contentJson = new JSONArray(subObj.getString("content"));
                    for (int i = 0; i < contentJson.length(); i++) {
                        JSONObject info = contentJson.getJSONObject(i);
                        PrinterInfoBean bean = new PrinterInfoBean();
                        bean.setFieldName(info.getString("fieldName"));
                        bean.setFieldValue(info.getString("fieldValue"));
                        bean.setPosition(info.getString("position"));
                        // sortNo is read as an int and turned back into text, so 3 is stored as
                        // "3"; a value that cannot be read as a number throws JSONException.
                        bean.setSortNo(String.valueOf(info.getInt("sortNo")));
                        printerInfos.add(bean);

                    }
                    msg.what = 0;
                    if (handler != null) {
                        handler.sendMessage(msg);
                    }
                } else {
                    msg.what = 1;
                    if (stateCode.equals(AlipayManager.RESPONSE_STATE_FAILED_EXCEP)) {
                        msg.obj = obj.getString(AlipayManager.RESPONSE_STATE_MESSAGE);
                    } else {
                        msg.obj = AlipayManager.RESPONSE_STATE_FAILED_ERROR;
                    }
                    if (handler != null) {
                        handler.sendMessage(msg);
                    }
                }
            }
        } catch (RuntimeException e) {
            msg.what = 1;
            msg.obj = AlipayManager.EXCEPTION_RUNTIME;
            if (handler != null) {
                handler.sendMessage(msg);
            }
        } catch (IOException e) {
        	msg.what = -1;
            if (handler != null) {
                handler.sendMessage(msg);
            }
        } catch (JSONException e) {
            msg.what = 1;
            msg.obj = AlipayManager.EXCEPTION_JSON;
            if (handler != null) {
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * 等待后台推送支付消息
     *
     * @param handler 通知消息
     */
    public void waitForNotify(final Handler handler) {
        // Blocks on mSocket for a pushed payment result without opening a socket of its own. It
        // must follow getPaymentLink or microPay with no other request made in between.
        Message msg = new Message();
        try {
            Response notify = mClient.waitForNotify(mSocket);
            JSONObject obj = new JSONObject(notify.getMessage());
            // A result is delivered only when no order is current or the pushed outTradeNo equals
            // the current one. A notice for any other trade is dropped without any message being
            // sent.
            if (currentOrder == null || currentOrder.getOutTradeNo().equals(obj.getString("outTradeNo"))) {
                // "1" in any letter case sends what = 1002. Any other state sends 1003 with a
                // payment-failed text in obj.
                if ("1".equalsIgnoreCase(obj.getString("state"))) {
                    msg.what = 1002;
                } else {
                    msg.what = 1003;
                    msg.obj = "支付失败！";
                }
                if (handler != null) {
                    handler.sendMessage(msg);
                }
            }
        } catch (RuntimeException e) {
            msg.what = 1;
            msg.obj = AlipayManager.EXCEPTION_RUNTIME;
            if (handler != null) {
                handler.sendMessage(msg);
            }
        } catch (IOException e) {
        	msg.what = -1;
        } catch (JSONException e) {
            msg.what = 1;
            msg.obj = AlipayManager.EXCEPTION_JSON;
            if (handler != null) {
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * 获取汇总金额
     *
     * @param startTime 开始时间
     * @param endTime   结束时间
     * @return 汇总金额
     */
    public String getOrderSum(String startTime, String endTime) {
        // 查询交易列表
        String sum = null;
        // Synchronous, unlike the Handler-based methods. It asks for page 1 with page size 10 only
        // to read dealTotal. It returns the formatted amount, or null after an error reply, a
        // non-success state or any exception.
        try {
            mSocket = mClient.startSocket();
            Response orderQuery = mClient.requestOrders(mSocket,
            		startTime, endTime, 1, 10);
            LogManager.log_D("今日累计", orderQuery.getMessage());
            JSONObject obj = new JSONObject(orderQuery.getMessage());
            if (obj.has(AlipayManager.RESPONSE_ERROR_CODE)) {
                // The errorMsg value is only logged, and the method goes on to return null.
                LogManager.print(obj.get("errorMsg"));
            } else {
                String stateCode = obj.getString(AlipayManager.RESPONSE_STATE_CODE);
                if (AlipayManager.RESPONSE_STATE_SUCCESS.equals(stateCode)) {
                	JSONObject subObj = new JSONObject(obj.getString(AlipayManager.RESPONSE_MESSAGE_BODY));
                    double totalFee = subObj.getDouble("dealTotal");
                    // The local totalFee shadows the field, so this call leaves getTotalFee
                    // unchanged. The double is formatted by Utils.convertDoubleToAmount.
                    sum = Utils.convertDoubleToAmount(totalFee);
                }
            }
        } catch (Exception e) {
        }
        return sum;
    }

	public void clear() {
	}


}
