// Stand-in for the analytics server that the library sends to (config.baseUrl), which can't be had
// here. JDK only. Run: java stubs/LoggerServer.java [port] [clockOffsetMs]
// It listens on 127.0.0.1 (port 8080 unless given), answers the server clock plus clockOffsetMs,
// and prints each uploaded batch on a line of its own.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoggerServer {

    private static final Pattern LITERAL = Pattern.compile("true|false|null|-?(0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        long clockOffset = args.length > 1 ? Long.parseLong(args[1]) : 0L;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/logger/getCurrentServerTimestamp", exchange -> {
            System.out.println("time asked: " + exchange.getRequestURI().getQuery());
            answer(exchange, 200, "{\"serverTimestamp\":" + (System.currentTimeMillis() + clockOffset) + "}");
        });
        server.createContext("/logger/uploadGameInfoInner", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (isJsonArray(body)) {
                System.out.println("batch: " + body);
                answer(exchange, 200, "{\"result\":\"success\"}");
            } else {
                System.out.println("refused, not a JSON array: " + body);
                answer(exchange, 400, "{\"result\":\"error\",\"message\":\"the body is not a JSON array\"}");
            }
        });
        server.start();
        System.out.println("LoggerServer listening on http://127.0.0.1:" + port);
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static boolean isJsonArray(String text) {
        Json json = new Json(text);
        try {
            if (json.peek() != '[') {
                return false;
            }
            json.value();
            json.skip();
            return json.at == text.length();
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** A JSON reader that only checks the syntax; it throws a RuntimeException where it breaks. */
    private static final class Json {
        final String text;
        int at;

        Json(String text) {
            this.text = text;
        }

        void skip() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) {
                at++;
            }
        }

        char peek() {
            skip();
            return text.charAt(at);
        }

        void expect(char c) {
            if (peek() != c) {
                throw new IllegalArgumentException("expected " + c + " at " + at);
            }
            at++;
        }

        void value() {
            char c = peek();
            if (c == '{' || c == '[') {
                char close = c == '{' ? '}' : ']';
                at++;
                if (peek() == close) {
                    at++;
                    return;
                }
                do {
                    if (c == '{') {
                        string();
                        expect(':');
                    }
                    value();
                } while (next(close));
            } else if (c == '"') {
                string();
            } else {
                Matcher literal = LITERAL.matcher(text).region(at, text.length());
                if (!literal.lookingAt()) {
                    throw new IllegalArgumentException("bad value at " + at);
                }
                at = literal.end();
            }
        }

        boolean next(char close) {
            char c = peek();
            at++;
            if (c != ',' && c != close) {
                throw new IllegalArgumentException("expected , or " + close + " at " + at);
            }
            return c == ',';
        }

        void string() {
            expect('"');
            for (char c = text.charAt(at++); c != '"'; c = text.charAt(at++)) {
                if (c < 0x20) {
                    throw new IllegalArgumentException("control character at " + at);
                }
                if (c == '\\') {
                    char escape = text.charAt(at++);
                    if (escape == 'u') {
                        Integer.parseInt(text.substring(at, at + 4), 16);
                        at += 4;
                    } else if ("\"\\/bfnrt".indexOf(escape) < 0) {
                        throw new IllegalArgumentException("bad escape at " + at);
                    }
                }
            }
        }
    }
}
