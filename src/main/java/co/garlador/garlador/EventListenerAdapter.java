package co.garlador.garlador;

import java.util.Collections;

/**
 * Hands each event to the legacy listener as a one-element list.
 */
@SuppressWarnings("deprecation")
class EventListenerAdapter implements EventListener {
    private final Garlador$OnEventsReceivedListener listener;

    EventListenerAdapter(Garlador$OnEventsReceivedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onEvent(Event event) {
        listener.onEventsReceived(Collections.singletonList(event));
    }
}
