package co.garlador.garlador;

import android.net.Uri;

import androidx.annotation.Keep;

import java.util.Date;
import java.util.Locale;

/**
 * A Garlador link that was opened in this app.
 */
public final class LinkClickedEvent extends Event {
    private final Uri url;
    private final ReferralCode referralCode;
    private final Date date = LinkUtils.now();

    LinkClickedEvent(Uri url, ReferralCode referralCode) {
        this.url = url;
        this.referralCode = referralCode;
    }

    /**
     * @return the link without its referral parameter.
     */
    @Keep
    public Uri getUrl() {
        return url;
    }

    /**
     * @return the sharer's user id and the share id carried by the link.
     */
    @Keep
    public ReferralCode getReferralCode() {
        return referralCode;
    }

    @Override
    @Keep
    public Date getCreatedAt() {
        return date;
    }

    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "LinkClickedEvent(url=\"%s\", referralCode=%s, createdAt=%s)",
                url, referralCode.toString(true), new ISODateFormat().format(date));
    }
}
