/*
 * Static logging helpers that all depend on the single isDebug flag: when it is false, every
 * method, including the bean dumps, does nothing. The print overloads write to standard output,
 * and the log_X overloads pass through to Android's Log at the matching level, using either
 * DefaultTag or a tag the caller supplies. Each printLog overload writes a bean's header fields
 * and then one line per body entry through print, so it follows the same flag.
 */
package com.belvalor.util;

import android.util.Log;

import com.belvalor.ecode.bean.CodeTopBean;
import com.belvalor.ecode.bean.ECodeBean;

public class LogManager {
	/**
	 * Master switch checked at the top of every method, and returned by isDebug() so callers can
	 * skip building expensive messages.
	 */
	private static boolean isDebug = true;
	private static final String DefaultTag = "Ecode";
	
	public static boolean isDebug(){
		return isDebug;
	}
	
	public static void print(String msg){
		if (isDebug) {
			System.out.println(msg);
		}
	}
	
	public static void print(Object msg){
		if (isDebug) {
			System.out.println(msg);
		}
	}
	
	public static void log_D(String msg){
		if (isDebug) {
			Log.d(DefaultTag, msg);
		}
	}
	
	public static void log_I(String msg){
		if (isDebug) {
			Log.i(DefaultTag, msg);
		}
	}
	
	public static void log_W(String msg){
		if (isDebug) {
			Log.w(DefaultTag, msg);
		}
	}
	
	public static void log_V(String msg){
		if (isDebug) {
			Log.v(DefaultTag, msg);
		}
	}
	
	public static void log_E(String msg){
		if (isDebug) {
			Log.e(DefaultTag, msg);
		}
	}
	
	public static void log_D(String tag,String msg){
		if (isDebug) {
			Log.d(tag, msg);
		}
	}
	
	public static void log_I(String tag,String msg){
		if (isDebug) {
			Log.i(tag, msg);
		}
	}
	
	public static void log_W(String tag,String msg){
		if (isDebug) {
			Log.w(tag, msg);
		}
	}
	
	public static void log_V(String tag,String msg){
		if (isDebug) {
			Log.v(tag, msg);
		}
	}
	
	public static void log_E(String tag,String msg){
		if (isDebug) {
			Log.e(tag, msg);
		}
	}
	
	public static void log_W(String tag,String msg,Throwable e){
		if (isDebug) {
			Log.w(tag, msg,e);
		}
	}
	
	/**
	 * Takes a null bean to mean there is nothing to print; it does not print a notice for it.
	 */
	public static void printLog(CodeTopBean ctb) {
		if (ctb != null) {
			print("交易代码:" + ctb.getT_code());
			print("终端号:" + ctb.getTerminal_number());
			print("流水号:" + ctb.getSerial_number());
			// Only this overload prints the signature; the ECodeBean version prints a heading line
			// in its place.
			print("签　　名:" + ctb.getSign());
			// A null list and an empty list both give the same single notice line instead of entry
			// lines.
			if (ctb.getList() == null || ctb.getList().size() == 0) {
				print("报文体为空");
			}  else {
				for (int i = 0; i < ctb.getList().size(); i++) {
					// Each entry becomes "field,  type,  content", for example "amount,  N,  100";
					// getList() is called again for every part of the line.
					print(ctb.getList().get(i).getField() + ",  " + ctb.getList().get(i).getFieldType() +",  "
							+ ctb.getList().get(i).getFieldContent());
				}
			}
		}
	}
	
	public static void printLog(ECodeBean ctb) {
		if (ctb != null) {
			print("ECodeBean信息");
			print("交易代码:" + ctb.getT_code());
			print("终端号:" + ctb.getTerminal_number());
			print("流水号:" + ctb.getSerial_number());
			if (ctb.getList() == null || ctb.getList().size() == 0) {
				print("报文体为空");
			}  else {
				for (int i = 0; i < ctb.getList().size(); i++) {
					print(ctb.getList().get(i).getField() + ",  " + ctb.getList().get(i).getFieldType() +",  "
							+ ctb.getList().get(i).getFieldContent());
				}
			}
		}
	}
}
