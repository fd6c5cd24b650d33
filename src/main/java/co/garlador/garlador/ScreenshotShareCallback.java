/*
 * A Runnable that first captures the view with the given recording settings into the one-frame
 * screenshot recording, then shares that recording by its fixed identifier and logs the time since
 * startTime.
 */
package co.garlador.garlador;

import android.app.Activity;
import android.view.View;

/**
 * Captures the view into the screenshot recording and shares that recording.
 */
class ScreenshotShareCallback implements Runnable {
    private final Garlador garlador;
    private final long startTime;
    private final RecordingConfig recordingConfig;
    private final View view;
    private final ShareConfig shareConfig;
    private final Activity activity;

    ScreenshotShareCallback(Garlador garlador,
                            long startTime,
                            RecordingConfig recordingConfig,
                            View view,
                            ShareConfig shareConfig,
                            Activity activity) {
        this.garlador = garlador;
        this.startTime = startTime;
        this.recordingConfig = recordingConfig;
        this.view = view;
        this.shareConfig = shareConfig;
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            garlador.recordingManager.captureScreenshot(view, recordingConfig);
            // Runs after the capture has been saved, so the share finds the new frame under
            // SCREENSHOT_ID.
            garlador.sharingManager.share(activity, shareConfig, garlador.baseUri, RecordingManager.SCREENSHOT_ID, null);
            // Timed only when both steps succeed.
            Logger.timing("shareScreenshot", startTime);
        } catch (RuntimeException e) {
            // Failures are logged as errors instead of propagating to whatever runs this Runnable.
            Logger.logError(e);
        }
    }
}
