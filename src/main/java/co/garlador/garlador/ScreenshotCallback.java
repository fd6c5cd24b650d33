package co.garlador.garlador;

import com.google.gson.JsonObject;

import java.io.File;

/**
 * Makes each screenshot the observer hands on the one-frame screenshot recording.
 */
class ScreenshotCallback implements ApiClient.Listener {
    private final Garlador garlador;

    ScreenshotCallback(Garlador garlador) {
        this.garlador = garlador;
    }

    @Override
    public void onReply(String request, JsonObject reply) {
        if ("screenshot".equals(request)) {
            garlador.recordingManager.setScreenshot(new File(reply.get("path").getAsString()));
        }
    }
}
