package brinofen.stickermakerwhatsapp.Sub.ratting;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers whether the rating prompt should still be shown on back press.
 */
public class AppPrefs {
    private static final String PREFS_NAME = "rating_prefs";
    private static final String IS_RATING_DIALOG = "isRatingDialog";
    private final SharedPreferences sharedPreferences;

    public AppPrefs(Context context) {
        sharedPreferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns null while nothing has been stored.
     */
    public String getisRatingDialog() {
        return sharedPreferences.getString(IS_RATING_DIALOG, null);
    }

    public void setisRatingDialog(String isRatingDialog) {
        sharedPreferences.edit().putString(IS_RATING_DIALOG, isRatingDialog).apply();
    }
}
