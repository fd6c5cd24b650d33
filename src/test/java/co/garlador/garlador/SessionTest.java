/*
 * Tests sessions. start returns one running instance. The server issues a user id per device,
 * which a listener hears and the preferences keep, and which stays the same across restarts until
 * resetIdentity. With debug on, logged call timings reach the server in a submitted report.
 */
package co.garlador.garlador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    /**
     * Restarts the SDK and polls until the user id listener has fired.
     */
    private String startAndGetUserId() throws Exception {
        AtomicReference<String> userId = new AtomicReference<>();
        TestSdk.start(new GarladorConfig()).setOnUserIdReceivedListener(userId::set);
        TestSdk.await(() -> userId.get() != null);
        return userId.get();
    }

    @Test
    public void startReturnsOneRunningInstance() throws Exception {
        Garlador garlador = TestSdk.start(new GarladorConfig());
        assertSame(garlador, Garlador.getInstance());
        // A second start, even with another key, returns the running instance unchanged.
        assertSame(garlador, Garlador.start(RuntimeEnvironment.getApplication(), "other", new GarladorConfig()));
    }

    @Test
    public void userIdIsIssuedPerDeviceAndResetGivesANewOne() throws Exception {
        String first = startAndGetUserId();
        // The id is 16 lowercase hex characters.
        assertTrue(first.matches("[0-9a-f]{16}"));
        // A restart on the same device gets the same id back.
        assertEquals(first, startAndGetUserId());
        // A listener set once the id is known hears it at once.
        AtomicReference<String> late = new AtomicReference<>();
        Garlador.getInstance().setOnUserIdReceivedListener(late::set);
        assertEquals(first, late.get());
        // The id is saved under the referral-link key, and the local time offset is saved
        // alongside it.
        assertEquals(first, ComponentFactory.getInstance().getPreferences().getString("garlador-referral-link", null));
        assertTrue(ComponentFactory.getInstance().getPreferences().contains("garlador-local-time-offset"));

        // After resetIdentity, the next session is issued a different id.
        Garlador.resetIdentity();
        assertNotEquals(first, startAndGetUserId());
    }

    @Test
    public void debugDataReachesTheServer() throws Exception {
        startAndGetUserId();
        Garlador.setDebug(true);
        // With debug on, this call's timing is logged, and the report's lines must contain it.
        Garlador.getInstance().getNumberOfFrames("none");
        Garlador.submitDebugData("me@example.com");
        TestSdk.await(() -> !TestSdk.server.debugReports.isEmpty());
        // The server is kept for the whole run, so earlier tests may have added reports; the
        // newest one is the one checked.
        JsonObject report = TestSdk.server.debugReports.get(TestSdk.server.debugReports.size() - 1);
        assertEquals("me@example.com", report.get("email").getAsString());
        assertEquals("co.garlador.garlador", report.get("appPackage").getAsString());
        assertTrue(report.get("lines").toString().contains("getNumberOfFrames took"));
    }
}
