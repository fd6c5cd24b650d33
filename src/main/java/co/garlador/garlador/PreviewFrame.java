package co.garlador.garlador;

import androidx.annotation.Keep;

/**
 * Represents a single frame of the {@link PreviewData}.
 */
@Keep
public final class PreviewFrame {
    public final String path;
    /**
     * Display time for this frame; PreviewData sets it to 1000 / playbackFrameRate for every
     * frame.
     */
    public final long delayMs;

    PreviewFrame(String path, long delayMs) {
        this.path = path;
        this.delayMs = delayMs;
    }
}
