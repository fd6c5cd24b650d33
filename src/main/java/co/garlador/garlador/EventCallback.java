package co.garlador.garlador;

/**
 * Base of every callback that the host app hands to Garlador.
 */
public interface EventCallback {
    /**
     * Names the callback being run on this thread, so that an error logged meanwhile can name it.
     */
    ThreadLocal<String> current = new ThreadLocal<>();
}
