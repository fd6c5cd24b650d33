package co.garlador.garlador;

import android.net.Uri;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A single instance of shared referrals.
 * {@link Share} instances can be compared and sorted with the following {@link java.util} classes {@link java.util.Comparator} and {@link java.util.Collections}
 */
public class Share implements Serializable, Comparable {
    private static final long serialVersionUID = 1L;

    @SerializedName(value = "mediaId")
    private String mediaId;

    @SerializedName(value = "id")
    private ReferralCode referralCode;

    @SerializedName(value = "state")
    private ShareState state;

    @SerializedName(value = "createdAt")
    private Date createdAt;

    @SerializedName(value = "updatedAt")
    private Date updatedAt;

    @SerializedName(value = "data")
    private Map<String, String> data;

    @SerializedName(value = "isSubmitted")
    private boolean isSubmitted = false;

    @SerializedName(value = "gifState")
    private String gifState;

    @SerializedName(value = "url")
    private String url;

    @SerializedName(value = "baseUrl")
    private String baseUrl;


    /**
     * A new share starts as SENT with createdAt equal to updatedAt, and null data becomes an empty
     * map.
     */
    Share(Uri url, Map<String, String> data, ReferralCode referralCode) {
        this.referralCode = referralCode;
        this.state = ShareState.SENT;
        createdAt = LinkUtils.now();
        updatedAt = createdAt;
        this.data = data != null ? data : new HashMap<String, String>();
        this.normalizeUrl(url);
    }

    /**
     * Gets a {@link ReferralCode} instance which contains stored information about this {@link Share}.
     * The information includes userId and shareId of this {@link ReferralCode} instance.
     * @return a ReferralCode instance
     */
    @Keep
    public ReferralCode getReferralCode() {
        return referralCode;
    }

    /**
     * Requires a non-null referralCode.
     */
    String getShareId() {
        return referralCode.getShareId();
    }

    /**
     * Retrieves the current state of the {@link Share}.
     * If a new {@link Share} instance is created the {@link ShareState#SENT} state is assigned automatically.
     * @return the current state of this {@link Share} instance.
     */
    @Keep
    public ShareState getState() {
        return state;
    }

    void setState(ShareState state) { this.state = state; }

    /**
     * Gets the date of the creation of this {@link Share} instance.
     * The date depends on how strongly device time is synced.
     * @return the date and time this {@link Share} was created.
     */
    @Keep
    public Date getCreatedAt() {
        return createdAt;
    }

    void setCreatedAt(Date date) {
        createdAt = date;
    }

    /**
     * Retrieves the date and time of when the state of a {@link Share} instance was last updated. The date depends on how strongly device time is synced.
     * @return date and time when the state was updated in this {@link Share} instance.
     */
    @Keep
    public Date getUpdatedAt() {
        return updatedAt;
    }

    void setUpdatedAt(Date date) {
        this.updatedAt = date;
    }

    /**
     * A container for optional data about the {@link Share} instance.
     * @return the data linked to the {@link Share} instance.
     * */
    @Keep
    public Map<String, String> getData() {
        return data;
    }


    /**
     * Keeps only the path, query and fragment. For example, path /level/3, query x=1 and fragment
     * top give "/level/3?x=1#top", with the scheme and host dropped. A null url or a builder
     * failure gives "/".
     */
    private void normalizeUrl(Uri url) {
        // Do not let anything except given path, query and fragment pass, normalize
        if (url == null) {
            this.url = "/";
            return;
        }

        try {
            Uri.Builder builder = new Uri.Builder();
            builder.encodedPath(url.getEncodedPath());
            builder.encodedQuery(url.getEncodedQuery()).fragment(url.getFragment());
            this.url = builder.build().toString();
        } catch (RuntimeException e) {
            Logger.warn(e);
            this.url = "/";
        }
    }

    void markGifFallback() {
        this.gifState = "fallback";
    }

    /**
     * Any other gifState, including null, means no fallback.
     */
    boolean isGifFallback() {
        return "fallback".equals(gifState);
    }

    /**
     * Returns the URL which was set on creating this object.
     * See {@link Share#buildUrl(String, String)} for building the full URL.
     * @return the URL linked to the {@link Share} instance.
     * */
    @Keep
    public Uri getUrl() {
        return Uri.parse(url);
    }

    void setBaseUrlFromUri(Uri uri) {
        // Stores the host and path with no scheme, e.g. host h and path /p give "h/p".
        baseUrl = uri.getHost() + uri.getPath();
    }

    void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    String getBaseUrl() {
        return baseUrl;
    }

    @Override
    public int compareTo(Object o) {
        // Throws ClassCastException for anything that is not a Share.
        return compareByCreatedAt((Share) o);
    }

    @Override
    public String toString() {
        DateFormat dateFormat = new ISODateFormat();
        // Requires a non-null referralCode and both dates.
        return String.format(Locale.ENGLISH, "Share(state=%s, referralCode=%s, url=\"%s\", data=%s, createdAt=%s, updatedAt=%s)",
                state, referralCode.toString(true), url, data,
                dateFormat.format(createdAt), dateFormat.format(updatedAt));
    }

    /**
     * Builds an absolute URL from the URL that was specified when the object was created.
     * Sets the referral code as a query parameter "_m" when one is available.
     * @param host host part of url
     * @param path base path, "/" when null or empty
     * @return the new absolute URL
     */
    Uri buildUrl(String host, String path) {
        Uri url = getUrl();
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https");
        builder.authority(host);

        if (path == null || path.isEmpty()) {
            path = "/";
        }
        builder.encodedPath(path);

        // A url path of "/" adds nothing, and a leading slash is stripped because
        // appendEncodedPath adds its own separator.
        String urlPath = url.getEncodedPath().equals("/") ? "" : url.getEncodedPath();
        urlPath = urlPath.startsWith("/") ? urlPath.substring(1) : urlPath;
        if (!urlPath.isEmpty()) {
            builder.appendEncodedPath(urlPath);
        }

        if (url.getEncodedQuery() != null) {
            builder.encodedQuery(url.getEncodedQuery());
        }
        if (referralCode.hasReferralLink()) {
            // _m is appended after the copied query, so it comes last; its value is the compact
            // referral code, userId + shareId.
            builder.appendQueryParameter("_m", referralCode.toString());
        }

        builder.fragment(url.getFragment());
        return builder.build();
    }

    boolean isSubmitted() {
        return isSubmitted;
    }

    void setSubmitted(boolean submitted) {
        this.isSubmitted = submitted;
    }

    String getMediaId() {
        return mediaId;
    }

    void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    public int compareByCreatedAt(Share other) {
        // Compares in reverse, so newer shares sort first; both createdAt values must be non-null.
        return other.createdAt.compareTo(this.createdAt);
    }
}
