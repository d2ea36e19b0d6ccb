/*
 * Builds and sends four signed voucher-code requests over an already connected socket and returns
 * the server's reply to each. Every public method follows the same order. First it replaces the
 * inherited workKey through getWorkKey if isValidWorkKey rejects it. Next it fills a HashMap and
 * serializes it with fastjson, then signs that exact JSON text. Finally it writes one
 * length-delimited Protocol.Request and reads the answer with getResponse on the same socket. The
 * search call uses its own command, while plain and selected verification share TCODE_COMMAND and
 * differ only in payload keys.
 */
package com.belvalor.ecode.net;

import com.alibaba.fastjson.JSON;
import com.belvalor.ecode.global.Constants;
import com.belvalor.proxy.message.Protocol;

import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class VerificationClient extends BusinessClient {
    /**
     * Used only by requestSearchVerify; the three verification methods send TCODE_COMMAND instead.
     */
    private static final String SEARCH_COMMAND = "tcodeSearchCommand";
    private static final String TCODE_COMMAND = "tcodeCommand";
    /**
     * Copied from USER_ACCOUNT when the instance is constructed, and sent as "posNo" in every
     * payload from this client.
     */
    private final String posNo = USER_ACCOUNT;

    /**
     * 查询验证码状态
     *
     * @param mSocket socket
     * @param verifyNo 券码
     * @return Protocol.Response
     */
    public Protocol.Response requestSearchVerify(Socket mSocket, String verifyNo) {
        try {
            // Must run before the map is filled, because the map reads workKey; a key fetched here
            // is kept in the shared field and reused by later calls on this client.
            if (!isValidWorkKey())
                workKey = getWorkKey(mSocket);

            Map<String, Object> jsonMap = new HashMap<String, Object>();
            jsonMap.put("type", "2");
            jsonMap.put("workKey", workKey);
            // Concatenating a double with "" gives its decimal text, so a draw of 0.25 is sent as
            // the string "0.25", which makes each payload's text differ.
            jsonMap.put("nonceStr", RANDOM.nextDouble() + "");
            jsonMap.put("posNo", posNo);
            jsonMap.put("inputMode", Constants.mode);
            // A search sends type "2", isNeedDeal "0" and no usedCount, whereas every verification
            // method sends type "1", isNeedDeal "1" and usedCount "1".
            jsonMap.put("isNeedDeal", "0");
            jsonMap.put("code", verifyNo);
            String json = JSON.toJSONString(jsonMap);
            // The sign covers the same json string that is set as the message, so the two must
            // come from one serialization; building the JSON again could reorder HashMap keys and
            // break the match.
            Protocol.Request request = Protocol.Request.newBuilder()
                    .setPartner("HY001S")
                    .setCommand(SEARCH_COMMAND)
                    .setSign(EncodeUtils.encodeMD5(json + SIGN_KEY, "utf-8"))
                    .setMessage(json)
                    .build();
            // The protobuf message is written with a length prefix, and the reply is read back
            // from the same socket, so two calls must not share one socket at the same time.
            request.writeDelimitedTo(mSocket.getOutputStream());
            return getResponse(mSocket);
        } catch (Exception e) {
            // Any failure in the block, from fetching the work key to building JSON or reading the
            // reply, is turned into this single RuntimeException with a fixed message, and the
            // original exception is not passed on.
            throw new RuntimeException("Socket连接已断开，请重新登录");
        }

    }

    /**
     * 普通验证
     *
     * @param mSocket socket
     * @param verifyNo 券码
     * @return Protocol.Response
     */
    public Protocol.Response requestVoucherVerify(Socket mSocket, String verifyNo) {
        try {
            if (!isValidWorkKey())
                workKey = getWorkKey(mSocket);

            Map<String, Object> jsonMap = new HashMap<String, Object>();
            jsonMap.put("type", "1");
            jsonMap.put("workKey", workKey);
            jsonMap.put("nonceStr", RANDOM.nextDouble() + "");
            jsonMap.put("usedCount", "1");
            jsonMap.put("posNo", posNo);
            jsonMap.put("inputMode", Constants.mode);
            // Unlike the search request, this asks the server to act on the code, with usedCount
            // fixed at one use per call.
            jsonMap.put("isNeedDeal", "1");
            jsonMap.put("code", verifyNo);
            String json = JSON.toJSONString(jsonMap);
            Protocol.Request request = Protocol.Request.newBuilder()
                    .setPartner("HY001S")
                    .setCommand(TCODE_COMMAND)
                    .setSign(EncodeUtils.encodeMD5(json + SIGN_KEY, "utf-8"))
                    .setMessage(json)
                    .build();
            request.writeDelimitedTo(mSocket.getOutputStream());
            return getResponse(mSocket);
        } catch (Exception e) {
            throw new RuntimeException("Socket连接已断开，请重新登录");
        }
    }

    /**
     * 选券验证
     *
     * @param operation 选券验证参数
     */
    public Protocol.Response requestSelectVerify(Socket mSocket, ArrayList<Object> operation, String verifyNo) {
        try {
            if (!isValidWorkKey())
                workKey = getWorkKey(mSocket);

            Map<String, Object> jsonMap = new HashMap<String, Object>();
            jsonMap.put("type", "1");
            jsonMap.put("workKey", workKey);
            jsonMap.put("nonceStr", RANDOM.nextDouble() + "");
            jsonMap.put("usedCount", "1");
            jsonMap.put("posNo", posNo);
            jsonMap.put("inputMode", Constants.mode);
            jsonMap.put("isNeedDeal", "1");
            jsonMap.put("code", verifyNo);
            // The caller's list is serialized as a JSON array under "operation", with each element
            // converted by fastjson.
            jsonMap.put("operation", operation);
            String json = JSON.toJSONString(jsonMap);
            Protocol.Request request = Protocol.Request.newBuilder()
                    .setPartner("HY001S")
                    .setCommand(TCODE_COMMAND)
                    .setSign(EncodeUtils.encodeMD5(json + SIGN_KEY, "utf-8"))
                    .setMessage(json)
                    .build();
            request.writeDelimitedTo(mSocket.getOutputStream());
            return getResponse(mSocket);
        } catch (Exception e) {
            throw new RuntimeException("Socket连接已断开，请重新登录");
        }
    }

    /**
     * 选券验证，带数量
     *
     * @param num       数量
     * @param operation 选券验证参数
     * @return Protocol.Response
     */
    public Protocol.Response requestSelectVerify(Socket mSocket, String num, ArrayList<Object> operation, String verifyNo) {
        try {
            if (!isValidWorkKey())
                workKey = getWorkKey(mSocket);

            // Wraps the count in a one-element list of maps, so num "3" becomes
            // "operationCustom":[{"num":"3"}] next to the caller's "operation" array.
            Map<String, Object> numMap = new HashMap<String, Object>();
            numMap.put("num", num);
            ArrayList<Object> operationCustom = new ArrayList<Object>();
            operationCustom.add(numMap);

            Map<String, Object> jsonMap = new HashMap<String, Object>();
            jsonMap.put("type", "1");
            jsonMap.put("workKey", workKey);
            jsonMap.put("nonceStr", RANDOM.nextDouble() + "");
            jsonMap.put("usedCount", "1");
            jsonMap.put("posNo", posNo);
            jsonMap.put("inputMode", Constants.mode);
            jsonMap.put("isNeedDeal", "1");
            jsonMap.put("code", verifyNo);
            jsonMap.put("operationCustom", operationCustom);
            jsonMap.put("operation", operation);
            String json = JSON.toJSONString(jsonMap);
            Protocol.Request request = Protocol.Request.newBuilder()
                    .setPartner("HY001S")
                    .setCommand(TCODE_COMMAND)
                    .setSign(EncodeUtils.encodeMD5(json + SIGN_KEY, "utf-8"))
                    .setMessage(json)
                    .build();
            request.writeDelimitedTo(mSocket.getOutputStream());
            return getResponse(mSocket);
        } catch (Exception e) {
            throw new RuntimeException("Socket连接已断开，请重新登录");
        }
    }

}
