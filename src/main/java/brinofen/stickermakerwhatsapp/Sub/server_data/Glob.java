package brinofen.stickermakerwhatsapp.Sub.server_data;

import android.app.Activity;

import brinofen.stickermakerwhatsapp.BuildConfig;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbApi;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;

/**
 * Shared settings of the start screens: the id this app is listed under on the "more apps"
 * server, and that server's base address.
 */
public class Glob {
    /**
     * Sent as app_id, so the server can leave this app out of the list it returns.
     */
    public static String appID = BuildConfig.APPLICATION_ID;

    /**
     * Base address of the "more apps" server. CallAPI appends its path and query to it. Public so
     * that it can be pointed at another server.
     */
    public static String moreAppsBaseUrl = FbbApi.WEB_ROOT + "/moreApps/";

    /**
     * The rate-us action after a high rating: opens this app's store listing.
     */
    public static void ratingDialog(Activity activity) {
        FbbUtils.openGooglePlayListingOfApplication(activity, activity.getPackageName());
    }
}
