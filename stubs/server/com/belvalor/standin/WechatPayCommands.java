// Stand-in for the app's back-end server: the WeChat Pay command family of the protobuf channel
// ("wxpayCommand", methods unifiedorder, micropay, orderDetail, getPrintJson) and its state: the
// orders (amounts in fen) and the customers' accounts behind their payment codes. customerPays
// stands in for the customer's phone: it pays an order and pushes {outTradeNo, state:"1"} on the
// connection the app waits on.
package com.belvalor.standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.belvalor.ecode.wechat.pay.WechatPayConstants;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class WechatPayCommands {
    static final String COMMAND = "wxpayCommand";

    public static final class Order {
        public final String outTradeNo, posNo, body, timeStart, authCode;
        public final int totalFee;
        public volatile String stateName;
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
    private final Map<String, PayAccount> accounts = new HashMap<>();
    private int sequence;

    WechatPayCommands(StandInServer server) {
        this.server = server;
    }

    void register(ProtoChannel channel) {
        channel.register(COMMAND, true, this::handle);
    }

    synchronized void reset() {
        orders.clear();
        accounts.clear();
    }

    // ---------------------------------------------------------------- test-facing

    public synchronized PayAccount addPaymentCode(String code, int balance, boolean confirmsOnPhone) {
        PayAccount a = new PayAccount(code, balance, confirmsOnPhone);
        accounts.put(code, a);
        return a;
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

    // ---------------------------------------------------------------- commands

    synchronized JSONObject handle(ProtoChannel.Call call) {
        Object raw = call.body.get("messageBody");
        JSONObject m = raw instanceof JSONObject ? (JSONObject) raw : JSON.parseObject(String.valueOf(raw));
        Terminal t = call.terminal;
        String method = String.valueOf(call.body.getString("method"));
        switch (method) {
            case "unifiedorder": return unifiedorder(call, m, t);
            case "micropay": return micropay(call, m, t);
            case "orderDetail": return detail(m, t);
            case "getPrintJson": return printJson(m, t);
            default: return ProtoChannel.fail("exception", "不支持的方法：" + method);
        }
    }

    private JSONObject unifiedorder(ProtoChannel.Call call, JSONObject m, Terminal t) {
        int fee = fee(m.getString("totalFee"));
        if (fee <= 0)
            return ProtoChannel.fail("exception", "金额无效");
        Order o = newOrder(t, fee, m.getString("body"), WechatPayConstants.UNPAY, null);
        o.payUrl = "weixin://wxpay/bizpayurl?pr=" + server.randomHex(6);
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
            call.connection.pushAfterReply(notice(o.outTradeNo));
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
        field(content, "门店名称", t.storeName, "3");
        field(content, "终端编号", t.posNo, "3");
        field(content, "联系电话", t.storeTel, "3");
        return ok(new JSONObject(Map.of("content", content)));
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
        j.put("refundFee", 0);
        j.put("body", o.body);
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
