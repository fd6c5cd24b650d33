package co.garlador.garlador;

import android.net.Uri;

import androidx.annotation.Keep;

/**
 * Optional settings for {@link Garlador#start(android.content.Context, String, GarladorConfig)}.
 */
public class GarladorConfig {
    private String platform = "android";
    private String sdkVersion = "1.0.0";
    private EventListener eventSink;
    private Uri baseUri;

    /**
     * Marks the SDK as used through a wrapper, e.g. a game engine plug-in.
     */
    @Keep
    public GarladorConfig wrapper(String name, String version) {
        platform = name;
        sdkVersion = version;
        return this;
    }

    @Keep
    public GarladorConfig eventListener(EventListener listener) {
        eventSink = listener;
        return this;
    }

    /**
     * Overrides the base of the links that are shared and recognised.
     */
    @Keep
    public GarladorConfig baseUri(Uri uri) {
        baseUri = uri;
        return this;
    }

    Uri getBaseUri() {
        return baseUri;
    }

    String getPlatform() {
        return platform;
    }

    String getSdkVersion() {
        return sdkVersion;
    }

    EventListener getEventSink() {
        return eventSink;
    }
}
