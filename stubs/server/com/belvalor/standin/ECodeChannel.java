// Stand-in for the app's back-end server: the binary ECode channel (TCP 9901). One request per
// connection: 2-byte length, T-code, terminal, serial, info fields, 8-byte sign (the layout
// ECodeUtil.encapsulation_message writes); one reply in the layout ECodeUtil.analytical_message
// reads, then close. A request with a wrong sign is refused. T-codes
// are dispatched through a map; each family registers its handlers (see AppStoreTcodes), or
// single C-codes carried as T09 (registerCcode).
package com.belvalor.standin;

import com.belvalor.ecode.entity.ECodeUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ECodeChannel {
    /** Answers one request; null means no reply (the connection is closed without one, as when a reply is lost). */
    public interface Handler {
        Reply handle(StandInServer server, Request request) throws Exception;
    }

    /** One info field: number, type character ('1' text, '5' raw MD5) and raw body. */
    public static final class Field {
        public final int no;
        public final char type;
        public final byte[] body;

        Field(int no, char type, byte[] body) {
            this.no = no;
            this.type = type;
            this.body = body;
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    /** A parsed request. terminal is the upper-case hex text of the terminal bytes (e.g. "F1234567"). */
    public static final class Request {
        public String tcode, terminal;
        public byte[] terminalBytes;
        public long serial;
        public final List<Field> fields = new ArrayList<>();
        public byte[] packet, sign;

        /** Whether its sign is the one ECodeUtil.calSign makes with this key (the one T01 issued). */
        public boolean signedWith(String key) {
            return key != null && Arrays.equals(sign, ECodeUtil.calSign(packet, packet.length - 8, key));
        }

        public Field field(int no) {
            for (Field f : fields)
                if (f.no == no)
                    return f;
            return null;
        }

        /** Text of the first field with this number, null when absent. */
        public String text(int no) {
            Field f = field(no);
            return f == null ? null : f.text();
        }

        public List<String> texts(int no) {
            List<String> list = new ArrayList<>();
            for (Field f : fields)
                if (f.no == no)
                    list.add(f.text());
            return list;
        }
    }

    /** A reply: error code (+ description), text fields; signed with key when set. */
    public static final class Reply {
        public String errorCode, description = "";
        public String key;
        public final List<Field> fields = new ArrayList<>();

        public static Reply ok() {
            Reply r = new Reply();
            r.errorCode = "00";
            return r;
        }

        public static Reply fail(String errorCode, String description) {
            Reply r = new Reply();
            r.errorCode = errorCode;
            r.description = description;
            return r;
        }

        public Reply add(int no, String text) {
            fields.add(new Field(no, '1', text.getBytes(StandardCharsets.UTF_8)));
            return this;
        }

        public Reply signWith(String key) {
            this.key = key;
            return this;
        }
    }

    private final StandInServer server;
    private final Map<String, Handler> handlers = new ConcurrentHashMap<>();
    private final Map<String, Handler> ccodes = new ConcurrentHashMap<>();
    private ServerSocket listener;

    ECodeChannel(StandInServer server) {
        this.server = server;
    }

    public void register(String tcode, Handler handler) {
        handlers.put(tcode, handler);
    }

    /** Adds one C-code carried as T09 (field 1 names it, e.g. "C99"), so that several families share T09. */
    public void registerCcode(String ccode, Handler handler) {
        handlers.putIfAbsent("T09", (server, req) -> {
            Handler h = ccodes.get(req.text(1));
            return h == null ? Reply.fail("12", "无效交易") : h.handle(server, req);
        });
        ccodes.put(ccode, handler);
    }

    void start() throws IOException {
        listener = new ServerSocket();
        listener.setReuseAddress(true);
        listener.bind(new InetSocketAddress(InetAddress.getByName(StandInServer.HOST), StandInServer.ECODE_PORT));
        ProtoChannel.daemon("standin-ecode-accept", this::acceptLoop);
    }

    void stop() {
        try {
            if (listener != null)
                listener.close();
        } catch (IOException ignored) {
        }
    }

    private void acceptLoop() {
        while (!listener.isClosed()) {
            try {
                Socket s = listener.accept();
                ProtoChannel.daemon("standin-ecode-conn", () -> serve(s));
            } catch (IOException e) {
                // listener closed
            }
        }
    }

    private void serve(Socket s) {
        try (Socket socket = s) {
            socket.setSoTimeout(30000);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] packet = new byte[2 + in.readUnsignedShort()];
            packet[0] = (byte) ((packet.length - 2) >> 8);  // the length is signed too
            packet[1] = (byte) (packet.length - 2);
            in.readFully(packet, 2, packet.length - 2);
            byte[] reply = answer(packet);
            if (reply == null)  // a lost reply: close the connection without one
                return;
            OutputStream out = socket.getOutputStream();
            out.write(reply);
            out.flush();
        } catch (IOException | RuntimeException e) {
            // unreadable request or peer gone: nothing to answer
        }
    }

    /** Parses a whole request packet (length prefix included) and returns the encoded reply, null for none. */
    byte[] answer(byte[] packet) {
        Request req = parse(packet);
        Handler h = handlers.get(req.tcode);
        Terminal t = server.terminalByEcodeId(req.terminal);
        // every request but the sign-in T01 is signed with the key the terminal's last T01 issued
        if (t != null && !"T01".equals(req.tcode) && !req.signedWith(t.securityKey))
            return encode(req, Reply.fail("A0", "终端未签到").signWith(t.securityKey));
        Reply reply;
        try {
            reply = h == null ? Reply.fail("12", "无效交易") : h.handle(server, req);
        } catch (Exception e) {
            reply = Reply.fail("96", "系统故障");
        }
        // remember the terminal's serial so T01 can hand it back (T01 itself always sends the literal "3")
        if (t != null && !"T01".equals(req.tcode))
            t.serial = req.serial;
        return reply == null ? null : encode(req, reply);
    }

    static Request parse(byte[] p) {
        Request r = new Request();
        r.packet = p;
        int pos = 2;
        r.tcode = new String(p, pos, 3, StandardCharsets.US_ASCII);
        pos += 3;
        int n = (p[pos] & 0xff) - 1;
        pos += 2;  // length byte, terminal type byte 0x03
        r.terminalBytes = new byte[n];
        System.arraycopy(p, pos, r.terminalBytes, 0, n);
        r.terminal = ECodeUtil.convertByteArrayToHexStr(r.terminalBytes);
        pos += n;
        r.serial = ((p[pos] & 0xffL) << 24) | ((p[pos + 1] & 0xff) << 16) | ((p[pos + 2] & 0xff) << 8) | (p[pos + 3] & 0xff);
        pos += 4;
        int end = p.length - 8;
        while (pos + 4 <= end) {
            int len = ((p[pos] & 0xff) << 8) | (p[pos + 1] & 0xff);
            byte[] body = new byte[len - 2];
            System.arraycopy(p, pos + 4, body, 0, body.length);
            r.fields.add(new Field(p[pos + 2] & 0xff, (char) (p[pos + 3] & 0xff), body));
            pos += 2 + len;
        }
        r.sign = new byte[8];
        System.arraycopy(p, end, r.sign, 0, 8);
        return r;
    }

    /** Reply layout read by ECodeUtil.analytical_message. */
    static byte[] encode(Request req, Reply reply) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(0);
        b.write(0);  // length, patched below
        b.writeBytes(req.tcode.getBytes(StandardCharsets.US_ASCII));
        b.write(req.terminalBytes.length + 1);
        b.write(0x03);
        b.writeBytes(req.terminalBytes);
        for (int shift = 24; shift >= 0; shift -= 8)
            b.write((int) (req.serial >> shift));
        b.write(0);  // now page, max page: none
        b.write(0);
        b.writeBytes((reply.errorCode + "  ").substring(0, 2).getBytes(StandardCharsets.US_ASCII));
        byte[] desc = utf8Prefix(reply.description == null ? "" : reply.description, 255);
        b.write(desc.length);
        b.writeBytes(desc);
        for (Field f : reply.fields) {
            b.write((f.body.length + 2) >> 8);
            b.write(f.body.length + 2);
            b.write(f.no);
            b.write(f.type);
            b.writeBytes(f.body);
        }
        byte[] out = new byte[b.size() + 8];
        System.arraycopy(b.toByteArray(), 0, out, 0, b.size());
        int len = out.length - 2;
        out[0] = (byte) (len >> 8);
        out[1] = (byte) len;
        byte[] sign = ECodeUtil.calSign(out, out.length - 8, reply.key);
        for (int i = 0; i < 8; i++)
            out[out.length - 8 + i] = sign == null ? 0x66 : sign[i];
        return out;
    }

    private static byte[] utf8Prefix(String s, int max) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        while (bytes.length > max) {
            s = s.substring(0, s.length() - 1);
            bytes = s.getBytes(StandardCharsets.UTF_8);
        }
        return bytes;
    }
}
