package co.garlador.garlador;

/**
 * When a share starts on a recording with no frames, the screenshot recording, if there is one,
 * is shared instead, and the share is marked as a GIF fallback.
 */
class ShareStartCallback {
    private final Garlador garlador;

    ShareStartCallback(Garlador garlador) {
        this.garlador = garlador;
    }

    String onShareStart(String recordingId, Share share) {
        Recording recording = garlador.recordingManager.getRecording(recordingId);
        if ((recording == null || recording.getFrameFiles(0).isEmpty())
            && garlador.recordingManager.getRecording(RecordingManager.SCREENSHOT_ID) != null) {
            share.markGifFallback();
            return RecordingManager.SCREENSHOT_ID;
        }
        return recordingId;
    }
}
