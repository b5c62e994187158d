// Stand-in for the app's notice and stats server (the real one can't be reached here). JDK only,
// loopback only: serves /notice.json and /version.json from the files beside this one, and
// /api/stats/heartbeat, which counts distinct installIds (total) and those seen in the last
// 5 minutes (online). Run from the project folder: java stubs/NoticeServer.java PORT
package com.example.xdd;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class NoticeServer {
    private static final long ONLINE_WINDOW_MS = 5 * 60 * 1000L;
    private static final Pattern INSTALL_ID = Pattern.compile("\"installId\"\\s*:\\s*\"([^\"]+)\"");

    /** Starts the server on the loopback address; port 0 takes a free port. */
    public static HttpServer start(int port, Path dir) throws IOException {
        Map<String, Long> lastSeen = new ConcurrentHashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        for (String name : new String[] {"notice.json", "version.json"}) {
            server.createContext("/" + name, exchange -> reply(exchange, 200, Files.readString(dir.resolve(name))));
        }
        server.createContext("/api/stats/heartbeat", exchange -> {
            Matcher installId = INSTALL_ID.matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (!"POST".equals(exchange.getRequestMethod()) || !installId.find()) {
                reply(exchange, 400, "{\"ok\":false}");
                return;
            }
            long now = System.currentTimeMillis();
            lastSeen.put(installId.group(1), now);
            long online = lastSeen.values().stream().filter(seen -> now - seen <= ONLINE_WINDOW_MS).count();
            reply(exchange, 200, "{\"ok\":true,\"totalUsers\":" + lastSeen.size() + ",\"onlineUsers\":" + online
                + ",\"serverTime\":" + now / 1000L + "}");
        });
        server.start();
        return server;
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Path.of("stubs"));
        System.out.println("Notice server on http://127.0.0.1:" + server.getAddress().getPort());
    }
}
