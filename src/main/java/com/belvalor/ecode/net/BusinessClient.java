/*
 * Base for the business-server calls. startSocket opens a TCP connection, and send serializes a
 * map to JSON and signs it as MD5(json + SIGN_KEY). It then writes the request length-prefixed and
 * reads exactly one length-prefixed reply on the same socket. workKey is static, so all subclasses
 * share one session key. Subclasses check isValidWorkKey and, when needed, log in first on the
 * same socket before sending their own command.
 */
package com.belvalor.ecode.net;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.belvalor.proxy.message.Protocol;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * 业务服务器连接：protobuf 报文（长度前缀），正文为 JSON
 */
public class BusinessClient {
    public static String HOST_IP = "app.server.example";
    public static final int HOST_PORT = 9900;
    private static final int DEFAULT_TIMEOUT = 30000;
    protected static final String LOGIN_COMMAND = "loginCommand";
    protected static final String SIGN_KEY = "YOUR_SIGN_KEY";
    protected static final SecureRandom RANDOM = new SecureRandom();

    public static String USER_ACCOUNT = "";
    public static String USER_PASSWORD = "";
    /**
     * Null until a login reply supplies one, and shared by every BusinessClient subclass.
     */
    public static String workKey;

    public Socket startSocket() throws IOException {
        return startSocket(DEFAULT_TIMEOUT);
    }

    public Socket startSocket(int timeoutMs) throws IOException {
        Socket socket = new Socket();
        // The connect step always waits up to DEFAULT_TIMEOUT; timeoutMs only sets the read
        // timeout below.
        socket.connect(new InetSocketAddress(HOST_IP, HOST_PORT), DEFAULT_TIMEOUT);
        // A read that waits longer than timeoutMs throws SocketTimeoutException out of
        // getResponse.
        socket.setSoTimeout(timeoutMs);
        return socket;
    }

    protected boolean isValidWorkKey() {
        return workKey != null && !workKey.equals("");
    }

    /**
     * 以当前终端账号在此连接上重新登录，取得新的 workKey（失败时为 null）
     */
    protected String getWorkKey(Socket socket) throws IOException {
        // The login goes over the caller's socket, so the request that follows uses the same
        // connection.
        Protocol.Response response = send(socket, LOGIN_COMMAND, loginBody());
        if (response == null)
            return null;
        JSONObject obj = JSON.parseObject(response.getMessage());
        // Yields null when the reply body does not parse to an object or has no workKey key.
        return obj == null ? null : obj.getString("workKey");
    }

    protected Map<String, Object> loginBody() {
        Map<String, Object> jsonMap = new HashMap<String, Object>();
        jsonMap.put("method", "login");
        jsonMap.put("posNo", USER_ACCOUNT);
        // The password is sent only as its lowercase MD5 hex digest.
        jsonMap.put("password", EncodeUtils.encodeMD5(USER_PASSWORD));
        // A fresh random double as text, such as "0.4178...", so each body and therefore each sign
        // differs.
        jsonMap.put("nonceStr", RANDOM.nextDouble() + "");
        return jsonMap;
    }

    protected Protocol.Response send(Socket socket, String command, Map<String, Object> jsonMap) throws IOException {
        String json = JSON.toJSONString(jsonMap);
        // The JSON is serialized once and used for both the sign and the message, so the server
        // hashes exactly the string that was signed.
        Protocol.Request request = Protocol.Request.newBuilder()
                .setPartner("HY001S")
                .setCommand(command)
                .setSign(EncodeUtils.encodeMD5(json + SIGN_KEY, "utf-8"))
                .setMessage(json)
                .build();
        // writeDelimitedTo puts a varint length before the message bytes, which is what
        // parseDelimitedFrom expects on the other side.
        request.writeDelimitedTo(socket.getOutputStream());
        return getResponse(socket);
    }

    /**
     * 读取一条应答（或推送）；连接已关闭时返回 null。不关闭连接
     */
    protected Protocol.Response getResponse(Socket socket) throws IOException {
        return Protocol.Response.parseDelimitedFrom(socket.getInputStream());
    }
}
