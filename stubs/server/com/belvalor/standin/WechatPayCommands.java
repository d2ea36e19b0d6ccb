// Stand-in for the app's back-end server: the WeChat Pay command family of the protobuf channel
// ("wxpayCommand", methods unifiedorder, micropay, orderDetail, getPrintJson, config, refund,
// orders, getRefundList, cancelRefund, getDealSum, dealListByOutTradeNo) and its state: the orders
// (amounts in fen), the refunds recorded against them, the refund-audit setting, and the
// customers' accounts behind their payment codes (reset holds PAYMENT_CODE). customerPays stands in
// for the customer's phone: it pays an order and pushes {outTradeNo, state:"1"} on the connection
// the app waits on; so does opening a QR order's payUrl over the stand-in's HTTP. Lists and sums
// cover the asking terminal's orders and refunds on the dates asked (refunds that are live()).
package com.belvalor.standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.belvalor.ecode.net.EncodeUtils;
import com.belvalor.ecode.wechat.pay.WechatPayConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * handle unpacks messageBody, given as an object or as JSON text, and dispatches on method under
 * this object's lock; customerPays and payByUrl hold that lock only while changing state and send
 * the notice after it. Orders and refunds keep insertion order, numbered from the digits of their
 * time plus a counter that reset leaves running. A refund starts in state 0 with audit on, else 2,
 * and marks its order REFUND; cancelRefund sets 7 and returns the order to HASPAY once no live
 * refund remains. micropay from an account needing no confirmation debits it at once and hands the
 * notice to afterReply.
 */
public class WechatPayCommands {
    static final String COMMAND = "wxpayCommand";
    static final String[] REFUND = WechatPayConstants.REFUNDSTATE;
    /** A customer's payment code held from reset: it pays at once from 5000.00 yuan. */
    public static final String PAYMENT_CODE = "134567890123456789";

    public static final class Order {
        public final String outTradeNo, posNo, body, timeStart, authCode;
        public final int totalFee;
        public volatile String stateName;
        public final List<Refund> refunds = new ArrayList<>();
        public String payUrl;

        Order(String outTradeNo, String posNo, int totalFee, String body, String stateName, String timeStart, String authCode) {
            this.outTradeNo = outTradeNo;
            this.posNo = posNo;
            this.totalFee = totalFee;
            this.body = body;
            this.stateName = stateName;
            this.timeStart = timeStart;
            this.authCode = authCode;
        }

        /** Fen refunded or on the way back: refunds not refused, failed or cancelled. */
        public int refundFee() {
            int sum = 0;
            for (Refund r : refunds)
                if (r.live())
                    sum += r.refundFee;
            return sum;
        }
    }

    public static final class Refund {
        public final String refundId, outRefundNo, applyTime, opUserId;
        public final Order order;
        public final int refundFee;
        public volatile int state;  // index into WechatPayConstants.REFUNDSTATE

        Refund(String refundId, String outRefundNo, Order order, int refundFee, int state, String applyTime, String opUserId) {
            this.refundId = refundId;
            this.outRefundNo = outRefundNo;
            this.order = order;
            this.refundFee = refundFee;
            this.state = state;
            this.applyTime = applyTime;
            this.opUserId = opUserId;
        }

        boolean live() {
            return state != 1 && state != 4 && state != 6 && state != 7;
        }
    }

    /** A customer's account behind a payment code; confirmsOnPhone: the customer has to confirm each payment. */
    public static final class PayAccount {
        public final String code;
        public volatile int balance;
        public final boolean confirmsOnPhone;

        PayAccount(String code, int balance, boolean confirmsOnPhone) {
            this.code = code;
            this.balance = balance;
            this.confirmsOnPhone = confirmsOnPhone;
        }
    }

    private final StandInServer server;
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final Map<String, Refund> refunds = new LinkedHashMap<>();
    private final Map<String, PayAccount> accounts = new HashMap<>();
    private boolean audit;
    private int sequence;

    WechatPayCommands(StandInServer server) {
        this.server = server;
    }

    void register(ProtoChannel channel) {
        for (String method : new String[]{"unifiedorder", "micropay", "config", "orderDetail", "getPrintJson", "refund",
                "cancelRefund", "orders", "getRefundList", "getDealSum", "dealListByOutTradeNo"})
            channel.registerMethod(COMMAND, method, true, this::handle);
    }

    synchronized void reset() {
        orders.clear();
        refunds.clear();
        accounts.clear();
        audit = false;
        addPaymentCode(PAYMENT_CODE, 500000, false);
    }

    // ---------------------------------------------------------------- test-facing

    public synchronized PayAccount addPaymentCode(String code, int balance, boolean confirmsOnPhone) {
        PayAccount a = new PayAccount(code, balance, confirmsOnPhone);
        accounts.put(code, a);
        return a;
    }

    /** Whether refunds wait for an audit (then no operator account is asked for). */
    public synchronized void setRefundAudit(boolean audit) {
        this.audit = audit;
    }

    /** Records an order of the terminal as if it had been made at that time ("yyyy-MM-dd HH:mm:ss"). */
    public synchronized Order addOrder(String posNo, int totalFee, String body, String stateName, String timeStart) {
        Order o = new Order(nextNo(timeStart), posNo, totalFee, body, stateName, timeStart, null);
        orders.put(o.outTradeNo, o);
        return o;
    }

    /** Records a refund of the order as the refund command does (its state by the audit setting). */
    public synchronized Refund addRefund(Order o, int fee) {
        return record(o, fee, o.posNo);
    }

    public synchronized Order lastOrder() {
        Order last = null;
        for (Order o : orders.values())
            last = o;
        return last;
    }

    /** The customer pays an unpaid order on the phone; the notice goes to the connection waiting for it. */
    public void customerPays(String outTradeNo) throws java.io.IOException {
        Order o;
        synchronized (this) {
            o = orders.get(outTradeNo);
            if (o == null || !WechatPayConstants.UNPAY.equals(o.stateName))
                throw new IllegalStateException("no unpaid order " + outTradeNo);
            PayAccount a = o.authCode == null ? null : accounts.get(o.authCode);
            if (a != null)
                a.balance -= o.totalFee;
            o.stateName = WechatPayConstants.HASPAY;
        }
        ProtoChannel.Connection c = server.proto().connectionOfOrder(outTradeNo);
        if (c != null && c.isOpen())
            c.send(COMMAND, notice(outTradeNo));
    }

    /** The customer opens a QR order's payUrl and pays it; false if no unpaid order has it. */
    public boolean payByUrl(String url) throws java.io.IOException {
        Order found = null;
        synchronized (this) {
            for (Order o : orders.values())
                if (url.equals(o.payUrl) && WechatPayConstants.UNPAY.equals(o.stateName))
                    found = o;
        }
        if (found != null)
            customerPays(found.outTradeNo);
        return found != null;
    }

    // ---------------------------------------------------------------- commands

    synchronized JSONObject handle(ProtoChannel.Call call) {
        Object raw = call.body.get("messageBody");
        JSONObject m = raw instanceof JSONObject ? (JSONObject) raw : JSON.parseObject(String.valueOf(raw));
        Terminal t = call.terminal;
        String method = String.valueOf(call.body.getString("method"));
        switch (method) {
            case "unifiedorder": return unifiedorder(call, m, t);
            case "micropay": return micropay(call, m, t);
            case "config": return ok(new JSONObject(Map.of("isAudit", String.valueOf(audit))));
            case "orderDetail": return detail(m, t);
            case "getPrintJson": return printJson(m, t);
            case "refund": return refund(m, t);
            case "cancelRefund": return cancelRefund(m, t);
            case "orders": return orderList(m, t);
            case "getRefundList": return refundList(m, t);
            case "getDealSum": return dealSum(m, t);
            case "dealListByOutTradeNo": return dealList(m, t);
            default: return ProtoChannel.fail("exception", "不支持的方法：" + method);
        }
    }

    private JSONObject unifiedorder(ProtoChannel.Call call, JSONObject m, Terminal t) {
        int fee = fee(m.getString("totalFee"));
        if (fee <= 0)
            return ProtoChannel.fail("exception", "金额无效");
        Order o = newOrder(t, fee, m.getString("body"), WechatPayConstants.UNPAY, null);
        o.payUrl = StandInServer.url(StandInServer.HOST, "/pay/" + server.randomHex(6));
        call.connection.bindOrder(o.outTradeNo);
        JSONObject body = new JSONObject();
        body.put("payUrl", o.payUrl);
        body.put("outTradeNo", o.outTradeNo);
        return ok(body);
    }

    private JSONObject micropay(ProtoChannel.Call call, JSONObject m, Terminal t) {
        int fee = fee(m.getString("totalFee"));
        if (fee <= 0)
            return ProtoChannel.fail("exception", "金额无效");
        PayAccount a = accounts.get(m.getString("authCode"));
        if (a == null)
            return ProtoChannel.fail("exception", "付款码无效");
        if (a.balance < fee) {
            newOrder(t, fee, m.getString("body"), WechatPayConstants.ERROR, a.code);
            return ProtoChannel.fail("exception", "余额不足");
        }
        Order o = newOrder(t, fee, m.getString("body"), WechatPayConstants.UNPAY, a.code);
        call.connection.bindOrder(o.outTradeNo);
        if (!a.confirmsOnPhone) {
            a.balance -= fee;
            o.stateName = WechatPayConstants.HASPAY;
            ProtoChannel.Connection c = call.connection;
            c.afterReply(() -> {
                try {
                    c.send(COMMAND, notice(o.outTradeNo));
                } catch (java.io.IOException e) {
                    // the app has gone
                }
            });
        }
        return ok(new JSONObject(Map.of("outTradeNo", o.outTradeNo)));
    }

    private JSONObject detail(JSONObject m, Terminal t) {
        Order o = visible(m.getString("outTradeNo"), t);
        return o == null ? ProtoChannel.fail("exception", "订单不存在") : ok(orderJson(o));
    }

    private JSONObject printJson(JSONObject m, Terminal t) {
        Order o = visible(m.getString("outTradeNo"), t);
        if (o == null)
            return ProtoChannel.fail("exception", "订单不存在");
        JSONArray content = new JSONArray();
        field(content, "商户名称", t.shopName, "100");
        field(content, "流水号", o.outTradeNo, "1");
        field(content, "交易时间", o.timeStart, "1");
        field(content, "交易金额", yuan(o.totalFee), "1");
        field(content, "交易状态", o.stateName, "1");
        if (!o.body.isEmpty())
            field(content, "备注", o.body, "1");
        field(content, "退款金额", yuan(o.refundFee()), "2");
        field(content, "门店名称", t.storeName, "3");
        field(content, "终端编号", t.posNo, "3");
        field(content, "联系电话", t.storeTel, "3");
        return ok(new JSONObject(Map.of("content", content)));
    }

    private JSONObject refund(JSONObject m, Terminal t) {
        Order o = visible(m.getString("outTradeNo"), t);
        if (o == null)
            return ProtoChannel.fail("exception", "订单不存在");
        if (!WechatPayConstants.HASPAY.equals(o.stateName) && !WechatPayConstants.REFUND.equals(o.stateName))
            return ProtoChannel.fail("exception", "该订单不可退款");
        int fee = m.getIntValue("refundFee");
        if (fee <= 0 || fee > o.totalFee - o.refundFee())
            return ProtoChannel.fail("exception", "退款金额超出可退金额");
        if (!audit && !operator(t, m))
            return ProtoChannel.fail("exception", "账号或密码错误");
        record(o, fee, m.getString("userId"));
        return ProtoChannel.ok();
    }

    private Refund record(Order o, int fee, String opUserId) {
        String id = "R" + nextNo(StandInServer.now());
        Refund r = new Refund(id, "RF" + id.substring(1), o, fee, audit ? 0 : 2, StandInServer.now(), opUserId);
        refunds.put(id, r);
        o.refunds.add(r);
        o.stateName = WechatPayConstants.REFUND;
        return r;
    }

    private JSONObject cancelRefund(JSONObject m, Terminal t) {
        Refund r = refunds.get(m.getString("refundId"));
        if (r == null || !r.order.posNo.equals(t.posNo))
            return ProtoChannel.fail("exception", "退款单不存在");
        if (r.state != 0)
            return ProtoChannel.fail("exception", "只有待审核的退款可以撤销");
        if (!operator(t, m))
            return ProtoChannel.fail("exception", "账号或密码错误");
        r.state = 7;
        if (r.order.refundFee() == 0)
            r.order.stateName = WechatPayConstants.HASPAY;
        return ProtoChannel.ok();
    }

    private JSONObject orderList(JSONObject m, Terminal t) {
        List<Order> list = new ArrayList<>();
        int total = 0;
        for (Order o : orders.values())
            if (o.posNo.equals(t.posNo) && within(o.timeStart, m)) {
                list.add(0, o);
                if (paid(o))
                    total += o.totalFee;
            }
        list.sort((a, b) -> b.timeStart.compareTo(a.timeStart));  // newest first
        int size = Math.max(1, m.getIntValue("pageSize")), from = (Math.max(1, m.getIntValue("pageNum")) - 1) * size;
        JSONArray page = new JSONArray();
        for (int i = from; i < Math.min(list.size(), from + size); i++)
            page.add(orderJson(list.get(i)));
        JSONObject body = new JSONObject();
        body.put("count", list.size());
        body.put("dealTotal", total);
        body.put("resultList", page);
        return ok(body);
    }

    private JSONObject refundList(JSONObject m, Terminal t) {
        JSONArray list = new JSONArray();
        int total = 0;
        for (Refund r : refunds.values())
            if (r.order.posNo.equals(t.posNo) && within(r.applyTime, m) && r.live()) {
                list.add(refundJson(r, t));
                total += r.refundFee;
            }
        JSONObject body = new JSONObject();
        body.put("refundCount", list.size());
        body.put("refundTotal", total);
        body.put("resultList", list);
        return ok(body);
    }

    private JSONObject dealSum(JSONObject m, Terminal t) {
        int dealCount = 0, dealTotal = 0, refundCount = 0, refundTotal = 0;
        for (Order o : orders.values())
            if (o.posNo.equals(t.posNo) && within(o.timeStart, m) && paid(o)) {
                dealCount++;
                dealTotal += o.totalFee;
            }
        for (Refund r : refunds.values())
            if (r.order.posNo.equals(t.posNo) && within(r.applyTime, m) && r.live()) {
                refundCount++;
                refundTotal += r.refundFee;
            }
        JSONObject body = new JSONObject();
        body.put("dealCount", dealCount);
        body.put("dealTotal", dealTotal);
        body.put("refundCount", refundCount);
        body.put("refundTotal", refundTotal);
        return ok(body);
    }

    private JSONObject dealList(JSONObject m, Terminal t) {
        Order o = visible(m.getString("outTradeNo"), t);
        if (o == null)
            return ProtoChannel.fail("exception", "订单不存在");
        JSONArray list = new JSONArray();
        for (Refund r : o.refunds)
            list.add(refundJson(r, t));
        JSONObject body = new JSONObject();
        body.put("transaction", orderJson(o));
        body.put("refundDtoList", list);
        return ok(body);
    }

    // ---------------------------------------------------------------- helpers

    private Order newOrder(Terminal t, int fee, String body, String state, String authCode) {
        String now = StandInServer.now();
        Order o = new Order(nextNo(now), t.posNo, fee, body == null ? "" : body, state, now, authCode);
        orders.put(o.outTradeNo, o);
        return o;
    }

    /** yyyyMMddHHmmss of the time and a 6-digit sequence: 20 characters. */
    private String nextNo(String time) {
        return time.replaceAll("\\D", "") + String.format("%06d", ++sequence);
    }

    private Order visible(String outTradeNo, Terminal t) {
        Order o = outTradeNo == null ? null : orders.get(outTradeNo);
        return o != null && o.posNo.equals(t.posNo) ? o : null;
    }

    /** The terminal's operator: its account and the MD5 of its password. */
    private static boolean operator(Terminal t, JSONObject m) {
        return t.posNo.equals(m.getString("userId"))
                && EncodeUtils.encodeMD5(t.password).equalsIgnoreCase(String.valueOf(m.getString("password")));
    }

    private static boolean paid(Order o) {
        return WechatPayConstants.HASPAY.equals(o.stateName) || WechatPayConstants.REFUND.equals(o.stateName);
    }

    /** The time's date lies in [startDate, endDate] ("yyyy-MM-dd"). */
    private static boolean within(String time, JSONObject m) {
        String day = time.substring(0, 10);
        return day.compareTo(String.valueOf(m.getString("startDate"))) >= 0
                && day.compareTo(String.valueOf(m.getString("endDate"))) <= 0;
    }

    private static int fee(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String yuan(int fen) {
        return String.format("%d.%02d元", fen / 100, fen % 100);
    }

    private static JSONObject notice(String outTradeNo) {
        JSONObject n = new JSONObject();
        n.put("outTradeNo", outTradeNo);
        n.put("state", "1");
        return n;
    }

    private static JSONObject ok(JSONObject messageBody) {
        JSONObject reply = ProtoChannel.ok();
        reply.put("messageBody", messageBody);
        return reply;
    }

    private static JSONObject orderJson(Order o) {
        JSONObject j = new JSONObject();
        j.put("timeStart", o.timeStart);
        j.put("outTradeNo", o.outTradeNo);
        j.put("totalFee", o.totalFee);
        j.put("stateName", o.stateName);
        j.put("refundFee", o.refundFee());
        j.put("body", o.body);
        return j;
    }

    private static JSONObject refundJson(Refund r, Terminal t) {
        JSONObject j = new JSONObject();
        j.put("refundApplyTime", r.applyTime);
        j.put("outRefundNo", r.outRefundNo);
        j.put("refundId", r.refundId);
        j.put("outTradeNo", r.order.outTradeNo);
        j.put("totalFee", r.order.totalFee);
        j.put("refundStatus", String.valueOf(r.state));
        j.put("refundFee", r.refundFee);
        j.put("opUserId", r.opUserId);
        j.put("storeName", t.storeName);
        j.put("refundStateDisplay", REFUND[r.state]);
        return j;
    }

    private static void field(JSONArray content, String name, String value, String position) {
        JSONObject f = new JSONObject();
        f.put("fieldName", name);
        f.put("fieldValue", value);
        f.put("position", position);
        f.put("sortNo", content.size());
        content.add(f);
    }
}
