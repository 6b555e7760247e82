/*
 * Keeps the image editor's list of clip-art categories in step with the server. getInstance builds
 * the single manager, whose constructor first attempts the one-time extraction of the bundled
 * clip-art archive and then fills the list from the stored JSON.
 * getLatestClipArtDataFromServerIfRequired either answers from that list or asks the server; a
 * reply overwrites the stored JSON, reloads the same list object and records when and at which
 * version the check happened. Four preference keys carry state between runs: the extraction flag,
 * the category JSON, the time of the last check and the version sent back. Results reach the
 * caller through GetAllClipArtsDataListener.
 */
package brinofen.stickermakerwhatsapp.image_editor.controllers;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbApi;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbFileSystem;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbLogger;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;
import brinofen.stickermakerwhatsapp.boilerplate.utils.UserRegistrationManager;
import brinofen.stickermakerwhatsapp.image_editor.models.ClipArtCategory;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the clip-art categories in a process-wide singleton. The list is filled from preferences
 * or the bundled configuration (whose archive is extracted once from the assets) and refreshed
 * from the server at most once per VERSION_CHECK_DURATION unless forced.
 */
public class ClipArtsManager implements FbbLogger {

    /**
     * Preference key of the extraction flag; unlike the keys in Constants it is public.
     */
    public static final String IS_CLIP_ARTS_EXTRACTED_FOR_CLIP_ARTS_MANAGER = "IS_CLIP_ARTS_EXTRACTED_FOR_CLIP_ARTS_MANAGER";
    /**
     * Set to true after any server reply whose category array was read, even an empty one; being
     * static and never saved, it starts as false in each new process.
     */
    public static boolean isDataLoadedFromServerOnce;
    /**
     * Created lazily by getInstance; the context passed on that first call is the one the manager
     * keeps from then on.
     */
    public static ClipArtsManager sharedInstance;
    public Context applicationContext;

    /**
     * Cleared and refilled in place, so a list handed out by getClipArtCategories sees reloads.
     */
    ArrayList<ClipArtCategory> clipArtCategories = new ArrayList<>();

    private ClipArtsManager(Context context) {
        // An Activity is swapped for its application context, so the long-lived singleton does not
        // hold on to the Activity; any other context is stored as given.
        applicationContext = context instanceof Activity ? context.getApplicationContext() : context;
        // Extraction is attempted before the categories load, so the bundled folders can be on
        // disk before the list is handed out.
        extractFromAssetsIfRequired();
        initClipArtCategoriesFromSharedPrefs();
    }

    public static ClipArtsManager getInstance(Context context) {
        if (sharedInstance == null) {
            sharedInstance = new ClipArtsManager(context);
        }
        return sharedInstance;
    }

    /**
     * The bundled archive holds the folders of the bundled categories, so they open without a
     * download. The flag is written only after a complete extraction.
     */
    public void extractFromAssetsIfRequired() {
        // The && stops the assets from being read once the flag is true. If extraction reports
        // failure the flag stays false, so the next call, such as the constructor in a new
        // process, tries again.
        if (!FbbUtils.getBooleanFromSharedPreferences(applicationContext, IS_CLIP_ARTS_EXTRACTED_FOR_CLIP_ARTS_MANAGER, false)
                && FbbFileSystem.extractClipArtsFromAssets(applicationContext)) {
            FbbUtils.saveToSharedPreferences(applicationContext, IS_CLIP_ARTS_EXTRACTED_FOR_CLIP_ARTS_MANAGER, true);
        }
    }

    public void initClipArtCategoriesFromSharedPrefs() {
        // Clearing first means that if the stored text fails to parse as a whole, the list ends up
        // empty rather than keeping the old entries.
        clipArtCategories.clear();
        String clipArtsRawJson = FbbUtils.getStringFromSharedPreferences(applicationContext, Constants.CLIP_ART_CATEGORIES_JSON_SHARED_PREFS, null);
        // TextUtils.isEmpty covers both a missing key (the null default) and an empty string; the
        // bundled configuration is then written back, so later loads read it from preferences.
        if (TextUtils.isEmpty(clipArtsRawJson)) {
            clipArtsRawJson = FbbUtils.getJsonFromAssets(applicationContext, "editor" + File.separator + "clipArts" + File.separator + "configuration.json");
            FbbUtils.saveToSharedPreferences(applicationContext, Constants.CLIP_ART_CATEGORIES_JSON_SHARED_PREFS, clipArtsRawJson);
        }
        try {
            clipArtCategories.addAll(convertJsonArrayOfClipArtCategoriesToArrayList(new JSONArray(clipArtsRawJson)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private ArrayList<ClipArtCategory> convertJsonArrayOfClipArtCategoriesToArrayList(JSONArray jsonArray) {
        ArrayList<ClipArtCategory> categories = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                // A malformed entry is skipped and the remaining entries still load.
                categories.add(ClipArtCategory.from(jsonArray.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return categories;
    }

    /**
     * Returns the manager's own list, not a copy, so any change made through it changes what the
     * manager holds.
     */
    public ArrayList<ClipArtCategory> getClipArtCategories() {
        return clipArtCategories;
    }

    /**
     * Returns null when no category has this id.
     */
    public ClipArtCategory getClipArtCategory(long clipArtCategoryId) {
        // A linear scan; with duplicate ids the first category in list order wins.
        for (ClipArtCategory clipArtCategory : clipArtCategories) {
            if (clipArtCategory.getId() == clipArtCategoryId) {
                return clipArtCategory;
            }
        }
        return null;
    }

    /**
     * Within the check window the cached list is returned synchronously on the calling thread.
     */
    public void getLatestClipArtDataFromServerIfRequired(boolean forceReloadDataIfAlreadyCheckedTime, GetAllClipArtsDataListener listener) {
        // With a stamp at time T the cache answers until T + 43,200,000 ms; passing true for the
        // force flag skips the window and always starts a request.
        if (!forceReloadDataIfAlreadyCheckedTime && isLatestAppVersionDetailsCheckedAlready()) {
            log("getLatestClipArtDataFromServerIfRequired : Checked already true");
            listener.onGetAllClipArtsDataSuccessful(clipArtCategories);
        } else {
            getAllClipArtsDataFromServer(listener);
        }
    }

    public void resetSyncDataTimeout() {
        // With the timestamp gone, the next non-forced call goes to the server.
        FbbUtils.removeFromSharedPreferences(applicationContext, Constants.LATEST_CLIP_ARTS_VERSION_LAST_CHECKED_AT);
    }

    public boolean isLatestAppVersionDetailsCheckedAlready() {
        // Reads the time of the last successful clip-art check. A value of 0, the default for a
        // missing key, means never checked. Example: checked at 1,000 and now 43,201,000 gives a
        // difference of 43,200,000, which still counts because of <=; one millisecond later it
        // does not.
        long checkedAtInMills = FbbUtils.getLongFromSharedPreferences(applicationContext, Constants.LATEST_CLIP_ARTS_VERSION_LAST_CHECKED_AT, 0L);
        if (checkedAtInMills == 0) {
            return false;
        }
        return new Date().getTime() - checkedAtInMills <= Constants.VERSION_CHECK_DURATION;
    }

    /**
     * Sends deviceUniqueId and currentVersion to the clip-art endpoint and reports the outcome
     * through the listener; the task returned is the one FbbApi.executeApiRequest gives back.
     */
    public FbbApi.ExecuteApiRequestAsyncTask getAllClipArtsDataFromServer(final GetAllClipArtsDataListener listener) {
        return FbbApi.executeApiRequest(new FbbApi.SimpleApiRequestExpectingObjectListener() {
            @Override
            public void onApiRequestDone(JSONObject result) {
                try {
                    // getJSONArray throws when the key is missing or is not an array; the catch
                    // then reports an error and skips the timestamp, so the next non-forced call
                    // asks the server again.
                    JSONArray jsonArray = result.getJSONArray("clipArtCategories");
                    // An empty array leaves the stored JSON and the list untouched.
                    if (jsonArray.length() > 0) {
                        FbbUtils.saveToSharedPreferences(applicationContext, Constants.CLIP_ART_CATEGORIES_JSON_SHARED_PREFS, jsonArray.toString());
                        // Reloads from the JSON just stored, so preferences and the in-memory list
                        // hold the same data.
                        initClipArtCategoriesFromSharedPrefs();
                    }
                    ClipArtsManager.isDataLoadedFromServerOnce = true;
                    // The time is stamped only after a parsed reply, so a failed request never
                    // opens the 12-hour window.
                    FbbUtils.saveToSharedPreferences(applicationContext, Constants.LATEST_CLIP_ARTS_VERSION_LAST_CHECKED_AT, new Date().getTime());
                    // Sent back as currentVersion on the next request; 1 when the reply has none.
                    FbbUtils.saveToSharedPreferences(applicationContext, Constants.CURRENT_VERSION_CODE_SHARED_PREFS, result.optLong("version", 1L));
                    listener.onGetAllClipArtsDataSuccessful(clipArtCategories);
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onGetAllClipArtsDataError(e.toString());
                }
            }

            @Override
            public void onApiRequestError(String errorMessage) {
                // A failed request leaves the list, the stored JSON and the timestamp as they
                // were.
                listener.onGetAllClipArtsDataError(errorMessage);
            }

            @Override
            public void onApiRequestAlways(String status) {
                log("onApiRequestAlways :" + status);
            }

            @Override
            public JSONObject getApiRequestPayloadConfig() throws JSONException {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("deviceUniqueId", UserRegistrationManager.getInstance(applicationContext).getDeviceUniqueId());
                // The version saved from the previous reply, or 1 before any reply has arrived.
                jsonObject.put("currentVersion", FbbUtils.getLongFromSharedPreferences(applicationContext, Constants.CURRENT_VERSION_CODE_SHARED_PREFS, 1L));
                return jsonObject;
            }

            @Override
            public FbbApi.ApiEndpoints getApiRequestEndPoint() {
                return FbbApi.ApiEndpoints.GET_ALL_CLIP_ARTS_DATA;
            }
        });
    }

    public interface GetAllClipArtsDataListener {
        void onGetAllClipArtsDataSuccessful(ArrayList<ClipArtCategory> clipArtCategories);

        void onGetAllClipArtsDataError(String errorMessage);
    }

    /**
     * These key names differ from those in BackgroundFramesManager, so the two managers keep
     * separate category data, timestamps and versions.
     */
    private static class Constants {
        public static final String CLIP_ART_CATEGORIES_JSON_SHARED_PREFS = "CLIP_ART_CATEGORIES_JSON_SHARED_PREFS";
        public static final String LATEST_CLIP_ARTS_VERSION_LAST_CHECKED_AT = "LATEST_CLIP_ARTS_VERSION_LAST_CHECKED_AT";
        public static final String CURRENT_VERSION_CODE_SHARED_PREFS = "CLIP_ARTS_CURRENT_VERSION_CODE_SHARED_PREFS";
        /**
         * 12 × 60 × 60 × 1000 = 43,200,000 fits in an int, so the int product does not overflow
         * before it is widened to long.
         */
        public static final long VERSION_CHECK_DURATION = 12 * 60 * 60 * 1000;//12 hours in ms
    }

    @Override
    public void log(String message) {
        // Tags each entry with the simple class name, here ClipArtsManager.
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
