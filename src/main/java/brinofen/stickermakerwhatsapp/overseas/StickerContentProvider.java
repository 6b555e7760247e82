/*
 * Serves the sticker packs kept as folders on disk through a read-only content provider. query
 * turns a pack's contents.json into a cursor of pack metadata or of stickers, and openFile returns
 * a read-only descriptor for the tray image or a listed sticker file; insert, delete and update
 * always throw. Every request first goes through match, which registers the URI patterns once the
 * sticker packs folder exists, so no URI matches before that or before addMatcherUris runs. Reads
 * lay the attributes saved in shared preferences over each pack's JSON. Writes keep the file's own
 * values for those keys and raise image_data_version. onCreate sets the static shared instance,
 * and getSharedInstance can make the system create it.
 */
package brinofen.stickermakerwhatsapp.overseas;

import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import brinofen.stickermakerwhatsapp.boilerplate.base.FbbApplication;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbFileSystem;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves the sticker packs to the messaging app and to StickerPackLoader. Each pack is the folder
 * STICKER_PACKS/&lt;packId&gt; holding the webp stickers, the tray image and contents.json:
 * {"name", "publisher", "tray_image_file", "publisher_email", "publisher_website",
 * "privacy_policy_website", "license_agreement_website", "android_play_store_link",
 * "ios_app_store_link", "image_data_version", "stickers": [{"image_file", "emojis": []}]}.
 * URIs: metadata (all packs), metadata/&lt;id&gt;, stickers/&lt;id&gt;, stickers_asset/&lt;id&gt;/&lt;file&gt;.
 */
public class StickerContentProvider extends ContentProvider {

    /**
     * The authority under which all four URI patterns are registered; WhitelistCheck also sends it
     * to the whitelist provider to name this app's packs.
     */
    public static final String AUTHORITY = "brinofen.stickermakerwhatsapp.overseas.stickercontentprovider";
    /**
     * Action of the local broadcast that addMatcherUris sends on each call, including calls made
     * after the patterns are already registered.
     */
    public static final String MATCHER_URIS_ADDED_BROADCAST_TAG = "MATCHER_URIS_ADDED_BROADCAST_TAG";

    static final String METADATA = "metadata";
    static final String STICKERS = "stickers";
    static final String STICKERS_ASSET = "stickers_asset";

    public static final Uri AUTHORITY_URI = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(AUTHORITY).appendPath(METADATA).build();

    private static final String CONTENTS_FILE_NAME = "contents.json";
    /**
     * Shared preferences key under which a JSON object of attributes is saved; both reading and
     * writing a pack consult it, and its default is "{}".
     */
    private static final String CUSTOM_JSON_OBJECT_ATTRIBUTES_TO_SET = "CUSTOM_JSON_OBJECT_ATTRIBUTES_TO_SET";

    /**
     * Codes that MATCHER returns for each registered pattern; anything else gives
     * UriMatcher.NO_MATCH and falls to the default branches below.
     */
    private static final int METADATA_CODE = 1;
    private static final int METADATA_CODE_FOR_SINGLE_PACK = 2;
    private static final int STICKERS_CODE = 3;
    private static final int STICKERS_ASSET_CODE = 4;

    /**
     * Starts with no patterns, so it matches nothing until addMatcherUris runs; it is also the
     * lock guarding that registration.
     */
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Becomes true once addMatcherUris has run, which happens after the sticker packs are on disk.
     */
    public static boolean areMatcherUrisAdded = false;

    /**
     * Set by onCreate, so it stays null until the system has created the provider in this process.
     */
    private static StickerContentProvider sharedInstance;

    /**
     * The instance the system created for this process. Where the system creates providers only
     * on first use, acquiring a client creates it.
     */
    public static StickerContentProvider getSharedInstance() {
        // The client is released right away because only the side effect of creating the provider
        // is needed; if the authority cannot be resolved, the client is null and this method can
        // still return null.
        if (sharedInstance == null) {
            final ContentProviderClient client = FbbApplication.getSharedApplicationContext().getContentResolver().acquireContentProviderClient(AUTHORITY);
            if (client != null) {
                client.release();
            }
        }
        return sharedInstance;
    }

    public static void log(String message) {
        FbbUtils.log("StickerContentProvider", message);
    }

    @Override
    public boolean onCreate() {
        // Keeps this instance for getSharedInstance; returning true tells the system the provider
        // loaded.
        sharedInstance = this;
        return true;
    }

    /**
     * Registers the URIs and tells the app through the local broadcast that packs can be read.
     */
    public void addMatcherUris() {
        // The flag check and the four adds run under one lock, so callers from several threads
        // register the patterns only once.
        synchronized (MATCHER) {
            if (!areMatcherUrisAdded) {
                MATCHER.addURI(AUTHORITY, METADATA, METADATA_CODE);
                MATCHER.addURI(AUTHORITY, METADATA + "/*", METADATA_CODE_FOR_SINGLE_PACK);
                MATCHER.addURI(AUTHORITY, STICKERS + "/*", STICKERS_CODE);
                // Two segments, pack id then file name, e.g. stickers_asset/2000/2003.webp.
                MATCHER.addURI(AUTHORITY, STICKERS_ASSET + "/*/*", STICKERS_ASSET_CODE);
                areMatcherUrisAdded = true;
            }
        }
        log("addMatcherUris done");
        // Sent outside the lock and whether or not the patterns were added by this call.
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(MATCHER_URIS_ADDED_BROADCAST_TAG));
    }

    private File getStickerPacksDirectory() {
        // Sets up the path variables when nothing else in this process has done so yet, so the
        // packs directory is never read as null.
        if (FbbFileSystem.STICKER_PACKS_DIRECTORY == null) {
            FbbFileSystem.initializePathVariables(getContext());
        }
        return FbbFileSystem.getStickerPacksDirectory();
    }

    private File getContentsFile(int stickerPackId) {
        // For pack 2000 this resolves to <packs dir>/2000/contents.json.
        return new File(new File(getStickerPacksDirectory(), "" + stickerPackId), CONTENTS_FILE_NAME);
    }

    private int match(Uri uri) {
        // The messaging app may start this process with no activity, so nothing has registered the
        // URIs yet; the packs are there once their folder is.
        if (!areMatcherUrisAdded && getStickerPacksDirectory().isDirectory()) {
            addMatcherUris();
        }
        // Returns NO_MATCH (-1) while the patterns are not registered, e.g. when the packs folder
        // does not exist yet.
        return MATCHER.match(uri);
    }

    //region Contents files

    /**
     * Reads the pack's contents.json, with the server-given attributes set over it.
     */
    public JSONObject getStickerPackJsonObjectFromContentFile(Context context, int stickerPackId) throws JSONException {
        final JSONObject stickerPackJsonObject;
        // The whole file is collected in 4096-byte chunks and decoded as UTF-8 only at the end, so
        // a multibyte character split across two chunks still decodes correctly.
        try (InputStream inputStream = new FileInputStream(getContentsFile(stickerPackId))) {
            final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            final byte[] data = new byte[4096];
            int read;
            while ((read = inputStream.read(data)) != -1) {
                buffer.write(data, 0, read);
            }
            stickerPackJsonObject = new JSONObject(buffer.toString("UTF-8"));
        } catch (IOException e) {
            // Any read failure, a missing file included, is rethrown as JSONException, so callers
            // handle a single exception type for both I/O and parse errors.
            throw new JSONException("cannot read " + getContentsFile(stickerPackId) + " : " + e);
        }
        final String customAttributes = FbbUtils.getStringFromSharedPreferences(context, CUSTOM_JSON_OBJECT_ATTRIBUTES_TO_SET, "{}");
        final JSONObject customAttributesJsonObject = new JSONObject(customAttributes);
        final Iterator<String> keys = customAttributesJsonObject.keys();
        while (keys.hasNext()) {
            final String key = keys.next();
            // put replaces the file's value. If the preferences hold {"publisher":"X"}, every pack
            // reads with publisher X.
            stickerPackJsonObject.put(key, customAttributesJsonObject.get(key));
        }
        return stickerPackJsonObject;
    }

    /**
     * Writes the pack's contents.json. Unless only the pack's details (name, publisher) changed,
     * image_data_version goes up so the messaging app reloads the stickers, whose file names are
     * reused when a sticker is edited.
     */
    public boolean updateStickerPackJsonObjectToContentFile(Context context, int stickerPackId, JSONObject stickerPackJsonObject, boolean isOnlyPackDetailsChanged) {
        try {
            if (!isOnlyPackDetailsChanged) {
                // The version is stored as text. A file with "image_data_version":"3" is written
                // with "4", and a file without the key is written with "2".
                stickerPackJsonObject.put("image_data_version", String.valueOf(stickerPackJsonObject.optInt("image_data_version", 1) + 1));
            }
            // The string round trip gives a separate object, so putting back stored values below
            // does not change the caller's object.
            final JSONObject contentsJsonObject = new JSONObject(stickerPackJsonObject.toString());
            final JSONObject customAttributesJsonObject = new JSONObject(FbbUtils.getStringFromSharedPreferences(context, CUSTOM_JSON_OBJECT_ATTRIBUTES_TO_SET, "{}"));
            // The stored file is read only when there are saved attributes; with none, the loop
            // below never runs and the null is never used.
            final JSONObject storedJsonObject = customAttributesJsonObject.length() == 0 ? null : new JSONObject(FbbUtils.getJsonFromFile(getContentsFile(stickerPackId)));
            // An object read through getStickerPackJsonObjectFromContentFile carries the saved
            // attribute values; putting back the stored ones keeps those values out of the file.
            final Iterator<String> keys = customAttributesJsonObject.keys();
            while (keys.hasNext()) {
                // The file keeps its own value of a server-given attribute; a null removes the key.
                final String key = keys.next();
                contentsJsonObject.put(key, storedJsonObject.opt(key));
            }
            // FileOutputStream truncates the file, so the whole contents.json is rewritten on each
            // call.
            try (OutputStream outputStream = new FileOutputStream(getContentsFile(stickerPackId))) {
                outputStream.write(contentsJsonObject.toString().getBytes("UTF-8"));
            }
            // Tells observers of the metadata URI, such as cursors returned by query for it, that
            // the pack data changed.
            context.getContentResolver().notifyChange(AUTHORITY_URI, null);
            return true;
        } catch (JSONException | IOException e) {
            log("updateStickerPackJsonObjectToContentFile " + stickerPackId + " : " + e);
            return false;
        }
    }

    /**
     * Keeps the attributes the server wants set on every pack; an empty object clears them.
     */
    public static void setCustomJsonObjectAttributesToSetJson(Context context, JSONObject customJsonObjectAttributesToSet) {
        // Saved as text and parsed again on each pack read and write, so a change applies to the
        // next call without a restart.
        FbbUtils.saveToSharedPreferences(context, CUSTOM_JSON_OBJECT_ATTRIBUTES_TO_SET, customJsonObjectAttributesToSet.toString());
    }

    /**
     * Ids of the pack folders that hold a contents file, in ascending order.
     */
    private List<Integer> getStickerPackIds() {
        final List<Integer> stickerPackIds = new ArrayList<>();
        // listFiles returns null when the directory is missing or unreadable, which yields an
        // empty list.
        final File[] folders = getStickerPacksDirectory().listFiles();
        if (folders != null) {
            for (File folder : folders) {
                // Skips files, folders whose names are not all digits, and folders without a
                // contents.json.
                if (folder.isDirectory() && TextUtils.isDigitsOnly(folder.getName()) && new File(folder, CONTENTS_FILE_NAME).isFile()) {
                    stickerPackIds.add(Integer.parseInt(folder.getName()));
                }
            }
        }
        // Sorts numerically, so 2000 comes before 10000, which name order would reverse.
        Collections.sort(stickerPackIds);
        return stickerPackIds;
    }

    private static int parseStickerPackId(String identifier) {
        // The empty check is needed because TextUtils.isDigitsOnly returns true for an empty
        // string.
        if (identifier.isEmpty() || !TextUtils.isDigitsOnly(identifier)) {
            throw new IllegalArgumentException("Unknown sticker pack identifier: " + identifier);
        }
        return Integer.parseInt(identifier);
    }

    //endregion

    //region ContentProvider

    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        final Cursor cursor;
        try {
            // Only the three cursor patterns are handled here; an asset URI or an unknown one
            // throws IllegalArgumentException.
            switch (match(uri)) {
                case METADATA_CODE:
                    cursor = getStickerPacksCursor(getStickerPackIds());
                    break;
                case METADATA_CODE_FOR_SINGLE_PACK:
                    // Reads only the pack named in the URI, e.g. metadata/2000. A pack without a
                    // contents file fails in the read and surfaces as IllegalStateException below.
                    cursor = getStickerPacksCursor(Collections.singletonList(parseStickerPackId(uri.getLastPathSegment())));
                    break;
                case STICKERS_CODE:
                    cursor = getStickersCursor(parseStickerPackId(uri.getLastPathSegment()));
                    break;
                default:
                    throw new IllegalArgumentException("Unknown URI: " + uri);
            }
        } catch (JSONException e) {
            // query cannot throw checked exceptions, so read and parse failures become an
            // unchecked exception.
            throw new IllegalStateException("Cannot read sticker pack for " + uri + " : " + e);
        }
        // Registers the cursor for change notifications on the URI it was queried with.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    private Cursor getStickerPacksCursor(List<Integer> stickerPackIds) throws JSONException {
        // One row per id, in the order given. Each value comes from the merged JSON, missing keys
        // become "", and image_data_version defaults to "1".
        final MatrixCursor cursor = new MatrixCursor(new String[]{
                "sticker_pack_identifier", "sticker_pack_name", "sticker_pack_publisher", "sticker_pack_icon",
                "android_play_store_link", "ios_app_download_link", "sticker_pack_publisher_email",
                "sticker_pack_publisher_website", "sticker_pack_privacy_policy_website",
                "sticker_pack_license_agreement_website", "image_data_version"});
        for (int stickerPackId : stickerPackIds) {
            final JSONObject json = getStickerPackJsonObjectFromContentFile(getContext(), stickerPackId);
            cursor.addRow(new Object[]{
                    String.valueOf(stickerPackId), json.optString("name"), json.optString("publisher"), json.optString("tray_image_file"),
                    json.optString("android_play_store_link"), json.optString("ios_app_store_link"), json.optString("publisher_email"),
                    json.optString("publisher_website"), json.optString("privacy_policy_website"),
                    json.optString("license_agreement_website"), json.optString("image_data_version", "1")});
        }
        return cursor;
    }

    private Cursor getStickersCursor(int stickerPackId) throws JSONException {
        final MatrixCursor cursor = new MatrixCursor(new String[]{"sticker_file_name", "sticker_emoji"});
        // A pack with no "stickers" array gives an empty cursor; a sticker entry without
        // "image_file" throws JSONException.
        final JSONArray stickers = getStickerPackJsonObjectFromContentFile(getContext(), stickerPackId).optJSONArray("stickers");
        for (int i = 0; stickers != null && i < stickers.length(); i++) {
            final JSONObject sticker = stickers.getJSONObject(i);
            final JSONArray emojis = sticker.optJSONArray("emojis");
            final List<String> emojiList = new ArrayList<>();
            for (int j = 0; emojis != null && j < emojis.length(); j++) {
                emojiList.add(emojis.getString(j));
            }
            // Emojis are joined with commas: ["😀","🎉"] becomes "😀,🎉", and a sticker without emojis
            // gets "".
            cursor.addRow(new Object[]{sticker.getString("image_file"), TextUtils.join(",", emojiList)});
        }
        return cursor;
    }

    /**
     * Opens the tray image or one of the stickers of a pack, read only.
     */
    @Override
    public ParcelFileDescriptor openFile(@NonNull Uri uri, @NonNull String mode) throws FileNotFoundException {
        if (match(uri) != STICKERS_ASSET_CODE) {
            throw new FileNotFoundException("Unknown URI: " + uri);
        }
        final List<String> pathSegments = uri.getPathSegments();
        // The path segments are [stickers_asset, packId, fileName], so index 2 is the file name.
        final String fileName = pathSegments.get(2);
        try {
            final int stickerPackId = parseStickerPackId(pathSegments.get(1));
            final JSONObject json = getStickerPackJsonObjectFromContentFile(getContext(), stickerPackId);
            // Only the tray image or a file listed under "stickers" can be opened, so other files
            // in the folder, such as contents.json, are never served.
            boolean isFileOfPack = fileName.equals(json.optString("tray_image_file"));
            final JSONArray stickers = json.optJSONArray("stickers");
            for (int i = 0; !isFileOfPack && stickers != null && i < stickers.length(); i++) {
                isFileOfPack = fileName.equals(stickers.getJSONObject(i).optString("image_file"));
            }
            if (!isFileOfPack) {
                throw new FileNotFoundException("Not a file of sticker pack " + stickerPackId + ": " + fileName);
            }
            // The requested mode is not used; the descriptor is always opened read-only.
            return ParcelFileDescriptor.open(new File(new File(getStickerPacksDirectory(), "" + stickerPackId), fileName), ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (JSONException | IllegalArgumentException e) {
            throw new FileNotFoundException("Cannot open " + uri + " : " + e);
        }
    }

    @Override
    public String getType(@NonNull Uri uri) {
        // Lists (all packs, a pack's stickers) get a dir type, and a single pack gets an item
        // type.
        switch (match(uri)) {
            case METADATA_CODE:
                return "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + METADATA;
            case METADATA_CODE_FOR_SINGLE_PACK:
                return "vnd.android.cursor.item/vnd." + AUTHORITY + "." + METADATA;
            case STICKERS_CODE:
                return "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + STICKERS;
            case STICKERS_ASSET_CODE:
                // The type is chosen by extension alone, e.g. tray.png gives image/png while
                // 2003.webp or any other name gives image/webp.
                return uri.getLastPathSegment().endsWith(".png") ? "image/png" : "image/webp";
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        // Packs change only through updateStickerPackJsonObjectToContentFile, never through the
        // resolver.
        throw new UnsupportedOperationException("Sticker packs are read only through " + AUTHORITY);
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Sticker packs are read only through " + AUTHORITY);
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Sticker packs are read only through " + AUTHORITY);
    }

    //endregion
}
