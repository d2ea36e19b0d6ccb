/*
 * Public static strings, all starting as "", that any class may read or overwrite for the life of
 * the process.
 */
package com.belvalor.ecode.global;

/**
 * 登录返回的商户、门店、终端信息
 */
public class PosInfoConstants {
    public static String shopId = "";
    public static String shopName = "";
    public static String storeId = "";
    public static String storeName = "";
    public static String storeTel = "";
    public static String posName = "";
}
