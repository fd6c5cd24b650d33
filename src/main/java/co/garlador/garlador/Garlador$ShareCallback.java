package co.garlador.garlador;

import androidx.annotation.Keep;

import java.util.List;

/**
 * Callback used to receive filtered shares
 */
@Keep
public interface Garlador$ShareCallback extends EventCallback {
    /**
     * @param shares a list of shares corresponding to the given filter
     */
    void shares(List<Share> shares);
}
