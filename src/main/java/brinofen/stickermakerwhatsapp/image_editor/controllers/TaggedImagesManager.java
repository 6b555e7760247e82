/*
 * Keeps tag metadata for tagged images (categories, persons, keywords) in one shared instance. The
 * metadata is loaded from shared preferences when the instance is built.
 * getAllTaggedImageTagsFromServer refreshes it by writing the server's JSON back to preferences
 * and rerunning the matching init method. getTaggedImagesFromServer sends a paged, filtered query,
 * replaces an in-memory image cache with each page, and maps related category ids against the
 * loaded categories, so categories must already be loaded for those ids to resolve. Two
 * epoch-millisecond timestamps in preferences limit the tag refresh and the pruning of old files
 * to one pass per twelve-hour window, and callers get results through two listener interfaces.
 */
package brinofen.stickermakerwhatsapp.image_editor.controllers;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import brinofen.stickermakerwhatsapp.R;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbApi;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbFileSystem;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbLogger;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;
import brinofen.stickermakerwhatsapp.boilerplate.utils.UserRegistrationManager;
import brinofen.stickermakerwhatsapp.image_editor.models.TaggedImage;
import brinofen.stickermakerwhatsapp.image_editor.models.TaggedImageCategory;
import brinofen.stickermakerwhatsapp.image_editor.models.TaggedImagePerson;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements FbbLogger so that every log line from this class is tagged with its simple class
 * name.
 */
public class TaggedImagesManager implements FbbLogger{

    /**
     * Preference key for a JSON array of images shown as shortcuts;
     * getTaggedImagesToShowInStartNewEditorFragment reads it and falls back to a bundled string
     * resource when it is absent.
     */
    public static final String TAGGED_IMAGES_TO_SHOW_IN_SHORTCUT = "TAGGED_IMAGES_TO_SHOW_IN_SHORTCUT";

    /**
     * Created on the first getInstance call and reused afterwards, so the Context passed to later
     * calls is ignored.
     */
    public static TaggedImagesManager sharedInstance;
    /**
     * An Activity is swapped for its application context, so this long-lived instance does not
     * keep an Activity reachable.
     */
    public Context applicationContext;

    /**
     * The three tag lists are cleared and refilled in place by the init methods rather than
     * reassigned, so a list returned by a getter reflects later reloads.
     */
    ArrayList<TaggedImagePerson> taggedImagePersons;
    ArrayList<TaggedImageCategory> taggedImageCategories;
    ArrayList<String> taggedImageKeywords;

    /**
     * Holds only the images from the most recent page response and is emptied at the start of each
     * such response.
     */
    ArrayList<TaggedImage> taggedImagesCache = new ArrayList<>();

    /**
     * Only the first caller's context is used to build the instance.
     */
    public static TaggedImagesManager getInstance(Context context) {
        if (sharedInstance != null) return sharedInstance;
        sharedInstance = new TaggedImagesManager(context);
        return sharedInstance;
    }

    private TaggedImagesManager(Context context) {
        applicationContext = (context instanceof Activity) ? context.getApplicationContext() : context;

        // Each init method reads its own preference key, so their order does not matter; with
        // nothing stored, each list ends empty rather than null.
        initTaggedImageCategoriesFromSharedPrefs();
        initTaggedImagePersonsFromSharedPrefs();
        initTaggedImageKeywordsFromSharedPrefs();
    }

    /**
     * Linear scan that returns the first category with a matching id, or null; the server response
     * handler uses it to turn related-category ids into local objects.
     */
    public TaggedImageCategory getTaggedImageCategoryFromId(long id) {
        for (TaggedImageCategory taggedImageCategory : taggedImageCategories) {
            if (taggedImageCategory.getId() == id)
                return taggedImageCategory;
        }
        return null;
    }

    public ArrayList<TaggedImageCategory> getTaggedImageCategories() {
        return taggedImageCategories;
    }

    /**
     * Safe to call again to reload. The list is cleared before parsing, so stored JSON that cannot
     * be parsed as an array leaves it empty.
     */
    public void initTaggedImageCategoriesFromSharedPrefs() {
        if (taggedImageCategories == null) {
            taggedImageCategories = new ArrayList<>();
        }
        taggedImageCategories.clear();

        String categoriesJSON = FbbUtils.getStringFromSharedPreferences(applicationContext, Constants.TAGGED_IMAGE_CATEGORIES_JSON_SHARED_PREFS, null);
        if (!TextUtils.isEmpty(categoriesJSON)) {
            try {
                JSONArray jsonArray = new JSONArray(categoriesJSON);
                taggedImageCategories.addAll(convertJsonArrayOfTaggedImageCategoriesToArrayList(jsonArray));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * An entry that fails to parse is skipped without stopping the loop. Duplicates are dropped
     * using whatever equality TaggedImageCategory defines.
     */
    private ArrayList<TaggedImageCategory> convertJsonArrayOfTaggedImageCategoriesToArrayList(JSONArray jsonArray) {
        ArrayList<TaggedImageCategory> taggedImageCategories = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                TaggedImageCategory category = TaggedImageCategory.from(jsonArray.getJSONObject(i));
                if (!taggedImageCategories.contains(category))
                    taggedImageCategories.add(category);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return taggedImageCategories;
    }

    public ArrayList<TaggedImagePerson> getTaggedImagePersons() {
        return taggedImagePersons;
    }

    /**
     * Same reload pattern as the categories: clear, read the JSON array from preferences, then
     * keep only entries that parse and are not duplicates.
     */
    public void initTaggedImagePersonsFromSharedPrefs() {
        if (taggedImagePersons == null) {
            taggedImagePersons = new ArrayList<>();
        }
        taggedImagePersons.clear();

        String personsJSON = FbbUtils.getStringFromSharedPreferences(applicationContext, Constants.TAGGED_IMAGE_PERSONS_JSON_SHARED_PREFS, null);
        if (!TextUtils.isEmpty(personsJSON)) {
            try {
                JSONArray jsonArray = new JSONArray(personsJSON);
                taggedImagePersons.addAll(convertJsonArrayOfTaggedImagePersonsToArrayList(jsonArray));

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Skips entries that fail to parse and drops duplicates according to TaggedImagePerson
     * equality.
     */
    private ArrayList<TaggedImagePerson> convertJsonArrayOfTaggedImagePersonsToArrayList(JSONArray jsonArray) {
        ArrayList<TaggedImagePerson> taggedImagePersons = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                TaggedImagePerson taggedImagePerson = TaggedImagePerson.from(jsonArray.getJSONObject(i));
                if (!taggedImagePersons.contains(taggedImagePerson))
                    taggedImagePersons.add(taggedImagePerson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return taggedImagePersons;
    }

    public ArrayList<String> getTaggedImageKeywords() {
        return taggedImageKeywords;
    }

    /**
     * Keywords are stored as a comma-separated string, so "cat,dog,cat" loads as [cat, dog].
     * String.split keeps a middle empty segment, so "a,,b" yields an empty keyword, but it drops
     * trailing empty segments.
     */
    public void initTaggedImageKeywordsFromSharedPrefs() {
        if (taggedImageKeywords == null) {
            taggedImageKeywords = new ArrayList<>();
        }
        taggedImageKeywords.clear();

        String keywordsCSV = FbbUtils.getStringFromSharedPreferences(applicationContext, Constants.TAGGED_IMAGE_KEYWORDS_CSV_SHARED_PREFS, null);
        if (!TextUtils.isEmpty(keywordsCSV)) {
            for (String tag : keywordsCSV.split(",")) {
                if (!taggedImageKeywords.contains(tag))
                    taggedImageKeywords.add(tag);
            }
        }
    }

    /**
     * Finds an image only if it came in the most recent page from getTaggedImagesFromServer, since
     * that response replaces the cache.
     */
    public TaggedImage getTaggedImageFromCache(long id) {
        for (TaggedImage image : taggedImagesCache) {
            if (image.getId() == id)
                return image;
        }
        return null;
    }

    /**
     * This overload does not touch the in-memory list. It parses JSON stored under the preference
     * key "TI_" plus the file name and returns null when that key is absent or not parseable.
     */
    public TaggedImage getTaggedImageFromCache(File file) {
        String serializedTiJson = FbbUtils.getStringFromSharedPreferences(applicationContext, "TI_" + file.getName(), null);
        if (!TextUtils.isEmpty(serializedTiJson)) {
            try {
                JSONObject tiJson = new JSONObject(serializedTiJson);
                return TaggedImage.from(tiJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Each filter list must be non-null because size() is called on it; an empty list leaves its
     * key out of the payload. The caller keeps the returned task.
     */
    public FbbApi.ExecuteApiRequestAsyncTask getTaggedImagesFromServer(
            final ArrayList<TaggedImagePerson> filterPersonsFromThisList,
            final ArrayList<TaggedImageCategory> filterCategoriesFromThisList,
            final ArrayList<String> filterKeywordsFromThisList,
            final int pageSize,
            final int pageNumber,
            final GetTaggedImagesListener getTaggedImagesListener)
    {

        return FbbApi.executeApiRequest(new FbbApi.SimpleApiRequestExpectingObjectListener() {

            @Override
            public void onApiRequestError(String errMsg) {
                getTaggedImagesListener.onGetTaggedImagesError(errMsg);
            }

            @Override
            public JSONObject getApiRequestPayloadConfig() throws JSONException {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("deviceUniqueId", UserRegistrationManager.getInstance(applicationContext).getDeviceUniqueId());
                jsonObject.put("pageSize", pageSize);
                jsonObject.put("pageNumber", pageNumber);
                // Related categories are always requested; the response handler resolves their ids
                // against the locally loaded categories.
                jsonObject.put("getRelatedCategories",  1);

                // Ids are sent as one comma-joined string, so persons with ids 3 and 7 become
                // "3,7"; categories below use the same format.
                if (filterPersonsFromThisList.size() > 0) {
                    List<String> ids = new ArrayList<>();
                    for (TaggedImagePerson person : filterPersonsFromThisList) {
                        ids.add(person.getId() + "");
                    }
                    jsonObject.put("persons", TextUtils.join(",", ids));
                }
                if (filterCategoriesFromThisList.size() > 0) {
                    List<String> ids = new ArrayList<>();
                    for (TaggedImageCategory taggedImageCategory : filterCategoriesFromThisList) {
                        ids.add(taggedImageCategory.getId() + "");
                    }
                    jsonObject.put("categories", TextUtils.join(",", ids));
                }
                if (filterKeywordsFromThisList.size() > 0) {
                    // Keywords are joined as given, with no escaping of commas inside a keyword.
                    jsonObject.put("keywords", TextUtils.join(",", filterKeywordsFromThisList));
                }
                return jsonObject;
            }

            @Override
            public FbbApi.ApiEndpoints getApiRequestEndPoint() {
                return FbbApi.ApiEndpoints.GET_TAGGED_IMAGES;
            }

            @Override
            public void onApiRequestDone(JSONObject json) {

                //reset cache
                taggedImagesCache.clear();

                try {
                    // A missing pager or taggedImages key throws and is routed to the error
                    // listener; the pager object is passed on unread.
                    JSONObject pager = json.getJSONObject("pager");
                    // Images that fail to parse are skipped, so the success list can be shorter
                    // than the array the server returned.
                    ArrayList<TaggedImage> taggedImages = convertJsonArrayOfTaggedImagesToArrayList(json.getJSONArray("taggedImages"));
                    ArrayList<TaggedImageCategory> retrievedCategories = new ArrayList<>();

                    if (json.has("relatedCategories")) {
                        JSONArray jsonArray = json.getJSONArray("relatedCategories");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // Ids with no locally loaded category are dropped, so if the tag
                            // refresh has not run yet, fewer related categories reach the
                            // listener.
                            TaggedImageCategory c = getTaggedImageCategoryFromId(jsonArray.getLong(i));
                            if (c != null)
                                retrievedCategories.add(c);
                        }
                    }

                    // The cache is filled only after every parse step succeeds; on a JSONException
                    // it stays empty because it was cleared first.
                    taggedImagesCache.addAll(taggedImages);
                    getTaggedImagesListener.onGetTaggedImagesSuccessful(taggedImages, retrievedCategories, pager);
                } catch (JSONException e) {
                    e.printStackTrace();
                    getTaggedImagesListener.onGetTaggedImagesError(e.toString());
                }
            }

            @Override
            public void onApiRequestAlways(String json) {
            }
        });
    }

    private ArrayList<TaggedImage> convertJsonArrayOfTaggedImagesToArrayList(JSONArray jsonArray) {
        ArrayList<TaggedImage> taggedImages = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                taggedImages.add(TaggedImage.from(jsonArray.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return taggedImages;
    }

    public interface GetTaggedImagesListener {
        void onGetTaggedImagesSuccessful(ArrayList<TaggedImage> taggedImages, ArrayList<TaggedImageCategory> relatedCategories, JSONObject pager);

        void onGetTaggedImagesError(String errMsg);
    }

    /**
     * Uses stored JSON if present, otherwise the bundled resource string, and returns an empty
     * list if the chosen JSON is not a valid array.
     */
    public ArrayList<TaggedImage> getTaggedImagesToShowInStartNewEditorFragment() {
        String json = FbbUtils.getStringFromSharedPreferences(applicationContext, TAGGED_IMAGES_TO_SHOW_IN_SHORTCUT, null);
        if (TextUtils.isEmpty(json))
            json = applicationContext.getString(R.string.taggedImagesToShowInStartNewEditorFragment);

        try {
            return convertJsonArrayOfTaggedImagesToArrayList(new JSONArray(json));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Removing the timestamp makes isLatestAppVersionDetailsCheckedAlready return false, so the
     * next getAllTaggedImageTagsFromServerIfRequired call goes to the server.
     */
    public void resetSyncDataTimeout() {
        FbbUtils.removeFromSharedPreferences(applicationContext, Constants.LATEST_TAGGED_IMAGES_VERSION_LAST_CHECKED_AT);
    }

    /**
     * Returns false when no timestamp is stored (read as 0). Otherwise it returns true while the
     * elapsed time is at most twelve hours; a check five hours ago gives 18,000,000 ≤ 43,200,000,
     * which is true.
     */
    public boolean isLatestAppVersionDetailsCheckedAlready() {
        long lastCheckedTimeInMs = FbbUtils.getLongFromSharedPreferences(
                applicationContext,
                Constants.LATEST_TAGGED_IMAGES_VERSION_LAST_CHECKED_AT,
                0
        );

        if (lastCheckedTimeInMs != 0) {
            Date lastCheckedAt = new Date(lastCheckedTimeInMs);
            Date currentDate = new Date();

            long difference = currentDate.getTime() - lastCheckedAt.getTime();

            return (difference <= Constants.VERSION_CHECK_DURATION);
        }

        return false;
    }

    /**
     * Always sends the request; on success it persists each non-empty section and reloads the
     * matching list.
     */
    public FbbApi.ExecuteApiRequestAsyncTask getAllTaggedImageTagsFromServer(final GetAllTaggedImageTagsListener listener) {
        return FbbApi.executeApiRequest(new FbbApi.SimpleApiRequestExpectingObjectListener() {

            @Override
            public void onApiRequestError(String errMsg) {
                listener.onGetAllTaggedImageTagsError(errMsg);
            }

            @Override
            public void onApiRequestAlways(String json) {
                log("onApiRequestAlways :" + json);
            }

            @Override
            public JSONObject getApiRequestPayloadConfig() throws JSONException {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("deviceUniqueId", UserRegistrationManager.getInstance(applicationContext).getDeviceUniqueId());
                // Sends the version code saved by the last successful refresh, or 1 if none was
                // saved.
                jsonObject.put("currentVersion", FbbUtils.getLongFromSharedPreferences(
                        applicationContext,
                        Constants.CURRENT_VERSION_CODE_SHARED_PREFS,
                        1));
                return jsonObject;
            }

            @Override
            public FbbApi.ApiEndpoints getApiRequestEndPoint() {
                return FbbApi.ApiEndpoints.GET_ALL_TAGGED_IMAGE_TAGS;
            }

            @Override
            public void onApiRequestDone(JSONObject json) {
                try {
                    // Categories, persons and keywords are each required keys and are handled in
                    // order. A missing later key raises JSONException after earlier sections have
                    // already been saved.
                    JSONArray categories = json.getJSONArray("categories");
                    // An empty array leaves the stored categories unchanged instead of wiping
                    // them; persons and keywords follow the same rule.
                    if (categories.length() > 0) {
                        FbbUtils.saveToSharedPreferences(
                                applicationContext,
                                Constants.TAGGED_IMAGE_CATEGORIES_JSON_SHARED_PREFS,
                                categories.toString());
                        initTaggedImageCategoriesFromSharedPrefs();
                    }

                    JSONArray persons = json.getJSONArray("persons");
                    if (persons.length() > 0) {
                        FbbUtils.saveToSharedPreferences(
                                applicationContext,
                                Constants.TAGGED_IMAGE_PERSONS_JSON_SHARED_PREFS,
                                persons.toString());
                        initTaggedImagePersonsFromSharedPrefs();
                    }

                    String keywords = json.getString("keywords");
                    if (keywords.length() > 0) {
                        FbbUtils.saveToSharedPreferences(
                                applicationContext,
                                Constants.TAGGED_IMAGE_KEYWORDS_CSV_SHARED_PREFS,
                                keywords);
                        initTaggedImageKeywordsFromSharedPrefs();
                    }

                    // The check timestamp is written only after all three sections have been read,
                    // so a failed parse lets the next IfRequired call try again.
                    FbbUtils.saveToSharedPreferences(
                            applicationContext,
                            Constants.LATEST_TAGGED_IMAGES_VERSION_LAST_CHECKED_AT,
                            new Date().getTime());

                    // Stores the server's version for the next request's currentVersion, or 1 when
                    // the response has no version.
                    FbbUtils.saveToSharedPreferences(
                            applicationContext,
                            Constants.CURRENT_VERSION_CODE_SHARED_PREFS,
                            json.optLong("version", 1)
                    );

                    listener.onGetAllTaggedImageTagsSuccessful();
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onGetAllTaggedImageTagsError(e.toString());
                }
            }
        });
    }

    /**
     * With forceRequest false and a check inside the window, success is reported at once, without
     * any network call.
     */
    public void getAllTaggedImageTagsFromServerIfRequired(boolean forceRequest, GetAllTaggedImageTagsListener listener) {
        if (forceRequest || !isLatestAppVersionDetailsCheckedAlready()) {
            getAllTaggedImageTagsFromServer(listener);
        } else {
            log("getAllTaggedImageTagsFromServer: Checked already true");
            listener.onGetAllTaggedImageTagsSuccessful();
        }
    }

    public interface GetAllTaggedImageTagsListener {
        void onGetAllTaggedImageTagsSuccessful();

        void onGetAllTaggedImageTagsError(String errMsg);
    }

    private static class Constants {
        /**
         * 1000 × 60 × 60 × 12 = 43,200,000 ms, which still fits in int arithmetic before widening
         * to long.
         */
        public static final long VERSION_CHECK_DURATION = 1000 * 60 * 60 * 12;//12HOURS
        public static final String LATEST_TAGGED_IMAGES_VERSION_LAST_CHECKED_AT = "LATEST_TAGGED_IMAGES_VERSION_LAST_CHECKED_AT";
        public static final String CURRENT_VERSION_CODE_SHARED_PREFS = "TAGGED_IMAGE_TAGS_CURRENT_VERSION_CODE_SHARED_PREFS";

        public static final String TAGGED_IMAGE_CATEGORIES_JSON_SHARED_PREFS= "TAGGED_IMAGE_CATEGORIES_JSON_SHARED_PREFS";
        public static final String TAGGED_IMAGE_PERSONS_JSON_SHARED_PREFS= "TAGGED_IMAGE_PERSONS_JSON_SHARED_PREFS";
        public static final String TAGGED_IMAGE_KEYWORDS_CSV_SHARED_PREFS = "TAGGED_IMAGE_KEYWORDS_CSV_SHARED_PREFS";

        /**
         * Same twelve-hour span, used both as the gate for pruning and as the age cutoff for
         * files.
         */
        public static final long TAGGED_IMAGES_THUMBNAILS_DISK_CACHE_CHECK_DURATION = 1000 * 60 * 60 * 12;//12HOURS
        public static final String TAGGED_IMAGES_THUMBNAILS_DISK_CACHE_LAST_REMOVED_AT = "TAGGED_IMAGES_THUMBNAILS_DISK_CACHE_LAST_REMOVED_AT";
    }

    /**
     * Same rule as the version check, applied to the last pruning timestamp: false when none is
     * stored, true within twelve hours.
     */
    public boolean isDiskCacheTrimmingCheckedAlready() {
        long lastCheckedTimeInMs = FbbUtils.getLongFromSharedPreferences(
                applicationContext,
                Constants.TAGGED_IMAGES_THUMBNAILS_DISK_CACHE_LAST_REMOVED_AT,
                0
        );

        if (lastCheckedTimeInMs != 0) {
            Date lastCheckedAt = new Date(lastCheckedTimeInMs);
            Date currentDate = new Date();

            long difference = currentDate.getTime() - lastCheckedAt.getTime();

            return (difference <= Constants.TAGGED_IMAGES_THUMBNAILS_DISK_CACHE_CHECK_DURATION);
        }

        return false;
    }

    /**
     * Prunes only when the directory holds more than 10 files; for example, with 11 files of which
     * 3 are older than twelve hours, 3 are deleted. The timestamp is saved even when nothing is
     * deleted, but if an exception is caught it is not saved, so the next call tries again.
     */
    public void removePreviousDaysImagesFromDiskCacheIfRequired() {
        try {
            if (isDiskCacheTrimmingCheckedAlready()){
                log("isDiskCacheTrimmingCheckedAlready: Checked already true");
                return;
            }

            // Cutoff is the current time minus twelve hours; files last modified before it are
            // removed.
            long requiredTime = new Date().getTime() - Constants.TAGGED_IMAGES_THUMBNAILS_DISK_CACHE_CHECK_DURATION;
            File taggedImagesDirectory = FbbFileSystem.getTaggedImagesDirectory();

            // listFiles returns null when the path is not a readable directory, which the null
            // check below covers.
            File[] files = taggedImagesDirectory.listFiles();

            if (files != null && files.length  > 10) {
                for (File file : files) {
                    if (file.lastModified() < requiredTime){
                        log("This file should be deleted : " + file.getName() + " : " + file.lastModified());
                        file.delete();
                    }
                }
            }

            FbbUtils.saveToSharedPreferences(
                    applicationContext,
                    Constants.TAGGED_IMAGES_THUMBNAILS_DISK_CACHE_LAST_REMOVED_AT,
                    new Date().getTime());

        }catch (Exception e){
        }
    }

    @Override
    public void log(String msg) {
        // Routes through FbbUtils with the simple class name as the tag; the error and warning
        // variants below do the same.
        FbbUtils.log(getClass().getSimpleName(), msg);
    }

    @Override
    public void logError(String msg) {
        FbbUtils.logError(getClass().getSimpleName(), msg);
    }

    @Override
    public void logWarning(String msg) {
        FbbUtils.logWarning(getClass().getSimpleName(), msg);
    }
}
