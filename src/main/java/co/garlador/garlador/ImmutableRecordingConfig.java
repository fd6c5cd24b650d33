package co.garlador.garlador;

import android.graphics.Rect;

import java.lang.ref.Reference;

/**
 * The settings of a {@link RecordingConfig}. A null field is one the config leaves unset, so that
 * {@link RecordingConfig#merge(RecordingConfig)} can tell which config sets what; {@link Recording}
 * fills in the defaults.
 */
class ImmutableRecordingConfig {
    Reference<OverflowStrategy> overflowStrategy;
    Integer maxFrames;
    Rect cropRect;
    Integer frameRate;
    Integer playbackFrameRate;
    Integer lastFrameDelay;
    Integer lastFrameOverlayImage;
    String lastFrameOverlayUrl;
    Double peakLocation;
    String identifier;
    BaseOverflowStrategy baseOverflowStrategy;
    FrameOverlay lastFrameOverlay;
}
