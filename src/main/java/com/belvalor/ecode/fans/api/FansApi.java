/*
 * Sends fan-service commands to a remote server over a socket and turns the replies into beans.
 * Each public call opens a socket with the inherited startSocket and fetches a new work key over
 * it when isValidWorkKey says the cached one is unusable. It then serializes a command map to JSON
 * and signs it as the MD5 of that JSON followed by SIGN_KEY. The request is written as a
 * length-delimited Protocol.Request, and the reply's message text is parsed with fastjson. In the
 * bean-returning calls, failures are printed and give a null result. The inherited workKey is
 * shared by all calls, and one lazily created instance also holds the last fan lookup and a
 * caller-supplied result list.
 */
package com.belvalor.ecode.fans.api;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.belvalor.ecode.bean.ResultContentBean;
import com.belvalor.ecode.net.BusinessClient;
import com.belvalor.ecode.net.EncodeUtils;
import com.belvalor.proxy.message.Protocol;

import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FansApi extends BusinessClient {

	private static final String TAG = "粉丝服务";
	/**
	 * Every request uses this same outer protocol command; the operation itself is chosen by the
	 * "command" key inside the JSON body.
	 */
	private static final String REQUEST_COMMAND = "fansServiceCommand";

	/**
	 * Created by the first getInstance call and reused afterwards, so fansInfo and results are
	 * shared by every caller.
	 */
	private static FansApi instance = null;
	/**
	 * Last result of getFansInfo(String); reset to null at the start of each lookup and by clear.
	 */
	private FansInfo fansInfo;
	/**
	 * Only set and read through the accessors below; no request method here fills it.
	 */
	private ArrayList<ResultContentBean> results;

	public static FansApi getInstance() {
		if (instance == null)
			instance = new FansApi();
		return instance;
	}

	// 单独清理掉
	public void clear() {
		// Drops only the cached fan record; results and the work key are kept.
		if (fansInfo != null)
			fansInfo = null;
	}

	/**
	 * Returns the cached record without network access: null before any lookup, after clear, or
	 * after a lookup that failed.
	 */
	public FansInfo getFansInfo() {
		return fansInfo;
	}

	public void setResults(ArrayList<ResultContentBean> results) {
		this.results = results;
	}

	public ArrayList<ResultContentBean> getResults() {
		return results;
	}

	/**
	 * 根据粉丝ID查询粉丝信息
	 * 
	 * @param hyxtId
	 *            粉丝ID
	 * @return 粉丝信息
	 */
	public FansInfo getFansInfo(String hyxtId) {
		// Reset first, so a failure anywhere below returns null rather than the previous fan's
		// record.
		fansInfo = null;
		try {
			Socket mSocket = startSocket();

			// The work key is fetched over the same socket before the request is written, so both
			// exchanges share one connection.
			if (!isValidWorkKey())
				workKey = getWorkKey(mSocket);
			Log.d(TAG, "workKey:" + workKey);

			Map<String, Object> jsonMap = new HashMap<>();
			jsonMap.put("hyUserId", hyxtId);
			jsonMap.put("workKey", workKey);
			// A random double changes the JSON, and so the signature, on every call, even when the
			// arguments are identical.
			jsonMap.put("nonceStr", Math.random());
			jsonMap.put("command", "getFansInfo");

			// This exact string is both signed and sent as the message, so the map must not change
			// after this point.
			String jsonRequest = JSON.toJSONString(jsonMap);

			// Partner, command, signature and body go into one protobuf message; the signature is
			// the MD5 of the JSON text with SIGN_KEY appended, encoded as UTF-8.
			Protocol.Request request = Protocol.Request.newBuilder()
					.setPartner("HY001S")
					.setCommand(REQUEST_COMMAND)
					.setSign(
							EncodeUtils.encodeMD5(jsonRequest
									+ SIGN_KEY, "utf-8"))
					.setMessage(jsonRequest).build();
			Log.d(TAG, "发送:" + request.getMessage());

			// writeDelimitedTo prefixes the message with its length, so the peer can read exactly
			// one message from the stream.
			request.writeDelimitedTo(mSocket.getOutputStream());
			Protocol.Response response = getResponse(mSocket);

			Log.d(TAG, response.getMessage());

			// A JSON parse failure is caught here and only leaves fansInfo null; socket and
			// protocol errors reach the outer catch instead.
			try {
				fansInfo = JSON.parseObject(response.getMessage(),
						FansInfo.class);
			} catch (JSONException jsonException) {
				jsonException.printStackTrace();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return fansInfo;
	}

	/**
	 * 粉丝充值功能
	 * 
	 * @param hyxtId
	 * @param paidin
	 * @param remark
	 */
	public FansStore commitFansStored(String hyxtId, long paidin, String remark) {

		// Stays null unless the reply parses, so callers must check for null before using the
		// result.
		FansStore fansStore = null;

		try {

			Socket mSocket = startSocket();

			if (!isValidWorkKey())
				workKey = getWorkKey(mSocket);

			Log.d(TAG, "workKey:" + workKey);

			Map<String, Object> jsonMap = new HashMap<>();
			jsonMap.put("hyUserId", hyxtId);
			jsonMap.put("workKey", workKey);
			jsonMap.put("paidin", paidin);
			jsonMap.put("remark", remark);
			jsonMap.put("command", "fansStored");
			jsonMap.put("nonceStr", Math.random());

			String jsonRequest = JSON.toJSONString(jsonMap);

			Protocol.Request request = Protocol.Request.newBuilder()
					.setPartner("HY001S")
					.setCommand(REQUEST_COMMAND)
					.setSign(
							EncodeUtils.encodeMD5(jsonRequest
									+ SIGN_KEY, "utf-8"))
					.setMessage(jsonRequest).build();
			Log.d(TAG, "粉丝储值发送:" + request.getMessage());

			request.writeDelimitedTo(mSocket.getOutputStream());
			Protocol.Response response = getResponse(mSocket);

			Log.d(TAG, "粉丝储值接收:" + response.getMessage());

			try {

				fansStore = JSON.parseObject(response.getMessage(),
						FansStore.class);

			} catch (JSONException jsonException) {
				jsonException.printStackTrace();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return fansStore;
	}

	/**
	 * 粉丝储值消费
	 * 
	 * @param hyxtId
	 * @param passwd
	 * @param paidin
	 * @param remark
	 */
	public FansConsume commitFansConsume(String hyxtId, String passwd,
			long paidin, String remark) {

		// Same flow as the top-up call, with the extra inputPassword field in the signed body.
		FansConsume fansConsume = null;

		try {

			Socket mSocket = startSocket();

			if (!isValidWorkKey())
				workKey = getWorkKey(mSocket);

			Map<String, Object> jsonMap = new HashMap<>();
			jsonMap.put("hyUserId", hyxtId);
			jsonMap.put("workKey", workKey);
			jsonMap.put("nonceStr", Math.random());
			jsonMap.put("paidin", paidin);
			jsonMap.put("remark", remark);
			jsonMap.put("command", "fansConsume");
			// The password is part of the JSON that gets signed, so it changes the signature like
			// any other field.
			jsonMap.put("inputPassword", passwd);

			String jsonRequest = JSON.toJSONString(jsonMap);
			Protocol.Request request = Protocol.Request.newBuilder()
					.setPartner("HY001S")
					.setCommand(REQUEST_COMMAND)
					.setSign(
							EncodeUtils.encodeMD5(jsonRequest
									+ SIGN_KEY, "utf-8"))
					.setMessage(jsonRequest).build();

			// 请求内容含密码，不写入日志
			Log.d(TAG, "粉丝消费发送");

			request.writeDelimitedTo(mSocket.getOutputStream());
			Protocol.Response response = getResponse(mSocket);

			Log.d(TAG, "粉丝消费接收:" + response.getMessage());

			try {

				fansConsume = JSON.parseObject(response.getMessage(),
						FansConsume.class);

			} catch (JSONException jsonException) {
				jsonException.printStackTrace();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return fansConsume;

	}

	/**
	 * 积分兑换
	 * 
	 * @param hyxtId
	 * @param paidin
	 * @param remark
	 */
	public FansIntegral commitIntegralConvert(String hyxtId, int paidin,
			String remark) {
		// Unlike the two long amounts above, this amount is an int and is serialized as such.
		FansIntegral integral = null;
		try {
			Socket mSocket = startSocket();

			if (!isValidWorkKey())
				workKey = getWorkKey(mSocket);

			Log.d(TAG, "workKey:" + workKey);

			Map<String, Object> jsonMap = new HashMap<>();
			jsonMap.put("hyUserId", hyxtId);
			jsonMap.put("workKey", workKey);
			jsonMap.put("paidin", paidin);
			jsonMap.put("remark", remark);
			jsonMap.put("nonceStr", Math.random());
			jsonMap.put("command", "integralConvert");

			String jsonRequest = JSON.toJSONString(jsonMap);

			Protocol.Request request = Protocol.Request.newBuilder()
					.setPartner("HY001S")
					.setCommand(REQUEST_COMMAND)
					.setSign(
							EncodeUtils.encodeMD5(jsonRequest
									+ SIGN_KEY, "utf-8"))
					.setMessage(jsonRequest).build();
			Log.d(TAG, "积分兑换发送:" + request.getMessage());

			request.writeDelimitedTo(mSocket.getOutputStream());
			Protocol.Response response = getResponse(mSocket);

			Log.d(TAG, "积分兑换接收:" + response.getMessage());

			try {
				integral = JSON.parseObject(response.getMessage(),
						FansIntegral.class);
			} catch (JSONException jsonException) {
				jsonException.printStackTrace();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return integral;
	}

	/**
	 * 密码验证
	 * 
	 * @param userPasswd
	 *            用户密码
	 * @param inputPasswd
	 *            输入密码
	 */
	public boolean verifyPassword(String userPasswd, String inputPasswd) {

		try {

			Socket mSocket = startSocket();

			if (!isValidWorkKey())
				workKey = getWorkKey(mSocket);
			Log.d(TAG, "workKey:" + workKey);

			Map<String, Object> jsonMap = new HashMap<>();

			// No hyUserId is sent; the body carries only the work key, the two password strings,
			// the command and the nonce.
			jsonMap.put("workKey", workKey);
			jsonMap.put("inputPassword", userPasswd);
			jsonMap.put("userPassword", inputPasswd);
			jsonMap.put("command", "verifyPassword");
			jsonMap.put("nonceStr", Math.random());

			String jsonRequest = JSON.toJSONString(jsonMap);

			Protocol.Request request = Protocol.Request.newBuilder()
					.setPartner("HY001S")
					.setCommand(REQUEST_COMMAND)
					.setSign(
							EncodeUtils.encodeMD5(jsonRequest
									+ SIGN_KEY, "utf-8"))
					.setMessage(jsonRequest).build();
			// 请求内容含密码，不写入日志
			Log.d(TAG, "支付密码验证-->发送");

			request.writeDelimitedTo(mSocket.getOutputStream());
			Protocol.Response response = getResponse(mSocket);

			Log.d(TAG, "支付密码验证-->接收:" + response.getMessage());

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return true;
	}

	/**
	 * 推送手机未绑定消息
	 * 
	 * @param hyxtId
	 */
	public void pushNotBindingMsg(String hyxtId) {

		// The reply is only logged, and any failure is only printed; callers get no result back.
		try {

			Socket mSocket = startSocket();

			if (!isValidWorkKey())
				workKey = getWorkKey(mSocket);

			Map<String, Object> jsonMap = new HashMap<>();

			jsonMap.put("workKey", workKey);
			jsonMap.put("nonceStr", Math.random());
			jsonMap.put("command", "pushNoBindingMsg");
			jsonMap.put("hyUserId", hyxtId);

			String jsonRequest = JSON.toJSONString(jsonMap);

			Protocol.Request request = Protocol.Request.newBuilder()
					.setPartner("HY001S")
					.setCommand(REQUEST_COMMAND)
					.setSign(
							EncodeUtils.encodeMD5(jsonRequest
									+ SIGN_KEY, "utf-8"))
					.setMessage(jsonRequest).build();
			Log.d(TAG, "推送手机未绑定-->发送:" + request.getMessage());

			request.writeDelimitedTo(mSocket.getOutputStream());
			Protocol.Response response = getResponse(mSocket);

			Log.d(TAG, "推送手机未绑定-->接收:" + response.getMessage());

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
