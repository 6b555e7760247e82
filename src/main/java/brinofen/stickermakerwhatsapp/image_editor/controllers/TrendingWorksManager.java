/*
 * Fetches the first page of trending works from a server API, filtered by hashtags, a date range,
 * an ordering and a verified-only flag, and keeps the chosen filters and paging totals once a
 * request succeeds. getAllTrendingWorksFromServer builds the payload, adding screen size and
 * device credentials when they are available. On success it stores the filters, resets the page
 * index, reads the pager totals and notifies the caller. It then applies any profileData on a
 * background task and asks ErpUpdatesManager for an update. All of this state lives in one lazily
 * created shared instance that holds the application context.
 */
package brinofen.stickermakerwhatsapp.image_editor.controllers;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

import brinofen.stickermakerwhatsapp.boilerplate.base.FbbApplication;
import brinofen.stickermakerwhatsapp.boilerplate.utils.AsyncTaskV2;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbApi;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;
import brinofen.stickermakerwhatsapp.boilerplate.utils.UserRegistrationManager;
import brinofen.stickermakerwhatsapp.controllers.StickerPacksManager;
import brinofen.stickermakerwhatsapp.image_editor.editor.Editor;
import brinofen.stickermakerwhatsapp.image_editor.layer_animations.EditorAnimationPreset;
import brinofen.stickermakerwhatsapp.image_editor.models.ExportedEditorImage;
import brinofen.stickermakerwhatsapp.image_editor.models.Hashtag;
import brinofen.stickermakerwhatsapp.image_editor.receivers.ConnectivityChangedBroadcastReceiver;
import brinofen.stickermakerwhatsapp.image_editor.utils.LocaleTransliterator;
import brinofen.stickermakerwhatsapp.models.ErpUpdate;
import brinofen.stickermakerwhatsapp.overseas.StickerContentProvider;
import brinofen.stickermakerwhatsapp.presenters.SimpleShareMenuFactory;

import java.util.ArrayList;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

public class TrendingWorksManager {


    /**
     * Sent as pageSize in every request built here.
     */
    public static final int PAGE_SIZE = 10;

    /**
     * Assigned on the first getInstance call and returned unchanged after that.
     */
    public static TrendingWorksManager sharedInstance;
    public Context applicationContext;

    /**
     * These fields are written only in onApiRequestDone, so a failed request leaves the previously
     * applied filters untouched.
     */
    ArrayList<Hashtag> currentHashTagsToFilter = new ArrayList<>();
    boolean selectedShowOnlyVerifiedPosts;
    /**
     * Reset to 0 after each successful request, even though the payload itself always sends
     * pageIndex 1.
     */
    int currentPageIndex = 0;
    /**
     * Both totals come from the response's pager object and keep their old values if that object
     * is missing.
     */
    int totalNumberOfPages = 0;
    int totalNumberOfRows = 0;
    FilterDateRange selectedFilterDateRange;
    OrderByType selectedOrderByType;


    /**
     * An Activity is swapped for its application context, so the shared instance does not keep an
     * Activity alive; any other Context, such as a Service, is stored as given.
     */
    private TrendingWorksManager(Context context)
    {
        applicationContext = context instanceof Activity ? context.getApplicationContext() : context;
        initialize();
    }

    /**
     * Only the first caller's context is used, and contexts passed to later calls are ignored.
     */
    public static TrendingWorksManager getInstance(Context context)
    {
        if (sharedInstance != null)
            return sharedInstance;

        sharedInstance = new TrendingWorksManager(context);
        return sharedInstance;
    }

    private void initialize()
    {

    }

    /**
     * Starts the request through FbbApi.executeApiRequest and returns its task. The payload
     * dereferences filterDateRange and orderByType, so neither may be null. The listener gets
     * success only after the pager totals have been read. If the response lacks a pager, the
     * exception is printed and the listener receives neither callback.
     */
    public FbbApi.ExecuteApiRequestAsyncTask getAllTrendingWorksFromServer(final ArrayList<Hashtag> hashtags,
                                                                           final FilterDateRange filterDateRange,
                                                                           final OrderByType orderByType,
                                                                           final boolean showOnlyVerifiedPosts,
                                                                           final GetAllTrendingWorksListener getAllTrendingWorksListener)
    {
        return FbbApi.executeApiRequest(new FbbApi.SimpleApiRequestExpectingObjectListener() {
            @Override
            public JSONObject getApiRequestPayloadConfig() throws JSONException {
                JSONObject jsonObject = new JSONObject();
                UserRegistrationManager userRegistrationManager = UserRegistrationManager.getInstance(applicationContext);

                // Always asks for the first page, whatever currentPageIndex holds.
                jsonObject.put("pageIndex", 1);
                jsonObject.put("pageSize", PAGE_SIZE);
                jsonObject.put("showOnlyVerifiedPosts", showOnlyVerifiedPosts);

                jsonObject.put("orderByType", orderByType.toString());
                // toString gives the upper-case constant name, so WEEK is sent as "WEEK" and
                // ALL_TIME as "ALL_TIME".
                jsonObject.put("filterDateRange", filterDateRange.toString());
                jsonObject.put("hashtags", HashtagManager.toCsvString(hashtags));

                // Screen size is optional: null metrics or any exception here only leaves out the
                // two size fields, and the request still goes ahead.
                try
                {
                    DisplayMetrics deviceScreenInfo = FbbApplication.getDeviceScreenInfo();

                    if (deviceScreenInfo != null)
                    {
                        jsonObject.put("deviceScreenWidthInPixels", deviceScreenInfo.widthPixels);
                        jsonObject.put("deviceScreenHeightInPixels", deviceScreenInfo.heightPixels);
                    }
                }
                catch (Exception exception)
                {
                    exception.printStackTrace();
                }

                // Credentials are sent only for registered users. getLatestProfileData is true
                // while no profile data is cached, and handleReceivedProfileData marks the cache
                // as available once profileData arrives, so later requests send false.
                if (userRegistrationManager.isUserRegistered())
                {
                    jsonObject.put("deviceUniqueId", userRegistrationManager.getDeviceUniqueId());
                    jsonObject.put("deviceSecret", userRegistrationManager.getDeviceSecret());
                    // The user id is sent as a string, not as a JSON number.
                    jsonObject.put("deviceRegistrationCode", String.valueOf(userRegistrationManager.getUserId()));
                    jsonObject.put("getLatestProfileData", !FbbApplication.isLatestProfileDataInCache());
                }

                log("Sending 1st page req : "+jsonObject);
                log("getApiRequestPayloadConfig : 7 ");
                return jsonObject;
            }

            @Override
            public FbbApi.ApiEndpoints getApiRequestEndPoint() {
                return FbbApi.ApiEndpoints.GET_TRENDING_WORKS;
            }

            @Override
            public void onApiRequestDone(JSONObject result) {
                // The request's arguments become the current filters only here, so they describe
                // the last request that succeeded.
                currentHashTagsToFilter = hashtags;
                selectedFilterDateRange = filterDateRange;
                selectedOrderByType = orderByType;
                selectedShowOnlyVerifiedPosts = showOnlyVerifiedPosts;

                currentPageIndex = 0;

                try
                {

                    // getJSONObject and getInt throw when a key is missing, which jumps to the
                    // catch below. That skips the listener, the profile data handling and the ERP
                    // update check.
                    JSONObject pager = result.getJSONObject("pager");
                    totalNumberOfRows = pager.getInt("totalNumberOfRows");
                    totalNumberOfPages = pager.getInt("totalNumberOfPages");

                    // The listener runs before profile data is handled, so the settings from the
                    // background task are not yet applied when the caller reacts.
                    getAllTrendingWorksListener.onGetAllTrendingWorksSuccessful();

                    handleReceivedProfileData(result);

                    // Each successful fetch also triggers an ERP update check. A null update is
                    // ignored, and a non-null one is passed to the connectivity receiver with any
                    // exception printed.
                    ErpUpdatesManager.getInstance(applicationContext).getLatestErpUpdateFromServerIfRequired(false, new ErpUpdatesManager.GetLatestErpUpdateListener() {
                        @Override
                        public void onGetLatestErpUpdateSuccessful(ErpUpdate erpUpdate, JSONObject result) {


                            if (erpUpdate == null)
                            {
                                FbbUtils.log("onGetLatestErpUpdateSuccessful : erpUpdate is null so ignoring");
                                return;
                            }

                            try
                            {
                                ConnectivityChangedBroadcastReceiver.onNewErpUpdateReceived(applicationContext, erpUpdate, result);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onGetLatestErpUpdateError(String errorMessage) {
                            FbbUtils.log("onGetLatestErpUpdateError : "+errorMessage);
                        }
                    });

                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

            }

            // Failures only reach the listener; the stored filters and paging totals stay as they
            // were.
            @Override
            public void onApiRequestError(String errorMessage) {
                getAllTrendingWorksListener.onGetAllTrendingWorksError(errorMessage);
            }

            @Override
            public void onApiRequestAlways(String type) {

            }
        });
    }

    /**
     * Does nothing unless the response has a profileData key. The cache flag is set before the
     * task runs, so an exception inside the task still leaves the cache marked as available.
     */
    private void handleReceivedProfileData(JSONObject result) throws JSONException
    {
        if (result.has("profileData"))
        {
            log("profileData : \n\n"+result.getJSONObject("profileData")+" \n\n");
            FbbApplication.setAsLatestProfileDataCacheAvailable(applicationContext);
            // The constructor throws JSONException if profileData is not an object, and that
            // exception ends up in onApiRequestDone's catch.
            new HandleProfileDataAsyncTaskV2(this,result).executeOnPreferredExecutor();
        }
    }

    /**
     * A static nested class, so it keeps the manager only through its explicit field. Everything
     * it needs is captured at construction, before it moves to another thread.
     */
    private static class HandleProfileDataAsyncTaskV2 extends brinofen.stickermakerwhatsapp.boilerplate.utils.AsyncTaskV2<String, String, String> {

        JSONObject profileData;
        UserRegistrationManager userRegistrationManager;
        Context applicationContext;
        JSONObject result;
        TrendingWorksManager trendingWorksManager;

        public HandleProfileDataAsyncTaskV2(TrendingWorksManager trendingWorksManager, JSONObject result) throws JSONException
        {
            this.trendingWorksManager = trendingWorksManager;
            this.applicationContext = trendingWorksManager.applicationContext;
            this.userRegistrationManager = UserRegistrationManager.getInstance(applicationContext);

            this.result = result;
            // Extracted on the calling thread, so doInBackground works with an object it already
            // holds.
            this.profileData = result.getJSONObject("profileData");

        }

        /**
         * Each setting is applied only when its key is present, but one try block wraps them all.
         * For example, if lastGifFrameDelay is a non-numeric string, getInt throws and none of the
         * later keys are applied, latestAppVersionDetails included. Returns null in every case.
         */
        @Override
        protected String doInBackground(String... strings)
        {
            try
            {
                if (profileData!= null)
                {
                    log("profileData inside async task : ");

                    if (profileData.has("customJsonObjectAttributesToSet"))
                    {
                        StickerContentProvider.setCustomJsonObjectAttributesToSetJson(applicationContext, profileData.getJSONObject("customJsonObjectAttributesToSet"));
                    }

                    if (profileData.has("minSdkIntForLibWebPEncoding"))
                    {
                        // Because the key exists, the fallback 21 is used only when its value
                        // can't be read as an int.
                        ExportedEditorImage.setMinSdkIntForLibWebPEncoding(applicationContext, profileData.optInt("minSdkIntForLibWebPEncoding", 21));
                    }

                    if (profileData.has("addToWhatsAppButtonText"))
                    {
                        StickerPacksManager.setAddToWhatsAppButtonText(applicationContext, profileData.getString("addToWhatsAppButtonText"));
                    }

                    if (profileData.has("layerContainerPaddingPercentage"))
                    {
                        Editor.setLayerContainerPaddingPercentageToUse(applicationContext, (float) profileData.getDouble("layerContainerPaddingPercentage"));
                    }

                    if (profileData.has("requiredScalingFactor"))
                    {
                        Editor.setRequiredScalingFactor(applicationContext, (float) profileData.getDouble("requiredScalingFactor"));
                    }

                    if (profileData.has("requiredScalingFactorForGifCanvas"))
                    {
                        Editor.setRequiredScalingFactorForGifCanvas(applicationContext, (float) profileData.getDouble("requiredScalingFactorForGifCanvas"));
                    }

                    if (profileData.has("lastGifFrameDelay"))
                    {
                        Editor.setLastGifFrameDelay(applicationContext, profileData.getInt("lastGifFrameDelay"));

                    }

                    if (profileData.has("normalGifFrameDelay"))
                    {
                        Editor.setNormalGifFrameDelay(applicationContext, profileData.getInt("normalGifFrameDelay"));
                    }


                    if (profileData.has("threadIndexLimitForCachingBitmapInMemory"))
                    {
                        Editor.setThreadIndexLimitForCachingBitmapInMemory(applicationContext, profileData.getInt("threadIndexLimitForCachingBitmapInMemory"));

                    }


                    if (profileData.has("sleepTimeoutForMainWhileLoop_Gif"))
                    {
                        EditorAnimationPreset.setSleepTimeoutForMainWhileLoop_Gif(applicationContext, profileData.getInt("sleepTimeoutForMainWhileLoop_Gif"));
                    }

                    if (profileData.has("sleepTimeoutForMainWhileLoop_Mp4"))
                    {
                        EditorAnimationPreset.setSleepTimeoutForMainWhileLoop_Mp4(applicationContext, profileData.getInt("sleepTimeoutForMainWhileLoop_Mp4"));
                    }


                    if (profileData.has("isFacebookLoginDisabled"))
                    {
                        userRegistrationManager.setIsFacebookLoginDisabled(profileData.getBoolean("isFacebookLoginDisabled"));
                    }

                    if (profileData.has("isMemeImagesDisabled"))
                    {
                        Editor.setIsMemeImagesDisabled(applicationContext, profileData.getBoolean("isMemeImagesDisabled"));
                    }

                    if (profileData.has("isExportAsGifEnabled"))
                    {
                        Editor.setIsExportAsGifEnabled(applicationContext, profileData.getBoolean("isExportAsGifEnabled"));
                    }

                    if (profileData.has("isExportAsMp4Enabled"))
                    {
                        Editor.setIsExportAsMp4Enabled(applicationContext, profileData.getBoolean("isExportAsMp4Enabled"));
                    }

                    if (profileData.has("isAnimationRepeatCountEnabled"))
                    {
                        Editor.setAnimationRepeatCountEnabled(applicationContext, profileData.getBoolean("isAnimationRepeatCountEnabled"));
                    }

                    if (profileData.has("transliterationRequestUrl"))
                    {
                        LocaleTransliterator.setTransliterationRequestUrl(applicationContext, profileData.getString("transliterationRequestUrl"));
                    }

                    // Unlike most keys here, an explicit JSON null is skipped, so no value is
                    // saved for it.
                    if (profileData.has("visitWebsiteForRDWText") && !profileData.isNull("visitWebsiteForRDWText"))
                    {
                        FbbUtils.saveToSharedPreferences(applicationContext, "VISIT_WEBSITE_FOR_RDW_TEXT", profileData.getString("visitWebsiteForRDWText"));
                    }

                    // The key's presence alone resets the sync timeouts of five managers; its
                    // value is never read.
                    if (profileData.has("resetSyncDataFromServerTimeouts"))
                    {
                        TemplatesManager.getInstance(applicationContext).resetSyncDataTimeout();
                        ClipArtsManager.getInstance(applicationContext).resetSyncDataTimeout();
                        BackgroundFramesManager.getInstance(applicationContext).resetSyncDataTimeout();
                        ErpUpdatesManager.getInstance(applicationContext).resetSyncDataTimeout();
                        TaggedImagesManager.getInstance(applicationContext).resetSyncDataTimeout();
                    }

                    // The restore timestamp is read only inside this block, so it is ignored when
                    // isWatermarkRemoved is absent.
                    if (profileData.has("isWatermarkRemoved"))
                    {
                        userRegistrationManager.setIsWatermarkRemoved(profileData.getBoolean("isWatermarkRemoved"));

                        if (profileData.has("watermarkRestoreAtTimestampInUtc"))
                        {
                            userRegistrationManager.setWatermarkRestoreAtTimestampInUtc(profileData.getLong("watermarkRestoreAtTimestampInUtc"));
                        }
                    }

                    if (profileData.has("isInterstitialRemoved"))
                    {
                        userRegistrationManager.setIsInterstitialRemoved(profileData.getBoolean("isInterstitialRemoved"));
                        // Same pattern as the watermark: the restore time is only considered
                        // alongside the removal flag.
                        if (profileData.has("interstitialRestoreAtTimestampInUtc"))
                        {
                            userRegistrationManager.setInterstitialRestoreAtTimestampInUtc(profileData.getLong("interstitialRestoreAtTimestampInUtc"));
                        }
                    }


                    if (profileData.has("inAppBillingData"))
                    {
                        userRegistrationManager.setInAppBillingData(profileData.getJSONObject("inAppBillingData"));
                    }


                    if (profileData.has("useScalingInEditor"))
                    {
                        // optBoolean falls back to true when the value can't be read as a boolean.
                        ExportedEditorImagesManager.getInstance(applicationContext).setUseScalingIfRequired(profileData.optBoolean("useScalingInEditor", true));
                    }


                    if (profileData.has("shareMessageToAppend"))
                    {
                        SimpleShareMenuFactory.setShareMessageToAppend(applicationContext, profileData.getString("shareMessageToAppend"));
                    }

                    if (profileData.has("disableEndasysInAboutUs"))
                    {
                        FbbUtils.saveToSharedPreferences(applicationContext, "disableEndasysInAboutUs", profileData.optBoolean("disableEndasysInAboutUs", true));
                    }

                    if (profileData.has("primarySupportPhoneNumber"))
                    {
                        FbbUtils.setPrimarySupportPhoneNumber(applicationContext, profileData.optString("primarySupportPhoneNumber", ""));
                    }

                    if (profileData.has("secondarySupportPhoneNumber"))
                    {
                        FbbUtils.setSecondarySupportPhoneNumber(applicationContext, profileData.optString("secondarySupportPhoneNumber", ""));
                    }

                    // Can only mark the step as done. A false value from the server, or an
                    // already-done state, leaves the flag unchanged.
                    if (!userRegistrationManager.isConnectWithFacebookToRemoveWatermarkDone() && profileData.has("isConnectWithFacebookToRemoveWatermarkUsedAlready"))
                    {
                        if (profileData.getBoolean("isConnectWithFacebookToRemoveWatermarkUsedAlready"))
                        {
                            userRegistrationManager.setAsConnectWithFacebookToRemoveWatermarkDone(null);
                        }
                    }
                }

                // Read from the top-level result, not from profileData.
                if (result.has("taggedImagesToShowInShortcut"))
                {
                    FbbUtils.saveToSharedPreferences(applicationContext, "TAGGED_IMAGES_TO_SHOW_IN_SHORTCUT", result.getString("taggedImagesToShowInShortcut"));
                }


                // When the key is absent or null, the stored details are cleared. Each processed
                // response therefore overwrites any earlier update notice.
                if (result.has("latestAppVersionDetails") && !result.isNull("latestAppVersionDetails"))
                {
                    JSONObject latestAppVersionDetails = result.getJSONObject("latestAppVersionDetails");

                    log("New latestAppVersionDetails Available : "+latestAppVersionDetails);
                    FbbApplication.setNewUpdateAvailableForAppDetails(latestAppVersionDetails);
                }
                else
                {
                    log("App already using latest version");
                    FbbApplication.setNewUpdateAvailableForAppDetails(null);
                }



                log("profile data inside async task last line");
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }


            return null;
        }

        /**
         * Runs on AsyncTaskV2's PARALLEL executor.
         */
        @Override
        protected Executor getPreferredExecutor() {
            return EXECUTORS.PARALLEL;
        }

        /**
         * doInBackground catches its own exceptions, so cleanup is reached even after a failed
         * settings step, unless the task is cancelled.
         */
        @Override
        protected void onPostExecute(String s) {
            if (applicationContext != null)
            {
                ConnectivityChangedBroadcastReceiver.doCleanUpTasksIfNecessary(applicationContext);
            }
        }

        @Override
        public void cancelAsyncTask(boolean mayInterruptIfRunning) {

        }
    }




    /**
     * Static so the nested task can call it, and tagged with this class's simple name.
     */
    public static void log(String message)
    {
        FbbUtils.log(TrendingWorksManager.class.getSimpleName(), message);
    }

    public void logError(String message)
    {
        FbbUtils.logError(getClass().getSimpleName(), message);
    }

    public void logWarning(String message)
    {
        FbbUtils.logWarning(getClass().getSimpleName(), message);
    }

    public enum FilterDateRange
    {
        TODAY,
        WEEK,
        MONTH,
        ALL_TIME;

        /**
         * Matching ignores case, so "week" gives WEEK. An unknown string returns null, and a null
         * value throws from toUpperCase.
         */
        public static FilterDateRange from(String value)
        {
            switch (value.toUpperCase())
            {
                case "TODAY":
                    return TODAY;

                case "WEEK":
                    return WEEK;

                case "MONTH":
                    return MONTH;

                case "ALL_TIME":
                    return ALL_TIME;
            }

            return null;
        }

        /**
         * Constant names are already upper case, so the result equals name() and from(toString())
         * gives back the same constant.
         */
        public String toString() {
            return this.name().toUpperCase();
        }

        /**
         * Display labels for the UI; the empty string is returned only for a constant that has no
         * case here.
         */
        public String getFriendlyName() {
            switch (this) {
                case TODAY:
                    return "Today";

                case WEEK:
                    return "This Week";

                case MONTH:
                    return "This Month";

                case ALL_TIME:
                    return "All Time";

            }

            return "";
        }

    }

    public enum OrderByType
    {
        LATEST_FIRST,
        FAVORITES_FIRST;

        /**
         * Same contract as FilterDateRange.from: matching ignores case, and unknown input returns
         * null.
         */
        public static OrderByType from(String value)
        {
            switch (value.toUpperCase())
            {
                case "LATEST_FIRST":
                    return LATEST_FIRST;

                case "FAVORITES_FIRST":
                    return FAVORITES_FIRST;
            }

            return null;
        }


        /**
         * Gives the exact constant name that the payload's orderByType field carries.
         */
        public String toString() {
            return this.name().toUpperCase();
        }

        public String getFriendlyName() {
            switch (this) {
                case LATEST_FIRST:
                    return "Latest First";

                case FAVORITES_FIRST:
                    return "Favorites First";

            }

            return "";
        }

    }



    /**
     * The success callback carries no data; callers read the totals and filters from the manager
     * afterwards. The error callback receives the message passed to onApiRequestError.
     */
    public interface GetAllTrendingWorksListener
    {
        void onGetAllTrendingWorksSuccessful();
        void onGetAllTrendingWorksError(String errorMessage);
    }

}
