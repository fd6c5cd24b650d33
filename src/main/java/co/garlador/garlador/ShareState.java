package co.garlador.garlador;

import androidx.annotation.Keep;

/**
 * The state of a {@link Share}: SENT when it is made, OPENED once someone opened its link.
 */
@Keep
public enum ShareState {
    SENT,
    OPENED
}
