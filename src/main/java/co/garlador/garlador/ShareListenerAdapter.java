/*
 * Turns dispatched events into calls on the three-method share listener. onEvent drops anything
 * but a ShareEvent and reads its outcome on the calling thread. It then posts one task to the main
 * looper, and that task picks the matching callback.
 */
package co.garlador.garlador;

import android.os.Handler;

/**
 * Hands share outcomes to a legacy {@link Garlador$ShareListener}, always on the main thread.
 * Other events are ignored.
 */
class ShareListenerAdapter implements EventListener {
    private final Handler mainHandler;
    private final Garlador$ShareListener shareListener;

    ShareListenerAdapter(Garlador garlador, Garlador$ShareListener shareListener) {
        this.mainHandler = new Handler(garlador.getContext().getMainLooper());
        this.shareListener = shareListener;
    }

    @Override
    public void onEvent(Event event) {
        if (!(event instanceof ShareEvent)) {
            return;
        }
        final ShareEvent.Outcome outcome = ((ShareEvent) event).getOutcome();
        mainHandler.post(() -> {
            // The callback mark is set only for the listener call. The finally clears it even when
            // the listener throws, so the mark does not outlive this task.
            EventCallback.current.set(LinkUtils.wrapCallback("ShareListener"));
            try {
                if (outcome == ShareEvent.Outcome.COMPLETED) {
                    shareListener.didCompleteShare();
                } else if (outcome == ShareEvent.Outcome.POSSIBLY_COMPLETED) {
                    shareListener.didPossiblyCompleteShare();
                } else {
                    shareListener.didDismissShare();
                }
            } catch (RuntimeException e) {
                Logger.logError(e);
            } finally {
                EventCallback.current.remove();
            }
        });
    }
}
