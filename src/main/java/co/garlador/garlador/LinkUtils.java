package co.garlador.garlador;

import android.content.res.Resources;
import android.net.Uri;

import java.util.Date;

/**
 * Builds and recognises Garlador links.
 */
final class LinkUtils {
    private LinkUtils() {
    }

    static Uri buildBaseUri(String linkDomain, Resources resources) {
        return Uri.parse("https://" + linkDomain + "/");
    }

    /**
     * @return null unless the link's host is the base's and its path starts with the base's path.
     */
    static ParsedLink parse(Uri baseUri, Uri url) {
        if (!url.isHierarchical() || url.getHost() == null
            || !url.getHost().equalsIgnoreCase(baseUri.getHost())) {
            return null;
        }
        String basePath = baseUri.getPath() == null ? "" : baseUri.getPath();
        String path = url.getPath() == null ? "" : url.getPath();
        if (!path.startsWith(basePath)) {
            return null;
        }
        Uri.Builder withoutReferral = url.buildUpon().clearQuery();
        for (String name : url.getQueryParameterNames()) {
            if (!name.equals("_m")) {
                for (String value : url.getQueryParameters(name)) {
                    withoutReferral.appendQueryParameter(name, value);
                }
            }
        }
        return new ParsedLink(url.getQueryParameter("_m"), withoutReferral.build().toString());
    }

    static boolean isReferralLink(String link) {
        if (link == null) {
            return false;
        }
        Uri uri = Uri.parse(link);
        return uri.isHierarchical() && uri.getQueryParameter("_m") != null;
    }

    /**
     * @return the current time on the server's clock.
     */
    static Date now() {
        return new Date(System.currentTimeMillis() + ClockSync.getLocalTimeOffset());
    }

    /**
     * @return how a callback of the app is named in the log.
     */
    static String wrapCallback(String name) {
        return "app callback " + name;
    }
}
