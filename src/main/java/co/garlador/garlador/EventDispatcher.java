package co.garlador.garlador;

import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Date;

/**
 * Turns the server's replies into the user id and events, and hands events to the app's listener.
 */
class EventDispatcher implements ApiClient.Listener {
    /**
     * When set, only {@link NotificationEvent}s reach the sink, as the legacy listener expects.
     */
    static volatile boolean legacyMode;

    private final SharedPreferences prefs;
    private final EventListener sink;
    private Garlador$OnUserIdReceivedListener userIdListener;
    /**
     * The user id of this session; null until the session reply came.
     */
    private String userId;

    EventDispatcher(ReferralStore referralStore, SharedPreferences prefs, EventListener sink) {
        this.prefs = prefs;
        this.sink = sink;
    }

    @Override
    public void onReply(String request, JsonObject reply) {
        if ("session".equals(request)) {
            long offset = reply.get("serverTime").getAsLong() - System.currentTimeMillis();
            ClockSync.setLocalTimeOffset(offset);
            userId = reply.get("userId").getAsString();
            prefs.edit()
                .putString("garlador-referral-link", userId)
                .putLong("garlador-local-time-offset", offset)
                .apply();
            if (userIdListener != null) {
                notifyUserId();
            }
            for (JsonElement event : reply.getAsJsonArray("events")) {
                onServerEvent(event.getAsJsonObject());
            }
        } else if ("opens".equals(request) && reply.has("event")) {
            onServerEvent(reply.getAsJsonObject("event"));
        }
    }

    /**
     * A "sent" event means a share of this user was opened, so the stored share turns OPENED.
     */
    private void onServerEvent(JsonObject event) {
        Gson gson = ComponentFactory.getInstance().getGson();
        Share share = gson.fromJson(event.get("share"), Share.class);
        Date createdAt = gson.fromJson(event.get("createdAt"), Date.class);
        boolean firstSession = event.get("firstSession").getAsBoolean();
        String otherUserId = event.get("userId").getAsString();
        if ("sent".equals(event.get("kind").getAsString())) {
            SharingStore store = ComponentFactory.getInstance().getSharingStore();
            Share local = store.findByShareId(share.getShareId());
            if (local != null) {
                local.setState(ShareState.OPENED);
                local.setUpdatedAt(createdAt);
                store.save();
                share = local;
            }
            dispatch(new SentShareOpenedEvent(firstSession, otherUserId, share, createdAt));
        } else {
            dispatch(new ReceivedShareOpenedEvent(firstSession, otherUserId, share, createdAt));
        }
    }

    /**
     * The listener hears the user id at once when this session already has it.
     */
    void setUserIdListener(Garlador$OnUserIdReceivedListener listener) {
        userIdListener = listener;
        if (listener != null && userId != null) {
            notifyUserId();
        }
    }

    private void notifyUserId() {
        call("OnUserIdReceivedListener", () -> userIdListener.onUserIdReceived(userId));
    }

    void dispatch(Event event) {
        if (sink == null || (legacyMode && !(event instanceof NotificationEvent))) {
            return;
        }
        call("EventListener", () -> sink.onEvent(event));
    }

    /**
     * Runs an app callback; what it throws is logged under its name.
     */
    private static void call(String name, Runnable callback) {
        EventCallback.current.set(LinkUtils.wrapCallback(name));
        try {
            callback.run();
        } catch (RuntimeException e) {
            Logger.logError(e);
        } finally {
            EventCallback.current.remove();
        }
    }
}
