/*
 * Models one downloadable background pattern. It is built from a JSON object holding an id and an
 * optional extension, and from that it derives both a remote image URL and a local cache file
 * named from the category id and the pattern id. fromFileName reverses that file naming,
 * rebuilding an item from a cached file name by looking up its category in the PatternsManager
 * cache. getOriginalImageSync returns the cached bitmap when the file exists; otherwise it
 * downloads the image and writes it to the cache. getOriginalImageAsync runs that same path off
 * the calling thread and reports the result to a listener.
 */
package brinofen.stickermakerwhatsapp.image_editor.models;

import android.content.Context;
import android.graphics.Bitmap;

import brinofen.stickermakerwhatsapp.boilerplate.media.FileIconLoader;
import brinofen.stickermakerwhatsapp.boilerplate.network.NetworkImageLoader;
import brinofen.stickermakerwhatsapp.boilerplate.utils.AsyncTaskV2;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbApi;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbFileSystem;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;
import brinofen.stickermakerwhatsapp.image_editor.controllers.PatternsManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

public class PatternItem {
    long id;
    PatternCategory patternCategory;
    private String originalImageUrl;

    public PatternItem(JSONObject object, PatternCategory patternCategory) throws JSONException {
        this.id = object.getLong("id");
        this.patternCategory = patternCategory;

        // When "extension" is absent it defaults to png, so id 42 gives ERP_TRIMMED_ROOT +
        // "/uploads/patterns/patterns/42_originalImage.png".
        this.originalImageUrl = FbbApi.ERP_TRIMMED_ROOT + "/uploads/patterns/patterns/"
                + this.id + "_originalImage." + object.optString("extension", "png");
    }


    public static PatternItem fromFileName(Context context, String fileName) {
        try {
            // A name without an underscore cannot carry both ids, so it yields null without any
            // parsing.
            if (fileName.contains("_")) {
                // After the extension is stripped, a name like "7_42" splits into ["7", "42"]:
                // index 0 is the category id and index 1 is the pattern id, matching the naming in
                // getOriginalImageFile.
                String[] array1 = FbbUtils.getFileNameWithoutExtension(fileName).split("_");
                PatternCategory patternCategory = PatternsManager.getInstance(context)
                        .getPatternCategoryFromCache(Long.parseLong(array1[0]));
                // A category that is not in the manager's cache gives null rather than an item
                // with no category.
                if (patternCategory != null) {
                    long patternId = Long.parseLong(array1[1]);
                    // The JSON holds only the id, so the constructor builds the URL with the
                    // default png extension.
                    JSONObject object = new JSONObject();
                    object.put("id", patternId);

                    PatternItem patternItem = new PatternItem(object, patternCategory);
                    return patternItem;
                } else {
                    return null;
                }
            } else {
                return null;
            }

        } catch (Exception e) {

            // Non-numeric parts, or a name with fewer than two parts, land here; the error is
            // logged and the caller gets null.
            FbbUtils.log("Error @ fromFIleName pattern Item : " + e);
            e.printStackTrace();
            return null;
        }
    }

    public long getId() {
        return this.id;
    }

    public String getOriginalImageUrl() {
        return this.originalImageUrl;
    }

    public boolean isDownloaded() {
        // The download state is only whether the local cache file exists; nothing else is tracked.
        return getOriginalImageFile().exists();
    }

    public File getOriginalImageFile() {
        // Category 7 and pattern 42 give "7_42.jpg" before changeFileExtensionToEditorAsset sets
        // the final name. The category must be non-null here.
        return new File(getWorkingFolder(),
                FileIconLoader.changeFileExtensionToEditorAsset(
                        this.patternCategory.getId() + "_" + this.getId() + ".jpg"));
    }

    public File getWorkingFolder() {
        return FbbFileSystem.getBackgroundPatternsDirectory();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof PatternItem) {
            // Two patterns are equal when their ids match. Any other object is compared by its
            // toString against the id text, so the string "42" matches a pattern with id 42.
            return id == ((PatternItem) o).getId();
        } else {
            return this.toString().equals(o.toString());
        }
    }

    @Override
    public String toString() {
        return id + "";
    }

    public void createFilesAndFolders(Bitmap originalImage) {
        try {
            // The folder is created first so that the FileOutputStream below can open a path
            // inside it.
            if (!getWorkingFolder().exists()) {
                getWorkingFolder().mkdirs();
            }

            try (FileOutputStream out = new FileOutputStream(
                    getOriginalImageFile().getAbsolutePath())) {
                // The bitmap is written as PNG at quality 100 to the cache path. Any IOException
                // is only printed, so the caller cannot tell whether the file was written.
                originalImage.compress(Bitmap.CompressFormat.PNG, 100, out);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * This call blocks and may hit the network, so it must run off the main thread. A cached file
     * is returned at the PX_200 thumbnail size, while a fresh download is returned as fetched.
     */
    public Bitmap getOriginalImageSync(Context context) {
        if (getOriginalImageFile().exists()) {
            log("Getting getOriginalImageSync for " + getOriginalImageFile().getAbsolutePath());
            return FileIconLoader.getBitmapIcon(
                    context,
                    getOriginalImageFile(),
                    true,
                    FileIconLoader.THUMBNAIL_SIZE.PX_200);
        } else {
            try {
                final Bitmap bitmap = NetworkImageLoader.getBitmapSync(getOriginalImageUrl());
                // Only a non-null download is written to the cache. A null result or an
                // IOException leaves no file, so the next call tries the network again.
                if (bitmap != null) {
                    createFilesAndFolders(bitmap);
                }
                return bitmap;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
    }


    public void getOriginalImageAsync(Context context, final FileIconLoader.OnFileIconLoaderListener listener) {

        AsyncTaskV2<String, String, Bitmap> bitmapAsyncTaskV2 = new AsyncTaskV2<String, String, Bitmap>() {
            @Override
            protected Bitmap doInBackground(String... strings) {
                return getOriginalImageSync(context);
            }

            @Override
            protected Executor getPreferredExecutor() {
                // The parallel executor lets several pattern images load at the same time instead
                // of queueing one after another.
                return EXECUTORS.PARALLEL;
            }

            @Override
            public void cancelAsyncTask(boolean mayInterruptIfRunning) {
                this.cancel(true);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // A cancelled task never calls the listener. Otherwise the listener gets either
                // the bitmap or an error callback when the result is null.
                if (!isCancelled()) {

                    if (bitmap != null) {
                        listener.onFileIconLoadingComplete(bitmap);
                    } else {
                        listener.onFileIconLoadingError();
                    }
                }

            }
        };
        bitmapAsyncTaskV2.executeOnPreferredExecutor();
    }

    public PatternCategory getPatternCategory() {
        return patternCategory;
    }

    public void log(String data) {
        // Log lines are tagged with the runtime simple class name.
        FbbUtils.log(this.getClass().getSimpleName(), data);
    }

    public void logError(String data) {
        FbbUtils.logError(this.getClass().getSimpleName(), data);
    }

    public void logWarning(String data) {
        FbbUtils.logWarning(this.getClass().getSimpleName(), data);
    }
}
