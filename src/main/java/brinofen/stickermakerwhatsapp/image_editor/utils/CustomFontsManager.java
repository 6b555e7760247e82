/*
 * Keeps one manager per font language that merges three font sources: inbuilt fonts listed in an
 * asset configuration, downloaded fonts listed in a per-language JSON file, and local .ttf files
 * found in the language's UNICODE and LEGACY folders. getSharedInstance builds each manager once,
 * and its constructor reads all three sources. Later changes go through the add, remove and reload
 * methods, which keep each JSON array in step with its font list and write the array back to disk.
 * Recently used font ids are stored per language in shared preferences, and the server catalogue
 * of downloadable fonts is cached statically after its first successful fetch.
 */
package brinofen.stickermakerwhatsapp.image_editor.utils;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbApi;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbFileSystem;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;
import brinofen.stickermakerwhatsapp.boilerplate.utils.UserRegistrationManager;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomFontsManager {

    private static final String RECENTLY_USED_CUSTOM_FONTS = "RECENTLY_USED_CUSTOM_FONTS_@language@";

    /**
     * Created lazily by getSharedInstance and keyed by language; entries are never removed, so
     * each manager lives as long as the process.
     */
    static HashMap<CustomFontLanguage, CustomFontsManager> customFontManagersCache;
    /**
     * Server catalogue of downloadable fonts. It stays null until the first fetch succeeds, and
     * after that requests are answered from it.
     */
    public static JSONObject availableCustomFonts;

    Context context;
    CustomFontLanguage language;

    ArrayList<CustomFont> inbuiltCustomFonts;
    ArrayList<CustomFont> downloadedCustomFonts;
    ArrayList<CustomFont> localCustomFonts;
    /**
     * Raw JSON mirrors of the downloaded and local lists. The downloaded array is what gets
     * written back to the download configuration file.
     */
    JSONArray downloadedFontsJsonArr;
    JSONArray localFontsJsonArr;

    /**
     * Stores the application context rather than the caller's because the manager stays in a
     * static cache. A second call for the same language returns the first instance without
     * rereading any source.
     */
    public static CustomFontsManager getSharedInstance(Context context, CustomFontLanguage language) {
        Context applicationContext = context.getApplicationContext();
        if (customFontManagersCache == null) {
            customFontManagersCache = new HashMap<>();
        }

        if (!customFontManagersCache.containsKey(language)) {
            customFontManagersCache.put(language, new CustomFontsManager(applicationContext, language));
        }

        return customFontManagersCache.get(language);
    }

    private CustomFontsManager(Context context, CustomFontLanguage language) {
        this.context = context;
        this.language = language;
        initialize();
    }

    private void initialize() {
        initializeVariables();
    }

    /**
     * Order matters: directories are created first so the later scans and writes have a place to
     * go. If the asset configuration cannot be read, the outer catch also skips the downloaded and
     * local steps, leaving those lists unset.
     */
    private void initializeVariables() {
        // Create directories
        if (!FbbFileSystem.getCustomFontsDirectory().exists()) {
            FbbFileSystem.getCustomFontsDirectory().mkdirs();
        }
        if (!FbbFileSystem.getLocalFontsDirectory().exists()) {
            FbbFileSystem.getLocalFontsDirectory().mkdirs();
        }
        language.createRequiredLocalFontsDirectories();

        try {
            // Read inbuilt fonts from assets: fonts/<language>/configuration.json
            FbbUtils.log("Getting font configuration : " + language.getConfigurationFilePath());
            JSONArray inbuiltCustomFontsJson = new JSONArray(FbbUtils.getJsonFromAssets(context, language.getConfigurationFilePath()));

            inbuiltCustomFonts = new ArrayList<>();
            for (int i = 0; i < inbuiltCustomFontsJson.length(); i++) {
                // The two trailing flags differ by source: false/false for inbuilt entries,
                // true/false for downloaded ones and false/true for local ones.
                inbuiltCustomFonts.add(CustomFont.from(inbuiltCustomFontsJson.getJSONObject(i), language, false, false));
            }

            // Read downloaded fonts from <language>.json, if present
            FbbUtils.log("Getting downloaded font configuration : " + language.getDownloadConfigurationFile());
            // Starts empty, so a missing download file simply yields no downloaded fonts.
            downloadedFontsJsonArr = new JSONArray();
            if (language.getDownloadConfigurationFile().exists()) {
                try {
                    downloadedFontsJsonArr = new JSONArray(FbbUtils.getJsonFromFile(language.getDownloadConfigurationFile()));
                } catch (Exception e) {
                    // An unreadable file is treated like a missing one, so the list starts empty.
                    e.printStackTrace();
                    downloadedFontsJsonArr = new JSONArray();
                }
            }

            downloadedCustomFonts = new ArrayList<>();
            for (int i = 0; i < downloadedFontsJsonArr.length(); i++) {
                downloadedCustomFonts.add(CustomFont.from(downloadedFontsJsonArr.getJSONObject(i), language, true, false));
            }

            // Initialize local fonts
            reloadLocalFontsFromDisk(false);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Ids match case-insensitively and the first hit wins, so an inbuilt font shadows a downloaded
     * or local font with the same id. A null id matches nothing, and the method returns null.
     */
    public CustomFont getCustomFontFromId(String id) {

        for (CustomFont customFont : inbuiltCustomFonts) {
            if (customFont.getId().equalsIgnoreCase(id)) {
                return customFont;
            }
        }

        for (CustomFont customFont : downloadedCustomFonts) {
            if (customFont.getId().equalsIgnoreCase(id)) {
                return customFont;
            }
        }

        for (CustomFont customFont : localCustomFonts) {
            if (customFont.getId().equalsIgnoreCase(id)) {
                return customFont;
            }
        }

        return null;
    }

    // Internal default (stock) fonts

    public ArrayList<CustomFont> getInbuiltCustomFonts() {
        return inbuiltCustomFonts;
    }

    // Downloaded Custom Fonts

    public ArrayList<CustomFont> getDownloadedCustomFonts() {
        return downloadedCustomFonts;
    }

    /**
     * Only fonts marked as downloaded are handled; null or any other font returns false and
     * changes nothing. This method removes the configuration entry and the list item but does not
     * delete any font file.
     */
    public boolean removeDownloadedCustomFont(CustomFont customFont) {
        if (customFont != null && customFont.isDownloaded()) {

            // Remove from local variable here
            JSONArray tempJsonArr = new JSONArray();
            // Rebuilds the array without the matching entries. Ids are compared case-sensitively
            // here, unlike in getCustomFontFromId. An entry without an id throws, is caught, and
            // is dropped as well.
            for (int i = 0, count = 0; i < downloadedFontsJsonArr.length(); i++) {
                try {
                    JSONObject jsonObject = downloadedFontsJsonArr.getJSONObject(i);
                    if (!jsonObject.getString("id").equals(customFont.getId())) { // IF NOT MATCH THEN KEEP
                        tempJsonArr.put(count++, jsonObject);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            downloadedFontsJsonArr = tempJsonArr;
            // ArrayList.remove matches with CustomFont equality, so the passed object should be
            // the one held in this list.
            downloadedCustomFonts.remove(customFont);

            // Save this to disk too
            FbbUtils.createAndSaveFile(language.getDownloadConfigurationFilePath(), downloadedFontsJsonArr.toString());

            return true;
        } else {
            return false;
        }
    }

    // Local Custom Fonts (from Legacy or Unicode folder)

    public ArrayList<CustomFont> getLocalCustomFonts() {
        return localCustomFonts;
    }

    /**
     * Scans UNICODE, then LEGACY, for files ending in lower-case .ttf and writes one entry per
     * file to the language's configuration.json, unicode entries first. Each entry uses the
     * cleaned file name as id and fontFamily, the raw name as filename, and fixed defaults of
     * Normal and size 30.
     */
    private void makeListOfLocalFontsFromDisk() {
        // This local variable shadows the field; the field is filled later when
        // reloadLocalFontsFromDisk reads the written file.
        JSONArray localFontsJsonArr = new JSONArray();

        File files[] = language.getLocalFontsUnicodeDirectory().listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name != null && name.endsWith(".ttf");
            }
        });

        // listFiles returns null when the folder is missing or unreadable. In that case neither
        // the legacy scan nor the file write happens, so any existing configuration.json stays as
        // it is.
        if (files != null) {
            for (File file : files) {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("id", FbbUtils.replaceIllegalCharsInFileName(file.getName()));
                    jsonObject.put("fontFamily", FbbUtils.replaceIllegalCharsInFileName(file.getName()));
                    jsonObject.put("filename", file.getName());
                    jsonObject.put("fontSubFamily", "Normal");
                    jsonObject.put("defaultFontSize", 30);
                    jsonObject.put("isUnicodeSupported", true);  // YES since it is in unicode folder
                    localFontsJsonArr.put(jsonObject);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            files = language.getLocalFontsLegacyDirectory().listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name != null && name.endsWith(".ttf");
                }
            });

            if (files != null) {
                for (File file : files) {
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("id", FbbUtils.replaceIllegalCharsInFileName(file.getName()));
                        jsonObject.put("fontFamily", FbbUtils.replaceIllegalCharsInFileName(file.getName()));
                        jsonObject.put("filename", file.getName());
                        jsonObject.put("fontSubFamily", "Normal");
                        jsonObject.put("defaultFontSize", 30);
                        jsonObject.put("isUnicodeSupported", false);  // NO since it is in legacy folder
                        localFontsJsonArr.put(jsonObject);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            FbbUtils.createAndSaveFile(language.getLocalConfigurationFile().getAbsolutePath(), localFontsJsonArr.toString());
        }
    }

    /**
     * Without forceRecreate, an existing configuration.json is reused, so .ttf files added to the
     * folders later appear only after a forced rescan. The list object is cleared and refilled
     * rather than replaced, so callers holding the list from getLocalCustomFonts see the new
     * contents. Invalid JSON in the file throws JSONException.
     */
    public void reloadLocalFontsFromDisk(boolean forceRecreate) throws JSONException {
        FbbUtils.log("Getting local font configuration : " + language.getLocalConfigurationFile());

        localFontsJsonArr = new JSONArray();

        if (forceRecreate || !language.getLocalConfigurationFile().exists()) {
            makeListOfLocalFontsFromDisk();
        }

        // Checked again because the rescan writes the file only when the unicode folder could be
        // listed.
        if (language.getLocalConfigurationFile().exists()) {
            localFontsJsonArr = new JSONArray(FbbUtils.getJsonFromFile(language.getLocalConfigurationFile()));
        }

        if (localCustomFonts == null) {
            localCustomFonts = new ArrayList<>();
        }

        localCustomFonts.clear();
        for (int i = 0; i < localFontsJsonArr.length(); i++) {
            localCustomFonts.add(CustomFont.from(localFontsJsonArr.getJSONObject(i), language, false, true));
        }
    }

    // Recently used fonts

    public ArrayList<CustomFont> getRecentlyUsedCustomFonts() {

        // With nothing saved, the list holds just the default font. Saved ids that no longer
        // resolve, such as a removed download, are skipped. On a parse error, the fonts collected
        // so far are returned.
        ArrayList<CustomFont> response = new ArrayList<>();

        String recentlyUsedList = FbbUtils.getStringFromSharedPreferences(context, RECENTLY_USED_CUSTOM_FONTS.toString().replace("@language@", language.toString()), null);
        if (TextUtils.isEmpty(recentlyUsedList)) {
            response.add(getDefaultCustomFont());
        } else {
            try {
                JSONArray recentlyUsedArr = new JSONArray(recentlyUsedList);

                for (int i = 0; i < recentlyUsedArr.length(); i++) {
                    String customFontId = recentlyUsedArr.getString(i);
                    CustomFont customFont = getCustomFontFromId(customFontId);
                    if (customFont != null) {
                        response.add(customFont);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return response;
    }

    public void saveToRecentlyUsedCustomFonts(CustomFont customFont) {

        // Moves the chosen font to the front, e.g. saved [a, b, c] and choosing b gives [b, a, c].
        // With nothing saved yet, the read returns the default font, so the first save stores the
        // chosen font followed by the default. The list has no size cap.
        ArrayList<CustomFont> recentCustomFonts = getRecentlyUsedCustomFonts();

        if (recentCustomFonts.indexOf(customFont) != -1) {
            recentCustomFonts.remove(customFont);
        }
        recentCustomFonts.add(0, customFont);

        JSONArray recentCustomFontsArr = new JSONArray();

        int count = 0;
        for (CustomFont cf : recentCustomFonts) {
            try {
                recentCustomFontsArr.put(count++, cf.getId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        FbbUtils.saveToSharedPreferences(context, RECENTLY_USED_CUSTOM_FONTS.toString().replace("@language@", language.toString()), recentCustomFontsArr.toString());
    }


    /**
     * ****************
     * MISC FUNCTIONS *
     * ****************
     */

    public void saveAndAddNewDownloadedCustomFont(JSONObject jsonObject, CustomFont customFont) throws JSONException {
        // Appends both forms. The caller passes the JSON entry and the font object for the same
        // font, and no duplicate check is made.
        log("saveAndAddNewDownloadedCustomFont : " + customFont);
        // Add to local jsonArray
        downloadedFontsJsonArr.put(downloadedFontsJsonArr.length(), jsonObject);
        downloadedCustomFonts.add(customFont);

        // Save this to disk too
        FbbUtils.createAndSaveFile(language.getDownloadConfigurationFilePath(), downloadedFontsJsonArr.toString());
        log("saveAndAddNewDownloadedCustomFont json written to : " + language.getDownloadConfigurationFilePath());
    }

    /**
     * Falls back to the first downloaded font when there are no inbuilt ones. With both lists
     * empty, get(0) throws IndexOutOfBoundsException.
     */
    public CustomFont getDefaultCustomFont() {
        if (inbuiltCustomFonts.size() > 0) {
            return inbuiltCustomFonts.get(0);
        } else {
            return downloadedCustomFonts.get(0);
        }
    }

    /**
     * The first call sends a request carrying the device id and returns that request's task. Later
     * calls replay the cached object to the listener after 1500 ms and return null instead of a
     * task.
     */
    public static FbbApi.ExecuteApiRequestAsyncTask getAllAvailableCustomFontsToDownloadDataFromServer(final Context context, final GetAllAvailableCustomFontsToDownloadDataListener listener) {

        if (availableCustomFonts == null) {
            return FbbApi.executeApiRequest(new FbbApi.SimpleApiRequestExpectingObjectListener() {
                @Override
                public void onApiRequestDone(JSONObject serverResponseJsonObj) {
                    try {
                        // If the response lacks customFonts, the exception is caught and neither
                        // listener method runs. The cache stays null, so the next call fetches
                        // again.
                        availableCustomFonts = serverResponseJsonObj.getJSONObject("customFonts");
                        listener.onGetAllAvailableCustomFontsToDownloadDataListenerSuccessful(availableCustomFonts);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onApiRequestError(String message) {
                    listener.onGetAllAvailableCustomFontsToDownloadDataListenerError(message);
                }

                @Override
                public void onApiRequestAlways(String message) {
                    FbbUtils.log("onApiRequestAlways :" + message);
                }

                @Override
                public JSONObject getApiRequestPayloadConfig() throws JSONException {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("deviceUniqueId", UserRegistrationManager.getInstance(context).getDeviceUniqueId());
                    return jsonObject;
                }

                @Override
                public FbbApi.ApiEndpoints getApiRequestEndPoint() {
                    return FbbApi.ApiEndpoints.GET_ALL_CUSTOM_FONTS_DATA;
                }
            });
        } else {
            // new Handler() binds to the current thread's Looper, so this branch needs a thread
            // with a Looper, such as the main thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    listener.onGetAllAvailableCustomFontsToDownloadDataListenerSuccessful(availableCustomFonts);
                }
            }, 1500);
        }

        return null;
    }

    public static void log(String message) {
        FbbUtils.log("CustomFontsManager", message);
    }

    /**
     * Receives the catalogue from either the network path or the cached delayed path, or the
     * server's error message.
     */
    public interface GetAllAvailableCustomFontsToDownloadDataListener {
        void onGetAllAvailableCustomFontsToDownloadDataListenerSuccessful(JSONObject customFontsData);

        void onGetAllAvailableCustomFontsToDownloadDataListenerError(String message);
    }
}
