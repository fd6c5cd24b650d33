package co.garlador.garlador;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Hands every activity created anew to the deep link handler, which looks at the link it opened
 * with. One recreated from saved state, as after a rotation, brings no new link.
 */
class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    private final DeepLinkHandler handler;

    ActivityTracker(DeepLinkHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            handler.onActivity(activity);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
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

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
