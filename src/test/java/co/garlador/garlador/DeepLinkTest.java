/*
 * Runs deep links through a started SDK and checks the events that reach its listener. Each test
 * starts a fresh SDK whose listener appends to one list, so the list's size and last element show
 * what each step added. The last test plays both ends of a referral in one process. It switches
 * identity to act as the receiver, then restores the saved device id preference to come back as
 * the sharer.
 */
package co.garlador.garlador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {
    /**
     * The _m value is a 16-character user id followed by the share id, here 0123456789abcdef and
     * share1. Appending a digit to the link therefore changes only the share id, as share12 and
     * share13 below.
     */
    private static final String LINK = "https://demo.sdk.example/level/3?x=1&_m=0123456789abcdefshare1";
    private final List<Event> events = new ArrayList<>();

    @Before
    public void start() throws Exception {
        TestSdk.start(new GarladorConfig().eventListener(events::add));
    }

    private LinkClickedEvent lastClick() {
        return (LinkClickedEvent) events.get(events.size() - 1);
    }

    @Test
    public void handlesOnlyLinksUnderTheBaseUri() throws Exception {
        assertTrue(Garlador.handleDeepLink(Uri.parse(LINK)));
        assertEquals("0123456789abcdef", lastClick().getReferralCode().getUserId());
        assertEquals("share1", lastClick().getReferralCode().getShareId());
        assertEquals("https://demo.sdk.example/level/3?x=1", lastClick().getUrl().toString());

        // A link on another host is refused and, like null, adds no event, so the count stays at
        // one.
        assertFalse(Garlador.handleDeepLink(Uri.parse("https://other.example/level/3?_m=0123456789abcdefshare1")));
        assertFalse(Garlador.handleDeepLink(null));
        assertEquals(1, events.size());

        // An activity opened with a link, and a link handled before start, reach the listener too;
        // the activity recreated, as after a rotation, brings no new link.
        Robolectric.buildActivity(Activity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(LINK + "2"))).setup().recreate();
        assertEquals("share12", lastClick().getReferralCode().getShareId());
        assertEquals(2, events.size());
        // After a reset the link is refused, yet the next start still delivers it, as the share13
        // check shows.
        TestSdk.reset();
        assertFalse(Garlador.handleDeepLink(Uri.parse(LINK + "3")));
        Garlador.start(RuntimeEnvironment.getApplication(), "demo", new GarladorConfig().eventListener(events::add));
        assertEquals("share13", lastClick().getReferralCode().getShareId());
    }

    @Test
    public void referrerIsHandledOnlyWhenItIsAReferralLink() {
        // A plain campaign referrer must add no event; the referral link as referrer adds exactly
        // one click.
        for (String referrer : new String[]{"utm_source=store", LINK}) {
            RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
            // Delivery runs on the main looper, so it is drained before counting.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(referrer == LINK ? 1 : 0, events.size());
        }
        assertEquals("share1", lastClick().getReferralCode().getShareId());
    }

    /**
     * Registers a listener for the user id, blocks until it fires and returns the id.
     */
    private static String awaitUserId() {
        AtomicReference<String> userId = new AtomicReference<>();
        Garlador.getInstance().setOnUserIdReceivedListener(userId::set);
        TestSdk.await(() -> userId.get() != null);
        return userId.get();
    }

    @Test
    @SuppressWarnings("deprecation")
    public void openingASharedLinkNotifiesBothSides() throws Exception {
        String sharer = awaitUserId();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Garlador.getInstance().share(activity);
        // The chooser wraps the send intent. With no message configured, its text is the bare
        // link, so it parses as a URI.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri link = Uri.parse(send.getStringExtra(Intent.EXTRA_TEXT));
        // Skips the 16-character user id to leave the share id; the fake server keys shares by
        // user id plus share id.
        String shareId = link.getQueryParameter("_m").substring(16);
        TestSdk.await(() -> TestSdk.server.shares.containsKey(sharer + shareId));
        SharedPreferences prefs = ComponentFactory.getInstance().getPreferences();
        String sharerDevice = prefs.getString("garlador-device-id", null);

        // Another device opens the link; its legacy listener hears only notification events.
        List<Event> received = new ArrayList<>();
        // A new identity and a fresh start with a legacy listener play the receiving side.
        Garlador.resetIdentity();
        TestSdk.reset();
        Garlador.start(RuntimeEnvironment.getApplication(), "demo", (Garlador$OnEventsReceivedListener) received::addAll);
        String receiver = awaitUserId();
        assertTrue(Garlador.handleDeepLink(link));
        TestSdk.await(() -> !received.isEmpty());
        ReceivedShareOpenedEvent opened = (ReceivedShareOpenedEvent) received.get(0);
        assertEquals(sharer, opened.getSenderUserId());
        assertEquals(shareId, opened.getShare().getReferralCode().getShareId());
        // Opening the same link again and a share ended by pause then resume must add nothing for
        // the legacy listener. The one-second idle lets anything pending arrive before the count
        // is checked.
        assertTrue(Garlador.handleDeepLink(link));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Nor does a share outcome reach it.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Garlador.getInstance().share(controller.get());
        controller.pause().resume();
        assertEquals(1, received.size());

        // The sharer's next session brings the other side, and its share is now OPENED.
        prefs.edit().putString("garlador-device-id", sharerDevice).commit();
        events.clear();
        TestSdk.start(new GarladorConfig().eventListener(events::add));
        TestSdk.await(() -> !events.isEmpty());
        SentShareOpenedEvent sent = (SentShareOpenedEvent) events.get(0);
        assertEquals(receiver, sent.getReceiverUserId());
        assertEquals(ShareState.OPENED, sent.getShare().getState());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Round-trips the event through Java serialization; the share's URL must survive it.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(sent);
        }
        Share copy = ((SentShareOpenedEvent) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject()).getShare();
        assertEquals(sent.getShare().getUrl(), copy.getUrl());
        // The stored share, found by its share id, must have turned OPENED too.
        assertEquals(ShareState.OPENED, Garlador.getInstance()
            .getShares(null, s -> s.getReferralCode().getShareId().equals(shareId)).get(0).getState());
    }
}
