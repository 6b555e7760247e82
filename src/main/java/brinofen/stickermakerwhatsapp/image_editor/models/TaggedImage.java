/*
 * Models one image record built from server JSON. The constructor turns the original and thumbnail
 * JSON into absolute URLs, a size and an orientation, and `from` and `toJsonObject` convert the
 * record to and from JSON. Bitmap loaders look first for the public saved copy, then the
 * working-folder copy, then the network; a downloaded original is written to the working folder so
 * later loads read it from disk. `saveToDiskAsPublic` re-encodes the working copy as a JPEG in the
 * saved-images directory, caches the record's JSON in shared preferences under a key built from
 * that file's name, and stamps EXIF tags. The async variants run the sync loaders on the thread
 * pool and report to a listener unless cancelled.
 */
package brinofen.stickermakerwhatsapp.image_editor.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.text.TextUtils;

import brinofen.stickermakerwhatsapp.R;
import brinofen.stickermakerwhatsapp.boilerplate.media.FileIconLoader;
import brinofen.stickermakerwhatsapp.boilerplate.network.NetworkImageLoader;
import brinofen.stickermakerwhatsapp.boilerplate.utils.AsyncTaskV2;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbApi;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbFileSystem;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;
import brinofen.stickermakerwhatsapp.boilerplate.utils.Orientation;
import brinofen.stickermakerwhatsapp.boilerplate.utils.Size;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

public class TaggedImage {
    long id;
    String uniqueId;
    String keywords;
    TaggedImageCategory category;
    TaggedImagePerson person;

    /**
     * Built by prefixing FbbApi.ERP_TRIMMED_ROOT to the JSON "url" value; stays null if parsing
     * failed.
     */
    private String originalImageUrl;
    private String thumbnailImageUrl;
    /**
     * Raw JSON is kept so getFileSizeInBytes and toJsonObject can read it later; null if its "url"
     * key was missing.
     */
    JSONObject originalImageJson;
    JSONObject thumbnailImageJson;
    protected Size imageSize;
    protected Orientation imageOrientation;

    public long getId() {
        return id;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public String getKeywords() {
        return keywords;
    }

    public TaggedImageCategory getCategory() {
        return category;
    }

    public TaggedImagePerson getPerson() {
        return person;
    }

    /**
     * A JSONException from either image object is caught and printed, so the record is still
     * built, with the unparsed fields left null. A null jsonObject or thumbnailObject throws
     * NullPointerException, which is not caught here.
     */
    public TaggedImage(long id,
                       String uniqueId,
                       TaggedImageCategory category,
                       TaggedImagePerson person,
                       String keywords,
                       JSONObject jsonObject,
                       JSONObject thumbnailObject) {
        this.id = id;
        this.uniqueId = uniqueId;
        this.keywords = keywords;
        this.category = category;
        this.person = person;

        // The original is parsed first, so if it throws, the thumbnail is not parsed at all and
        // thumbnailImageUrl stays null.
        try {
            parseOriginalImageJson(jsonObject);
            parseThumbnailImageJson(thumbnailObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getThumbnailUrl() {
        return thumbnailImageUrl;
    }

    public String getOriginalImageUrl() {
        return originalImageUrl;
    }

    private void parseOriginalImageJson(JSONObject jsonObject) throws JSONException {
        // Plain concatenation with no separator added, so the prefix and the stored path must join
        // correctly as they are.
        originalImageUrl = FbbApi.ERP_TRIMMED_ROOT + jsonObject.getString("url");
        originalImageJson = jsonObject;
        // Orientation is read before size, so a missing "orientation" key leaves imageSize null as
        // well.
        imageOrientation = Orientation.from(jsonObject.getString("orientation"));
        imageSize = Size.from(jsonObject);
    }

    private void parseThumbnailImageJson(JSONObject jsonObject) throws JSONException {
        thumbnailImageUrl = FbbApi.ERP_TRIMMED_ROOT + jsonObject.getString("url");
        thumbnailImageJson = jsonObject;
    }

    public JSONObject getOriginalImageJsonObject() {
        return originalImageJson;
    }

    public JSONObject getThumbnailImageJsonObject() {
        return thumbnailImageJson;
    }

    public Size getImageSize() {
        return imageSize;
    }

    public Orientation getImageOrientation() {
        return imageOrientation;
    }

    /**
     * Returns 0 when there is no original JSON, no "size" key, a JSON null, or a value that cannot
     * be read as a long.
     */
    public long getFileSizeInBytes() {
        if (originalImageJson != null && originalImageJson.has("size") && !originalImageJson.isNull("size")) {
            try {
                return originalImageJson.getLong("size");
            } catch (JSONException e) {
                // Do Nothing
            }
        }

        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        // Two records are equal when their ids match; comparing with a String matches against
        // uniqueId instead.
        if (obj instanceof TaggedImage) {
            TaggedImage otherObj = (TaggedImage) obj;
            return otherObj.getId() == id;
        } else if (obj instanceof String) {
            return uniqueId.equals(obj);
        } else {
            return super.equals(obj);
        }
    }

    @Override
    public int hashCode() {
        // Hashes only the id, which agrees with the id comparison in equals.
        return Long.valueOf(id).hashCode();
    }

    /**
     * Checks only the working-folder copy; a public saved copy alone does not count as downloaded.
     */
    public boolean isDownloaded() {
        return getOriginalImageFile().exists();
    }

    public File getOriginalImageFile() {
        // The name is uniqueId plus ".jpg", passed through
        // FileIconLoader.changeFileExtensionToEditorAsset before use.
        return new File(getWorkingFolder(), FileIconLoader.changeFileExtensionToEditorAsset(getUniqueId() + ".jpg"));
    }

    /**
     * Falls back to the public file without checking that it exists, so the returned file may be
     * absent on disk.
     */
    public File getAvailableFullSizeImageFile() {
        File originalImage = getOriginalImageFile();

        if (!originalImage.exists()) {
            originalImage = getSavedPublicImageFile();
        }

        return originalImage;
    }

    public File getWorkingFolder() {
        return FbbFileSystem.getTaggedImagesDirectory();
    }

    public void createFilesAndFolders(Bitmap bitmap) {
        try {
            // Directories are created first; without them FileOutputStream throws
            // FileNotFoundException, which is caught below and only printed.
            getWorkingFolder().mkdirs();

            FileOutputStream out = new FileOutputStream(getOriginalImageFile().getAbsolutePath());
            try {
                // Writes lossless PNG data, where the quality value has no effect. The stream is
                // closed in finally even if compress throws.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Does disk or network I/O on the calling thread. The network branch fetches the thumbnail URL
     * and does not store the result, so each call without a local file downloads again. It returns
     * null on IOException.
     */
    public Bitmap getThumbnailSync(final Context context) {
        if (getSavedPublicImageFile().exists()) {
            log("Getting getThumbnailSync for " + getSavedPublicImageFile().getAbsolutePath());
            return FileIconLoader.getBitmapIcon(context, getSavedPublicImageFile(), true, FileIconLoader.THUMBNAIL_SIZE.LOW);
        } else if (getOriginalImageFile().exists()) {
            log("Getting getThumbnailSync for " + getOriginalImageFile().getAbsolutePath());
            return FileIconLoader.getBitmapIcon(context, getOriginalImageFile(), true, FileIconLoader.THUMBNAIL_SIZE.LOW);
        } else {
            try {
                return NetworkImageLoader.getBitmapSync(getThumbnailUrl());
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    public void getThumbnailAsync(final Context context, final FileIconLoader.OnFileIconLoaderListener listener) {
        AsyncTaskV2<String, String, Bitmap> asyncTask = new AsyncTaskV2<String, String, Bitmap>() {
            @Override
            protected Bitmap doInBackground(String... strings) {
                return getThumbnailSync(context);
            }

            @Override
            protected Executor getPreferredExecutor() {
                // The pool executor lets several loads run at once instead of queueing on
                // AsyncTask's default serial executor.
                return AsyncTask.THREAD_POOL_EXECUTOR;
            }

            @Override
            public void cancelAsyncTask(boolean mayInterruptIfRunning) {
                // Always asks for interruption, whatever mayInterruptIfRunning says.
                cancel(true);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // A cancelled task calls neither listener method.
                if (!isCancelled()) {
                    if (bitmap != null) {
                        listener.onFileIconLoadingComplete(bitmap);
                    } else {
                        listener.onFileIconLoadingError();
                    }
                }
            }
        };

        asyncTask.executeOnPreferredExecutor();
    }

    /**
     * Same lookup order as getThumbnailSync, but decodes at HIGH size and downloads the full
     * original URL rather than the thumbnail.
     */
    public Bitmap getOriginalImageSync(final Context context) {
        if (getSavedPublicImageFile().exists()) {
            log("Getting getThumbnailSync for " + getSavedPublicImageFile().getAbsolutePath());
            Bitmap bitmap = FileIconLoader.getBitmapIcon(context, getSavedPublicImageFile(), true, FileIconLoader.THUMBNAIL_SIZE.HIGH);
            return bitmap;
        } else if (getOriginalImageFile().exists()) {
            log("Getting getOriginalImageSync for " + getOriginalImageFile().getAbsolutePath());
            Bitmap bitmap = FileIconLoader.getBitmapIcon(context, getOriginalImageFile(), true, FileIconLoader.THUMBNAIL_SIZE.HIGH);
            return bitmap;
        } else {
            try {
                Bitmap bitmap = NetworkImageLoader.getBitmapSync(getOriginalImageUrl());
                if (bitmap != null) {
                    // Persisting the download means the next call takes the working-folder branch.
                    // A failed write is only printed, and the bitmap is still returned.
                    createFilesAndFolders(bitmap);
                }

                return bitmap;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Mirrors getThumbnailAsync but loads through getOriginalImageSync, so a network result is
     * also written to disk on the worker thread.
     */
    public void getOriginalImageAsync(final Context context, final FileIconLoader.OnFileIconLoaderListener listener) {
        AsyncTaskV2<String, String, Bitmap> asyncTask = new AsyncTaskV2<String, String, Bitmap>() {
            @Override
            protected Bitmap doInBackground(String... strings) {
                return getOriginalImageSync(context);
            }

            @Override
            protected Executor getPreferredExecutor() {
                return AsyncTask.THREAD_POOL_EXECUTOR;
            }

            @Override
            public void cancelAsyncTask(boolean mayInterruptIfRunning) {
                cancel(true);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (!isCancelled()) {
                    if (bitmap != null) {
                        listener.onFileIconLoadingComplete(bitmap);
                    } else {
                        listener.onFileIconLoadingError();
                    }
                }
            }
        };

        asyncTask.executeOnPreferredExecutor();
    }

    @Override
    public String toString() {
        // For example, id 42 and uniqueId "abc" give "42 ,, abc".
        return id + " ,, " + uniqueId;
    }

    /**
     * Writes the same keys that from() reads, so from(toJsonObject()) rebuilds a record equal by
     * id. A null category or person throws NullPointerException.
     */
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("id", id);
        jsonObject.put("uniqueId", uniqueId);
        jsonObject.put("category", category.toJsonObject());
        jsonObject.put("person", person.toJsonObject());
        jsonObject.put("keywords", keywords);
        jsonObject.put("originalImage", originalImageJson);
        jsonObject.put("thumbnailImage", thumbnailImageJson);

        return jsonObject;
    }

    /**
     * The name depends only on the id: id 255 gives "ff-Troll_Meme_Images_android.jpg". Records
     * that share an id share this file.
     */
    public File getSavedPublicImageFile() {
        return new File(FbbFileSystem.getSavedMemeImagesDirectory(),
                Long.toHexString(id) + "-Troll_Meme_Images_android" + ".jpg");
    }

    public boolean isSavedToDiskAsPublic() {
        return getSavedPublicImageFile().exists();
    }

    /**
     * The result of delete is ignored, and the cached JSON entry in shared preferences is left in
     * place.
     */
    public void removeFromDiskAsPublic() {
        File saveImageFile = getSavedPublicImageFile();

        if (saveImageFile.exists()) {
            saveImageFile.delete();
        }
    }

    public boolean isJsonSavedInCache(Context context) {
        // The key is "TI_" plus the public file name, for example
        // "TI_ff-Troll_Meme_Images_android.jpg"; a missing or empty value counts as not cached.
        String savedJsonObject = FbbUtils.getStringFromSharedPreferences(context, "TI_" + getSavedPublicImageFile().getName(), null);
        return !TextUtils.isEmpty(savedJsonObject);
    }

    public void saveJsonToCache(Context context) {
        try {
            // Stored under the same key that isJsonSavedInCache reads. A JSONException is printed
            // and nothing is saved.
            FbbUtils.saveToSharedPreferences(context, "TI_" + getSavedPublicImageFile().getName(), toJsonObject());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns an existing public file at once. Otherwise it needs the working-folder copy and
     * never downloads. It returns null on any failure before or during the JPEG write, but still
     * returns the file if only the EXIF step fails.
     */
    public File saveToDiskAsPublic(Context context) {
        File cachedImage = getSavedPublicImageFile();

        if (cachedImage.exists()) {
            return cachedImage;
        }

        try {
            File originalImage = getOriginalImageFile();

            // This check comes before getOriginalImageSync, so its network branch is never reached
            // from here; the image must already have been downloaded.
            if (!originalImage.exists()) {
                throw new Exception("Failed to download Original Image");
            }

            // With no public file and a working copy present, this decodes the working copy at
            // HIGH size. A null result makes compress throw NullPointerException, which the outer
            // catch turns into a null return.
            Bitmap bitmap = getOriginalImageSync(context);

            FbbFileSystem.getSavedMemeImagesDirectory().mkdirs();

            FileOutputStream out = new FileOutputStream(cachedImage.getAbsolutePath());
            try {
                // Re-encodes as JPEG at quality 100 into the public file.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } finally {
                out.close();
            }

            // The JSON is cached after the image is written and before the EXIF step, so an EXIF
            // failure does not stop caching.
            saveJsonToCache(context);

            try {
                // Current date and time for the EXIF date attributes
                Date creationDate = new Date();

                // The pattern follows the EXIF date layout and uses the device's default locale
                // and time zone.
                SimpleDateFormat dateformat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");

                // Reopens the JPEG just written; saveAttributes then rewrites it with the new
                // tags.
                ExifInterface exif = new ExifInterface(cachedImage.getAbsolutePath());
                exif.setAttribute(ExifInterface.TAG_MAKE, context.getString(R.string
                        .app_name) + " For Android ( 1.1) ");
                exif.setAttribute(ExifInterface.TAG_MODEL, context.getString(R.string.app_download_url_standard));
                exif.setAttribute(ExifInterface.TAG_DATETIME, dateformat.format(creationDate));
                exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, dateformat.format(creationDate));
                exif.setAttribute(ExifInterface.TAG_DATETIME_DIGITIZED, dateformat.format(creationDate));
                exif.setAttribute(ExifInterface.TAG_IMAGE_UNIQUE_ID, "mtmi_" + uniqueId);
                // Dimensions come from the decoded bitmap, not from imageSize in the JSON.
                exif.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, "" + bitmap.getHeight());
                exif.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, "" + bitmap.getWidth());

                // Only portrait records get orientation "1" (normal); other orientations leave the
                // tag as the encoder wrote it.
                if (getImageOrientation() == Orientation.PORTRAIT) {
                    exif.setAttribute(ExifInterface.TAG_ORIENTATION, "1");
                }

                exif.saveAttributes();
            } catch (Exception e) {
                log("Error saving exif attributes " + e);
                e.printStackTrace();
            }
            return cachedImage;
        } catch (Exception e) {
            log("Error in saveToDiskAsPublic : " + e);
            e.printStackTrace();
            return null;
        }
    }

    public static void log(String msg) {
        FbbUtils.log("TaggedImage", msg);
    }

    /**
     * Every key is required, and a missing one throws out of from(). This differs from the
     * constructor, which swallows parse errors in the two image objects.
     */
    public static TaggedImage from(JSONObject jsonObject) throws JSONException {
        return new TaggedImage(
                jsonObject.getLong("id"),
                jsonObject.getString("uniqueId"),
                TaggedImageCategory.from(jsonObject.getJSONObject("category")),
                TaggedImagePerson.from(jsonObject.getJSONObject("person")),
                jsonObject.getString("keywords"),
                jsonObject.getJSONObject("originalImage"),
                jsonObject.getJSONObject("thumbnailImage"));
    }
}
