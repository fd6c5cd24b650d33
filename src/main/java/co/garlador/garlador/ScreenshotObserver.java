/*
 * A MediaStore observer, posted to the main looper, reacts to each change in external images by
 * querying the newest one and broadcasting its path as a "screenshot" reply through the API
 * client. Nothing happens before start registers the observer, or before this listener has seen a
 * "session" reply.
 */
package co.garlador.garlador;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.google.gson.JsonObject;

import java.util.Locale;

/**
 * Watches the images in MediaStore once started and once the session reply has come, and hands
 * each new screenshot to the API client's listeners as a "screenshot" reply holding its path.
 */
class ScreenshotObserver implements ApiClient.Listener {
    private final Context context;
    private final GarladorRefHolder garladorRef;
    /**
     * Set by the first "session" reply and never cleared.
     */
    private boolean sessionStarted;
    /**
     * Repeated change notices while the same image stays newest are dropped by comparing with
     * this.
     */
    private String lastPath;

    ScreenshotObserver(Context context, GarladorRefHolder garladorRef) {
        this.context = context;
        this.garladorRef = garladorRef;
    }

    void start() {
        // Passing true also reports changes to individual image URIs under the collection.
        context.getContentResolver().registerContentObserver(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            true,
            new ContentObserver(new Handler(Looper.getMainLooper())) {
                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    onImagesChanged();
                }
            });
    }

    @Override
    public void onReply(String request, JsonObject reply) {
        if ("session".equals(request)) {
            sessionStarted = true;
        }
    }

    /**
     * Only the newest image counts, and only when its name marks it as a screenshot.
     */
    private void onImagesChanged() {
        if (!sessionStarted || garladorRef.get() == null) {
            return;
        }
        String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME};
        // Sorting by date added, newest first, lets moveToFirst pick the newest image.
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            projection, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            if (cursor == null || !cursor.moveToFirst()) {
                return;
            }
            // Column indexes follow the projection: 0 is the file path, 1 the display name.
            String path = cursor.getString(0);
            String name = cursor.getString(1);
            // The folder counts too: a path ending "/Screenshots/IMG_1.png" matches even though
            // the name does not, and the English locale keeps lowercasing independent of the
            // device language.
            if (path == null || path.equals(lastPath)
                || !(name + path).toLowerCase(Locale.ENGLISH).contains("screenshot")) {
                return;
            }
            lastPath = path;
            JsonObject screenshot = new JsonObject();
            screenshot.addProperty("path", path);
            ComponentFactory.getInstance().getApiClient().notifyListeners("screenshot", screenshot);
        } catch (RuntimeException e) {
            Logger.warn(e);
        }
    }
}
