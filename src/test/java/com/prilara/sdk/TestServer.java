/*
 * Runs a JDK HttpServer on a free local port and sends both library endpoints to one handler,
 * which queues what arrived so tests can block on it with poll. config() points a PrilaraConfig at
 * that port. stored() and ofType() read and filter the event files the library left on disk.
 */
package com.prilara.sdk;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Test helper: answers the library's two requests on 127.0.0.1 and keeps what they carried.
 * A null clock offset makes the time request fail.
 */
class TestServer {

    /**
     * Query strings of time requests, in order of arrival.
     */
    final BlockingQueue<String> queries = new LinkedBlockingQueue<>();
    /**
     * Each upload body, parsed as a JSON array.
     */
    final BlockingQueue<JSONArray> batches = new LinkedBlockingQueue<>();
    /**
     * Volatile because tests change it while server threads read it; UploadTest expects any other
     * body to leave the files unsent.
     */
    volatile String uploadAnswer = "{\"result\":\"success\"}";
    /** When set, the time request is answered with this body instead of the server's clock. */
    volatile String timeAnswer;
    private final Long clockOffset;
    private final HttpServer server;

    TestServer(Long clockOffset) throws IOException {
        this.clockOffset = clockOffset;
        // Port 0 lets the system pick a free port; config() reads the real port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The context takes every path under /logger/, so handle tells the two requests apart by
        // path suffix.
        server.createContext("/logger/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        if (exchange.getRequestURI().getPath().endsWith("/getCurrentServerTimestamp")) {
            queries.add(exchange.getRequestURI().getQuery());
            // A null offset answers with a 500, which the client reads as a failed request, though
            // a body is still written.
            status = clockOffset == null ? 500 : 200;
            // For example, offset 3,600,000 at local time T answers serverTimestamp T + 3,600,000.
            answer = timeAnswer != null ? timeAnswer : "{\"serverTimestamp\":" + (System.currentTimeMillis() + (clockOffset == null ? 0 : clockOffset)) + "}";
        } else {
            answer = uploadAnswer;
            try {
                batches.add(new JSONArray(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            } catch (JSONException e) {
                // A body that is not a JSON array makes the handler throw before any answer is
                // sent, and nothing is queued.
                throw new IOException(e);
            }
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        // The length is declared up front; closing the exchange ends the response.
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    PrilaraConfig config() {
        PrilaraConfig config = new PrilaraConfig();
        config.useLogger = true;
        config.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        config.gameId = "game-1";
        config.channelId = "channel-1";
        return config;
    }

    /** The events that wait in the app's files/prilara/logs. */
    static JSONArray stored() throws Exception {
        JSONArray events = new JSONArray();
        // Each file holds one JSON object; listFiles gives null while the folder does not exist,
        // so call this only after init.
        for (File file : new File(RuntimeEnvironment.getApplication().getFilesDir(), "prilara/logs").listFiles()) {
            events.put(new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
        }
        return events;
    }

    static List<JSONObject> ofType(JSONArray events, int type) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < events.length(); i++) {
            // getInt throws if a record has no type.
            if (events.getJSONObject(i).getInt("type") == type) {
                found.add(events.getJSONObject(i));
            }
        }
        return found;
    }
}
