/*
 * Replaces Latin-typed words in a watched EditText with text in a chosen script, taking each word
 * from an in-memory cache or, on a miss, from a remote transliteration service. One shared
 * instance holds that cache, which is filled first from an asset file and then from words saved in
 * shared preferences. startListening attaches a TextWatcher, and after each edit the words before
 * the cursor are passed to doTransliterateRequestForWord, which either applies a cached result at
 * once or starts a TransliterateTask. Each result replaces the word in the field, fills a row of
 * suggestion views and is reported to the listener. New results are queued and written to
 * preferences when doSaveCurrentCachedWordsToSharedPrefs is called.
 */
package brinofen.stickermakerwhatsapp.image_editor.utils;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import brinofen.stickermakerwhatsapp.R;
import brinofen.stickermakerwhatsapp.boilerplate.utils.AsyncTaskV2;
import brinofen.stickermakerwhatsapp.boilerplate.utils.ExceptionManager;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbLogger;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.concurrent.Executor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocaleTransliterator implements FbbLogger {

    /**
     * Preference key for the JSON object of words fetched at runtime. It is read in
     * initializeVariables and merged into by the save task.
     */
    public static String TRANSLITERATOR_WORDS_CACHE_JSON = "TRANSLITERATOR_WORDS_CACHE_JSON";
    /**
     * Memoized request URL, filled on the first getTransliterationRequestUrl call and reset to
     * null by setTransliterationRequestUrl so that the next read comes from preferences again.
     */
    private static String tempCacheRequestUrl = null;

    private static String TRANSLITERATION_URL = "TRANSLITERATION_URL";

    private static LocaleTransliterator sharedInstance;

    /**
     * The instance is created on the first call, and the context passed then is kept for every
     * later asset read, preference read and view inflation.
     */
    public static LocaleTransliterator getSharedInstance(Context context) {
        if (sharedInstance == null) {
            sharedInstance = new LocaleTransliterator(context);
        }
        return sharedInstance;
    }

    Context context;

    public interface LocaleTransliteratorListener {

        public void onStartTransliterate(String keyword);

        public void onTransliterateError(String keyword, String errorMessage);

        public void onTransliterateSuccessful(String keyword, String localText, ArrayList<String> suggestions);

    }

    EditText editTextToListen;
    LinearLayout llTransliterationSuggestions;
    CustomFontLanguage selectedCustomFontLanguage;
    LocaleTransliteratorListener localeTransliteratorListener;

    /**
     * In-flight requests keyed by the query word. A word found here is not requested a second
     * time, and onPostExecute removes its entry.
     */
    LinkedHashMap<String, TransliterateTask> currentTransliterationTasks;
    /**
     * Keys join the language enum name, an underscore and the word, e.g. "HINDI_ghar". Values are
     * the comma-joined suggestions, and the first one is the default choice.
     */
    HashMap<String, String> transliterationCache;
    /**
     * Entries fetched since the last save. They are copied to a save task and then cleared.
     */
    HashMap<String, String> wordsToSaveToSharedPrefs;

    private LocaleTransliterator(Context context) {
        this.context = context;
        initialize();
    }

    TextWatcher textWatcher;

    /**
     * ---------------------------
     * INITIALIZER
     * ---------------------------
     */
    private void initialize() {
        initializeVariables();
        initializeTextWatcher();
    }

    /**
     * Asset entries are loaded before saved entries, so a saved entry replaces an asset entry with
     * the same key. The asset path always comes from HINDI, whatever language is selected later.
     */
    private void initializeVariables() {
        currentTransliterationTasks = new LinkedHashMap<>();
        transliterationCache = new HashMap<>();
        wordsToSaveToSharedPrefs = new HashMap<>();

        try {
            String wordsCacheJson = FbbUtils.getJsonFromAssets(context, CustomFontLanguage.HINDI.getWordsCacheFilePath());
            JSONObject jsonObject = new JSONObject(wordsCacheJson);

            // Add words cache from file
            {
                Iterator<String> keyIterator = jsonObject.keys();
                while (keyIterator.hasNext()) {
                    String key = keyIterator.next();
                    transliterationCache.put(key, jsonObject.getString(key));
                }
            }

            // Add currently cached words
            {
                String currentWordsCacheJson = FbbUtils.getStringFromSharedPreferences(context, TRANSLITERATOR_WORDS_CACHE_JSON, null);
                if (!TextUtils.isEmpty(currentWordsCacheJson)) {
                    JSONObject currentCacheJsonObject = new JSONObject(currentWordsCacheJson);
                    Iterator<String> currentCacheKeyIterator = currentCacheJsonObject.keys();
                    while (currentCacheKeyIterator.hasNext()) {
                        String key = currentCacheKeyIterator.next();
                        transliterationCache.put(key, currentCacheJsonObject.getString(key));
                    }
                }
            }

        } catch (JSONException e) {
            // A JSONException stops loading where it happens, and the entries put before it stay
            // in the cache.
            e.printStackTrace();
        }
    }

    /**
     * MY METHODS
     */
    public void stopListening() {
        // Does nothing when no field is being watched. Tasks still in flight are not cancelled;
        // because the listener is now null, their results are cached but not applied to the UI.
        if (editTextToListen != null) {
            editTextToListen.removeTextChangedListener(textWatcher);
            editTextToListen = null;
            llTransliterationSuggestions.removeAllViews();
            llTransliterationSuggestions = null;
            localeTransliteratorListener = null;
        }
    }

    /**
     * A save task is started only when new words are waiting. The task gets a copy of this map,
     * and the map is emptied once the task has been started.
     */
    public void doSaveCurrentCachedWordsToSharedPrefs() {
        log("doSaveCurrentCachedWordsToSharedPrefs called : " + wordsToSaveToSharedPrefs);
        if (wordsToSaveToSharedPrefs != null && !wordsToSaveToSharedPrefs.isEmpty()) {
            new SaveCurrentCachedWordsToSharedPrefsAsyncTaskV2(context, new HashMap<>(wordsToSaveToSharedPrefs)).executeOnPreferredExecutor();
            wordsToSaveToSharedPrefs.clear();
        }
    }

    public void startListening(EditText editTextToListen, LinearLayout llTransliterationSuggestions,
                               LocaleTransliteratorListener localeTransliteratorListener,
                               CustomFontLanguage transliterateKeyboard) {
        // Detaches any earlier field first, so the watcher is never left on an old EditText and is
        // not added twice to the same one.
        stopListening();

        log("startListening : " + editTextToListen);

        this.editTextToListen = editTextToListen;
        this.llTransliterationSuggestions = llTransliterationSuggestions;
        this.selectedCustomFontLanguage = transliterateKeyboard;
        this.localeTransliteratorListener = localeTransliteratorListener;
        this.editTextToListen.addTextChangedListener(textWatcher);
    }

    private void initializeTextWatcher() {
        textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, including the setText done when a result is applied. The
                // selected language is passed back in, so the null check in the callee leaves it
                // unchanged.
                doTransliterateRequestIfRequired(selectedCustomFontLanguage);
            }
        };
    }

    /**
     * String.replace swaps every occurrence of queryText, and the cursor then moves by the change
     * in length. Example: "ghar jao ab" with the cursor at 9 and "ghar" (4 chars) replaced by a
     * 2-char word gives a 9-char text, so the cursor goes to 9-4+2=7, still just before "ab".
     */
    private void updateTransliterationControlValue(String queryText, String localText, ArrayList<String> suggestions) {
        String currentText = this.editTextToListen.getText().toString();
        if (currentText.toLowerCase().contains(queryText.toLowerCase())) {
            String newText = currentText.replace(queryText, localText);
            int selectedIndx = this.editTextToListen.getSelectionStart();
            this.editTextToListen.setText(newText);
            try {
                if (newText.length() >= selectedIndx) {
                    this.editTextToListen.setSelection(selectedIndx - queryText.length() + localText.length());
                } else {
                    this.editTextToListen.setSelection(newText.length());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The row is rebuilt only when the word was found in the field.
            updateSuggestionsControl(queryText, suggestions);
        }
    }

    /**
     * The row's tag holds the text currently standing in the field for this word: the first
     * suggestion after a fill, then whatever was last clicked. Clicking a view swaps that text for
     * the view's tag, so the user can move between suggestions and back to the Latin word.
     */
    protected void suggestionItemClicked(View view) {
        log("suggestionItemClicked : " + view.getTag() +
                " ,, " + llTransliterationSuggestions.getTag());

        String localText = view.getTag() + "";
        String queryText = "" + llTransliterationSuggestions.getTag();

        String currentText = this.editTextToListen.getText().toString();
        // If the tagged text is no longer in the field, the click changes nothing.
        if (!currentText.toLowerCase().contains(queryText.toLowerCase())) {
        } else {
            String newText = currentText.replace(queryText, localText);
            this.editTextToListen.setText(newText);

            // Updating last selected value
            llTransliterationSuggestions.setTag(localText);
            try {
                // The cursor goes one character past the last occurrence of the inserted text,
                // i.e. after the character that follows the word.
                int finalPosition = newText.lastIndexOf(localText) + localText.length() + 1;
                this.editTextToListen.setSelection(finalPosition);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Shows at most three suggestions, followed by the original query so the user can revert. For
     * example, five suggestions give four views. For null or empty suggestions the row is left
     * empty and its tag is unchanged.
     */
    private void updateSuggestionsControl(String queryText, ArrayList<String> suggestions) {
        llTransliterationSuggestions.removeAllViews();

        if (suggestions == null || suggestions.size() == 0) {
            return;
        }

        int numberOfSuggestions = suggestions.size();
        numberOfSuggestions = numberOfSuggestions > 3 ? 3 : numberOfSuggestions;

        for (int i = 0; i < numberOfSuggestions; i++) {
            llTransliterationSuggestions.addView(createSuggestionView(suggestions.get(i)));
        }
        llTransliterationSuggestions.addView(createSuggestionView(queryText));
        // The tag is the first suggestion because that is the text
        // updateTransliterationControlValue has just put in the field, and it is what
        // suggestionItemClicked looks for.
        llTransliterationSuggestions.setTag(suggestions.get(0));
    }

    private View createSuggestionView(String suggestionText) {
        View view = LayoutInflater.from(context).inflate(R.layout.partial_ll_tranliteration_suggestion, null, false);
        // The tag carries the text that suggestionItemClicked reads back.
        view.setTag(suggestionText);
        TextView textView = view.findViewById(R.id.textView);
        textView.setText(suggestionText);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                suggestionItemClicked(v);
            }
        });
        return view;
    }

    /**
     * Public, so callers can switch the language and rescan. A null argument keeps the current
     * language.
     */
    public void doTransliterateRequestIfRequired(CustomFontLanguage transliterateKeyboard) {
        if (transliterateKeyboard != null) {
            this.selectedCustomFontLanguage = transliterateKeyboard;
        }

        if (this.editTextToListen == null) {
            log("doTransliterateRequestIfRequired : editText is null");
            return;
        }

        String fullText = this.editTextToListen.getText().toString();
        int selectionPosition = this.editTextToListen.getSelectionStart();

        // Only text before the cursor is considered, and nothing happens until that text holds a
        // space or a newline.
        fullText = fullText.substring(0, selectionPosition);

        log("doTransliterateRequestIfRequired : " + fullText);

        if (!TextUtils.isEmpty(fullText) && (fullText.contains(" ") || fullText.contains("\n"))) {
            // Java's \w matches only ASCII letters, digits and underscore, so already-replaced
            // non-Latin text is never matched again. Words that contain digits are dropped later
            // by isWordAscii.
            Pattern pattern = Pattern.compile("\\w+");
            Matcher myMatcher = pattern.matcher(fullText);

            while (myMatcher.find()) {
                String matchedWord = myMatcher.group();

                log("matchedWord : " + matchedWord);

                // The word the text ends with is still being typed and is skipped. For "ghar jao"
                // only "ghar" is sent; for "ghar jao " both words are sent.
                if (fullText.endsWith(matchedWord) || currentTransliterationTasks.containsKey(matchedWord)) {
                    continue;
                }
                doTransliterateRequestForWord(matchedWord, this.selectedCustomFontLanguage);
            }
        }
    }

    /**
     * Returns the started task, or null when nothing new was started: the word has non-ASCII
     * characters or digits, is already in flight, or was served from the cache.
     */
    private TransliterateTask doTransliterateRequestForWord(final String queryText, CustomFontLanguage transliterateKeyboard) {
        if (!isWordAscii(queryText)) {
            return null;
        }

        log("doTransliterateRequestForWord (" + queryText + ") : ");

        if (currentTransliterationTasks.containsKey(queryText)) {
            return null;
        }

        String key = transliterateKeyboard.name() + "_" + queryText;
        if (transliterationCache.containsKey(key)) {
            String localText = transliterationCache.get(key);
            // A cache hit is applied and reported synchronously, without onStartTransliterate. The
            // first comma-separated entry is the one written into the field.
            String[] suggestionsArray = localText.split(",");

            ArrayList<String> arrayList = new ArrayList<>();
            String selectedSuggestion = suggestionsArray[0];
            for (String item : suggestionsArray) {
                arrayList.add(item + "");
            }
            updateTransliterationControlValue(queryText, selectedSuggestion, arrayList);

            localeTransliteratorListener.onTransliterateSuccessful(queryText, selectedSuggestion, arrayList);

            return null;
        }

        TransliterateTask transliterateTask = new TransliterateTask(queryText);
        // The task is registered before it starts, so the watcher calls made while the request is
        // open see the word as in flight.
        currentTransliterationTasks.put(queryText, transliterateTask);

        transliterateTask.executeOnPreferredExecutor();

        return transliterateTask;
    }

    /**
     * Posts one word and passes either the raw response body or a JSON object with "error" and
     * "errorMessage" to onPostExecute, which applies, caches and reports the result.
     */
    private class TransliterateTask extends AsyncTaskV2<String, String, String> {
        static final String charsetName = "UTF-8";
        private static final String requestContentType =
                "application/x-www-form-urlencoded;charset=" + charsetName;

        String queryText;

        URL urlInstance;
        HttpURLConnection httpURLConnection = null;
        /**
         * Captured when the task is built, so the result is stored under the language in force at
         * request time even if the selection changes meanwhile.
         */
        CustomFontLanguage customFontLanguage = selectedCustomFontLanguage;

        public TransliterateTask(String queryText) {
            this.queryText = queryText;
        }

        @Override
        protected void onPreExecute() {
            if (localeTransliteratorListener != null) {
                localeTransliteratorListener.onStartTransliterate(queryText);
            }
        }

        @Override
        protected String doInBackground(String... params) {
            String response = "";
            try {
                urlInstance = new URL(getTransliterationRequestUrl(context));
                httpURLConnection = (HttpURLConnection) urlInstance.openConnection();
                httpURLConnection.setRequestProperty("Accept-Charset", charsetName);
                httpURLConnection.setRequestProperty("Content-Type",
                        requestContentType);
                // Both the read and connect timeouts are 30 seconds.
                httpURLConnection.setReadTimeout(30000);
                httpURLConnection.setConnectTimeout(30000);
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoInput(true);
                httpURLConnection.setDoOutput(true);

                //Send request
                OutputStream outputStream = httpURLConnection.getOutputStream();
                BufferedWriter bufferedWriter = new BufferedWriter(
                        new OutputStreamWriter(outputStream, charsetName));
                // Form-encoded body with the language code from the enum, fixed parameter values
                // and the encoded word as text.
                String query = String.format("itc=%s&num=%s&cp=%s&cs=%s&ie=%s&oe=%s&app=%s&text=%s",
                        URLEncoder.encode(customFontLanguage.getLanguageGoogleInputToolsCode(), charsetName),
                        URLEncoder.encode("3", charsetName),
                        URLEncoder.encode("0", charsetName),
                        URLEncoder.encode("0", charsetName),
                        URLEncoder.encode("utf-8", charsetName),
                        URLEncoder.encode("utf-8", charsetName),
                        URLEncoder.encode("demopage", charsetName),
                        URLEncoder.encode(queryText, charsetName)
                );

                FbbUtils.log("Transliterate Request : " + urlInstance + " ,, " + query);

                bufferedWriter.write(query);
                bufferedWriter.flush();
                bufferedWriter.close();
                outputStream.close();

                int responseCode = httpURLConnection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String line;
                    BufferedReader br = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                    while ((line = br.readLine()) != null) {
                        response += line;
                    }
                    br.close();
                } else {
                    // A non-200 status is turned into the same error JSON as an exception, so
                    // onPostExecute has a single path for failures.
                    response = "{ \"error\": true, \"errorMessage\" : " +
                            JSONObject.quote("Error code : " + responseCode) + " }";
                }

            } catch (Exception e) {
                FbbUtils.log("Error in ExecuteApiRequest (" + urlInstance + " - -1) "
                        + e.toString());
                response = "{ \"error\": true, \"errorMessage\" : " +
                        JSONObject.quote(ExceptionManager.getFriendlyErrorMessageFromException(e)) + " }";
            }
            try {
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
            } catch (Exception ignored) {
            }
            // Cleared after the request ends, so a later cancelAsyncTask finds no connection to
            // close.
            httpURLConnection = null;
            return response;
        }

        @Override
        protected void onPostExecute(String data) {
            FbbUtils.log("onPostExecute " + data);

            // Removed before the cancellation check, so the word is no longer marked in flight
            // even when the method returns early.
            currentTransliterationTasks.remove(queryText);

            if (isCancelled()) {
                return;
            }

            // Any body containing the quoted key "error" takes the error path.
            boolean isError = data != null && data.contains("\"error\"");

            if (isError) {
                String errorMessage = null;
                // The outer catch covers a body that is not a JSON object, and the inner catch
                // covers a bad errorMessage value. Both report a null message.
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    try {
                        if (jsonObject.has("errorMessage")) {
                            errorMessage = jsonObject.getString("errorMessage");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (localeTransliteratorListener != null) {
                            localeTransliteratorListener.onTransliterateError(queryText, null);
                        }
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (localeTransliteratorListener != null) {
                        localeTransliteratorListener.onTransliterateError(queryText, null);
                    }
                    return;
                }

                if (localeTransliteratorListener != null) {
                    localeTransliteratorListener.onTransliterateError(queryText, errorMessage);
                }
            } else {
                ArrayList<String> arrayList = new ArrayList<>();
                String selectedSuggestion = null;
                try {
                    // The expected shape is [x, [[word, [s1, s2, s3]]]]: element 1, then its
                    // element 0, then that element's item 1 holds the suggestions, and s1 becomes
                    // the default. Any mismatch leaves selectedSuggestion null.
                    JSONArray jsonArray = new JSONArray(data);
                    jsonArray = jsonArray.getJSONArray(1);
                    jsonArray = jsonArray.getJSONArray(0);
                    jsonArray = jsonArray.getJSONArray(1);

                    selectedSuggestion = jsonArray.getString(0);

                    for (int i = 0; i < jsonArray.length(); i++) {
                        arrayList.add(jsonArray.get(i) + "");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Results are cached and queued for saving even after stopListening. They only
                // touch the UI while a listener is attached, because stopListening clears the
                // listener together with the field.
                if (selectedSuggestion != null) {
                    String key = customFontLanguage.name() + "_" + queryText;
                    transliterationCache.put(key, TextUtils.join(",", arrayList));
                    wordsToSaveToSharedPrefs.put(key, TextUtils.join(",", arrayList));
                }

                if (localeTransliteratorListener == null) {
                    return;
                }

                if (selectedSuggestion != null) {
                    updateTransliterationControlValue(queryText, selectedSuggestion, arrayList);
                    localeTransliteratorListener.onTransliterateSuccessful(queryText, selectedSuggestion, arrayList);
                } else {
                    // Reached when the response could not be parsed into at least one suggestion.
                    localeTransliteratorListener.onTransliterateError(queryText, "Error parsing value : " + queryText);
                }

            }

        }

        @Override
        protected Executor getPreferredExecutor() {
            return EXECUTORS.SIMULTANEOUS;
        }

        @Override
        public void cancelAsyncTask(boolean isUserInteracting) {
            // The isCancelled check makes a repeat call do nothing. The disconnect runs on its own
            // thread against whatever connection doInBackground still holds.
            if (!isCancelled()) {
                cancel(true);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (httpURLConnection != null) {
                                httpURLConnection.disconnect();
                            }
                        } catch (Exception ignored) {
                        }
                        FbbUtils.log("============= Done cancel Getting Transliterate =============");
                    }
                }).start();
            }
        }

    }

    // Util Methods

    public boolean isWordAscii(String word) {
        // Rejects any character at or above 0x80 and any digit, so "ab12" fails. An empty string
        // passes.
        for (int i = 0; i < word.length(); i++) {
            char ch = word.charAt(i);
            if (ch >= 0x80) {
                return false;
            }
            if (ch >= '0' && ch <= '9') {
                return false;
            }
        }
        return true;
    }

    public static void setTransliterationRequestUrl(Context mContext, String url) {
        // Clearing the memo makes the next getTransliterationRequestUrl read the new value.
        FbbUtils.saveToSharedPreferences(mContext, TRANSLITERATION_URL, url);
        tempCacheRequestUrl = null;
    }

    public static String getTransliterationRequestUrl(Context mContext) {
        if (tempCacheRequestUrl != null) {
            return tempCacheRequestUrl;
        }
        // The default is used when no URL has been saved.
        tempCacheRequestUrl = FbbUtils.getStringFromSharedPreferences(mContext, TRANSLITERATION_URL, "http://inputtools.google.com/request");
        return tempCacheRequestUrl;
    }

    // FbbLogger Methods

    @Override
    public void log(String message) {
        // Log lines are tagged with the runtime simple class name.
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

    /**
     * Merges one batch into the stored JSON: it reads the saved object (or starts an empty one),
     * puts each key so that existing keys are overwritten, and writes the whole object back.
     */
    private static class SaveCurrentCachedWordsToSharedPrefsAsyncTaskV2 extends AsyncTaskV2<String, String, String> {

        Context context;
        HashMap<String, String> wordsToSaveToSharedPrefs;

        public SaveCurrentCachedWordsToSharedPrefsAsyncTaskV2(Context context, HashMap<String, String> wordsToSaveToSharedPrefs) {
            this.context = context;
            this.wordsToSaveToSharedPrefs = wordsToSaveToSharedPrefs;
        }

        @Override
        protected Executor getPreferredExecutor() {
            return EXECUTORS.SIMULTANEOUS;
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                String currentWordsCacheJson = FbbUtils.getStringFromSharedPreferences(context, TRANSLITERATOR_WORDS_CACHE_JSON, null);
                JSONObject jsonObject;
                if (TextUtils.isEmpty(currentWordsCacheJson)) {
                    jsonObject = new JSONObject();
                } else {
                    jsonObject = new JSONObject(currentWordsCacheJson);
                }
                Iterator<String> currentCacheKeyIterator = this.wordsToSaveToSharedPrefs.keySet().iterator();
                while (currentCacheKeyIterator.hasNext()) {
                    String key = currentCacheKeyIterator.next();
                    jsonObject.put(key, this.wordsToSaveToSharedPrefs.get(key));
                }
                FbbUtils.saveToSharedPreferences(this.context, TRANSLITERATOR_WORDS_CACHE_JSON, jsonObject.toString());
                // Clears only this task's copy, not the instance's pending map.
                this.wordsToSaveToSharedPrefs.clear();

                FbbUtils.log("Saving SaveCurrentCachedWordsToSharedPrefsAsyncTaskV2 Finished");
            } catch (Exception e) {
                // On any failure, including a stored value that is not JSON, the batch is dropped
                // and preferences are left as they were.
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Left empty, so cancelling has no effect on a save that is already running.
         */
        @Override
        public void cancelAsyncTask(boolean isUserInteracting) {

        }

    }

}
