package co.garlador.garlador;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Finishes a {@link PreviewData} on its own thread: the overlay is drawn, stretched to the frame,
 * over a copy of the newest frame, the preview then plays that copy in its place, and loadedLatch
 * is counted down whatever happens. The frame files themselves stay as captured.
 */
final class PreviewLoader implements Runnable {
    private final long startTime;
    private final List<File> files;
    private final Recording recording;
    private final PreviewData previewData;
    private final FrameOverlay overlay;
    private final Context context;

    PreviewLoader(long startTime,
                  List<File> files,
                  Recording recording,
                  PreviewData previewData,
                  FrameOverlay overlay,
                  Context context) {
        this.startTime = startTime;
        this.files = files;
        this.recording = recording;
        this.previewData = previewData;
        this.overlay = overlay;
        this.context = context;
    }

    @Override
    public void run() {
        try {
            if (overlay != null && !files.isEmpty()) {
                previewData.loadFrames(drawOverlay(context, recording, overlay, files));
            }
        } catch (IOException e) {
            Logger.warn(e);
        } finally {
            previewData.loadedLatch.countDown();
            Logger.timing("preview-load", startTime);
        }
    }

    /**
     * The frames with the newest one replaced by a copy that has the overlay drawn over it. The
     * shared GIF takes its frames from here too.
     */
    static List<File> drawOverlay(Context context, Recording recording, FrameOverlay overlay, List<File> files)
        throws IOException {
        // The newest frame has the highest name, wherever peakLocation put it.
        File newest = Collections.max(files);
        Bitmap frame = BitmapFactory.decodeFile(newest.getPath()).copy(Bitmap.Config.ARGB_8888, true);
        Bitmap image = overlay.load(context);
        new Canvas(frame).drawBitmap(image, null, new Rect(0, 0, frame.getWidth(), frame.getHeight()), null);
        File withOverlay = new File(recording.getFolder(), "overlay.png");
        try (OutputStream out = new FileOutputStream(withOverlay)) {
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        List<File> reloaded = new ArrayList<>(files);
        reloaded.set(files.indexOf(newest), withOverlay);
        return reloaded;
    }
}
