package co.garlador.garlador;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

/**
 * Keeps the recordings, one per identifier, and captures frames into them. Frames are captured
 * on the main thread, since that is where views may be drawn. Every change is saved, a running
 * recording's frames once it pauses or stops, so a new start of the SDK finds the recordings as
 * they were.
 */
final class RecordingManager {
    static final String SCREENSHOT_ID = "co.garlador.garlador.ScreenshotRecordingId";

    /**
     * Frames are the view's size times this. Only {@link Garlador$CaptureMethod#VIEW} exists, so
     * the scale is all there is to keep.
     */
    private static volatile double captureScale = 1;

    private final Context context;
    private final Gson gson;
    private final File file;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Recording> recordings = new HashMap<>();
    private RecordingConfig defaultConfig = new RecordingConfig().frameRate(Recording.DEFAULT_FRAME_RATE);
    private boolean keepCompletedRecordings = true;
    /**
     * The recording last started or captured into; a null id means this one.
     */
    private String currentId;
    private Runnable capture;

    RecordingManager(Context context, Gson gson) {
        this.context = context;
        this.gson = gson;
        file = new File(context.getFilesDir(), "garlador/recordings.json");
    }

    /**
     * Restores the saved recordings. An unreadable file is only logged, so the SDK still starts.
     */
    synchronized void load() {
        if (!file.exists()) {
            return;
        }
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            for (Recording recording : gson.fromJson(reader, Recording[].class)) {
                recordings.put(recording.getIdentifier(), recording);
            }
        } catch (IOException | JsonParseException e) {
            Logger.warn(e);
        }
    }

    synchronized void save() {
        file.getParentFile().mkdirs();
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            gson.toJson(recordings.values().toArray(new Recording[0]), writer);
        } catch (IOException e) {
            Logger.warn(e);
        }
    }

    /**
     * Captures the view now and then at the recording's frame rate until paused or stopped.
     */
    void startRecording(final View view, RecordingConfig config) {
        stopCapture();
        final Recording recording = open(config);
        capture = new Runnable() {
            @Override
            public void run() {
                captureInto(recording, view, false);
                // Read every time, since TIMELAPSE halves the rate while recording.
                handler.postDelayed(this, 1000 / recording.getFrameRate());
            }
        };
        handler.post(capture);
    }

    void pauseRecording() {
        stopCapture();
        save();
    }

    void stopRecording() {
        stopCapture();
        Recording recording = getRecording(null);
        if (recording != null) {
            recording.setDateFinished(LinkUtils.now());
            save();
        }
    }

    void captureFrame(View view, RecordingConfig config, boolean canDeleteExistingFrame) {
        captureInto(open(config), view, canDeleteExistingFrame);
        save();
    }

    /**
     * Makes the recording the config names the current one. An unfinished recording goes on with
     * its own settings; a finished one is replaced by a fresh recording, which first deletes the
     * other finished ones unless completed recordings are kept.
     */
    private synchronized Recording open(RecordingConfig config) {
        ImmutableRecordingConfig merged = defaultConfig.merge(config);
        String id = merged.identifier != null ? merged.identifier : "";
        Recording recording = recordings.get(id);
        if (recording == null || recording.getDateFinished() != null) {
            if (!keepCompletedRecordings) {
                Iterator<Recording> it = recordings.values().iterator();
                while (it.hasNext()) {
                    Recording finished = it.next();
                    if (finished.getDateFinished() != null) {
                        finished.delete();
                        it.remove();
                    }
                }
            }
            recording = new Recording(merged, true);
            recordings.put(id, recording);
        }
        currentId = id;
        return recording;
    }

    /**
     * A view that is not laid out yet has no size and gives no frame.
     */
    private void captureInto(Recording recording, View view, boolean replaceLast) {
        int width = (int) Math.round(view.getWidth() * captureScale);
        int height = (int) Math.round(view.getHeight() * captureScale);
        if (width == 0 || height == 0) {
            Logger.log("Skipping frame of a view with no size");
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale((float) captureScale, (float) captureScale);
        view.draw(canvas);
        recording.addFrame(bitmap, replaceLast);
        bitmap.recycle();
    }

    private void stopCapture() {
        if (capture != null) {
            handler.removeCallbacks(capture);
            capture = null;
        }
    }

    synchronized void registerScoreChange(int score) {
        Recording recording = getRecording(null);
        if (recording == null) {
            throw new IllegalStateException("No current recording");
        }
        recording.setScore(recording.getScore() + score);
        save();
    }

    synchronized Recording getRecording(String id) {
        return recordings.get(id != null ? id : currentId);
    }

    int getNumberOfFrames(String id) {
        Recording recording = getRecording(id);
        return recording != null ? recording.getNumberOfFrames() : 0;
    }

    int getFrameRate(String id) {
        Recording recording = getRecording(id);
        return recording != null ? recording.getFrameRate() : Recording.DEFAULT_FRAME_RATE;
    }

    /**
     * Null for an unknown recording or one without frames, which has nothing to play.
     */
    PreviewData loadPreview(String id) {
        Recording recording = getRecording(id);
        if (recording == null || recording.getNumberOfFrames() == 0) {
            return null;
        }
        return PreviewData.load(context, recording);
    }

    /**
     * Deleting the current recording also stops capturing into it.
     */
    synchronized void deleteRecording(String id) {
        String key = id != null ? id : currentId;
        if (Objects.equals(key, currentId)) {
            stopCapture();
            currentId = null;
        }
        Recording recording = recordings.remove(key);
        if (recording != null) {
            recording.delete();
            save();
        }
    }

    void captureScreenshot(Runnable callback) {
        deleteRecording(SCREENSHOT_ID);
        handler.post(callback);
    }

    /**
     * Replaces the screenshot recording with one holding the image as its only frame.
     */
    void setScreenshot(File image) {
        deleteRecording(SCREENSHOT_ID);
        Bitmap bitmap = BitmapFactory.decodeFile(image.getPath());
        if (bitmap == null) {
            Logger.warn("Could not read screenshot " + image);
            return;
        }
        newScreenshot(null).addFrame(bitmap, false);
        save();
    }

    /**
     * Replaces the screenshot recording with one holding the view as its only frame, taken with
     * the config's settings. The current recording, and the config, stay as they were.
     */
    void captureScreenshot(View view, RecordingConfig config) {
        captureInto(newScreenshot(config), view, false);
        save();
    }

    private synchronized Recording newScreenshot(RecordingConfig config) {
        ImmutableRecordingConfig merged = defaultConfig.merge(config);
        merged.identifier = SCREENSHOT_ID;
        Recording recording = new Recording(merged, true);
        recordings.put(SCREENSHOT_ID, recording);
        return recording;
    }

    void setDefaultRecordingConfig(RecordingConfig config) {
        defaultConfig = config;
    }

    RecordingConfig getDefaultRecordingConfig() {
        return defaultConfig;
    }

    void setKeepCompletedRecordings(boolean keep) {
        keepCompletedRecordings = keep;
    }

    /**
     * Applies to every recording from the next frame on; a scale of 0 means 1.
     */
    static void setCaptureMethod(Garlador$CaptureMethod method, double scale) {
        Logger.logProperty("captureMethod", method.name());
        captureScale = scale == 0 ? 1 : scale;
    }
}
