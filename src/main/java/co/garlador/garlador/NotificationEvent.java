package co.garlador.garlador;

/**
 * An event the server notified: the opening of a share, sent or received. Only these reach the
 * listener in legacy mode.
 */
public abstract class NotificationEvent extends Event {
}
