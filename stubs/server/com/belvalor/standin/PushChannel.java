/*
 * Stand-in for the app's back-end server: the UDP push channel on 127.0.0.1:9902 (net.MessageService).
 * P04 (SYN) is answered with P05, P03 (keep-alive) with P03; a message the server's store gets for a
 * terminal goes out as P07 (field 1 id, field 2 text) to the address the terminal last spoke from, and
 * stays pending until the terminal's P08 acknowledges it.
 */
package com.belvalor.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class PushChannel {
    public static final int PORT = 9902;

    private final Map<String, SocketAddress> addresses = new HashMap<>();              // ECode terminal id -> last address
    private final Map<String, Map<String, String>> pending = new HashMap<>();          // ECode terminal id -> id -> text
    private DatagramSocket socket;
    private int nextId = 1;

    void start() throws IOException {
        socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getByName(StandInServer.HOST), PORT));
        ProtoChannel.daemon("standin-push", this::receiveLoop);
    }

    void stop() {
        if (socket != null)
            socket.close();
    }

    synchronized void reset() {
        addresses.clear();
        pending.clear();
    }

    /** Stores a message for the terminal (ECode terminal id as the app sends it) and pushes it as P07. */
    public synchronized void push(String terminal, String text) {
        pending.computeIfAbsent(terminal.toUpperCase(), k -> new LinkedHashMap<>()).put(String.valueOf(nextId++), text);
        sendPending(terminal.toUpperCase());
    }

    /** Messages the terminal has not acknowledged yet. */
    public synchronized int pendingCount(String terminal) {
        Map<String, String> m = pending.get(terminal.toUpperCase());
        return m == null ? 0 : m.size();
    }

    /** Whether the terminal has opened its link (sent P04). */
    public synchronized boolean linked(String terminal) {
        return addresses.containsKey(terminal.toUpperCase());
    }

    private void receiveLoop() {
        byte[] buf = new byte[1024];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                socket.receive(packet);
                byte[] data = new byte[packet.getLength()];
                System.arraycopy(packet.getData(), 0, data, 0, data.length);
                answer(ECodeChannel.parse(data), packet.getSocketAddress());
            } catch (IOException | RuntimeException e) {
                // socket closed or a packet that can't be read
            }
        }
    }

    private synchronized void answer(ECodeChannel.Request req, SocketAddress from) throws IOException {
        addresses.put(req.terminal, from);
        switch (req.tcode) {
            case "P04":
                send(req.terminalBytes, "P05", from);
                sendPending(req.terminal);
                break;
            case "P03":
                send(req.terminalBytes, "P03", from);
                sendPending(req.terminal);
                break;
            case "P08":
                Map<String, String> m = pending.get(req.terminal);
                if (m != null)
                    m.remove(req.text(1));
                break;
            default:
                break;
        }
    }

    private void sendPending(String terminal) {
        SocketAddress to = addresses.get(terminal);
        Map<String, String> m = pending.get(terminal);
        if (to == null || m == null)
            return;
        byte[] id = com.belvalor.ecode.entity.ECodeUtil.convertHexStrToByteArray(terminal);
        for (Map.Entry<String, String> e : m.entrySet()) {
            try {
                send(id, "P07", to, e.getKey(), e.getValue());
            } catch (IOException ignored) {
                // the terminal will ask again with its next keep-alive
            }
        }
    }

    /** Short-header packet read by ECodeUtil.udpDataParse; fields are numbered 1, 2, ... */
    private void send(byte[] terminal, String pcode, SocketAddress to, String... fields) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(0);
        b.write(0);
        b.writeBytes(pcode.getBytes(StandardCharsets.US_ASCII));
        b.write(terminal.length + 1);
        b.write(0x03);
        b.writeBytes(terminal);
        b.writeBytes(new byte[4]);
        for (int i = 0; i < fields.length; i++) {
            byte[] body = fields[i].getBytes(StandardCharsets.UTF_8);
            b.write((body.length + 2) >> 8);
            b.write(body.length + 2);
            b.write(i + 1);
            b.write('1');
            b.writeBytes(body);
        }
        b.writeBytes(new byte[]{0x66, 0x66, 0x66, 0x66, 0x66, 0x66, 0x66, 0x66});
        byte[] out = b.toByteArray();
        out[0] = (byte) ((out.length - 2) >> 8);
        out[1] = (byte) (out.length - 2);
        socket.send(new DatagramPacket(out, out.length, to));
    }
}
