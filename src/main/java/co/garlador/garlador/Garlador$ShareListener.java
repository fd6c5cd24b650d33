package co.garlador.garlador;

import androidx.annotation.Keep;

/**
 * Register this listener using {@link Garlador#setShareListener}.
 *
 * @deprecated use {@link Garlador#share(android.app.Activity)} instead.
 */
@Deprecated
@Keep
public interface Garlador$ShareListener extends EventCallback {
    /**
     * Called when the user made an explicit share.
     */
    void didCompleteShare();

    /**
     * Called when the user might have shared.
     */
    void didPossiblyCompleteShare();

    /**
     * Called when the share was dismissed.
     */
    void didDismissShare();
}
