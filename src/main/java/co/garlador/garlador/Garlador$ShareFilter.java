package co.garlador.garlador;

import androidx.annotation.Keep;

/**
 * Selects shares for {@link Garlador#getShares(Garlador$ShareCallback, Garlador$ShareFilter)} and
 * {@link Garlador#deleteShares(Garlador$ShareFilter)}.
 */
@Keep
public interface Garlador$ShareFilter {
    /**
     * @param share a stored share
     * @return true to select the share
     */
    boolean accept(Share share);
}
