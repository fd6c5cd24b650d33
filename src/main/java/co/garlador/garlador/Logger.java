/*
 * Every logging call funnels into keep, which tags the message with the calling thread's innermost
 * trace name, appends it to one bounded buffer shared by all threads, and prints it to logcat
 * unless it is a debug line while debug is off. Traces are per-thread stacks, so each startTrace
 * needs a matching endTrace on the same thread. init reads appPackage, so setAppPackage should run
 * first, and submitDebugData does nothing but warn until setApiClient has been called.
 */
package co.garlador.garlador;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;

/**
 * Garlador's log: lines go to logcat (debug lines only while debug is on), and the most recent
 * ones are kept so that {@link #submitDebugData(String)} can send them.
 */
final class Logger {
    private static final String TAG = "Garlador";
    private static final int KEPT_LINES = 200;
    /**
     * Shared by every thread and not thread-safe on its own, so each read and write happens while
     * synchronized on this deque.
     */
    private static final Deque<String> lines = new ArrayDeque<>();
    /**
     * Each thread gets its own stack, created on its first startTrace; a thread that never starts
     * a trace keeps null here.
     */
    private static final ThreadLocal<Deque<String>> traces = new ThreadLocal<>();
    /**
     * Volatile so that a value set on one thread is seen by logging on any other without a lock.
     */
    private static volatile boolean debugEnabled;
    private static volatile String appPackage;
    private static volatile ApiClient apiClient;

    private Logger() {
    }

    static void setAppPackage(String pkg) {
        appPackage = pkg;
    }

    static void init() {
        // Without an earlier setAppPackage this line reads "Garlador started for null".
        logInfo("Garlador started for " + appPackage);
    }

    static void setApiClient(ApiClient client) {
        apiClient = client;
    }

    static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    static void log(String message) {
        keep(Log.DEBUG, message);
    }

    static void logInfo(String message) {
        keep(Log.INFO, message);
    }

    static void warn(String message) {
        keep(Log.WARN, message);
    }

    static void warn(Throwable e) {
        keep(Log.WARN, Log.getStackTraceString(e));
    }

    static void logValue(String name, long value) {
        log(name + "=" + value);
    }

    static void logProperty(String name, String value) {
        log(name + "=\"" + value + "\"");
    }

    /**
     * Names the callback being run, if any, since an error there is the app's and not Garlador's.
     */
    static void logError(Throwable e) {
        String callback = EventCallback.current.get();
        keep(Log.ERROR, (callback != null ? "Error in " + callback + ": " : "")
                + Log.getStackTraceString(e));
    }

    static void timing(String name, long startNanos) {
        // Dividing nanoseconds by 1e6 gives milliseconds: 2,500,000 ns elapsed logs "name took
        // 2.50 ms", and the English locale keeps the decimal point a dot.
        log(String.format(Locale.ENGLISH, "%s took %.2f ms", name, (System.nanoTime() - startNanos) / 1e6));
    }

    /**
     * Traces nest per thread; each log line carries the innermost one.
     */
    static void startTrace(String name) {
        Deque<String> stack = traces.get();
        if (stack == null) {
            stack = new ArrayDeque<>();
            traces.set(stack);
        }
        stack.push(name);
    }

    static void endTrace() {
        Deque<String> stack = traces.get();
        // An endTrace with no open trace is ignored, since popping an empty ArrayDeque would
        // throw.
        if (stack != null && !stack.isEmpty()) {
            stack.pop();
        }
    }

    /**
     * Posts the email, the app package and the recent log lines to the server.
     */
    static void submitDebugData(String email) {
        // Read once, so the null check and the send use the same client even if another thread
        // changes it meanwhile.
        ApiClient client = apiClient;
        if (client == null) {
            warn("Garlador must be started before submitting debug data");
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("email", email);
        body.addProperty("appPackage", appPackage);
        JsonArray recent = new JsonArray();
        // The copy is made under the lock so that keep cannot change the deque during iteration.
        synchronized (lines) {
            for (String line : lines) {
                recent.add(line);
            }
        }
        body.add("lines", recent);
        client.send("debug", body);
    }

    private static void keep(int priority, String message) {
        Deque<String> stack = traces.get();
        // With trace "upload" open, the message "done" becomes "[upload] done".
        String line = stack != null && !stack.isEmpty() ? "[" + stack.peek() + "] " + message : message;
        synchronized (lines) {
            // At 200 lines the oldest is dropped before the new one goes in, so the buffer never
            // holds more than 200.
            if (lines.size() == KEPT_LINES) {
                lines.removeFirst();
            }
            lines.addLast(line);
        }
        // Debug lines are kept in the buffer even when not printed, so submitted debug data still
        // includes them.
        if (priority > Log.DEBUG || debugEnabled) {
            Log.println(priority, TAG, line);
        }
    }
}
