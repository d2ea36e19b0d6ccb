// Stand-in for the app's back-end server: the plain HTTP file server (port 9980) for the files the
// stand-in holds – published app packages, later fan photos. Sends Content-Length and honours
// "Range: bytes=N-M" / "bytes=N-" with 206, as the app's resuming Downloader asks.
package com.belvalor.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpFiles {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    private final StandInServer server;
    private HttpServer http;
    private ExecutorService pool;

    HttpFiles(StandInServer server) {
        this.server = server;
    }

    void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(StandInServer.HOST), StandInServer.HTTP_PORT), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-http");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::serve);
        http.start();
    }

    void stop() {
        if (http != null)
            http.stop(0);
        if (pool != null)
            pool.shutdownNow();
    }

    private void serve(HttpExchange ex) throws IOException {
        try (ex) {
            byte[] file = server.file(ex.getRequestURI().getPath());
            boolean head = "HEAD".equals(ex.getRequestMethod());
            if (file == null || !(head || "GET".equals(ex.getRequestMethod()))) {
                ex.sendResponseHeaders(file == null ? 404 : 405, -1);
                return;
            }
            int from = 0, to = file.length - 1, status = 200;
            String range = ex.getRequestHeaders().getFirst("Range");
            Matcher m = range == null ? null : RANGE.matcher(range.trim());
            if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
                if (m.group(1).isEmpty()) {            // bytes=-N: the last N bytes
                    from = Math.max(0, file.length - Integer.parseInt(m.group(2)));
                } else {
                    from = Integer.parseInt(m.group(1));
                    if (!m.group(2).isEmpty())
                        to = Math.min(to, Integer.parseInt(m.group(2)));
                }
                if (from > to || from >= file.length) {
                    ex.getResponseHeaders().set("Content-Range", "bytes */" + file.length);
                    ex.sendResponseHeaders(416, -1);
                    return;
                }
                status = 206;
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + file.length);
            }
            int length = to - from + 1;
            ex.getResponseHeaders().set("Accept-Ranges", "bytes");
            ex.getResponseHeaders().set("Content-Type", contentType(ex.getRequestURI().getPath()));
            if (head) {
                ex.getResponseHeaders().set("Content-Length", String.valueOf(length));
                ex.sendResponseHeaders(status, -1);
                return;
            }
            ex.sendResponseHeaders(status, length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(file, from, length);
            } catch (IOException e) {
                // client only wanted the headers (e.g. Downloader reading the length) and hung up
            }
        }
    }

    private static String contentType(String path) {
        if (path.endsWith(".apk"))
            return "application/vnd.android.package-archive";
        if (path.endsWith(".png"))
            return "image/png";
        if (path.endsWith(".jpg") || path.endsWith(".jpeg"))
            return "image/jpeg";
        return "application/octet-stream";
    }
}
