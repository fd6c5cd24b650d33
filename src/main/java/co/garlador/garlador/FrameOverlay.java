package co.garlador.garlador;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * An image drawn over the last frame of a recording: an image resource, or one loaded from a URL.
 * Saved with the recording by Gson's reflection.
 */
final class FrameOverlay {
    private int image;
    private String url;

    FrameOverlay(int image, String url) {
        this.image = image;
        this.url = url;
    }

    /**
     * Loads the image on the caller's thread; a URL is fetched, so this must not run on the main
     * thread.
     */
    Bitmap load(Context context) throws IOException {
        if (url != null) {
            try (InputStream in = new URL(url).openStream()) {
                return BitmapFactory.decodeStream(in);
            }
        }
        return BitmapFactory.decodeResource(context.getResources(), image);
    }
}
