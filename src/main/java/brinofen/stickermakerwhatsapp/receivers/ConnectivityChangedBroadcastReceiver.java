/*
 * Reacts to connectivity broadcasts: when the device has an internet connection it logs the
 * intent's action, and when FbbAppCompatActivity reports it is not running it logs a further
 * message; it takes no other action.
 */
package brinofen.stickermakerwhatsapp.receivers;

import android.content.Context;
import android.content.Intent;

import brinofen.stickermakerwhatsapp.boilerplate.base.FbbAppCompatActivity;
import brinofen.stickermakerwhatsapp.boilerplate.base.FbbBroadcastReceiver;
import brinofen.stickermakerwhatsapp.boilerplate.utils.BasicNetworkType;

public class ConnectivityChangedBroadcastReceiver extends FbbBroadcastReceiver {

    @Override
    public void onReceive(Context mContext, Intent mIntent) {

        if (BasicNetworkType.isConnectedToInternet(mContext)) {

            log("onReceive with internet connection : " + mIntent.getAction());

            // Both checks must pass for the second message: connectivity first, then the activity
            // not running.
            if (!FbbAppCompatActivity.isRunning()) {
                log("Main activity not running, removing old trending images and erp update images , tagged images manager");
            }
        }
    }

    public interface SyncDataFromErpListener {
        void onSyncDataFromErpComplete();
    }
}
