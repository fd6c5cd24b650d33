package co.garlador.garlador;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import androidx.annotation.Keep;

/**
 * Plays a {@link PreviewData}: each frame shows for its delayMs, the last one also for the
 * preview's last frame delay. Playback starts at once and stops at the end when the preview does
 * not repeat.
 */
@Keep
public class GifImageView extends ImageView {
    private final PreviewData previewData;
    /**
     * Follows the preview's own index, which steps the same way; comparing frames instead would
     * miss the last one when the loader swaps in its overlaid copy meanwhile.
     */
    private int index = -1;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            showNextFrame();
        }
    };

    public GifImageView(Context context, PreviewData previewData) {
        super(context);
        this.previewData = previewData;
        showNextFrame();
    }

    private void showNextFrame() {
        PreviewFrame frame = previewData.getNextFrame();
        if (frame == null) {
            return;
        }
        setImageBitmap(BitmapFactory.decodeFile(frame.path));
        int count = previewData.getNumberOfFrames();
        index = (index + 1) % count;
        long delay = frame.delayMs;
        if (index == count - 1) {
            delay += previewData.getLastFrameDelayMs();
        }
        handler.postDelayed(step, delay);
    }
}
