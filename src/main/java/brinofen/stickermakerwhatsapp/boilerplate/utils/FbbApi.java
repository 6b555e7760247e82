/*
 * Wraps the app's backend HTTP traffic in background tasks: a form-encoded JSON POST over
 * HttpURLConnection, a multipart-style POST through OkHttp, and a file download, plus one blocking
 * download helper. Callers pass a listener that supplies the endpoint and payload and receives the
 * callbacks. The static execute methods build a task, start it and hand it back so the caller can
 * cancel it later. Each background step turns its outcome into a small JSON string holding either
 * a success key or an error flag with errorMessage. The post-execute step parses that string again
 * to choose which listener callback fires.
 */
package brinofen.stickermakerwhatsapp.boilerplate.utils;

import android.os.AsyncTask;

import brinofen.stickermakerwhatsapp.boilerplate.base.FbbApplication;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.concurrent.Executor;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FbbApi {
    // ======================================================================================================================================
    // ======================================================================================================================================
    // Constants
    // ======================================================================================================================================
    // ======================================================================================================================================
    public enum ApiEndpoints
    {
        /**
         * Each constant is turned into a full URL by toString below, and the request tasks call
         * toString() on the listener's constant to get the address they connect to.
         */
        REGISTER_DEVICE,
        UPDATE_CURRENT_APP_VERSION_IN_ERP,
        REPORT_APP_CRASH,
        GET_LATEST_PROMO_DETAILS,
        GET_LATEST_APP_VERSION_DETAILS,
        UPDATE_LAST_SEEN_OF_DEVICE,
        TOGGLE_VERIFIED_STATUS_OF_TRENDING_WORK,
        ADD_EXPORTED_IMAGE_AS_TRENDING,
        REMOVE_EXPORTED_IMAGE_FROM_TRENDING,
        GET_TRENDING_WORKS,
        GET_FACEBOOK_PAGE_POSTS,
        GET_FACEBOOK_PAGE_POSTS_GIF,
        GET_ALL_BACKGROUND_FRAMES_DATA,
        GET_ALL_CLIP_ARTS_DATA,
        GET_ALL_CUSTOM_FONTS_DATA,
        GET_ALL_TAGGED_IMAGE_TAGS,
        GET_TAGGED_IMAGES,
        TOGGLE_FAVORITE_STATUS_OF_TRENDING_WORK,
        GET_ALL_TEMPLATES_DATA,
        UPLOAD_TEMPLATE,
        GET_ERP_UPDATES,
        GET_LATEST_ERP_UPDATE,
        GET_LATEST_ERP_UPDATE_FOR_DAILY_NOTIFICATION,
        GET_WATERMARKS,
        GET_ALL_QUOTES_DATA,
        GET_ALL_PATTERNS_DATA,
        INSERT_WATERMARK_REMOVAL_HISTORY,
        UPDATE_FACEBOOK_LOGIN_INFORMATION,
        TRACK_ERP_UPDATE_ACTION_STATUS,
        CONVERT_STICKER_TO_WEBP,
        CONVERT_STICKER_TO_WEBP_PORT_80,
        SUBMIT_FEEDBACK;
        
        /**
         * Builds the URL on every call by joining a root field with a fixed path, so
         * REGISTER_DEVICE yields WEB_API_ROOT + "/registerDevice". The switch has a case for each
         * of the 32 constants. A constant added without a case would return null here, and the
         * tasks would then fail when they pass that null to the URL constructor or to OkHttp's url
         * builder.
         */
        @Override
        public String toString()
        {
            switch (this)
            {
                case REGISTER_DEVICE:
                {
                    return WEB_API_ROOT + "/registerDevice";
                }
                case UPDATE_CURRENT_APP_VERSION_IN_ERP:
                {
                    return WEB_API_ROOT + "/updateCurrentAppVersionInErp";
                }
                case REPORT_APP_CRASH:
                {
                    return WEB_API_ROOT + "/reportAppCrash";
                }
                case GET_LATEST_PROMO_DETAILS:
                {
                    return WEB_API_ROOT + "/getLatestPromoDetails";
                }
                case GET_LATEST_APP_VERSION_DETAILS:
                {
                    return WEB_API_ROOT + "/getLatestAppVersionDetails";
                }
                case UPDATE_LAST_SEEN_OF_DEVICE:
                {
                    return WEB_API_ROOT + "/updateLastSeenOfDevice";
                }
                case ADD_EXPORTED_IMAGE_AS_TRENDING:
                {
                    return WEB_API_ROOT + "/addExportedImageAsTrending";
                }
                case REMOVE_EXPORTED_IMAGE_FROM_TRENDING:
                {
                    return WEB_API_ROOT + "/removeExportedImageFromTrending";
                }
                case GET_TRENDING_WORKS:
                {
                    return WEB_API_ROOT + "/getTrendingWorks";
                }
                case GET_ALL_BACKGROUND_FRAMES_DATA:
                {
                    return WEB_API_ROOT + "/getAllBackgroundFramesData";
                }
                case GET_ALL_CLIP_ARTS_DATA:
                {
                    return WEB_API_ROOT + "/getAllClipArtsData";
                }
                case GET_ALL_TEMPLATES_DATA:
                {
                    return WEB_API_ROOT + "/getAllTemplatesData";
                }
                case GET_ALL_TAGGED_IMAGE_TAGS:
                {
                    return WEB_API_ROOT + "/getAllTaggedImageTags";
                }

                case GET_TAGGED_IMAGES:
                {
                    return WEB_API_ROOT + "/getTaggedImages";
                }

                case GET_ERP_UPDATES:
                {
                    return WEB_API_ROOT + "/getErpUpdates";
                }
                case GET_LATEST_ERP_UPDATE:
                {
                    return WEB_API_ROOT + "/getLatestErpUpdate";
                }

                case GET_LATEST_ERP_UPDATE_FOR_DAILY_NOTIFICATION:
                {
                    return WEB_API_ROOT + "/getLatestErpUpdateForDailyNotification";
                }
                case GET_WATERMARKS:
                {
                    return WEB_API_ROOT + "/getWatermarks";
                }
                case GET_ALL_QUOTES_DATA:
                {
                    return WEB_API_ROOT + "/getAllQuotesData";
                }
                case GET_ALL_PATTERNS_DATA:
                {
                    return WEB_API_ROOT + "/getAllPatternsData";
                }
                case GET_ALL_CUSTOM_FONTS_DATA:
                {
                    return WEB_API_ROOT + "/getAllCustomFontsData";
                }
                case TOGGLE_FAVORITE_STATUS_OF_TRENDING_WORK:
                {
                    return WEB_API_ROOT + "/toggleFavoriteStatusOfTrendingWork";
                }
                case TOGGLE_VERIFIED_STATUS_OF_TRENDING_WORK:
                {
                    return WEB_API_ROOT + "/toggleVerifiedStatusOfTrendingWork";
                }
                case INSERT_WATERMARK_REMOVAL_HISTORY:
                {
                    return WEB_API_ROOT + "/insertWatermarkRemovalHistory";
                }
                case UPLOAD_TEMPLATE:
                {
                    return WEB_API_ROOT + "/uploadTemplate";
                }
                case GET_FACEBOOK_PAGE_POSTS:
                {
                    return WEB_API_ROOT + "/getFacebookPagePosts";
                }
                case GET_FACEBOOK_PAGE_POSTS_GIF:
                {
                    return WEB_API_ROOT + "/getFacebookPagePosts_Gif";
                }
                case SUBMIT_FEEDBACK:
                {
                    return WEB_API_ROOT + "/submitFeedback";
                }
                case TRACK_ERP_UPDATE_ACTION_STATUS:
                {
                    return WEB_API_ROOT + "/trackErpUpdateActionStatus";
                }

                case UPDATE_FACEBOOK_LOGIN_INFORMATION:
                {
                    return WEB_API_ROOT + "/updateFacebookLoginInformation";
                }
                case CONVERT_STICKER_TO_WEBP:
                {
                    return WEB_API_ROOT + "/convertStickerToWebp";
                }
                case CONVERT_STICKER_TO_WEBP_PORT_80:
                {
                    // This is the only constant built on ERP_TRIMMED_ROOT instead of WEB_API_ROOT.
                    // That root uses plain http, so this request goes to the default HTTP port 80
                    // rather than over HTTPS.
                    return ERP_TRIMMED_ROOT + "/convertStickerToWebp";
                }
                default:
                    return null;
            }
        }
    }
    public static String WEB_ROOT = "https://www.appbackend.example";
    public static String ERP_TRIMMED_ROOT = "http://www.appbackend.example/stickerMaker";
    /**
     * All three roots are public, non-final statics read by toString at call time. WEB_API_ROOT is
     * computed from WEB_ROOT only once, when the class initializes, so a later change to WEB_ROOT
     * does not change WEB_API_ROOT or the endpoints built on it.
     */
    public static String WEB_API_ROOT = WEB_ROOT + "/whatsAppStatusMakerAppApiV1";

    // ======================================================================================================================================
    // ======================================================================================================================================
    // Static methods
    // ======================================================================================================================================
    // ======================================================================================================================================
    public static ExecuteApiRequestAsyncTask executeApiRequest(SimpleApiRequestBaseListener listener)
    {
        // Starts the task through the base class's executeOnPreferredExecutor and returns at once.
        // The outcome reaches the caller only through the listener callbacks, and the returned
        // task is the handle for cancelAsyncTask.
        ExecuteApiRequestAsyncTask oExecuteApiRequestAsyncTask = new ExecuteApiRequestAsyncTask(listener);
        oExecuteApiRequestAsyncTask.executeOnPreferredExecutor();
        return oExecuteApiRequestAsyncTask;
    }
    public static ExecuteMultipartApiRequestAsyncTask executeMultipartApiRequest(SimpleMultipartApiRequestBaseListener listener)
    {
        // Same start-and-return pattern for requests whose body the listener builds as an OkHttp
        // RequestBody.
        ExecuteMultipartApiRequestAsyncTask oExecuteMultipartApiRequestAsyncTask = new ExecuteMultipartApiRequestAsyncTask(listener);
        oExecuteMultipartApiRequestAsyncTask.executeOnPreferredExecutor();
        return oExecuteMultipartApiRequestAsyncTask;
    }
    public static DownloadFileAsyncTask downloadFileFromNetwork(DownloadFileListener listener) {
        // Same pattern for downloads; the listener supplies the URL, the target path and a
        // fallback size.
        DownloadFileAsyncTask oDownloadFileAsyncTask = new DownloadFileAsyncTask(listener);
        oDownloadFileAsyncTask.executeOnPreferredExecutor();
        return oDownloadFileAsyncTask;
    }
    /**
     * Runs entirely on the calling thread, and Android rejects network I/O on the main thread, so
     * this must be called from a worker thread. It does not throw; it returns the same JSON
     * strings as the async download, a success object or an error object with errorMessage.
     */
    public static String downloadFileFromNetworkSync(String downloadUrl, String filePathToSave) {
        try {
            URL url = new URL(downloadUrl);
            URLConnection connection = url.openConnection();
            // Header setup has its own try, so a failure here, for example from the registration
            // manager, is only logged and the download still goes ahead without the remaining
            // headers.
            try
            {
                // Add authentication and app identification headers
                UserRegistrationManager userRegistrationManager = UserRegistrationManager.getInstance(FbbApplication.getSharedApplicationContext());
                // Identity headers are sent only for a registered device. The same device id is
                // sent twice, as the value of a Basic Authorization header and as
                // X-Device-Unique-Id.
                if (null != userRegistrationManager && userRegistrationManager.isUserRegistered())
                {
                    connection.addRequestProperty("Authorization", "Basic " + userRegistrationManager.getDeviceUniqueId());
                    connection.addRequestProperty("X-Device-Unique-Id", userRegistrationManager.getDeviceUniqueId());
                }
                connection.addRequestProperty("X-App-Id", "brinofen.stickermakerwhatsapp");
                connection.addRequestProperty("X-App-Version-Code", String.valueOf(1009));
                // The Rrm flag is independent of the version flags below, so a request can carry
                // it together with either of them.
                if (FbbApplication.isRrmVersion())
                {
                    connection.addRequestProperty("X-Is-Rrm", "1");
                }
                // Exactly one of the global or Malayalam headers is always sent, decided only by
                // isGlobalVersion.
                if (FbbApplication.isGlobalVersion())
                {
                    connection.addRequestProperty("X-Is-Global-Version", "1");
                }
                else
                {
                    connection.addRequestProperty("X-Is-Malayalam-Version", "1");
                }
            }
            catch (Exception exp)
            {
                log("Error adding headers to fbb api download sync : " + exp);
            }
            // Headers have to be added before connect(). After connecting,
            // URLConnection.addRequestProperty throws IllegalStateException.
            connection.connect();

            // getContentLength returns -1 when the server sends no length. The percent computed
            // below then stays at 0 for the whole transfer.
            int fileLength = connection.getContentLength();
            long total = 0;

            // download the file
            InputStream input = new BufferedInputStream(connection.getInputStream());
            // FileOutputStream creates the target file or truncates an existing one. Bytes are
            // then copied in 4096-byte chunks until read returns -1 at end of stream.
            OutputStream output = new FileOutputStream(filePathToSave);

            byte data[] = new byte[4096];
            int count;
            int progress = 0;
            while ((count = input.read(data)) != -1)
            {
                total += count;
                int currentProgress = fileLength > 0 ? (int) ((total * 100) / fileLength) : 0;
                if (progress != currentProgress)
                {
                    progress = currentProgress;
                }
                output.write(data, 0, count);
            }

            output.flush();
            // closing streams
            output.close();
            input.close();


            // finally ..
            String strResponse = "{\"success\" : true}";

            return strResponse;

        } catch (Exception e) {
            e.printStackTrace();
            log(" Exp in download file " + e.getMessage());
            e.printStackTrace();
            // JSONObject.quote escapes the exception text, so the string stays valid JSON even
            // when the message holds quotes or newlines. The surrounding spaces are whitespace
            // that the JSON parser skips.
            return " {\"error\" : true, \"errorMessage\" : " + JSONObject.quote(e.toString()) + " } ";
        }
    }

    // ======================================================================================================================================
    // ======================================================================================================================================
    // Static classes
    // ======================================================================================================================================
    // ======================================================================================================================================
    public static class ExecuteApiRequestAsyncTask extends AsyncTaskV2<String, String, String>
    {
        /**
         * config keeps the payload after doInBackground adds the shared fields. The connection is
         * stored in a field so cancelAsyncTask, which runs on another thread, can reach the open
         * request.
         */
        JSONObject config = null;
        HttpURLConnection httpURLConnection = null;
        SimpleApiRequestBaseListener listener = null;
        /**
         * Set by the cancel thread and checked first in onPostExecute, so a forcefully cancelled
         * request delivers no callbacks.
         */
        boolean isCancelledForcefully = false;


        public ExecuteApiRequestAsyncTask(SimpleApiRequestBaseListener listener)
        {
            super();
            this.listener = listener;
            this.isCancelledForcefully = false;
        }

        @Override
        protected Executor getPreferredExecutor()
        {
            // API requests choose AsyncTaskV2's PARALLEL executor, while DownloadFileAsyncTask
            // chooses SIMULTANEOUS.
            return AsyncTaskV2.EXECUTORS.PARALLEL;
        }

        @Override
        protected void onPreExecute()
        {
        }

        @Override
        protected void onPostExecute(String result)
        {
            // The endpoint and raw response are logged before the cancel check, so cancelled
            // requests still show up in the log.
            log("onPostExecute  ("+ isCancelledForcefully + ") " + listener.getApiRequestEndPoint() + " ,, \n" + result);
            // A cancelled request gets no callbacks at all, not even onApiRequestAlways.
            if(isCancelledForcefully)
            {
                return;
            }
            try
            {
                JSONObject responseJSONObject = new JSONObject(result);
                // Only the presence of the success key counts, not its value, so a body of
                // {"success": false} still takes this branch.
                if(responseJSONObject.has("success"))
                {
                    // The listener's subinterface decides how result is read: an object listener
                    // gets getJSONObject and an array listener gets getJSONArray. A missing result
                    // key delivers null. A result of the other JSON type throws and ends in the
                    // catch below as an error. A listener that implements only the base interface
                    // gets no done callback but still gets onApiRequestAlways.
                    if(listener instanceof SimpleApiRequestExpectingObjectListener)
                    {
                        JSONObject resultObject = null;
                        if(responseJSONObject.has("result"))
                        {
                            resultObject = responseJSONObject.getJSONObject("result");
                        }
                        ((SimpleApiRequestExpectingObjectListener)listener).onApiRequestDone(resultObject);
                    }
                    else if(listener instanceof SimpleApiRequestExpectingArrayListener)
                    {
                        JSONArray resultArray = null;
                        if(responseJSONObject.has("result"))
                        {
                            resultArray = responseJSONObject.getJSONArray("result");
                        }
                        ((SimpleApiRequestExpectingArrayListener)listener).onApiRequestDone(resultArray);
                    }
                    listener.onApiRequestAlways(result);
                    return;
                }
                // Any body without success counts as a failure. optString supplies the default
                // text when the server sent no errorMessage.
                listener.onApiRequestError(responseJSONObject.optString("errorMessage", "Failed to execute Api Request"));
                listener.onApiRequestAlways(result);
            }
            catch (Exception exp)
            {
                // Reached when the body is not JSON or a listener callback throws. It reports a
                // friendly message but skips onApiRequestAlways.
                listener.onApiRequestError(ExceptionManager.getFriendlyErrorMessageFromException(exp));
                exp.printStackTrace();
            }
        }

        @Override
        protected String doInBackground(String... params)
        {
            int httpStatusCode = -1;
            try
            {
                // A fresh connection is opened on every run and kept in the field that
                // cancelAsyncTask reads.
                httpURLConnection = (HttpURLConnection) new URL(listener.getApiRequestEndPoint().toString()).openConnection();

                String responseString = "";
                // Connect and read timeouts are both 30 seconds. A timeout throws and becomes an
                // error result in the catch below.
                httpURLConnection.setReadTimeout(30 * 1000);
                httpURLConnection.setConnectTimeout(30 * 1000);
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoInput(true);
                httpURLConnection.setDoOutput(true);

                // getOutputStream connects implicitly, so the method, timeouts and input/output
                // flags must all be set before this line.
                OutputStream os = httpURLConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

                try {
                    // The shared fields are put into the very JSONObject the listener returned, so
                    // that object is changed in place. If the listener returns null, none of these
                    // fields are sent.
                    config = listener.getApiRequestPayloadConfig();
                    if(null != config)
                    {
                        // put overwrites any listener value under the same key, so these
                        // underscore keys always hold the values set here.
                        config.put("_appId", "brinofen.stickermakerwhatsapp");
                        config.put("_appVersionCode", 1009);
                        if (FbbApplication.isRrmVersion())
                        {
                            config.put("_isRrm", "1");
                        }
                        if (FbbApplication.isGlobalVersion())
                        {
                            config.put("_isGlobalVersion", "1");
                        }
                        else
                        {
                            config.put("_isMalayalamVersion", "1");
                        }
                        // Add device unique id
                        UserRegistrationManager oUserRegistrationManager = UserRegistrationManager.getInstance(FbbApplication.getSharedApplicationContext());
                        // The device id is added only for a registered device. Each admin flag is
                        // added only when true, so the server sees the key as absent rather than
                        // false.
                        if (null != oUserRegistrationManager)
                        {
                            if(oUserRegistrationManager.isUserRegistered())
                            {
                                config.put("_deviceUniqueId", oUserRegistrationManager.getDeviceUniqueId());
                            }
                            if(oUserRegistrationManager.isTrendingAdmin())
                            {
                                config.put("_isTrendingAdmin", true);
                            }
                            if(oUserRegistrationManager.isTemplateAdmin())
                            {
                                config.put("_isTemplateAdmin", true);
                            }
                        }
                    }
                }
                catch (JSONException oOJSONException)
                {
                    // A JSONException is only printed and the request still goes out. If
                    // getApiRequestPayloadConfig itself threw, config is still null and the body
                    // carries no config.
                    oOJSONException.printStackTrace();
                }
                // The body is a JSON object with a single config entry. With a null config it is
                // just {}.
                JSONObject postData = new JSONObject();
                if(null != config)
                {
                    postData.put("config", config);
                }

                // Writing the post data
                writer.write(URLEncoder.encode("source", "UTF-8") + "=" + URLEncoder.encode(postData.toString(), "UTF-8"));

                writer.flush();
                writer.close();
                os.close();

                // getResponseCode waits for the server's reply. Only 200 has its body read; any
                // other status, including other 2xx codes, becomes an error result such as "Error
                // code : 500".
                httpStatusCode = httpURLConnection.getResponseCode();
                if (httpStatusCode == HttpURLConnection.HTTP_OK)
                {
                    BufferedReader in = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));

                    String line = "";
                    // readLine strips line breaks, so a multi-line body is joined into one line.
                    // JSON treats those breaks as whitespace between tokens, so parsing still
                    // works.
                    while ((line = in.readLine()) != null)
                    {
                        responseString += line;
                    }
                    return responseString;
                }
                String errorMessage = "Error code : " + httpStatusCode;
                String result = "{ \"error\": true, \"errorMessage\" : " + JSONObject.quote(errorMessage) + " }";
                return result;
            }
            catch (Exception exp)
            {
                // httpStatusCode is still -1 when the failure happened before a response code was
                // read.
                log("Error in ExecuteApiRequest (" + listener.getApiRequestEndPoint() + " - " + httpStatusCode + ") " + exp.toString());
                exp.printStackTrace();

                String errorMessage = ExceptionManager.getFriendlyErrorMessageFromException(exp);
                String result = "{ \"error\": true, \"errorMessage\" : " + JSONObject.quote(errorMessage) + " }";

                return result;
            }
        }

        @Override
        public void cancelAsyncTask(boolean mayInterruptIfRunning)
        {
            // Does something only while a connection exists and the task is not finished. It calls
            // neither cancel() nor an interrupt. Instead it flags the task so onPostExecute skips
            // the callbacks, and does the stream calls on a new thread so their network work stays
            // off the caller's thread.
            if(null != httpURLConnection && getStatus() != AsyncTask.Status.FINISHED)
            {
                Thread thread = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try {
                            // The flag is set before the streams are touched, so the result is
                            // dropped even when the close below fails. Any exception in this
                            // cleanup is swallowed.
                            isCancelledForcefully = true;
                            log("============= Closing os for " + listener.getApiRequestEndPoint() + " ============= " + httpURLConnection.getOutputStream());
                            if(null != httpURLConnection && null != httpURLConnection.getOutputStream())
                            {
                                // Closing the response stream aborts a read in progress in
                                // doInBackground, which then returns through its catch.
                                httpURLConnection.getInputStream().close();
                            }
                        } catch (Exception e) {}

                        log("============= Done cancelAsyncTask for api " + listener.getApiRequestEndPoint() + " =============");
                    }
                });
                thread.start();
            }
        }
    }

    public static class ExecuteMultipartApiRequestAsyncTask extends AsyncTaskV2<String, String, String>
    {
        /**
         * Each task gets its own OkHttpClient. currentHttpCall holds the running call so
         * cancelAsyncTask can cancel it, and it is reset to null on every exit from
         * doInBackground.
         */
        OkHttpClient client = new OkHttpClient();
        Call currentHttpCall = null;
        SimpleMultipartApiRequestBaseListener listener = null;

        public ExecuteMultipartApiRequestAsyncTask(SimpleMultipartApiRequestBaseListener listener)
        {
            super();
            this.listener = listener;
        }

        @Override
        protected Executor getPreferredExecutor()
        {
            return AsyncTaskV2.EXECUTORS.PARALLEL;
        }

        @Override
        protected void onPreExecute()
        {
        }

        @Override
        protected void onPostExecute(String result)
        {
            // Cancellation here is read from the task's own isCancelled state, not from a separate
            // field as in ExecuteApiRequestAsyncTask.
            if(isCancelled())
            {
                return;
            }
            try
            {
                JSONObject responseJSONObject = new JSONObject(result);
                // Dispatch follows the same rules as the plain request task: success is judged by
                // the key's presence, and the listener subinterface picks object or array parsing.
                if(responseJSONObject.has("success"))
                {
                    if(listener instanceof SimpleMultipartApiRequestExpectingObjectListener)
                    {
                        JSONObject resultObject = null;
                        if(responseJSONObject.has("result"))
                        {
                            resultObject = responseJSONObject.getJSONObject("result");
                        }
                        ((SimpleMultipartApiRequestExpectingObjectListener)listener).onApiRequestDone(resultObject);
                    }
                    else if(listener instanceof SimpleMultipartApiRequestExpectingArrayListener)
                    {
                        JSONArray resultArray = null;
                        if(responseJSONObject.has("result"))
                        {
                            resultArray = responseJSONObject.getJSONArray("result");
                        }
                        ((SimpleMultipartApiRequestExpectingArrayListener)listener).onApiRequestDone(resultArray);
                    }
                    listener.onApiRequestAlways(result);
                    return;
                }
                // getString throws when errorMessage is missing. Such a response lands in the
                // catch and reports a friendly message without calling onApiRequestAlways.
                listener.onApiRequestError(responseJSONObject.getString("errorMessage"));
                listener.onApiRequestAlways(result);
            }
            catch (Exception exp)
            {
                listener.onApiRequestError(ExceptionManager.getFriendlyErrorMessageFromException(exp));
                exp.printStackTrace();
            }
        }

        @Override
        protected String doInBackground(String... params)
        {
            try
            {
                // The listener supplies both the URL and a ready RequestBody. execute() blocks
                // this background thread until a response arrives or the call fails.
                Request request = new Request.Builder()
                        .url(listener.getApiRequestEndPoint().toString())
                        .post(listener.getApiRequestPayloadBody())
                        .build();

                currentHttpCall = client.newCall(request);
                Response response = currentHttpCall.execute();

                String responseBody = "";
                // isSuccessful is true for any 2xx code. Other statuses become an error whose
                // message embeds the Response's toString, which includes the code and URL.
                if (response.isSuccessful())
                {
                    // string() reads the whole body into memory at once.
                    responseBody = response.body().string();
                }
                else
                {
                    log("Error in ExecuteMultipartApiRequest (" + listener.getApiRequestEndPoint() + " - -1) " + response);
                    String errorMessage = "Unexpected code " + response;
                    responseBody = "{ \"error\": true, \"errorMessage\" : " + JSONObject.quote(errorMessage) + " }";
                }
                // The call is cleared on both the success and the error path, so a later
                // cancelAsyncTask does nothing once the request has ended.
                currentHttpCall = null;
                return responseBody;
            }
            catch (Exception exp)
            {
                String errorMessage = ExceptionManager.getFriendlyErrorMessageFromException(exp);
                String result = "{ \"error\": true, \"errorMessage\" : " + JSONObject.quote(errorMessage) + " }";
                currentHttpCall = null;
                return result;
            }
        }

        @Override
        public void cancelAsyncTask(boolean mayInterruptIfRunning)
        {
            // Cancelling an OkHttp Call makes a blocked execute() throw an IOException, which
            // doInBackground turns into an error result.
            if(null != currentHttpCall && getStatus() != AsyncTask.Status.FINISHED)
            {
                currentHttpCall.cancel();
            }
        }
    }
    public static class DownloadFileAsyncTask extends AsyncTaskV2<String, Integer, String>
    {
        /**
         * The listener is both the source of the URL, target path and fallback size, and the
         * receiver of every progress and result callback. input is kept in a field so
         * cancelAsyncTask can close it from another thread.
         */
        final DownloadFileListener listener;

        InputStream input;

        public DownloadFileAsyncTask(DownloadFileListener listener) {
            this.listener = listener;
        }

        @Override
        protected Executor getPreferredExecutor()
        {
            return AsyncTaskV2.EXECUTORS.SIMULTANEOUS;
        }

        @Override
        protected void onPreExecute() {
            // Lets the listener prepare its UI before any background work starts.
            listener.onBeforeStart();
        }

        @Override
        protected String doInBackground(String... f_url) {
            try {
                URL url = new URL(listener.getDownloadUrl());
                URLConnection connection = url.openConnection();
                // Header setup matches the blocking download: identity headers for a registered
                // device, the app id, the fixed version code, an optional Rrm flag and exactly one
                // version flag. A failure here is logged and the download continues.
                try
                {
                    // Add authentication and app identification headers
                    UserRegistrationManager userRegistrationManager = UserRegistrationManager.getInstance(FbbApplication.getSharedApplicationContext());
                    if (null != userRegistrationManager && userRegistrationManager.isUserRegistered())
                    {
                        connection.addRequestProperty("Authorization","Basic "+userRegistrationManager.getDeviceUniqueId());
                        connection.addRequestProperty("X-Device-Unique-Id",userRegistrationManager.getDeviceUniqueId());
                    }
                    connection.addRequestProperty("X-App-Id","brinofen.stickermakerwhatsapp");
                    connection.addRequestProperty("X-App-Version-Code",String.valueOf(1009));
                    if (FbbApplication.isRrmVersion())
                    {
                        connection.addRequestProperty("X-Is-Rrm","1");
                    }
                    if (FbbApplication.isGlobalVersion())
                    {
                        connection.addRequestProperty("X-Is-Global-Version", "1");
                    }
                    else
                    {
                        connection.addRequestProperty("X-Is-Malayalam-Version", "1");
                    }
                }
                catch (Exception exp)
                {
                    log("Error adding headers to fbb api download async : " + exp);
                }
                // connect() comes after all headers because they cannot be added once connected.
                connection.connect();

                int fileLength = connection.getContentLength();
                // When the server sends no Content-Length, the listener's expected size is used
                // instead. If that is also 0 or less, progress stays at 0 throughout.
                if(fileLength < 0)
                {
                    fileLength = listener.getFileLengthInBytes();
                }
                long total = 0;
                String filePathToSave = listener.getFilePathToSave();
                // download the file
                input = new BufferedInputStream(connection.getInputStream());
                OutputStream output = new FileOutputStream(filePathToSave);

                byte data[] = new byte[4096];
                int count;
                int progress = 0;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // The percent uses integer division on a long total, so total*100 cannot
                    // overflow an int. For example, 3000 of 12000 bytes gives 300000/12000 = 25. A
                    // listener size smaller than the real file can push the value past 100.
                    int currentProgress = fileLength > 0 ? (int) ((total * 100) / fileLength) : 0;
                    // Progress is published only when the whole percent changes. A correctly sized
                    // file therefore sends at most 100 updates instead of one per 4 KB chunk.
                    if(progress != currentProgress)
                    {
                        progress = currentProgress;
                        publishProgress(progress);
                    }
                    output.write(data, 0, count);
                }

                output.flush();
                // closing streams
                output.close();
                input.close();
                // input is set to null after closing so that a later cancelAsyncTask skips closing
                // it again.
                input = null;


                // finally ..
                String strResponse = "{\"success\" : true}";

                return strResponse;

            } catch (Exception e) {
                e.printStackTrace();
                log(" Exp in download file " + e.getMessage());
                e.printStackTrace();
                // The error object keeps the errorMessage key, which onPostExecute uses to choose
                // the failure callback.
                return " {\"error\" : true, \"errorMessage\" : " + JSONObject.quote(e.toString()) + " } ";
            }
        }

        @Override
        protected void onPostExecute(String result)
        {
            // A cancelled download gets no result callbacks.
            if(isCancelled())
            {
                return;
            }
            try
            {
                JSONObject responseJSONObject = new JSONObject(result);
                // Failure is decided by the errorMessage key, not by success. onDownloadAlways
                // runs after either outcome.
                if(responseJSONObject.has("errorMessage"))
                {
                    listener.onDownloadFailed(responseJSONObject.getString("errorMessage"));
                }
                else
                {
                    listener.onDownloadSuccessful();
                }
                listener.onDownloadAlways(result);
            }
            catch (JSONException e)
            {
                // A result that is not JSON is only printed and the listener gets no callback.
                e.printStackTrace();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress)
        {
            // publishProgress is always called with a single value, so progress[0] is the current
            // percent.
            listener.onDownloadProgress(progress[0]);
        }

        @Override
        public void cancelAsyncTask(boolean mayInterruptIfRunning)
        {
            // First marks the task cancelled with interruption, then closes the stream on a new
            // thread. Closing ends a blocking socket read, which an interrupt alone does not do,
            // so doInBackground leaves through its catch.
            if(getStatus() != AsyncTask.Status.FINISHED)
            {
                cancel(true);
                if(null != input)
                {
                    Thread thread = new Thread(new Runnable()
                    {
                        @Override
                        public void run() {
                            try
                            {
                                input.close();
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    });
                    thread.start();
                }
            }
        }
    };

    // ======================================================================================================================================
    // ======================================================================================================================================
    // Interfaces
    // ======================================================================================================================================
    // ======================================================================================================================================
    public interface SimpleApiRequestBaseListener
    {
        /**
         * Supplies the endpoint and the config object that is sent under the config key. The error
         * and always callbacks serve both result kinds, and the two subinterfaces below add
         * onApiRequestDone with the result type expected.
         */
        ApiEndpoints getApiRequestEndPoint();
        JSONObject getApiRequestPayloadConfig() throws JSONException;
        void onApiRequestError(String errorMessage);
        void onApiRequestAlways(String strResponse);
    }
    public interface SimpleApiRequestExpectingArrayListener extends SimpleApiRequestBaseListener
    {
        void onApiRequestDone(JSONArray result);
    }
    public interface SimpleApiRequestExpectingObjectListener extends SimpleApiRequestBaseListener
    {
        void onApiRequestDone(JSONObject result);
    }
    /**
     * Counterpart for the OkHttp task: the listener builds the entire RequestBody itself, and the
     * task adds no shared app or device fields to it.
     */
    public interface SimpleMultipartApiRequestBaseListener
    {
        ApiEndpoints getApiRequestEndPoint();
        RequestBody getApiRequestPayloadBody();
        void onApiRequestProgress(int percentage);
        void onApiRequestError(String errorMessage);
        void onApiRequestAlways(String strResponse);
    }
    public interface SimpleMultipartApiRequestExpectingArrayListener extends SimpleMultipartApiRequestBaseListener
    {
        void onApiRequestDone(JSONArray result);
    }
    public interface SimpleMultipartApiRequestExpectingObjectListener extends SimpleMultipartApiRequestBaseListener
    {
        void onApiRequestDone(JSONObject result);
    }
    /**
     * getFileLengthInBytes is read only when the server sends no Content-Length. A value of 0 or
     * less leaves the published progress at 0.
     */
    public interface DownloadFileListener
    {
        String getDownloadUrl();
        String getFilePathToSave();
        int getFileLengthInBytes();
        void onBeforeStart();
        void onDownloadProgress(int percentage);
        void onDownloadSuccessful();
        void onDownloadFailed(String errorMessage);
        void onDownloadAlways(String strResponse);
    }

    // ======================================================================================================================================
    // ======================================================================================================================================
    // Local utility Methods
    // ======================================================================================================================================
    // ======================================================================================================================================
    public static void log(String message)
    {
        // Every message from this class goes out under the "FbbApi" tag.
        FbbUtils.log("FbbApi", message);
    }
}
