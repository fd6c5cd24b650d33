package co.garlador.garlador;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import co.garlador.stub.ApiServer;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Starts the SDK against the server stand-in, as a fresh process would.
 */
final class TestSdk {
    static ApiServer server;

    private TestSdk() {
    }

    static Garlador start(GarladorConfig config) throws IOException {
        reset();
        return Garlador.start(RuntimeEnvironment.getApplication(), "demo", config);
    }

    /**
     * Clears the SDK's singletons, so the next start builds everything again from what is saved.
     */
    static void reset() throws IOException {
        if (server == null) {
            server = ApiServer.start();
        }
        System.setProperty("garlador.api.url", server.url());
        try {
            for (String name : new String[]{"instance", "pendingDeepLink"}) {
                Field field = Garlador.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, null);
            }
            Field factory = ComponentFactory.class.getDeclaredField("instance");
            factory.setAccessible(true);
            factory.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        EventDispatcher.legacyMode = false;
    }

    /**
     * Runs the main looper until the condition holds, for at most ten seconds.
     */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not met in time");
    }
}
