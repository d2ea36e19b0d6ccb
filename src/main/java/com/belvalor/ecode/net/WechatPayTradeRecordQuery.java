/*
 * Queries the trade-record service over a socket opened by the BusinessClient base class, either
 * for one page of records or for the detail of a single record. Both public methods follow the
 * same order: open the socket, fetch a work key only when the cached one is not valid, build a
 * JSON envelope with method, workKey, nonceStr and a messageBody, sign it with MD5 over the JSON
 * followed by the appended secret, and write it as a length-delimited protocol request.
 * getTradeRecords turns the reply text into a TransactionRecordsBean through parseJson.
 * tradeRecordsDetail returns the raw response instead.
 */
package com.belvalor.ecode.net;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.belvalor.ecode.bean.TransactionBean;
import com.belvalor.ecode.bean.TransactionRecordsBean;
import com.belvalor.proxy.message.Protocol;

import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 交易记录查询
 */
public class WechatPayTradeRecordQuery extends BusinessClient
{
	private static final String TAG = "WechatPayTradeRecordQuery";

	/**
	 * The same command goes with every request; which operation the server runs is chosen by the
	 * "method" field inside the JSON message.
	 */
	private static final String REQUEST_COMMAND = "dealCommand";
	private static final String PARTNER_CODE = "HY001S";
	// 签名时追加在报文之后的密钥
	private static final String APP_SECRET = "YOUR_SIGN_SECRET";
	
	/**
	 * Captured once from BusinessClient.USER_ACCOUNT when the instance is built, so a later change
	 * to that static value does not reach an existing instance's list queries.
	 */
	private final String posNo = BusinessClient.USER_ACCOUNT;
	
	/** 获取该商户的交易记录
	 * @param pageNumber：当前第几页
	 * @param pageSize：每页记录条数
	 * @param starttime：交易记录起始时间
	 * @param endtime：交易记录结束时间
	 * @param dealType：交易记录查询类别
	 * @return 解析后的交易记录，失败时为null
	 * @throws JSONException 
	 */
	public TransactionRecordsBean getTradeRecords(int pageNumber, int pageSize, String starttime,
			String endtime, String dealType) throws JSONException
	{
		// Stays null unless a response arrives and parses, so socket, key, signing and parse
		// failures all reach the caller as the same null.
		TransactionRecordsBean bean = null;
		try 
		{
			Socket mSocket = startSocket();
			// The work key is fetched over the same socket before the request is written, and only
			// when the cached one is reported invalid.
			if (!isValidWorkKey()) 
			{
				workKey = getWorkKey(mSocket);
			}
			
			Map<String, Object> jsonMap = new HashMap<String, Object>();
			jsonMap.put("method", "list");
			jsonMap.put("workKey", workKey);
			jsonMap.put("nonceStr", Math.random());
			
			Map<String, Object> jsonBody = new HashMap<String, Object>();
			jsonBody.put("posno", posNo);
			jsonBody.put("pageNumber", pageNumber);
			jsonBody.put("pageSize", pageSize);
			jsonBody.put("starttime", starttime);
			jsonBody.put("endtime", endtime);
			jsonBody.put("dealtype", dealType);
			jsonMap.put("messageBody", jsonBody);
			// The sign and the message are both built from this one string, so the signature
			// covers exactly the text that is sent.
			String json = JSON.toJSONString(jsonMap);
		
			Protocol.Request request = Protocol.Request.newBuilder()
										.setPartner(PARTNER_CODE)
										.setCommand(REQUEST_COMMAND)
										.setSign(EncodeUtils.encodeMD5(json + APP_SECRET, "utf-8"))
										.setMessage(json)
										.build();
			
			// writeDelimitedTo prefixes the request with its varint length, so the server can read
			// one message without the socket being closed.
			request.writeDelimitedTo(mSocket.getOutputStream());
			
			Protocol.Response response = getResponse(mSocket);
			if(response != null)
			{
				Log.d(TAG, response.getMessage());
				bean = parseJson(response.getMessage());
			}
		} catch (IOException e) 
		{
			e.printStackTrace();
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		
		return bean;
	}
	
	/**解析交易记录
	 * @param result
	 * @return 解析结果，内容为空或解析失败时为null
	 */
	private  TransactionRecordsBean parseJson(String result)
	{
		TransactionRecordsBean recordsBean  = null;
		
		if(TextUtils.isEmpty(result))
		{
			return null;
		}
		
		try 
		{
			recordsBean = new TransactionRecordsBean();
			JSONObject obj = new JSONObject(result);
			
			// getString throws on an absent key, so a reply lacking either status field yields
			// null even on the failure path.
			recordsBean.setStateCode(obj.getString("stateCode"));
			recordsBean.setStateMessage(obj.getString("stateMsg"));
			//00:成功
			if(recordsBean.getStateCode().equalsIgnoreCase("00"))
			{
				recordsBean.setNonceStr(obj.getString("nonceStr"));
				
				int total = obj.getInt("total");
				recordsBean.setTotal(total);
				
				JSONArray jsonArray = obj.getJSONArray("resultList");
				
				List<TransactionBean> listBeans = recordsBean.getResultList();
				if(jsonArray != null && jsonArray.length() > 0)
				{
					for (int i = 0; i < jsonArray.length(); i++) 
					{
						TransactionBean bean = new TransactionBean();
						JSONObject objBean = jsonArray.getJSONObject(i);
						// Each per-record field is optional and is copied only when present, so an
						// absent key keeps the TransactionBean default instead of failing the
						// page.
						if(objBean.has("stateCode"))
						{
							bean.setStateCode(objBean.getString("stateCode"));
						}
						
						if(objBean.has("code"))
						{
							bean.setCode(objBean.getString("code"));
						}
						
						if(objBean.has("dealtype"))
						{
							bean.setDealtype(objBean.getInt("dealtype"));
						}
						
						if(objBean.has("flowNum"))
						{
							bean.setFlowNum(objBean.getString("flowNum"));
						}
						
						if(objBean.has("lastNum"))
						{
							bean.setLastNum(objBean.getString("lastNum"));
						}
						
						if(objBean.has("nonceStr"))
						{
							bean.setNonceStr(objBean.getString("nonceStr"));
						}
							
						if(objBean.has("totalNum"))
						{
							bean.setTotalNum(objBean.getInt("totalNum"));
						}
						
						if(objBean.has("usedNum"))
						{
							bean.setUsedNum(objBean.getInt("usedNum"));
						}
							
						if(objBean.has("verifyResult"))
						{
							bean.setVerifyResult(objBean.getString("verifyResult"));
						}
							
						if(objBean.has("verifyTime"))
						{
							bean.setVerifyTime(objBean.getString("verifyTime"));
						}
							
						if(objBean.has("custom"))
						{
							// custom is read as text and parsed as a JSON array. Each object in it
							// becomes one map with string values. For example, [{"a":"1"},{"b":2}]
							// gives two maps, {a=1} and {b=2}.
							String str = objBean.getString("custom");
							JSONArray custArray = new JSONArray(str);
							if(custArray != null && custArray.length() > 0)
							{
								List<Map<String, String>> listMaps = bean.getCustom();
								for (int j = 0; j < custArray.length(); j++) 
								{
									Map<String, String> map = new HashMap<String, String>();
									JSONObject objCustom = custArray.getJSONObject(j);
									Iterator<String> it = objCustom.keys();
									while (it.hasNext())
									{
										String key = it.next();
										String value = objCustom.getString(key);
										map.put(key, value);
									}
									listMaps.add(map);
								}
							}
						}
							
						if(objBean.has("stateMsg"))
						{
							bean.setStateMsg(objBean.getString("stateMsg"));
						}
			
						// The record is appended only after all its fields parse, but one bad
						// record still throws and discards the whole page.
						listBeans.add(bean);
					}
				}
			}
		} catch (Exception e) 
		{
			e.printStackTrace();
			recordsBean = null;
		}
		
		return recordsBean;
	}
	
	
	/** 查询交易详情
	 * @return 服务器响应
	 * @throws JSONException 
	 */
	public Protocol.Response tradeRecordsDetail(int appId, String posNo, String codeData, String flowNo) throws JSONException
	{
		Protocol.Response response = null;
		try 
		{
			Socket mSocket = startSocket();
			if (!isValidWorkKey()) 
			{
				workKey = getWorkKey(mSocket);
			}
			
			Map<String, Object> jsonMap = new HashMap<String, Object>();
			jsonMap.put("method", "detail");
			jsonMap.put("workKey", workKey);
			jsonMap.put("nonceStr", Math.random());
			
			Map<String, Object> jsonBody = new HashMap<String, Object>();
			jsonBody.put("posno", posNo);
			jsonBody.put("codedata", codeData);
			jsonBody.put("flowno", flowNo);
			jsonBody.put("appid", appId);
			jsonMap.put("messageBody", jsonBody);
			
			String json = JSON.toJSONString(jsonMap);
		
			Protocol.Request request = Protocol.Request.newBuilder()
										.setPartner(PARTNER_CODE)
										.setCommand(REQUEST_COMMAND)
										.setSign(EncodeUtils.encodeMD5(json + APP_SECRET, "utf-8"))
										.setMessage(json)
										.build();
			
			request.writeDelimitedTo(mSocket.getOutputStream());
			
			response = getResponse(mSocket);
			
			if(response != null)
			{
				Log.d(TAG, "交易详情===>" + response.getMessage());
			}
		} catch (IOException e) 
		{
			e.printStackTrace();
		} 
		
		return response;
	}
}
