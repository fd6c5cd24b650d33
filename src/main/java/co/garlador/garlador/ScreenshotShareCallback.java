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

    /**
     * The given recording config, if any, gets the screenshot recording's id.
     */
    @Override
    public void run() {
        try {
            RecordingConfig config = recordingConfig != null ? recordingConfig : new RecordingConfig();
            config.id(ShareStartCallback.SCREENSHOT_ID);
            garlador.recordingManager.captureFrame(view, config, true);
            garlador.sharingManager.share(activity, shareConfig, garlador.baseUri, ShareStartCallback.SCREENSHOT_ID, null);
            Logger.timing("shareScreenshot", startTime);
        } catch (RuntimeException e) {
            Logger.logError(e);
        }
    }
}
