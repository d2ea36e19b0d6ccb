/*
 * Holds the terminal's run-time settings as public static fields that are not final, so any class
 * may read or overwrite them and every reader sees the latest value for as long as the process
 * lives.
 */
package com.belvalor.ecode.global;

/**
 * 终端运行时的全局状态
 */
public class Constants {

    /** 输入方式：1 手工输入，2 扫描 */
    public static int mode = 1;
    /** 操作：1 查询，2 验证 */
    public static int operation = 2;

    public static String POS_Number = "";
    public static String POS_Security_Key = "YOUR_POS_SECURITY_KEY";
    public static String POS_Password = "";
    public static String DEVICE_INFO = "";
    public static boolean IS_Login = false;

    public static String cert_number = "";
    /**
     * Kept as text rather than a number, so callers send it as a string as it stands.
     */
    public static String query_count = "1";

    public static int PRINT_COUNT = 2;

    public static String Current_Version = "";
    public static String New_Version = "";
    public static String Update_Url = "";
    public static String Save_Path = "";

    public static String Enterprise_Name = "";
    public static String Sign = "";

    /** 活动查询接口，与 ActionSendAPIs 按下标对应 */
    public static String[] ActionAPIs = {"C14", "C41"};
    /**
     * Both arrays hold two entries; adding an API to one array without the other breaks the
     * pairing by index.
     */
    public static String[] ActionSendAPIs = {"C15", "C42"};
}
