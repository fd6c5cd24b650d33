/*
 * Tests sharing against the local server. Before each test, the SDK is started with an event
 * listener, the user id is awaited, and an activity is resumed. share builds a chooser whose text
 * is the message and a link carrying _m. It uploads the captured frames as a GIF in the set colour
 * table and stores the merged data. Direct shares start the messages, mail or Messenger apps.
 * Share outcomes go to the share listener if one is set, and otherwise to the event listener.
 * Shares can be filtered, deleted and read again after a restart.
 */
package co.garlador.garlador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SharingTest {
    /**
     * Everything the event listener hears; the outcome test shows only one event once a share
     * listener is set.
     */
    private final List<Event> events = new ArrayList<>();
    private ActivityController<Activity> controller;
    private Activity activity;
    private Garlador garlador;
    private String userId;

    @Before
    public void start() throws Exception {
        garlador = TestSdk.start(new GarladorConfig().eventListener(events::add));
        // The referral-link preference holds the user id once the session has started; the tests
        // compare links against it.
        TestSdk.await(() -> (userId = ComponentFactory.getInstance().getPreferences()
            .getString("garlador-referral-link", null)) != null);
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
    }

    /**
     * Each call returns the next started intent and removes it, so the assertions read intents in
     * the order they were started.
     */
    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void sharedRecordingReachesTheServerAsGifInTheTableColours() throws Exception {
        // Red over the whole view, then blue on the left half after clipping, so every frame has
        // exactly two colours.
        View view = new View(activity) {
            @Override
            protected void onDraw(Canvas canvas) {
                canvas.drawColor(0xFFE01010);
                canvas.clipRect(0, 0, getWidth() / 2, getHeight());
                canvas.drawColor(0xFF1010E0);
            }
        };
        activity.setContentView(view, new ViewGroup.LayoutParams(40, 20));
        TestSdk.await(() -> view.getWidth() == 40);
        garlador.captureFrame(view);
        // With a two-colour table, every GIF pixel must come out as 0xFF0000 or 0x0000FF; 0xE01010
        // and 0x1010E0 each lie nearest one of them. The table is set back to null at 386, after
        // the upload.
        garlador.setGifColorTable(new GifColorTable(Arrays.asList(0xFF0000, 0x0000FF)));
        // The default message and data a=1 combine with this share's url and b=2: the text becomes
        // "Look <link>", and the stored data becomes {"a":"1","b":"2"}.
        garlador.setDefaultShareConfig(new ShareConfig().message("Look").data("a", "1"));
        garlador.share(activity, new ShareConfig().url("/my%20level/3?q=a%26b").data("b", "2"));

        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        // substring(5) drops "Look " (five characters), leaving the link. Its path keeps its
        // escapes, it is joined to the demo host, and _m is appended with & because a query is
        // already present.
        String m = Uri.parse(text.substring(5)).getQueryParameter("_m");
        assertEquals("Look https://demo.sdk.example/my%20level/3?q=a%26b&_m=" + m, text);
        assertTrue(m.startsWith(userId));

        // The server keys shares by user id followed by share id, and that key equals m, so _m is
        // the user id followed by the share id.
        TestSdk.await(() -> TestSdk.server.shares.containsKey(m));
        garlador.setGifColorTable(null);
        JsonObject share = TestSdk.server.shares.get(m);
        assertEquals("{\"a\":\"1\",\"b\":\"2\"}", share.get("data").toString());
        byte[] gif = TestSdk.server.media.get(share.get("mediaId").getAsString());
        // A GIF file begins with the six ASCII bytes GIF89a.
        assertEquals("GIF89a", new String(gif, 0, 6, "US-ASCII"));
        assertEquals(new HashSet<>(Arrays.asList(0xFF0000, 0x0000FF)), colors(gif));
    }

    /** The colours of the GIF's first frame, which is 40 pixels wide. */
    private static Set<Integer> colors(byte[] gif) {
        // BitmapFactory decodes only the GIF's first frame.
        Bitmap frame = BitmapFactory.decodeByteArray(gif, 0, gif.length);
        assertEquals(40, frame.getWidth());
        Set<Integer> colors = new HashSet<>();
        for (int x = 0; x < frame.getWidth(); x++) {
            for (int y = 0; y < frame.getHeight(); y++) {
                // Masking off alpha leaves the 0xRRGGBB colour the table entries are written in.
                colors.add(frame.getPixel(x, y) & 0xFFFFFF);
            }
        }
        return colors;
    }

    @Test
    public void sharedGifCarriesTheLastFrameOverlay() {
        View view = new View(activity);
        view.setBackgroundColor(0xFFFFFFFF);
        activity.setContentView(view, new ViewGroup.LayoutParams(40, 20));
        TestSdk.await(() -> view.getWidth() == 40);
        // A plain white frame with the overlay drawable set; more than one colour in the uploaded
        // GIF shows the overlay was drawn onto it.
        garlador.captureFrame(view, new RecordingConfig().id("ov").lastFrameOverlay(android.R.drawable.ic_delete));
        garlador.share(activity);
        Share share = garlador.getShares(null).get(0);
        TestSdk.await(share::isSubmitted);
        assertTrue(colors(TestSdk.server.media.get(share.getMediaId())).size() > 1);
    }

    @Test
    public void directSharesStartTheirApps() {
        garlador.shareToMessages(activity);
        assertStarted(Intent.ACTION_SENDTO, "smsto:", null);
        garlador.shareToMail(activity);
        assertStarted(Intent.ACTION_SENDTO, "mailto:", null);
        garlador.shareToMessenger(activity);
        assertStarted(Intent.ACTION_SEND, null, "com.facebook.orca");
    }

    private void assertStarted(String action, String data, String app) {
        Intent intent = started();
        assertEquals(action, intent.getAction());
        assertEquals(data, intent.getDataString());
        assertEquals(app, intent.getPackage());
        // When no url is given, the link's only query parameter is _m, which equals the user id,
        // so it follows "?" directly.
        assertTrue(intent.getStringExtra(Intent.EXTRA_TEXT).contains("?_m=" + userId));
    }

    /**
     * Sending the chooser's result IntentSender acts as if a target app was picked. Idling
     * delivers it, and pausing then resuming returns to the app, at which point the outcome is
     * reported.
     */
    private void pickTarget() throws Exception {
        started().<IntentSender>getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER)
            .sendIntent(activity, 0, null, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().resume();
    }

    @Test
    public void outcomesReachTheShareListenerOrElseTheEventListener() throws Exception {
        // No share listener is set yet, so the completed outcome reaches the event listener as a
        // ShareEvent that holds the same Share object.
        garlador.share(activity);
        pickTarget();
        ShareEvent event = (ShareEvent) events.get(0);
        assertEquals(ShareEvent.Outcome.COMPLETED, event.getOutcome());
        assertSame(garlador.getShares(null).get(0), event.getShare());

        StringBuilder heard = new StringBuilder();
        garlador.setShareListener(new Garlador$ShareListener() {
            public void didCompleteShare() {
                heard.append("completed ");
            }

            public void didPossiblyCompleteShare() {
                heard.append("possibly ");
            }

            public void didDismissShare() {
                heard.append("dismissed ");
            }
        });
        // A picked target gives "completed". A chooser left without a pick gives "dismissed". A
        // direct mail share, which starts no chooser, gives "possibly".
        garlador.share(activity);
        pickTarget();
        garlador.share(activity);
        controller.pause().resume();
        garlador.shareToMail(activity);
        controller.pause().resume();
        TestSdk.await(() -> heard.toString().equals("completed dismissed possibly "));
        // Only the first share's event reached the event listener; the three later outcomes all
        // went to the share listener.
        assertEquals(1, events.size());
        // No callback is left current once the callbacks have run.
        assertNull(EventCallback.current.get());
    }

    /**
     * Concatenates each share's "level" value in list order, so the order of the shares shows in
     * the string.
     */
    private static String levels(List<Share> shares) {
        StringBuilder levels = new StringBuilder();
        for (Share share : shares) {
            levels.append(share.getData().get("level"));
        }
        return levels.toString();
    }

    @Test
    public void filtersSelectAndDeleteSharesAlsoAfterRestart() throws Exception {
        for (String level : new String[]{"1", "2", "3"}) {
            garlador.shareToMail(activity, new ShareConfig().data("level", level));
        }
        TestSdk.await(() -> garlador.getShares(null).stream().allMatch(Share::isSubmitted));
        List<List<Share>> delivered = new ArrayList<>();
        // Level 2 is filtered out, and the result "31" shows shares listed newest first. The
        // callback receives the same list object that is returned.
        List<Share> shares = garlador.getShares(delivered::add, s -> !"2".equals(s.getData().get("level")));
        assertEquals("31", levels(shares));
        assertSame(shares, delivered.get(0));
        assertNull(EventCallback.current.get());

        // Deleting level 1 leaves "32", and the restart shows the deletion was saved along with
        // the remaining shares.
        garlador.deleteShares(s -> "1".equals(s.getData().get("level")));
        assertEquals("32", levels(garlador.getShares(null)));
        garlador = TestSdk.start(new GarladorConfig());
        assertEquals("32", levels(garlador.getShares(null)));
    }
}
