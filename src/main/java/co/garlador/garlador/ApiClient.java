package co.garlador.garlador;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Talks JSON over HTTP to the Garlador server. Requests run one at a time off the main thread, in
 * the order they were sent, so the session always comes first; every reply is handed to every
 * listener on the main thread under its request's name.
 */
class ApiClient {
    interface Listener {
        void onReply(String request, JsonObject reply);
    }

    private final String apiUrl;
    private final JsonObject session;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "GarladorApi");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Set from the session reply on the request thread, so every later request carries it.
     */
    private volatile String userId;

    ApiClient(String apiUrl, JsonObject session) {
        this.apiUrl = apiUrl;
        this.session = session;
    }

    void register(Listener listener) {
        listeners.add(listener);
    }

    void startSession() {
        send("session", session);
    }

    /**
     * Posts the body to /request in the background; a failure is only logged.
     */
    void send(final String request, final JsonObject body) {
        executor.execute(() -> {
            try {
                if (userId != null && !body.has("userId")) {
                    body.addProperty("userId", userId);
                }
                JsonObject reply = call(request, body.toString().getBytes(StandardCharsets.UTF_8));
                if ("session".equals(request)) {
                    userId = reply.get("userId").getAsString();
                }
                notifyListeners(request, reply);
            } catch (IOException | RuntimeException e) {
                Logger.warn("Request " + request + " failed: " + e);
            }
        });
    }

    /**
     * Posts raw bytes on the caller's thread and returns the JSON reply.
     */
    JsonObject call(String request, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(apiUrl + "/" + request).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(request + " answered " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    reply.write(buffer, 0, n);
                }
                return JsonParser.parseString(reply.toString("UTF-8")).getAsJsonObject();
            }
        } finally {
            connection.disconnect();
        }
    }

    void notifyListeners(final String request, final JsonObject reply) {
        mainHandler.post(() -> {
            for (Listener listener : listeners) {
                listener.onReply(request, reply);
            }
        });
    }
}
