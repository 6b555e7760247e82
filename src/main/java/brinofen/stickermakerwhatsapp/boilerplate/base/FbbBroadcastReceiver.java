package brinofen.stickermakerwhatsapp.boilerplate.base;

import android.content.BroadcastReceiver;

import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;

/**
 * FbbBroadcastReceiver : base broadcast receiver class.
 */
public abstract class FbbBroadcastReceiver extends BroadcastReceiver {
    /**
     * FBB log + receiver class name.
     * @param message Description of what happened.
     */
    public void log(String message) {
        // Tagged with the runtime subclass name, so each receiver logs under its own tag rather
        // than FbbBroadcastReceiver.
        FbbUtils.log(getClass().getSimpleName(), message);
    }

    /**
     * FBB logError + receiver class name.
     * @param message Description of what happened.
     */
    public void logError(String message) {
        FbbUtils.logError(getClass().getSimpleName(), message);
    }

    /**
     * FBB logWarning + receiver class name.
     * @param message Description of what happened.
     */
    public void logWarning(String message) {
        FbbUtils.logWarning(getClass().getSimpleName(), message);
    }
}
