/*
 * Stand-in for the Garlador SDK's server: an in-memory HTTP server on this machine, on the JDK's
 * com.sun.net.httpserver. It issues user ids per device, keeps shares, media and debug reports,
 * and queues the events a link opening causes for the sharer's next session.
 */
package co.garlador.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.internal.bind.util.ISO8601Utils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ApiServer {
    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> userIds = new HashMap<>();
    private final Map<String, JsonArray> pendingEvents = new HashMap<>();
    /** Submitted shares, by the sharer's user id followed by the share id. */
    public final Map<String, JsonObject> shares = new HashMap<>();
    public final Map<String, byte[]> media = new HashMap<>();
    public final List<JsonObject> debugReports = new ArrayList<>();

    private ApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server on a free port of 127.0.0.1. */
    public static ApiServer start() throws IOException {
        return new ApiServer(0);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String path = exchange.getRequestURI().getPath();
        JsonObject reply;
        try {
            if (path.equals("/media")) {
                String mediaId = newId(8);
                media.put(mediaId, body);
                reply = new JsonObject();
                reply.addProperty("mediaId", mediaId);
            } else {
                reply = answer(path, JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject());
            }
        } catch (RuntimeException e) {
            reply = null;
        }
        byte[] out = reply == null ? new byte[0] : reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(reply == null ? 400 : 200, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private JsonObject answer(String path, JsonObject request) {
        JsonObject reply = new JsonObject();
        switch (path) {
            case "/session": {
                String userId = userIds.computeIfAbsent(request.get("deviceId").getAsString(), d -> newId(8));
                JsonArray events = pendingEvents.remove(userId);
                reply.addProperty("userId", userId);
                reply.addProperty("serverTime", System.currentTimeMillis());
                reply.add("events", events != null ? events : new JsonArray());
                return reply;
            }
            case "/shares": {
                JsonObject share = request.getAsJsonObject("share");
                share.addProperty("isSubmitted", true);
                String shareId = share.getAsJsonObject("id").get("shareId").getAsString();
                shares.put(request.get("userId").getAsString() + shareId, share);
                return reply;
            }
            case "/opens": {
                JsonObject referral = request.getAsJsonObject("referral");
                String sharer = referral.get("userId").getAsString();
                JsonObject share = shares.get(sharer + referral.get("shareId").getAsString());
                if (share != null) {
                    boolean firstSession = request.get("firstSession").getAsBoolean();
                    reply.add("event", event("received", firstSession, sharer, share));
                    pendingEvents.computeIfAbsent(sharer, u -> new JsonArray())
                        .add(event("sent", firstSession, request.get("userId").getAsString(), share));
                }
                return reply;
            }
            case "/debug":
                debugReports.add(request);
                return reply;
            default:
                throw new IllegalArgumentException(path);
        }
    }

    private static JsonObject event(String kind, boolean firstSession, String userId, JsonElement share) {
        JsonObject event = new JsonObject();
        event.addProperty("kind", kind);
        event.addProperty("firstSession", firstSession);
        event.addProperty("userId", userId);
        event.add("share", share);
        event.addProperty("createdAt", ISO8601Utils.format(new Date(), true));
        return event;
    }

    /** Random hex of the given number of bytes: 8 bytes make a 16-character user id. */
    private String newId(int bytes) {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < bytes; i++) {
            id.append(String.format("%02x", random.nextInt(256)));
        }
        return id.toString();
    }
}
