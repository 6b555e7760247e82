package brinofen.stickermakerwhatsapp.Sub.server_data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String store of the start screens, such as the cached "more apps" JSON and the time it was
 * fetched.
 */
public class PreferencesUtils {
    private static final String PREFS_NAME = "server_data_prefs";
    private static PreferencesUtils sharedInstance;
    private final SharedPreferences sharedPreferences;

    private PreferencesUtils(Context context) {
        sharedPreferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized PreferencesUtils getInstance(Context context) {
        if (sharedInstance == null) {
            sharedInstance = new PreferencesUtils(context);
        }
        return sharedInstance;
    }

    /**
     * Returns "" when nothing is stored under the key.
     */
    public String getPrefString(String key) {
        return sharedPreferences.getString(key, "");
    }

    public void setPrefString(String key, String value) {
        sharedPreferences.edit().putString(key, value).apply();
    }
}
