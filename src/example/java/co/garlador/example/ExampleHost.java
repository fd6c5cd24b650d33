/*
 * Drives the SDK end to end under Robolectric: it waits for the session reply, records five score
 * changes on the activity's text view, and prints the frame and preview counts. It then shares,
 * pulls the link out of the share text and opens it in a new activity. Waiting pumps the main
 * looper, because replies and listener calls are posted to it.
 */
package co.garlador.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import co.garlador.garlador.Garlador;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

/**
 * Plays the phone: Robolectric creates ExampleApp, which starts the SDK; the user then plays,
 * records, previews and shares, and a friend's link opens the app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleHost {
    /**
     * Runs posted main-thread work for about millis of wall-clock time, checking every 20 ms, so
     * replies from the background request thread get delivered.
     */
    private static void waitFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void run() throws Exception {
        Garlador garlador = Garlador.getInstance();
        garlador.setOnUserIdReceivedListener(userId -> System.out.println("user id: " + userId));
        waitFor(500);

        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        garlador.startRecording(activity.scoreView);
        for (int score = 1; score <= 5; score++) {
            activity.scoreView.setText("Score: " + score);
            garlador.registerScoreChange();
            // Each score change is followed by 200 ms of simulated main-thread time, so work
            // posted with a delay can run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        garlador.stopRecording();
        System.out.println("frames: " + garlador.getNumberOfFrames("") + ", score: " + garlador.getRecordingScore(""));
        System.out.println("preview frames: " + garlador.getPreviewDataForRecording("").getNumberOfFrames());

        garlador.share(activity);
        // Share starts a chooser; the actual send intent sits in the chooser's EXTRA_INTENT extra.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        System.out.println("share text: " + text);
        waitFor(1000);

        String link = text.substring(text.indexOf("https://"));
        System.out.println("opening link: " + link);
        // The activity is created with no saved state, as the activity tracker requires before
        // passing its VIEW link on.
        Robolectric.buildActivity(ExampleActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
        waitFor(500);
    }
}
