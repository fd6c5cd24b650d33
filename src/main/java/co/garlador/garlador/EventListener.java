package co.garlador.garlador;

import androidx.annotation.Keep;

/**
 * Receives every {@link Event} Garlador dispatches. Register it through
 * {@link GarladorConfig#eventListener(EventListener)}.
 */
@Keep
public interface EventListener extends EventCallback {
    void onEvent(Event event);
}
