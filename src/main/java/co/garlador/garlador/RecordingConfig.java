package co.garlador.garlador;

import android.graphics.Rect;

import androidx.annotation.Keep;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;

/**
 * Represents configuration parameters for a {@link Recording}.
 * The configuration is completely optional and all parameters can be left out to use the defaults.
 */
public final class RecordingConfig extends ImmutableRecordingConfig {
    /**
     * Null means the caller never set playbackFrameRate; once it is set, later frameRate calls
     * stop deriving it.
     */
    private volatile Boolean playbackFrameRateSet;

    /**
     * Builds a new config in which each non-null field of other wins and this fills the rest; a
     * null other copies this. baseOverflowStrategy and lastFrameOverlay are not carried over.
     */
    ImmutableRecordingConfig merge(RecordingConfig other) {
        ImmutableRecordingConfig res = new ImmutableRecordingConfig();

        Reference<OverflowStrategy> strategy = null;
        if (other != null) {
            strategy = other.overflowStrategy;
        }
        if (strategy == null) {
            strategy = overflowStrategy;
        }

        Integer maxFrames = null;
        if (other != null) {
            maxFrames = other.maxFrames;
        }
        if (maxFrames == null) {
            maxFrames = this.maxFrames;
        }

        // Checked on the merged values, so maxFrames 1 from one config and timelapse from the
        // other still fall back to latest.
        if (maxFrames != null && maxFrames == 1 &&
            strategy != null && strategy.get().equals(OverflowStrategy.TIMELAPSE)) {

            Logger.log("maxFrames=1 and strategy=timelapse are incompatible, using latest instead");
            strategy = new SoftReference<>(OverflowStrategy.LATEST);
        }

        if (other == null) {
            res.cropRect = this.cropRect;
            res.frameRate = this.frameRate;
            res.playbackFrameRate = this.playbackFrameRate;
            res.lastFrameDelay = this.lastFrameDelay;
            res.lastFrameOverlayImage = this.lastFrameOverlayImage;
            res.lastFrameOverlayUrl = this.lastFrameOverlayUrl;
            res.maxFrames = maxFrames;
            res.overflowStrategy = strategy;
            res.peakLocation = this.peakLocation;
            res.identifier = this.identifier;
        } else {
            res.cropRect = other.cropRect == null ? this.cropRect : other.cropRect;
            res.frameRate = other.frameRate == null ? this.frameRate : other.frameRate;
            res.playbackFrameRate = other.playbackFrameRate == null ? this.playbackFrameRate : other.playbackFrameRate;
            res.lastFrameDelay = other.lastFrameDelay == null ? this.lastFrameDelay : other.lastFrameDelay;
            res.lastFrameOverlayImage = other.lastFrameOverlayImage == null ? this.lastFrameOverlayImage : other.lastFrameOverlayImage;
            res.lastFrameOverlayUrl = other.lastFrameOverlayUrl == null ? this.lastFrameOverlayUrl : other.lastFrameOverlayUrl;
            res.maxFrames = maxFrames;
            res.overflowStrategy = strategy;
            res.peakLocation = other.peakLocation == null ? this.peakLocation : other.peakLocation;
            res.identifier = other.identifier == null ? this.identifier : other.identifier;
        }

        return res;
    }

    /**
     * Sets the identifier of the object.
     * @param identifier the identifier
     */
    @Keep
    public RecordingConfig id(String identifier) {
        // A null identifier is stored as an empty string.
        this.identifier = identifier != null ? identifier : "";
        return this;
    }

    /**
     * Sets the time in milli seconds between the last frame and the start of the recording.
     * This allows time for a user to see the last frame of the recording and tells the video player how long to delay after the final frame has been displayed.
     * @param ms the time in milli seconds between the last frame and the start of the recording
     */
    @Keep
    public RecordingConfig lastFrameDelay(int ms) {
        // Negative delays are clamped to 0.
        if (ms < 0) {
            Logger.log("Attempted to set last frame delay less than 0, setting to 0");
            ms = 0;
        }

        this.lastFrameDelay = ms;
        return this;
    }

    /**
     * Sets the maximum amount of frames to record.
     * @param maxFrames the maximum amount of frames to record
     */
    @Keep
    public RecordingConfig maxFrames(int maxFrames) {
        // Values below 1 are clamped to 1.
        if (maxFrames < 1) {
            Logger.log("Attempted to set max frames to less than 1, setting to 1");
            this.maxFrames = 1;
            return this;
        }

        this.maxFrames = maxFrames;
        return this;
    }

    /**
     * Sets the target playback framerate in frames per second.
     * This is the framerate that will be stored in the final video
     * and used by the players and therefore affects the perceived playback speed. The default value is 20% greater than the frame rate.
     * @param frameRate the new value
     */
    @Keep
    public RecordingConfig playbackFrameRate(int frameRate) {
        // Marked as set before clamping, so even a clamped value keeps frameRate from overwriting
        // it.
        playbackFrameRateSet = true;
        if (frameRate < 1) {
            Logger.log("Attempted to set playback frame rate less than 1, setting to 1");
            frameRate = 1;
            this.playbackFrameRate = frameRate;
            return this;
        }

        this.playbackFrameRate = frameRate;
        return this;
    }

    /**
     * Sets the position where the last frame is on the video timeline.
     * Where 0 is the beginning of the video and 1 is the end.
     * @param peakLocation the peak location value between 0 and 1
     */
    @Keep
    public RecordingConfig peakLocation(double peakLocation) {
        // Out-of-range values are clamped into the range 0 to 1.
        if (peakLocation < 0) {
            Logger.log("Attempted to set peak location to less than 0, setting to 0");
            this.peakLocation = 0.0;
            return this;
        }

        if (peakLocation > 1) {
            Logger.log("Attempted to set peak location to more than 1, setting to 1");
            this.peakLocation = 1.0;
            return this;
        }

        this.peakLocation = peakLocation;
        return this;
    }

    /**
     * Sets the target frame rate.
     * @param frameRate the new value
     */
    @Keep
    public RecordingConfig frameRate(int frameRate) {
        // Values below 1 become 1. Either way the playback rate is derived again unless it was set
        // explicitly, so an explicit playbackFrameRate survives in either call order.
        if (frameRate < 1) {
            Logger.log("Attempted to set frame rate less than 1, setting to 1");
            frameRate = 1;
            this.frameRate = frameRate;
            computePlaybackFrameRate();
            return this;
        }

        this.frameRate = frameRate;
        computePlaybackFrameRate();
        return this;
    }

    RecordingConfig setCropRect(Rect cropRect) {
        this.cropRect = cropRect;
        return this;
    }

    /**
     * Overrides the default overflow management strategy.
     * This determines how Garlador reacts when the incoming frames exceed {@link #maxFrames(int)} number of frames.
     * @param strategy the strategy used when frames overflow {@link #maxFrames(int)}.
     */
    @Keep
    public RecordingConfig overflowStrategy(OverflowStrategy strategy) {
        // Held through a SoftReference; merge reads it back with get().
        this.overflowStrategy = new SoftReference<>(strategy);
        return this;
    }

    RecordingConfig setOverflowStrategy(BaseOverflowStrategy strategy) {
        this.baseOverflowStrategy = strategy;
        return this;
    }

    /**
     * Sets the overlay to be used for the last frame by using a URL to a remote asset.
     * The final frame of every {@link Recording} gets this overlay drawn on top of it after the last captured frame of that {@link Recording} is processed.
     * @param url the URL to the overlay image resource
     */
    @Keep
    public RecordingConfig lastFrameOverlayAsset(String url) {
        this.lastFrameOverlayUrl = url;
        return this;
    }

    /**
     * Sets the overlay to be used for the last frame by specifying an image.
     * The final frame of every {@link Recording} gets this overlay drawn on top of it after the last captured frame of that {@link Recording} is processed.
     * @param image the id of the image to use
     */
    @Keep
    public RecordingConfig lastFrameOverlay(int image) {
        this.lastFrameOverlayImage = image;
        return this;
    }

    RecordingConfig setLastFrameOverlay(FrameOverlay overlay) {
        this.lastFrameOverlay = overlay;
        return this;
    }

    private void computePlaybackFrameRate() {
        if (playbackFrameRateSet != null) return;
        // The default playback rate is 20% above the capture rate, rounded, e.g. 10 gives 12, 25
        // gives 30 and 1 gives 1.
        playbackFrameRate = Math.round(frameRate * 1.2f);
    }
}
