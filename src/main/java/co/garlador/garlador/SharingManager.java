package co.garlador.garlador;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.google.gson.JsonObject;
import com.squareup.gifencoder.Color;
import com.squareup.gifencoder.FloydSteinbergDitherer;
import com.squareup.gifencoder.GifEncoder;
import com.squareup.gifencoder.Image;
import com.squareup.gifencoder.ImageOptions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Shares recordings. A share call makes a {@link Share}, stores it and starts the share intent at
 * once; the recording is then encoded to a GIF, uploaded and the share submitted in the
 * background. The outcome goes to the {@link ShareListenerHolder}'s listener as a
 * {@link ShareEvent}.
 */
class SharingManager {
    private final Context context;
    private final RecordingManager recordingManager;
    private final SharingStore sharingStore;
    private final ShareListenerHolder shareListenerHolder;
    /**
     * One thread, so shares are submitted in the order they were made.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private ShareConfig defaultShareConfig = new ShareConfig();
    private ShareStartCallback shareStartCallback;
    /**
     * The share whose outcome is not known yet. Only used on the main thread.
     */
    private Share pendingShare;

    SharingManager(Context context,
                   RecordingManager recordingManager,
                   SharingStore sharingStore,
                   ShareListenerHolder shareListenerHolder) {
        this.context = context;
        this.recordingManager = recordingManager;
        this.sharingStore = sharingStore;
        this.shareListenerHolder = shareListenerHolder;
    }

    /**
     * Shares through the system chooser. From API 22 the chooser reports the picked target, so
     * coming back without one is a dismissal; below that it is only a possible completion.
     *
     * @param recordingId the recording to share, null for the current one
     */
    void share(Activity activity, ShareConfig shareConfig, Uri baseUri, String recordingId, Bundle extras) {
        ShareConfig config = defaultShareConfig.merge(shareConfig);
        Share share = newShare(config, baseUri);
        Intent intent = new Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, buildText(config, share, baseUri));
        if (extras != null) {
            intent.putExtras(extras);
        }
        Intent chooser;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            // Mutable, so that the chooser can add the picked target to the broadcast.
            PendingIntent selected = PendingIntent.getBroadcast(
                context,
                0,
                new Intent("co.garlador.garlador.IntentSelectedReceiver.ACTION_SHARE_SELECTED")
                    .setPackage(context.getPackageName()),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            chooser = Intent.createChooser(intent, null, selected.getIntentSender());
        } else {
            chooser = Intent.createChooser(intent, null);
        }
        start(activity, chooser, share, recordingId, Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1);
    }

    void shareViaMessages(Activity activity, ShareConfig shareConfig, Uri baseUri) {
        shareDirectly(activity, shareConfig, baseUri, new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")));
    }

    void shareViaMail(Activity activity, ShareConfig shareConfig, Uri baseUri) {
        shareDirectly(activity, shareConfig, baseUri, new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")));
    }

    void shareViaMessenger(Activity activity, ShareConfig shareConfig, Uri baseUri) {
        shareDirectly(activity, shareConfig, baseUri,
            new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage("com.facebook.orca"));
    }

    void shareViaTwitter(Activity activity, ShareConfig shareConfig, Uri baseUri) {
        shareDirectly(activity, shareConfig, baseUri,
            new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage("com.twitter.android"));
    }

    /**
     * Shares the current recording straight to one app. Such an app tells nothing back, so coming
     * back from it is only a possible completion.
     */
    private void shareDirectly(Activity activity, ShareConfig shareConfig, Uri baseUri, Intent intent) {
        ShareConfig config = defaultShareConfig.merge(shareConfig);
        Share share = newShare(config, baseUri);
        String text = buildText(config, share, baseUri);
        // SMS apps take the text from sms_body, the others from EXTRA_TEXT.
        intent.putExtra(Intent.EXTRA_TEXT, text).putExtra("sms_body", text);
        start(activity, intent, share, null, false);
    }

    /**
     * The user id is fixed now, so the link stays the same if the id changes later; before the
     * first session reply there is none and ReferralCode falls back to the preference.
     */
    private Share newShare(ShareConfig config, Uri baseUri) {
        String userId = ComponentFactory.getInstance().getPreferences().getString("garlador-referral-link", null);
        // Share ids only need to differ between one user's shares.
        String shareId = UUID.randomUUID().toString().substring(0, 8);
        Share share = new Share(config.getUrl(), config.getData(), new ReferralCode(userId, shareId));
        share.setBaseUrlFromUri(baseUri);
        return share;
    }

    private static String buildText(ShareConfig config, Share share, Uri baseUri) {
        String link = share.buildUrl(baseUri.getHost(), baseUri.getPath()).toString();
        return config.getMessage() != null ? config.getMessage() + " " + link : link;
    }

    /**
     * Starts the intent, stores the share, waits for the activity to come back and uploads the
     * recording in the background. The frame files are listed here, on the main thread, where the
     * recordings change.
     */
    private void start(Activity activity, Intent intent, final Share share, String recordingId, boolean choiceHeard) {
        if (shareStartCallback != null) {
            recordingId = shareStartCallback.onShareStart(recordingId, share);
        }
        activity.startActivity(intent);
        sharingStore.add(share);
        pendingShare = share;
        activity.getApplication().registerActivityLifecycleCallbacks(new ReturnWatcher(activity, share, choiceHeard));

        final Recording recording = recordingManager.getRecording(recordingId);
        final List<File> frames = recording != null ? recording.getFrameFiles(0) : Collections.<File>emptyList();
        executor.execute(() -> upload(share, recording, frames));
    }

    /**
     * Uploads the GIF, its newest frame under the recording's last frame overlay, and submits the
     * share. Without a GIF (no frames, or the encoding or upload failed) the share is marked as GIF
     * fallback and still submitted.
     */
    private void upload(Share share, Recording recording, List<File> frames) {
        ComponentFactory componentFactory = ComponentFactory.getInstance();
        ApiClient apiClient = componentFactory.getApiClient();
        if (frames.isEmpty()) {
            share.markGifFallback();
        } else {
            long startTime = System.nanoTime();
            try {
                if (recording.getLastFrameOverlay() != null) {
                    frames = PreviewLoader.drawOverlay(context, recording, recording.getLastFrameOverlay(), frames);
                }
                JsonObject reply = apiClient.call("media", encodeGif(recording, frames));
                share.setMediaId(reply.get("mediaId").getAsString());
                recording.setMediaId(share.getMediaId());
                Logger.timing("uploadGif", startTime);
            } catch (IOException | RuntimeException e) {
                Logger.warn(e);
                share.markGifFallback();
            }
        }
        JsonObject body = new JsonObject();
        body.add("share", componentFactory.getGson().toJsonTree(share));
        apiClient.send("shares", body);
        share.setSubmitted(true);
        sharingStore.save();
    }

    /**
     * Frames play at the playback frame rate; the last one stays for the last frame delay on top.
     * With a {@link GifColorTable} set, each frame is dithered to its colours first, so the GIF
     * holds only those (the encoder would otherwise keep a frame's own colours up to 256).
     */
    private static byte[] encodeGif(Recording recording, List<File> frames) throws IOException {
        int width = recording.getWidth();
        int height = recording.getHeight();
        Set<Color> palette = null;
        GifColorTable colorTable = GifColorConfig.colorTable;
        if (colorTable != null) {
            palette = new HashSet<>();
            for (int rgb : colorTable.getColors()) {
                palette.add(Color.fromRgbInt(rgb));
            }
        }
        int frameTime = 1000 / recording.getPlaybackFrameRate();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GifEncoder encoder = new GifEncoder(out, width, height, 0);
        int[] pixels = new int[width * height];
        for (int i = 0; i < frames.size(); i++) {
            Bitmap bitmap = BitmapFactory.decodeFile(frames.get(i).getPath());
            if (bitmap == null) {
                throw new IOException("Cannot read frame " + frames.get(i));
            }
            Bitmap.createScaledBitmap(bitmap, width, height, true).getPixels(pixels, 0, width, 0, 0, width, height);
            Image image = Image.fromRgb(pixels, width);
            if (palette != null) {
                image = FloydSteinbergDitherer.INSTANCE.dither(image, palette);
            }
            int delay = i == frames.size() - 1 ? frameTime + recording.getLastFrameDelay() : frameTime;
            encoder.addImage(image, new ImageOptions().setDelay(delay, TimeUnit.MILLISECONDS));
        }
        encoder.finishEncoding();
        return out.toByteArray();
    }

    /**
     * Called by {@link ShareSelectedReceiver} when a target was picked in the chooser.
     */
    void onShareSelected() {
        if (pendingShare != null) {
            report(ShareEvent.Outcome.COMPLETED);
        }
    }

    private void report(ShareEvent.Outcome outcome) {
        Share share = pendingShare;
        pendingShare = null;
        EventListener listener = shareListenerHolder.getListener();
        if (listener != null) {
            try {
                listener.onEvent(new ShareEvent(outcome, share));
            } catch (RuntimeException e) {
                Logger.logError(e);
            }
        }
    }

    /**
     * @return the stored shares the filter accepts (all for null), newest first; also handed to
     * the callback.
     */
    List<Share> getShares(Garlador$ShareCallback callback, Garlador$ShareFilter filter) {
        List<Share> stored = sharingStore.getShares();
        // Stored oldest first; reversed, so that shares made in the same millisecond still come
        // newest first from the stable sort below.
        Collections.reverse(stored);
        List<Share> shares = new ArrayList<>();
        for (Share share : stored) {
            if (filter == null || filter.accept(share)) {
                shares.add(share);
            }
        }
        Collections.sort(shares, Share::compareByCreatedAt);
        if (callback != null) {
            callback.shares(shares);
        }
        return shares;
    }

    /**
     * Deletes the stored shares the filter accepts (all for null).
     */
    void deleteShares(Garlador$ShareFilter filter) {
        sharingStore.remove(getShares(null, filter));
    }

    void setDefaultShareConfig(ShareConfig shareConfig) {
        defaultShareConfig = shareConfig != null ? shareConfig : new ShareConfig();
    }

    ShareConfig getDefaultShareConfig() {
        return defaultShareConfig;
    }

    void setShareStartCallback(ShareStartCallback shareStartCallback) {
        this.shareStartCallback = shareStartCallback;
    }

    void flushSharingState() {
        sharingStore.save();
    }

    /**
     * Watches for the sharing activity to resume, which is the user coming back. If no target
     * was picked by then, the share was dismissed (when the chooser would have told) or possibly
     * completed. Stops watching then, or when the activity is destroyed first.
     */
    private class ReturnWatcher implements Application.ActivityLifecycleCallbacks {
        private final Activity activity;
        private final Share share;
        private final boolean choiceHeard;

        ReturnWatcher(Activity activity, Share share, boolean choiceHeard) {
            this.activity = activity;
            this.share = share;
            this.choiceHeard = choiceHeard;
        }

        @Override
        public void onActivityResumed(Activity resumed) {
            if (resumed != activity) {
                return;
            }
            activity.getApplication().unregisterActivityLifecycleCallbacks(this);
            // A later share replaces the pending one; this watcher then has nothing to report.
            if (pendingShare == share) {
                report(choiceHeard ? ShareEvent.Outcome.DISMISSED : ShareEvent.Outcome.POSSIBLY_COMPLETED);
            }
        }

        @Override
        public void onActivityDestroyed(Activity destroyed) {
            if (destroyed == activity) {
                activity.getApplication().unregisterActivityLifecycleCallbacks(this);
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }
    }
}
