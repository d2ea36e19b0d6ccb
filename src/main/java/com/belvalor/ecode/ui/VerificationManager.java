/*
 * Runs voucher requests through VerificationClient and turns each reply into exactly one Message
 * for the caller's Handler. Each public method opens a socket with startSocket, sends its request
 * along with Constants.cert_number, and parses the reply text as JSON. A reply with an errorCode
 * key, or with a stateCode other than "00", gives what 1 and an error text as obj. A success gives
 * what 0 (search) or the interaction type from getInteractType (other requests), with the raw
 * reply text as obj. I/O failures become a timeout text; any other exception becomes its message
 * or a fallback text.
 */
package com.belvalor.ecode.ui;

import android.os.Handler;
import android.os.Message;

import com.belvalor.ecode.global.Constants;
import com.belvalor.ecode.net.VerificationClient;
import com.belvalor.proxy.message.Protocol;
import com.belvalor.util.LogManager;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 券码处理及校验操作管理类
 * 
 */

public class VerificationManager {

	/**
	 * One client per manager; every request calls startSocket again instead of reusing a
	 * connection.
	 */
	private VerificationClient mClient = new VerificationClient();
	/**
	 * Only this stateCode value counts as success; any other value is reported as a failure.
	 */
	private static final String RESPONSE_STATE_SUCCESS = "00";		//状态码：成功
	private static final String RESPONSE_ERROR_CODE = "errorCode";
	private static final String RESPONSE_ERROR_MESSAGE = "errorMsg";
	private static final String RESPONSE_STATE_CODE = "stateCode";
	private static final String RESPONSE_STATE_MESSAGE = "stateMessage";
	private static final String RESPONSE_MESSAGE_BODY = "messageBody";
	private static final String RESPONSE_TIME_OUT = "请求超时，请检查网络";
	private static final String RESPONSE_ERROR_CONTENT = "系统响应异常！";
	private static VerificationManager instance = null;  
	
	/**
	 * 根据 function 字段获取交互类型（N05：105，N03：103，其他：0）
	 */	
	private int getInteractType( JSONObject jsonObject ) {
		
		// Stays 0 when function is missing, empty or unknown, or when reading it throws. For
		// example, "N03" gives 103 and "N04" gives 0, so a success reply without a known function
		// reaches the handler as what 0.
		int returnInt = 0;
		
		try {
			if( jsonObject.has( "function" ) ) {
				String typeCode = jsonObject.getString( "function" ) ;
				if( null != typeCode && !typeCode.equals("") ) {
					if( typeCode.equals( "N05" ) ) {
						returnInt = 105;			
					}
					
					else if( typeCode.equals( "N03" ) ) {
						returnInt = 103;			
					} 
				}			
			}
			
		} catch( JSONException e ) {
			e.printStackTrace();
		}		
		return returnInt;
	}		

	/**
	 * 发送券码检索请求(券码搜索)
	 *
	 * @param handler
	 *            传入UI空间的Handler
	 */
	public void getSearchVerify( Handler handler ) {
		Message mMessage = new Message();
		// Starts as failure, so any path that never sets what reports 1.
		mMessage.what = 1;

		try {			
			Protocol.Response response = mClient.requestSearchVerify( mClient.startSocket(), Constants.cert_number );
			JSONObject jsonObject = new JSONObject( response.getMessage() );
			
			// errorCode is checked before stateCode. If errorMsg is absent, getString throws and
			// the generic catch below reports that exception's message.
			if( jsonObject.has( RESPONSE_ERROR_CODE ) ) {
				LogManager.log_D( "ErrorCode", ":" + jsonObject.getString( RESPONSE_ERROR_CODE ) );
				mMessage.obj = jsonObject.getString( RESPONSE_ERROR_MESSAGE );
			} else {
			
				// A missing stateCode makes getString throw a JSONException, which lands in the
				// generic Exception branch rather than the timeout branch.
				if( RESPONSE_STATE_SUCCESS.equals ( jsonObject.getString( RESPONSE_STATE_CODE ) ) ) {
					mMessage.what = 0;
					mMessage.obj = response.getMessage();
				} else {
					LogManager.log_D( "StateCode", ":" + jsonObject.getString( RESPONSE_STATE_CODE ) );
					mMessage.what = 1;
					// stateMsg is read with get, so a missing key also throws and ends in the
					// generic catch.
					mMessage.obj = jsonObject.get( "stateMsg" );			
				}
			}
			
		} catch( IOException e ) {
			mMessage.what = 1;
			mMessage.obj = RESPONSE_TIME_OUT;
		} catch( Exception e ) {
			mMessage.what = 1;
			String returnMsg;
			if( null != e.getMessage() ) {
				returnMsg = e.getMessage();	
			} else {
				returnMsg = "获取商户信息失败，请检查网络";				
			}
			mMessage.obj = returnMsg;
		}
		// With a null handler the request is still sent, but its result is dropped.
		if (handler != null) {
			handler.sendMessage(mMessage);
		}
	}

	/**
	 * 发送券码检索请求(校验)
	 *
	 * @param handler
	 *            传入UI空间的Handler
	 */
	public void getVoucherVerify( Handler handler ) {
		Message mMessage = new Message();
		mMessage.what = 1;

		try {
			Protocol.Response response = mClient.requestVoucherVerify( mClient.startSocket(), Constants.cert_number );
			JSONObject jsonObject = new JSONObject( response.getMessage() );
			
			if(jsonObject.has(RESPONSE_ERROR_CODE)){
				LogManager.log_D( "ErrorCode", ":" + jsonObject.getString( RESPONSE_ERROR_CODE ) );			
				mMessage.obj = jsonObject.getString( RESPONSE_ERROR_MESSAGE );
			} else if( jsonObject.has( RESPONSE_STATE_CODE ) ) {
				if( RESPONSE_STATE_SUCCESS.equals ( jsonObject.getString( RESPONSE_STATE_CODE ) ) ) {
					// For example, stateCode "00" with function "N05" gives what 105 and passes
					// the whole reply text as obj.
					mMessage.what = getInteractType(jsonObject);
					mMessage.obj = response.getMessage();
				} else {
					LogManager.log_D( "StateCode", ":" + jsonObject.getString( RESPONSE_STATE_CODE ) );
					mMessage.what = 1;
					mMessage.obj = jsonObject.get( "stateMsg" );			
				}
			}
			
		} catch( IOException e ) {
			mMessage.what = 1;
			mMessage.obj = RESPONSE_TIME_OUT;
		} catch( Exception e ) {
			mMessage.what = 1;
			String returnMsg = null;
			if( e.getMessage() != null ){
				returnMsg = e.getMessage();	
			}
			if(null == returnMsg) {
				returnMsg = "获取商户信息失败，请检查网络";
			}
			mMessage.obj = returnMsg;
		}
		if( null != handler ) {
			handler.sendMessage(mMessage);
		}
	}


	/**
	 * 发送券码检索请求(商品核销列表查询)
	 *
	 * @param handler
	 *            传入UI空间的Handler
	 */
	public void getSelectVerify( Handler handler, ArrayList<Object> item ) {
		Message mMessage = new Message();
		mMessage.what = 1;

		try {			
			Protocol.Response response = mClient.requestSelectVerify( mClient.startSocket(), item, Constants.cert_number );
			JSONObject jsonObject = new JSONObject(response.getMessage());
			
			// The error reply is sent here and the method returns early, so the shared send at the
			// end is skipped and the handler still gets only one message.
			if(jsonObject.has(RESPONSE_ERROR_CODE)){
				LogManager.log_D( "ErrorCode", ":" + jsonObject.getString( RESPONSE_ERROR_CODE ) );			
				mMessage.what = 1;
				mMessage.obj = jsonObject.getString( RESPONSE_ERROR_MESSAGE );
				if (handler != null) {
					handler.sendMessage(mMessage);
				}
				return;
			}
			
			if( RESPONSE_STATE_SUCCESS.equals ( jsonObject.getString( RESPONSE_STATE_CODE ) ) ) {
				mMessage.what = getInteractType(jsonObject);
				mMessage.obj = response.getMessage();
			} else {
				LogManager.log_D( "StateCode", ":" + jsonObject.getString( RESPONSE_STATE_CODE ) );
				mMessage.what = 1;
				mMessage.obj = jsonObject.get( "stateMsg" );			
			}
			
		} catch( IOException e ) {
			mMessage.what = 1;
			mMessage.obj = RESPONSE_TIME_OUT;
		} catch( Exception e ) {
			mMessage.what = 1;
			String returnMsg = null;
			if(e.getMessage() != null){
				returnMsg = e.getMessage();	
			}
			if(null == returnMsg) {
				returnMsg = "获取商户信息失败，请检查网络";
			}
			mMessage.obj = returnMsg;
		}
		if( null != handler ) {
			handler.sendMessage(mMessage);
		}	
	}

	/**
	 * 发送串码检索请求(商品核销列表查询)
	 *
	 * @param handler
	 *            传入UI空间的Handler
	 */
	public void getSelectVerify(Handler handler, String verNo, ArrayList<Object> item) {
		Message mMessage = new Message();
		mMessage.what = 1;
		
		try {			
			// Same flow as the overload above, but the request also carries verNo.
			Protocol.Response response = mClient.requestSelectVerify( mClient.startSocket(), verNo, item, Constants.cert_number );
			JSONObject jsonObject = new JSONObject( response.getMessage() );
			if( jsonObject.has( RESPONSE_ERROR_CODE ) ) {				
				LogManager.log_D( "ErrorCode", ":" + jsonObject.getString( RESPONSE_ERROR_CODE ) );			
				mMessage.what = 1;
				mMessage.obj = jsonObject.getString( RESPONSE_ERROR_MESSAGE );
				if( null != handler ) {
					handler.sendMessage( mMessage );
				}
				return;
			} 
			
			if( RESPONSE_STATE_SUCCESS.equals ( jsonObject.getString( RESPONSE_STATE_CODE ) ) ) {
				mMessage.what = getInteractType(jsonObject);
				mMessage.obj = response.getMessage();
			} else {
				LogManager.log_D( "StateCode", ":" + jsonObject.getString( RESPONSE_STATE_CODE ) );
				mMessage.what = 1;
				mMessage.obj = jsonObject.get( "stateMsg" );			
			}
			
		} catch( IOException e ) {
			mMessage.what = 1;
			mMessage.obj = RESPONSE_TIME_OUT;
		} catch( Exception e ) {
			mMessage.what = 1;
			String returnMsg = null;
			if( null != e.getMessage() ) {
				returnMsg = e.getMessage();	
			} 
			if( null == returnMsg ) {
				returnMsg = "获取商户信息失败，请检查网络";
			}
			mMessage.obj = returnMsg;
		}
		if( null != handler ) {
			handler.sendMessage(mMessage);
		}	
	}
}
