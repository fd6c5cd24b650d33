package co.garlador.garlador;

import androidx.annotation.Keep;

import java.util.Date;

/**
 * Base of every event handed to the {@link EventListener}.
 */
public abstract class Event {
    /**
     * @return the date of the event.
     */
    @Keep
    public abstract Date getCreatedAt();
}
