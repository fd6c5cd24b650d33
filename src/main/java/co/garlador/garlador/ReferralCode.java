package co.garlador.garlador;

import androidx.annotation.Keep;

import java.io.Serializable;
import java.util.Locale;

public class ReferralCode implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String userId;
    private final String shareId;

    ReferralCode(String userId, String shareId) {
        // A null user id, or one shorter than 8 characters, is dropped, and lookups then fall back
        // to the stored garlador-referral-link preference.
        if (userId != null && userId.length() >= 8) {
            this.userId = userId;
        } else {
            this.userId = null;
        }
        this.shareId = shareId;
    }

    /**
     * Gets the user id which shared this item.
     * @return id of the sender of this shared item
     */
    @Keep
    public String getUserId() {
        // Never returns null; a missing id or a failure reading preferences gives an empty string.
        try {
            String userId = resolveUserId();
            return userId != null ? userId : "";
        } catch (RuntimeException e) {
            Logger.warn(e);
            return "";
        }
    }

    boolean hasReferralLink() {
        // Unlike getUserId, this lets a RuntimeException from the preference lookup propagate.
        return resolveUserId() != null;
    }

    private String resolveUserId() {
        if (userId != null) {
            return userId;
        } else {
            return ComponentFactory.getInstance().getPreferences().getString("garlador-referral-link", null);
        }
    }

    /**
     * Gets the shareId for this instance.
     * @return the id of the share belonging to this reference
     */
    @Keep
    public String getShareId() {
        return shareId != null ? shareId : "";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || ReferralCode.class != o.getClass()) {
            return false;
        }

        ReferralCode that = (ReferralCode) o;

        // Equality and hashing compare the concatenated userId + shareId, so a change in the
        // stored preference can change both.
        return toString().equals(that.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return toString(false);
    }

    /**
     * String representation of itself.
     * @param verbose toggle verbose printing, if true the output will be formatted as:
     *                ReferralCode(userId="{userId}", shareId="{shareId}")
     * @return string representation of this object
     */
    @Keep
    public String toString(boolean verbose) {
        if (!verbose) {
            // This compact form is what Share.buildUrl sends as the _m parameter; absent parts
            // contribute empty strings.
            return getUserId() + getShareId();
        } else {
            return String.format(Locale.ENGLISH, "ReferralCode(userId=\"%s\", shareId=\"%s\")",
                    getUserId(), getShareId());
        }
    }
}
