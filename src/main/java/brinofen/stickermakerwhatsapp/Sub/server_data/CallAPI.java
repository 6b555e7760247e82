package brinofen.stickermakerwhatsapp.Sub.server_data;

import android.text.TextUtils;

import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Blocking GET requests to the "more apps" server at Glob.moreAppsBaseUrl. Callers run it on a
 * worker thread, and the callback runs on that same thread.
 */
public class CallAPI {
    private static final int TIMEOUT_MILLIS = 30000;

    public interface ResultCallBack {
        void onSuccess(int code, String response);

        void onFailure(int code, String response);

        void onCancelled();
    }

    /**
     * GETs Glob.moreAppsBaseUrl + path + "?" + query. When isQueryEncoded is false, each key and
     * value of the query is URL-encoded first. A 2xx reply goes to onSuccess with its body,
     * anything else to onFailure with the status code (-1 when no reply came). An interrupt of the
     * calling thread ends in onCancelled.
     */
    public static void callGet(String path, String query, boolean isQueryEncoded, ResultCallBack callBack) {
        HttpURLConnection connection = null;
        try {
            String url = Glob.moreAppsBaseUrl + path;
            if (!TextUtils.isEmpty(query)) {
                url += "?" + (isQueryEncoded ? query : encodeQuery(query));
            }
            FbbUtils.log("CallAPI", "GET " + url);
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            int code = connection.getResponseCode();
            InputStream inputStream = code >= 200 && code < 300 ? connection.getInputStream() : connection.getErrorStream();
            String body = inputStream == null ? "" : readFully(inputStream);
            if (Thread.currentThread().isInterrupted()) {
                callBack.onCancelled();
            } else if (code >= 200 && code < 300) {
                callBack.onSuccess(code, body);
            } else {
                callBack.onFailure(code, body);
            }
        } catch (IOException e) {
            if (Thread.currentThread().isInterrupted()) {
                callBack.onCancelled();
            } else {
                callBack.onFailure(-1, e.toString());
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String encodeQuery(String query) throws UnsupportedEncodingException {
        StringBuilder encoded = new StringBuilder();
        for (String pair : query.split("&")) {
            if (encoded.length() > 0) {
                encoded.append('&');
            }
            int separatorIndex = pair.indexOf('=');
            if (separatorIndex < 0) {
                encoded.append(URLEncoder.encode(pair, "UTF-8"));
            } else {
                encoded.append(URLEncoder.encode(pair.substring(0, separatorIndex), "UTF-8"))
                        .append('=')
                        .append(URLEncoder.encode(pair.substring(separatorIndex + 1), "UTF-8"));
            }
        }
        return encoded.toString();
    }

    private static String readFully(InputStream inputStream) throws IOException {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
            return outputStream.toString("UTF-8");
        } finally {
            inputStream.close();
        }
    }
}
