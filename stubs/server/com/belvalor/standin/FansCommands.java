// Stand-in for the app's back-end server: the fans family. Its state is the merchant's fans (id =
// the fan's code, nickname, photo served over HTTP, level and discount, mobile, stored value in fen,
// points, payment password, follow time), the codes it hands out and the fans' flows. It answers
// "fansServiceCommand" (fan lookup, top-up, stored-value payment, points exchange, the not-bound
// notice), "fansCommand" (follow QR, fan count, fan list), the wxpayCommand methods
// getCodeByLiveCoupon / getCodeByFerriswheel and C99 (payment password) carried as T09.
package com.belvalor.standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class FansCommands {

    /** One fan. stored is in fen. */
    public static final class Fan {
        public final String id, nickname, photoPath, levelName, mobile, followTime;
        public final int rate;  // discount in percent, 0 = none
        public volatile long stored;
        public volatile int points;
        public volatile String password;

        Fan(String id, String nickname, String levelName, int rate, String mobile, long stored, int points,
            String password, String followTime) {
            this.id = id;
            this.nickname = nickname;
            this.photoPath = "/fans/photo/" + id + ".png";
            this.levelName = levelName;
            this.rate = rate;
            this.mobile = mobile;
            this.stored = stored;
            this.points = points;
            this.password = password;
            this.followTime = followTime;
        }
    }

    /** One top-up, payment or exchange. */
    public static final class Flow {
        public final String flowNo, time, remark;

        Flow(String flowNo, String time, String remark) {
            this.flowNo = flowNo;
            this.time = time;
            this.remark = remark;
        }
    }

    private final StandInServer server;
    private final Map<String, Fan> fans = new LinkedHashMap<>();
    private final List<Flow> flows = new ArrayList<>();
    private final List<String> codes = new ArrayList<>();        // QR contents handed out, oldest first
    private final List<String> notBound = new ArrayList<>();     // fans told to bind a mobile

    FansCommands(StandInServer server) {
        this.server = server;
    }

    void register(ProtoChannel proto, ECodeChannel ecode) {
        proto.register("fansServiceCommand", true, this::fansService);
        proto.registerMethod("fansCommand", "getFansCode", true, this::fansCode);
        proto.registerMethod("fansCommand", "getTotalFans", true, this::totalFans);
        proto.registerMethod("fansCommand", "getFansList", true, this::fansList);
        proto.registerMethod("wxpayCommand", "getCodeByLiveCoupon", true,
                call -> actionCode(call, "coupon", "关注领券：满50减10", "扫码关注公众号即可领取满50减10元代金券，每人限领一张"));
        proto.registerMethod("wxpayCommand", "getCodeByFerriswheel", true,
                call -> actionCode(call, "raffle", "关注抽奖：幸运大转盘", "扫码关注公众号参与幸运大转盘，百分百中奖"));
        ecode.registerCcode("C99", this::c99);
    }

    /** Seed state: twelve fans, followed today (2), yesterday, the day before, 4, 20 and 40–90 days ago. */
    synchronized void reset() {
        fans.clear();
        flows.clear();
        codes.clear();
        notBound.clear();
        add(new Fan("60000001", "林小雨", "金卡会员", 85, "13800001111", 50000, 1200, "123456", day(0, "00:00:01")));
        add(new Fan("60000002", "陈大山", "普通会员", 0, "", 2000, 80, "654321", day(0, "00:00:00")));
        add(new Fan("60000003", "王晓明", "银卡会员", 95, "13900002222", 10000, 300, "111111", day(1, "10:00:00")));
        add(new Fan("60000004", "赵丽", "普通会员", 0, "13700003333", 0, 0, "222222", day(2, "10:00:00")));
        add(new Fan("60000005", "孙强", "普通会员", 0, "13600004444", 800, 20, "333333", day(4, "10:00:00")));
        add(new Fan("60000006", "周敏", "银卡会员", 95, "13500005555", 3000, 150, "444444", day(20, "10:00:00")));
        String[] older = {"吴刚", "郑爽", "冯涛", "何静", "许诺", "邓超"};
        for (int i = 0; i < older.length; i++)
            add(new Fan("6000001" + i, older[i], "普通会员", 0, "1330000000" + i, 100 * i, 10 * i, "000000",
                    day(40 + 10 * i, "10:00:00")));
    }

    private void add(Fan f) {
        fans.put(f.id, f);
        server.putFile(f.photoPath, photo(f.id));
    }

    // ---------------------------------------------------------------- state for the tests

    public synchronized Fan fan(String id) {
        return fans.get(id);
    }

    public synchronized List<Flow> flows() {
        return new ArrayList<>(flows);
    }

    public synchronized List<String> codes() {
        return new ArrayList<>(codes);
    }

    public synchronized List<String> notBoundNotices() {
        return new ArrayList<>(notBound);
    }

    // ---------------------------------------------------------------- fansServiceCommand (body member "command")

    private JSONObject fansService(ProtoChannel.Call call) {
        String command = call.body.getString("command");
        synchronized (this) {
            Fan f = fans.get(call.body.getString("hyUserId"));
            if (f == null)
                return ProtoChannel.fail("01", "未查询到该粉丝信息");
            switch (String.valueOf(command)) {
                case "getFansInfo":
                    return info(call, f);
                case "fansStored":
                    return store(call, f);
                case "fansConsume":
                    return consume(call, f);
                case "integralConvert":
                    return convert(call, f);
                case "pushNoBindingMsg":
                    notBound.add(f.id);
                    return ProtoChannel.ok();
                default:
                    return ProtoChannel.error("99", "不支持的命令：" + command);
            }
        }
    }

    private JSONObject info(ProtoChannel.Call call, Fan f) {
        JSONObject o = ProtoChannel.ok();
        o.put("hyUserId", f.id);
        o.put("wxNickName", f.nickname);
        o.put("wxPhoto", photoUrl(call, f));
        o.put("fansLevelName", f.levelName);
        o.put("memberLevelRate", f.rate);
        o.put("mobile", f.mobile);
        o.put("stored", f.stored);
        o.put("integral", f.points);
        return o;
    }

    /** {paidin (fen), remark}: raises the balance. */
    private JSONObject store(ProtoChannel.Call call, Fan f) {
        long amount = call.body.getLongValue("paidin");
        if (amount <= 0)
            return ProtoChannel.fail("02", "储值金额不正确");
        f.stored += amount;
        Flow flow = flow(call.body.getString("remark"));
        JSONObject o = ProtoChannel.ok();
        o.put("storedTime", flow.time);
        o.put("flowNo", flow.flowNo);
        o.put("amount", amount);
        o.put("giveAmount", 0);
        o.put("balance", f.stored);
        o.put("remark", flow.remark);
        o.put("storeName", call.terminal.storeName);
        return o;
    }

    /** {paidin (fen), remark, inputPassword}: checks the password and the balance, lowers it. */
    private JSONObject consume(ProtoChannel.Call call, Fan f) {
        long amount = call.body.getLongValue("paidin");
        if (f.password == null || !f.password.equals(call.body.getString("inputPassword")))
            return ProtoChannel.fail("03", "支付密码错误");
        if (amount <= 0 || amount > f.stored)
            return ProtoChannel.fail("04", "储值余额不足");
        f.stored -= amount;
        Flow flow = flow(call.body.getString("remark"));
        JSONObject o = ProtoChannel.ok();
        o.put("consumeTime", flow.time);
        o.put("flowNo", flow.flowNo);
        o.put("backAmount", 0);
        o.put("balance", f.stored);
        o.put("storeName", call.terminal.storeName);
        return o;
    }

    /** {paidin (points), remark}: spends points. */
    private JSONObject convert(ProtoChannel.Call call, Fan f) {
        int points = call.body.getIntValue("paidin");
        if (points <= 0 || points > f.points)
            return ProtoChannel.fail("05", "积分不足");
        f.points -= points;
        Flow flow = flow(call.body.getString("remark"));
        JSONObject o = ProtoChannel.ok();
        o.put("convertTime", flow.time);
        o.put("flowNo", flow.flowNo);
        o.put("integral", String.valueOf(points));
        o.put("balance", String.valueOf(f.points));
        o.put("storeName", call.terminal.storeName);
        return o;
    }

    private Flow flow(String remark) {
        Date now = new Date();
        String no = new SimpleDateFormat("yyyyMMddHHmmss").format(now) + String.format("%04d", flows.size() + 1);
        Flow flow = new Flow(no, StandInServer.now(), remark == null ? "" : remark);
        flows.add(flow);
        return flow;
    }

    // ---------------------------------------------------------------- fansCommand (body member "method")

    /** A new follow QR for the terminal's store each time. */
    private synchronized JSONObject fansCode(ProtoChannel.Call call) {
        JSONObject o = ProtoChannel.ok();
        o.put("codeData", issue(call, "follow", "store=" + call.terminal.storeId));
        return o;
    }

    private synchronized JSONObject totalFans(ProtoChannel.Call call) {
        JSONObject o = ProtoChannel.ok();
        o.put("countNum", String.valueOf(fans.size()));
        return o;
    }

    /** {pageNo (from 0), pageSize, startTime, endTime ("" = open)}: the fans followed in the range, newest first. */
    private synchronized JSONObject fansList(ProtoChannel.Call call) {
        String from = call.body.getString("startTime"), to = call.body.getString("endTime");
        List<Fan> found = new ArrayList<>();
        for (Fan f : fans.values())
            if ((from == null || from.isEmpty() || f.followTime.compareTo(from) >= 0)
                    && (to == null || to.isEmpty() || f.followTime.compareTo(to) <= 0))
                found.add(f);
        found.sort((a, b) -> b.followTime.compareTo(a.followTime));
        int size = Integer.parseInt(call.body.getString("pageSize"));
        int first = Integer.parseInt(call.body.getString("pageNo")) * size;
        JSONArray elements = new JSONArray();
        for (int i = first; i < Math.min(first + size, found.size()); i++) {
            JSONObject e = new JSONObject();
            e.put("photo", photoUrl(call, found.get(i)));
            e.put("nikeName", found.get(i).nickname);
            e.put("timeStamp", found.get(i).followTime);
            elements.add(e);
        }
        JSONObject page = new JSONObject();
        page.put("totalElements", found.size());
        page.put("elements", elements);
        JSONObject o = ProtoChannel.ok();
        o.put("page", page);
        return o;
    }

    // ---------------------------------------------------------------- wxpayCommand: the on-site actions

    private synchronized JSONObject actionCode(ProtoChannel.Call call, String kind, String title, String content) {
        JSONObject body = new JSONObject();
        body.put("urlContent", issue(call, kind, "store=" + call.terminal.storeId));
        body.put("title", title);
        body.put("content", content);
        JSONObject o = ProtoChannel.ok();
        o.put("messageBody", body);
        return o;
    }

    private String issue(ProtoChannel.Call call, String kind, String query) {
        String code = StandInServer.url(host(call), "/fans/" + kind) + "?" + query + "&ticket=" + (codes.size() + 1);
        codes.add(code);
        return code;
    }

    // ---------------------------------------------------------------- C99 (T09): set the payment password

    /** Sub-fields 0 mode, 1 card (the fan's id), 2 new password. */
    private ECodeChannel.Reply c99(StandInServer server, ECodeChannel.Request req) {
        if (server.terminalByEcodeId(req.terminal) == null)
            return ECodeChannel.Reply.fail("03", "终端未登记");
        Map<String, String> sub = new HashMap<>();
        for (String t : req.texts(2))
            if (t.indexOf('\u0007') > 0)
                sub.put(t.substring(0, t.indexOf('\u0007')), t.substring(t.indexOf('\u0007') + 1));
        synchronized (this) {
            Fan f = fans.get(sub.get("1"));
            if (f == null)
                return ECodeChannel.Reply.fail("14", "卡号不存在");
            f.password = sub.get("2");
        }
        return ECodeChannel.Reply.ok();
    }

    // ---------------------------------------------------------------- helpers

    /** The photo's URL on the host the app reached us on. */
    private static String photoUrl(ProtoChannel.Call call, Fan f) {
        return StandInServer.url(host(call), f.photoPath);
    }

    private static String host(ProtoChannel.Call call) {
        return call.connection.socket.getLocalAddress().getHostAddress();
    }

    /** The date daysAgo days back with the given time of day, as "yyyy-MM-dd HH:mm:ss". */
    private static String day(int daysAgo, String time) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -daysAgo);
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime()) + " " + time;
    }

    /** A small PNG in a colour of the fan's own. */
    private static byte[] photo(String id) {
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        Color colour = new Color(id.hashCode() & 0xffffff);
        for (int x = 0; x < 32; x++)
            for (int y = 0; y < 32; y++)
                image.setRGB(x, y, colour.getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
