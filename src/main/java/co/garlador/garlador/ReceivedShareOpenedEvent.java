package co.garlador.garlador;

import androidx.annotation.Keep;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Represents an opening of a received share notification.
 */
public final class ReceivedShareOpenedEvent extends NotificationEvent implements Serializable {
    private final boolean isFirstSession;
    private final String senderUserId;
    private final Share share;
    private final Date date;

    /**
     * Changing this value makes instances serialized earlier fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    ReceivedShareOpenedEvent(boolean isFirstSession, String senderUserId, Share share, Date date) {
        this.isFirstSession = isFirstSession;
        this.senderUserId = senderUserId;
        this.share = share;
        this.date = date;
    }

    /**
     * @return true if received share notification caused the app to be opened for the first time ever, else false.
     */
    @Keep
    public boolean isFirstSession() {
        return isFirstSession;
    }

    /**
     * @return the id of the sender of the notification.
     */
    @Keep
    public String getSenderUserId() {
        return senderUserId;
    }

    /**
     * @return a share object containing information about the notification and also the data attached to it.
     */
    @Keep
    public Share getShare() {
        return share;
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
        return String.format(Locale.ENGLISH, "ReceivedShareOpenedEvent(isFirstSession=%s, senderUserId=\"%s\", createdAt=%s, share=%s)",
                isFirstSession, senderUserId, dateFormat.format(date), share);
    }
}
