// Stand-in for the app's back-end server: e-codes (vouchers) and their verifications. On the
// protobuf channel "tcodeCommand" (verify an "HY…" code, with the N05/N03 choice a code asks for),
// "tcodeSearchCommand" (query one) and "dealCommand" (the terminal's records, paged); on the binary
// ECode channel T04 (verify, with the N01/N02/N03/N04 follow-ups), T05 (reverse an attempt by its serial),
// T07 (query) and T10 (look an attempt up by its serial). State: the codes (counts, validity,
// operations, custom rows) and the deals made (verifications and issues), in memory.
package com.belvalor.standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class ECodeCommands {
    private static final String SEP = "\u0007";  // field separator inside ECode texts

    /**
     * One e-code. operations: the choice it asks for; asksCount: it asks how many to use (of the first operation).
     * On the ECode channel a code may ask instead for a form (N03, entries {key, type 1 text/2 amount/3 integer/
     * 4 password, label[, unit]}; its integer is the count, its password must match) or a cascading selection
     * (N04, entries {key, type 5 option or 1-4 input, label[, parent key]}).
     */
    public static final class ECode {
        public final String code, name;
        public final int total;
        public volatile int used;
        public final String validFrom, validTo;  // yyyy-MM-dd
        public final List<String> operations = new ArrayList<>();
        public volatile boolean asksCount;
        public final Map<String, String> custom = new LinkedHashMap<>();
        public final List<String[]> form = new ArrayList<>(), tree = new ArrayList<>();
        public volatile String password;

        public ECode(String code, String name, int total, String validFrom, String validTo) {
            this.code = code;
            this.name = name;
            this.total = total;
            this.validFrom = validFrom;
            this.validTo = validTo;
        }

        public int remaining() {
            return total - used;
        }

        public String validity() {
            return validFrom + "至" + validTo;
        }
    }

    /** One deal of a terminal: a verification (dealtype 1) or an issue (0), with the code's counts after it. */
    public static final class Deal {
        public final String flowNo, posNo, code, operation, time;
        public final int dealtype, count, totalNum, usedNum, lastNum;
        public final long ecodeSerial;  // serial of the T04 that made it, -1 on the protobuf channel
        public volatile boolean reversed;

        Deal(String flowNo, String posNo, ECode c, int dealtype, int count, String operation, String time, long ecodeSerial) {
            this.flowNo = flowNo;
            this.posNo = posNo;
            this.code = c.code;
            this.dealtype = dealtype;
            this.count = count;
            this.operation = operation;
            this.time = time;
            this.ecodeSerial = ecodeSerial;
            this.totalNum = c.total;
            this.usedNum = c.used;
            this.lastNum = c.remaining();
        }
    }

    /** A refusal: the code on the ECode channel and the server's text. */
    public static final class Refusal extends Exception {
        final String ecodeError;

        Refusal(String ecodeError, String text) {
            super(text);
            this.ecodeError = ecodeError;
        }
    }

    private final StandInServer server;
    private final Map<String, ECode> codes = new LinkedHashMap<>();
    private final List<Deal> deals = new ArrayList<>();
    private final Set<String> dropT04 = new HashSet<>(), dropT10 = new HashSet<>(), dropT07 = new HashSet<>();
    private int flowSeq;

    ECodeCommands(StandInServer server) {
        this.server = server;
    }

    void register(ProtoChannel proto, ECodeChannel ecode) {
        proto.register("tcodeCommand", true, this::tcode);
        proto.register("tcodeSearchCommand", true, this::tcodeSearch);
        proto.register("dealCommand", true, this::deal);
        ecode.register("T04", (s, r) -> t04(r));
        ecode.register("T05", (s, r) -> t05(r));
        ecode.register("T07", (s, r) -> t07(r));
        ecode.register("T10", (s, r) -> t10(r));
    }

    /** Seed codes: "HY…" ones for the protobuf channel, digits for the ECode channel. */
    synchronized void reset() {
        codes.clear();
        deals.clear();
        dropT04.clear();
        dropT10.clear();
        dropT07.clear();
        flowSeq = 0;
        String from = day(-365), to = day(365);
        add(new ECode("HY20240001", "商务套餐券", 3, from, to)).custom.put("使用说明", "仅限堂食");
        add(new ECode("HY20240002", "双人下午茶", 1, from, to)).operations.addAll(Arrays.asList("堂食", "外带"));
        ECode wash = add(new ECode("HY20240003", "洗车卡", 10, from, to));
        wash.operations.add("普通洗车");
        wash.asksCount = true;
        add(new ECode("HY20230009", "早餐券", 1, from, to)).used = 1;
        add(new ECode("HY20200001", "周年庆礼券", 1, "2020-01-01", "2020-12-31"));
        add(new ECode("88880001", "自助午餐券", 2, from, to)).custom.put("适用门店", "人民路店");
        add(new ECode("88880002", "电影票", 1, from, to)).operations.addAll(Arrays.asList("2D厅", "3D厅"));
        ECode cash = add(new ECode("88880003", "十元代金券", 5, from, to));
        cash.operations.add("抵扣");
        cash.asksCount = true;
        ECode family = add(new ECode("88880004", "家庭套餐券", 4, from, to));
        family.form.addAll(Arrays.asList(new String[] {"1", "1", "联系人"}, new String[] {"2", "2", "消费金额", "（元）"},
                new String[] {"3", "3", "就餐人数"}, new String[] {"4", "4", "验证密码"}));
        family.password = "6688";
        add(new ECode("88880005", "汽车养护券", 2, from, to)).tree.addAll(Arrays.asList(new String[] {"1", "5", "洗车"},
                new String[] {"2", "5", "保养"}, new String[] {"21", "5", "小保养", "2"}, new String[] {"22", "5", "大保养", "2"},
                new String[] {"211", "1", "车牌号", "21"}, new String[] {"221", "1", "车牌号", "22"}));
    }

    // ---------------------------------------------------------------- state for tests

    public synchronized ECode add(ECode c) {
        codes.put(c.code, c);
        return c;
    }

    public synchronized ECode code(String code) {
        return codes.get(code);
    }

    public synchronized List<Deal> deals() {
        return new ArrayList<>(deals);
    }

    /** The next T04 for this code is carried out but gets no reply (the connection is closed). */
    public synchronized void dropNextT04(String code) {
        dropT04.add(code);
    }

    /** The next T10 for this code gets no reply either. */
    public synchronized void dropNextT10(String code) {
        dropT10.add(code);
    }

    /** The next T07 for this code gets no reply (the connection is closed). */
    public synchronized void dropNextT07(String code) {
        dropT07.add(code);
    }

    /** Verifies count uses of a code for a terminal, as the commands do. */
    public synchronized Deal verify(Terminal t, String code, int count, String operation, long ecodeSerial) throws Refusal {
        ECode c = usable(code);
        if (count < 1)
            throw new Refusal("13", "核销数量至少为1");
        if (count > c.remaining())
            throw new Refusal("61", "核销数量超过剩余数量" + c.remaining());
        c.used += count;
        Deal d = new Deal(flowNo(), t.posNo, c, 1, count, operation, StandInServer.now(), ecodeSerial);
        deals.add(d);
        return d;
    }

    /** Records that a terminal issued a code daysAgo days ago (a 发券 record). */
    public synchronized Deal issue(Terminal t, String code, int daysAgo) {
        ECode c = codes.get(code);
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, -daysAgo);
        Deal d = new Deal(flowNo(), t.posNo, c, 0, c.total, null,
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(cal.getTime()), -1);
        deals.add(d);
        return d;
    }

    // ---------------------------------------------------------------- rules

    private ECode known(String code) throws Refusal {
        ECode c = code == null ? null : codes.get(code.trim());
        if (c == null)
            throw new Refusal("14", "凭证号无效");
        return c;
    }

    private ECode usable(String code) throws Refusal {
        ECode c = known(code);
        String today = day(0);
        if (today.compareTo(c.validTo) > 0)
            throw new Refusal("54", "凭证已过期");
        if (today.compareTo(c.validFrom) < 0)
            throw new Refusal("58", "凭证未到使用日期");
        if (c.remaining() <= 0)
            throw new Refusal("51", "凭证已使用完");
        return c;
    }

    private String flowNo() {
        return new SimpleDateFormat("yyyyMMdd").format(new Date()) + String.format("%06d", ++flowSeq);
    }

    private static String day(int offset) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, offset);
        return new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime());
    }

    private Deal lastVerification(String code) {
        Deal last = null;
        for (Deal d : deals)
            if (d.dealtype == 1 && !d.reversed && d.code.equals(code))
                last = d;
        return last;
    }

    private static int count(String text) throws Refusal {
        try {
            return Integer.parseInt(text == null ? "1" : text.trim());
        } catch (NumberFormatException e) {
            throw new Refusal("13", "核销数量无效");
        }
    }

    private static String status(ECode c) {
        if (day(0).compareTo(c.validTo) > 0)
            return "已过期";
        return c.remaining() > 0 ? "可使用" : "已用完";
    }

    // ---------------------------------------------------------------- protobuf channel

    /** Flat JSON {type:"1", usedCount, posNo, inputMode, isNeedDeal, code[, operation:[{no,datatype,describe}], operationCustom:[{num}]]}. */
    synchronized JSONObject tcode(ProtoChannel.Call call) {
        try {
            ECode c = usable(call.body.getString("code"));
            JSONArray chosen = call.body.getJSONArray("operation");
            String operation = c.operations.isEmpty() ? null : c.operations.get(0);
            int count = count(call.body.getString("usedCount"));
            if (chosen == null || chosen.isEmpty()) {
                if (c.asksCount)
                    return choice(c, "N03");
                if (c.operations.size() > 1)
                    return choice(c, "N05");
            } else {
                operation = operationByNo(c, chosen.getJSONObject(0).getString("no"));
                JSONArray custom = call.body.getJSONArray("operationCustom");
                if (custom != null && !custom.isEmpty())
                    count = count(custom.getJSONObject(0).getString("num"));
            }
            Deal d = verify(call.terminal, c.code, count, operation, -1);
            JSONObject reply = ProtoChannel.ok();
            reply.put("code", c.code);
            reply.put("verifyTime", d.time);
            reply.put("verifyResult", "核销成功");
            reply.put("totalNum", String.valueOf(d.totalNum));
            reply.put("usedNum", String.valueOf(d.usedNum));
            reply.put("lastNum", String.valueOf(d.lastNum));
            reply.put("custom", customRows(c, d));
            return reply;
        } catch (Refusal r) {
            return ProtoChannel.fail("01", r.getMessage());
        }
    }

    /** N05: pick one of the code's operations (two buttons); N03: how many uses (at most the remaining) of its first one. */
    private static JSONObject choice(ECode c, String function) {
        JSONObject reply = ProtoChannel.ok();
        reply.put("function", function);
        JSONArray custom = new JSONArray();
        JSONObject row = new JSONObject();
        if ("N03".equals(function)) {
            row.put("num", String.valueOf(c.remaining()));
        } else {
            row.put("title", c.name);
            row.put("content", "请选择核销项目");
        }
        custom.add(row);
        reply.put("operationCustom", custom);
        JSONArray ops = new JSONArray();
        for (int i = 0; i < ("N03".equals(function) ? 1 : c.operations.size()); i++) {
            JSONObject op = new JSONObject();
            op.put("no", String.valueOf(i + 1));
            op.put("datatype", "1");
            op.put("describe", c.operations.get(i));
            ops.add(op);
        }
        reply.put("operation", ops);
        return reply;
    }

    private static String operationByNo(ECode c, String no) throws Refusal {
        try {
            return c.operations.get(Integer.parseInt(no.trim()) - 1);
        } catch (RuntimeException e) {
            throw new Refusal("12", "核销项目无效");
        }
    }

    private static JSONArray customRows(ECode c, Deal d) {
        JSONArray rows = new JSONArray();
        for (Map.Entry<String, String> e : c.custom.entrySet())
            rows.add(new JSONObject().fluentPut(e.getKey(), e.getValue()));
        if (d != null && d.operation != null)
            rows.add(new JSONObject().fluentPut("核销项目", d.operation));
        return rows;
    }

    /** Flat JSON {type:"2", posNo, inputMode, isNeedDeal:"0", code}: the code's counts, state and rows. */
    synchronized JSONObject tcodeSearch(ProtoChannel.Call call) {
        try {
            ECode c = known(call.body.getString("code"));
            JSONObject reply = ProtoChannel.ok();
            reply.put("code", c.code);
            reply.put("totalNum", String.valueOf(c.total));
            reply.put("usedNum", String.valueOf(c.used));
            Deal last = lastVerification(c.code);
            if (last != null)
                reply.put("verifyTime", last.time);
            reply.put("verifyResult", status(c));
            reply.put("lastNum", String.valueOf(c.remaining()));
            JSONArray rows = customRows(c, null);
            rows.add(0, new JSONObject().fluentPut("凭证名称", c.name));
            rows.add(1, new JSONObject().fluentPut("有效期", c.validity()));
            reply.put("custom", rows);
            return reply;
        } catch (Refusal r) {
            return ProtoChannel.fail("01", r.getMessage());
        }
    }

    /** {method:"list", messageBody:{posno, pageNumber (from 0), pageSize, starttime, endtime, dealtype ""/"1"/"0"}}, newest first. */
    synchronized JSONObject deal(ProtoChannel.Call call) {
        if (!"list".equals(call.body.getString("method")))
            return ProtoChannel.fail("02", "不支持的方法");
        JSONObject q = call.body.getJSONObject("messageBody");
        String posNo = q.getString("posno"), type = q.getString("dealtype");
        String start = q.getString("starttime"), end = q.getString("endtime");
        List<Deal> found = new ArrayList<>();
        for (int i = deals.size() - 1; i >= 0; i--) {
            Deal d = deals.get(i);
            String date = d.time.substring(0, 10);
            if (d.posNo.equals(posNo) && date.compareTo(start) >= 0 && date.compareTo(end) <= 0
                    && (type == null || type.isEmpty() || type.equals(String.valueOf(d.dealtype))))
                found.add(d);
        }
        found.sort((a, b) -> b.time.compareTo(a.time));  // stable: the later of two in one second stays first
        int size = q.getIntValue("pageSize"), from = q.getIntValue("pageNumber") * size;
        JSONArray list = new JSONArray();
        for (int i = from; i >= 0 && i < found.size() && i < from + size; i++) {
            Deal d = found.get(i);
            ECode c = codes.get(d.code);
            JSONObject item = new JSONObject();
            item.put("code", d.code);
            item.put("dealtype", d.dealtype);
            item.put("flowNum", d.flowNo);
            item.put("totalNum", d.totalNum);
            item.put("usedNum", d.usedNum);
            item.put("lastNum", String.valueOf(d.lastNum));
            item.put("verifyTime", d.time);
            item.put("verifyResult", d.dealtype == 0 ? "发券成功" : d.reversed ? "已撤销" : "核销成功");
            JSONArray rows = customRows(c, d);
            rows.add(0, new JSONObject().fluentPut("凭证名称", c.name));
            item.put("custom", rows.toJSONString());
            list.add(item);
        }
        JSONObject reply = ProtoChannel.ok();
        reply.put("nonceStr", server.randomHex(8));
        reply.put("total", found.size());
        reply.put("resultList", list);
        return reply;
    }

    // ---------------------------------------------------------------- ECode channel

    private Terminal signedIn(ECodeChannel.Request req) throws Refusal {
        Terminal t = server.terminalByEcodeId(req.terminal);
        if (t == null)
            throw new Refusal("03", "终端未登记");
        return t;  // its sign is checked by ECodeChannel
    }

    private static ECodeChannel.Reply refused(Refusal r, Terminal t) {
        return ECodeChannel.Reply.fail(r.ecodeError, r.getMessage()).signWith(t == null ? null : t.securityKey);
    }

    /**
     * Fields in: 1 mode, 2 code, 3 count, then for a follow-up one 4 per part ("key\7type\7label" for N01,
     * "key\7type\7count" for N02, "key\7type\7label or value" per level of N04; N03 sends one part
     * "key\7type\7value\7key\7type\7value\7…"). A code with a choice and no part gets field 5 N01 (pick an
     * operation), N02 (pick one and a count), N03 (fill its form) or N04 (walk its tree) with the options or
     * entries as fields 4 "key\7type\7label[\7unit or parent]". Out on success: 2 code, 3 count, 6 name,
     * 8 total, 9 used, 10 remaining, 12 "title\7value" rows (with the values entered), 13 time, 14 "00".
     * Returns null (no reply) for the one T04 dropNextT04 asked to lose, after carrying it out.
     */
    synchronized ECodeChannel.Reply t04(ECodeChannel.Request req) {
        Terminal t = null;
        try {
            t = signedIn(req);
            ECode c = usable(req.text(2));
            List<String> parts = req.texts(4);
            String operation = c.operations.isEmpty() ? null : c.operations.get(0);
            Map<String, String> entered = new LinkedHashMap<>();
            if (parts.isEmpty() && (!c.form.isEmpty() || !c.tree.isEmpty())) {
                ECodeChannel.Reply ask = ECodeChannel.Reply.ok().add(5, c.form.isEmpty() ? "N04" : "N03").add(6, c.name);
                for (String[] entry : c.form.isEmpty() ? c.tree : c.form)
                    ask.add(4, String.join(SEP, entry));
                return ask.signWith(t.securityKey);
            }
            if (parts.isEmpty() && (c.asksCount || c.operations.size() > 1)) {
                ECodeChannel.Reply ask = ECodeChannel.Reply.ok().add(5, c.asksCount ? "N02" : "N01").add(6, c.name);
                for (int i = 0; i < c.operations.size(); i++)
                    ask.add(4, (i + 1) + SEP + (c.asksCount ? "3" : "5") + SEP + c.operations.get(i));
                return ask.signWith(t.securityKey);
            }
            if (!c.tree.isEmpty())
                operation = path(c, parts, entered);
            else if (!parts.isEmpty() && c.form.isEmpty())
                operation = operationByNo(c, parts.get(0).split(SEP)[0]);
            int count = c.form.isEmpty() ? count(req.text(3)) : form(c, parts.get(0), entered);
            Deal d = verify(t, c.code, count, operation, req.serial);
            if (dropT04.remove(c.code))
                return null;
            ECodeChannel.Reply reply = ECodeChannel.Reply.ok().add(2, c.code).add(3, String.valueOf(d.count))
                    .add(6, c.name).add(8, String.valueOf(d.totalNum)).add(9, String.valueOf(d.usedNum))
                    .add(10, String.valueOf(d.lastNum));
            for (Map.Entry<String, String> e : c.custom.entrySet())
                reply.add(12, e.getKey() + SEP + e.getValue());
            for (Map.Entry<String, String> e : entered.entrySet())
                reply.add(12, e.getKey() + SEP + e.getValue());
            if (operation != null)
                reply.add(12, "核销项目" + SEP + operation);
            return reply.add(13, d.time).add(14, "00").signWith(t.securityKey);
        } catch (Refusal r) {
            return refused(r, t);
        }
    }

    /**
     * N03: the form as sent back, "key\7type\7value\7…". Every entry is required; an amount has at most two
     * decimals, the integer is the count, the password must be the code's. Puts the other values in rows by
     * label (amounts with two decimals) and returns the count.
     */
    private static int form(ECode c, String part, Map<String, String> rows) throws Refusal {
        String[] sent = part.split(SEP, -1);
        Map<String, String> values = new HashMap<>();
        for (int i = 0; i + 2 < sent.length; i += 3)
            values.put(sent[i] + SEP + sent[i + 1], sent[i + 2].trim());
        int count = 1;
        for (String[] entry : c.form) {
            String label = entry[2], value = values.get(entry[0] + SEP + entry[1]);
            if (value == null || value.isEmpty())
                throw new Refusal("30", "请输入" + label);
            if (entry[1].equals("2")) {
                if (!value.matches("\\d+(\\.\\d{1,2})?"))
                    throw new Refusal("31", label + "格式错误");
                value = new BigDecimal(value).setScale(2).toPlainString();
            }
            if (entry[1].equals("3"))
                count = count(value);
            if (!entry[1].equals("4"))
                rows.put(label + (entry.length > 3 ? entry[3] : ""), value);
            else if (!value.equals(c.password))
                throw new Refusal("55", "密码错误");
        }
        return count;
    }

    /**
     * N04: one part per level from a root to a leaf of the code's tree, "key\7type\7label" for an option,
     * "key\7type\7value" for an input (required). Puts the inputs in rows; returns the options' labels, "/"-joined.
     */
    private static String path(ECode c, List<String> parts, Map<String, String> rows) throws Refusal {
        String parent = null;
        List<String> chosen = new ArrayList<>();
        for (String part : parts) {
            String[] sent = part.split(SEP, -1), entry = null;
            for (String[] e : c.tree)
                if (sent.length == 3 && e[0].equals(sent[0]) && e[1].equals(sent[1])
                        && Objects.equals(e.length > 3 ? e[3] : null, parent))
                    entry = e;
            if (entry == null || entry[1].equals("5") && !entry[2].equals(sent[2]))
                throw new Refusal("12", "核销项目无效");
            if (entry[1].equals("5"))
                chosen.add(entry[2]);
            else if (sent[2].trim().isEmpty())
                throw new Refusal("30", "请输入" + entry[2]);
            else
                rows.put(entry[2], sent[2].trim());
            parent = entry[0];
        }
        for (String[] e : c.tree)
            if (parent == null || e.length > 3 && e[3].equals(parent))
                throw new Refusal("12", "核销项目不完整");
        return String.join("/", chosen);
    }

    /** The terminal's verification of this code made by the T04 with this serial, or null. */
    private Deal attempt(Terminal t, String code, String serial) {
        for (Deal d : deals)
            if (d.dealtype == 1 && d.posNo.equals(t.posNo) && d.code.equals(code)
                    && serial != null && String.valueOf(d.ecodeSerial).equals(serial.trim()))
                return d;
        return null;
    }

    /** Fields in: 1 type, 2 code, 3 serial of the T04 to reverse. Gives its count back; out: 2 code, 10 remaining. */
    synchronized ECodeChannel.Reply t05(ECodeChannel.Request req) {
        Terminal t = null;
        try {
            t = signedIn(req);
            ECode c = known(req.text(2));
            Deal d = attempt(t, c.code, req.text(3));
            if (d == null || d.reversed)
                throw new Refusal("25", "原交易不存在");
            d.reversed = true;
            c.used -= d.count;
            return ECodeChannel.Reply.ok().add(2, c.code).add(10, String.valueOf(c.remaining())).signWith(t.securityKey);
        } catch (Refusal r) {
            return refused(r, t);
        }
    }

    /**
     * Fields in: 1 mode, 2 code. Out: 2 code, 4 name, 5 validity, 6 total, 7 used, 8 remaining, 10 "title\7value" rows.
     * Returns null (no reply) for the one T07 dropNextT07 asked to lose.
     */
    synchronized ECodeChannel.Reply t07(ECodeChannel.Request req) {
        Terminal t = null;
        try {
            t = signedIn(req);
            ECode c = known(req.text(2));
            if (dropT07.remove(c.code))
                return null;
            ECodeChannel.Reply reply = ECodeChannel.Reply.ok().add(2, c.code).add(4, c.name).add(5, c.validity())
                    .add(6, String.valueOf(c.total)).add(7, String.valueOf(c.used)).add(8, String.valueOf(c.remaining()));
            for (Map.Entry<String, String> e : c.custom.entrySet())
                reply.add(10, e.getKey() + SEP + e.getValue());
            return reply.signWith(t.securityKey);
        } catch (Refusal r) {
            return refused(r, t);
        }
    }

    /**
     * Fields in: 1 mode, 2 code, 3 serial of an earlier T04. Out: what that T04 did (2, 3, 6, 8, 9, 10, 13, 14 result).
     * Returns null (no reply) for the one T10 dropNextT10 asked to lose.
     */
    synchronized ECodeChannel.Reply t10(ECodeChannel.Request req) {
        Terminal t = null;
        try {
            t = signedIn(req);
            ECode c = known(req.text(2));
            Deal d = attempt(t, c.code, req.text(3));
            if (d == null)
                throw new Refusal("25", "原交易不存在");
            if (dropT10.remove(c.code))
                return null;
            return ECodeChannel.Reply.ok().add(2, c.code).add(3, String.valueOf(d.count)).add(6, c.name)
                    .add(8, String.valueOf(d.totalNum)).add(9, String.valueOf(d.usedNum)).add(10, String.valueOf(d.lastNum))
                    .add(13, d.time).add(14, d.reversed ? "25" : "00").signWith(t.securityKey);
        } catch (Refusal r) {
            return refused(r, t);
        }
    }
}
