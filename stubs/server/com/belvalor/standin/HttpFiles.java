// Stand-in for the app's back-end server: the plain HTTP file server (port 9980) for the files the
// stand-in holds – published app packages, fan photos. Sends Content-Length and honours
// "Range: bytes=N-M" with 206, as the app's resuming Downloader asks. A QR order's payUrl
// (/pay/…) is paid when opened, as by a customer scanning it.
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
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d+)");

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
            String path = ex.getRequestURI().getPath();
            byte[] file = path.startsWith("/pay/") ? server.payByUrl(StandInServer.url(StandInServer.HOST, path)) : server.file(path);
            if (file == null) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            int from = 0, to = file.length - 1, status = 200;
            String range = ex.getRequestHeaders().getFirst("Range");
            Matcher m = range == null ? null : RANGE.matcher(range.trim());
            if (m != null && m.matches()) {
                from = Integer.parseInt(m.group(1));
                to = Math.min(to, Integer.parseInt(m.group(2)));
                status = 206;
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + file.length);
            }
            int length = to - from + 1;
            ex.getResponseHeaders().set("Accept-Ranges", "bytes");
            ex.getResponseHeaders().set("Content-Type", contentType(path));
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
        if (path.startsWith("/pay/"))
            return "text/plain; charset=UTF-8";
        return "application/octet-stream";
    }
}
