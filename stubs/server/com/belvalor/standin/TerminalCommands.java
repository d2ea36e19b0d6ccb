// Stand-in for the app's back-end server: the terminal commands of the protobuf channel –
// "loginCommand" (terminal login, issues a workKey) and "updateCommand" (app version check).
package com.belvalor.standin;

import com.alibaba.fastjson.JSONObject;
import com.belvalor.ecode.net.EncodeUtils;

final class TerminalCommands {
    private TerminalCommands() {
    }

    static void register(ProtoChannel channel) {
        channel.register("loginCommand", false, TerminalCommands::login);
        channel.register("updateCommand", true, TerminalCommands::update);
    }

    /** {method:"login", posNo, password: lower-hex MD5, nonceStr}. */
    static JSONObject login(ProtoChannel.Call call) {
        String posNo = call.body.getString("posNo");
        String password = call.body.getString("password");
        if (posNo == null || posNo.isEmpty())
            return ProtoChannel.fail("01", "终端号不能为空");
        Terminal t = call.server.terminal(posNo);
        if (t == null || password == null || !EncodeUtils.encodeMD5(t.password).equalsIgnoreCase(password))
            return ProtoChannel.fail("01", "终端号或密码错误");

        String workKey = call.server.issueWorkKey(t);

        JSONObject shop = new JSONObject();
        shop.put("id", t.shopId);
        shop.put("name", t.shopName);
        JSONObject store = new JSONObject();
        store.put("id", t.storeId);
        store.put("name", t.storeName);
        store.put("tel", t.storeTel);
        JSONObject posInfo = new JSONObject();
        posInfo.put("name", t.name);
        posInfo.put("shop", shop);
        posInfo.put("store", store);
        if (t.oldPosNo != null && !t.oldPosNo.isEmpty()) {
            posInfo.put("oldPosNo", t.oldPosNo);
            if (t.oldPosPwd != null)
                posInfo.put("oldPosPwd", t.oldPosPwd);
        }
        JSONObject reply = ProtoChannel.ok();
        reply.put("workKey", workKey);
        reply.put("posInfo", posInfo);
        reply.put("timestamp", StandInServer.now());
        return reply;
    }

    /** {workKey, nonceStr, appType, version}: versionInfo only when a different version is published for appType. */
    static JSONObject update(ProtoChannel.Call call) {
        JSONObject reply = ProtoChannel.ok();
        StandInServer.Version v = call.server.publishedVersion(call.body.getString("appType"));
        if (v != null && !v.version.equals(call.body.getString("version"))) {
            JSONObject info = new JSONObject();
            info.put("version", v.version);
            // same host the app reached us on
            info.put("fileUrl", StandInServer.url(call.connection.socket.getLocalAddress().getHostAddress(), v.path));
            reply.put("versionInfo", info);
        }
        return reply;
    }
}
