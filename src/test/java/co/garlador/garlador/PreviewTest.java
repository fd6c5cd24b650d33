/*
 * Checks previews built from a recording of three captured frames whose pixel at (0,0) has red 0,
 * 1 and 2 in capture order. The first test reads PreviewData once its loader has finished. The
 * second samples the GifImageView while advancing the main looper clock.
 */
package co.garlador.garlador;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewTest {
    /**
     * Each call captures the same counting view once, so the recording holds three frames under
     * the given config.
     */
    private static Garlador recordThreeFrames(RecordingConfig config) throws Exception {
        Garlador garlador = TestSdk.start(new GarladorConfig());
        View view = RecordingTest.countingView();
        for (int i = 0; i < 3; i++) {
            garlador.captureFrame(view, config);
        }
        return garlador;
    }

    @Test
    public void previewPutsTheOverlaidLastFrameAtThePeakAndRepeatsAsSet() throws Exception {
        // A solid blue overlay makes the overlaid frame easy to spot, since its pixel reads pure
        // blue.
        File overlay = new File(RuntimeEnvironment.getApplication().getCacheDir(), "overlay.png");
        Bitmap blue = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(overlay)) {
            blue.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        RecordingConfig config = new RecordingConfig().peakLocation(0.5).lastFrameOverlayAsset(overlay.toURI().toString());
        PreviewData preview = recordThreeFrames(config).getPreviewDataForRecording("");
        preview.loadedLatch.await(10, TimeUnit.SECONDS);

        // The loop order stays, turned so the newest frame (2, under the overlay) is in the middle.
        List<Integer> pixels = new ArrayList<>();
        for (PreviewFrame frame : preview.frames) {
            pixels.add(RecordingTest.pixel(frame.path));
        }
        // Frame 1 (red 1) comes first, then frame 2 shown as the blue overlay, then frame 0 (red
        // 0).
        assertEquals(asList(Color.rgb(1, 0, 0), Color.BLUE, Color.rgb(0, 0, 0)), pixels);

        // Three calls play one loop, and with repeat on the fourth returns the first frame again.
        // Calls five and six finish the second loop, so once repeat is off the next call has
        // nothing left.
        PreviewFrame first = preview.getNextFrame();
        preview.getNextFrame();
        preview.getNextFrame();
        assertSame(first, preview.getNextFrame());
        preview.getNextFrame();
        preview.getNextFrame();
        preview.setRepeat(false);
        assertNull(preview.getNextFrame());
    }

    @Test
    public void gifViewShowsEachFrameInTurnAndHoldsTheLast() throws Exception {
        Garlador garlador = recordThreeFrames(new RecordingConfig().playbackFrameRate(10).lastFrameDelay(300));
        GifImageView view = garlador.renderPreviewOfGif();
        List<Integer> shown = new ArrayList<>();
        // Seven samples 100 ms apart cover one 600 ms loop plus the start of the next. Frame 0
        // shows for 100 ms, frame 1 for 100 and frame 2 for 400, then frame 0 comes back.
        for (int i = 0; i < 7; i++) {
            shown.add(Color.red(((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(0, 0)));
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // 100 ms a frame, the last 300 ms longer.
        assertEquals(asList(0, 1, 2, 2, 2, 2, 0), shown);
    }
}
