// Stand-in for the app's back-end server: the protobuf-over-TCP channel (port 9900).
// Each connection loops reading length-delimited Protocol.Request and answering Protocol.Response
// (message = JSON text) until EOF. Commands are dispatched through a map; each command family
// registers its handlers (see TerminalCommands), or single methods of a shared command (registerMethod). Open connections stay reachable
// by the orders bound to them, so a payment notice can be pushed on the socket the app is waiting on.
package com.belvalor.standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.belvalor.proxy.message.Protocol;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ProtoChannel {

    /** One command (or command family) handler. Returns the reply JSON. */
    public interface Handler {
        JSONObject handle(Call call) throws Exception;
    }

    /** One request as a handler sees it. terminal is the workKey's owner (null for commands that need no workKey). */
    public static final class Call {
        public final StandInServer server;
        public final Connection connection;
        public final String command;
        public final JSONObject body;
        public final Terminal terminal;

        Call(StandInServer server, Connection connection, String command, JSONObject body, Terminal terminal) {
            this.server = server;
            this.connection = connection;
            this.command = command;
            this.body = body;
            this.terminal = terminal;
        }
    }

    /** An open client connection. */
    public static final class Connection {
        public final Socket socket;
        final Set<String> orders = ConcurrentHashMap.newKeySet();
        final List<Runnable> afterReply = new ArrayList<>();

        Connection(Socket socket) {
            this.socket = socket;
        }

        /** Marks this connection as the one the app waits on for the order's notice. */
        public void bindOrder(String orderNo) { orders.add(orderNo); }

        /** Runs the action (on this connection's thread) once the reply to the current request is written. */
        public void afterReply(Runnable action) { afterReply.add(action); }

        /** Writes one Response (a reply or an unsolicited push) on this connection. */
        public synchronized void send(String command, JSONObject message) throws IOException {
            OutputStream out = socket.getOutputStream();
            Protocol.Response.newBuilder().setPartner("HY001S").setCommand(command)
                    .setMessage(message.toJSONString()).build().writeDelimitedTo(out);
            out.flush();
        }

        public boolean isOpen() { return !socket.isClosed(); }
    }

    private static final class Registration {
        final boolean needsWorkKey;
        final Handler handler;
        Registration(boolean needsWorkKey, Handler handler) {
            this.needsWorkKey = needsWorkKey;
            this.handler = handler;
        }
    }

    private final StandInServer server;
    private final Map<String, Registration> handlers = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Handler>> methods = new ConcurrentHashMap<>();
    private final List<Connection> connections = new CopyOnWriteArrayList<>();
    private ServerSocket listener;

    ProtoChannel(StandInServer server) {
        this.server = server;
    }

    /** Adds a command; unless needsWorkKey is false, requests without a known workKey get an errorCode reply. */
    public void register(String command, boolean needsWorkKey, Handler handler) {
        handlers.put(command, new Registration(needsWorkKey, handler));
    }

    /**
     * Adds one method of a command whose body names the method in its "method" member (e.g. wxpayCommand), so
     * that several families can each register their own methods of one command. The first registration of the
     * command decides needsWorkKey for all its methods.
     */
    public void registerMethod(String command, String method, boolean needsWorkKey, Handler handler) {
        methods.computeIfAbsent(command, c -> {
            Map<String, Handler> byMethod = new ConcurrentHashMap<>();
            register(c, needsWorkKey, call -> {
                Handler h = byMethod.get(call.body.getString("method"));
                return h == null ? error("99", "不支持的方法：" + call.body.getString("method")) : h.handle(call);
            });
            return byMethod;
        }).put(method, handler);
    }

    void start() throws IOException {
        listener = new ServerSocket();
        listener.setReuseAddress(true);
        listener.bind(new InetSocketAddress(InetAddress.getByName(StandInServer.HOST), StandInServer.PROTO_PORT));
        daemon("standin-proto-accept", this::acceptLoop);
    }

    void stop() {
        try {
            if (listener != null)
                listener.close();
        } catch (IOException ignored) {
        }
        closeConnections();
    }

    void closeConnections() {
        release();
        for (Connection c : connections)
            close(c);
    }

    private String heldCommand;

    /** Answers no request of the command until release(), as a server that answers late. */
    public synchronized void hold(String command) {
        heldCommand = command;
    }

    public synchronized void release() {
        heldCommand = null;
        notifyAll();
    }

    private synchronized void awaitRelease(String command) throws InterruptedException {
        while (command.equals(heldCommand))
            wait();
    }

    private void acceptLoop() {
        while (!listener.isClosed()) {
            try {
                Connection c = new Connection(listener.accept());
                connections.add(c);
                daemon("standin-proto-conn", () -> serve(c));
            } catch (IOException e) {
                // listener closed
            }
        }
    }

    private void serve(Connection c) {
        try {
            InputStream in = c.socket.getInputStream();
            Protocol.Request request;
            while ((request = Protocol.Request.parseDelimitedFrom(in)) != null) {
                awaitRelease(request.getCommand());
                c.send(request.getCommand(), answer(c, request));
                for (Runnable action : c.afterReply)
                    action.run();
                c.afterReply.clear();
            }
        } catch (IOException | InterruptedException e) {
            // peer gone
        } finally {
            close(c);
        }
    }

    /** Computes the reply to one request (the sign is not checked: the app's keys are placeholders). */
    JSONObject answer(Connection c, Protocol.Request request) {
        JSONObject body;
        try {
            body = JSON.parseObject(request.getMessage());
        } catch (RuntimeException e) {
            body = null;
        }
        if (body == null)
            return error("98", "报文格式错误");
        Registration r = handlers.get(request.getCommand());
        if (r == null)
            return error("99", "不支持的命令：" + request.getCommand());
        Terminal terminal = null;
        if (r.needsWorkKey) {
            terminal = server.terminalOfWorkKey(body.getString("workKey"));
            if (terminal == null)
                return error("10", "工作密钥无效，请重新登录");
        }
        try {
            return r.handler.handle(new Call(server, c, request.getCommand(), body, terminal));
        } catch (Exception e) {
            return error("96", "系统错误：" + e);
        }
    }

    private void close(Connection c) {
        connections.remove(c);
        try {
            c.socket.close();
        } catch (IOException ignored) {
        }
    }

    // ---------------------------------------------------------------- lookup for pushes

    /** The newest open connection bound to the order, or null. */
    public Connection connectionOfOrder(String orderNo) {
        Connection found = null;
        for (Connection c : connections)
            if (c.orders.contains(orderNo))
                found = c;
        return found;
    }

    // ---------------------------------------------------------------- reply envelopes (protocol.md §2a.2)

    /** Business success: stateCode "00". */
    public static JSONObject ok() {
        JSONObject o = new JSONObject();
        o.put("stateCode", "00");
        o.put("stateMsg", "成功");
        return o;
    }

    /** Business failure: a non-"00" stateCode with its text under both names the screens read. */
    public static JSONObject fail(String stateCode, String message) {
        JSONObject o = new JSONObject();
        o.put("stateCode", stateCode);
        o.put("stateMsg", message);
        o.put("stateMessage", message);
        return o;
    }

    /** System failure: errorCode with its text under every name the screens read. */
    public static JSONObject error(String errorCode, String message) {
        JSONObject o = new JSONObject();
        o.put("errorCode", errorCode);
        o.put("errorMsg", message);
        o.put("errorInfo", message);
        return o;
    }

    static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }
}
