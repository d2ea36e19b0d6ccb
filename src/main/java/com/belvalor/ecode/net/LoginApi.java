/*
 * Sends the terminal login and the version check, each over a new socket and each reading one
 * reply. The version check logs in first when no workKey is held.
 */
package com.belvalor.ecode.net;

import com.belvalor.proxy.message.Protocol;

import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

public class LoginApi extends BusinessClient {
    private static final String UPDATE_COMMAND = "updateCommand";

    /**
     * 终端登录，使用 USER_ACCOUNT / USER_PASSWORD
     */
    public Protocol.Response requestLogin() throws IOException {
        // No workKey check here, because this request is itself the login that a key comes from.
        Socket socket = startSocket();
        return send(socket, LOGIN_COMMAND, loginBody());
    }

    /**
     * 版本检查
     */
    public Protocol.Response updateCommand(String appType, String version) throws IOException {
        Socket socket = startSocket();
        if (!isValidWorkKey())
            workKey = getWorkKey(socket);
        // Unlike the fans bodies, this one has no method or posNo field, only the key, nonce, app
        // type and version.
        Map<String, Object> jsonMap = new HashMap<String, Object>();
        jsonMap.put("workKey", workKey);
        jsonMap.put("nonceStr", RANDOM.nextDouble() + "");
        jsonMap.put("appType", appType);
        jsonMap.put("version", version);
        return send(socket, UPDATE_COMMAND, jsonMap);
    }
}
