// Stand-in for the app's back-end server: the Alipay commands of the protobuf channel
// ("alipayCommand": unifiedorder, micropay, orderDetail, orders, getPrintJson, config,
// getRefundList, dealListByOutTradeNo, refund) over its store of Alipay orders and refunds (amounts
// in yuan) and of the buyers' accounts that pay them. A buyer's payment code pays a micropay order
// at once, or is refused when the balance is short; the notice follows the reply on the same socket.
// A micropay of more than CONFIRM_ABOVE waits for the buyer to confirm it on the phone (confirm).
// It also stands in for the customer paying a QR order by its URL (payQr, or opening the payUrl
// over the stand-in's HTTP), which pushes the notice on the socket the app waits on.
package com.belvalor.standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.belvalor.ecode.alipay.AlipayConstants;
import com.belvalor.ecode.net.EncodeUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AlipayCommands {
    /** Seed buyers: payment code, logon id; the first can pay, the second holds 1.00 yuan. */
    public static final String BUYER_CODE = "281234567890123456", BUYER = "138****0001";
    public static final String POOR_BUYER_CODE = "289876543210987654", POOR_BUYER = "139****0002";
    /** Code payments above this many yuan wait for the buyer to confirm them on the phone. */
    public static final BigDecimal CONFIRM_ABOVE = new BigDecimal("1000.00");
    /** The merchant's refund operator. */
    public static final String REFUND_USER = "admin", REFUND_PASSWORD = "666666";

    private static final String[][] TRADE_STATE = {
            {AlipayConstants.WAIT_BUYER_PAY, "未支付"}, {AlipayConstants.TRADE_CLOSED, "交易关闭"},
            {AlipayConstants.TRADE_SUCCESS, "交易成功"}, {AlipayConstants.TRADE_PENDING, "待支付"},
            {AlipayConstants.TRADE_FINISHED, "交易结束"}, {AlipayConstants.TRADE_REVOKED, "交易撤销"}};
    private static final String[][] REFUND_STATE = {
            {AlipayConstants.REFUND_SUCCESS, "退款成功"}, {AlipayConstants.REFUND_FAIL, "退款失败"},
            {AlipayConstants.REFUND_UNKNOWN, "结果未知"}, {AlipayConstants.REFUND_UNCHECKED, "待审核"},
            {AlipayConstants.REFUND_CANCEL, "审核不通过"}, {AlipayConstants.REFUND_CHECKED, "审核通过"}};

    public static final class Buyer {
        public final String code, logonId, email;
        public BigDecimal balance;

        Buyer(String code, String logonId, String email, String balance) {
            this.code = code;
            this.logonId = logonId;
            this.email = email;
            this.balance = new BigDecimal(balance);
        }
    }

    public static final class Order {
        public final String outTradeNo, payUrl, subject, gmtCreate;
        public final Terminal terminal;
        public final BigDecimal totalFee;
        public String tradeStatus = AlipayConstants.WAIT_BUYER_PAY, gmtPayment = "";
        public Buyer buyer;
        public BigDecimal refundFee = BigDecimal.ZERO;  // refunded or waiting for review

        Order(String outTradeNo, String payUrl, Terminal terminal, BigDecimal totalFee, String subject, String gmtCreate) {
            this.outTradeNo = outTradeNo;
            this.payUrl = payUrl;
            this.terminal = terminal;
            this.totalFee = totalFee;
            this.subject = subject;
            this.gmtCreate = gmtCreate;
        }
    }

    public static final class Refund {
        public final String refundId, createTime;
        public final Order order;
        public final BigDecimal refundFee;
        public String status, gmtRefundPay = "";

        Refund(String refundId, Order order, BigDecimal refundFee, String createTime) {
            this.refundId = refundId;
            this.order = order;
            this.refundFee = refundFee;
            this.createTime = createTime;
        }
    }

    private final StandInServer server;
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final List<Refund> refunds = new ArrayList<>();
    private final Map<String, Buyer> buyers = new LinkedHashMap<>();
    private boolean audit;
    private int serial;

    AlipayCommands(StandInServer server) {
        this.server = server;
    }

    void register(ProtoChannel channel) {
        channel.register("alipayCommand", true, this::handle);
    }

    synchronized void reset() {
        orders.clear();
        refunds.clear();
        buyers.clear();
        audit = false;
        serial = 0;
        addBuyer(new Buyer(BUYER_CODE, BUYER, "buyer1@example.com", "5000.00"));
        addBuyer(new Buyer(POOR_BUYER_CODE, POOR_BUYER, "buyer2@example.com", "1.00"));
    }

    private void addBuyer(Buyer b) {
        buyers.put(b.code, b);
    }

    synchronized JSONObject handle(ProtoChannel.Call call) {
        Object raw = call.body.get("messageBody");
        JSONObject b = raw instanceof JSONObject ? (JSONObject) raw : JSON.parseObject(String.valueOf(raw));
        String method = String.valueOf(call.body.getString("method"));
        switch (method) {
            case "unifiedorder": return unifiedorder(call, b);
            case "micropay": return micropay(call, b);
            case "orderDetail": return orderDetail(call, b);
            case "orders": return orders(call, b);
            case "getPrintJson": return printJson(call, b);
            case "config": return config();
            case "getRefundList": return refundList(call, b);
            case "dealListByOutTradeNo": return dealList(call, b);
            case "refund": return refund(call, b);
            default: return ProtoChannel.fail("99", "不支持的方法：" + method);
        }
    }

    // ---------------------------------------------------------------- commands

    /** {totalFee (yuan text), subject}: a QR order waiting for the buyer; its notice goes to this socket. */
    private JSONObject unifiedorder(ProtoChannel.Call call, JSONObject b) {
        BigDecimal fee = amount(b.getString("totalFee"));
        if (fee == null)
            return exception("订单金额无效");
        Order o = newOrder(call.terminal, fee, b.getString("subject"));
        call.connection.bindOrder(o.outTradeNo);
        JSONObject body = new JSONObject();
        body.put("outTradeNo", o.outTradeNo);
        body.put("payUrl", o.payUrl);
        return ok(body);
    }

    /** {totalFee, authCode, subject}: the code's account pays at once, or refuses; the notice follows the reply. */
    private JSONObject micropay(ProtoChannel.Call call, JSONObject b) {
        BigDecimal fee = amount(b.getString("totalFee"));
        if (fee == null)
            return exception("订单金额无效");
        Buyer buyer = buyers.get(b.getString("authCode"));
        if (buyer == null)
            return exception("付款码无效，请让顾客刷新后重试");
        Order o = newOrder(call.terminal, fee, b.getString("subject"));
        ProtoChannel.Connection c = call.connection;
        if (fee.compareTo(CONFIRM_ABOVE) > 0) {
            o.buyer = buyer;
            c.bindOrder(o.outTradeNo);
        } else
            c.afterReply(() -> settle(o, buyer, c));
        JSONObject body = new JSONObject();
        body.put("outTradeNo", o.outTradeNo);
        body.put("buyerLogonId", buyer.logonId);
        return ok(body);
    }

    private JSONObject orderDetail(ProtoChannel.Call call, JSONObject b) {
        Order o = orderOf(call, b);
        return o == null ? exception("未找到该交易") : ok(json(o));
    }

    /** {pageNum (from 1), pageSize, startDate, endDate}: the terminal's orders made in the dates, newest first. */
    private JSONObject orders(ProtoChannel.Call call, JSONObject b) {
        List<Order> found = new ArrayList<>();
        BigDecimal total = BigDecimal.ZERO;
        for (Order o : orders.values())
            if (o.terminal == call.terminal && inDates(o.gmtCreate, b)) {
                found.add(0, o);
                if (!o.gmtPayment.isEmpty())
                    total = total.add(o.totalFee);
            }
        found.sort(Comparator.comparing((Order o) -> o.gmtCreate).reversed());
        int size = b.getIntValue("pageSize"), from = (b.getIntValue("pageNum") - 1) * size;
        JSONArray list = new JSONArray();
        for (int i = Math.max(0, from); i < Math.min(found.size(), from + size); i++)
            list.add(json(found.get(i)));
        JSONObject body = new JSONObject();
        body.put("dealCount", found.size());
        body.put("dealTotal", total);
        body.put("resultList", list);
        return ok(body);
    }

    /** The receipt's fields: header (100), the trade (1), the store (2). */
    private JSONObject printJson(ProtoChannel.Call call, JSONObject b) {
        Order o = orderOf(call, b);
        if (o == null)
            return exception("未找到该交易");
        Terminal t = o.terminal;
        JSONArray content = new JSONArray();
        String[][] fields = {{"100", "商户", t.shopName}, {"1", "流水号", o.outTradeNo},
                {"1", "交易时间", o.gmtPayment.isEmpty() ? o.gmtCreate : o.gmtPayment},
                {"1", "交易金额", o.totalFee + "元"}, {"1", "交易状态", name(TRADE_STATE, o.tradeStatus)},
                {"1", "买家账号", o.buyer == null ? "" : o.buyer.logonId}, {"1", "备注", o.subject},
                {"2", "门店名称", t.storeName}, {"2", "终端编号", t.posNo}, {"2", "联系电话", t.storeTel}};
        for (String[] f : fields) {
            JSONObject item = new JSONObject();
            item.put("position", f[0]);
            item.put("fieldName", f[1]);
            item.put("fieldValue", f[2]);
            item.put("sortNo", content.size() + 1);
            content.add(item);
        }
        JSONObject body = new JSONObject();
        body.put("content", content);
        return ok(body);
    }

    private JSONObject config() {
        JSONObject body = new JSONObject();
        body.put("isAudit", String.valueOf(audit));
        return ok(body);
    }

    /** {startDate, endDate}: the terminal's refunds asked in the dates, newest first. */
    private JSONObject refundList(ProtoChannel.Call call, JSONObject b) {
        JSONArray list = new JSONArray();
        BigDecimal total = BigDecimal.ZERO;
        for (Refund r : refunds)
            if (r.order.terminal == call.terminal && inDates(r.createTime, b)) {
                list.add(0, json(r));
                if (AlipayConstants.REFUND_SUCCESS.equals(r.status))
                    total = total.add(r.refundFee);
            }
        JSONObject body = new JSONObject();
        body.put("refundCount", list.size());
        body.put("refundTotal", total);
        body.put("resultList", list);
        return ok(body);
    }

    private JSONObject dealList(ProtoChannel.Call call, JSONObject b) {
        Order o = orderOf(call, b);
        if (o == null)
            return exception("未找到该流水号的交易");
        JSONArray list = new JSONArray();
        for (Refund r : refunds)
            if (r.order == o)
                list.add(json(r));
        JSONObject body = new JSONObject();
        body.put("alipayTrade", json(o));
        body.put("alipayRefundList", list);
        return ok(body);
    }

    /**
     * {outTradeNo, refundFee (yuan), userId, password (MD5)}: a paid order, at most what is left of it.
     * Without audit the refund operator's password is checked and the money goes back at once; with
     * audit the refund waits for review.
     */
    private JSONObject refund(ProtoChannel.Call call, JSONObject b) {
        Order o = orderOf(call, b);
        if (o == null)
            return exception("未找到该交易");
        if (!AlipayConstants.TRADE_SUCCESS.equals(o.tradeStatus))
            return exception("该交易不能退款");
        BigDecimal fee = amount(b.getString("refundFee"));
        if (fee == null)
            return exception("退款金额无效");
        if (fee.compareTo(o.totalFee.subtract(o.refundFee)) > 0)
            return exception("退款金额超过可退金额");
        if (!audit && !(REFUND_USER.equals(b.getString("userId"))
                && EncodeUtils.encodeMD5(REFUND_PASSWORD).equalsIgnoreCase(b.getString("password"))))
            return exception("退款账号或密码错误");
        Refund r = applyRefund(o, fee, audit ? AlipayConstants.REFUND_UNCHECKED : AlipayConstants.REFUND_SUCCESS);
        return ok(json(r));
    }

    // ---------------------------------------------------------------- the customer's and the back office's side (tests)

    /** The customer scans the QR code showing payUrl and pays with the account; the notice is pushed. Returns the order's trade status then, null if no order waits on it. */
    public String payQr(String payUrl, String logonId) {
        Order order = null;
        Buyer buyer = null;
        synchronized (this) {
            for (Order o : orders.values())
                if (o.payUrl.equals(payUrl) && AlipayConstants.WAIT_BUYER_PAY.equals(o.tradeStatus))
                    order = o;
            for (Buyer x : buyers.values())
                if (x.logonId.equals(logonId))
                    buyer = x;
        }
        if (order == null || buyer == null)
            return null;
        settle(order, buyer, server.proto().connectionOfOrder(order.outTradeNo));
        return order.tradeStatus;
    }

    /** The buyer confirms a code payment that waits for it on the phone; the notice is pushed. */
    public void confirm(String outTradeNo) {
        Order o = order(outTradeNo);
        settle(o, o.buyer, server.proto().connectionOfOrder(outTradeNo));
    }

    /** An order of the terminal paid by the seed buyer at a time ("yyyy-MM-dd HH:mm:ss"), as if made earlier. */
    public synchronized Order addPaidOrder(String posNo, String totalFee, String subject, String time) {
        Order o = new Order(nextTradeNo(time), "", server.terminal(posNo), new BigDecimal(totalFee), subject, time);
        orders.put(o.outTradeNo, o);
        o.buyer = buyers.get(BUYER_CODE);
        o.buyer.balance = o.buyer.balance.subtract(o.totalFee);
        o.tradeStatus = AlipayConstants.TRADE_SUCCESS;
        o.gmtPayment = time;
        return o;
    }

    /** A refund made elsewhere (e.g. from the back office), as the refund command would make it. */
    public synchronized Refund addRefund(String outTradeNo, String refundFee) {
        return applyRefund(orders.get(outTradeNo), new BigDecimal(refundFee), AlipayConstants.REFUND_SUCCESS);
    }

    /** Whether refunds wait for review (config's isAudit). */
    public synchronized void setAudit(boolean audit) {
        this.audit = audit;
    }

    public synchronized Order order(String outTradeNo) {
        return orders.get(outTradeNo);
    }

    public synchronized Buyer buyer(String code) {
        return buyers.get(code);
    }

    public synchronized List<Refund> refundsOf(String outTradeNo) {
        List<Refund> list = new ArrayList<>();
        for (Refund r : refunds)
            if (r.order.outTradeNo.equals(outTradeNo))
                list.add(r);
        return list;
    }

    // ---------------------------------------------------------------- state changes

    private Order newOrder(Terminal t, BigDecimal fee, String subject) {
        String now = StandInServer.now();
        String token = server.randomHex(8);
        Order o = new Order(nextTradeNo(now), StandInServer.url(StandInServer.HOST, "/pay/" + token), t, fee,
                subject == null ? "" : subject, now);
        orders.put(o.outTradeNo, o);
        return o;
    }

    private String nextTradeNo(String time) {
        return time.replaceAll("\\D", "") + String.format("%04d", ++serial);
    }

    /** The buyer pays the order if the balance covers it, else the order closes; the notice goes to c (if open). */
    private void settle(Order o, Buyer buyer, ProtoChannel.Connection c) {
        String state;
        synchronized (this) {
            o.buyer = buyer;
            if (buyer.balance.compareTo(o.totalFee) >= 0) {
                buyer.balance = buyer.balance.subtract(o.totalFee);
                o.tradeStatus = AlipayConstants.TRADE_SUCCESS;
                o.gmtPayment = StandInServer.now();
                state = "1";
            } else {
                o.tradeStatus = AlipayConstants.TRADE_CLOSED;
                state = "0";
            }
        }
        if (c == null || !c.isOpen())
            return;
        JSONObject notice = new JSONObject();
        notice.put("outTradeNo", o.outTradeNo);
        notice.put("state", state);
        try {
            c.send("alipayCommand", notice);
        } catch (IOException e) {
            // the app stopped waiting
        }
    }

    private Refund applyRefund(Order o, BigDecimal fee, String status) {
        Refund r = new Refund(o.outTradeNo + String.format("%02d", refundsOf(o.outTradeNo).size() + 1), o, fee,
                StandInServer.now());
        r.status = status;
        refunds.add(r);
        o.refundFee = o.refundFee.add(fee);
        if (AlipayConstants.REFUND_SUCCESS.equals(status)) {
            r.gmtRefundPay = r.createTime;
            o.buyer.balance = o.buyer.balance.add(fee);
            if (o.refundFee.compareTo(o.totalFee) == 0)
                o.tradeStatus = AlipayConstants.TRADE_CLOSED;
        }
        return r;
    }

    // ---------------------------------------------------------------- helpers

    private Order orderOf(ProtoChannel.Call call, JSONObject b) {
        Order o = orders.get(b.getString("outTradeNo"));
        return o != null && o.terminal == call.terminal ? o : null;
    }

    /** A positive amount in yuan with at most two decimals, or null. */
    private static BigDecimal amount(String text) {
        try {
            BigDecimal a = new BigDecimal(text).stripTrailingZeros();
            return a.signum() > 0 && a.scale() <= 2 ? a.setScale(2) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static boolean inDates(String time, JSONObject b) {
        String day = time.substring(0, 10);
        return day.compareTo(b.getString("startDate")) >= 0 && day.compareTo(b.getString("endDate")) <= 0;
    }

    private static String name(String[][] names, String code) {
        for (String[] n : names)
            if (n[0].equals(code))
                return n[1];
        return "";
    }

    private static JSONObject json(Order o) {
        JSONObject j = new JSONObject();
        j.put("outTradeNo", o.outTradeNo);
        j.put("subject", o.subject);
        j.put("totalFee", o.totalFee);
        j.put("chargeFee", o.gmtPayment.isEmpty() ? BigDecimal.ZERO : o.totalFee);
        j.put("refundFee", o.refundFee);
        j.put("gmtCreate", o.gmtCreate);
        j.put("gmtPayment", o.gmtPayment);
        j.put("tradeStatus", o.tradeStatus);
        j.put("tradeStatusName", name(TRADE_STATE, o.tradeStatus));
        j.put("buyerEmail", o.buyer == null ? "" : o.buyer.email);
        return j;
    }

    private static JSONObject json(Refund r) {
        Order o = r.order;
        JSONObject j = new JSONObject();
        j.put("refundId", r.refundId);
        j.put("outTradeNo", o.outTradeNo);
        j.put("totalFee", o.totalFee);
        j.put("chargeFee", r.refundFee);
        j.put("refundFee", r.refundFee);
        j.put("gmtPayment", o.gmtPayment);
        j.put("createTime", r.createTime);
        j.put("gmtRefundPay", r.gmtRefundPay);
        j.put("buyerLogonId", o.buyer.logonId);
        j.put("storeName", o.terminal.storeName);
        j.put("deviceInfo", o.terminal.posNo);
        j.put("resultCode", r.status);
        j.put("refundStatusName", name(REFUND_STATE, r.status));
        j.put("refundReason", "");
        return j;
    }

    private static JSONObject ok(JSONObject body) {
        JSONObject reply = ProtoChannel.ok();
        reply.put("messageBody", body);
        return reply;
    }

    /** A business failure whose text the app shows (stateCode "exception"). */
    private static JSONObject exception(String message) {
        return ProtoChannel.fail("exception", message);
    }
}
