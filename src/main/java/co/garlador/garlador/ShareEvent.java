package co.garlador.garlador;

import androidx.annotation.Keep;

import java.util.Date;

/**
 * The outcome of a share the user started from the app.
 */
public final class ShareEvent extends Event {
    /**
     * COMPLETED: a target was picked in the chooser. POSSIBLY_COMPLETED: the user came back from
     * an app started directly, which does not tell whether it sent anything. DISMISSED: the user
     * came back from the chooser without picking a target.
     */
    @Keep
    public enum Outcome {
        COMPLETED,
        POSSIBLY_COMPLETED,
        DISMISSED
    }

    private final Outcome outcome;
    private final Share share;
    private final Date date;

    ShareEvent(Outcome outcome, Share share) {
        this.outcome = outcome;
        this.share = share;
        this.date = LinkUtils.now();
    }

    @Keep
    public Outcome getOutcome() {
        return outcome;
    }

    /**
     * @return the share the outcome belongs to.
     */
    @Keep
    public Share getShare() {
        return share;
    }

    /**
     * @return when the outcome became known.
     */
    @Override
    @Keep
    public Date getCreatedAt() {
        return date;
    }
}
