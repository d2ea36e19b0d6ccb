/*
 * Builds and parses the app's binary messages, with helpers for hex text, padding and an MD5-based
 * 8-byte signature. encapsulation_message lays out a length prefix, a 3-byte topic, the terminal,
 * a 4-byte serial and a run of length-tagged info fields, then appends a signature computed with
 * the bean's key. analytical_message reads the same header plus page numbers and an error code and
 * message. udpDataParse goes from the header straight to the info fields. Both parsers take the
 * last 8 bytes as the signature and read numeric fields by treating their bytes as one hexadecimal
 * number.
 */
package com.belvalor.ecode.entity;

import com.belvalor.ecode.bean.CodeTopBean;
import com.belvalor.ecode.bean.ECodeBean;
import com.belvalor.ecode.bean.NewspaperStyle;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class ECodeUtil {

	/**
	 * Bytes are staged in sendBuf with pos as the write offset; the 2-byte total length is known
	 * only at the end, so the result is copied into a second array that leaves room for it in
	 * front.
	 */
	public byte[] encapsulation_message(ECodeBean bean) {

		byte[] sendBuf = new byte[1024];
		int pos = 0;
		// generate Topic
		System.arraycopy(bean.getT_code().getBytes(), 0, sendBuf, pos, 3);
		pos += 3;
		// generate Terminal
		byte[] bytes = convertHexStrToByteArray(bean
				.getTerminal_number());
		// The length byte counts the terminal bytes plus the 0x03 byte that follows; a terminal
		// string "1234" gives 2 bytes and a length of 0x03.
		String strByteLength = convertIntToHexStr(bytes.length + 1, 2);
		byte[] strTerminalLen = convertHexStrToByteArray(strByteLength);
		System.arraycopy(strTerminalLen, 0, sendBuf, pos, 1);
		pos++;
		byte[] strTerminalField = new byte[1];
		strTerminalField[0] = 0x03;
		System.arraycopy(strTerminalField, 0, sendBuf, pos, 1);
		pos++;
		System.arraycopy(bytes, 0, sendBuf, pos, bytes.length);
		pos += bytes.length;
		// generate serial
		bytes = convertHexStrToByteArray(convertLongToHexStr(
				Long.parseLong(bean.getSerial_number()), 8));
		// The serial is parsed as decimal and written as 8 hex digits, so 300 becomes 00 00 01 2C;
		// a value needing more than 8 digits keeps only its leftmost 8, because fillString cuts
		// from the right.
		System.arraycopy(bytes, 0, sendBuf, pos, 4);
		pos += 4;

		// generate info field

		int infoFieldsLen = bean.getList().size();

		// Each field is a 2-byte length, then the field number, one type byte and the body; the
		// length counts the body plus those two bytes, so content "abc" gives 00 05.
		for (int i = 0; i < infoFieldsLen; i++) {
			if (bean.getList().get(i).getFieldContent() == null
					|| bean.getList().get(i).getFieldContent().trim()
							.equals("")) {
				// Null or blank content still emits a field header, with length 2 and no body.
				System.arraycopy(
						convertHexStrToByteArray(convertIntToHexStr(2, 4)), 0,
						sendBuf, pos, 2);
				pos += 2;
			} else {
				// Type "5" sends the 16-byte MD5 of the content instead of the text, so its length
				// is 0x0012.
				if ("5".equals(bean.getList().get(i).getFieldType())) {
					bytes = md5(bean.getList().get(i).getFieldContent()
							.getBytes());
				} else
					bytes = bean.getList().get(i).getFieldContent()
							.getBytes();
				String fieldLen = convertIntToHexStr(bytes.length + 2, 4);
				System.arraycopy(convertHexStrToByteArray(fieldLen), 0, sendBuf,
						pos, 2);
				pos += 2;
			}

			String fieldNo = convertIntToHexStr(
					bean.getList().get(i).getField(), 2);
			System.arraycopy(convertHexStrToByteArray(fieldNo), 0, sendBuf, pos,
					1);
			pos++;

			// Only the first byte of the type string is written.
			System.arraycopy(bean.getList().get(i).getFieldType().getBytes(), 0,
					sendBuf, pos, 1);
			pos++;

			if (bean.getList().get(i).getFieldContent() != null
					&& !bean.getList().get(i).getFieldContent().trim()
							.equals("")) {

				System.arraycopy(bytes, 0, sendBuf, pos,
						bytes.length);
				pos += bytes.length;

			}
		}
		// calculate sign

		int signFieldLen = pos + 2 + 8;
		// The total size is the staged bytes plus the 2-byte prefix and the 8-byte signature, and
		// the prefix stores that size minus 2; with 11 staged bytes the array is 21 long and the
		// prefix is 0x0013.
		byte[] sendBufA = new byte[signFieldLen];
		String packetLen = convertIntToHexStr(signFieldLen - 2, 4);
		System.arraycopy(convertHexStrToByteArray(packetLen), 0, sendBufA, 0,
				2);
		System.arraycopy(sendBuf, 0, sendBufA, 2, pos);

		// Signs everything before the last 8 bytes, length prefix included.
		byte[] signField = calSign(sendBufA, signFieldLen - 8, bean
				.getPOS_Security_Key());
		// Without a key calSign returns null, and the signature slot is filled with eight 0x66
		// bytes instead.
		if (signField == null) {
			signField = new byte[8];
			for (int i = 0; i < 8; i++)
				signField[i] = 0x66;
		}
		System.arraycopy(signField, 0, sendBufA, signFieldLen - 8, 8);
		return sendBufA;

	}

	/**
	 * Reading starts at offset 2 to skip the length prefix; the header fields come in the order
	 * encapsulation_message writes them.
	 */
	public CodeTopBean analytical_message(byte[] message) {
		CodeTopBean ctb = new CodeTopBean();
		byte[] signField = new byte[8];

		System.arraycopy(message, message.length - 8, signField, 0, 8);
		ctb.setSign(convertByteArrayToHexStr(signField));
		int pos=2;
		byte[] tCode = new byte[3];
		byte[] oneF = new byte[1];
		byte[] fourF = new byte[4];
		byte[] twoF = new byte[2];

		 System.arraycopy(message, pos, tCode, 0, 3);
		 pos=pos+3;
		 ctb.setT_code(new String(tCode));

		 System.arraycopy(message, pos, oneF, 0, 1);
		 pos=pos+1;
		 // The length byte includes the 0x03 marker, hence the -1; the next pos increment skips
		 // the marker itself.
		 int terminal_len = convertBCDtoInt(oneF) - 1;
		 pos=pos+1;
		 byte[] terminal_number = new byte[terminal_len];
		 System.arraycopy(message, pos, terminal_number, 0, terminal_len);
		 pos=pos+terminal_len;
		 ctb.setTerminal_number(convertByteArrayToHexStr(terminal_number));

		 System.arraycopy(message, pos, fourF, 0, 4);
		 pos=pos+4;
		 // Read as unsigned hex; a serial whose first byte has the top bit set does not fit an
		 // int, and Integer.decode throws NumberFormatException.
		 ctb.setSerial_number(convertBCDtoInt(fourF)+"");

		 System.arraycopy(message, pos, oneF, 0, 1);
		 pos=pos+1;
		 // A zero length means the field is absent, and the page number is stored as 0.
		 int now_page_number_len = convertBCDtoInt(oneF);
		 if (now_page_number_len > 0) {
		 byte[] now_page_number = new byte[convertBCDtoInt(oneF)];
		 System.arraycopy(message, pos, now_page_number, 0,
		 now_page_number.length);
		 pos=pos+now_page_number.length;
		 ctb.setNow_page_number(convertBCDtoInt(now_page_number));
		 } else
		 ctb.setNow_page_number(0);

		 System.arraycopy(message, pos, oneF, 0, 1);
		 pos=pos+1;
		 int max_page_number_len = convertBCDtoInt(oneF);
		 if (max_page_number_len > 0) {
		 byte[] max_page_number = new byte[convertBCDtoInt(oneF)];
		 System.arraycopy(message, pos, max_page_number, 0,
		 max_page_number.length);
		 pos=pos+max_page_number.length;
		 ctb.setMax_page_number(convertBCDtoInt(max_page_number));
		 } else
		 ctb.setMax_page_number(0);

		 System.arraycopy(message, pos, twoF, 0, 2);
		 pos=pos+2;
		 // The 2-byte error code is kept as text, not as a number.
		 ctb.setError_codes(new String(twoF));

		 System.arraycopy(message, pos, oneF, 0, 1);
		 pos=pos+1;
		 int error_message_len = convertBCDtoInt(oneF);
		 if (error_message_len > 0) {
		 byte[] error_message = new
		 byte[convertBCDtoInt(oneF)];
		 System.arraycopy(message, pos, error_message, 0,
		 error_message.length);
		 pos=pos+error_message.length;
		 try {
		 ctb.setError_description(new String(error_message,"UTF-8"));
		 } catch (UnsupportedEncodingException e) {
		 e.printStackTrace();
		 }
		 } else
		 ctb.setError_description("");


		// What lies between the error message and the 8-byte signature is the run of info fields.
		byte[] infofields = new byte[message.length - pos-8];
		System.arraycopy(message, pos, infofields, 0, infofields.length);

		List<NewspaperStyle> list = new ArrayList<NewspaperStyle>();

		// each field: 2-byte length, 1-byte field no, 1-byte type, body; consumed fields are cut off the front
		int i = 3;
		// i stays 3, so the loop runs while more than 3 bytes remain; each pass shortens
		// infofields by len+2 bytes.
		while (i < infofields.length) {
			NewspaperStyle ns = new NewspaperStyle();

			System.arraycopy(infofields, 0, twoF, 0, 2);

			System.arraycopy(infofields, 2, oneF, 0, 1);
			ns.setField(convertBCDtoInt(oneF));
			System.arraycopy(infofields, 3, oneF, 0, 1);
			// The type byte is kept as two uppercase hex digits, so the byte 0x35 becomes "35".
			ns.setFieldType(convertByteArrayToHexStr(oneF));

			int len = convertBCDtoInt(twoF);
			// len counts the body plus the field-number and type bytes; 00 05 gives a 3-byte body
			// at offset 4, and the next field starts at offset 7.
			byte[] body = new byte[len - 2];
			System.arraycopy(infofields, 4, body, 0, body.length);
			try {
				ns.setFieldContent(new String(body, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			byte[] d = new byte[infofields.length - len - 2];
			System.arraycopy(infofields, len + 2, d, 0, d.length);
			infofields = d;
			list.add(ns);
		}

		ctb.setList(list);
		return ctb;

	}
	
	/**
	 * Uses the same header and info-field layout as analytical_message but has no page-number or
	 * error sections, so the info fields start right after the serial.
	 */
	public CodeTopBean udpDataParse(byte[] message) {
		CodeTopBean ctb = new CodeTopBean();
		byte[] signField = new byte[8];

		System.arraycopy(message, message.length - 8, signField, 0, 8);
		ctb.setSign(convertByteArrayToHexStr(signField));
		int pos = 2;
		byte[] tCode = new byte[3];
		byte[] oneF = new byte[1];
		byte[] fourF = new byte[4];
		byte[] twoF = new byte[2];

		System.arraycopy(message, pos, tCode, 0, 3);
		pos += 3;
		ctb.setT_code(new String(tCode));
		
		System.arraycopy(message, pos, oneF, 0, 1);
		pos += 1;
		pos += 1;

		int terminal_len = convertBCDtoInt(oneF) - 1;
		byte[] terminal_number = new byte[terminal_len];
		System.arraycopy(message, pos, terminal_number, 0, terminal_len);
		pos += terminal_len;
		ctb.setTerminal_number(convertByteArrayToHexStr(terminal_number));

		System.arraycopy(message, pos, fourF, 0, 4);
		pos += 4;
		ctb.setSerial_number(convertBCDtoInt(fourF) + "");

		byte[] infofields = new byte[message.length - pos - 8];
		System.arraycopy(message, pos, infofields, 0, infofields.length);

		List<NewspaperStyle> list = new ArrayList<NewspaperStyle>();
		int i = 3;
		
		while (i < infofields.length) {
			NewspaperStyle ns = new NewspaperStyle();

			System.arraycopy(infofields, 0, twoF, 0, 2);
	
			System.arraycopy(infofields, 2, oneF, 0, 1);
			ns.setField(convertBCDtoInt(oneF));
	
			System.arraycopy(infofields, 3, oneF, 0, 1);
			ns.setFieldType(convertByteArrayToHexStr(oneF));

			int len = convertBCDtoInt(twoF);
			
			byte[] body = new byte[len - 2];
	
			System.arraycopy(infofields, 4, body, 0, body.length);
			
			try {
				ns.setFieldContent(new String(body, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				// If UTF-8 is unavailable, the body is decoded with the platform default charset
				// instead.
				ns.setFieldContent(new String(body));
				e.printStackTrace();
			}
			
			byte[] d = new byte[infofields.length - len - 2];
			System.arraycopy(infofields, len + 2, d, 0, d.length);
			infofields = d;
			list.add(ns);
		}

		ctb.setList(list);
		return ctb;

	}


	/*
	 * ********************BASIC********************
	 */
	public static String fillString(String str, int len, char c, boolean fillleft) {
		// Null counts as empty. A string longer than len is cut to its first len characters, and a
		// shorter one is padded with c on the chosen side, e.g. ("1f", 4, '0', true) gives "001f".
		if (str == null)
			str = "";
		if (str.length() > len) {
			str = str.substring(0, len);
		} else {
			int len1 = len - str.length();
			if (len1 > 0) {
				byte b[] = new byte[len1];
				for (int i = 0; i < len1; i++)
					b[i] = (byte) c;
				if (fillleft)
					str = (new String(b) + str);
				else
					str = str + (new String(b));
			}
		}
		return str;
	}

	public static byte[] convertHexStrToByteArray(String srcHex) {
		// Each pair of hex digits becomes one byte, so "0A1B" gives {0x0A, 0x1B}; a trailing odd
		// digit is dropped.
		byte[] retByteArray = new byte[srcHex.length() / 2];
		String sDecode;
		int i;
		for (i = 0; i < srcHex.length() / 2; i++) {
			sDecode = "0x" + srcHex.substring(i * 2, i * 2 + 2);
			retByteArray[i] = Integer.decode(sDecode).byteValue();
		}
		return retByteArray;
	}

	public static String convertIntToHexStr(int src, int len) {
		// Gives lowercase hex padded on the left to len digits, so (300, 4) gives "012c"; a len of
		// 0 or less leaves the string unpadded.
		String ret = Integer.toHexString(src);
		if (len > 0)
			ret = fillString(ret, len, '0', true);
		return ret;
	}

	public static String convertLongToHexStr(long src, int len) {
		// A negative value gives 16 hex digits, which a smaller len then cuts to its leftmost
		// digits.
		String ret = Long.toHexString(src);
		if (len > 0)
			ret = fillString(ret, len, '0', true);
		return ret;
	}

	/*
	 * *****SIGN calculation********
	 */
	public static byte[] md5(byte[] data) {
		// Returns null for null or empty input, and also if the MD5 algorithm is unavailable.
		byte[] bs = null;
		if (data != null && data.length > 0) {
			MessageDigest md;
			try {
				md = MessageDigest.getInstance("MD5");
				bs = md.digest(data);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}

		}
		return bs;
	}

	public static byte[] calSign(byte[] buff, int len, String termKey) {
		byte[] signResult;
		// Returns null when buff is null or the key is null or empty; encapsulation_message relies
		// on this to fill its default signature.
		if (buff != null && termKey != null && !termKey.equals("")) {
			byte[] byteTermKey = termKey.getBytes();
			// Hashes the first len bytes of buff followed by the key bytes.
			byte[] signValue = new byte[byteTermKey.length + len];
			System.arraycopy(buff, 0, signValue, 0, len);
			System.arraycopy(byteTermKey, 0, signValue, len,
					byteTermKey.length);
			byte[] md5Result = md5(signValue);
			byte[] md5S1 = new byte[8];
			byte[] md5S2 = new byte[8];
			System.arraycopy(md5Result, 0, md5S1, 0, 8);
			System.arraycopy(md5Result, 8, md5S2, 0, 8);
			signResult = new byte[8];
			// Folds the 16-byte digest to 8 bytes by XORing its two halves, e.g. byte 0 is
			// digest[0] ^ digest[8].
			for (int i = 0; i < 8; i++) {
				signResult[i] = (byte) (md5S1[i] ^ md5S2[i]);
			}
		} else
			signResult = null;

		return signResult;
	}

	/*
	 * ********************Input*********************
	 */
	public static String convertByteArrayToHexStr(byte[] srcByteArray) {
		StringBuffer sOutLine = new StringBuffer();
		int iSerie;
		byte[] inByte = srcByteArray;
		String sTemp;
		for (iSerie = 0; iSerie < inByte.length; iSerie++) {
			// Negative bytes are shifted by 256, so each byte gives two uppercase digits: {-1, 10}
			// gives "FF0A".
			if (inByte[iSerie] < 0)
				sTemp = Integer.toHexString(inByte[iSerie] + 256);
			else
				sTemp = Integer.toHexString(inByte[iSerie]);
			if (sTemp.length() < 2)
				sTemp = "0" + sTemp;
			sTemp = sTemp.toUpperCase();
			sOutLine = sOutLine.append(sTemp);
		}
		return sOutLine.toString();
	}

	public static int convertBCDtoInt(byte[] src) {
		// Joins the bytes into one big-endian hex number, so {0x01, 0x2C} gives 300; an empty
		// array, or four bytes starting at 0x80 or above, makes Integer.decode throw
		// NumberFormatException.
		return Integer.decode("0x" + convertByteArrayToHexStr(src));
	}

	public static long convertBCDtoLong(byte[] src) {
		return Long.decode("0x" + convertByteArrayToHexStr(src));
	}

	/***
	 * create file
	 * 
	 * @param path
	 * @param content
	 * @throws IOException
	 */
	public static void createFile(String path, byte[] content)
			throws IOException {
		FileOutputStream fos;
		// Creates the file at path, or overwrites it if it exists, with content.
		fos = new FileOutputStream(path);
		fos.write(content);
		fos.close();

	}
}
