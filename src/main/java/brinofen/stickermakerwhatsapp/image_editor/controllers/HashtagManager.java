package brinofen.stickermakerwhatsapp.image_editor.controllers;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbLogger;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;
import brinofen.stickermakerwhatsapp.image_editor.models.Hashtag;

import java.util.ArrayList;

/**
 * Process-wide list of the hashtags known on this device, kept as one comma-separated string in
 * shared preferences. Hashtags typed by the user are added when a work is shared with them.
 */
public class HashtagManager implements FbbLogger {

    public static HashtagManager sharedInstance;
    public Context applicationContext;
    ArrayList<Hashtag> allHashtags = new ArrayList<>();

    private HashtagManager(Context context) {
        // An Activity is swapped for its application context, because the instance sits in a
        // static field and outlives any Activity.
        applicationContext = context instanceof Activity ? context.getApplicationContext() : context;
        allHashtags.addAll(fromCsvString(FbbUtils.getStringFromSharedPreferences(applicationContext, Constants.HASHTAGS_CSV_SHARED_PREFS, null)));
    }

    /**
     * Only the first caller's context is kept; later calls ignore their argument.
     */
    public static HashtagManager getInstance(Context context) {
        if (sharedInstance == null) {
            sharedInstance = new HashtagManager(context);
        }
        return sharedInstance;
    }

    /**
     * Returns the live list, so later additions show in lists already handed out.
     */
    public ArrayList<Hashtag> getAllHashtags() {
        return allHashtags;
    }

    /**
     * A hashtag already known by name is not added twice.
     */
    public void addHashtagToCache(Hashtag hashtag) {
        if (!allHashtags.contains(hashtag)) {
            allHashtags.add(hashtag);
            FbbUtils.saveToSharedPreferences(applicationContext, Constants.HASHTAGS_CSV_SHARED_PREFS, toCsvString(allHashtags));
        }
    }

    /**
     * Names without '#', joined by commas, e.g. "funny,love".
     */
    public static String toCsvString(ArrayList<Hashtag> hashtags) {
        ArrayList<String> names = new ArrayList<>();
        for (Hashtag hashtag : hashtags) {
            names.add(hashtag.getName());
        }
        return TextUtils.join(",", names);
    }

    /**
     * The reverse of toCsvString. Null or empty text gives an empty list, and blank entries are
     * skipped.
     */
    public static ArrayList<Hashtag> fromCsvString(String hashtagsCsv) {
        ArrayList<Hashtag> hashtags = new ArrayList<>();
        if (TextUtils.isEmpty(hashtagsCsv)) {
            return hashtags;
        }
        for (String name : hashtagsCsv.split(",")) {
            if (name.trim().length() > 0) {
                hashtags.add(new Hashtag(name.trim()));
            }
        }
        return hashtags;
    }

    private static class Constants {
        public static final String HASHTAGS_CSV_SHARED_PREFS = "HASHTAGS_CSV_SHARED_PREFS";
    }

    @Override
    public void log(String message) {
        FbbUtils.log(getClass().getSimpleName(), message);
    }

    @Override
    public void logError(String message) {
        FbbUtils.logError(getClass().getSimpleName(), message);
    }

    @Override
    public void logWarning(String message) {
        FbbUtils.logWarning(getClass().getSimpleName(), message);
    }
}
