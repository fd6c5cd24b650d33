package co.garlador.garlador;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A recording's settings and state. Its frames are PNG files in its own folder under the app's
 * files dir, named by capture number, so the folder alone tells which frames a restored recording
 * has.
 */
final class Recording {
    static final int DEFAULT_FRAME_RATE = 10;

    private final String identifier;
    private final BaseOverflowStrategy overflowStrategy;
    private final Rect cropRect;
    private final int targetFrameRate;
    private final int targetPlaybackFrameRate;
    private final int lastFrameDelay;
    private final int maxFrames;
    private final double peakLocation;
    private final FrameOverlay lastFrameOverlay;
    private final File folder;
    /**
     * The rate frames are captured at: the target one until TIMELAPSE halves it.
     */
    private int frameRate;
    private int width;
    private int height;
    private int score;
    private String mediaId;
    private Date dateCreated;
    private Date dateFinished;

    /**
     * Settings the config leaves unset take the defaults: 10 fps captured, 12 played back, 100
     * frames, LATEST, no last frame delay, the last frame at the end. A fresh recording starts
     * with an empty folder and is dated now; a restored one keeps the frames on disk.
     */
    Recording(ImmutableRecordingConfig config, boolean fresh) {
        identifier = config.identifier != null ? config.identifier : "";
        cropRect = config.cropRect;
        targetFrameRate = config.frameRate != null ? config.frameRate : DEFAULT_FRAME_RATE;
        targetPlaybackFrameRate = config.playbackFrameRate != null ? config.playbackFrameRate : 12;
        lastFrameDelay = config.lastFrameDelay != null ? config.lastFrameDelay : 0;
        maxFrames = config.maxFrames != null ? config.maxFrames : 100;
        peakLocation = config.peakLocation != null ? config.peakLocation : 1;
        frameRate = targetFrameRate;

        // A restored recording brings the saved objects; a merged config only the public settings.
        OverflowStrategy strategy = config.overflowStrategy != null ? config.overflowStrategy.get() : null;
        overflowStrategy = config.baseOverflowStrategy != null ? config.baseOverflowStrategy
            : new BaseOverflowStrategy(strategy != null ? strategy : OverflowStrategy.LATEST);
        if (config.lastFrameOverlay != null) {
            lastFrameOverlay = config.lastFrameOverlay;
        } else if (config.lastFrameOverlayUrl != null || config.lastFrameOverlayImage != null) {
            int image = config.lastFrameOverlayImage != null ? config.lastFrameOverlayImage : 0;
            lastFrameOverlay = new FrameOverlay(image, config.lastFrameOverlayUrl);
        } else {
            lastFrameOverlay = null;
        }

        File filesDir = ComponentFactory.getInstance().getContext().getFilesDir();
        folder = new File(filesDir, "garlador/rec-" + Uri.encode(identifier));
        if (fresh) {
            delete();
            dateCreated = LinkUtils.now();
        }
    }

    /**
     * Writes the bitmap as the newest frame, after deleting the newest one so far if replaceLast,
     * then lets the overflow strategy trim the frames past maxFrames.
     */
    void addFrame(Bitmap bitmap, boolean replaceLast) {
        List<File> frames = listFrames();
        int next = 0;
        if (!frames.isEmpty()) {
            File last = frames.get(frames.size() - 1);
            next = Integer.parseInt(last.getName().substring(6, 14)) + 1;
            if (replaceLast) {
                frames.remove(frames.size() - 1).delete();
            }
        }
        folder.mkdirs();
        File file = new File(folder, String.format(Locale.US, "frame-%08d.png", next));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Logger.warn(e);
            return;
        }
        frames.add(file);
        setSize(bitmap.getWidth(), bitmap.getHeight());
        if (frames.size() > maxFrames) {
            overflowStrategy.overflow(this, frames);
        }
    }

    /**
     * The frames in playback order, from index from. The capture order is rotated so that the
     * newest frame sits at peakLocation along the loop (0 the start, 1 the end).
     */
    List<File> getFrameFiles(int from) {
        List<File> frames = listFrames();
        int peak = (int) Math.round(peakLocation * (frames.size() - 1));
        Collections.rotate(frames, peak + 1);
        return frames.subList(from, frames.size());
    }

    int getNumberOfFrames() {
        return listFrames().size();
    }

    /**
     * The frame files in capture order; their zero-padded names sort that way.
     */
    private List<File> listFrames() {
        File[] files = folder.listFiles((dir, name) -> name.startsWith("frame-"));
        List<File> frames = new ArrayList<>(files != null ? Arrays.asList(files) : Collections.<File>emptyList());
        Collections.sort(frames);
        return frames;
    }

    /**
     * Removes the folder with every frame in it.
     */
    void delete() {
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        folder.delete();
    }

    File getFolder() {
        return folder;
    }

    String getIdentifier() {
        return identifier;
    }

    BaseOverflowStrategy getOverflowStrategy() {
        return overflowStrategy;
    }

    Rect getCropRect() {
        return cropRect;
    }

    int getTargetFrameRate() {
        return targetFrameRate;
    }

    int getTargetPlaybackFrameRate() {
        return targetPlaybackFrameRate;
    }

    /**
     * Frames play back at the configured rate however they were captured, so a TIMELAPSE
     * recording plays faster than it was captured.
     */
    int getPlaybackFrameRate() {
        return targetPlaybackFrameRate;
    }

    int getLastFrameDelay() {
        return lastFrameDelay;
    }

    int getMaxFrames() {
        return maxFrames;
    }

    double getPeakLocation() {
        return peakLocation;
    }

    FrameOverlay getLastFrameOverlay() {
        return lastFrameOverlay;
    }

    int getFrameRate() {
        return frameRate;
    }

    void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }

    void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    int getScore() {
        return score;
    }

    void setScore(int score) {
        this.score = score;
    }

    String getMediaId() {
        return mediaId;
    }

    void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    Date getDateCreated() {
        return dateCreated;
    }

    void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    Date getDateFinished() {
        return dateFinished;
    }

    void setDateFinished(Date dateFinished) {
        this.dateFinished = dateFinished;
    }
}
