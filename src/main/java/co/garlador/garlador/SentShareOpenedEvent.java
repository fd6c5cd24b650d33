package co.garlador.garlador;

import androidx.annotation.Keep;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Represents an opening of an item shared by the current user.
 */
public final class SentShareOpenedEvent extends NotificationEvent implements Serializable {
    private final boolean isFirstSession;
    private final String receiverUserId;
    private final Share share;
    private final Date date;

    /**
     * Changing this value makes instances serialized earlier fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    SentShareOpenedEvent(boolean isFirstSession, String receiverUserId, Share share, Date date) {
        this.isFirstSession = isFirstSession;
        this.receiverUserId = receiverUserId;
        this.share = share;
        this.date = date;
    }

    /**
     * The share that was opened.
     */
    @Keep
    public Share getShare() {
        return share;
    }

    /**
     * The id of the receiver of this shared item.
     */
    @Keep
    public String getReceiverUserId() {
        return receiverUserId;
    }

    /**
     * If this is the first time a new user have opened your app, it will have a notification indicating that.
     */
    @Keep
    public boolean isFirstSession() {
        return isFirstSession;
    }

    /**
     * @return the date of the opening.
     */
    @Override
    @Keep
    public Date getCreatedAt() {
        return date;
    }

    @Override
    public String toString() {
        // A new format per call means no DateFormat instance is shared between threads.
        DateFormat dateFormat = new ISODateFormat();
        // Locale.ENGLISH keeps the text the same whatever the device locale is.
        return String.format(Locale.ENGLISH, "SentShareOpenedEvent(isFirstSession=%s, receiverUserId=\"%s\", createdAt=%s, share=%s)",
                isFirstSession, receiverUserId, dateFormat.format(date), share);
    }
}
