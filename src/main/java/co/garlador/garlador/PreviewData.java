/*
 * Holds a playlist of preview frame files and steps through it on request, while a PreviewLoader
 * started by load runs on its own thread for the same recording. Each frame gets a delay of 1000 /
 * playbackFrameRate milliseconds. getNextFrame advances a shared index under the object lock. When
 * the index is on the last frame, it first blocks until loadedLatch is counted down, so playback
 * cannot wrap or stop before then.
 */
package co.garlador.garlador;

import android.content.Context;

import androidx.annotation.Keep;

import java.io.File;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Reference to the preview data
 */
public class PreviewData {

    PreviewFrame[] frames;
    private int currentIndex = -1;
    private final AtomicBoolean repeat = new AtomicBoolean(true);
    final CountDownLatch loadedLatch = new CountDownLatch(1);
    final int lastFrameDelay;
    private final int playbackFrameRate;

    private PreviewData(Recording recording) {
        lastFrameDelay = recording.getLastFrameDelay();
        playbackFrameRate = recording.getPlaybackFrameRate();
        List<File> files = recording.getFrameFiles(0);
        loadFrames(files);

        Logger.logValue("frames", files.size());
        Logger.logValue("height", recording.getHeight());
        Logger.logValue("width", recording.getWidth());
        Logger.logValue("targetFrameRate", recording.getTargetFrameRate());
        Logger.logValue("frameRate", recording.getFrameRate());
        Logger.logValue("playbackFrameRate", recording.getPlaybackFrameRate());
        Logger.logProperty("overflowStrategy", recording.getOverflowStrategy().getName());
    }

    /**
     * Replaces the whole array under the lock, so synchronized readers see either the old list or
     * the new one, never a partly built one.
     */
    void loadFrames(List<File> files) {
        synchronized (this) {
            frames = new PreviewFrame[files.size()];
            // This is integer division: a playback rate of 24 gives 41 ms per frame, and any rate
            // above 1000 gives 0.
            int frameTime = 1000 / playbackFrameRate;
            for (int i = 0; i < files.size(); i++) {
                frames[i] = new PreviewFrame(files.get(i).getAbsolutePath(), frameTime);
            }
        }
    }

    @Keep
    public synchronized int getNumberOfFrames() {
        return frames.length;
    }

    @Keep
    public PreviewFrame getNextFrame() {
        boolean waitForLoad;
        synchronized (this) {
            // currentIndex starts at -1, so with three frames successive calls yield indices 0, 1,
            // 2, and the call made while on index 2 waits for the latch first.
            waitForLoad = currentIndex == getNumberOfFrames() - 1;
        }
        if (waitForLoad) {
            try {
                loadedLatch.await();
            } catch (InterruptedException e) {
                // Ignore
            }
        }

        synchronized (this) {
            // Because of the currentIndex > 0 test, a one-frame preview still wraps to index 0
            // when repeat is off; only longer previews return null at the end.
            if (currentIndex > 0 && currentIndex == getNumberOfFrames() - 1) {
                if (!repeat.get()) {
                    return null;
                }
            }
            // The length is read again after the wait, so if loadFrames enlarged the list in the
            // meantime, the index steps into the new frames instead of wrapping.
            currentIndex = (currentIndex + 1) % getNumberOfFrames();
            return currentFrame();
        }
    }

    @Keep
    public void setRepeat(boolean repeat) {
        this.repeat.set(repeat);
    }

    synchronized PreviewFrame currentFrame() {
        // Raises the initial -1 to 0, so the first frame is returned before any getNextFrame call.
        int index = Math.max(0, currentIndex);
        index = Math.min(index, frames.length);
        return frames[index];
    }

    @Keep
    public int getPlaybackFrameRate() {
        return playbackFrameRate;
    }

    @Keep
    public int getLastFrameDelayMs() {
        return lastFrameDelay;
    }

    static PreviewData load(Context context, Recording recording) {
        PreviewData previewData = new PreviewData(recording);
        FrameOverlay overlay = recording.getLastFrameOverlay();
        List<File> files = recording.getFrameFiles(0);
        PreviewLoader loader = new PreviewLoader(System.nanoTime(), files, recording, previewData, overlay, context);
        // The loader thread is named after the recording identifier, and this method returns
        // without waiting for it.
        new Thread(null, loader, "GarladorPreviewLoader-" + recording.getIdentifier()).start();
        return previewData;
    }
}
