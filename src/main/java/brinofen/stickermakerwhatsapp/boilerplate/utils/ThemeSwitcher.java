/*
 * Keeps the chosen theme id in a static field backed by shared preferences. changeToTheme stores
 * the new id and relaunches the activity, and onActivityCreateSetTheme loads the stored id only
 * while the field still holds -1.
 */
package brinofen.stickermakerwhatsapp.boilerplate.utils;

import android.app.Activity;
import android.content.Intent;

public class ThemeSwitcher {

    public static final String ACTIVITY_SELECTED_THEME_ID = "ACTIVITY_SELECTED_THEME_ID";
    public static final int THEME_DEFAULT = 0;
    public static final int THEME_DARK = 1;
    /**
     * -1 means the stored preference has not yet been read in this process.
     */
    public static int sTheme = -1;

    public static boolean isDarkThemeSelected() {
        return sTheme == THEME_DARK;
    }

    public static void changeToTheme(Activity activity, int theme) {
        try {
            sTheme = theme;
            // Persisting before the relaunch lets the choice outlive the process, after which
            // sTheme starts again at -1 and is reloaded.
            FbbUtils.saveToSharedPreferences(activity, ACTIVITY_SELECTED_THEME_ID, theme);
            // restart the current activity after changing the sTheme
            activity.finish();
            activity.startActivity(new Intent(activity, activity.getClass()));
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public static void onActivityCreateSetTheme(Activity activity) {
        if(sTheme == -1) {
            sTheme = FbbUtils.getIntFromSharedPreferences(activity, ACTIVITY_SELECTED_THEME_ID, THEME_DEFAULT);
        }
        try {
            switch (sTheme) {
                default: {
                    // Do nothing here
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

}
