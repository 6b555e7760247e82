/*
 * Converts Unicode text to an ASCII form by running JavaScript in a WebView that loads a local
 * asset page. One shared instance is created lazily. On API 25 and above, the result comes
 * straight back through evaluateJavascript and is read either as an object's result field or as a
 * quoted string. Below API 25, the script is started through a javascript: URL and the page
 * answers through the Android interface. Those answers are matched to waiting listeners in
 * first-in-first-out order, which assumes the page replies in call order.
 */
package brinofen.stickermakerwhatsapp.image_editor.utils;

import android.content.Context;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;

import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class UnicodeToAsciiConverter {

    Context context;
    WebView webView;
    String selectedFont;

    public interface DoConversionListener {
        void onConverted(String unicode, String ascii);
    }
    private final Queue<DoConversionListener> pendingDoConversionListeners = new ConcurrentLinkedQueue<>();

    private static UnicodeToAsciiConverter sharedInstance = null;
    /**
     * Created on the first call; later calls return that instance and ignore their context
     * argument, so the WebView stays tied to the first context.
     */
    public static UnicodeToAsciiConverter getSharedInstance(Context context){
        if(sharedInstance == null){
            sharedInstance = new UnicodeToAsciiConverter(context);
        }
        return sharedInstance;
    }

    private UnicodeToAsciiConverter(Context context){
        this.context = context;
        initialize();
    }

    private void initialize(){
        initializeVariables();
        initializeWebView();
    }

    private void initializeWebView(){
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);

        // Registers ConverterInterface as the page's Android object, which the pre-API-25 path
        // depends on for its results.
        webView.addJavascriptInterface( new ConverterInterface(), "Android");

        // The page must define convertUnicodeToHindiAscii and
        // convertUnicodeToHindiAsciiWithCallback, the two functions the conversion paths invoke.
        webView.loadUrl("file:///android_asset/unicodeToAsciiMaps/index.html");
    }

    /**
     * Only exceptions thrown while starting the call are caught here; in that case the listener
     * receives the input text as both arguments.
     */
    public void doConversion(String text, final DoConversionListener listener){
        try {
            doConversionInJavaScript(text, listener);
        } catch(Exception ex){
            ex.printStackTrace();
            listener.onConverted(text, text);
        }
    }

    public void doConversionInJavaScript(String text, final DoConversionListener listener){
        if(android.os.Build.VERSION.SDK_INT >= 25){

            String stext = text;
            try {
                // Quoting turns the text into a JavaScript string literal, e.g. a"b becomes
                // "a\"b", so it can be spliced into the script; on failure the raw text is used.
                stext = JSONObject.quote(text);
            } catch (Exception e) {
                log("UnsupportedEncodingException convert " + e.toString());
                e.printStackTrace();
            }
            final String originalText = text;
            webView.evaluateJavascript("window.convertUnicodeToHindiAscii(" + stext + ");",
                new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        log("onReceiveValue : " + s);
                        try {
                            // The script's return value arrives JSON-encoded; an object such as
                            // {"result":"x"} yields x, while a plain string value makes this
                            // constructor throw and falls to the catch.
                            JSONObject jsonObject = new JSONObject(s);
                            log("onReceiveValue as json : " + jsonObject.getString("result"));

                            listener.onConverted(originalText, jsonObject.getString("result"));
                        } catch(Exception ex) {
                            ex.printStackTrace();

                            // Not a JSON object: decode a quoted JSON string literal, escapes included
                            String asciiText = s;
                            // A value in quotes is decoded, e.g. "ab" in quotes becomes ab;
                            // anything else stays as it is.
                            if(s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")){
                                // If decoding fails, the still-quoted value is passed on
                                // unchanged.
                                try {
                                    asciiText = (String) new JSONTokener(s).nextValue();
                                } catch(Exception decodeEx) {
                                    decodeEx.printStackTrace();
                                }
                            }

                            log("onReceiveValue trim : " + asciiText);
                            listener.onConverted(originalText, asciiText);
                        }
                    }
                }
            );
        } else {
            // Result arrives later through ConverterInterface.onConversionComplete
            log("doing conv with call back " + text);
            String stext = text;
            try {
                stext = JSONObject.quote(text);
            } catch (Exception e) {
                log("UnsupportedEncodingException convert " + e.toString());
                e.printStackTrace();
            }
            // Queued before the script is triggered so the listener is already waiting when the
            // page calls back.
            pendingDoConversionListeners.add(listener);
            webView.loadUrl("javascript:convertUnicodeToHindiAsciiWithCallback(" + stext + ")");
        }
    }

    private class  ConverterInterface{
        @JavascriptInterface
        public void onConversionComplete(String unicodeText, String asciiText){
            log("onConversionComplete : " + unicodeText + ",," + asciiText);
            // Takes the oldest waiting listener; a callback with nothing queued is dropped, and
            // the listener receives the page's unicodeText rather than the caller's string.
            DoConversionListener pendingListener = pendingDoConversionListeners.poll();
            if(pendingListener != null){
                pendingListener.onConverted(unicodeText, asciiText);
            }
        }
    }


    /**  Logger methods                                    **/

    public void log(String message) {
        FbbUtils.log(getClass().getSimpleName(), message);
    }

    public void logError(String message) {
        FbbUtils.logError(getClass().getSimpleName(), message);
    }

    public void logWarning(String message) {
        FbbUtils.logWarning(getClass().getSimpleName(), message);
    }

    /**  initialization methods                            **/

    private void initializeVariables(){

    }
}
