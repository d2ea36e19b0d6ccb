/*
 * Sends Alipay payment requests to a server over an open socket and returns the server's reply as
 * a Protocol.Response. Every request method follows the same path. It refreshes the inherited
 * workKey on that socket if it is no longer valid, then builds a map with the method name, a
 * random nonce, the work key and a message body. It serializes the map with fastjson, signs the
 * JSON text with an MD5 over it plus a fixed suffix, writes a length-delimited Protocol.Request
 * and reads one reply. The workKey field is shared by all calls on the instance, and waitForNotify
 * only reads.
 */
package com.belvalor.ecode.alipay;

import com.alibaba.fastjson.JSON;
import com.belvalor.ecode.net.BusinessClient;
import com.belvalor.ecode.net.EncodeUtils;
import com.belvalor.proxy.message.Protocol;

import java.io.IOException;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * @ClassName: AliPayClient
 * @Description: 支付宝 客户端
 *
 */
public class AliPayClient extends BusinessClient {

	/**
	 * Every request carries this command; the method key inside the JSON tells the operations
	 * apart.
	 */
	private static final String REQUEST_COMMAND = "alipayCommand";

	/**
	 * One generator serves all instances; each nonce is nextDouble as text, a value in [0, 1), so
	 * two requests with the same body almost never produce the same JSON.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * 
	 * @Title: requestUnifiedorder
	 * @Description: 下单
	 * @param socket
	 * @param totalFee
	 * @param subject
	 * @return
	 * @throws IOException
	 */
	public Protocol.Response requestUnifiedorder(Socket socket, String totalFee,
			String subject) throws IOException {
		// Fetched over the same socket before any part of this request is written, so the message
		// below carries a key that either passed isValidWorkKey or was just obtained.
		if (!isValidWorkKey()) {
			workKey = getWorkKey(socket);
		}
		Map<String, Object> jsonMap = new HashMap<String, Object>();
		jsonMap.put("method", "unifiedorder");
		jsonMap.put("nonceStr", "" + RANDOM.nextDouble());
		jsonMap.put("workKey", workKey);

		Map<String, Object> jsonBody = new HashMap<String, Object>();
		jsonBody.put("totalFee", totalFee);
		jsonBody.put("subject", subject);

		jsonMap.put("messageBody", jsonBody);

		// The signature is computed over this exact string, and the same string is sent as the
		// message, so HashMap's key order does not matter; rebuilding the JSON between signing and
		// sending would break the match.
		String jsonUnifiedorder = JSON.toJSONString(jsonMap);
		// 客户端 发送 请求
		Protocol.Request request = Protocol.Request
				.newBuilder()
				.setPartner("HY001S")
				.setCommand(REQUEST_COMMAND)
				.setSign(
						EncodeUtils.encodeMD5(jsonUnifiedorder
								+ "SIGN_KEY_PLACEHOLDER", "utf-8"))
				.setMessage(jsonUnifiedorder).build();

		// writeDelimitedTo prefixes the message with its varint length so the peer can tell where
		// it ends; the reply is then read from the same socket.
		request.writeDelimitedTo(socket.getOutputStream());
		return getResponse(socket);
	}

	/**
	 * 
	 * @Title: requestMicroPay
	 * @Description: 请求 刷卡支付
	 * @param totalFee
	 * @param subject
	 * @param authCode
	 * @param socket
	 * @return
	 * @throws IOException
	 */
	public Protocol.Response requestMicroPay(Socket socket, String totalFee,
			String subject, String authCode) throws IOException {
		if (!isValidWorkKey()) {
			workKey = getWorkKey(socket);
		}
		Map<String, Object> jsonMap = new HashMap<String, Object>();
		jsonMap.put("method", "micropay");
		jsonMap.put("nonceStr", "" + RANDOM.nextDouble());
		jsonMap.put("workKey", workKey);

		Map<String, Object> jsonBody = new HashMap<String, Object>();
		jsonBody.put("totalFee", totalFee);
		// authCode joins the fee and subject in the body; the fee is passed on as the caller's
		// string without parsing.
		jsonBody.put("authCode", authCode);
		jsonBody.put("subject", subject);

		jsonMap.put("messageBody", jsonBody);

		String jsonMicroPay = JSON.toJSONString(jsonMap);

		// 客户端 发送 请求
		Protocol.Request request = Protocol.Request
				.newBuilder()
				.setPartner("HY001S")
				.setCommand(REQUEST_COMMAND)
				.setSign(
						EncodeUtils.encodeMD5(jsonMicroPay
								+ "SIGN_KEY_PLACEHOLDER", "utf-8"))
				.setMessage(jsonMicroPay).build();

		request.writeDelimitedTo(socket.getOutputStream());
		return getResponse(socket);
	}

	/**
	 * 
	 * @Title: requestOrderDetail
	 * @Description: 根据 外部交易订单号 查询订单详情
	 * @param outTradeNo
	 * @param socket
	 * @return
	 * @throws IOException
	 */
	public Protocol.Response requestOrderDetail(Socket socket, String outTradeNo)
			throws IOException {
		if (!isValidWorkKey()) {
			workKey = getWorkKey(socket);
		}
		Map<String, Object> jsonMap = new HashMap<String, Object>();
		// Looks up one order by the caller's out-trade number, which is the only key in the body.
		jsonMap.put("method", "orderDetail");
		jsonMap.put("nonceStr", "" + RANDOM.nextDouble());
		jsonMap.put("workKey", workKey);

		Map<String, Object> jsonBody = new HashMap<String, Object>();
		jsonBody.put("outTradeNo", outTradeNo);

		jsonMap.put("messageBody", jsonBody);

		String jsonOrderDetail = JSON.toJSONString(jsonMap);

		// 客户端 发送 请求
		Protocol.Request request = Protocol.Request
				.newBuilder()
				.setPartner("HY001S")
				.setCommand(REQUEST_COMMAND)
				.setSign(
						EncodeUtils.encodeMD5(jsonOrderDetail
								+ "SIGN_KEY_PLACEHOLDER", "utf-8"))
				.setMessage(jsonOrderDetail).build();

		request.writeDelimitedTo(socket.getOutputStream());
		return getResponse(socket);
	}

	/**
	 * 
	 * @Title: requestOrders
	 * @Description: 获取订单列表
	 * @param socket
	 * @param startDate
	 * @param endDate
	 * @param pageNum
	 * @param pageSize
	 * @return
	 * @throws IOException
	 */
	public Protocol.Response requestOrders(Socket socket, String startDate,
			String endDate, int pageNum, int pageSize) throws IOException {
		if (!isValidWorkKey()) {
			workKey = getWorkKey(socket);
		}
		Map<String, Object> jsonMap = new HashMap<String, Object>();
		jsonMap.put("method", "orders");
		jsonMap.put("nonceStr", "" + RANDOM.nextDouble());
		jsonMap.put("workKey", workKey);

		Map<String, Object> jsonBody = new HashMap<String, Object>();
		// pageNum and pageSize are ints, so fastjson writes them as JSON numbers, while the dates
		// stay strings in whatever form the caller gives.
		jsonBody.put("pageNum", pageNum);
		jsonBody.put("pageSize", pageSize);
		jsonBody.put("startDate", startDate);
		jsonBody.put("endDate", endDate);

		jsonMap.put("messageBody", jsonBody);

		String jsonOrders = JSON.toJSONString(jsonMap);

		// 客户端 发送 请求
		Protocol.Request request = Protocol.Request
				.newBuilder()
				.setPartner("HY001S")
				.setCommand(REQUEST_COMMAND)
				.setSign(
						EncodeUtils.encodeMD5(jsonOrders
								+ "SIGN_KEY_PLACEHOLDER", "utf-8"))
				.setMessage(jsonOrders).build();

		request.writeDelimitedTo(socket.getOutputStream());
		return getResponse(socket);
	}

	/**
	 * 
	 * @Title: requestPrintJson
	 * @Description: 获取打印机所需json数据
	 * @param socket
	 * @param outTradeNo
	 * @return
	 * @throws IOException
	 */
	public Protocol.Response requestPrintJson(Socket socket, String outTradeNo)
			throws IOException {
		if (!isValidWorkKey()) {
			workKey = getWorkKey(socket);
		}
		Map<String, Object> jsonMap = new HashMap<String, Object>();
		// Here workKey is put before nonceStr, but HashMap ignores insertion order, so the JSON
		// has the same shape as in the other methods.
		jsonMap.put("method", "getPrintJson");
		jsonMap.put("workKey", workKey);
		jsonMap.put("nonceStr", "" + RANDOM.nextDouble());

		Map<String, Object> jsonBody = new HashMap<String, Object>();
		jsonBody.put("outTradeNo", outTradeNo);

		jsonMap.put("messageBody", jsonBody);

		String jsonPrintJson = JSON.toJSONString(jsonMap);

		// 客户端 发送 请求
		Protocol.Request request = Protocol.Request
				.newBuilder()
				.setPartner("HY001S")
				.setCommand(REQUEST_COMMAND)
				.setSign(
						EncodeUtils.encodeMD5(jsonPrintJson
								+ "SIGN_KEY_PLACEHOLDER", "utf-8"))
				.setMessage(jsonPrintJson).build();

		request.writeDelimitedTo(socket.getOutputStream());
		return getResponse(socket);
	}

	/**
	 * 
	 * @Title: requestConfig
	 * @Description: 获取支付配置
	 * @param socket
	 * @return
	 * @throws IOException
	 */
	public Protocol.Response requestConfig(Socket socket) throws IOException {
		if (!isValidWorkKey()) {
			workKey = getWorkKey(socket);
		}
		Map<String, Object> jsonMap = new HashMap<String, Object>();
		jsonMap.put("method", "config");
		jsonMap.put("workKey", workKey);
		jsonMap.put("nonceStr", "" + RANDOM.nextDouble());
		// A String value, so fastjson writes it as the quoted text "{}" rather than the empty
		// object that a map body would produce.
		jsonMap.put("messageBody", "{}");

		String jsonConfig = JSON.toJSONString(jsonMap);

		// 客户端 发送 请求
		Protocol.Request request = Protocol.Request
				.newBuilder()
				.setPartner("HY001S")
				.setCommand(REQUEST_COMMAND)
				.setSign(
						EncodeUtils.encodeMD5(
								jsonConfig + "SIGN_KEY_PLACEHOLDER", "utf-8"))
				.setMessage(jsonConfig).build();

		request.writeDelimitedTo(socket.getOutputStream());
		return getResponse(socket);
	}

	/**
	 * 
	 * @Title: requestRefundList
	 * @Description: 退款订单列表
	 * @param socket
	 * @param startDate
	 * @param endDate
	 * @return
	 * @throws IOException
	 */
	public Protocol.Response requestRefundList(Socket socket, String startDate,
			String endDate) throws IOException {
		if (!isValidWorkKey()) {
			workKey = getWorkKey(socket);
		}
		Map<String, Object> jsonMap = new HashMap<String, Object>();
		// Only a date range is sent; unlike requestOrders there is no paging.
		jsonMap.put("method", "getRefundList");
		jsonMap.put("workKey", workKey);
		jsonMap.put("nonceStr", "" + RANDOM.nextDouble());

		Map<String, Object> jsonBody = new HashMap<String, Object>();
		jsonBody.put("startDate", startDate);
		jsonBody.put("endDate", endDate);

		jsonMap.put("messageBody", jsonBody);

		String jsonRefundList = JSON.toJSONString(jsonMap);

		// 客户端 发送 请求
		Protocol.Request request = Protocol.Request
				.newBuilder()
				.setPartner("HY001S")
				.setCommand(REQUEST_COMMAND)
				.setSign(
						EncodeUtils.encodeMD5(jsonRefundList
								+ "SIGN_KEY_PLACEHOLDER", "utf-8"))
				.setMessage(jsonRefundList).build();

		request.writeDelimitedTo(socket.getOutputStream());
		return getResponse(socket);
	}

	/**
	 * 
	 * @Title: dealListByOutTradeNo
	 * @Description: 根据 外部交易订单号 查询交易流水
	 * @param socket
	 * @param outTradeNo
	 * @return
	 * @throws IOException
	 */
	public Protocol.Response dealListByOutTradeNo(Socket socket, String outTradeNo)
			throws IOException {
		if (!isValidWorkKey()) {
			workKey = getWorkKey(socket);
		}
		Map<String, Object> jsonMap = new HashMap<String, Object>();
		jsonMap.put("method", "dealListByOutTradeNo");
		jsonMap.put("nonceStr", "" + RANDOM.nextDouble());
		jsonMap.put("workKey", workKey);

		Map<String, Object> jsonBody = new HashMap<String, Object>();
		// The body matches requestOrderDetail; only the method name differs.
		jsonBody.put("outTradeNo", outTradeNo);

		jsonMap.put("messageBody", jsonBody);

		String jsonDealList = JSON.toJSONString(jsonMap);

		// 客户端 发送 请求
		Protocol.Request request = Protocol.Request
				.newBuilder()
				.setPartner("HY001S")
				.setCommand(REQUEST_COMMAND)
				.setSign(
						EncodeUtils.encodeMD5(jsonDealList
								+ "SIGN_KEY_PLACEHOLDER", "utf-8"))
				.setMessage(jsonDealList).build();

		request.writeDelimitedTo(socket.getOutputStream());
		return getResponse(socket);
	}

	/**
	 * 
	 * @Title: requestRefund
	 * @Description: 支付宝退款
	 * @param socket
	 * @param userId
	 * @param password 用户密码
	 * @param outTradeNo
	 * @param refundFee
	 * @return
	 * @throws IOException
	 */
	public Protocol.Response requestRefund(Socket socket, String userId, String password,
			String outTradeNo, double refundFee) throws IOException {

		if (!isValidWorkKey()) {
			workKey = getWorkKey(socket);
		}
		Map<String, Object> jsonMap = new HashMap<String, Object>();
		jsonMap.put("method", "refund");
		jsonMap.put("nonceStr", "" + RANDOM.nextDouble());
		jsonMap.put("workKey", workKey);

		Map<String, Object> jsonBody = new HashMap<String, Object>();
		jsonBody.put("outTradeNo", outTradeNo);
		// refundFee is a double and goes out as a JSON number, so 1.5 is sent as 1.5 with no
		// conversion to cents.
		jsonBody.put("refundFee", refundFee);
		jsonBody.put("userId", userId);
		// Only the hash from the one-argument encodeMD5 is sent, never the plain password, and the
		// sign below covers that hash as part of the JSON.
		jsonBody.put("password", EncodeUtils.encodeMD5(password));// 加密MD5

		jsonMap.put("messageBody", jsonBody);

		String jsonRefund = JSON.toJSONString(jsonMap);

		// 客户端 发送 请求
		Protocol.Request request = Protocol.Request
				.newBuilder()
				.setPartner("HY001S")
				.setCommand(REQUEST_COMMAND)
				.setSign(
						EncodeUtils.encodeMD5(jsonRefund
								+ "SIGN_KEY_PLACEHOLDER", "utf-8"))
				.setMessage(jsonRefund).build();

		request.writeDelimitedTo(socket.getOutputStream());
		return getResponse(socket);
	}

	/**
	 * 
	 * @Title: waitForNotify
	 * @Description: 等待推送通知
	 * @param socket
	 * @return
	 * @throws IOException
	 */
	public Protocol.Response waitForNotify(Socket socket) throws IOException {
		// Writes nothing and skips the work key check; it just reads the next message on this
		// socket.
		return getResponse(socket);
	}

}
