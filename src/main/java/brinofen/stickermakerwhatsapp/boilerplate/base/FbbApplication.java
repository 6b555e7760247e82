/*
 * Sets up process-wide state when the app starts and keeps it in static fields for the rest of the
 * app to read. onCreate stores the application context, prepares file paths, installs a crash
 * handler that records the failure and exits, posts any crash saved from an earlier launch,
 * derives version flags and a RAM-based performance tier, then starts user registration and
 * app-version sync. getDeviceScreenInfo and getSharedApplicationContext rely on onCreate having
 * stored the context first. The profile-cache and update-available values are statics set by
 * callers, with the profile sync time kept in shared preferences.
 */
package brinofen.stickermakerwhatsapp.boilerplate.base;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import brinofen.stickermakerwhatsapp.BuildConfig;
import brinofen.stickermakerwhatsapp.boilerplate.media.FileIconLoader;
import brinofen.stickermakerwhatsapp.boilerplate.utils.ExceptionManager;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbFileSystem;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;
import brinofen.stickermakerwhatsapp.boilerplate.utils.UserRegistrationManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

public class FbbApplication extends Application {
    /**
     * getBase64EncodedPublicKey picks between these two keys with isGlobalVersion.
     */
    private static final String GLOBAL_STICKER_MAKER_FOR_WA_BASE_64_ENCODED_PUBLIC_KEY = "YOUR_GLOBAL_BASE64_ENCODED_PUBLIC_KEY";
    private static final String MALAYALAM_STICKER_MAKER_FOR_WA_BASE_64_ENCODED_PUBLIC_KEY = "YOUR_MALAYALAM_BASE64_ENCODED_PUBLIC_KEY";

    private static final String APP_ID_FOR_GLOBAL = "Sticker_Maker_For_WhatsApp";
    private static final String APP_ID_FOR_MALAYALAM = "Malayalam_Sticker_Maker";
    public static boolean isAndroidNougat7_0OrGreater;
    public static boolean isAndroidJellyBean4_3OrGreater;
    public static boolean isAndroidLollipop5_0OrGreater;
    /**
     * Assigned only in initializeDeviceDetails, so it stays null until that runs, or if it throws
     * before the tier is chosen.
     */
    public static PhonePerformanceType currentPhonePerformanceType;
    public static boolean isMlTtFontsSupportedByDevice = true;

    /**
     * Total device memory in whole megabytes; the 512 default remains if initializeDeviceDetails
     * fails before assigning it.
     */
    public static int amountOfRam = 512;
    public static DisplayMetrics deviceScreenInfo;
    /**
     * Holds the server info object only while its hasVersionChanged flag is true; otherwise null.
     */
    static JSONObject newUpdateAvailableAppVersionDetails;
    static boolean isLatestProfileDataInCache;
    private static Context sharedApplicationContext;
    /**
     * Shared preferences key for the time of the last profile sync.
     */
    private static String LATEST_PROFILE_DATA_LAST_SYNCED_AT = "LATEST_PROFILE_DATA_LAST_SYNCED_AT";

    public static boolean isEnglishBasedVersionOnly() {
        return false;
    }

    public static boolean isRrmVersion() {
        return false;
    }

    /**
     * Any build whose application id is not the global one gets the Malayalam id.
     */
    public static String getAppId() {
        if (isGlobalVersion()) {
            return APP_ID_FOR_GLOBAL;
        }

        return APP_ID_FOR_MALAYALAM;
    }

    /**
     * Compares the build's application id case-insensitively, so every other build id counts as
     * non-global.
     */
    public static boolean isGlobalVersion() {
        return BuildConfig.APPLICATION_ID.equalsIgnoreCase("brinofen.stickermakerwhatsapp");
    }

    public static String getBase64EncodedPublicKey() {
        if (isGlobalVersion()) {
            return GLOBAL_STICKER_MAKER_FOR_WA_BASE_64_ENCODED_PUBLIC_KEY;
        }

        return MALAYALAM_STICKER_MAKER_FOR_WA_BASE_64_ENCODED_PUBLIC_KEY;
    }

    public static PhonePerformanceType getCurrentPhonePerformanceType() {
        return currentPhonePerformanceType;
    }

    public static Context getSharedApplicationContext() {
        return sharedApplicationContext;
    }

    /**
     * The tiers are actually assigned in initializeDeviceDetails, where NORMAL is reached only
     * below Lollipop with 760 MB or less.
     */
    public enum PhonePerformanceType {
        NORMAL, // ram 760mb or less before android lollipop.
        GOOD, // ram below 1300mb
        VERY_GOOD, // ram below 1800mb
        EXCELLENT, // ram below 2400mb
        DOUBLE_EXCELLENT, // ram 2400mb or more
    }

    /**
     * Caches display metrics on first use; when the cache is empty it reads
     * sharedApplicationContext, so it needs onCreate to have run first.
     */
    public static DisplayMetrics getDeviceScreenInfo() {
        if (deviceScreenInfo == null) {
            deviceScreenInfo = sharedApplicationContext.getResources().getDisplayMetrics();
        }
        return deviceScreenInfo;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Stored before anything else because the static getters and every step below read it.
        sharedApplicationContext = getApplicationContext();

        // The API requests below and the crash log file build their paths from these.
        FbbFileSystem.initializePathVariables(sharedApplicationContext);


        FbbUtils.log("============ " + FbbApplication.getAppId() + " Started ==== "
                + " (" + isRrmVersion() + ") "
                + " ============= ");

        // On any uncaught exception: log it, let ExceptionManager save its details, then write a
        // text log that uses the pretty-printed saved JSON when preferences hold one, or else the
        // thread's stack trace.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler(){

            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                try {
                    log("onUncaughtException in thread : \n" + ex + " \n\n :: \n\n" + ex.getMessage());

                    ExceptionManager.setLatestUnCaughtExceptionDetails(getApplicationContext(), ex, thread.getName() + Arrays.toString(thread.getStackTrace()));


                    String lastExceptionJsonStr = FbbUtils.getStringFromSharedPreferences(sharedApplicationContext, "LAST_EXCEPTION_SHARED_PREFS", null);

                    if (TextUtils.isEmpty(lastExceptionJsonStr)) {
                        FbbUtils.logToTextFile("MyApplication", "onUncaughtException :" + ex + " |\n\n\n| " + Arrays.toString(thread.getStackTrace()));
                    } else {

                        try {
                            // If the stored JSON cannot be parsed, no text log is written.
                            FbbUtils.logToTextFile("MyApplication", "onUncaughtException :" + ex + " |\n\n\n| " + new JSONObject(lastExceptionJsonStr).toString(4));
                        } catch (JSONException e) {

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Reached even when recording fails, so an uncaught exception always ends the
                // process.
                System.exit(0);

            }
        });

        /*
          For handling uncaught exceptions from previous launches.
         */
        try {
            // Runs after the handler is installed, so a crash here is recorded too; the try keeps
            // a failed post from stopping startup.
            ExceptionManager.postLastSavedExceptionToServerAndClear(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();

        }

        // A failure in device detection or icon loading is reported, and startup still goes on to
        // registration.
        try {
            initializeDeviceDetails();
            FileIconLoader.initialize(sharedApplicationContext);

        } catch (Exception e) {
            e.printStackTrace();
            ExceptionManager.processCaughtException(sharedApplicationContext, e, "At initialize fbb application");
        }


        // Both UserRegistrationManager callbacks below only log the outcome; nothing else in
        // startup reacts to them.
        UserRegistrationManager.getInstance(sharedApplicationContext).registerUserIfNotYetRegistered(new UserRegistrationManager.RegisterUserListener() {
            @Override
            public void onUserRegistrationSuccessful() {
                log("registerUserIfNotYetRegistered onUserRegistrationSuccessful");
            }

            @Override
            public void onUserRegistrationFailed(String message) {
                log("registerUserIfNotYetRegistered onUserRegistrationFailed : " + message);
            }
        });

        UserRegistrationManager.getInstance(sharedApplicationContext).checkAndSyncCurrentAppVersionWithServer(new UserRegistrationManager.UpdateUserRegistrationCurrentAppVersionListener() {
            @Override
            public void onUpdateUserRegistrationCurrentAppVersionSuccessful() {
                log("checkAndSyncCurrentAppVersionWithServer onUpdateUserRegistrationCurrentAppVersionSuccessful");
            }

            @Override
            public void onUpdateUserRegistrationCurrentAppVersionFailed(String message) {
                log("checkAndSyncCurrentAppVersionWithServer onUpdateUserRegistrationCurrentAppVersionFailed : " + message);

            }
        });

        initializeFacebookSdk();
    }

    private void initializeFacebookSdk() {
    }

    /**
     * Below Marshmallow, permissions are granted at install time, so this returns true; from
     * Marshmallow on, read and write external storage must both be granted.
     */
    public static boolean arePermissionsAlreadyGranted(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            log("permission no need to ask");
            return true;
        }

        int read_external_storage_permission = ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        int write_external_storage_permission = ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (read_external_storage_permission == PackageManager.PERMISSION_GRANTED && write_external_storage_permission == PackageManager.PERMISSION_GRANTED) {
            log("permission already greanted before");
            return true;
        }

        return false;
    }

    /**
     * Tier example: 1536 MB is under 1800 but at least 1300, so VERY_GOOD; 700 MB gives NORMAL on
     * API 19 but GOOD on API 21, because Lollipop or later skips NORMAL.
     */
    protected void initializeDeviceDetails() {
        try {

            isAndroidJellyBean4_3OrGreater = Build.VERSION.SDK_INT >= 18; // Jelly bean 4.3

            ActivityManager actManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            actManager.getMemoryInfo(memInfo);

            deviceScreenInfo = sharedApplicationContext.getResources().getDisplayMetrics();
            // totalMem is in bytes, and two integer divisions by 1024 give whole megabytes:
            // 3221225472 bytes becomes 3072, which is DOUBLE_EXCELLENT.
            amountOfRam = new Double(((memInfo.totalMem / 1024) / 1024)).intValue();

            isAndroidJellyBean4_3OrGreater = Build.VERSION.SDK_INT >= 18; // Jelly bean 4.3
            isAndroidLollipop5_0OrGreater = Build.VERSION.SDK_INT >= 21; // Lollipop 5.0
            isAndroidNougat7_0OrGreater = Build.VERSION.SDK_INT >= 24; // Nougat 7.0

            /*
             Obtaining current phone performance range.
             */
            if (amountOfRam >= 2400) {

                currentPhonePerformanceType = PhonePerformanceType.DOUBLE_EXCELLENT;

            } else if (amountOfRam >= 1800) {

                currentPhonePerformanceType = PhonePerformanceType.EXCELLENT;

            } else if (amountOfRam >= 1300) {

                currentPhonePerformanceType = PhonePerformanceType.VERY_GOOD;

            } else if (isAndroidLollipop5_0OrGreater || amountOfRam > 760) {

                currentPhonePerformanceType = PhonePerformanceType.GOOD;

            } else {

                currentPhonePerformanceType = PhonePerformanceType.NORMAL;
            }


            // The font flag is true from API 19 upward and false below it.
            if (Build.VERSION.SDK_INT >= 19) {
                isMlTtFontsSupportedByDevice = true;
            } else {
                isMlTtFontsSupportedByDevice = false;
            }
        } catch (Exception e){
            ExceptionManager.processCaughtException(sharedApplicationContext, e,"In app oncreate initi dev details");
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    public static void log(String text) {
        FbbUtils.log(FbbApplication.class.getSimpleName(), text);
    }

    public static boolean isLatestProfileDataInCache() {
        return isLatestProfileDataInCache;

    }

    /**
     * Marks the cache as valid in memory and stores the current time, which
     * getLatestProfileDataLastSyncedAt later returns.
     */
    public static void setAsLatestProfileDataCacheAvailable(Context context){
        isLatestProfileDataInCache = true;
        FbbUtils.saveToSharedPreferences(context, LATEST_PROFILE_DATA_LAST_SYNCED_AT, FbbUtils.getCurrentTimestamp());

    }

    /**
     * Writes 0, the same value getLatestProfileDataLastSyncedAt returns when no time was ever
     * stored.
     */
    public static void resetSyncLatestProfileDataTimeout(Context context){
        FbbUtils.saveToSharedPreferences(context, LATEST_PROFILE_DATA_LAST_SYNCED_AT, 0L);
    }

    public static long getLatestProfileDataLastSyncedAt(Context context) {
        return FbbUtils.getLongFromSharedPreferences(context, LATEST_PROFILE_DATA_LAST_SYNCED_AT, 0L);

    }

    /**
     * Clears only the in-memory flag; the stored sync time is left as it was.
     */
    public static void setAsLatestProfileDataCacheExpired() {

        isLatestProfileDataInCache = false;
    }

    /**
     * A null object, a missing key or a false flag clears the stored details; if hasVersionChanged
     * is not a boolean, getBoolean throws and the previous value is kept.
     */
    public static void setNewUpdateAvailableForAppDetails(JSONObject infoObj) {

        try {
            if (infoObj != null && infoObj.has("hasVersionChanged") && infoObj.getBoolean("hasVersionChanged")){
                newUpdateAvailableAppVersionDetails = infoObj;
            } else
            {
                newUpdateAvailableAppVersionDetails = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static JSONObject getNewUpdateAvailableForAppDetails() {
        return newUpdateAvailableAppVersionDetails;
    }
}
