package co.garlador.garlador;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hears the broadcast the share chooser sends when the user picks a target (API 22 on), which
 * completes the share in progress.
 */
class ShareSelectedReceiver extends BroadcastReceiver {
    private final SharingManager sharingManager;

    ShareSelectedReceiver(SharingManager sharingManager) {
        this.sharingManager = sharingManager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        sharingManager.onShareSelected();
    }
}
