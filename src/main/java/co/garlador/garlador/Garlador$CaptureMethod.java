package co.garlador.garlador;

import androidx.annotation.Keep;

/**
 * How frames are captured.
 */
@Keep
public enum Garlador$CaptureMethod {
    /**
     * The view is drawn into a bitmap.
     */
    VIEW
}
