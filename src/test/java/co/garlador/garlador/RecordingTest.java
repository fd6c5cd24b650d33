/*
 * Tests frame recording through Garlador using a view whose n-th drawing fills it with red n, so
 * each stored frame's red value shows which drawing it came from. record starts a recording,
 * advances the main looper's clock so the scheduled captures run, pauses, and then decodes every
 * frame file. The tests cover a recording kept across a restart until it is deleted, the two
 * overflow behaviours, capture scaling, and completed recordings being dropped when they are not
 * kept.
 */
package co.garlador.garlador;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordingTest {
    /**
     * A laid-out 40x30 view whose n-th drawing is red n, so a frame tells when it was captured.
     */
    static View countingView() {
        // drawn counts this view's draws, and Color.rgb expects 0–255 per channel, so the red
        // value identifies only the first 256 draws; the tests stay well below that.
        View view = new View(RuntimeEnvironment.getApplication()) {
            int drawn;

            @Override
            protected void onDraw(Canvas canvas) {
                canvas.drawColor(Color.rgb(drawn++, 0, 0));
            }
        };
        // Laying out with no parent gives the view its 40x30 size, so captures have pixels to
        // draw, and the first test checks the saved frame decodes at 40x30.
        view.layout(0, 0, 40, 30);
        return view;
    }

    /**
     * onDraw fills the whole canvas with one colour, so the top-left pixel of the decoded PNG
     * stands for the whole frame.
     */
    static int pixel(String path) {
        return BitmapFactory.decodeFile(path).getPixel(0, 0);
    }

    /**
     * idleFor moves the main looper's clock forward by ms, running each capture that falls due.
     * Pausing before the read stops more frames being added. getRecording(null) is expected to
     * return the recording just made, even when the config names it, as the overflow test's
     * assertions rely on.
     */
    private static List<Integer> record(RecordingConfig config, long ms) {
        Garlador.getInstance().startRecording(countingView(), config);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
        Garlador.getInstance().pauseRecording();
        List<Integer> reds = new ArrayList<>();
        for (File frame : ComponentFactory.getInstance().getRecordingManager().getRecording(null).getFrameFiles(0)) {
            reds.add(Color.red(pixel(frame.getPath())));
        }
        return reds;
    }

    @Test
    public void recordingSurvivesARestartUntilDeleted() throws Exception {
        TestSdk.start(new GarladorConfig());
        // 4 fps for 900 ms: frames at 0, 250, 500 and 750 ms.
        assertEquals(asList(0, 1, 2, 3), record(new RecordingConfig().frameRate(4), 900));
        Garlador.getInstance().registerScoreChange(5);
        Garlador.getInstance().stopRecording();
        // A recording whose config sets no id is read under the empty id.
        File first = ComponentFactory.getInstance().getRecordingManager().getRecording("").getFrameFiles(0).get(0);
        Bitmap frame = BitmapFactory.decodeFile(first.getPath());
        assertEquals(asList(40, 30), asList(frame.getWidth(), frame.getHeight()));

        // TestSdk.start clears the SDK's singletons, so the frame count, score and frame rate
        // checked next can only come from what was saved.
        Garlador restarted = TestSdk.start(new GarladorConfig());
        assertEquals(4, restarted.getNumberOfFrames(""));
        assertEquals(5, restarted.getRecordingScore(""));
        assertEquals(4, restarted.getFrameRate(""));
        // Nothing was started or captured into since the restart.
        assertThrows(IllegalStateException.class, restarted::registerScoreChange);

        // After deletion the score reads -1, and no PNG remains anywhere under the files
        // directory, so the frame files are removed as well.
        restarted.deleteRecording("");
        assertEquals(-1, restarted.getRecordingScore(""));
        assertFalse(Files.walk(RuntimeEnvironment.getApplication().getFilesDir().toPath())
            .anyMatch(path -> path.toString().endsWith(".png")));
    }

    @Test
    public void overflowDropsTheOldestOrEveryOtherFrame() throws Exception {
        // With no overflow strategy set, only the newest maxFrames frames are kept: of frames
        // 0..9, only 6..9 remain.
        TestSdk.start(new GarladorConfig());
        // 10 fps for 950 ms gives frames 0..9.
        assertEquals(asList(6, 7, 8, 9), record(new RecordingConfig().id("latest").maxFrames(4), 950));
        // Frame 4 overflows: the newest and every other one before it stay, captured from then on at 5 fps.
        RecordingConfig timelapse = new RecordingConfig().id("timelapse").maxFrames(4)
            .overflowStrategy(OverflowStrategy.TIMELAPSE);
        // Over 450 ms, captures run at 0, 100, 200, 300 and 400 ms. The fifth capture overflows a
        // limit of 4, so frames 1 and 3 are dropped, leaving 0, 2 and 4. The rate halves to 5 fps,
        // so the next capture would fall at 600 ms, beyond the window.
        assertEquals(asList(0, 2, 4), record(timelapse, 450));
        // The halved frame rate is saved with the recording and is read back by id.
        assertEquals(5, Garlador.getInstance().getFrameRate("timelapse"));
    }

    @Test
    public void captureScaleSizesFramesAndUnkeptFinishedRecordingsGo() throws Exception {
        Garlador garlador = TestSdk.start(new GarladorConfig());
        // A scale of 0.5 captures the 40-pixel-wide view at width 20. The width is checked after
        // the method is set again at 104, so it is the width stored with recording "old".
        garlador.setCaptureMethod(Garlador$CaptureMethod.VIEW, 0.5);
        garlador.captureFrame(countingView(), new RecordingConfig().id("old"));
        garlador.setCaptureMethod(Garlador$CaptureMethod.VIEW);
        assertEquals(20, ComponentFactory.getInstance().getRecordingManager().getRecording("old").getWidth());
        // Stopping completes "old", which the next step relies on.
        garlador.stopRecording();

        // With completed recordings not kept, capturing into "new" discards the finished "old",
        // whose frame count then reads 0.
        garlador.setKeepCompletedRecordings(false);
        garlador.captureFrame(countingView(), new RecordingConfig().id("new"));
        assertEquals(0, garlador.getNumberOfFrames("old"));
        assertEquals(1, garlador.getNumberOfFrames("new"));
    }
}
