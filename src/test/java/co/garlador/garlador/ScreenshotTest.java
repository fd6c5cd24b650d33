/*
 * Tests screenshots, which go into a recording under their own id. shareScreenshot captures a view
 * as one frame, starts a share and uploads the media, without touching the recording under way or
 * the config it was given. A change notice on MediaStore images makes the SDK query the media
 * provider and import the image it names as one frame. share then uses that frame, as a GIF
 * fallback, when there is nothing else to share. The Images provider answers those queries with a
 * single row, and the screenshot recording is gone after a restart.
 */
package co.garlador.garlador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenshotTest {
    /**
     * The tests read screenshot frames back under this id through getNumberOfFrames and
     * getRecording.
     */
    private static final String SCREENSHOT_ID = "co.garlador.garlador.ScreenshotRecordingId";

    /** MediaStore, holding one image. */
    public static class Images extends ContentProvider {
        /**
         * This is static because the test sets it before the provider instance is created.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{path, new File(path).getName()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Inserts give null, and deletes and updates report zero rows, so writes through this
         * provider change nothing.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * The activity gets a TextView as content and the looper is idled, so layout has run before
     * anything is captured.
     */
    private static Activity activity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(new TextView(activity));
        shadowOf(activity.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void shareScreenshotSharesTheViewAsOneFrame() throws Exception {
        Garlador garlador = TestSdk.start(new GarladorConfig());
        Activity activity = activity();
        View view = activity.findViewById(android.R.id.content);
        RecordingConfig config = new RecordingConfig().id("run");
        // A recording is started first so that the end of the test can show the screenshot left it
        // intact.
        garlador.startRecording(view, config);
        garlador.shareScreenshot(activity, view, config, null);
        // Idling runs the posted work: the one screenshot frame is stored and the share chooser is
        // started.
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(1, garlador.getNumberOfFrames(SCREENSHOT_ID));
        assertNotNull(shadowOf(activity).getNextStartedActivity());
        Share share = garlador.getShares(null).get(0);
        // Waits until the share is uploaded, after which the local server holds the media under
        // the share's media id.
        TestSdk.await(share::isSubmitted);
        assertNotNull(TestSdk.server.media.get(share.getMediaId()));

        // The recording under way, and the config given, stay as they were.
        garlador.registerScoreChange(3);
        garlador.stopRecording();
        assertEquals(3, garlador.getRecordingScore("run"));
        assertEquals("run", config.identifier);
    }

    @Test
    public void observedScreenshotIsSharedWhenTheRecordingIsEmpty() throws Exception {
        // A 4x3 PNG named like a screenshot, in the cache directory, for the provider to report.
        File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "Screenshot_1.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Images.path = image.getPath();
        // Registering under the "media" authority routes the SDK's MediaStore queries to Images.
        ShadowContentResolver.registerProviderInternal("media", Robolectric.setupContentProvider(Images.class));
        Garlador garlador = TestSdk.start(new GarladorConfig());
        // The referral-link preference holds the user id once the session has started, so waiting
        // for it and then idling lets start-up finish before the change notice.
        TestSdk.await(() -> ComponentFactory.getInstance().getPreferences().contains("garlador-referral-link"));
        shadowOf(RuntimeEnvironment.getApplication().getMainLooper()).idle();

        // This notice on the external images URI is what makes the SDK query the provider and
        // import the image as a frame.
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        TestSdk.await(() -> garlador.getNumberOfFrames(SCREENSHOT_ID) == 1);

        // There are no recorded frames here, so share falls back to the screenshot frame, marked
        // as a GIF fallback.
        garlador.share(activity());
        Share share = garlador.getShares(null).get(0);
        assertTrue(share.isGifFallback());
        TestSdk.await(share::isSubmitted);
        assertNotNull(share.getMediaId());

        // After a restart the screenshot recording is no longer there.
        TestSdk.start(new GarladorConfig());
        assertNull(Garlador.getInstance().recordingManager.getRecording(SCREENSHOT_ID));
    }
}
