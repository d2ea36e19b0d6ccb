/*
 * A static map filled once when the class loads; a lookup of any code not put here returns null.
 */
package com.belvalor.ecode.global;

import java.util.HashMap;
import java.util.Map;

/**
 * 交易结果码（2 位）与失败原因的对照；查不到的码由调用方按“未知错误”处理
 */
public class ErrorConstant {

    public static final Map<String, String> ERRORCODE = new HashMap<String, String>();

    static {
        ERRORCODE.put("00", "交易成功");
        ERRORCODE.put("12", "无效交易");
    }
}
