package co.garlador.garlador;

import androidx.annotation.Keep;

import java.util.List;

/**
 * Listener for received events.
 *
 * @deprecated register an event listener through {@link GarladorConfig} instead.
 *
 * @see Event
 */
@Deprecated
@Keep
public interface Garlador$OnEventsReceivedListener extends EventCallback {
    /**
     * Set only through the deprecated start() overloads, which also turn on legacy dispatch mode.
     */
    void onEventsReceived(List<Event> events);
}
