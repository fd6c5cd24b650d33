/*
 * Handles a broadcast carrying a referrer string: when LinkUtils recognises it as a referral link,
 * it is parsed into a Uri and passed to Garlador.handleDeepLink.
 */
package co.garlador.garlador;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.Keep;

public class ReferralReceiver extends BroadcastReceiver {
    @Override
    @Keep
    public void onReceive(Context context, Intent intent) {
        // Runtime exceptions are logged and swallowed, so a bad referrer cannot escape onReceive;
        // timing is logged only for handled links.
        try {
            long startTime = System.nanoTime();
            if (intent == null) {
                Logger.warn("Received null intent");
                return;
            }
            String referrer = intent.getStringExtra("referrer");
            Logger.warn("Received the following intent " + referrer);
            if (!LinkUtils.isReferralLink(referrer)) {
                return;
            }
            Garlador.handleDeepLink(Uri.parse(referrer));
            Logger.timing("ReferralReceiver.onReceive", startTime);
        } catch (RuntimeException e) {
            Logger.warn(e);
        }
    }
}
