package brinofen.stickermakerwhatsapp.boilerplate.utils;

import android.content.Context;
import android.os.Build;

import brinofen.stickermakerwhatsapp.boilerplate.base.FbbApplication;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

public class ExceptionManager {

    public static class Constants {

        public static final String E_NETWORK_FAILURE = "Error in Network. Please check your internet connection.";
        public static final String LAST_EXCEPTION_SHARED_PREFS = "LAST_EXCEPTION_SHARED_PREFS";

    }

    /**
     * Determines if the specified exception is one of the many exceptions,
     * related to Network Failures.
     */
    public static boolean isExceptionBasedOnNetworkFailure(Exception e) {
        if (e instanceof SocketTimeoutException) {
            return true;
        }
        // Also matches subclasses of SocketException, such as ConnectException.
        if (e instanceof SocketException) {
            return true;
        }
        if (e instanceof ConnectTimeoutException) {
            return true;
        }
        if (e instanceof SSLException) {
            return true;
        }
        if (e instanceof UnknownHostException) {
            return true;
        }
        return false;
    }

    /**
     * Determines the friendly error message to present to the user
     * based the specified exception.
     */
    public static String getFriendlyErrorMessageFromException(Exception e) {
        // For exceptions that are not network failures, this is the raw message, which may be
        // null.
        String friendlyErrorMessage = e.getMessage();
        if (isExceptionBasedOnNetworkFailure(e)) {
            friendlyErrorMessage = Constants.E_NETWORK_FAILURE;
        }
        return friendlyErrorMessage;
    }

    private static void postCaughtExceptionToServer(Context context, Throwable e, String remarks) {

        // Check if context is null. If it is, obtain context from FbbApplication.
        if (context == null) {
            // If no context can be obtained, the exception is dropped without being saved or
            // posted.
            try {
                context = FbbApplication.getSharedApplicationContext();
            } catch (Exception e2) {
                e2.printStackTrace();
                return;
            }
        }

        if (context != null) {
            try {
                // Saving comes first so that the post below sends this exception. Each step has
                // its own try, so a failed save still posts whatever was saved earlier.
                setLatestExceptionDetails(context, e, true, remarks);
            } catch (Exception e2) {
                e2.printStackTrace();
            }

            try {
                postLastSavedExceptionToServerAndClear(context);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }

    }

    /**
     * This method must be called with the latest exception details, which occurred and caused the unexpected Application Crash.
     */
    public static void setLatestUnCaughtExceptionDetails(Context context, Throwable e, String remarks) {
        // Only saves and does not post; the stored record is sent later by
        // postLastSavedExceptionToServerAndClear.
        try {
            ExceptionManager.setLatestExceptionDetails(context, e, false, remarks);
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }


    /**
     * This method makes a note of the specified exception and saves it locally, to a shared preference storage,
     * so that it can later be posted to the server.
     *
     * @throws Exception
     */
    public static void setLatestExceptionDetails(Context context, Throwable e, boolean isCaught, String remarks) throws Exception {

        log("======== Exception Caught ===========");
        e.printStackTrace();
        log("======== End Of Exception Caught ===========");

        StackTraceElement[] st = e.getStackTrace();

        // Unregistered users are reported with -1 and an empty id.
        long deviceRegCode = -1;
        String deviceUniqueId = "";
        if (UserRegistrationManager.getInstance(context).isUserRegistered()) {
            deviceRegCode = UserRegistrationManager.getInstance(context).getUserId();
            deviceUniqueId = UserRegistrationManager.getInstance(context).getDeviceUniqueId();
        }

        JSONObject exceptionDetailsObject = new JSONObject();
        // Day-month-year with a 12-hour clock and AM/PM marker, in the device's default time zone
        // and locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy hh:mm a");
        StringBuilder sb = new StringBuilder();
        for (StackTraceElement element : st) {
            sb.append(element.toString() + "\n");
        }

        exceptionDetailsObject.put("isCaught", isCaught);
        exceptionDetailsObject.put("className", e.getClass().getName());
        // A null message is not stored, because JSONObject drops the key when the value is null.
        exceptionDetailsObject.put("message", e.getMessage());
        // Concatenation turns a null remark into the text "null".
        exceptionDetailsObject.put("remarks", "" + remarks);
        // An unknown package name throws here, so nothing is saved for this exception.
        exceptionDetailsObject.put("appVersionName", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        exceptionDetailsObject.put("stackTrace", sb.toString());
        exceptionDetailsObject.put("deviceRegistrationCode", deviceRegCode);
        exceptionDetailsObject.put("deviceUniqueId", deviceUniqueId);
        exceptionDetailsObject.put("debuggingVersion", true);
        exceptionDetailsObject.put("debuggingBrand", Build.MODEL + " - " + Build.BRAND);
        exceptionDetailsObject.put("deviceTimestamp", dateFormat.format(new Date().getTime()));
        // The network type is optional; if it fails, the key is left out and the record is still
        // saved.
        try {
            exceptionDetailsObject.put("networkType", BasicNetworkType.getCurrentNetworkType(context).toString());
        } catch (Exception e2) {
        }

        // Save this Exception JSON object to Shared Preferences.
        log("Saved Exception to prefs");
        // There is one slot, so this overwrites any earlier exception that has not been posted
        // yet.
        FbbUtils.saveToSharedPreferences(context, Constants.LAST_EXCEPTION_SHARED_PREFS, exceptionDetailsObject.toString());

    }

    /**
     * This method posts the last saved exception detail (if there is one) to the Boilerplate API.
     * After posting the Exception to the Boilerplate API, it then clears (removes) the exception
     * from storage, so that it doesn't get posted again.
     *
     * @throws Exception
     */
    public static void postLastSavedExceptionToServerAndClear(final Context applicationContext) throws Exception {
        final String exceptionJsonStr = FbbUtils.getStringFromSharedPreferences(applicationContext, Constants.LAST_EXCEPTION_SHARED_PREFS, null);
        log("LAST_EXCEPTION_SHARED_PREFS  exceptionJsonStr : " + exceptionJsonStr);
        // Null means nothing is waiting to be posted.
        if (exceptionJsonStr != null) {
            // Send the Exception to the Boilerplate API
            FbbApi.executeApiRequest(new FbbApi.SimpleApiRequestExpectingObjectListener() {

                public JSONObject getApiRequestPayloadConfig() throws JSONException {
                    return new JSONObject(exceptionJsonStr);
                }

                public FbbApi.ApiEndpoints getApiRequestEndPoint() {
                    return FbbApi.ApiEndpoints.REPORT_APP_CRASH;
                }

                // The record is kept on error, so a later call posts it again.
                public void onApiRequestError(String errorMessage) {
                    ExceptionManager.log("postLastSavedExceptionToServerAndClear : onApiRequestError " + errorMessage);
                }

                public void onApiRequestDone(JSONObject fbbApiResponse) {
                    ExceptionManager.log("postLastSavedExceptionToServerAndClear : onApiRequestDone");
                    try {
                        // Upon success, remove the posted exception from shared preferences
                        FbbUtils.removeFromSharedPreferences(applicationContext, Constants.LAST_EXCEPTION_SHARED_PREFS);
                    } catch (Exception e) {
                    }
                }

                public void onApiRequestAlways(String apiRequestStatus) {
                    ExceptionManager.log("postLastSavedExceptionToServerAndClear : onApiRequestAlways");
                }
            });
        }
    }


    /**
     * Errors are never network failures, so only a null Error is skipped here.
     */
    public static void processCaughtException(Context context, Error e, String remarks) {
        if (e != null) {
            postCaughtExceptionToServer(context, e, remarks);
        }
    }

    /**
     * Network failures are expected in normal use, so they are not reported; every other exception
     * is saved and posted.
     */
    public static void processCaughtException(Context context, Exception e, String remarks) {
        if (!isExceptionBasedOnNetworkFailure(e)) {
            postCaughtExceptionToServer(context, e, remarks);
        }
    }

    private static void log(String msg) {
        FbbUtils.log("ExceptionManager", msg);
    }
}
