/*
 * Keeps an in-memory list of quote categories for the image editor, parsed from a JSON array kept
 * in a cache file under the editor assets directory. When that file is absent, the list is seeded
 * from a bundled asset, and server responses can replace it. Each load first moves any JSON still
 * held in shared preferences into the file. The file stores the JSON with four specific characters
 * swapped for placeholder tokens: saveJsonToCacheFile writes them and
 * initQuoteCategoriesFromSharedPrefs reverses them. The singleton can be built on a background
 * executor through initSharedInstanceAsync, and server data is saved on a new thread before the
 * cache is reloaded and the listener called.
 */
package brinofen.stickermakerwhatsapp.image_editor.controllers;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import brinofen.stickermakerwhatsapp.boilerplate.utils.AsyncTaskV2;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbApi;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbFileSystem;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbLogger;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;
import brinofen.stickermakerwhatsapp.boilerplate.utils.UserRegistrationManager;
import brinofen.stickermakerwhatsapp.image_editor.models.QuoteCategory;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuotesManager implements FbbLogger {

    /**
     * Set once by getInstance; hasSharedInstance reports whether it exists yet.
     */
    public static QuotesManager sharedInstance;
    public Context applicationContext;

    /**
     * Uses the application context for an Activity so the static instance does not keep it alive;
     * loading the cache here means construction does file or asset I/O and JSON parsing.
     */
    private QuotesManager(Context context) {
        applicationContext = context instanceof Activity ? context
                .getApplicationContext() : context;
        initQuoteCategoriesFromSharedPrefs();
    }

    /**
     * Synchronized so that the background InitSharedInstance task and a direct call from another
     * thread build only one instance; a later caller's context is ignored.
     */
    public static synchronized QuotesManager getInstance(Context context) {
        if (sharedInstance != null)
            return sharedInstance;
        sharedInstance = new QuotesManager(context);
        return sharedInstance;
    }

    /* Caching */
    ArrayList<QuoteCategory> quoteCategoriesCache = new ArrayList<QuoteCategory>();

    /**
     * Single file holding the quotes JSON that every load reads; migration, first-run seeding and
     * server refreshes all write to it.
     */
    public File getQuotesDiskCacheFile() {
        return new File(FbbFileSystem.getEditorAssetsDirectory(), "q_data.dat");
    }

    public void saveJsonToCacheFile(String plainText) {
        String encodedText = plainText
                .replace("അ", "@AA@")
                .replace("ക", "@KK@")
                .replace("ര", "@RR@")
                .replace("സ", "@SS@")
                ;
        final File fileToWrite = getQuotesDiskCacheFile();
        FbbUtils.createAndSaveFile(fileToWrite.getAbsolutePath(), encodedText);
        log("Saved new quotes data to : "+fileToWrite.getAbsolutePath());
    }

    /**
     * Returns false when the preferences key is missing or empty. Otherwise the JSON is written to
     * the cache file before the key is removed, and once removed, later calls return false, so
     * each stored value is moved once.
     */
    public boolean migrateFromSharedPrefsToJsonFileIfRequired() {
        String quotesRawJson = FbbUtils.getStringFromSharedPreferences(applicationContext, Constants.QUOTES_DATA_JSON_SHARED_PREFS, null);
        if (TextUtils.isEmpty(quotesRawJson)) {
            log("Migration quote not required");
            return false;
        }
        saveJsonToCacheFile(quotesRawJson);
        FbbUtils.removeFromSharedPreferences(applicationContext, Constants.QUOTES_DATA_JSON_SHARED_PREFS);
        log("Migration quote completed to : "+getQuotesDiskCacheFile().getAbsolutePath());
        return true;
    }

    /**
     * Runs the migration first so JSON still in preferences reaches the file before the existence
     * check. The list is then cleared and refilled in place, keeping references from
     * getQuoteCategories valid.
     */
    public void initQuoteCategoriesFromSharedPrefs() {
        if (quoteCategoriesCache == null)
            quoteCategoriesCache = new ArrayList<QuoteCategory>();

        migrateFromSharedPrefsToJsonFileIfRequired();

        quoteCategoriesCache.clear();

        String quotesRawJson;
        // Reading the file turns each token back into its character. When the file is missing, the
        // bundled configuration.json is used and written out, so later loads read the file.
        if (getQuotesDiskCacheFile().exists()) {
            log("getJsonFromFile Started");
            quotesRawJson = FbbUtils
                    .getJsonFromFile(getQuotesDiskCacheFile());
            log("doDecryption Started");
            quotesRawJson = quotesRawJson
                    .replace("@AA@", "അ")
                    .replace("@KK@", "ക")
                    .replace("@RR@", "ര")
                    .replace("@SS@", "സ")
            ;
            log("doDecryption Finished");
        } else {
            quotesRawJson = FbbUtils
                    .getJsonFromAssets(
                            applicationContext,
                            "editor" + File.separator + "quotes" + File.separator +
                                    "configuration.json");
            saveJsonToCacheFile(quotesRawJson);
        }
        // A string that is not a JSON array is only printed, leaving the cache empty after the
        // clear above.
        try {
            ArrayList<QuoteCategory> quoteCategories = convertJsonArrayOfQuoteCategoriesToArrayList(new JSONArray(quotesRawJson));
            quoteCategoriesCache.addAll(quoteCategories);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds one QuoteCategory per element; elements that throw JSONException are printed and
     * skipped, so the result can be shorter than the array.
     */
    private ArrayList<QuoteCategory> convertJsonArrayOfQuoteCategoriesToArrayList(
            JSONArray json) {
        ArrayList<QuoteCategory> inflatedArrayList = new ArrayList<QuoteCategory>();
        for (int i = 0; i < json.length(); i++) {
            try {
                inflatedArrayList.add(QuoteCategory
                        .from(json.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return inflatedArrayList;
    }

    /**
     * Returns the live list, which each reload clears and refills rather than replacing.
     */
    public ArrayList<QuoteCategory> getQuoteCategories() {
        return quoteCategoriesCache;
    }

    public static boolean hasSharedInstance() {
        return sharedInstance != null;
    }

    /**
     * Linear scan returning the first category with a matching id, or null when none matches.
     */
    public QuoteCategory getQuoteCategoryFromCache(final long categoryId) {
        for (QuoteCategory quoteCategory : quoteCategoriesCache) {
            if (quoteCategory.getId() == categoryId)
                return quoteCategory;
        }
        return null;
    }

    /**
     * Background task whose only job is to construct the singleton off the calling thread and then
     * notify the listener.
     */
    private static class InitSharedInstance extends
            AsyncTaskV2<String, String, String> {


        Context context;
        InitSingletonAsyncListener listener;

        public InitSharedInstance(Context context, InitSingletonAsyncListener listener) {
            this.context = context;
            this.listener = listener;
        }

        @Override
        protected Executor getPreferredExecutor() {
            return EXECUTORS.SIMULTANEOUS;
        }

        @Override
        protected String doInBackground(final String... args) {
            // The return value is unused; getInstance stores the instance in sharedInstance.
            QuotesManager.getInstance(context);
            return null;
        }

        @Override
        protected void onPostExecute(final String result) {
            FbbUtils.log("Quotes Manager sharedInstance loaded");
            // Runs after doInBackground has finished, so the instance exists when the listener is
            // told.
            listener.onInitialized();
        }

        @Override
        public void cancelAsyncTask(boolean ignored) {
        }
    }

    public interface InitSingletonAsyncListener {
        public void onInitialized();
    }

    /**
     * If the instance already exists, the listener is called at once on the caller's thread;
     * otherwise it is called from onPostExecute after the task builds it. Two calls before the
     * first build finishes each start a task, but the synchronized getInstance constructs only
     * once and both listeners are called.
     */
    public static void initSharedInstanceAsync(Context context, InitSingletonAsyncListener listener) {
        if (QuotesManager.hasSharedInstance()) {
            listener.onInitialized();
            return;
        }
        new InitSharedInstance(context, listener).executeOnPreferredExecutor();
    }

    /**
     * Keeps the 6-hour window in force rather than forcing a request.
     */
    public void getLatestQuoteCategoriesFromServerIfRequired(GetAllQuoteCategoriesListener listener) {
        getLatestQuoteCategoriesFromServerIfRequired(false, listener);
    }

    /**
     * With ignoreTimeoutRequirement false and a check within the last 6 hours, the listener gets
     * the current cache synchronously and no request is made.
     */
    public void getLatestQuoteCategoriesFromServerIfRequired(
            boolean ignoreTimeoutRequirement, GetAllQuoteCategoriesListener listener) {
        if (ignoreTimeoutRequirement || !isLatestAppVersionDetailsCheckedAlready()) {
            getAllQuoteCategoriesFromServer(listener);
        } else {
            log("getLatestQuoteCategoriesFromServerIfRequired : Checked already true");
            listener.onGetAllQuoteCategoriesSuccessful(quoteCategoriesCache);
        }
    }

    public boolean isLatestAppVersionDetailsCheckedAlready() {
        long lastChekedTime = FbbUtils.getLongFromSharedPreferences(
                applicationContext,
                Constants.LATEST_QUOTES_VERSION_LAST_CHECKED_AT, 0);
        // A stored 0 means never checked. Example: last check at T and now T + 4 h gives
        // 14,400,000 ms, within 21,600,000, so true; at T + 7 h it is false.
        if (lastChekedTime != 0 && ((new Date()).getTime() - lastChekedTime) <= Constants.VERSION_CHECK_DURATION) {
            return true;
        }
        return false;
    }

    public interface GetAllQuoteCategoriesListener {
        public void onGetAllQuoteCategoriesSuccessful(
                ArrayList<QuoteCategory> result);

        public void onGetAllQuoteCategoriesError(String reason);

    }

    /**
     * Sends the device id and stored version to the quotes endpoint and returns the started
     * request task.
     */
    public FbbApi.ExecuteApiRequestAsyncTask getAllQuoteCategoriesFromServer(
            final GetAllQuoteCategoriesListener listener) {
        return FbbApi
                .executeApiRequest(new FbbApi.SimpleApiRequestExpectingObjectListener() {
                    @Override
                    public void onApiRequestDone(final JSONObject result) {
                        try {
                            // A missing data array throws here and is reported through the error
                            // listener before any thread starts, with nothing saved.
                            final JSONArray data = result.getJSONArray("data");

                            // new Handler() binds to the Looper of the thread running this
                            // callback; if that thread has no Looper, the constructor throws and
                            // the catch below reports it as an error.
                            Handler handler = new Handler();
                            // Saving runs off the callback thread. The cache, which the pickers'
                            // adapters hold, is reloaded on the Handler's thread before the
                            // listener is called, so the listener receives the updated list.
                            final Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    log("Moved saving/reloading of quotes data to new Thread. starting");
                                    // An empty data array leaves the file untouched and skips the
                                    // reload below, but the check time and version are still
                                    // saved, so the next 6 hours are skipped too.
                                    if (data.length() > 0) {
                                        saveJsonToCacheFile(data.toString());
                                    }
                                    FbbUtils.saveToSharedPreferences(applicationContext, Constants.LATEST_QUOTES_VERSION_LAST_CHECKED_AT, new Date().getTime());
                                    // The response version, or 1 when absent, becomes
                                    // currentVersion in the next request payload.
                                    FbbUtils.saveToSharedPreferences(applicationContext, Constants.CURRENT_VERSION_CODE_SHARED_PREFS, result.optLong("version", 1));

                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The post happens only after the write above has
                                            // returned, so the reload reads the newly saved file.
                                            if (data.length() > 0) {
                                                initQuoteCategoriesFromSharedPrefs();
                                            }
                                            listener.onGetAllQuoteCategoriesSuccessful(quoteCategoriesCache);
                                        }
                                    });
                                }
                            });
                            thread.start();


                        } catch (Exception e) {
                            // Also catches the Handler construction failure; in that case no
                            // thread is started and nothing is saved.
                            e.printStackTrace();
                            listener.onGetAllQuoteCategoriesError(e.toString());
                        }
                    }

                    @Override
                    public void onApiRequestError(String reason) {
                        listener.onGetAllQuoteCategoriesError(reason);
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
                        return FbbApi.ApiEndpoints.GET_ALL_QUOTES_DATA;
                    }

                });
    }

    private static class Constants {
        public static final String QUOTES_DATA_JSON_SHARED_PREFS = "QUOTES_DATA_JSON_SHARED_PREFS";
        public static final String LATEST_QUOTES_VERSION_LAST_CHECKED_AT = "LATEST_QUOTES_VERSION_LAST_CHECKED_AT";
        public static final String CURRENT_VERSION_CODE_SHARED_PREFS = "QUOTES_CURRENT_VERSION_CODE_SHARED_PREFS";
        /**
         * 6 hours in milliseconds: 1000 × 60 × 60 × 6 = 21,600,000.
         */
        public static final long VERSION_CHECK_DURATION = 1000 * 60 * 60 * 6;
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
