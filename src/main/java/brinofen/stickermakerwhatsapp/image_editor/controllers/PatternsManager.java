/*
 * Keeps an in-memory list of background-pattern categories for the image editor. The list is
 * parsed from a JSON array stored in shared preferences, which is seeded from a bundled asset on
 * first use and replaced by non-empty server responses. A single lazily created instance first
 * makes sure the pattern files are extracted from assets, then fills the cache. Reloads clear and
 * refill the same list object, so callers holding it see the new contents. Shared preferences also
 * keep the time of the last successful server check and the version sent back with the next
 * request.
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
import brinofen.stickermakerwhatsapp.image_editor.models.PatternCategory;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PatternsManager implements FbbLogger {

    /**
     * Shared-preferences key for the boolean read by extractFromAssetsIfRequired; while it reads
     * false (the default), each call wipes the pattern directory and extracts it again.
     */
    public static final String IS_BACKGROUND_PATTERNS_EXTRACTED_FOR_PATTERNS_MANAGER = "IS_BACKGROUND_PATTERNS_EXTRACTED_FOR_PATTERNS_MANAGER";
    /**
     * Created by the first getInstance call and reused afterwards, so the Context passed to later
     * calls is ignored.
     */
    public static PatternsManager sharedInstance;
    public Context applicationContext;

    /**
     * Extraction runs before the cache is loaded, and both happen on the thread that first calls
     * getInstance.
     */
    private PatternsManager(Context context) {
        // Stores the application context in place of an Activity so the static instance does not
        // keep an Activity alive; other contexts are kept as given.
        applicationContext = context instanceof Activity ? context
                .getApplicationContext() : context;
        extractFromAssetsIfRequired();
        initPatternCategoriesFromSharedPrefs();
    }

    /**
     * Lazily builds the singleton; the first call pays for asset extraction and JSON parsing on
     * the calling thread.
     */
    public static PatternsManager getInstance(Context context) {
        if (sharedInstance != null)
            return sharedInstance;
        sharedInstance = new PatternsManager(context);
        return sharedInstance;
    }

    public void extractFromAssetsIfRequired() {
        File bgPatternsDir = FbbFileSystem
                .getBackgroundPatternsDirectory();
        try {
            // The flag defaults to false, so a fresh install deletes whatever is in the patterns
            // directory and extracts the bundled files. Any exception from reading, deleting or
            // extracting is swallowed, and the cache load in the constructor still proceeds.
            boolean alreadyExtracted = FbbUtils.getBooleanFromSharedPreferences(applicationContext, IS_BACKGROUND_PATTERNS_EXTRACTED_FOR_PATTERNS_MANAGER, false);
            if (!alreadyExtracted) {
                FbbFileSystem.deleteRecursive(bgPatternsDir, true);
                FbbFileSystem.extractBackgroundPatternsFromAssets(applicationContext);
            }
        } catch (Exception ignored) {
        }
    }

    /* Caching */
    ArrayList<PatternCategory> patternCategoriesCache = new ArrayList<PatternCategory>();

    /**
     * Rebuilds the cache in place: the list is cleared and refilled rather than replaced, so
     * references returned by getPatternCategories stay valid. The source is shared preferences,
     * falling back to the bundled configuration.json, which is written back to preferences so
     * later loads skip the asset read.
     */
    public void initPatternCategoriesFromSharedPrefs() {
        if (patternCategoriesCache == null)
            patternCategoriesCache = new ArrayList<PatternCategory>();
        patternCategoriesCache.clear();
        String patternsRawJson = FbbUtils
                .getStringFromSharedPreferences(
                        applicationContext,
                        Constants.PATTERNS_DATA_JSON_SHARED_PREFS, null);
        // Covers both a missing key (null default) and an empty stored string.
        if (TextUtils.isEmpty(patternsRawJson)) {
            patternsRawJson = FbbUtils
                    .getJsonFromAssets(
                            applicationContext,
                            "editor"+File.separator+"patterns"+File.separator+
                                    "configuration.json");
            FbbUtils.saveToSharedPreferences(applicationContext,
                    Constants.PATTERNS_DATA_JSON_SHARED_PREFS, patternsRawJson);
        }
        // If the whole string fails to parse, the exception is only printed and the cache stays
        // empty because it was already cleared.
        try {
            ArrayList<PatternCategory> patternCategories = convertJsonArrayOfPatternCategoriesToArrayList(new JSONArray(
                    patternsRawJson));
            patternCategoriesCache.addAll(patternCategories);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one PatternCategory per array element. An element that is not an object, or that
     * PatternCategory.from rejects with JSONException, is printed and skipped, so 5 elements with
     * one bad yield 4 categories.
     */
    private ArrayList<PatternCategory> convertJsonArrayOfPatternCategoriesToArrayList(
            JSONArray json) {
        ArrayList<PatternCategory> inflatedArrayList = new ArrayList<PatternCategory>();
        for (int i = 0; i < json.length(); i++) {
            try {
                inflatedArrayList.add(PatternCategory
                        .from(json.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return inflatedArrayList;
    }

    /**
     * Returns the live cache list, not a copy; it is cleared and refilled whenever a non-empty
     * server response arrives.
     */
    public ArrayList<PatternCategory> getPatternCategories() {
        return patternCategoriesCache;
    }

    /**
     * Linear scan returning the first category whose id matches, or null when none does or the
     * cache is empty.
     */
    public PatternCategory getPatternCategoryFromCache(final long categoryId) {
        for (PatternCategory patternCategory : patternCategoriesCache) {
            if (patternCategory.getId() == categoryId)
                return patternCategory;
        }
        return null;
    }

    /**
     * With ignoreTimeoutRequirement false and a check recorded within the last 24 hours, no
     * request is made and the listener is called synchronously with the current cache. Otherwise a
     * server request starts, and the listener is called later from its callbacks.
     */
    public void getLatestPatternCategoriesFromServerIfRequired(
            boolean ignoreTimeoutRequirement, GetAllPatternCategoriesListener listener) {
        if (ignoreTimeoutRequirement || !isLatestAppVersionDetailsCheckedAlready()) {
            getAllPatternCategoriesFromServer(listener);
        } else {
            log("getLatestPatternCategoriesFromServerIfRequired : Checked already true");
            listener.onGetAllPatternCategoriesSuccessful(patternCategoriesCache);
        }
    }

    /**
     * Removing the timestamp makes isLatestAppVersionDetailsCheckedAlready read the default 0 and
     * return false, so the next IfRequired call goes to the server.
     */
    public void resetSyncDataTimeout() {
        FbbUtils.removeFromSharedPreferences(applicationContext, Constants.LATEST_PATTERNS_VERSION_LAST_CHECKED_AT);
    }
    public boolean isLatestAppVersionDetailsCheckedAlready() {
        long lastChekedTime = FbbUtils.getLongFromSharedPreferences(
                applicationContext,
                Constants.LATEST_PATTERNS_VERSION_LAST_CHECKED_AT, 0);
        // A stored time of 0 means never checked. Example: checked at T and now T + 5 h gives
        // 18,000,000 ms, within 86,400,000, so true; at T + 25 h it is false. A clock set
        // backwards gives a negative difference, which also counts as within the window.
        if (lastChekedTime != 0 && ((new Date()).getTime() - lastChekedTime) <= Constants.VERSION_CHECK_DURATION) {
            return true;
        }
        return false;
    }

    public interface GetAllPatternCategoriesListener {
        public void onGetAllPatternCategoriesSuccessful(
                ArrayList<PatternCategory> result);

        public void onGetAllPatternCategoriesError(String reason);

    }

    /**
     * Sends the device id and the stored version to the patterns endpoint and returns the started
     * request task.
     */
    public FbbApi.ExecuteApiRequestAsyncTask getAllPatternCategoriesFromServer(
            final GetAllPatternCategoriesListener listener) {
        return FbbApi
                .executeApiRequest(new FbbApi.SimpleApiRequestExpectingObjectListener() {
                    @Override
                    public void onApiRequestDone(JSONObject result) {
                        try {
                            JSONArray data = result.getJSONArray("data");
                            // An empty data array keeps the stored categories, but the check time
                            // and version below are still saved, so the next 24 hours are skipped
                            // as well.
                            if (data.length() > 0) {
                                FbbUtils.saveToSharedPreferences(applicationContext, Constants.PATTERNS_DATA_JSON_SHARED_PREFS, data.toString());
                                initPatternCategoriesFromSharedPrefs();
                            }
                            FbbUtils.saveToSharedPreferences(applicationContext, Constants.LATEST_PATTERNS_VERSION_LAST_CHECKED_AT, new Date().getTime());
                            // The response version, or 1 when absent, is stored and sent back as
                            // currentVersion on the next request.
                            FbbUtils.saveToSharedPreferences(applicationContext, Constants.CURRENT_VERSION_CODE_SHARED_PREFS, result.optLong("version", 1));

                            listener.onGetAllPatternCategoriesSuccessful(patternCategoriesCache);
                        } catch (JSONException e) {
                            // A response without a data array lands here before anything is saved,
                            // so no timestamp is recorded and the next IfRequired call tries the
                            // server again.
                            e.printStackTrace();
                            listener.onGetAllPatternCategoriesError(e.toString());
                        }
                    }

                    @Override
                    public void onApiRequestError(String reason) {
                        listener.onGetAllPatternCategoriesError(reason);
                    }

                    @Override
                    public void onApiRequestAlways(String message) {
                        log("onApiRequestAlways :" + message);
                    }

                    @Override
                    public JSONObject getApiRequestPayloadConfig() throws JSONException {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put(
                                "deviceUniqueId",
                                UserRegistrationManager
                                        .getInstance(applicationContext)
                                        .getDeviceUniqueId()
                        );
                        // Defaults to 1 until a server response has stored a version.
                        jsonObject.put("currentVersion", FbbUtils.getLongFromSharedPreferences(applicationContext, Constants.CURRENT_VERSION_CODE_SHARED_PREFS, 1));
                        return jsonObject;
                    }

                    @Override
                    public FbbApi.ApiEndpoints getApiRequestEndPoint() {
                        return FbbApi.ApiEndpoints.GET_ALL_PATTERNS_DATA;
                    }

                });
    }

    private static class Constants {
        public static final String PATTERNS_DATA_JSON_SHARED_PREFS = "PATTERNS_DATA_JSON_SHARED_PREFS";
        public static final String LATEST_PATTERNS_VERSION_LAST_CHECKED_AT = "LATEST_PATTERNS_VERSION_LAST_CHECKED_AT_1";
        public static final String CURRENT_VERSION_CODE_SHARED_PREFS = "PATTERNS_CURRENT_VERSION_CODE_SHARED_PREFS";
        /**
         * 24 hours in milliseconds: 1000 × 60 × 60 × 24 = 86,400,000, which fits in the int
         * product before widening to long.
         */
        public static final long VERSION_CHECK_DURATION = 1000 * 60 * 60 * 24;
    }

    /**
     * Each logging method tags the message with the simple class name and delegates to FbbUtils.
     */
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
