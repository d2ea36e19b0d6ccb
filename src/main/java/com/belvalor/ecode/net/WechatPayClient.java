/*
 * Sends payment-service requests over a connected socket and returns the server's
 * Protocol.Response. Each request method first replaces the inherited workKey through getWorkKey
 * when isValidWorkKey rejects it. It then puts "method", "nonceStr", "workKey" and "messageBody"
 * into a HashMap, serializes the map with fastjson and signs that text. It writes the result as
 * one length-delimited Protocol.Request and reads the reply with getResponse. waitForNotify is the
 * one exception: it only reads. I/O errors are declared as IOException and propagate unchanged to
 * the caller.
 */
package com.belvalor.ecode.net;

import com.alibaba.fastjson.JSON;
import com.belvalor.proxy.message.Protocol;

import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

public class WechatPayClient extends BusinessClient {
    /**
     * Every request here uses this one command, so the server tells operations apart only by the
     * "method" value in the JSON.
     */
    private static final String REQUEST_COMMAND = "wxpayCommand";

    public Protocol.Response requestShopInfo(Socket mSocket) throws IOException {
        // Must precede building the map, since workKey is copied into it; a refreshed key stays in
        // the inherited field for the next call.
        if (!isValidWorkKey())
            workKey = getWorkKey(mSocket);
        Map<String, Object> jsonMap = new HashMap<String, Object>();
        jsonMap.put("method", "shopInfo");
        jsonMap.put("workKey", workKey);
        // The double is turned into its decimal text, for example 0.5 becomes "0.5", so repeated
        // calls with equal arguments still produce different JSON and signatures.
        jsonMap.put("nonceStr", RANDOM.nextDouble() + "");
        // Because this is a Java String, fastjson writes it as the JSON string "{}" in quotes, not
        // as a nested object like the Map bodies in other methods.
        jsonMap.put("messageBody", "{}");
        String jsonShopInfo = JSON.toJSONString(jsonMap);
        // The sign is computed by EncodeUtils.encodeMD5 over the JSON text with SIGN_KEY appended,
        // and that same text becomes the message, so the server can recompute it from what it
        // receives.
        Protocol.Request request = Protocol.Request.newBuilder()
                .setPartner("HY001S")
                .setCommand(REQUEST_COMMAND)
                .setSign(EncodeUtils.encodeMD5(jsonShopInfo + SIGN_KEY, "utf-8"))
                .setMessage(jsonShopInfo)
                .build();
        // The request goes out with a length prefix, and the next reply on this socket is taken as
        // its answer, so concurrent calls on one socket could pair a request with the wrong reply.
        request.writeDelimitedTo(mSocket.getOutputStream());
        return getResponse(mSocket);

    }

    public Protocol.Response requestConfig(Socket mSocket) throws IOException {
        if (!isValidWorkKey())
            workKey = getWorkKey(mSocket);
        Map<String, Object> jsonMap = new HashMap<String, Object>();
        // Same flow as requestShopInfo, with only the method name changed and an empty messageBody
        // string.
        jsonMap.put("method", "config");
        jsonMap.put("workKey", workKey);
        jsonMap.put("nonceStr", RANDOM.nextDouble() + "");
        jsonMap.put("messageBody", "{}");
        String jsonConfig = JSON.toJSONString(jsonMap);
        Protocol.Request request = Protocol.Request.newBuilder()
                .setPartner("HY001S")
                .setCommand(REQUEST_COMMAND)
                .setSign(EncodeUtils.encodeMD5(jsonConfig + SIGN_KEY, "utf-8"))
                .setMessage(jsonConfig)
                .build();
        request.writeDelimitedTo(mSocket.getOutputStream());
        return getResponse(mSocket);

    }


    public Protocol.Response requestCancelRefund(Socket mSocket, String refundId, String userId, String password) throws IOException {

        if (!isValidWorkKey())
            workKey = getWorkKey(mSocket);

        Map<String, Object> jsonMap = new HashMap<String, Object>();
        jsonMap.put("method", "cancelRefund");
        jsonMap.put("workKey", workKey);
        jsonMap.put("nonceStr", RANDOM.nextDouble() + "");

        // Here messageBody is a Map, so it is serialized as a nested JSON object holding refundId,
        // userId and password.
        Map<String, Object> jsonBody = new HashMap<String, Object>();
        jsonBody.put("refundId", refundId);
        jsonBody.put("userId", userId);
        // The password is sent exactly as the caller passes it, whereas requestRefund runs its
        // password through EncodeUtils.encodeMD5 first; callers must supply the form this method
        // expects.
        jsonBody.put("password", password);
        jsonMap.put("messageBody", jsonBody);

        String jsonCancelRefund = JSON.toJSONString(jsonMap);
        Protocol.Request request = Protocol.Request.newBuilder()
                .setPartner("HY001S")
                .setCommand(REQUEST_COMMAND)
                .setSign(EncodeUtils.encodeMD5(jsonCancelRefund + SIGN_KEY, "utf-8"))
                .setMessage(jsonCancelRefund)
                .build();
        request.writeDelimitedTo(mSocket.getOutputStream());
        return getResponse(mSocket);
    }

    public Protocol.Response requestRefundList(Socket mSocket, String startDate, String endDate) throws IOException {
        if (!isValidWorkKey())
            workKey = getWorkKey(mSocket);

        Map<String, Object> jsonMap = new HashMap<String, Object>();
        jsonMap.put("method", "getRefundList");
        jsonMap.put("workKey", workKey);
        jsonMap.put("nonceStr", RANDOM.nextDouble() + "");

        // The dates are passed through as the caller's strings with no format or ordering check,
        // so a start after the end reaches the server unchanged.
        Map<String, Object> jsonBody = new HashMap<String, Object>();
        jsonBody.put("startDate", startDate);
        jsonBody.put("endDate", endDate);
        jsonMap.put("messageBody", jsonBody);

        String jsonRefundList = JSON.toJSONString(jsonMap);
        Protocol.Request request = Protocol.Request.newBuilder()
                .setPartner("HY001S")
                .setCommand(REQUEST_COMMAND)
                .setSign(EncodeUtils.encodeMD5(jsonRefundList + SIGN_KEY, "utf-8"))
                .setMessage(jsonRefundList)
                .build();
        request.writeDelimitedTo(mSocket.getOutputStream());
        return getResponse(mSocket);
    }

    public Protocol.Response requestDealSum(Socket mSocket, String startDate, String endDate) throws IOException {
        if (!isValidWorkKey())
            workKey = getWorkKey(mSocket);

        Map<String, Object> jsonMap = new HashMap<String, Object>();
        // The body has the same startDate/endDate shape as requestRefundList; only the method
        // value differs.
        jsonMap.put("method", "getDealSum");
        jsonMap.put("workKey", workKey);
        jsonMap.put("nonceStr", RANDOM.nextDouble() + "");
        Map<String, Object> jsonBody = new HashMap<String, Object>();
        jsonBody.put("startDate", startDate);
        jsonBody.put("endDate", endDate);
        jsonMap.put("messageBody", jsonBody);

        String jsonDealSum = JSON.toJSONString(jsonMap);
        Protocol.Request request = Protocol.Request.newBuilder()
                .setPartner("HY001S")
                .setCommand(REQUEST_COMMAND)
                .setSign(EncodeUtils.encodeMD5(jsonDealSum + SIGN_KEY, "utf-8"))
                .setMessage(jsonDealSum)
                .build();
        request.writeDelimitedTo(mSocket.getOutputStream());
        return getResponse(mSocket);

    }

    public Protocol.Response requestPrintJson(Socket mSocket, String outTradeNo) throws IOException {
        if (!isValidWorkKey())
            workKey = getWorkKey(mSocket);

        Map<String, Object> jsonMap = new HashMap<String, Object>();
        jsonMap.put("method", "getPrintJson");
        jsonMap.put("workKey", workKey);
        jsonMap.put("nonceStr", RANDOM.nextDouble() + "");
        Map<String, Object> jsonBody = new HashMap<String, Object>();
        // Looks up by the caller's outTradeNo; the same one-key body is used by
        // dealListByOutTradeNo and requestOrderDetail.
        jsonBody.put("outTradeNo", outTradeNo);
        jsonMap.put("messageBody", jsonBody);

        String jsonPrintJson = JSON.toJSONString(jsonMap);
        Protocol.Request request = Protocol.Request.newBuilder()
                .setPartner("HY001S")
                .setCommand(REQUEST_COMMAND)
                .setSign(EncodeUtils.encodeMD5(jsonPrintJson + SIGN_KEY, "utf-8"))
                .setMessage(jsonPrintJson)
                .build();
        request.writeDelimitedTo(mSocket.getOutputStream());
        return getResponse(mSocket);
    }


    public Protocol.Response dealListByOutTradeNo(Socket mSocket, String outTradeNo) throws IOException {
        if (!isValidWorkKey())
            workKey = getWorkKey(mSocket);

        Map<String, Object> jsonMap = new HashMap<String, Object>();
        // The order of these puts has no effect on the output, since HashMap decides key order
        // when fastjson serializes the map.
        jsonMap.put("method", "dealListByOutTradeNo");
        jsonMap.put("nonceStr", RANDOM.nextDouble() + "");
        jsonMap.put("workKey", workKey);
        Map<String, Object> jsonBody = new HashMap<String, Object>();
        jsonBody.put("outTradeNo", outTradeNo);
        jsonMap.put("messageBody", jsonBody);

        String jsonDealList = JSON.toJSONString(jsonMap);
        Protocol.Request request = Protocol.Request.newBuilder()
                .setPartner("HY001S")
                .setCommand(REQUEST_COMMAND)
                .setSign(EncodeUtils.encodeMD5(jsonDealList + SIGN_KEY, "utf-8"))
                .setMessage(jsonDealList)
                .build();
        request.writeDelimitedTo(mSocket.getOutputStream());
        return getResponse(mSocket);
    }

    public Protocol.Response requestUnifiedorder(Socket mSocket, String totalFee, String body, String authCode) throws IOException {
        if (!isValidWorkKey())
            workKey = getWorkKey(mSocket);

        Map<String, Object> jsonMap = new HashMap<String, Object>();
        jsonMap.put("method", "unifiedorder");
        jsonMap.put("nonceStr", RANDOM.nextDouble() + "");
        jsonMap.put("workKey", workKey);
        Map<String, Object> jsonBody = new HashMap<String, Object>();
        // totalFee is a String, so it is written as a JSON string such as "100", while the int
        // fields in other methods become JSON numbers.
        jsonBody.put("totalFee", totalFee);
        jsonBody.put("authCode", authCode);
        jsonBody.put("body", body);
        jsonMap.put("messageBody", jsonBody);

        String jsonUnifiedorder = JSON.toJSONString(jsonMap);
        Protocol.Request request = Protocol.Request.newBuilder()
                .setPartner("HY001S")
                .setCommand(REQUEST_COMMAND)
                .setSign(EncodeUtils.encodeMD5(jsonUnifiedorder + SIGN_KEY, "utf-8"))
                .setMessage(jsonUnifiedorder)
                .build();
        request.writeDelimitedTo(mSocket.getOutputStream());
        return getResponse(mSocket);
    }

    public Protocol.Response requestOrders(Socket mSocket, String startDate, String endDate, int pageNum, int pageSize) throws IOException {
        if (!isValidWorkKey())
            workKey = getWorkKey(mSocket);

        Map<String, Object> jsonMap = new HashMap<String, Object>();
        jsonMap.put("method", "orders");
        jsonMap.put("nonceStr", RANDOM.nextDouble() + "");
        jsonMap.put("workKey", workKey);
        Map<String, Object> jsonBody = new HashMap<String, Object>();
        // pageNum and pageSize are ints and become JSON numbers, so page 2 of 20 is sent as
        // "pageNum":2,"pageSize":20; there is no check, so zero or negative values reach the
        // server as given.
        jsonBody.put("pageNum", pageNum);
        jsonBody.put("pageSize", pageSize);
        jsonBody.put("startDate", startDate);
        jsonBody.put("endDate", endDate);
        jsonMap.put("messageBody", jsonBody);

        String jsonOrders = JSON.toJSONString(jsonMap);
        Protocol.Request request = Protocol.Request.newBuilder()
                .setPartner("HY001S")
                .setCommand(REQUEST_COMMAND)
                .setSign(EncodeUtils.encodeMD5(jsonOrders + SIGN_KEY, "utf-8"))
                .setMessage(jsonOrders)
                .build();
        request.writeDelimitedTo(mSocket.getOutputStream());
        return getResponse(mSocket);
    }

    public Protocol.Response requestOrderDetail(Socket mSocket, String outTradeNo) throws IOException {
        if (!isValidWorkKey())
            workKey = getWorkKey(mSocket);

        Map<String, Object> jsonMap = new HashMap<String, Object>();
        jsonMap.put("method", "orderDetail");
        jsonMap.put("nonceStr", RANDOM.nextDouble() + "");
        jsonMap.put("workKey", workKey);
        Map<String, Object> jsonBody = new HashMap<String, Object>();
        jsonBody.put("outTradeNo", outTradeNo);
        jsonMap.put("messageBody", jsonBody);

        String jsonOrderDetail = JSON.toJSONString(jsonMap);
        Protocol.Request request = Protocol.Request.newBuilder()
                .setPartner("HY001S")
                .setCommand(REQUEST_COMMAND)
                .setSign(EncodeUtils.encodeMD5(jsonOrderDetail + SIGN_KEY, "utf-8"))
                .setMessage(jsonOrderDetail)
                .build();
        request.writeDelimitedTo(mSocket.getOutputStream());
        return getResponse(mSocket);
    }

    public Protocol.Response requestRefund(Socket mSocket, String userId, String password, String outTradeNo, int refundFee) throws IOException {
        if (!isValidWorkKey())
            workKey = getWorkKey(mSocket);

        Map<String, Object> jsonMap = new HashMap<String, Object>();
        jsonMap.put("method", "refund");
        jsonMap.put("nonceStr", RANDOM.nextDouble() + "");
        jsonMap.put("workKey", workKey);
        Map<String, Object> jsonBody = new HashMap<String, Object>();
        jsonBody.put("outTradeNo", outTradeNo);
        // An int, so a fee of 150 is written as the number 150, unlike the string totalFee in the
        // payment methods.
        jsonBody.put("refundFee", refundFee);
        jsonBody.put("userId", userId);
        // Only the password is transformed before sending; it goes through the single-argument
        // EncodeUtils.encodeMD5, and the other body fields are sent as the caller passed them.
        jsonBody.put("password", EncodeUtils.encodeMD5(password));
        jsonMap.put("messageBody", jsonBody);

        String jsonRefund = JSON.toJSONString(jsonMap);
        Protocol.Request request = Protocol.Request.newBuilder()
                .setPartner("HY001S")
                .setCommand(REQUEST_COMMAND)
                .setSign(EncodeUtils.encodeMD5(jsonRefund + SIGN_KEY, "utf-8"))
                .setMessage(jsonRefund)
                .build();
        request.writeDelimitedTo(mSocket.getOutputStream());
        return getResponse(mSocket);
    }

    public Protocol.Response requestMicroPay(Socket mSocket, String totalFee, String body, String authCode) throws IOException {
        if (!isValidWorkKey())
            workKey = getWorkKey(mSocket);

        Map<String, Object> jsonMap = new HashMap<String, Object>();
        // Builds the same totalFee/authCode/body payload as requestUnifiedorder; the two differ
        // only in the method value.
        jsonMap.put("method", "micropay");
        jsonMap.put("nonceStr", RANDOM.nextDouble() + "");
        jsonMap.put("workKey", workKey);
        Map<String, Object> jsonBody = new HashMap<String, Object>();
        jsonBody.put("totalFee", totalFee);
        jsonBody.put("authCode", authCode);
        jsonBody.put("body", body);
        jsonMap.put("messageBody", jsonBody);

        String jsonMicroPay = JSON.toJSONString(jsonMap);
        Protocol.Request request = Protocol.Request.newBuilder()
                .setPartner("HY001S")
                .setCommand(REQUEST_COMMAND)
                .setSign(EncodeUtils.encodeMD5(jsonMicroPay + SIGN_KEY, "utf-8"))
                .setMessage(jsonMicroPay)
                .build();
        request.writeDelimitedTo(mSocket.getOutputStream());
        return getResponse(mSocket);
    }

    /**
     * 商品标识
     */
    public Protocol.Response requestUpdateGoodsTag(Socket mSocket, String outTradeNo, String goodsTag) throws IOException {
        if (!isValidWorkKey())
            workKey = getWorkKey(mSocket);
        Map<String, Object> jsonMap = new HashMap<String, Object>();
        jsonMap.put("method", "updateGoodsTag");
        jsonMap.put("nonceStr", RANDOM.nextDouble() + "");
        jsonMap.put("workKey", workKey);
        Map<String, Object> jsonBody = new HashMap<String, Object>();
        // Both values pass through unchanged, so an empty or null goodsTag is handled by fastjson
        // and the server, not here.
        jsonBody.put("outTradeNo", outTradeNo);
        jsonBody.put("goodsTag", goodsTag);
        jsonMap.put("messageBody", jsonBody);

        String jsonUpdateGoodsTag = JSON.toJSONString(jsonMap);
        Protocol.Request request = Protocol.Request.newBuilder()
                .setPartner("HY001S")
                .setCommand(REQUEST_COMMAND)
                .setSign(EncodeUtils.encodeMD5(jsonUpdateGoodsTag + SIGN_KEY, "utf-8"))
                .setMessage(jsonUpdateGoodsTag)
                .build();
        request.writeDelimitedTo(mSocket.getOutputStream());
        return getResponse(mSocket);
    }


    public Protocol.Response requestCodeByFerriswheel(Socket mSocket) throws IOException {
        if (!isValidWorkKey())
            workKey = getWorkKey(mSocket);

        Map<String, Object> jsonMap = new HashMap<String, Object>();
        // No caller input is sent; the body is the literal string "{}", as in
        // requestCodeByLiveCoupon.
        jsonMap.put("method", "getCodeByFerriswheel");
        jsonMap.put("nonceStr", RANDOM.nextDouble() + "");
        jsonMap.put("workKey", workKey);
        jsonMap.put("messageBody", "{}");

        String jsonCodeByFerriswheel = JSON.toJSONString(jsonMap);
        Protocol.Request request = Protocol.Request.newBuilder()
                .setPartner("HY001S")
                .setCommand(REQUEST_COMMAND)
                .setSign(EncodeUtils.encodeMD5(jsonCodeByFerriswheel + SIGN_KEY, "utf-8"))
                .setMessage(jsonCodeByFerriswheel)
                .build();
        request.writeDelimitedTo(mSocket.getOutputStream());
        return getResponse(mSocket);
    }


    public Protocol.Response requestCodeByLiveCoupon(Socket mSocket) throws IOException {
        if (!isValidWorkKey())
            workKey = getWorkKey(mSocket);

        Map<String, Object> jsonMap = new HashMap<String, Object>();
        // Differs from requestCodeByFerriswheel only in the method name.
        jsonMap.put("method", "getCodeByLiveCoupon");
        jsonMap.put("nonceStr", RANDOM.nextDouble() + "");
        jsonMap.put("workKey", workKey);
        jsonMap.put("messageBody", "{}");

        String jsonCodeByLiveCoupon = JSON.toJSONString(jsonMap);
        Protocol.Request request = Protocol.Request.newBuilder()
                .setPartner("HY001S")
                .setCommand(REQUEST_COMMAND)
                .setSign(EncodeUtils.encodeMD5(jsonCodeByLiveCoupon + SIGN_KEY, "utf-8"))
                .setMessage(jsonCodeByLiveCoupon)
                .build();
        request.writeDelimitedTo(mSocket.getOutputStream());
        return getResponse(mSocket);
    }

    public Protocol.Response waitForNotify(Socket mSocket) throws IOException {
        // Sends nothing and neither checks nor refreshes the work key; it only reads the next
        // reply on the socket, so how it waits or fails is whatever getResponse does.
        return getResponse(mSocket);
    }


}
