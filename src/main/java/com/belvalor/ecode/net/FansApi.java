/*
 * Sends the fans requests to the business server. Each call opens a new socket and, when no
 * workKey is held yet, logs in on that socket first. It then sends one fansCommand whose body
 * names the method and carries workKey, nonceStr and posNo, and returns the single reply it reads
 * back. The body is built after the login step, so it carries the key that login just returned.
 */
package com.belvalor.ecode.net;

import com.belvalor.proxy.message.Protocol;

import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

/**
 * 微信粉丝：吸粉二维码、粉丝总数、粉丝列表
 */
public class FansApi extends BusinessClient {
    private static final String FANS_COMMAND = "fansCommand";

    /**
     * 吸粉二维码，应答 codeData
     */
    public Protocol.Response getFansCode() throws IOException {
        Socket socket = startSocket();
        // Logging in on the same socket before building the body means a fresh key is already in
        // workKey when body() reads it.
        if (!isValidWorkKey())
            workKey = getWorkKey(socket);
        return send(socket, FANS_COMMAND, body("getFansCode"));
    }

    /**
     * 粉丝总数，应答 countNum
     */
    public Protocol.Response getTotalFans() throws IOException {
        Socket socket = startSocket();
        if (!isValidWorkKey())
            workKey = getWorkKey(socket);
        return send(socket, FANS_COMMAND, body("getTotalFans"));
    }

    /**
     * 分页粉丝列表，应答 page{totalElements, elements}；时间为空表示全部
     */
    public Protocol.Response getFansList(String pageNo, String pageSize, String startTime, String endTime) throws IOException {
        Socket socket = startSocket();
        if (!isValidWorkKey())
            workKey = getWorkKey(socket);
        // Built only after any login above; building it earlier would capture the old, empty key.
        Map<String, Object> jsonMap = body("getFansList");
        jsonMap.put("pageNo", pageNo);
        jsonMap.put("pageSize", pageSize);
        jsonMap.put("startTime", startTime);
        jsonMap.put("endTime", endTime);
        return send(socket, FANS_COMMAND, jsonMap);
    }

    /**
     * Reads the static workKey and USER_ACCOUNT at the moment it is called, and draws a new
     * nonceStr each time.
     */
    private Map<String, Object> body(String method) {
        Map<String, Object> jsonMap = new HashMap<String, Object>();
        jsonMap.put("method", method);
        jsonMap.put("workKey", workKey);
        jsonMap.put("nonceStr", RANDOM.nextDouble() + "");
        jsonMap.put("posNo", USER_ACCOUNT);
        return jsonMap;
    }
}
