// Stand-in for the app's back-end server: the entry point and the in-memory state (terminals,
// issued workKeys and ECode security keys, published app versions, served files), plus the
// small API the tests use. It runs three listeners on 127.0.0.1: the protobuf/JSON channel
// (ProtoChannel, 9900), the binary ECode channel (ECodeChannel, 9901) and plain HTTP (HttpFiles, 9980).
package com.belvalor.standin;

import com.belvalor.ecode.net.BusinessClient;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class StandInServer {
    /** The loopback address it listens on (property standin.host; the app is pointed at it through its setting). */
    public static final String HOST = System.getProperty("standin.host", "127.0.0.1");
    public static final int PROTO_PORT = BusinessClient.HOST_PORT;  // 9900
    public static final int ECODE_PORT = 9901;                      // literal in Tcode.ecode
    public static final int HTTP_PORT = 9980;

    /** Seed terminal. */
    public static final String SEED_POS_NO = "10001", SEED_PASSWORD = "123456";
    public static final String SEED_OLD_POS_NO = "1234567", SEED_OLD_PASSWORD = "888888";

    /** System property holding a Runnable that stops the running instance (it may come from another class loader). */
    private static final String RUNNING = "com.belvalor.standin.stop";
    private static StandInServer instance;

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Terminal> terminals = new LinkedHashMap<>();
    private final Map<String, String> workKeys = new HashMap<>();        // workKey -> posNo
    private final Map<String, Version> versions = new HashMap<>();      // appType -> published version
    private final Map<String, byte[]> files = new HashMap<>();          // HTTP path -> bytes

    final ProtoChannel proto = new ProtoChannel(this);
    final ECodeChannel ecode = new ECodeChannel(this);
    final HttpFiles http = new HttpFiles(this);
    final PushChannel push = new PushChannel();
    final FansCommands fans = new FansCommands(this);
    final AlipayCommands alipay = new AlipayCommands(this);
    final WechatPayCommands wechatPay = new WechatPayCommands(this);
    final ECodeCommands ecodes = new ECodeCommands(this);

    private StandInServer() {
        // command families
        TerminalCommands.register(proto);
        AppStoreTcodes.register(ecode);
        fans.register(proto, ecode);
        alipay.register(proto);
        wechatPay.register(proto);
        ecodes.register(proto, ecode);
    }

    public static final class Version {
        public final String version, path;
        Version(String version, String path) {
            this.version = version;
            this.path = path;
        }
    }

    // ---------------------------------------------------------------- lifecycle

    /** Starts the server once per JVM (idempotent) in the seed state and returns it. */
    public static synchronized StandInServer start() {
        if (instance != null)
            return instance;
        // A copy of this class from another class loader (e.g. another Robolectric sandbox) may hold the ports.
        Object previous = System.getProperties().get(RUNNING);
        if (previous instanceof Runnable)
            ((Runnable) previous).run();
        StandInServer server = new StandInServer();
        server.reset();
        try {
            server.proto.start();
            server.ecode.start();
            server.http.start();
            server.push.start();
        } catch (IOException e) {
            server.stop();
            throw new IllegalStateException("stand-in server cannot listen", e);
        }
        instance = server;
        System.getProperties().put(RUNNING, (Runnable) server::stop);
        return server;
    }

    public void stop() {
        proto.stop();
        ecode.stop();
        http.stop();
        push.stop();
        synchronized (StandInServer.class) {
            if (instance == this) {
                instance = null;
                System.getProperties().remove(RUNNING);
            }
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("stand-in server: protobuf " + HOST + ":" + PROTO_PORT + ", ECode " + HOST + ":" + ECODE_PORT
                + ", HTTP http://" + HOST + ":" + HTTP_PORT + "/, UDP push " + HOST + ":" + PushChannel.PORT + " ; terminal " + SEED_POS_NO + "/" + SEED_PASSWORD);
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- state

    /** Back to the seed state; drops open protobuf connections. */
    public void reset() {
        synchronized (this) {
            terminals.clear();
            workKeys.clear();
            versions.clear();
            files.clear();
            addTerminal(new Terminal(SEED_POS_NO, SEED_PASSWORD, "前台收银1号", "S0001", "百味轩餐饮有限公司",
                    "ST0001", "百味轩人民路店", "0571-88886666")
                    .withOldTerminal(SEED_OLD_POS_NO, SEED_OLD_PASSWORD, "百味轩餐饮有限公司"));
            fans.reset();
        }
        alipay.reset();
        wechatPay.reset();
        ecodes.reset();
        proto.closeConnections();
        push.reset();
    }

    public synchronized Terminal addTerminal(Terminal t) {
        terminals.put(t.posNo, t);
        return t;
    }

    public synchronized Terminal terminal(String posNo) {
        return posNo == null ? null : terminals.get(posNo);
    }

    /** The terminal whose old ECode terminal number packs to this hex text (as sent on the ECode channel). */
    public synchronized Terminal terminalByEcodeId(String hex) {
        for (Terminal t : terminals.values())
            if (t.ecodeId() != null && t.ecodeId().equalsIgnoreCase(hex))
                return t;
        return null;
    }

    public synchronized String issueWorkKey(Terminal t) {
        String key = randomHex(16);
        workKeys.put(key, t.posNo);
        return key;
    }

    /** The terminal a workKey was issued to, or null when unknown. */
    public synchronized Terminal terminalOfWorkKey(String workKey) {
        return workKey == null ? null : terminal(workKeys.get(workKey));
    }

    /** Makes every workKey of the terminal unknown (the app then has to log in again). */
    public synchronized void invalidateWorkKeys(String posNo) {
        workKeys.values().removeIf(posNo::equals);
    }

    public synchronized String issueSecurityKey(Terminal t) {
        t.securityKey = randomHex(8).toUpperCase();
        return t.securityKey;
    }

    /** Publishes an app package for an app type (e.g. "wechatpay_phone") and serves its bytes over HTTP; returns its path. */
    public synchronized String publishVersion(String appType, String version, byte[] bytes) {
        String path = "/apk/" + appType + "-" + version + ".apk";
        versions.put(appType, new Version(version, path));
        files.put(path, bytes);
        return path;
    }

    public synchronized Version publishedVersion(String appType) {
        return versions.get(appType);
    }

    /** Serves bytes at an HTTP path (e.g. fan photos); returns the URL on 127.0.0.1. */
    public synchronized String putFile(String path, byte[] bytes) {
        files.put(path, bytes);
        return url(HOST, path);
    }

    public synchronized byte[] file(String path) {
        return files.get(path);
    }

    /** A customer opens a QR order's payUrl and pays it (the seed Alipay buyer, or WeChat); null when no order waits on it. */
    byte[] payByUrl(String url) throws IOException {
        String state = alipay.payQr(url, AlipayCommands.BUYER);
        if (state == null && wechatPay.payByUrl(url))
            state = "SUCCESS";
        return state == null ? null : state.getBytes(StandardCharsets.UTF_8);
    }

    public static String url(String host, String path) {
        return "http://" + host + ":" + HTTP_PORT + path;
    }

    /** The UDP push channel: messages for a terminal, see PushChannel. */
    public PushChannel push() {
        return push;
    }

    /** The fans, their flows and the codes handed out: see FansCommands. */
    public FansCommands fans() {
        return fans;
    }

    /** The Alipay orders, refunds and buyers, and the customer's side of a payment. */
    public AlipayCommands alipay() {
        return alipay;
    }

    /** The WeChat Pay orders, refunds and payment codes. */
    public WechatPayCommands wechatPay() {
        return wechatPay;
    }

    /** E-codes and the deals made with them: see ECodeCommands. */
    public ECodeCommands ecodes() {
        return ecodes;
    }

    /** Open protobuf connections (for pushes): see ProtoChannel. */
    public ProtoChannel proto() {
        return proto;
    }

    // ---------------------------------------------------------------- helpers

    /** The server's current time in the text form it sends (login "timestamp", T01 field 7). */
    public static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    public String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b)
            sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }
}
