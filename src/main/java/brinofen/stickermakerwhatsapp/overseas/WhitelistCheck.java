package brinofen.stickermakerwhatsapp.overseas;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

/**
 * Asks the messaging app's whitelist provider whether a pack of this app was added to it. The
 * consumer and the business apps each keep their own list; a pack counts as added when every
 * installed one that has the provider reports it, and as not added when none has the provider.
 */
public class WhitelistCheck {

    private static final String[] WHATSAPP_PACKAGE_NAMES = {"com.whatsapp", "com.whatsapp.w4b"};
    private static final String WHITELIST_PROVIDER_SUFFIX = ".provider.sticker_whitelist_check";

    public static boolean isWhitelisted(Context context, String identifier) {
        boolean isCheckedByAnyApp = false;
        for (String whatsAppPackageName : WHATSAPP_PACKAGE_NAMES) {
            final String whitelistAuthority = whatsAppPackageName + WHITELIST_PROVIDER_SUFFIX;
            if (context.getPackageManager().resolveContentProvider(whitelistAuthority, PackageManager.GET_META_DATA) == null) {
                continue;
            }
            if (!isWhitelistedInProvider(context, whitelistAuthority, identifier)) {
                return false;
            }
            isCheckedByAnyApp = true;
        }
        return isCheckedByAnyApp;
    }

    private static boolean isWhitelistedInProvider(Context context, String whitelistAuthority, String identifier) {
        final Uri queryUri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority(whitelistAuthority)
                .appendPath("is_whitelisted")
                .appendQueryParameter("authority", StickerContentProvider.AUTHORITY)
                .appendQueryParameter("identifier", identifier)
                .build();
        final Cursor cursor = context.getContentResolver().query(queryUri, null, null, null, null);
        if (cursor == null) {
            return false;
        }
        try {
            return cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndexOrThrow("result")) == 1;
        } finally {
            cursor.close();
        }
    }
}
