/*
 * Builds request messages for numbered transaction codes, sends each over one short-lived TCP
 * connection and returns the parsed reply. Each tNN method fills a list of NewspaperStyle fields
 * and wraps it in an ECodeBean with key, serial number, transaction code and terminal number. It
 * then calls ecode, which encodes the bean with ECodeUtil, writes it to dstName on port 9901,
 * reads one length-prefixed reply and decodes it. t01 stores the key from reply field 6 in
 * Constants.POS_Security_Key and the serial number from field 8 in TerminalManager, and most other
 * methods read those shared values, so t01 must succeed first for them to carry current values.
 */
package com.belvalor.ecode.net;

import com.belvalor.ecode.bean.CodeTopBean;
import com.belvalor.ecode.bean.ECodeBean;
import com.belvalor.ecode.bean.NewspaperStyle;
import com.belvalor.ecode.entity.ECodeUtil;
import com.belvalor.ecode.global.Constants;
import com.belvalor.ecode.global.TerminalManager;
import com.belvalor.util.LogManager;

import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class Tcode {

    /**
     * Host that ecode connects to; it is static and shared by every call, so setDstName changes
     * the target of all later requests.
     */
    public static String dstName = "app.server.example";

    public static void setDstName(final String dstName) {
        Tcode.dstName = dstName;
    }

    /**
     * Writes the whole array to path in one call, replacing any existing file.
     */
    public static void createFile(final String path, final byte[] content) throws IOException {

        final FileOutputStream fos = new FileOutputStream(path);
        fos.write(content);
        fos.close();
    }

    /**
     * Returns null when the host cannot be resolved, the connection fails, 30 seconds pass without
     * data, or the peer closes before the full reply arrives. Exceptions are printed, not
     * rethrown, so callers must check for null. A fresh ECodeUtil is used for encoding and for
     * decoding.
     */
    public static CodeTopBean ecode(final ECodeBean e) {

        CodeTopBean ctb = null;

        final byte[] message = new ECodeUtil().encapsulation_message(e);

        // 报文中含有密码和密钥，只记录长度
        LogManager.print("message length:" + message.length);
        // Transfer Layer
        try (final Socket socket = new Socket(Tcode.dstName, 9901)) {
            // Linger on with a zero timeout makes the close at the end of the try block reset the
            // connection at once instead of doing a graceful shutdown.
            socket.setSoLinger(true, 0);
            // The timeout applies to each blocking read below; a stalled reply throws
            // SocketTimeoutException, which is an IOException, so ecode returns null.
            socket.setSoTimeout(30000);// 设置超时
            socket.setKeepAlive(false);// 不保持心跳

            socket.getOutputStream().write(message);
            socket.getOutputStream().flush();

            // 先读 2 字节的报文长度（不含自身），再读满整个报文；连接提前关闭时抛出 EOFException
            final DataInputStream in = new DataInputStream(socket.getInputStream());
            // The 2-byte header is a big-endian unsigned count of the bytes after it, so size
            // ranges from 2 to 65537; for example, header bytes 0x01 0x2C give 300 and a size of
            // 302.
            final int size = 2 + in.readUnsignedShort();

            final byte[] recvBuf = new byte[size];
            // The header has already been consumed from the stream, so it is rebuilt into the
            // first two bytes and analytical_message gets the whole message with its length
            // prefix; for size 302, recvBuf[0] is 0x01 and recvBuf[1] is 0x2C.
            recvBuf[0] = (byte) ((size - 2) >> 8);
            recvBuf[1] = (byte) (size - 2);
            in.readFully(recvBuf, 2, size - 2);

            LogManager.print("recvBuf length:" + recvBuf.length);

            ctb = new ECodeUtil().analytical_message(recvBuf);

        } catch (final UnknownHostException e1) {
            e1.printStackTrace();
        } catch (final IOException e1) {
            e1.printStackTrace();
        }

        return ctb;
    }

    /**
     * Sends password, software version and menu version as three fields with caller-chosen ids.
     * Code and terminal number come from the caller. Unlike the later methods, it takes the key
     * and serial number as arguments instead of reading shared state, and on success it overwrites
     * that state from the reply.
     */
    public static CodeTopBean t01(final String password, final int password_id, final String software_versions,
                                  final int software_versions_id, final String menu_versions, final int menu_versions_id, final String POS_Security_Key,
                                  final String Serial_number, final String T_code, final String Terminal_number) {

        final List<NewspaperStyle> list = new ArrayList<NewspaperStyle>();
        // 设置POS机开机密码
        list.add(new NewspaperStyle(password_id, "5", password));
        // 设置POS机软件版本
        list.add(new NewspaperStyle(software_versions_id, "1", software_versions));
        // 设置POS机菜单版本
        list.add(new NewspaperStyle(menu_versions_id, "1", menu_versions));

        final ECodeBean e = new ECodeBean();

        e.setList(list); // 报文体

        e.setPOS_Security_Key(POS_Security_Key);
        e.setSerial_number(Serial_number);
        e.setT_code(T_code);
        e.setTerminal_number(Terminal_number);

        final CodeTopBean ctb = ecode(e);
        Tcode.printLog(ctb);

        // A null reply (any connection failure) and an empty body are handled the same way:
        // nothing is stored, and the shared key and serial number keep their previous values.
        if (ctb == null || ctb.getList() == null || ctb.getList().size() == 0) {
            LogManager.print("报文体为空");
        } else {
            for (int i = 0; i < ctb.getList().size(); i++) {
                // 字段 6 是密钥，只记录长度
                LogManager.print(ctb.getList().get(i).getField() + ",  " + ctb.getList().get(i).getFieldType()
                        + ",  " + (ctb.getList().get(i).getField() == 6
                        ? "length:" + ctb.getList().get(i).getFieldContent().length() : ctb.getList().get(i).getFieldContent()));

                // Field 6 replaces the global key used by every later request that reads
                // Constants.POS_Security_Key; if several field 6 entries arrive, the last one
                // wins.
                if (ctb.getList().get(i).getField() == 6) {
                    Constants.POS_Security_Key = ctb.getList().get(i).getFieldContent();
                }
                // Field 8 becomes the serial number that t02 and the later methods put into their
                // requests through TerminalManager.
                if (ctb.getList().get(i).getField() == 8) {
                    TerminalManager.getInstance().setSerialNumber(ctb.getList().get(i).getFieldContent());
                }
            }
        }

        return ctb;
    }

    /**
     * Sends T02 with one field, id 1, holding the upgrade version; key, serial number and terminal
     * number all come from shared state.
     */
    public static CodeTopBean t02(final String software_update_versions) {

        final List<NewspaperStyle> list = new ArrayList<NewspaperStyle>();
        // 设置POS机软件升级版本号
        list.add(new NewspaperStyle(1, "1", software_update_versions));

        final ECodeBean e = new ECodeBean();

        e.setList(list); // 报文体

        e.setPOS_Security_Key(Constants.POS_Security_Key);
        e.setSerial_number(TerminalManager.getInstance().getSerialNumber());
        e.setT_code("T02");
        e.setTerminal_number(Constants.POS_Number);

        final CodeTopBean ctb = ecode(e);
        Tcode.printLog(ctb);

        return ctb;
    }

    /**
     * Sends T03 with an empty body; the reply is only logged and then dropped, so a failure cannot
     * be seen by the caller.
     */
    public static void t03() {

        final List<NewspaperStyle> list = new ArrayList<NewspaperStyle>();

        final ECodeBean e = new ECodeBean();

        e.setList(list); // 报文体

        e.setPOS_Security_Key(Constants.POS_Security_Key);
        e.setSerial_number(TerminalManager.getInstance().getSerialNumber());
        e.setT_code("T03");
        e.setTerminal_number(Constants.POS_Number);

        final CodeTopBean ctb = ecode(e);
        Tcode.printLog(ctb);

    }

    /**
     * Sends three fields with caller-chosen ids for scan type, voucher number and count. The key
     * and serial number come from shared state; the code and terminal number come from the caller.
     */
    public static CodeTopBean t04(final String Scan_Code_Type, final int Scan_Code_Type_id, final String Certificate_num,
                                  final int Certificate_num_id, final String Count, final int Count_id, final String T_code, final String Terminal_number) {

        final List<NewspaperStyle> list = new ArrayList<NewspaperStyle>();
        // 扫码方式，电子凭证编号，扫码数量
        list.add(new NewspaperStyle(Scan_Code_Type_id, "1", Scan_Code_Type));
        list.add(new NewspaperStyle(Certificate_num_id, "1", Certificate_num));
        list.add(new NewspaperStyle(Count_id, "1", Count));

        final ECodeBean e = new ECodeBean();

        e.setList(list); // 报文体

        e.setPOS_Security_Key(Constants.POS_Security_Key);
        e.setSerial_number(TerminalManager.getInstance().getSerialNumber());
        e.setT_code(T_code);
        e.setTerminal_number(Terminal_number);

        final CodeTopBean ctb = ecode(e);
        Tcode.printLog(ctb);

        return ctb;
    }

    /**
     * Sends the same three fields as t04, followed by one extra field per segment of yw_str; all
     * the extra fields share yw_id and keep the segment order.
     */
    public static CodeTopBean t04_No1(final String Scan_Code_Type, final int Scan_Code_Type_id, final String Certificate_num,
                                      final int Certificate_num_id, final String Count, final int Count_id, final String yw_str, final int yw_id, final String T_code,
                                      final String Terminal_number) {


        final List<NewspaperStyle> list = new ArrayList<NewspaperStyle>();
        // 扫码方式，电子凭证编号，扫码数量
        list.add(new NewspaperStyle(Scan_Code_Type_id, "1", Scan_Code_Type));
        list.add(new NewspaperStyle(Certificate_num_id, "1", Certificate_num));
        list.add(new NewspaperStyle(Count_id, "1", Count));

        LogManager.print("str:" + yw_str);
        // 按退格符拆分，每段作为一个字段
        final String[] str_s = yw_str.split("\b");
        for (int i = 0; i < str_s.length; i++) {
            list.add(new NewspaperStyle(yw_id, "1", str_s[i]));
        }

        final ECodeBean e = new ECodeBean();

        e.setList(list); // 报文体

        e.setPOS_Security_Key(Constants.POS_Security_Key);
        e.setSerial_number(TerminalManager.getInstance().getSerialNumber());
        e.setT_code(T_code);
        e.setTerminal_number(Terminal_number);

        final CodeTopBean ctb = ecode(e);
        Tcode.printLog(ctb);

        return ctb;
    }

    /**
     * Sends scan type, voucher number and a third field named Serial_number, each with a
     * caller-chosen id; the header serial number still comes from TerminalManager, not from that
     * argument.
     */
    public static CodeTopBean t05(final String Scan_Code_Type, final int Scan_Code_Type_id, final String Certificate_num,
                                  final int Certificate_num_id, final String Serial_number, final int Serial_number_id, final String T_code,
                                  final String Terminal_number) {

        final List<NewspaperStyle> list = new ArrayList<NewspaperStyle>();
        // 扫码方式，电子凭证编号，撤销码
        list.add(new NewspaperStyle(Scan_Code_Type_id, "1", Scan_Code_Type));
        list.add(new NewspaperStyle(Certificate_num_id, "1", Certificate_num));
        list.add(new NewspaperStyle(Serial_number_id, "1", Serial_number));

        final ECodeBean e = new ECodeBean();

        e.setList(list); // 报文体

        e.setPOS_Security_Key(Constants.POS_Security_Key);
        e.setSerial_number(TerminalManager.getInstance().getSerialNumber());
        e.setT_code(T_code);
        e.setTerminal_number(Terminal_number);

        final CodeTopBean ctb = ecode(e);
        Tcode.printLog(ctb);

        return ctb;
    }

    /**
     * Sends T06 with three fixed fields, the third being the stored serial number. It uses a fixed
     * terminal number instead of Constants.POS_Number, and the reply is only logged.
     */
    public static void t06() {

        final List<NewspaperStyle> list = new ArrayList<NewspaperStyle>();
        list.add(new NewspaperStyle(1, "1", "1")); // 设备代码
        list.add(new NewspaperStyle(2, "1", "6200000000000001")); // 用户账号
        list.add(new NewspaperStyle(3, "1", TerminalManager.getInstance().getSerialNumber())); // 终端SN号码

        final ECodeBean e = new ECodeBean();

        e.setList(list); // 报文体

        e.setPOS_Security_Key(Constants.POS_Security_Key);
        e.setSerial_number(TerminalManager.getInstance().getSerialNumber());
        e.setT_code("T06");
        e.setTerminal_number("00400006");

        final CodeTopBean ctb = ecode(e);
        Tcode.printLog(ctb);

    }

    /**
     * Two-field request carrying scan type and voucher number, with a caller-supplied code and
     * terminal number.
     */
    public static CodeTopBean t07(final String Scan_Code_Type, final int Scan_Code_Type_id, final String Certificate_num,
                                  final int Certificate_num_id, final String T_code, final String Terminal_number) {

        final List<NewspaperStyle> list = new ArrayList<NewspaperStyle>();
        // 扫码方式，电子凭证编号
        list.add(new NewspaperStyle(Scan_Code_Type_id, "1", Scan_Code_Type));
        list.add(new NewspaperStyle(Certificate_num_id, "1", Certificate_num));

        final ECodeBean e = new ECodeBean();

        e.setList(list); // 报文体

        e.setPOS_Security_Key(Constants.POS_Security_Key);
        e.setSerial_number(TerminalManager.getInstance().getSerialNumber());
        e.setT_code(T_code);
        e.setTerminal_number(Terminal_number);

        final CodeTopBean ctb = ecode(e);
        Tcode.printLog(ctb);

        return ctb;

    }

    /**
     * Two-field request carrying the start position and Requests_Queued, with caller-supplied ids,
     * code and terminal number.
     */
    public static CodeTopBean t08(final String Start_Position, final int Start_Position_id, final String Requests_Queued,
                                  final int Requests_Queued_id, final String T_code, final String Terminal_number) {

        final List<NewspaperStyle> list = new ArrayList<NewspaperStyle>();
        // 开始排队的位置
        list.add(new NewspaperStyle(Start_Position_id, "1", Start_Position));
        list.add(new NewspaperStyle(Requests_Queued_id, "1", Requests_Queued));

        final ECodeBean e = new ECodeBean();

        e.setList(list); // 报文体

        e.setPOS_Security_Key(Constants.POS_Security_Key);
        e.setSerial_number(TerminalManager.getInstance().getSerialNumber());
        e.setT_code(T_code);
        e.setTerminal_number(Terminal_number);

        final CodeTopBean ctb = ecode(e);
        Tcode.printLog(ctb);

        return ctb;
    }

    /**
     * The caller's list object becomes the body as given, so the caller controls every field id,
     * type and order; the header values come from shared state.
     */
    public static CodeTopBean t09(final List<NewspaperStyle> list) {

        final ECodeBean e = new ECodeBean();

        e.setList(list); // 报文体
        e.setT_code("T09");
        e.setTerminal_number(Constants.POS_Number);
        e.setPOS_Security_Key(Constants.POS_Security_Key);
        e.setSerial_number(TerminalManager.getInstance().getSerialNumber());

        final CodeTopBean ctb = ecode(e);
        Tcode.printLog(ctb);

        return ctb;
    }

    /**
     * Builds the same three-field body as t05 and sends it the same way.
     */
    public static CodeTopBean t010(final String Scan_Code_Type, final int Scan_Code_Type_id, final String Certificate_num,
                                   final int Certificate_num_id, final String Serial_number, final int Serial_number_id, final String T_code,
                                   final String Terminal_number) {
        final List<NewspaperStyle> list = new ArrayList<NewspaperStyle>();
        list.add(new NewspaperStyle(Scan_Code_Type_id, "1", Scan_Code_Type));
        list.add(new NewspaperStyle(Certificate_num_id, "1", Certificate_num));
        list.add(new NewspaperStyle(Serial_number_id, "1", Serial_number));

        final ECodeBean e = new ECodeBean();

        e.setList(list); // 报文体

        e.setPOS_Security_Key(Constants.POS_Security_Key);
        e.setSerial_number(TerminalManager.getInstance().getSerialNumber());
        e.setT_code(T_code);
        e.setTerminal_number(Terminal_number);

        final CodeTopBean ctb = Tcode.ecode(e);

        Tcode.printLog(ctb);

        return ctb;
    }

    /**
     * Sends T11 with five fields at fixed ids 1 to 5: start date, end date, type, start position
     * and count, in that order.
     */
    public static CodeTopBean t11(final String startDate, final String endDate, final String type,
                                  final String startPos, final String count) {
        final List<NewspaperStyle> list = new ArrayList<NewspaperStyle>();
        list.add(new NewspaperStyle(1, "1", startDate));
        list.add(new NewspaperStyle(2, "1", endDate));
        list.add(new NewspaperStyle(3, "1", type));
        list.add(new NewspaperStyle(4, "1", startPos));
        list.add(new NewspaperStyle(5, "1", count));

        final ECodeBean e = new ECodeBean();
        e.setList(list); // 报文体
        e.setPOS_Security_Key(Constants.POS_Security_Key);
        e.setSerial_number(TerminalManager.getInstance().getSerialNumber());
        e.setT_code("T11");
        e.setTerminal_number(Constants.POS_Number);

        final CodeTopBean ctb = Tcode.ecode(e);

        Tcode.printLog(ctb);

        return ctb;
    }

    /**
     * Sends T12 with the first three fields of t11 at ids 1 to 3, and without the start-position
     * and count fields.
     */
    public static CodeTopBean t12(final String startDate, final String endDate, final String type) {
        final List<NewspaperStyle> list = new ArrayList<NewspaperStyle>();
        list.add(new NewspaperStyle(1, "1", startDate));
        list.add(new NewspaperStyle(2, "1", endDate));
        list.add(new NewspaperStyle(3, "1", type));

        final ECodeBean e = new ECodeBean();
        e.setList(list); // 报文体
        e.setPOS_Security_Key(Constants.POS_Security_Key);
        e.setSerial_number(TerminalManager.getInstance().getSerialNumber());
        e.setT_code("T12");
        e.setTerminal_number(Constants.POS_Number);

        final CodeTopBean ctb = Tcode.ecode(e);

        Tcode.printLog(ctb);

        return ctb;
    }

    /**
     * Logs a reply's header and each body field, and does nothing for null, so call sites can pass
     * ecode's result directly.
     */
    private static void printLog(final CodeTopBean ctb) {
        if (ctb != null) {
            LogManager.print("交易代码:" + ctb.getT_code());
            LogManager.print("终  端   号:" + ctb.getTerminal_number());
            LogManager.print("流  水   号:" + ctb.getSerial_number());
            LogManager.print("当前页号:" + ctb.getNow_page_number());
            LogManager.print("最大页号:" + ctb.getMax_page_number());
            LogManager.print("错  误   码:" + ctb.getError_codes());
            LogManager.print("错误描述:" + ctb.getError_description());
            LogManager.print("签          名:" + ctb.getSign());
            if (ctb.getList() == null || ctb.getList().size() == 0) {
                LogManager.print("报文体为空");
            } else {
                // Field 6 is masked only when the reply code is T01; field 6 of any other reply is
                // logged in full.
                for (int i = 0; i < ctb.getList().size(); i++) {
                    // T01 应答的字段 6 是密钥，只记录长度
                    LogManager.print(ctb.getList().get(i).getField() + ",  "
                            + ctb.getList().get(i).getFieldType() + ",  "
                            + ("T01".equals(ctb.getT_code()) && ctb.getList().get(i).getField() == 6
                            ? "length:" + ctb.getList().get(i).getFieldContent().length()
                            : ctb.getList().get(i).getFieldContent()));
                }
            }
        }
    }
}
