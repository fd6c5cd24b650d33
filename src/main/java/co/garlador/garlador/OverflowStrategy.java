package co.garlador.garlador;

import androidx.annotation.Keep;

/**
 * What a recording does when a frame comes in past {@link RecordingConfig#maxFrames(int)}.
 */
@Keep
public enum OverflowStrategy {
    /**
     * The oldest frame is dropped.
     */
    LATEST,
    /**
     * Every other frame is dropped and frames are captured at half the rate from then on.
     */
    TIMELAPSE
}
