package co.garlador.garlador;

/**
 * Holds the listener that share outcomes go to: the event dispatcher from start, or what
 * {@link Garlador#setShareListener} set later. Null drops the outcomes.
 */
class ShareListenerHolder {
    private volatile EventListener listener;

    void setListener(EventListener listener) {
        this.listener = listener;
    }

    EventListener getListener() {
        return listener;
    }
}
