package co.garlador.garlador;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Set;

/**
 * Reports opened links to the server, each once, and passes links that open an activity on to
 * {@link Garlador#handleDeepLink(Uri)}.
 */
class DeepLinkHandler {
    private final Context context;
    private final Uri baseUri;
    private final Set<String> reported = new HashSet<>();

    DeepLinkHandler(Context context, Uri baseUri) {
        this.context = context;
        this.baseUri = baseUri;
    }

    void onActivity(Activity activity) {
        Uri data = activity.getIntent() != null ? activity.getIntent().getData() : null;
        if (data != null && LinkUtils.parse(baseUri, data) != null) {
            Garlador.handleDeepLink(data);
        }
    }

    /**
     * A link with a referral is sent to /opens when report is set; the reply brings the share it
     * opened.
     */
    void process(Uri url, boolean report) {
        ParsedLink parsed = LinkUtils.parse(baseUri, url);
        if (!report || parsed == null || parsed.userId == null || !reported.add(url.toString())) {
            return;
        }
        ComponentFactory factory = ComponentFactory.getInstance(context);
        ReferralCode code = factory.getReferralStore().getReferralCode(parsed.userId);
        JsonObject referral = new JsonObject();
        referral.addProperty("userId", code.getUserId());
        referral.addProperty("shareId", code.getShareId());
        JsonObject body = new JsonObject();
        body.add("referral", referral);
        body.addProperty("firstSession", VersionStore.isFirstSession());
        factory.getApiClient().send("opens", body);
    }
}
