/*
 * Represents a watermark logo described by server JSON, holding its id, name, default-list flag
 * and the logo's URL, byte size and dimensions. The logo is cached in the shared watermarks
 * directory under a file name derived from the id. It is downloaded on first request, and
 * afterwards decoded from disk at medium thumbnail size. getOriginalImageAsync runs that loader on
 * a thread pool and reports to a listener, and equality and hashing depend on the id alone.
 */
package brinofen.stickermakerwhatsapp.image_editor.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import brinofen.stickermakerwhatsapp.boilerplate.media.FileIconLoader;
import brinofen.stickermakerwhatsapp.boilerplate.utils.AsyncTaskV2;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbApi;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbFileSystem;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;
import brinofen.stickermakerwhatsapp.boilerplate.utils.Size;

import java.io.File;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

public class WatermarkItem {
    long id;
    String name;
    boolean isShownInDefaultWatermarkList;
    long logoImageFileSize;
    private String logoImageUrl;
    Size imageSize;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isShownInDefaultWatermarkList() {
        return isShownInDefaultWatermarkList;
    }

    /**
     * A malformed logoImage is logged rather than thrown. Fields are set in order url, size,
     * dimensions, so a missing "url" leaves the URL and dimensions null and the size 0.
     */
    public WatermarkItem(long id, String name, boolean isShownInDefaultWatermarkList, JSONObject logoImageJson) {
        this.id = id;
        this.name = name;
        this.isShownInDefaultWatermarkList = isShownInDefaultWatermarkList;
        try {
            parseLogoImageJson(logoImageJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public Size getImageSize() {
        return imageSize;
    }

    public long getLogoImageFileSize() {
        return logoImageFileSize;
    }

    public String getLogoImageUrl() {
        return logoImageUrl;
    }

    private void parseLogoImageJson(JSONObject logoImage) throws JSONException {
        // The server URL is relative and is joined to the API root.
        logoImageUrl = FbbApi.ERP_TRIMMED_ROOT + logoImage.getString("url");
        logoImageFileSize = logoImage.getLong("size");
        imageSize = Size.from(logoImage);
    }

    public File getOriginalImageFile() {
        // The name starts as "mtm_" + id + ".png" and is passed through the same extension change
        // used for extracted editor assets, for example id 7 starts from "mtm_7.png".
        return new File(getWorkingFolder(), FileIconLoader.changeFileExtensionToEditorAsset("mtm_" + id + ".png"));
    }

    public File getWorkingFolder() {
        return FbbFileSystem.getWatermarksDirectory();
    }

    /**
     * Hits the network only when the cached file is absent. The downloader's JSON response counts
     * as success only if it has a "success" key, and any exception yields null. Once the file
     * exists, it is decoded without any network access.
     */
    public Bitmap getOriginalImageSync(Context context) {
        if (!getOriginalImageFile().exists()) {
            try {
                getWorkingFolder().mkdirs();
                JSONObject jsonObject = new JSONObject(FbbApi.downloadFileFromNetworkSync(getLogoImageUrl(), getOriginalImageFile().getAbsolutePath()));
                if (!jsonObject.has("success")) {
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return FileIconLoader.getBitmapIcon(context, getOriginalImageFile(), true, FileIconLoader.THUMBNAIL_SIZE.MEDIUM);

    }

    /**
     * Like the template thumbnail loader, this skips the listener after cancellation and reports
     * an error for a null bitmap.
     */
    public void getOriginalImageAsync(final Context context, final FileIconLoader.OnFileIconLoaderListener listener) {
        new AsyncTaskV2<String, String, Bitmap>() {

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
        }.executeOnPreferredExecutor();
    }

    @Override
    public String toString() {
        return id + " ,, " + name;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof WatermarkItem) {
            return this.getId() == ((WatermarkItem) o).getId();
        }
        // Objects that are not WatermarkItems fall back to identity comparison.
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XOR-ing its high and low halves, matching equals;
        // for example, id 5 hashes to 5.
        return (int) (id ^ (id >>> 32));
    }


    public static void log(String log) {
        FbbUtils.log("WatermarkItem", log);
    }

    public static WatermarkItem from(JSONObject jsonObject) throws JSONException {
        // A missing default-list flag counts as false, while id, name and logoImage are required
        // and throw JSONException if absent.
        boolean isShownInDefault = jsonObject.has("isShownInDefaultWatermarkList") && jsonObject.getBoolean("isShownInDefaultWatermarkList");
        return new WatermarkItem(jsonObject.getLong("id"), jsonObject.getString("name"), isShownInDefault, jsonObject.getJSONObject("logoImage"));
    }
}
