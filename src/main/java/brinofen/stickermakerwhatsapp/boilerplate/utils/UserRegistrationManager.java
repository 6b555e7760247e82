/*
 * Keeps this device's server registration and a set of account and purchase flags in shared
 * preferences through FbbUtils, and sends registration and app-version requests through FbbApi.
 * registerUserIfNotYetRegistered or registerUser posts device details, and
 * saveUserDetailsToSharedPrefs stores the response: row id, secret, unique id, the full details
 * and the installed version name. Later, checkAndSyncCurrentAppVersionWithServer compares the
 * installed version name with the stored one and calls updateUserRegistrationCurrentAppVersion
 * when they differ. All state sits under keys from Constants and is reached through the context
 * held by the shared instance from getInstance.
 */
package brinofen.stickermakerwhatsapp.boilerplate.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class UserRegistrationManager {

    public static final String CURRENT_CONSUME_ITEM_TO_PROCESS = "CURRENT_CONSUME_ITEM_TO_PROCESS";

    public static final String IS_FACEBOOK_LOGIN_DISABLED_STR = "IS_FACEBOOK_LOGIN_DISABLED_STR";

    Context applicationContext;

    private static UserRegistrationManager sharedInstance;

    public UserRegistrationManager(Context applicationContext) {
        // An Activity is swapped for its application context so the long-lived shared instance
        // keeps no Activity alive; any other context is stored as given.
        if(applicationContext instanceof Activity) {
            this.applicationContext = ((Activity)applicationContext).getApplicationContext();
        } else {
            this.applicationContext = applicationContext;
        }
    }

    /**
     * Only the first call's context is used; later calls return that same instance whatever
     * context they pass.
     */
    public static UserRegistrationManager getInstance(Context applicationContext) {
        if(sharedInstance == null) {
            sharedInstance = new UserRegistrationManager(applicationContext);
        }
        return sharedInstance;
    }

    /**
     * Read from the system secure settings and sent as "androidId" in the registration payload.
     */
    public String getAndroidId() {
        return Settings.Secure.getString(applicationContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public int getDeviceAndroidVersion() {
        return android.os.Build.VERSION.SDK_INT;
    }

    public String getDeviceModelNo() {
        return android.os.Build.MODEL;
    }

    public String getDeviceBrand() {
        return android.os.Build.BRAND;
    }

    /**
     * Null until a registration response has been saved; getDeviceUniqueId behaves the same, and
     * getUserId returns -1 instead.
     */
    public String getDeviceSecret() {
        return FbbUtils.getStringFromSharedPreferences(applicationContext, Constants.DEVICE_SECRET, null);
    }

    public String getDeviceUniqueId() {
        return FbbUtils.getStringFromSharedPreferences(applicationContext, Constants.DEVICE_UNIQUE_ID, null);
    }

    public long getUserId() {
        return FbbUtils.getLongFromSharedPreferences(applicationContext, Constants.USER_ROW_ID, -1);
    }

    /**
     * Registration is judged by the full details entry, which saveUserDetailsToSharedPrefs writes
     * only after the row id, secret and unique id have been read.
     */
    public boolean isUserRegistered() {
        return FbbUtils.getStringFromSharedPreferences(applicationContext, Constants.USER_REGISTRATION_DETAILS, null) != null;
    }

    public void setIsWatermarkRemoved(boolean isWatermarkRemoved) {
        FbbUtils.saveToSharedPreferences(applicationContext, Constants.IS_WATERMARK_REMOVED_FOR_DEVICE, isWatermarkRemoved);
    }

    /**
     * Returns 0 when no timestamp has been stored.
     */
    public long getWatermarkRestoreAtTimestampInUtc() {
        return FbbUtils.getLongFromSharedPreferences(applicationContext, Constants.WATERMARK_RESTORE_AT_TIMESTAMP_IN_UTC, 0);
    }

    public void setWatermarkRestoreAtTimestampInUtc(long watermarkRestoreAtTimestampInUtc) {
        FbbUtils.saveToSharedPreferences(applicationContext, Constants.WATERMARK_RESTORE_AT_TIMESTAMP_IN_UTC, watermarkRestoreAtTimestampInUtc);
    }

    public boolean isInterstitialRemoved() {
        return FbbUtils.getBooleanFromSharedPreferences(applicationContext, Constants.IS_INTERSTITIAL_REMOVED_FOR_DEVICE, false);
    }

    public void setInterstitialRestoreAtTimestampInUtc(long interstitialRestoreAtTimestampInUtc) {
        FbbUtils.saveToSharedPreferences(applicationContext, Constants.INTERSTITIAL_RESTORE_AT_TIMESTAMP_IN_UTC, interstitialRestoreAtTimestampInUtc);
    }

    public void setIsInterstitialRemoved(boolean isInterstitialRemoved) {
        FbbUtils.saveToSharedPreferences(applicationContext, Constants.IS_INTERSTITIAL_REMOVED_FOR_DEVICE, isInterstitialRemoved);
    }

    public boolean isConnectWithFacebookToRemoveWatermarkDone() {
        return FbbUtils.getBooleanFromSharedPreferences(applicationContext, Constants.IS_CONNECT_WITH_FACEBOOK_TO_REMOVE_WATERMARK_DONE, false);
    }

    /**
     * The flag becomes true even when the details are null, and then isConnectedWithFacebook and
     * getFacebookUserId still find no stored details.
     */
    public void setAsConnectWithFacebookToRemoveWatermarkDone(JSONObject facebookUserDetails) {
        FbbUtils.saveToSharedPreferences(applicationContext, Constants.IS_CONNECT_WITH_FACEBOOK_TO_REMOVE_WATERMARK_DONE, true);
        if(facebookUserDetails != null) {
            FbbUtils.saveToSharedPreferences(applicationContext, Constants.FACEBOOK_USER_DETAILS, facebookUserDetails.toString());
        }
    }

    public boolean isConnectedWithFacebook() {
        // Depends only on stored details being non-empty, not on the flag set by
        // setAsConnectWithFacebookToRemoveWatermarkDone.
        return !TextUtils.isEmpty(FbbUtils.getStringFromSharedPreferences(applicationContext, Constants.FACEBOOK_USER_DETAILS, null));
    }

    public String getFacebookUserId() {
        String facebookUserDetails = FbbUtils.getStringFromSharedPreferences(applicationContext, Constants.FACEBOOK_USER_DETAILS, null);
        if(!TextUtils.isEmpty(facebookUserDetails)) {
            try {
                // Returns null when the stored JSON has no "id" key; unparsable JSON falls through
                // to the final null.
                return new JSONObject(facebookUserDetails).optString("id", null);
            } catch (JSONException e) {
                // Ignore
            }
        }

        return null;
    }

    /**
     * Defaults to enabled, returning true when no billing data is stored, when it cannot be
     * parsed, or when the key is absent.
     */
    public boolean isGoogleInAppPurchasesEnabled() {
        JSONObject inAppBillingData = getInAppBillingData();
        if(inAppBillingData == null) return true;

        return inAppBillingData.optBoolean("isGoogleInAppPurchasesEnabled", true);
    }

    /**
     * Unlike the Google flag, this defaults to disabled in each of those cases.
     */
    public boolean isWebsitePurchasesEnabled() {
        JSONObject inAppBillingData = getInAppBillingData();
        if(inAppBillingData == null) return false;

        return inAppBillingData.optBoolean("isWebsitePurchasesEnabled", false);
    }

    public JSONObject getInAppBillingData() {
        String inAppBillingDataStr = FbbUtils.getStringFromSharedPreferences(applicationContext, Constants.IN_APP_BILLING_DATA, null);
        // A stored string that is not valid JSON is printed and then treated like no data.
        if(inAppBillingDataStr != null) {
            try {
                return new JSONObject(inAppBillingDataStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public void setInAppBillingData(JSONObject inAppBillingData) {
        // Stores the object's text form, which getInAppBillingData parses back; the argument must
        // not be null.
        FbbUtils.saveToSharedPreferences(applicationContext, Constants.IN_APP_BILLING_DATA, inAppBillingData.toString());
    }

    /**
     * Returns true when a request was started and false when already registered, in which case the
     * listener is never called.
     */
    public boolean registerUserIfNotYetRegistered(RegisterUserListener registerUserListener) {
        if(isUserRegistered()) return false;

        registerUser(registerUserListener);
        return true;
    }

    /**
     * Runs through FbbApi and returns its task. The listener hears success only after the response
     * is stored, and failure on a request error or on a response without rowId, secret or
     * uniqueId.
     */
    public FbbApi.ExecuteApiRequestAsyncTask registerUser(final RegisterUserListener registerUserListener) {
        return FbbApi.executeApiRequest(new FbbApi.SimpleApiRequestExpectingObjectListener() {
            @Override
            public void onApiRequestDone(JSONObject jsonObject) {
                log("registerUser onApiRequestDone : " + jsonObject);
                try {
                    saveUserDetailsToSharedPrefs(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                    registerUserListener.onUserRegistrationFailed(e.toString());
                    // Returning here stops a failed parse from also reporting success.
                    return;
                }
                registerUserListener.onUserRegistrationSuccessful();
            }

            @Override
            public void onApiRequestError(String exceptionStr) {
                log("registerUser onApiRequestError : " + exceptionStr);
                registerUserListener.onUserRegistrationFailed(exceptionStr);
            }

            @Override
            public void onApiRequestAlways(String msgResId) {
                log("registerUser onApiRequestAlways ");
            }

            @Override
            public FbbApi.ApiEndpoints getApiRequestEndPoint() {
                return FbbApi.ApiEndpoints.REGISTER_DEVICE;
            }

            @Override
            public JSONObject getApiRequestPayloadConfig() throws JSONException {
                JSONObject jsonObject = new JSONObject();

                jsonObject.put("androidVersionNo", getDeviceAndroidVersion());
                jsonObject.put("brandName", getDeviceBrand());
                jsonObject.put("androidId", getAndroidId());
                jsonObject.put("modelNo", getDeviceModelNo());

                try {
                    // At registration the install version and current version are both sent as the
                    // installed version name. If the package lookup or the network type call
                    // throws, keys already put stay and the request goes ahead without the rest.
                    PackageInfo pInfo = applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0);
                    String versionName = pInfo.versionName;
                    jsonObject.put("appVersionDuringInstall", versionName);
                    jsonObject.put("currentAppVersion", versionName);
                    jsonObject.put("networkType", BasicNetworkType.getCurrentNetworkType(applicationContext).toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                log("Sending config : " + jsonObject.toString());

                return jsonObject;
            }
        });
    }

    private void saveUserDetailsToSharedPrefs(JSONObject userRegistrationDetails) throws JSONException {
        // All three values are read before anything is saved, so a missing key throws with the
        // preferences left unchanged.
        long userRowId = userRegistrationDetails.getLong("rowId");
        String deviceSecret = userRegistrationDetails.getString("secret");
        String deviceUniqueId = userRegistrationDetails.getString("uniqueId");

        FbbUtils.saveToSharedPreferences(applicationContext, Constants.USER_ROW_ID, userRowId);
        FbbUtils.saveToSharedPreferences(applicationContext, Constants.DEVICE_SECRET, deviceSecret);
        FbbUtils.saveToSharedPreferences(applicationContext, Constants.DEVICE_UNIQUE_ID, deviceUniqueId);

        // Written after the three fields; its presence is what isUserRegistered checks.
        FbbUtils.saveToSharedPreferences(applicationContext, Constants.USER_REGISTRATION_DETAILS, userRegistrationDetails.toString());

        // SYNCED_CURRENT_APP_VERSION
        try {
            // Recording the version here keeps checkAndSyncCurrentAppVersionWithServer from
            // sending an update until the installed version changes.
            PackageInfo pInfo = applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0);
            String versionName = pInfo.versionName;
            FbbUtils.saveToSharedPreferences(applicationContext, Constants.SYNCED_CURRENT_APP_VERSION, versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends an update only for a registered device whose installed version name differs, ignoring
     * case, from the last synced one, which is "1.0" when none is stored; stored "2.1" with
     * installed "2.2" triggers a request. The listener is not called when nothing is sent, and any
     * exception here is only printed.
     */
    public void checkAndSyncCurrentAppVersionWithServer(UpdateUserRegistrationCurrentAppVersionListener updateUserRegistrationCurrentAppVersionListener) {
        try {
            if(isUserRegistered()) {
                String currentAppVersion = applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0).versionName;
                String lastSyncedVersion = FbbUtils.getStringFromSharedPreferences(applicationContext, Constants.SYNCED_CURRENT_APP_VERSION, "1.0");
                log("checkAndSyncCurrentAppVersionWithServer : " + currentAppVersion + "," + lastSyncedVersion);
                if(!currentAppVersion.equalsIgnoreCase(lastSyncedVersion)) {
                    updateUserRegistrationCurrentAppVersion(updateUserRegistrationCurrentAppVersionListener);
                }
            } else {
                log("checkAndSyncCurrentAppVersionWithServer skipping user Not Registered : " + getUserId());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Like registerUser, runs through FbbApi and returns the task.
     */
    public FbbApi.ExecuteApiRequestAsyncTask updateUserRegistrationCurrentAppVersion(final UpdateUserRegistrationCurrentAppVersionListener updateUserRegistrationCurrentAppVersionListener) {
        return FbbApi.executeApiRequest(new FbbApi.SimpleApiRequestExpectingObjectListener() {
            @Override
            public void onApiRequestDone(JSONObject jsonObject) {
                log("updateUserRegistrationCurrentAppVersion onApiRequestDone : " + jsonObject);
                // SYNCED_CURRENT_APP_VERSION
                try {
                    // Storing the installed version as synced makes the next check skip the
                    // request; the listener still hears success if this lookup fails.
                    PackageInfo pInfo = applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0);
                    String versionName = pInfo.versionName;
                    FbbUtils.saveToSharedPreferences(applicationContext, Constants.SYNCED_CURRENT_APP_VERSION, versionName);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                updateUserRegistrationCurrentAppVersionListener.onUpdateUserRegistrationCurrentAppVersionSuccessful();
            }

            @Override
            public void onApiRequestError(String exceptionStr) {
                log("updateUserRegistrationCurrentAppVersion onApiRequestError : " + exceptionStr);
                updateUserRegistrationCurrentAppVersionListener.onUpdateUserRegistrationCurrentAppVersionFailed(exceptionStr);
            }

            @Override
            public void onApiRequestAlways(String msgResId) {
                log("updateUserRegistrationCurrentAppVersion onApiRequestAlways ");
            }

            @Override
            public FbbApi.ApiEndpoints getApiRequestEndPoint() {
                return FbbApi.ApiEndpoints.UPDATE_CURRENT_APP_VERSION_IN_ERP;
            }

            @Override
            public JSONObject getApiRequestPayloadConfig() throws JSONException {
                JSONObject jsonObject = new JSONObject();

                jsonObject.put("deviceUniqueId", getDeviceUniqueId());

                String versionName = null;
                try {
                    PackageInfo pInfo = applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0);
                    versionName = pInfo.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                // Concatenating with "" sends the text "null" when the version lookup failed.
                jsonObject.put("currentAppVersion", "" + versionName);

                return jsonObject;
            }
        });
    }

    public interface InsertWatermarkRemovalHistoryListener {
        void onInsertWatermarkRemovalHistoryListenerSuccessful(boolean isShownWatermarkRemoveConfirmToUser);
        void onInsertWatermarkRemovalHistoryListenerFailed(String exceptionStr);
    }

    public interface RegisterUserListener {
        void onUserRegistrationSuccessful();
        void onUserRegistrationFailed(String exceptionStr);
    }

    public interface UpdateUserRegistrationCurrentAppVersionListener {
        void onUpdateUserRegistrationCurrentAppVersionSuccessful();
        void onUpdateUserRegistrationCurrentAppVersionFailed(String exceptionStr);
    }

    /**
     * Shared preference key names, several of which this class reads and writes through FbbUtils.
     */
    public static class Constants {
        public static final String USER_ROW_ID = "USER_ROW_ID";
        public static final String DEVICE_SECRET = "DEVICE_SECRET";
        public static final String DEVICE_UNIQUE_ID = "DEVICE_UNIQUE_ID";
        public static final String USER_REGISTRATION_DETAILS = "USER_REGISTRATION_DETAILS";
        public static final String IS_CONNECT_WITH_FACEBOOK_TO_REMOVE_WATERMARK_DONE = "IS_CONNECT_WITH_FACEBOOK_TO_REMOVE_WATERMARK_DONE";
        public static final String IS_WATERMARK_REMOVED_FOR_DEVICE = "IS_WATERMARK_REMOVED_FOR_DEVICE";
        public static final String WATERMARK_RESTORE_AT_TIMESTAMP_IN_UTC = "WATERMARK_RESTORE_AT_TIMESTAMP_IN_UTC";
        public static final String REMOVED_AT_TIMESTAMP_IN_UTC = "REMOVED_AT_TIMESTAMP_IN_UTC";
        public static final String IS_INTERSTITIAL_REMOVED_FOR_DEVICE = "IS_INTERSTITIAL_REMOVED_FOR_DEVICE";
        public static final String INTERSTITIAL_RESTORE_AT_TIMESTAMP_IN_UTC = "INTERSTITIAL_RESTORE_AT_TIMESTAMP_IN_UTC";
        public static final String FACEBOOK_USER_DETAILS = "FACEBOOK_USER_DETAILS";
        public static final String IN_APP_BILLING_DATA = "IN_APP_BILLING_DATA";

        public static final String LAST_SHOWN_PROMO_ID = "LAST_SHOWN_PROMO_ID";
        public static final String LAST_SEEN_UPDATED_TO_SERVER_AT = "LAST_SEEN_UPDATED_TO_SERVER_AT";
        public static final String LATEST_APP_DETAILS_LAST_CHECKED_AT = "LATEST_APP_DETAILS_LAST_CHECKED_AT";
        public static final String LATEST_PROMO_DETAILS_LAST_CHECKED_AT = "LATEST_PROMO_DETAILS_LAST_CHECKED_AT";
        public static final String PURCHASE_PREMIUM_AREA_LAST_CLOSED_AT = "PURCHASE_PREMIUM_AREA_LAST_CLOSED_AT";
        public static final String SYNCED_CURRENT_APP_VERSION = "SYNCED_CURRENT_APP_VERSION";

        public static final long PURCHASE_PREMIUM_AREA_SHOW_AGAIN_DURATION = 432000000L; 				// 5 Days = 5 * 24 * 60 * 60 * 1000

        public static final String VISIT_WEBSITE_FOR_RDW_TEXT = "VISIT_WEBSITE_FOR_RDW_TEXT";

    }

    public boolean isWatermarkHiddenForDevice() {
        return true;
    }

    public Boolean isFacebookLoginDisabled() {
        return FbbUtils.getBooleanFromSharedPreferences(applicationContext, IS_FACEBOOK_LOGIN_DISABLED_STR, false);
    }

    public void setIsFacebookLoginDisabled(boolean isFacebookLoginDisabled) {
        FbbUtils.saveToSharedPreferences(applicationContext, IS_FACEBOOK_LOGIN_DISABLED_STR, isFacebookLoginDisabled);
    }

    /**
     * Admin status depends only on whether a file of this name exists in the FbbFileSystem root
     * directory; its contents are not read.
     */
    public boolean isTemplateAdmin() {
        return new File(FbbFileSystem.getRootDirectory(), "templateAdmin.per").exists();
    }

    public boolean isTrendingAdmin() {
        return new File(FbbFileSystem.getRootDirectory(), "trendingAdmin.per").exists();
    }
    
    /**
     * Every message from this class goes through FbbUtils.log under the class's own tag.
     */
    public static void log(String msg) {
        FbbUtils.log("UserRegistrationManager", msg);
    }

}
