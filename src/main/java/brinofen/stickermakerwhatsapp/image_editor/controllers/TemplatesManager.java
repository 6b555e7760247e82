/*
 * Keeps the app's template categories in memory, split into an instant list and a regular list,
 * and keeps them in step with shared preferences, a bundled asset file and a server API. A single
 * instance is built lazily. Its constructor reads the category JSON saved in shared preferences,
 * falling back to the bundled configuration.json and saving that copy. Each parsed category then
 * goes into one of the two lists. getLatestTemplateDataFromServerIfRequired skips the server while
 * the last recorded check is under twelve hours old. A successful response overwrites the saved
 * JSON and both lists, then records the check time and version. downloadRequiredInstantTemplates
 * fetches archives for instant categories not yet downloaded and notifies once every started
 * download has reported back.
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
import brinofen.stickermakerwhatsapp.image_editor.fragments.SelectTemplateFragment;
import brinofen.stickermakerwhatsapp.image_editor.models.TemplateCategory;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TemplatesManager implements FbbLogger {

    /**
     * Set to true when a server response has been handled without a JSON error; nothing in this
     * class sets it back to false.
     */
    public static boolean isDataLoadedFromServerOnce;
    /**
     * Holds the single instance that getInstance creates on its first call.
     */
    public static TemplatesManager sharedInstance;
    /**
     * When an Activity is passed, its application context is stored instead, so the long-lived
     * singleton does not hold on to the Activity.
     */
    public Context applicationContext;
    /**
     * Regular and instant categories are kept apart by isInstantTemplate; the getters hand out
     * these same list objects, so callers see the in-place clear and refill done by a server
     * refresh.
     */
    ArrayList<TemplateCategory> templateCategories;
    ArrayList<TemplateCategory> instantTemplateCategories;

    private TemplatesManager(Context context) {
        this.applicationContext = (context instanceof Activity) ? context.getApplicationContext() : context;
        this.templateCategories = new ArrayList<>();
        this.instantTemplateCategories = new ArrayList<>();
        this.initializeDirectoryAndDataIfRequired();
        ArrayList<TemplateCategory> arrayListFromSharedPrefs = new ArrayList<>();
        // Each saved category goes into exactly one of the two lists, decided by its
        // isInstantTemplate flag.
        for (TemplateCategory category : getTemplatesFromSharedPrefs()) {
            if (category.isInstantTemplate()) {
                this.instantTemplateCategories.add(category);
            } else {
                this.templateCategories.add(category);
            }
        }
    }

    /**
     * Getter for templateCategories
     */
    public ArrayList<TemplateCategory> getTemplateCategories() {
        return templateCategories;
    }

    /**
     * Getter for instantTemplateCategories
     */
    public ArrayList<TemplateCategory> getInstantTemplateCategories() {
        return instantTemplateCategories;
    }

    /**
     * Returns true when File.list gives null (the directory is absent or unreadable) or gives no
     * entries; it only inspects the directory and creates nothing.
     */
    protected boolean initializeDirectoryAndDataIfRequired() {
        File file = FbbFileSystem.getTemplatesDirectory();
        String[] contents = file.list();
        return contents == null || contents.length == 0;
    }

    /**
     * The context matters only on the first call; later calls return the existing instance and
     * ignore the argument.
     */
    public static TemplatesManager getInstance(Context context) {
        if (sharedInstance == null) {
            sharedInstance = new TemplatesManager(context);
        }
        return TemplatesManager.sharedInstance;
    }


    /**
     * Linear scan over regular categories only, returning the first match or null; instant
     * categories must be looked up with getInstantTemplateCategory.
     */
    public TemplateCategory getTemplateCategory(long templateCategoryId) {
        for (TemplateCategory category : templateCategories) {

            if (category.getId() == templateCategoryId) {
                return category;
            }
        }
        return null;
    }

    public TemplateCategory getInstantTemplateCategory(long templateCategoryId) {
        for (TemplateCategory category : instantTemplateCategories) {

            if (category.getId() == templateCategoryId) {
                return category;
            }
        }
        return null;
    }

    private ArrayList<TemplateCategory> getTemplatesFromSharedPrefs() {
        String templateJson = FbbUtils.getStringFromSharedPreferences(applicationContext, Constants.TEMPLATE_CATEGORIES_JSON_SHARED_PREFS, null);
        // isEmpty treats both the null default (nothing saved yet) and an empty string as missing,
        // so the bundled asset is used.
        if (TextUtils.isEmpty(templateJson)) {
            templateJson = FbbUtils.getJsonFromAssets(applicationContext, "editor" + File.separator + "templates" + File.separator + "configuration.json");
            // Saving the asset copy means later launches read it from preferences until a server
            // response replaces it.
            FbbUtils.saveToSharedPreferences(applicationContext, Constants.TEMPLATE_CATEGORIES_JSON_SHARED_PREFS, templateJson);
        }
        // If the saved or bundled text is not a valid JSON array, the manager starts with empty
        // lists rather than failing.
        try {
            JSONArray jsonArray = new JSONArray(templateJson);
            return convertJsonArrayOfTemplateCategoryToArrayList(jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    private ArrayList<TemplateCategory> convertJsonArrayOfTemplateCategoryToArrayList(JSONArray jsonArray) {
        ArrayList<TemplateCategory> templateCategories = new ArrayList<>();
        // Each element is parsed in its own try, so a bad entry is skipped and the rest kept; for
        // example three entries where the second fails yield a list of two.
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                templateCategories.add(TemplateCategory.from(jsonArray.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return templateCategories;
    }

    /**
     * Use this method to download all required Instant Template Categories
     * that are not downloaded yet.
     */
    int currentDownloadedInstantTemplateCount = 0;
    /**
     * Guards against overlapping runs; a call made while a run is in progress returns at once
     * without starting downloads or calling its listener.
     */
    boolean isDownloadingInstantTemplatesInProgress = false;

    public void downloadRequiredInstantTemplates(final DownloadRequiredInstantTemplatesListener listener) {
        if (!this.isDownloadingInstantTemplatesInProgress) {
            this.isDownloadingInstantTemplatesInProgress = true;
            this.currentDownloadedInstantTemplateCount = 0;
            int count = 0;
            for (TemplateCategory templateCategory : this.instantTemplateCategories) {
                if (!templateCategory.isDownloaded()) {
                    count++;
                }
            }
            // The total is fixed before any download starts, so completion is judged against it;
            // with three pending categories the listener fires when the counter reaches three,
            // whatever mix of successes and errors got it there.
            final int numberOfItemsToDownload = count;
            log("numberOfItemsToDownload : " + numberOfItemsToDownload);
            // With nothing to download the flag is cleared and the method returns without calling
            // the listener.
            if (numberOfItemsToDownload == 0) {
                this.isDownloadingInstantTemplatesInProgress = false;
                return;
            }

            for (TemplateCategory templateCategory : this.instantTemplateCategories) {
                if (!templateCategory.isDownloaded()) {
                    try {
                        templateCategory.downloadArchiveFromServerAndExtract(new TemplateCategory.DownloadAndExtractArchiveListener() {
                            @Override
                            public void onDownloadAndExtractArchiveSuccess() {
                                currentDownloadedInstantTemplateCount++;
                                log("onDownloadAndExtractArchiveSuccess : " + currentDownloadedInstantTemplateCount);
                                if (currentDownloadedInstantTemplateCount == numberOfItemsToDownload) {
                                    log("Done downloading instant templates :)");
                                    isDownloadingInstantTemplatesInProgress = false;
                                    listener.onDownloadRequiredInstantTemplatesDone();
                                }
                            }

                            @Override
                            public void onDownloadAndExtractArchiveError(String errorMessage) {
                                // Errors count toward completion as well, so one failed archive
                                // does not keep the run open forever.
                                currentDownloadedInstantTemplateCount++;
                                log("onDownloadAndExtractArchiveError : " + errorMessage);
                                log("onDownloadAndExtractArchiveError : " + currentDownloadedInstantTemplateCount);
                                if (currentDownloadedInstantTemplateCount == numberOfItemsToDownload) {
                                    log("Done downloading instant templates :)");
                                    isDownloadingInstantTemplatesInProgress = false;
                                    listener.onDownloadRequiredInstantTemplatesDone();
                                }
                            }

                            @Override
                            public void onDownloadAndExtractArchiveProgress(int percentage) {
                            }
                        });
                    } catch (Exception e) {
                        // A synchronous throw from starting a download is counted as finished too,
                        // keeping the counter able to reach the total.
                        e.printStackTrace();
                        currentDownloadedInstantTemplateCount++;
                        if (currentDownloadedInstantTemplateCount == numberOfItemsToDownload) {
                            isDownloadingInstantTemplatesInProgress = false;
                            listener.onDownloadRequiredInstantTemplatesDone();
                        }
                    }
                }
            }
        }
    }

    /**
     * Requests all template categories from the server and stores them as the current ones.
     */
    public FbbApi.ExecuteApiRequestAsyncTask getAllTemplatesDataFromServer(final GetAllTemplatesDataListener listener) {
        // Builds the request through FbbApi using the payload and endpoint supplied below and
        // returns the started task.
        return FbbApi.executeApiRequest(new FbbApi.SimpleApiRequestExpectingObjectListener() {
            @Override
            public void onApiRequestDone(JSONObject responseObject) {
                try {
                    JSONArray jsonArray = responseObject.getJSONArray("templateCategories");
                    // An empty array leaves the saved JSON and both lists unchanged, yet the check
                    // time and version below are still recorded.
                    if (jsonArray.length() > 0) {
                        FbbUtils.saveToSharedPreferences(applicationContext, Constants.TEMPLATE_CATEGORIES_JSON_SHARED_PREFS, jsonArray.toString());
                        ArrayList<TemplateCategory> newTemplateCategories = convertJsonArrayOfTemplateCategoryToArrayList(jsonArray);
                        // Now store this into the current templateCategories/ instantTemplateCategories array
                        // Store the new as current categories
                        templateCategories.clear();
                        instantTemplateCategories.clear();
                        for (TemplateCategory category : newTemplateCategories) {
                            if (category.isInstantTemplate()) {
                                instantTemplateCategories.add(category);
                            } else {
                                templateCategories.add(category);
                            }
                        }
                    }

                    // The listener receives a fresh copy holding regular categories only; instant
                    // categories are not included.
                    ArrayList<TemplateCategory> templateCategoryArrayList = new ArrayList<>();
                    templateCategoryArrayList.addAll(templateCategories);
                    // Tells the template selection screen to reload its categories the next time
                    // it is shown.
                    SelectTemplateFragment.reloadGlobalTemplatesOnShow = true;
                    TemplatesManager.isDataLoadedFromServerOnce = true;

                    // Reached only when "templateCategories" parsed. On a JSONException neither
                    // the time nor the version is saved, and the error listener runs instead.
                    FbbUtils.saveToSharedPreferences(applicationContext, Constants.LATEST_TEMPLATES_VERSION_LAST_CHECKED_AT, new Date().getTime());
                    // Version falls back to 1 when the response has no "version" field; it is sent
                    // back as currentVersion on the next request.
                    FbbUtils.saveToSharedPreferences(applicationContext, Constants.CURRENT_VERSION_CODE_SHARED_PREFS, responseObject.optLong("version", 1L));
                    listener.onGetAllTemplatesDataSuccessful(templateCategoryArrayList);

                } catch (JSONException e) {
                    e.printStackTrace();
                    // A missing or malformed "templateCategories" field is reported through the
                    // error callback with the parser's message.
                    listener.onGetAllTemplatesDataError(e.getMessage());
                }
            }

            @Override
            public void onApiRequestError(String errorMessage) {
                listener.onGetAllTemplatesDataError(errorMessage);
            }

            @Override
            public void onApiRequestAlways(String status) {
                log("onApiRequestAlways :" + status);
            }

            @Override
            public JSONObject getApiRequestPayloadConfig() throws JSONException {
                JSONObject jsonObject = new JSONObject();
                // The payload identifies the device and the locally stored template version, which
                // defaults to 1 before any successful response.
                jsonObject.put("deviceUniqueId", UserRegistrationManager.getInstance(applicationContext).getDeviceUniqueId());
                jsonObject.put("currentVersion", FbbUtils.getLongFromSharedPreferences(applicationContext, Constants.CURRENT_VERSION_CODE_SHARED_PREFS, 1L));
                return jsonObject;
            }

            @Override
            public FbbApi.ApiEndpoints getApiRequestEndPoint() {
                return FbbApi.ApiEndpoints.GET_ALL_TEMPLATES_DATA;
            }
        });
    }

    /**
     *  This method will initiate a network request only if the application has not checked with the server within VERSION_CHECK_DURATION.
     */
    public void getLatestTemplateDataFromServerIfRequired(final GetAllTemplatesDataListener listener) {
        getLatestTemplateDataFromServerIfRequired(false, listener);
    }

    public void getLatestTemplateDataFromServerIfRequired(boolean forceReloadDataIfAlreadyCheckedTime, final GetAllTemplatesDataListener listener) {
        // A forced call skips the time check; otherwise a recent check answers immediately with
        // the in-memory regular list and makes no request.
        if (!forceReloadDataIfAlreadyCheckedTime && this.isLatestAppVersionDetailsCheckedAlready()) {
            log("getLatestTemplateDataFromServer: Checked already true");
            listener.onGetAllTemplatesDataSuccessful(templateCategories);
        } else {
            getAllTemplatesDataFromServer(listener);
        }
    }

    /**
     * With the timestamp removed, isLatestAppVersionDetailsCheckedAlready reads 0 and returns
     * false, so the next non-forced call contacts the server.
     */
    public void resetSyncDataTimeout() {
        FbbUtils.removeFromSharedPreferences(this.applicationContext, Constants.LATEST_TEMPLATES_VERSION_LAST_CHECKED_AT);
    }

    private static class Constants {
        public static final String LATEST_TEMPLATES_VERSION_LAST_CHECKED_AT = "LATEST_TEMPLATES_VERSION_LAST_CHECKED_AT";
        /**
         * 12 * 60 * 60 * 1000 = 43,200,000, which fits in int arithmetic before widening to long.
         */
        public static final long VERSION_CHECK_DURATION = 12 * 60 * 60 * 1000;//12 hours in ms

        public static final String CURRENT_VERSION_CODE_SHARED_PREFS = "TEMPLATE_CATEGORIES_CURRENT_VERSION_CODE_SHARED_PREFS";
        public static final String TEMPLATE_CATEGORIES_JSON_SHARED_PREFS = "TEMPLATE_CATEGORIES_JSON_SHARED_PREFS";
    }

    public boolean isLatestAppVersionDetailsCheckedAlready() {
        long checkedAtInMills = FbbUtils.getLongFromSharedPreferences(this.applicationContext, Constants.LATEST_TEMPLATES_VERSION_LAST_CHECKED_AT, 0L);
        // Zero is the default used when no timestamp is stored, i.e. no successful check has been
        // recorded or it was reset.
        if (checkedAtInMills == 0) //Never checked
        {
            return false;
        }
        long timeDifferenceInMills = new Date().getTime() - checkedAtInMills;
        // The bound is inclusive: a check 11 hours ago gives 39,600,000 ≤ 43,200,000 and counts as
        // recent, while one 13 hours ago does not.
        return timeDifferenceInMills <= Constants.VERSION_CHECK_DURATION;
    }

    @Override
    public void log(String message) {
        // The log tag is the runtime class's simple name, so a subclass would log under its own
        // name.
        FbbUtils.log(this.getClass().getSimpleName(), message);
    }

    @Override
    public void logError(String message) {
        FbbUtils.logError(this.getClass().getSimpleName(), message);
    }

    @Override
    public void logWarning(String message) {
        FbbUtils.logWarning(this.getClass().getSimpleName(), message);
    }

    /**
     * Called once per run when every started instant-template download has ended, successfully or
     * not.
     */
    public interface DownloadRequiredInstantTemplatesListener {
        void onDownloadRequiredInstantTemplatesDone();
    }

    /**
     * Exactly one of these methods is called per server request; the success method is also called
     * directly when a recent check allows the request to be skipped.
     */
    public interface GetAllTemplatesDataListener {
        void onGetAllTemplatesDataSuccessful(ArrayList<TemplateCategory> categoryArrayList);

        void onGetAllTemplatesDataError(String errorMessage);
    }

}
