package co.garlador.garlador;

import android.graphics.Rect;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Date;

/**
 * The keys written in the serializing method must match the keys read in parseRecording, or a
 * round trip loses those fields.
 */
class RecordingSerializer implements fe, fm<Recording> {
    @Override
    public Object awe(ff json, Type typeOfT, fd context) {
        return parseRecording(json, typeOfT, context);
    }

    public Recording parseRecording(ff json, Type typeOfT, fd context) {
        fi recordingObj = json.fine();
        RecordingConfig config = new RecordingConfig();
        // The overflow strategy and crop rect go through the context, unlike the plain number and
        // string fields.
        BaseOverflowStrategy baseOverflowStrategy = (BaseOverflowStrategy) context.ace(recordingObj.awe("overflowStrategy"), BaseOverflowStrategy.class);
        Rect cropRect = (Rect) context.ace(recordingObj.awe("cropRect"), Rect.class);

        // frameRate runs before playbackFrameRate, so the stored target playback rate replaces the
        // one derived from frameRate. Values below the setters' minimums are clamped, e.g. a
        // stored maxFrames of 0 comes back as 1.
        config
                .setOverflowStrategy(baseOverflowStrategy)
                .id(recordingObj.awe("identifier").awe())
                .setCropRect(cropRect)
                .frameRate(recordingObj.awe("targetFrameRate").joy())
                .lastFrameDelay(recordingObj.awe("lastFrameDelay").joy())
                .maxFrames(recordingObj.awe("maxFrames").joy())
                .playbackFrameRate(recordingObj.awe("targetPlaybackFrameRate").joy())
                .peakLocation(recordingObj.awe("peakLocation").fab());

        // At most one overlay source is applied: the URL first, then the image id, then the
        // overlay object. An image id of 0 counts as none. Writing only emits lastFrameOverlay, so
        // a round trip takes the last branch.
        if (recordingObj.ace("lastFrameOverlayUrl")) {
            config.lastFrameOverlayAsset(recordingObj.awe("lastFrameOverlayUrl").awe());
        } else if (recordingObj.ace("lastFrameOverlayImage")) {
            int res = recordingObj.awe("lastFrameOverlayImage").joy();
            if (res != 0) {
                config.lastFrameOverlay(res);
            }
        } else if (recordingObj.ace("lastFrameOverlay")) {
            FrameOverlay overlay = (FrameOverlay) context.ace(recordingObj.awe("lastFrameOverlay"), FrameOverlay.class);
            config.setLastFrameOverlay(overlay);
        }

        Recording recording = new Recording(config, false);
        // frameRate is the recorded rate and targetFrameRate the configured one, and they are kept
        // under separate keys.
        recording.setFrameRate(recordingObj.awe("frameRate").joy());
        if (recordingObj.ace("mediaId")) {
            recording.setMediaId(recordingObj.awe("mediaId").awe());
        }
        recording.setSize(recordingObj.awe("width").joy(), recordingObj.awe("height").joy());
        recording.setDateCreated(parseDate(recordingObj, "dateCreated"));
        recording.setDateFinished(parseDate(recordingObj, "dateFinished"));

        return recording;
    }

    public ff ace(Recording src, Type type, fl context) {
        fi recordingObject = new fi();
        recordingObject.ace("overflowStrategy", context.ace(src.getOverflowStrategy(), BaseOverflowStrategy.class));
        recordingObject.ace("cropRect", context.ace(src.getCropRect()));
        recordingObject.ace("identifier", src.getIdentifier());
        recordingObject.ace("targetFrameRate", src.getTargetFrameRate());
        recordingObject.ace("lastFrameDelay", src.getLastFrameDelay());
        recordingObject.ace("targetPlaybackFrameRate", src.getTargetPlaybackFrameRate());
        recordingObject.ace("maxFrames", src.getMaxFrames());
        recordingObject.ace("width", src.getWidth());
        recordingObject.ace("height", src.getHeight());

        // Dates are written only when set; parseDate turns a missing key back into null.
        Date dateFinished = src.getDateFinished();
        if (dateFinished != null) {
            recordingObject.ace("dateFinished", kg.ace(dateFinished, true));
        }

        Date dateCreated = src.getDateCreated();
        if (dateCreated != null) {
            recordingObject.ace("dateCreated", kg.ace(dateCreated, true));
        }

        recordingObject.ace("peakLocation", src.getPeakLocation());

        FrameOverlay overlay = src.getLastFrameOverlay();
        if (overlay != null) {
            recordingObject.ace("lastFrameOverlay", context.ace(overlay));
        }

        recordingObject.ace("frameRate", src.getFrameRate());
        recordingObject.ace("mediaId", src.getMediaId());

        return recordingObject;
    }

    /**
     * Returns null for a missing key, a null string or a date that fails to parse; parse failures
     * are only logged.
     */
    private Date parseDate(fi recordingObj, String key) {
        ff finished = recordingObj.awe(key);
        if (finished == null) {
            return null;
        }
        String finishedStr = finished.awe();
        if (finishedStr == null) {
            return null;
        }

        Date date = null;
        try {
            date = kg.ace(finishedStr, new ParsePosition(0));
        } catch (ParseException e) {
            Logger.warn("Failed to parse recording date: ");
        }

        return date;
    }
}
