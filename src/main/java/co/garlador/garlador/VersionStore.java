package co.garlador.garlador;

import android.content.SharedPreferences;

/**
 * Remembers the app version last started, and so whether this is the first session ever.
 */
class VersionStore {
    private static boolean firstSession;

    static void save(String version) {
        SharedPreferences prefs = ComponentFactory.getInstance().getPreferences();
        firstSession = !prefs.contains("garlador-app-version");
        prefs.edit().putString("garlador-app-version", version).apply();
    }

    static boolean isFirstSession() {
        return firstSession;
    }
}
