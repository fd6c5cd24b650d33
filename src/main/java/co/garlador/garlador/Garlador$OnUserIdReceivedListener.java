package co.garlador.garlador;

import androidx.annotation.Keep;

/**
 * {@link Garlador$OnUserIdReceivedListener} provides the user id from Garlador.
 */
@Keep
public interface Garlador$OnUserIdReceivedListener extends EventCallback {
    /**
     * Called when getting the user id. This callback is registered using {@link
     * Garlador#setOnUserIdReceivedListener}
     *
     * @param userId a unique user id
     */
    void onUserIdReceived(String userId);
}
