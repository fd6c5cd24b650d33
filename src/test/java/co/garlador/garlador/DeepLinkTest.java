package co.garlador.garlador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {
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

        assertFalse(Garlador.handleDeepLink(Uri.parse("https://other.example/level/3?_m=0123456789abcdefshare1")));
        assertFalse(Garlador.handleDeepLink(null));
        assertEquals(1, events.size());

        // An activity opened with a link, and a link handled before start, reach the listener too.
        Robolectric.buildActivity(Activity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(LINK + "2"))).setup();
        assertEquals("share12", lastClick().getReferralCode().getShareId());
        TestSdk.reset();
        assertFalse(Garlador.handleDeepLink(Uri.parse(LINK + "3")));
        Garlador.start(RuntimeEnvironment.getApplication(), "demo", new GarladorConfig().eventListener(events::add));
        assertEquals("share13", lastClick().getReferralCode().getShareId());
    }

    @Test
    public void referrerIsHandledOnlyWhenItIsAReferralLink() {
        ReferralReceiver receiver = new ReferralReceiver();
        receiver.onReceive(RuntimeEnvironment.getApplication(),
            new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=store"));
        assertTrue(events.isEmpty());
        receiver.onReceive(RuntimeEnvironment.getApplication(),
            new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", LINK));
        assertEquals("share1", lastClick().getReferralCode().getShareId());
    }
}
