/*
 * Converts a Recording to and from a Gson JSON object. Reading rebuilds a RecordingConfig through
 * its public setters, so their clamping applies to stored values. It then builds the Recording
 * from that config and sets the measured fields: actual frame rate, score, media id, size and
 * dates. Writing emits the same keys and leaves the nested overflow strategy, crop rectangle and
 * overlay to the Gson context.
 */
package co.garlador.garlador;

import android.graphics.Rect;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.internal.bind.util.ISO8601Utils;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Date;

class RecordingSerializer implements JsonDeserializer<Recording>, JsonSerializer<Recording> {
    @Override
    public Recording deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        return parseRecording(json, typeOfT, context);
    }

    public Recording parseRecording(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        JsonObject recordingObj = json.getAsJsonObject();
        RecordingConfig config = new RecordingConfig();
        // Uses the same declared type, BaseOverflowStrategy, as serialize, so whichever adapter
        // Gson has for that type handles both directions.
        BaseOverflowStrategy baseOverflowStrategy = context.deserialize(recordingObj.get("overflowStrategy"), BaseOverflowStrategy.class);
        Rect cropRect = context.deserialize(recordingObj.get("cropRect"), Rect.class);

        // Order matters here. frameRate derives playbackFrameRate as round(rate * 1.2) unless one
        // was already set, and the later playbackFrameRate call overwrites it with the stored
        // value: targetFrameRate 10 first gives 12, then a stored 15 replaces it. The setters also
        // clamp, so maxFrames 0 becomes 1 and peakLocation 1.5 becomes 1.0. All these keys must be
        // present, since JsonObject.get returns null for a missing one.
        config
                .setOverflowStrategy(baseOverflowStrategy)
                .id(recordingObj.get("identifier").getAsString())
                .setCropRect(cropRect)
                .frameRate(recordingObj.get("targetFrameRate").getAsInt())
                .lastFrameDelay(recordingObj.get("lastFrameDelay").getAsInt())
                .maxFrames(recordingObj.get("maxFrames").getAsInt())
                .playbackFrameRate(recordingObj.get("targetPlaybackFrameRate").getAsInt())
                .peakLocation(recordingObj.get("peakLocation").getAsDouble());

        // Only one overlay source is kept, checked in the order URL, image id, overlay object, and
        // an image id of 0 sets nothing. serialize writes only lastFrameOverlay, so a round trip
        // goes through the last branch.
        if (recordingObj.has("lastFrameOverlayUrl")) {
            config.lastFrameOverlayAsset(recordingObj.get("lastFrameOverlayUrl").getAsString());
        } else if (recordingObj.has("lastFrameOverlayImage")) {
            int res = recordingObj.get("lastFrameOverlayImage").getAsInt();
            if (res != 0) {
                config.lastFrameOverlay(res);
            }
        } else if (recordingObj.has("lastFrameOverlay")) {
            FrameOverlay overlay = context.deserialize(recordingObj.get("lastFrameOverlay"), FrameOverlay.class);
            config.setLastFrameOverlay(overlay);
        }

        Recording recording = new Recording(config, false);
        // frameRate is the rate actually recorded, distinct from targetFrameRate, which went into
        // the config.
        recording.setFrameRate(recordingObj.get("frameRate").getAsInt());
        if (recordingObj.has("score")) {
            recording.setScore(recordingObj.get("score").getAsInt());
        }
        if (recordingObj.has("mediaId")) {
            recording.setMediaId(recordingObj.get("mediaId").getAsString());
        }
        recording.setSize(recordingObj.get("width").getAsInt(), recordingObj.get("height").getAsInt());
        // A missing or unparseable date becomes null.
        recording.setDateCreated(parseDate(recordingObj, "dateCreated"));
        recording.setDateFinished(parseDate(recordingObj, "dateFinished"));

        return recording;
    }

    public JsonElement serialize(Recording src, Type type, JsonSerializationContext context) {
        JsonObject recordingObject = new JsonObject();
        recordingObject.add("overflowStrategy", context.serialize(src.getOverflowStrategy(), BaseOverflowStrategy.class));
        recordingObject.add("cropRect", context.serialize(src.getCropRect()));
        recordingObject.addProperty("identifier", src.getIdentifier());
        recordingObject.addProperty("targetFrameRate", src.getTargetFrameRate());
        recordingObject.addProperty("lastFrameDelay", src.getLastFrameDelay());
        recordingObject.addProperty("targetPlaybackFrameRate", src.getTargetPlaybackFrameRate());
        recordingObject.addProperty("maxFrames", src.getMaxFrames());
        recordingObject.addProperty("width", src.getWidth());
        recordingObject.addProperty("height", src.getHeight());

        Date dateFinished = src.getDateFinished();
        if (dateFinished != null) {
            // Dates are written as ISO 8601 with milliseconds, which parseDate reads back; a null
            // date leaves the key out, and parseDate also maps that to null.
            recordingObject.addProperty("dateFinished", ISO8601Utils.format(dateFinished, true));
        }

        Date dateCreated = src.getDateCreated();
        if (dateCreated != null) {
            recordingObject.addProperty("dateCreated", ISO8601Utils.format(dateCreated, true));
        }

        recordingObject.addProperty("peakLocation", src.getPeakLocation());

        FrameOverlay overlay = src.getLastFrameOverlay();
        if (overlay != null) {
            recordingObject.add("lastFrameOverlay", context.serialize(overlay));
        }

        recordingObject.addProperty("frameRate", src.getFrameRate());
        recordingObject.addProperty("score", src.getScore());
        recordingObject.addProperty("mediaId", src.getMediaId());

        return recordingObject;
    }

    /**
     * Returns null when the key is absent or the text does not parse; a parse failure is only
     * logged, never thrown.
     */
    private Date parseDate(JsonObject recordingObj, String key) {
        JsonElement dateElement = recordingObj.get(key);
        if (dateElement == null) {
            return null;
        }
        String dateString = dateElement.getAsString();
        if (dateString == null) {
            return null;
        }

        Date date = null;
        try {
            date = ISO8601Utils.parse(dateString, new ParsePosition(0));
        } catch (ParseException e) {
            Logger.warn("Failed to parse recording date: ");
        }

        return date;
    }
}
