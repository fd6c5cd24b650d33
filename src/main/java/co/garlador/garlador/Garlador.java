package co.garlador.garlador;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.Keep;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Garlador instances are responsible for recording and sharing GIF
 * recordings as well as handling deep links.
 */
public class Garlador {
    /**
     * Volatile so that the unlocked null check in start() sees a fully constructed instance once
     * another thread has published it.
     */
    private static volatile Garlador instance;

    /**
     * Only used when no {@link Garlador} instances have been created yet.
     */
    private static Uri pendingDeepLink;
    /**
     * Set by resetIdentity() and consumed by the next constructor run, which clears it, so one
     * call resets exactly one DeviceIdentity.
     */
    private static boolean resetIdentityPending;

    /**
     * This is always the application context, so holding it for the instance's lifetime does not
     * keep an Activity alive.
     */
    final Context context;

    /**
     * Either the configured override or one built from the app's link domain. It is used both to
     * recognise incoming links and to build the links that are shared.
     */
    final Uri baseUri;

    private final ApiClient apiClient;
    private final DeepLinkHandler deepLinkHandler;

    /**
     * Replaced on every recognised deep link, so the most recent link wins.
     */
    private ReferralCode referralCode;
    private final ReferralStore referralStore;
    final SharingStore sharingStore;
    final RecordingManager recordingManager;
    final SharingManager sharingManager;
    private final ScreenshotObserver screenshotObserver;
    private final EventDispatcher eventDispatcher;
    private final Object lock = new Object();

    /**
     * Creates a Garlador instance.
     *
     * @param context application context
     * @param appKey app key
     * @param config Garlador configuration
     */
    Garlador(Context context, String appKey, GarladorConfig config) {
        // Logger is tagged and initialised first so that anything logged during the rest of
        // construction is attributed to the host app.
        Logger.setAppPackage(context.getPackageName());
        Logger.init();
        AppConfig appConfig = AppConfig.create(appKey);

        // The raw context argument is still used below, for DeviceIdentity and for the Activity
        // check, which needs the original object.
        this.context = context.getApplicationContext();

        ComponentFactory componentFactory = ComponentFactory.getInstance(this.context);
        SharedPreferences prefs = componentFactory.getPreferences();
        referralStore = componentFactory.getReferralStore();

        DeviceIdentity deviceIdentity = new DeviceIdentity(context);
        // The reset happens before the API client is created, so the client is built with the new
        // identity.
        if (resetIdentityPending) {
            deviceIdentity.reset();
            resetIdentityPending = false;
        }
        // A configured base URI takes precedence over the one derived from the app config.
        Uri overrideBaseUri = config.getBaseUri();
        if (overrideBaseUri != null) {
            baseUri = overrideBaseUri;
        } else {
            baseUri = LinkUtils.buildBaseUri(appConfig.getLinkDomain(), this.context.getResources());
        }

        // The saved clock offset is restored before the API client exists. If nothing was saved
        // yet, the default is 0.
        ClockSync.setLocalTimeOffset(prefs.getLong("garlador-local-time-offset", 0));
        String appPackage = this.context.getPackageName();
        // "NA" stays only if the package lookup throws. A null versionName replaces it.
        String appVersionName = "NA";
        try {
            appVersionName = this.context.getPackageManager().getPackageInfo(appPackage, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {/* Can never happen */}
        apiClient = componentFactory.createApiClient(
            appConfig,
            deviceIdentity,
            "https://api.sdk.example",
            appPackage,
            appVersionName,
            config.getPlatform(),
            config.getSdkVersion()
        );

        eventDispatcher = new EventDispatcher(
            referralStore,
            prefs,
            config.getEventSink());
        // The dispatcher is registered before the remaining components are built, so events from
        // the client reach it from the start.
        apiClient.register(eventDispatcher);
        Logger.setApiClient(apiClient);

        sharingStore = componentFactory.getSharingStore();
        componentFactory.warmUp();
        recordingManager = componentFactory.getRecordingManager();
        sharingManager = componentFactory.getSharingManager();

        // Screenshot observation is not started here. initScreenshotSupport() starts it once the
        // instance is published.
        screenshotObserver = new ScreenshotObserver(this.context, new GarladorRefHolder(this));
        apiClient.register(screenshotObserver);

        deepLinkHandler = componentFactory.createDeepLinkHandler(
            this.context,
            baseUri
        );
        // The tracker is registered on the Application so that later activity lifecycle events
        // reach the deep link handler. If the application context is not an Application, the cast
        // throws. start() then catches it, leaves the instance null and returns null.
        ActivityTracker tracker = new ActivityTracker(deepLinkHandler);
        ((Application) this.context).registerActivityLifecycleCallbacks(tracker);

        // When started from an Activity, that Activity's create, start and resume callbacks have
        // already passed. They are replayed here in lifecycle order with no saved state, so the
        // handler still sees it.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            tracker.onActivityCreated(activity, null);
            tracker.onActivityStarted(activity);
            tracker.onActivityResumed(activity);
        }

        // A missing package or a null versionName skips saving the version.
        String appVersion = getAppVersionName(context);
        if (appVersion != null) {
            VersionStore.save(appVersion);
        }

        // The share-target receiver is only registered from API 22 on. Below that, no selection
        // broadcast is received.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            this.context.registerReceiver(
                new ShareSelectedReceiver(sharingManager),
                new IntentFilter("co.garlador.garlador.IntentSelectedReceiver.ACTION_SHARE_SELECTED")
            );
        }
        // Share outcomes reach the event sink through the dispatcher, as every other event does.
        // setShareListener() replaces it later.
        componentFactory.getShareListenerHolder().setListener(eventDispatcher::dispatch);
    }

    /**
     * Runs once, after the instance is published and outside the lock, because the callbacks
     * registered here hold a reference to this instance. Any recording left under the screenshot
     * id is removed.
     */
    private void initScreenshotSupport() {
        screenshotObserver.start();
        apiClient.register(new ScreenshotCallback(this));
        sharingManager.setShareStartCallback(new ShareStartCallback(this));
        recordingManager.deleteRecording("co.garlador.garlador.ScreenshotRecordingId");
    }

    /**
     * Returns null when the package cannot be found. Callers must skip null.
     */
    private String getAppVersionName(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("Garlador", "Could not retrieve host application version: %s", e);
            return null;
        }
    }

    /**
     * Starts Garlador
     *
     * @param context application context
     * @param appKey app key
     * @return a Garlador client instance
     */
    @Keep
    public static Garlador start(Context context, String appKey) {
        // Same as passing a fresh default GarladorConfig.
        return start(context, appKey, new GarladorConfig());
    }


    /**
     * Starts Garlador
     *
     * @deprecated use {@link #start(Context, String, GarladorConfig)} instead.
     */
    @Deprecated
    @Keep
    public static Garlador start(Context context,
                                 String appKey,
                                 final Garlador$OnEventsReceivedListener onEventsReceivedListener) {
        // No wrapper is set on this path, because both wrapper values are null.
        return start(context, appKey, onEventsReceivedListener, null, null);
    }

    /**
     * Starts Garlador
     *
     * @deprecated use {@link #start(Context, String, GarladorConfig)} instead.
     */
    @Deprecated
    @Keep
    public static Garlador start(Context context,
                                 String appKey,
                                 final Garlador$OnEventsReceivedListener eventsReceivedListener,
                                 String wrapper,
                                 String wrapperVersion) {
        // The wrapper is applied only when both name and version are given. One without the other
        // is ignored.
        GarladorConfig config = new GarladorConfig();
        if (wrapper != null && wrapperVersion != null) {
            config.wrapper(wrapper, wrapperVersion);
        }
        if (eventsReceivedListener != null) {
            // This is a static flag that stays set for the process. It switches event dispatch to
            // legacy mode for every later dispatch, not just this listener.
            EventDispatcher.legacyMode = true;
            config.eventListener(new EventListenerAdapter(eventsReceivedListener));
        }

        return start(context, appKey, config);
    }

    /**
     * Starts Garlador. To be called from {@link Application#onCreate()}.
     *
     * @param context application context.
     * @param appKey app key.
     * @param config Garlador config, or null to use the defaults.
     * @return a running Garlador instance.
     */
    @Keep
    public static Garlador start(Context context, String appKey, GarladorConfig config) {
        // Double-checked locking: the volatile field lets an existing instance return without
        // taking the lock. Later calls ignore their arguments, including appKey and config.
        long startTime = System.nanoTime();
        try {
            if (instance == null) {
                boolean isFirstInitialization = false;
                synchronized (Garlador.class) {
                    if (instance == null) {
                        // Use a default config if none is provided
                        if (config == null) {
                            config = new GarladorConfig();
                        }
                        instance = new Garlador(context, appKey, config);
                        isFirstInitialization = true;
                    }
                }

                // Screenshot setup runs outside the lock, and only on the thread whose call
                // created the instance.
                if (isFirstInitialization) {
                    instance.initScreenshotSupport();
                }
            }
            // A link saved before start() is replayed on the next start() call, whether or not
            // that call created the instance, and then cleared.
            if (pendingDeepLink != null) {
                handleDeepLink(pendingDeepLink);
                pendingDeepLink = null;
            }
            Logger.timing("start", startTime);
        } catch (RuntimeException e) {
            Logger.logError(e);
        }

        return instance;
    }

    /**
     * Handle Garlador deep links.
     * <p>If Garlador has not yet been started, this will store the deep link,
     * and it will be applied during {@link #start(Context, String, GarladorConfig)}</p>
     *
     * @param url the associated Uri to the {@link android.content.Intent}
     * @return {@code true} if a Garlador link was detected and opened.
     */
    @Keep
    public static boolean handleDeepLink(Uri url) {
        long startTime = System.nanoTime();
        // A null URL is rejected before timing starts or a link is stored.
        if (url == null) {
            return false;
        }

        try {
            Garlador garlador = getInstance();
            // Before start() only the latest URL is kept, and false is returned even though
            // start() will handle it later.
            if (garlador == null) {
                pendingDeepLink = url;
                Logger.logInfo("Saving pre-start() url for later");
                return false;
            }
            ParsedLink parsed = LinkUtils.parse(garlador.baseUri, url);

            // Links that do not match baseUri are ignored and leave the referral state unchanged.
            if (parsed == null) {
                Log.d("Garlador",
                    String.format(Locale.ENGLISH,
                        "Ignoring apparently non-Garlador Uri: %s",
                        url.toString()));
                return false;
            }

            // The referral code is looked up by the user id parsed from the link.
            ReferralCode referralCode = garlador.referralStore.getReferralCode(parsed.userId);
            LinkClickedEvent referralEvent =
                new LinkClickedEvent(Uri.parse(parsed.url), referralCode);

            garlador.referralCode = referralCode;

            // The handler receives the original URL, not the parsed one, before the click event is
            // dispatched.
            garlador.deepLinkHandler.process(url, true);
            garlador.eventDispatcher.dispatch(referralEvent);
            Logger.timing("handleDeepLink", startTime);
            return true;
        } catch (RuntimeException e) {
            Logger.logError(e);
            return false;
        }
    }

    /**
     * Start recording a {@link View} with the default recording configuration.
     *
     * @param viewToBeRecorded {@link View} to be recorded
     */
    @Keep
    public void startRecording(View viewToBeRecorded) {
        startRecording(viewToBeRecorded, null);
    }

    /**
     * Use this method if you want to change the defaults for a recording.
     *
     * @param viewToBeRecorded {@link View} to be recorded
     * @param recordingConfig  Recording configuration
     */
    @Keep
    public void startRecording(View viewToBeRecorded, RecordingConfig recordingConfig) {
        // Below API 18 every recording call only logs a warning and does nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Logger.warn("Recording and encoding require at least API 18");
            return;
        }
        long startTime = System.nanoTime();
        try {
            recordingManager.startRecording(viewToBeRecorded, recordingConfig);
            Logger.timing("startRecording", startTime);
        } catch (RuntimeException e) {
            Logger.logError(e);
        }
    }

    /**
     * Stop recording.
     */
    @Keep
    public void stopRecording() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Logger.warn("Recording and encoding require at least API 18");
            return;
        }
        long startTime = System.nanoTime();
        try {
            recordingManager.stopRecording();
            // Sharing state is flushed after stopping only on API 26 and above.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                sharingManager.flushSharingState();
            }
            Logger.timing("stopRecording", startTime);
        } catch (RuntimeException e) {
            Logger.logError(e);
        }
    }

    /**
     * Register a score change of one for the current recording.
     */
    @Keep
    public void registerScoreChange() {
        registerScoreChange(1);
    }

    /**
     * Register a score change for the current recording.
     *
     * @param score Score sent from your application.
     */
    @Keep
    public void registerScoreChange(int score) {
        // Unlike the other recording calls, there is no API check and no catch here, so a
        // RuntimeException from the manager reaches the caller.
        long startTime = System.nanoTime();
        recordingManager.registerScoreChange(score);
        Logger.timing("registerScoreChange", startTime);
    }

    /**
     * Render a GifImageView from a recording.
     *
     * @return The rendered GifImageView.
     */
    @Keep
    public GifImageView renderPreviewOfGif() {
        return renderPreviewOfGif("");
    }

    /**
     * Create a GifImageView from a recording.
     *
     * @param recordingId the id of the finished recording which you want to render.
     * @return The rendered GifImageView, or null if no preview could be made.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Keep
    public GifImageView renderPreviewOfGif(String recordingId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Logger.warn("Recording and encoding require at least API 18");
            return null;
        }
        // The current recording is paused before loading, even if no preview is produced.
        pauseRecording();
        long startTime = System.nanoTime();
        try {
            PreviewData previewData = getPreviewDataForRecording(recordingId);
            if (previewData == null) {
                return null;
            }
            GifImageView preview = new GifImageView(context, previewData);
            Logger.timing("renderPreviewOfGif", startTime);
            return preview;
        } catch (RuntimeException e) {
            Logger.logError(e);
            return null;
        }
    }

    /**
     * Get the number of frames in a recording.
     *
     * @param recordingId The id of the finished recording whose frames to get the number of.
     * @return The number of frames in the GIF, or 0 on error.
     */
    @Keep
    public int getNumberOfFrames(String recordingId) {
        long startTime = System.nanoTime();
        // Stays 0 if the lookup throws. The timing is logged in both cases.
        int numberOfFrames = 0;
        try {
            numberOfFrames = recordingManager.getNumberOfFrames(recordingId);
        } catch (RuntimeException e) {
            Logger.logError(e);
        } finally {
            Logger.timing("getNumberOfFrames", startTime);
        }
        return numberOfFrames;
    }

    /**
     * Get the score of a recording
     *
     * @param recordingId The id of the finished recording which you want to get the score of
     * @return The score associated with the recording or -1 if no Recording
     * with the specified recording id can be found.
     */
    @Keep
    public int getRecordingScore(String recordingId) {
        long startTime = System.nanoTime();
        try {
            Recording recording = recordingManager.getRecording(recordingId);
            if (recording != null) {
                return recording.getScore();
            } else {
                Logger.warn("No recording");
                // -1 is returned both for an unknown id and for an error, so callers cannot tell
                // the two apart.
                return -1;
            }
        } catch (RuntimeException e) {
            Logger.logError(e);
            return -1;
        } finally {
            Logger.timing("getRecordingScore", startTime);
        }
    }

    /**
     * Get the frame rate for a finished recording
     *
     * @param recordingId the id of the finished recording whose frame rate to get
     * @return the frame rate, or 10 on error
     */
    @Keep
    public int getFrameRate(String recordingId) {
        long startTime = System.nanoTime();
        try {
            return recordingManager.getFrameRate(recordingId);
        } catch (RuntimeException e) {
            Logger.logError(e);
            // 10 is returned as the frame rate whenever the lookup throws.
            return 10;
        } finally {
            Logger.timing("getFrameRate", startTime);
        }
    }

    /**
     * Get preview data for a finished recording
     *
     * @param recordingId the id of the finished recording to get the preview data of
     * @return a {@link PreviewData} instance, or null
     */
    @Keep
    public PreviewData getPreviewDataForRecording(String recordingId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Logger.warn("Recording and encoding require at least API 18");
            return null;
        }
        // The trace is closed in finally, so every return path ends it.
        Logger.startTrace("preview");
        try {
            return recordingManager.loadPreview(recordingId);
        } catch (RuntimeException e) {
            Logger.logError(e);
            return null;
        } finally {
            Logger.endTrace();
        }
    }

    /**
     * Set a default recording configuration for all recordings. A wise place to
     * call this method is from the {@link Application#onCreate()} method
     *
     * @param recordingConfig default recording configuration
     */
    @Keep
    public void setDefaultRecordingConfig(RecordingConfig recordingConfig) {
        recordingManager.setDefaultRecordingConfig(recordingConfig);
    }

    @Keep
    public RecordingConfig getDefaultRecordingConfig() {
        return recordingManager.getDefaultRecordingConfig();
    }

    /**
     * Set a default {@link ShareConfig} to be used in subsequent calls to {@link #share(Activity, ShareConfig)}.
     *
     * @param shareConfig the default config
     */
    @Keep
    public void setDefaultShareConfig(ShareConfig shareConfig) {
        sharingManager.setDefaultShareConfig(shareConfig);
    }

    /**
     * @return the default {@link ShareConfig}
     */
    @Keep
    public ShareConfig getDefaultShareConfig() {
        return sharingManager.getDefaultShareConfig();
    }

    /**
     * Set whether completed recordings are kept.
     *
     * @param keep Whether or not to keep completed recordings
     */
    @Keep
    public void setKeepCompletedRecordings(boolean keep) {
        recordingManager.setKeepCompletedRecordings(keep);
    }

    /**
     * Capture a single frame of the provided {@link View}.
     *
     * @param viewToBeRecorded {@link View} to be recorded
     */
    @Keep
    public void captureFrame(View viewToBeRecorded) {
        captureFrame(viewToBeRecorded, null, false);
    }

    /**
     * Capture a single frame of the provided {@link View}.
     *
     * @param viewToBeRecorded       {@link View} to be recorded
     * @param recordingConfig        {@link RecordingConfig} config to override the default settings
     */
    @Keep
    public void captureFrame(View viewToBeRecorded, RecordingConfig recordingConfig) {
        captureFrame(viewToBeRecorded, recordingConfig, false);
    }

    /**
     * Capture a single frame of the provided {@link View}.
     *
     * @param viewToBeRecorded       {@link View} to be recorded
     * @param recordingConfig        {@link RecordingConfig} config to override the default settings
     * @param canDeleteExistingFrame Delete the previous frame
     */
    @Keep
    public void captureFrame(View viewToBeRecorded,
                             RecordingConfig recordingConfig,
                             boolean canDeleteExistingFrame) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Logger.warn("Recording and encoding require at least API 18");
            return;
        }
        long startTime = System.nanoTime();
        try {
            recordingManager.captureFrame(
                viewToBeRecorded,
                recordingConfig,
                canDeleteExistingFrame);
            Logger.timing("captureFrame", startTime);
        } catch (RuntimeException e) {
            Logger.logError(e);
        }
    }

    /**
     * Pause the current recording.
     *
     * @see RecordingManager#pauseRecording()
     */
    @Keep
    public void pauseRecording() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Logger.warn("Recording and encoding require at least API 18");
            return;
        }
        long startTime = System.nanoTime();
        try {
            recordingManager.pauseRecording();
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                sharingManager.flushSharingState();
            }
            Logger.timing("pauseRecording", startTime);
        } catch (RuntimeException e) {
            Logger.logError(e);
        }
    }

    /**
     * Delete a recording.
     *
     * @param recordingId The recording id of the recording to delete.
     * @see RecordingManager#deleteRecording(String)
     */
    @Keep
    public void deleteRecording(String recordingId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Logger.warn("Recording and encoding require at least API 18");
            return;
        }
        long startTime = System.nanoTime();
        try {
            recordingManager.deleteRecording(recordingId);
            Logger.timing("deleteRecording", startTime);
        } catch (RuntimeException e) {
            Logger.logError(e);
        }
    }

    /**
     * Sets the color table to be used for encoding GIFs.
     *
     * @param colorTable The {@link GifColorTable} to be used for encoding.
     */
    @Keep
    public void setGifColorTable(GifColorTable colorTable) {
        // This is a static setting. It affects every instance and all later encodes, not only this
        // instance.
        GifColorConfig.colorTable = colorTable;
    }

    /**
     * Pauses the recording and shares it.
     *
     * @param activity the activity to start the intent from
     */
    @Keep
    public void share(Activity activity) {
        shareInternal(activity, null, null);
    }

    /**
     * Pauses the recording and shares it.
     *
     * @param activity    the activity to start the intent from
     * @param shareConfig {@link ShareConfig} config to override the default share settings
     */
    @Keep
    public void share(final Activity activity, ShareConfig shareConfig) {
        shareInternal(activity, shareConfig, null);
    }

    void shareInternal(final Activity activity,
                       ShareConfig shareConfig,
                       final Bundle extras) {
        Logger.startTrace("share");
        try {
            // The recording is paused first so that no frames are added to it while it is being
            // shared.
            recordingManager.pauseRecording();
            sharingManager.share(activity, shareConfig, baseUri, null, extras);
        } catch (RuntimeException e) {
            Logger.logError(e);
        } finally {
            Logger.endTrace();
        }
    }

    /**
     * Captures a screenshot of the view passed in and shares it.
     *
     * @param activity the activity to start the share intent from
     * @param view     the {@link View} to be recorded
     */
    @Keep
    public void shareScreenshot(final Activity activity, final View view) {
        shareScreenshot(activity, view, null, null);
    }

    /**
     * Captures a screenshot of the view passed in and shares it. Below API 18
     * the current recording is shared instead.
     *
     * @param activity        the activity to start the share intent from
     * @param view            the {@link View} to be recorded
     * @param recordingConfig has the single frame recording settings
     * @param shareConfig     the share config settings
     */
    @Keep
    public void shareScreenshot(final Activity activity,
                                final View view,
                                RecordingConfig recordingConfig,
                                ShareConfig shareConfig) {
        Logger.startTrace("share-screenshot");
        try {
            // Below API 18 the current recording is shared with the same share config instead. The
            // view and recordingConfig are not used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // The start time is handed to the callback so that the timing covers the capture
                // as well as the share.
                long startTime = System.nanoTime();

                ScreenshotShareCallback callback = new ScreenshotShareCallback(
                    this,
                    startTime,
                    recordingConfig,
                    view,
                    shareConfig,
                    activity
                );

                // No share starts here. Sharing is left to the callback passed to the capture.
                recordingManager.captureScreenshot(callback);
            } else {
                // share() opens its own nested "share" trace inside this one.
                share(activity, shareConfig);
            }
        } catch (RuntimeException e) {
            Logger.logError(e);
        } finally {
            Logger.endTrace();
        }
    }

    /**
     * @deprecated Calls {@link #shareToMessenger(Activity, ShareConfig)}
     */
    @Deprecated
    @Keep
    public void shareToMessenger(Activity activity) {
        shareToMessenger(activity, null);
    }

    /**
     * @deprecated Calls {@link #shareToTwitter(Activity, ShareConfig)}
     */
    @Deprecated
    @Keep
    public void shareToTwitter(Activity activity) {
        shareToTwitter(activity, null);
    }

    /**
     * Pauses the recording and shares it via Messages.
     *
     * @param activity the activity to start the intent from
     */
    @Keep
    public void shareToMessages(Activity activity) {
        shareToMessages(activity, null);
    }

    /**
     * Pauses the recording and shares it via Mail.
     *
     * @param activity the activity to start the intent from
     */
    @Keep
    public void shareToMail(Activity activity) {
        shareToMail(activity, null);
    }

    /**
     * @deprecated Pauses the recording and shares it via Messenger.
     */
    @Deprecated
    @Keep
    public void shareToMessenger(Activity activity, ShareConfig shareConfig) {
        Logger.startTrace("share");
        try {
            recordingManager.pauseRecording();
            sharingManager.shareViaMessenger(activity,
                shareConfig,
                baseUri);
        } catch (RuntimeException e) {
            Logger.logError(e);
        } finally {
            Logger.endTrace();
        }
    }

    /**
     * @deprecated Pauses the recording and shares it via Twitter.
     */
    @Deprecated
    @Keep
    public void shareToTwitter(Activity activity, ShareConfig shareConfig) {
        Logger.startTrace("share");
        try {
            recordingManager.pauseRecording();
            sharingManager.shareViaTwitter(activity,
                shareConfig,
                baseUri);
        } catch (RuntimeException e) {
            Logger.logError(e);
        } finally {
            Logger.endTrace();
        }
    }

    /**
     * Pauses the recording and shares it via Messages.
     *
     * @param activity    the activity to start the intent from
     * @param shareConfig {@link ShareConfig} config to override the default share settings
     */
    @Keep
    public void shareToMessages(Activity activity, ShareConfig shareConfig) {
        Logger.startTrace("share");
        try {
            recordingManager.pauseRecording();
            sharingManager.shareViaMessages(activity,
                shareConfig,
                baseUri);
        } catch (RuntimeException e) {
            Logger.logError(e);
        } finally {
            Logger.endTrace();
        }
    }

    /**
     * Pauses the recording and shares it via Mail.
     *
     * @param activity    the activity to start the intent from
     * @param shareConfig {@link ShareConfig} config to override the default share settings
     */
    @Keep
    public void shareToMail(Activity activity, ShareConfig shareConfig) {
        Logger.startTrace("share");
        try {
            recordingManager.pauseRecording();
            sharingManager.shareViaMail(activity,
                shareConfig,
                baseUri);
        } catch (RuntimeException e) {
            Logger.logError(e);
        } finally {
            Logger.endTrace();
        }
    }

    /**
     * Fetches all shares. The result is also delivered to
     * {@link Garlador$ShareCallback#shares(java.util.List)}.
     *
     * @param shareCallback callback
     * @return the share states available for polling, or an empty list on error.
     */
    @Keep
    public List<Share> getShares(Garlador$ShareCallback shareCallback) {
        return getShares(shareCallback, null);
    }

    /**
     * Fetches all shares matching a filter. The result is also delivered to
     * {@link Garlador$ShareCallback#shares(java.util.List)}.
     *
     * @param shareCallback callback
     * @return the share states available for polling, or an empty list on error.
     */
    @Keep
    public List<Share> getShares(Garlador$ShareCallback shareCallback,
                                 final Garlador$ShareFilter shareFilter) {
        long startTime = System.nanoTime();
        try {
            if (shareCallback != null) {
                // This is set before the fetch, so it is in place if the callback is invoked
                // during getShares.
                EventCallback.current.set(LinkUtils.wrapCallback("ShareCallback"));
            }
            List<Share> shares = sharingManager.getShares(shareCallback, shareFilter);
            Logger.timing("getShares", startTime);
            return shares;
        } catch (RuntimeException e) {
            Logger.logError(e);
            // An empty list is returned on failure, so callers never receive null from this path.
            return Collections.emptyList();
        } finally {
            if (shareCallback != null) {
                EventCallback.current.remove();
            }
        }
    }

    /**
     * Clears sharing data from the local database matching the provided {@link
     * Garlador$ShareFilter}.
     *
     * @param shareFilter predicate for the sharing data to delete
     */
    @Keep
    public void deleteShares(final Garlador$ShareFilter shareFilter) {
        long startTime = System.nanoTime();
        try {
            sharingManager.deleteShares(shareFilter);
            Logger.timing("deleteShares", startTime);
        } catch (RuntimeException e) {
            Logger.logError(e);
        }
    }

    /**
     * Deprecated
     *
     * @see Garlador#share(Activity)
     */
    @Deprecated
    @Keep
    public void setShareListener(final Garlador$ShareListener shareListener) {
        // Null clears the listener. A non-null listener is wrapped and replaces the event sink
        // installed at start.
        if (shareListener == null) {
            ComponentFactory
                .getInstance()
                .getShareListenerHolder()
                .setListener(null);
        } else {
            ComponentFactory
                .getInstance()
                .getShareListenerHolder()
                .setListener(new ShareListenerAdapter(this, shareListener));
        }
    }

    /**
     * Make Garlador reset its internal device identifier the next time a
     * Garlador instance is created by {@link co.garlador.garlador.Garlador#start}.
     */
    @Keep
    public static void resetIdentity() {
        // Only a later constructor run reads this flag. Once an instance exists, start() does not
        // construct again, so a call after start has no effect for the rest of the process.
        resetIdentityPending = true;
    }

    Context getContext() {
        return context;
    }

    /**
     * Set the method to use when capturing GIF frames.
     *
     * @param method the method to set
     * @see co.garlador.garlador.Garlador$CaptureMethod
     */
    @Keep
    public void setCaptureMethod(Garlador$CaptureMethod method) {
        // A scale of 0 is passed along with the method.
        setCaptureMethod(method, 0);
    }

    /**
     * Set the method to use when capturing GIF frames, each with an associated scale
     *
     * @param method     the method to set
     * @param scale      the scale for the associated {@link co.garlador.garlador.Garlador$CaptureMethod}
     * @see co.garlador.garlador.Garlador$CaptureMethod
     */
    @Keep
    public void setCaptureMethod(Garlador$CaptureMethod method, double scale) {
        long startTime = System.nanoTime();
        try {
            RecordingManager.setCaptureMethod(method, scale);
            Logger.timing("setCaptureMethod", startTime);
        } catch (RuntimeException e) {
            Logger.logError(e);
        }
    }

    /**
     * Retrieves a started Garlador instance
     *
     * @return instance or null if Garlador has not been started yet
     */
    @Keep
    public static Garlador getInstance() {
        // This is null before start() and after a failed first construction.
        return instance;
    }

    /**
     * Provides a {@link Garlador$OnUserIdReceivedListener} to obtain the user id
     * from Garlador.
     *
     * @param listener callback
     */
    @Keep
    public void setOnUserIdReceivedListener(Garlador$OnUserIdReceivedListener listener) {
        Logger.startTrace("get-user-id");
        try {
            eventDispatcher.setUserIdListener(listener);
        } catch (RuntimeException e) {
            Logger.logError(e);
        } finally {
            Logger.endTrace();
        }
    }

    /*****************************************
     * DEBUG / DIAGNOSTICS
     *****************************************/

    @Keep
    public static void setDebug(boolean debug) {
        Logger.setDebugEnabled(debug);
    }

    @Keep
    public static void submitDebugData(String email) {
        Logger.submitDebugData(email);
    }

    @Keep
    public static void initRenderThread() {
        JNI.lit();
    }

    @Keep
    public static void notifyRenderComplete() {
        JNI.best();
    }
}
