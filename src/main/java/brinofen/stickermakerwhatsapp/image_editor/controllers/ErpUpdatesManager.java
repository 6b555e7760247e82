/*
 * Tracks one current "ERP update" and one pinned update, using shared preferences and a single
 * shared instance. Preferences hold the accepted version, the JSON of the current and pinned
 * updates, and timestamps. These timestamps limit server checks to one every 6 hours and trimming
 * of an image directory to one every 12 hours. Server requests go through FbbApi and send the
 * device id plus either the stored version or a timing method. Replies are parsed by fromApiResult
 * and passed to a listener. Callers then offer updates to setCurrentErpUpdate, which stores one
 * only if its version is strictly newer and its max date has not passed. The current update is
 * also kept in memory after the first read.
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
import brinofen.stickermakerwhatsapp.models.ErpUpdate;

import java.io.File;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

//===============================================================================================
// Singleton Object Creation , Initialisation
//===============================================================================================
public class ErpUpdatesManager implements FbbLogger
{
    /**
     * Created by the first getInstance call, and later contexts are ignored.
     */
    public static ErpUpdatesManager sharedInstance = null;
    public Context applicationContext;
    /**
     * In-memory copy of the stored current update. It is filled by getCurrentErpUpdate on first
     * read or by a successful setCurrentErpUpdate.
     */
    ErpUpdate currentErpUpdate = null;

    //===============================================================================================
    // Private Constructor
    private ErpUpdatesManager(Context context)
    {
        if (context instanceof Activity)
        {
            applicationContext = ((Activity) context).getApplicationContext();
        }
        else
        {
            applicationContext = context;
        }
    }

    public static ErpUpdatesManager getInstance(Context context)
    {
        if (sharedInstance != null)
        {
            return sharedInstance;
        }
        sharedInstance = new ErpUpdatesManager(context);
        return sharedInstance;
    }

    //===============================================================================================
    // Synchronisation to handle versions
    //===============================================================================================
    public boolean isDiskCacheTrimmingCheckedAlready()
    {
        boolean areImagesAlreadyTrimmed;
        // A value of 0 means no trim has been recorded, so trimming is due.
        long lastTrimmedTime = FbbUtils.getLongFromSharedPreferences(applicationContext, Constants.ERP_UPDATE_THUMBNAILS_DISK_CACHE_LAST_REMOVED_AT, 0L);
        if (lastTrimmedTime == 0)
        {
            areImagesAlreadyTrimmed = false;
        }
        else
        {
            long currentTime = new Date().getTime();
            // For example, a trim recorded 13 hours ago is more than 12 hours old, so this returns
            // false and trimming runs again.
            if (currentTime - lastTrimmedTime > Constants.ERP_UPDATE_THUMBNAILS_DISK_CACHE_CHECK_DURATION)
            {
                areImagesAlreadyTrimmed = false;
            }
            else
            {
                areImagesAlreadyTrimmed = true;
            }
        }
        return areImagesAlreadyTrimmed;
    }

    public void removePreviousDaysImagesFromDiskCacheIfRequired()
    {
        // Any exception thrown inside is swallowed. The timestamp at the end is then not saved, so
        // the next call tries again.
        try
        {
            if (isDiskCacheTrimmingCheckedAlready())
            {
                log("isDiskCacheTrimmingCheckedAlready: Checked already true");
            }
            else
            {
                long currentTimeInMillis = new Date().getTime();
                // This is the cutoff time: files last modified more than 12 hours before now are
                // deleted.
                long occasionalDiskCacheTrimmingIntervalMillis = currentTimeInMillis - Constants.ERP_UPDATE_THUMBNAILS_DISK_CACHE_CHECK_DURATION; // At least 12 hours ago.
                File erpUpdatesDirectory = FbbFileSystem.getErpUpdatesDirectory();
                File[] filesInErpUpdatesDirectory = erpUpdatesDirectory.listFiles();
                // Trimming only happens when the directory holds more than 10 entries. With 10 or
                // fewer, nothing is deleted, but the timestamp below is still saved.
                if (filesInErpUpdatesDirectory != null && filesInErpUpdatesDirectory.length > 10)
                {
                    for (File file : filesInErpUpdatesDirectory)
                    {
                        if (file.lastModified() < occasionalDiskCacheTrimmingIntervalMillis)
                        {
                            log("This file should be deleted : " + file.getName() + " : " + file.lastModified());
                            file.delete();
                        }
                    }
                }
                // The time is saved whether or not anything was deleted, which starts a new
                // 12-hour wait.
                FbbUtils.saveToSharedPreferences(applicationContext, Constants.ERP_UPDATE_THUMBNAILS_DISK_CACHE_LAST_REMOVED_AT, new Date().getTime());
            }
        }
        catch (Exception ignored)
        {

        }
    }

    public void setCurrentErpUpdateVersion(long version)
    {
        // setCurrentErpUpdateVersion, saveLatestVersionToSharedPrefs, getCurrentVersion and
        // getCurrentErpUpdateVersion all share this one key.
        FbbUtils.saveToSharedPreferences(applicationContext, Constants.ERP_UPDATES_VERSION_SHARED_PREFS_KEY, version);
    }

    public long getCurrentVersion()
    {
        // Reads the same key as getCurrentErpUpdateVersion. The two results differ only when
        // nothing has been saved: this returns 1000000, and the other returns 1.
        return FbbUtils.getLongFromSharedPreferences(applicationContext, Constants.ERP_UPDATES_VERSION_SHARED_PREFS_KEY, 1000000L);
    }

    public long getCurrentErpUpdateVersion()
    {
        // The default of 1 means that, before any save, setCurrentErpUpdate accepts only versions
        // of 2 or more.
        return FbbUtils.getLongFromSharedPreferences(applicationContext, Constants.ERP_UPDATES_VERSION_SHARED_PREFS_KEY, 1L);
    }

    //===============================================================================================
    // Saving ErpUpates in shared prefs
    //===============================================================================================
    public void saveLatestVersionToSharedPrefs(long version)
    {
        FbbUtils.saveToSharedPreferences( applicationContext, Constants.ERP_UPDATES_VERSION_SHARED_PREFS_KEY, version );
    }

    public void removeCurrentPinnedErpUpdate()
    {
        FbbUtils.removeFromSharedPreferences(applicationContext, Constants.LATEST_PINNED_ERP_UPDATE_DATA_SHARED_PREFS_KEY);
    }

    public ErpUpdate getCurrentPinnedErpUpdate()
    {
        ErpUpdate erpUpdate = null;
        String latestErpUpdateJsonString = FbbUtils.getStringFromSharedPreferences(applicationContext, Constants.LATEST_PINNED_ERP_UPDATE_DATA_SHARED_PREFS_KEY, null);
        // An absent or empty string gives null. Unparsable JSON is printed and also gives null.
        if (!TextUtils.isEmpty(latestErpUpdateJsonString))
        {
            try
            {
                erpUpdate = ErpUpdate.from(new JSONObject(latestErpUpdateJsonString));
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return erpUpdate;
    }

    public boolean setCurrentPinnedErpUpdate(ErpUpdate erpUpdate , JSONObject erpUpdateDataJsonObject)
    {
        // Stores the JSON text, which getCurrentPinnedErpUpdate parses back into an ErpUpdate.
        FbbUtils.saveToSharedPreferences(applicationContext, Constants.LATEST_PINNED_ERP_UPDATE_DATA_SHARED_PREFS_KEY, erpUpdateDataJsonObject.toString());
        return true;
    }

    public ErpUpdate getCurrentErpUpdate()
    {
        // The value is cached after the first successful parse. If nothing is stored or the parse
        // fails, this returns null and tries the preferences again on the next call.
        if (currentErpUpdate == null)
        {
            String latestErpUpdateJsonString = FbbUtils.getStringFromSharedPreferences(applicationContext, Constants.LATEST_ERP_UPDATE_DATA_SHARED_PREFS_KEY, null);
            if (latestErpUpdateJsonString != null)
            {
                try
                {
                    currentErpUpdate = ErpUpdate.from(new JSONObject(latestErpUpdateJsonString));
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return currentErpUpdate;
    }

    public boolean setCurrentErpUpdate(long version, ErpUpdate erpUpdate, JSONObject erpUpdateDataJsonObject)
    {
        // Only a strictly newer version passes. With 41 stored, version 41 is rejected and 42 is
        // accepted.
        long currentErpUpdateVersion = getCurrentErpUpdateVersion();
        if (currentErpUpdateVersion >= version)
        {
            log("Ignoring Erp Update due to version getCurrentErpUpdateVersion : " + getCurrentErpUpdateVersion() + " | latestVersion : " + version);
            return false;
        }

        long currentDeviceTime = System.currentTimeMillis();
        long maxDeviceTime = erpUpdate.getMaxDateInUtcMilliseconds();

        log(" time diff : " + "currentDeviceTime - " + currentDeviceTime + " , " + "maxDeviceTime - " + maxDeviceTime);

        // An update whose max date in UTC milliseconds has already passed is dropped, even if its
        // version is newer.
        if (currentDeviceTime > maxDeviceTime){
            log("Ignoring erp update since it's old");
            return false;
        }

        // A rejection above leaves the JSON, the version and the memory copy untouched. Acceptance
        // updates all three, in this order.
        FbbUtils.saveToSharedPreferences(applicationContext, Constants.LATEST_ERP_UPDATE_DATA_SHARED_PREFS_KEY, erpUpdateDataJsonObject.toString());
        setCurrentErpUpdateVersion(version);
        this.currentErpUpdate = erpUpdate;
        return true;
    }

    /**
     * The version of an update is its id, as the receivers compare getCurrentErpUpdateVersion()
     * with erpUpdate.getId() and store getId() - 1 while a deferred sync runs.
     */
    public boolean setCurrentErpUpdate(ErpUpdate erpUpdate, JSONObject erpUpdateDataJsonObject)
    {
        return setCurrentErpUpdate(erpUpdate.getId(), erpUpdate, erpUpdateDataJsonObject);
    }

    //===============================================================================================
    // Fetching from server
    //===============================================================================================

    /**
     * Asks the server for the latest update at most once per LATEST_ERP_UPDATE_CHECK_DURATION
     * unless forced. Within that window the listener gets a null update, which callers treat as
     * "nothing new".
     */
    public void getLatestErpUpdateFromServerIfRequired(boolean forceReloadDataIfAlreadyCheckedTime, final GetLatestErpUpdateListener listener)
    {
        if (!forceReloadDataIfAlreadyCheckedTime && isLatestErpUpdateCheckedAlready())
        {
            log("getLatestErpUpdateFromServerIfRequired: Checked already true");
            // Within the window, the listener is called with (null, null) before this method
            // returns, on the caller's thread.
            listener.onGetLatestErpUpdateSuccessful(null, null);
            return;
        }
        FbbApi.executeApiRequest(new FbbApi.SimpleApiRequestExpectingObjectListener() {
            @Override
            public void onApiRequestDone(JSONObject result)
            {
                try
                {
                    ErpUpdate erpUpdate = fromApiResult(result);
                    // The check time is saved only after parsing succeeds, including when the
                    // reply holds no update. A parse error or API error leaves it unsaved, so the
                    // next unforced call asks the server again.
                    FbbUtils.saveToSharedPreferences(applicationContext, Constants.LATEST_ERP_UPDATE_LAST_CHECKED_AT, new Date().getTime());
                    listener.onGetLatestErpUpdateSuccessful(erpUpdate, result);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    listener.onGetLatestErpUpdateError(e.toString());
                }
            }

            @Override
            public void onApiRequestError(String errorMessage)
            {
                listener.onGetLatestErpUpdateError(errorMessage);
            }

            @Override
            public void onApiRequestAlways(String strResponse)
            {
                log("getLatestErpUpdate onApiRequestAlways : " + strResponse);
            }

            @Override
            public JSONObject getApiRequestPayloadConfig() throws JSONException
            {
                JSONObject payload = new JSONObject();
                payload.put("deviceUniqueId", UserRegistrationManager.getInstance(applicationContext).getDeviceUniqueId());
                // Sends the stored version, so the server can compare it with its latest one.
                payload.put("currentVersion", getCurrentErpUpdateVersion());
                return payload;
            }

            @Override
            public FbbApi.ApiEndpoints getApiRequestEndPoint()
            {
                return FbbApi.ApiEndpoints.GET_LATEST_ERP_UPDATE;
            }
        });
    }

    /**
     * Fetches the update for a daily notification slot. No time gate applies, since the alarm
     * itself sets the pace. A reply without an update is reported as an error.
     */
    public void getLatestDailyErpUpdateFromServer(final ErpUpdate.TimingMethod timingMethod, final GetLatestDailyErpUpdateListener listener)
    {
        FbbApi.executeApiRequest(new FbbApi.SimpleApiRequestExpectingObjectListener() {
            @Override
            public void onApiRequestDone(JSONObject result)
            {
                try
                {
                    ErpUpdate erpUpdate = fromApiResult(result);
                    if (erpUpdate == null)
                    {
                        listener.onGetLatestDailyErpUpdateError("No daily update for " + timingMethod);
                    }
                    else
                    {
                        listener.onGetLatestDailyErpUpdateSuccessful(erpUpdate, result);
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    listener.onGetLatestDailyErpUpdateError(e.toString());
                }
            }

            @Override
            public void onApiRequestError(String errorMessage)
            {
                listener.onGetLatestDailyErpUpdateError(errorMessage);
            }

            @Override
            public void onApiRequestAlways(String strResponse)
            {
                log("getLatestDailyErpUpdate onApiRequestAlways : " + strResponse);
            }

            @Override
            public JSONObject getApiRequestPayloadConfig() throws JSONException
            {
                JSONObject payload = new JSONObject();
                payload.put("deviceUniqueId", UserRegistrationManager.getInstance(applicationContext).getDeviceUniqueId());
                // The enum's toString form is sent as the timing method.
                payload.put("timingMethod", timingMethod.toString());
                return payload;
            }

            @Override
            public FbbApi.ApiEndpoints getApiRequestEndPoint()
            {
                return FbbApi.ApiEndpoints.GET_LATEST_ERP_UPDATE_FOR_DAILY_NOTIFICATION;
            }
        });
    }

    /**
     * The api result is the update object itself, the same JSON that is stored and parsed back by
     * getCurrentErpUpdate. A missing or empty result means there is no update.
     */
    private static ErpUpdate fromApiResult(JSONObject result) throws JSONException
    {
        // A null result or a result without "id", such as {}, gives null instead of a parse
        // attempt.
        if (result == null || !result.has("id"))
        {
            return null;
        }
        return ErpUpdate.from(result);
    }

    public boolean isLatestErpUpdateCheckedAlready()
    {
        long checkedAtInMills = FbbUtils.getLongFromSharedPreferences(applicationContext, Constants.LATEST_ERP_UPDATE_LAST_CHECKED_AT, 0L);
        if (checkedAtInMills == 0)
        {
            return false;
        }
        // A check made exactly 6 hours ago still counts as recent, because the comparison is <=.
        return new Date().getTime() - checkedAtInMills <= Constants.LATEST_ERP_UPDATE_CHECK_DURATION;
    }

    public void resetSyncDataTimeout()
    {
        // With the timestamp gone, the next non-forced check goes to the server.
        FbbUtils.removeFromSharedPreferences(applicationContext, Constants.LATEST_ERP_UPDATE_LAST_CHECKED_AT);
    }

    /**
     * On success the update can be null: either within the check window, or when the reply held no
     * "id".
     */
    public interface GetLatestErpUpdateListener
    {
        void onGetLatestErpUpdateSuccessful(ErpUpdate erpUpdate, JSONObject result);
        void onGetLatestErpUpdateError(String errorMessage);
    }

    public interface GetLatestDailyErpUpdateListener
    {
        void onGetLatestDailyErpUpdateSuccessful(ErpUpdate erpUpdate, JSONObject result);
        void onGetLatestDailyErpUpdateError(String errorMessage);
    }

    //===============================================================================================
    // Logging related
    //===============================================================================================

    @Override
    public void log(String logMessage)
    {
        // The tag is the runtime class's simple name.
        FbbUtils.log(this.getClass().getSimpleName(), logMessage);
    }

    @Override
    public void logError(String errorLogMessage)
    {
        FbbUtils.logError(this.getClass().getSimpleName(), errorLogMessage);
    }

    @Override
    public void logWarning(String warningLogMessage)
    {
        FbbUtils.logWarning(this.getClass().getSimpleName(), warningLogMessage);
    }

    //===============================================================================================
    // Constant association
    //===============================================================================================
    private static class Constants{
        private static final String ERP_UPDATES_VERSION_SHARED_PREFS_KEY = "ERP_UPDATES_VERSION_SHARED_PREFS_KEY";
        private static final String LATEST_ERP_UPDATE_DATA_SHARED_PREFS_KEY = "LATEST_ERP_UPDATE_DATA_SHARED_PREFS_KEY";
        private static final String LATEST_PINNED_ERP_UPDATE_DATA_SHARED_PREFS_KEY = "LATEST_PINNED_ERP_UPDATE_DATA_SHARED_PREFS_KEY";
        public static final String ERP_UPDATE_THUMBNAILS_DISK_CACHE_LAST_REMOVED_AT = "ERP_UPDATE_THUMBNAILS_DISK_CACHE_LAST_REMOVED_AT";
        /**
         * 12 * 1000 * 60 * 60 = 43,200,000 ms. This fits in int arithmetic before being widened to
         * long; the 6-hour value below is 21,600,000 ms.
         */
        public static final long ERP_UPDATE_THUMBNAILS_DISK_CACHE_CHECK_DURATION = 12 * 1000 * 60 * 60; // 12 Hours
        /**
         * Preferences key for the time of the last successful server check, removed by
         * resetSyncDataTimeout.
         */
        public static final String LATEST_ERP_UPDATE_LAST_CHECKED_AT = "LATEST_ERP_UPDATE_LAST_CHECKED_AT";
        public static final long LATEST_ERP_UPDATE_CHECK_DURATION = 6 * 1000 * 60 * 60; // 6 Hours
    }

}
