/*
 * Computes MD5 digests as 32-character lowercase hex strings, and the one-argument form hashes the
 * UTF-8 bytes. Both network signing and password hashing depend on this exact output format.
 */
package com.belvalor.ecode.net;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class EncodeUtils {

    public static String encodeMD5(String text) {
        return encodeMD5(text, "utf-8");
    }

    /**
     * MD5 摘要，32 位小写十六进制
     */
    public static String encodeMD5(String text, String charset) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(charset));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff turns a signed byte into 0 to 255, so -1 prints as "ff" rather than
                // "ffffffff", and %02x pads a byte of 10 to "0a".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            // Both checked exceptions are rethrown unchecked, so callers never need to handle
            // them.
            throw new IllegalStateException(e);
        }
    }
}
