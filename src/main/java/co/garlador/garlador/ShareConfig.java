package co.garlador.garlador;

import android.net.Uri;

import androidx.annotation.Keep;

import java.util.HashMap;
import java.util.Map;

/**
 * What a share carries: the link's path, query and fragment, data kept with the share, and the
 * message sent before the link. A config passed to a share call is merged over the default one.
 */
public class ShareConfig {
    private Uri url;
    private final Map<String, String> data = new HashMap<>();
    private String message;

    /**
     * Sets the URL of the shared link. Only its path, query and fragment are kept; the link's
     * host is Garlador's.
     */
    @Keep
    public ShareConfig url(String url) {
        this.url = Uri.parse(url);
        return this;
    }

    /**
     * Adds a value to the data stored with the share; the same key again replaces it.
     */
    @Keep
    public ShareConfig data(String key, String value) {
        data.put(key, value);
        return this;
    }

    /**
     * Sets the text sent before the link.
     */
    @Keep
    public ShareConfig message(String message) {
        this.message = message;
        return this;
    }

    /**
     * Returns a new config: other's url and message where set, else these; the data of both, with
     * other's value winning for a key in both. A null other gives a copy.
     */
    ShareConfig merge(ShareConfig other) {
        ShareConfig res = new ShareConfig();
        res.url = url;
        res.message = message;
        res.data.putAll(data);
        if (other != null) {
            if (other.url != null) {
                res.url = other.url;
            }
            if (other.message != null) {
                res.message = other.message;
            }
            res.data.putAll(other.data);
        }
        return res;
    }

    Uri getUrl() {
        return url;
    }

    Map<String, String> getData() {
        return data;
    }

    String getMessage() {
        return message;
    }
}
