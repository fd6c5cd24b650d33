package co.garlador.garlador;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * A random id for this installation, kept in preferences; the server issues the user id for it.
 */
class DeviceIdentity {
    private static final String KEY = "garlador-device-id";
    private final SharedPreferences prefs;
    private String id;

    DeviceIdentity(Context context) {
        prefs = ComponentFactory.getInstance(context).getPreferences();
        id = prefs.getString(KEY, null);
        if (id == null) {
            reset();
        }
    }

    /**
     * Replaces the id with a new one, so the server sees a new device.
     */
    void reset() {
        id = UUID.randomUUID().toString();
        prefs.edit().putString(KEY, id).apply();
    }

    String getId() {
        return id;
    }
}
