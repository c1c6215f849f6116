// Stand-in for the link-check service the app's UrlCheckTask calls: GET <service>?url=<link>
// answers 204 when the link is safe, or 200 with the threat name as the body when it is unsafe.
// Here a link is unsafe when it is a line of the flagged-links file; the threat name is "malware".
// Run: java stubs/linkcheck/LinkCheckServer.java <port> <flagged-links-file>
package linkcheck;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public final class LinkCheckServer {

    /** Binds 127.0.0.1:port and starts serving; the caller stops the returned server. */
    public static HttpServer start(int port, Path flaggedFile) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> answer(exchange, 404, null));
        server.createContext("/check", exchange -> {
            if (!exchange.getRequestURI().getPath().equals("/check")) {
                answer(exchange, 404, null);
            } else if (isFlagged(queryParam(exchange.getRequestURI().getRawQuery(), "url"), flaggedFile)) {
                answer(exchange, 200, "malware");
            } else {
                answer(exchange, 204, null);
            }
        });
        server.start();
        return server;
    }

    /** The flagged file is read on each request: trimmed lines, blank ones skipped. */
    private static boolean isFlagged(String link, Path flaggedFile) throws IOException {
        if (link == null) return false;
        return Files.readAllLines(flaggedFile, StandardCharsets.UTF_8).stream()
                .map(String::trim).filter(line -> !line.isEmpty()).anyMatch(link::equals);
    }

    /** The first value of name in a raw query, URL-decoded as UTF-8, or null. */
    private static String queryParam(String rawQuery, String name) {
        if (rawQuery == null) return null;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            if (URLDecoder.decode(key, StandardCharsets.UTF_8).equals(name)) {
                return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        start(port, Path.of(args[1]));
        System.out.println("link check listening on 127.0.0.1:" + port);
    }
}
