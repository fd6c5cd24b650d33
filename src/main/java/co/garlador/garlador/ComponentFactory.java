/*
 * Builds the SDK's shared objects once per process around the application context: the preference
 * file, one Gson set up for Uri, Date and Recording, and the stores and managers that depend on
 * it. getInstance(Context) must run first; the no-argument getInstance returns null until then.
 * The API client is made later by createApiClient, so getApiClient is null before that call.
 * warmUp loads the saved shares and recordings.
 */
package co.garlador.garlador;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.google.gson.internal.bind.util.ISO8601Utils;

import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Date;

/**
 * Creates Garlador's components once per process and hands out the shared ones.
 */
class ComponentFactory {
    /**
     * Guarded by the class lock through both getInstance methods.
     */
    private static ComponentFactory instance;

    private final Context context;
    private final SharedPreferences preferences;
    private final Gson gson;
    private final ReferralStore referralStore = new ReferralStore();
    private final ShareListenerHolder shareListenerHolder = new ShareListenerHolder();
    private final SharingStore sharingStore;
    private final RecordingManager recordingManager;
    private final SharingManager sharingManager;
    private ApiClient apiClient;

    private ComponentFactory(Context context) {
        this.context = context;
        // Private preference file named garlador, shared with DeviceIdentity through
        // getPreferences.
        preferences = context.getSharedPreferences("garlador", Context.MODE_PRIVATE);
        // Uri is registered as a type hierarchy adapter, so the subclasses that Uri.parse returns
        // also serialize as their string form. Date uses ISO 8601 with milliseconds, e.g.
        // 2026-01-02T03:04:05.006Z, the same form ISODateFormat writes.
        gson = new GsonBuilder()
            .registerTypeHierarchyAdapter(Uri.class, (JsonSerializer<Uri>) (src, type, ctx) ->
                new JsonPrimitive(src.toString()))
            .registerTypeHierarchyAdapter(Uri.class, (JsonDeserializer<Uri>) (json, type, ctx) ->
                Uri.parse(json.getAsString()))
            .registerTypeAdapter(Date.class, (JsonSerializer<Date>) (src, type, ctx) ->
                new JsonPrimitive(ISO8601Utils.format(src, true)))
            .registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (json, type, ctx) -> {
                try {
                    return ISO8601Utils.parse(json.getAsString(), new ParsePosition(0));
                } catch (ParseException e) {
                    // A malformed date makes Gson's fromJson fail with JsonParseException instead
                    // of a checked exception.
                    throw new JsonParseException(e);
                }
            })
            .registerTypeAdapter(Recording.class, new RecordingSerializer())
            .create();
        // Order matters: the sharing manager needs the recording manager and the sharing store
        // built first.
        sharingStore = new SharingStore(context, gson);
        recordingManager = new RecordingManager(context, gson);
        sharingManager = new SharingManager(context, recordingManager, sharingStore, shareListenerHolder);
    }

    static synchronized ComponentFactory getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context, not an activity that was passed in, so the singleton
            // does not hold a screen.
            instance = new ComponentFactory(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Returns null until getInstance(Context) has run once.
     */
    static synchronized ComponentFactory getInstance() {
        return instance;
    }

    Context getContext() {
        return context;
    }

    SharedPreferences getPreferences() {
        return preferences;
    }

    Gson getGson() {
        return gson;
    }

    ReferralStore getReferralStore() {
        return referralStore;
    }

    SharingStore getSharingStore() {
        return sharingStore;
    }

    RecordingManager getRecordingManager() {
        return recordingManager;
    }

    SharingManager getSharingManager() {
        return sharingManager;
    }

    ShareListenerHolder getShareListenerHolder() {
        return shareListenerHolder;
    }

    ApiClient getApiClient() {
        return apiClient;
    }

    /**
     * Creates the client and opens the session. The system property garlador.api.url, when set,
     * replaces the given server address.
     */
    ApiClient createApiClient(AppConfig appConfig,
                              DeviceIdentity deviceIdentity,
                              String apiUrl,
                              String appPackage,
                              String appVersion,
                              String platform,
                              String sdkVersion) {
        // The session body; ApiClient adds the userId from the session reply only to later
        // requests, since none is known when this one is sent.
        JsonObject session = new JsonObject();
        session.addProperty("deviceId", deviceIdentity.getId());
        session.addProperty("appKey", appConfig.getAppKey());
        session.addProperty("appPackage", appPackage);
        session.addProperty("appVersion", appVersion);
        session.addProperty("platform", platform);
        session.addProperty("sdkVersion", sdkVersion);
        // The system property is read on each call, so it must be set before this runs, as
        // ExampleApp does.
        apiClient = new ApiClient(System.getProperty("garlador.api.url", apiUrl), session);
        // Replaces any earlier client, and queues the new session request on that client's
        // single-thread executor.
        apiClient.startSession();
        return apiClient;
    }

    DeepLinkHandler createDeepLinkHandler(Context context, Uri baseUri) {
        return new DeepLinkHandler(context, baseUri);
    }

    /**
     * Loads the saved shares and recordings.
     */
    void warmUp() {
        sharingStore.load();
        recordingManager.load();
    }
}
