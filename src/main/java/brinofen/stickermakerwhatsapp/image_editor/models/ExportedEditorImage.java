/*
 * Models one exported sticker image read from a database row, and manages its files and the steps
 * that turn it into a WebP sticker. The original image sits in the shared exported-images
 * directory under a name built from its unique id. The WebP output goes into a pack folder derived
 * from the numeric id. Callers can use doesSupportNativeImageEncoding to choose between converting
 * locally with doConvertOriginalImageToWebPImageAsync and uploading with
 * doUploadStickerToServerAndConvertAsync. The server path then fetches the result with
 * downloadConvertedWebpFileFromServer, using the access URL the upload returns. Both server steps
 * pick their endpoint or root by the same id parity test, and thumbnails load synchronously or on
 * a background executor, with a disk cache for one size.
 */
package brinofen.stickermakerwhatsapp.image_editor.models;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import brinofen.stickermakerwhatsapp.boilerplate.base.FbbApplication;
import brinofen.stickermakerwhatsapp.boilerplate.media.FileIconLoader;
import brinofen.stickermakerwhatsapp.boilerplate.utils.AsyncTaskV2;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbApi;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbFileSystem;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;
import brinofen.stickermakerwhatsapp.boilerplate.utils.Orientation;
import brinofen.stickermakerwhatsapp.boilerplate.utils.Size;
import brinofen.stickermakerwhatsapp.boilerplate.utils.UserRegistrationManager;
import brinofen.stickermakerwhatsapp.image_editor.controllers.HashtagManager;
import brinofen.stickermakerwhatsapp.image_editor.utils.CustomFontLanguage;
import brinofen.stickermakerwhatsapp.presenters.SimpleShareMenuFactory;
import brinofen.stickermakerwhatsapp.utils.WebPConverter;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Executor;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class ExportedEditorImage {

    /**
     * Row id; equality, hashing, the sticker item id, the pack folder and the server parity choice
     * all derive from it.
     */
    protected long id;
    private ArrayList<Hashtag> hashtags;
    private String caption;
    private CustomFontLanguage captionLanguage;

    /**
     * Base of the original file's name; its prefix also marks animated ("eigif") or MP4 ("eimp4")
     * sources.
     */
    private String uniqueId;
    private Size imageSize;
    private int numberOfFavorites;
    /**
     * Derived from imageSize in the constructor rather than read from the row.
     */
    private Orientation imageOrientation;
    private boolean isSharedAsTrending;

    /**
     * Reads columns by position, so the query must return them in this order: id, uniqueId,
     * caption, caption language, size string, favorites count, trending flag, hashtags CSV. An
     * empty or null language column falls back to ENGLISH, and the trending flag is true only when
     * the column holds exactly 1.
     */
    public static ExportedEditorImage from(Cursor cursor) throws JSONException {

        String captionTemp = cursor.getString(2);
        CustomFontLanguage captionLanguageTemp = CustomFontLanguage.ENGLISH;

        if (!TextUtils.isEmpty(cursor.getString(3))) {
            captionLanguageTemp = CustomFontLanguage.from(cursor.getString(3));
        }

        return new ExportedEditorImage(
                cursor.getInt(0),
                cursor.getString(1),
                captionTemp,
                captionLanguageTemp,
                Size.from(cursor.getString(4)),
                cursor.getInt(5),
                cursor.getInt(6) == 1,
                cursor.getString(7)
        );
    }

    public long getId() {
        return id;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public CustomFontLanguage getCaptionLanguage() {
        return captionLanguage;
    }

    public void setCaptionLanguage(CustomFontLanguage captionLanguage) {
        this.captionLanguage = captionLanguage;
    }

    public Size getImageSize() {
        return imageSize;
    }

    public Orientation getImageOrientation() {
        return imageOrientation;
    }

    public int getNumberOfFavorites() {
        return numberOfFavorites;
    }

    public void setNumberOfFavorites(int numberOfFavorites) {
        this.numberOfFavorites = numberOfFavorites;
    }

    public boolean isSharedAsTrending() {
        return isSharedAsTrending;
    }

    /**
     * Returns the value just stored, so the call can be used inline as a condition.
     */
    public boolean setIsSharedAsTrending(boolean sharedAsTrending) {
        isSharedAsTrending = sharedAsTrending;
        return isSharedAsTrending;
    }

    /**
     * Lazily creates an empty list so callers get a list to add to even after setHashtags(null).
     */
    public ArrayList<Hashtag> getHashtags() {
        if (hashtags == null) hashtags = new ArrayList<>();
        return hashtags;
    }

    public void setHashtags(ArrayList<Hashtag> hashtags) {
        this.hashtags = hashtags;
    }

    public ExportedEditorImage(int id, String uniqueId, String caption, CustomFontLanguage captionLanguage,
                               Size size,
                               int numberOfFavorites, boolean isSharedAsTrending,
                               String hashtagsCsv) {
        this.id = id;
        this.uniqueId = uniqueId;
        this.caption = caption;
        this.captionLanguage = captionLanguage;
        this.numberOfFavorites = numberOfFavorites;
        this.isSharedAsTrending = isSharedAsTrending;

        this.hashtags = HashtagManager.fromCsvString(hashtagsCsv);
        imageSize = size;
        // Only a strictly wider image counts as landscape; a square one such as 512x512 is classed
        // as portrait.
        if (imageSize.width > imageSize.height) {
            imageOrientation = Orientation.LANDSCAPE;
        } else {
            imageOrientation = Orientation.PORTRAIT;
        }
    }

    @Override
    public boolean equals(Object otherObject) {
        if (!(otherObject instanceof ExportedEditorImage)) {
            log("ExportedEditorImage equals, this should not happen");
            throw new RuntimeException("ExportedEditorImage equals, this should not happen : "
                    + this + ",, " + otherObject);
        }

        // Identity is the id alone, so two objects for the same row are equal even if caption or
        // hashtags differ.
        final ExportedEditorImage eoi = (ExportedEditorImage) otherObject;
        return eoi.getId() == getId();
    }

    @Override
    public int hashCode() {
        // Folds the high and low 32 bits of the long id, the same scheme as Long.hashCode, which
        // keeps it consistent with the id-only equals; id 5 hashes to 5.
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public String toString() {
        return id + " --- " +
                uniqueId + " -- " +
                caption + " ,, " +
                captionLanguage + isSharedAsTrending +
                " -- " + hashtags + " ,, " +
                imageSize + " ,, " +
                imageOrientation;
    }

    public boolean hasAnimation() {
        return uniqueId.startsWith("eigif");
    }

    public boolean hasVideoMp4() {
        return uniqueId.startsWith("eimp4");
    }

    public boolean hasTransparency() {
        return true;
    }

    /**
     * Moves an already written file into place as the original image. File.renameTo can return
     * false, for instance across file systems, so FbbUtils.moveFile is used instead both when it
     * returns false and when it throws.
     */
    public void createFilesAndFolders(File fileToRenameFrom) {
        // The directory must exist before the rename target inside it can be created.
        getWorkingFolder().mkdirs();
        File originalFileToCreate = getOriginalImageFile();

        try {
            boolean renameStatus = fileToRenameFrom.renameTo(originalFileToCreate);
            log("rename gifFile status : " + renameStatus);
            if (!renameStatus){
                FbbUtils.moveFile(fileToRenameFrom, originalFileToCreate);
            }
        } catch (Exception e) {
            FbbUtils.moveFile(fileToRenameFrom, originalFileToCreate);
        }
    }

    /**
     * Writes the bitmap as PNG so transparency is kept; Android ignores the quality value for PNG,
     * which is lossless.
     */
    public void createFilesAndFolders(Bitmap bitmapToCreate, Context context, String uniqueId) {
        try {

            // Create export image working folder for this
            File folderToCreate = getWorkingFolder();
            folderToCreate.mkdirs();
            File rawFile = getOriginalImageFile();

            try (FileOutputStream outputStream = new FileOutputStream(rawFile.getAbsolutePath())) {
                bitmapToCreate.compress(Bitmap.CompressFormat.PNG,
                        100, outputStream);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * All exported originals share this one flat directory and are told apart by file name.
     */
    public File getWorkingFolder() {
        return FbbFileSystem.getExportedImagesDirectory();
    }

    /**
     * Per-image subfolder named by the numeric id, e.g. id 42 gives <exported images dir>/42.
     */
    public File getDraftTemplateFolder() {
        return new File(FbbFileSystem.getExportedImagesDirectory(), "" + getId());
    }

    public File getOriginalImageFile() {
        return new File(FbbFileSystem.getExportedImagesDirectory().getAbsolutePath(), getFileName());
    }


    public String getFileName() {
        if (hasTransparency()) {
            return uniqueId + ".png";
        } else if (hasAnimation()) {
            return uniqueId + ".gif";
        } else if (hasVideoMp4()) {
            return uniqueId + ".mp4";
        }
        return uniqueId + ".jpg";
    }

    /**
     * Only a size object identical to THUMBNAIL_SIZE.GOOD uses the disk cache, since == compares
     * references; any other size, including the PX_512 used for conversion, is decoded fresh on
     * each call. On a cache miss the loaded bitmap is saved so the next call hits the cache, while
     * a null load is logged and returned as null.
     */
    public Bitmap getThumbnailSync(Context context, Size thumbnailSize) {
        if (thumbnailSize == FileIconLoader.THUMBNAIL_SIZE.GOOD) {
            Bitmap bitmapToReturn = FbbFileSystem.getThumbnailOfExportedEditorImageFromCache(context, this);
            if (bitmapToReturn == null) {
                bitmapToReturn = FileIconLoader.getBitmapIcon(context, this);
                if (bitmapToReturn != null) {
                    FbbFileSystem.saveExportedEditorImageThumbnailToCache(context, this, bitmapToReturn);
                } else {
                    log("Bitmap is null for " + this + " - " + getOriginalImageFile().getAbsolutePath() + " -- ");
                }
            }
            return bitmapToReturn;
        } else {
            log("Getting thumb for " + getOriginalImageFile().getAbsolutePath());
            return FileIconLoader.getBitmapIcon(context, this, thumbnailSize);
        }
    }

    /**
     * Runs getThumbnailSync on AsyncTask's shared thread pool and reports through the listener: a
     * bitmap goes to onFileIconLoadingComplete, null to onFileIconLoadingError. A cancelled task
     * reports to neither.
     */
    public void getThumbnailAsync(final Context context, final Size thumbnailSize,
                                  final FileIconLoader.OnFileIconLoaderListener fileIconLoaderListener) {

        new AsyncTaskV2<String, String, Bitmap>() {

            @Override
            protected Bitmap doInBackground(String... params) {
                return getThumbnailSync(context, thumbnailSize);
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
                if (!isCancelled()){
                    if (bitmap != null) {
                        fileIconLoaderListener.onFileIconLoadingComplete(bitmap);
                    } else {
                        fileIconLoaderListener.onFileIconLoadingError();
                    }
                }
            }

        }.executeOnPreferredExecutor();

    }

    /**
     * With caption "Hi" the result is "Hi\n" followed by the app's share text; an empty or null
     * caption yields the share text alone.
     */
    public String getSharingMessage() {
        final String sharingMessage = getCaption();
        return (!TextUtils.isEmpty(sharingMessage) ? sharingMessage + "\n" :
                "") + SimpleShareMenuFactory.getShareMessageToAppend(
                FbbApplication.getSharedApplicationContext());
    }

    /**
     * Narrows the long id to int; the upload form and the WebP file name both use this value.
     */
    public int getStickerItemId() {
        return (int) id;
    }

    /**
     * Integer division then multiplication rounds down to a multiple of 1000, so each block of
     * 1000 consecutive ids shares a pack: 12345 becomes 12000, and 999 becomes 0.
     */
    public int getParentStickerPackId() {
        return ((getStickerItemId() / 1000) * 1000);
    }

    public File getParentStickerPackFolder() {
        return new File(FbbFileSystem.getStickerPacksDirectory(), "" + getParentStickerPackId());
    }

    /**
     * For id 12345 this is <sticker packs dir>/12000/12345.webp, the target of both local
     * conversion and server download.
     */
    public File getWebpImageFile() {
        return new File(getParentStickerPackFolder(), "" + getStickerItemId() + ".webp");
    }

    /**
     * Sends the original image plus the device's registration fields to the conversion service. On
     * success the listener gets the access URL that downloadConvertedWebpFileFromServer needs, and
     * any API error goes to the failure callback.
     */
    public void doUploadStickerToServerAndConvertAsync(final Context context, final DoUploadStickerToServerAndConvertAsyncListener listener) {
        FbbApi.executeMultipartApiRequest(new FbbApi.SimpleMultipartApiRequestExpectingObjectListener() {
            @Override
            public void onApiRequestProgress(int progress) {
                log("onApiRequestProgress : " + progress);
            }

            @Override
            public void onApiRequestDone(JSONObject result) {
                log("onApiRequestDone : " + result);

                try {
                    // The response must hold an "accessUrl" string; if it is absent, the failure
                    // callback gets a fixed message instead.
                    String accessUrl = result.getString("accessUrl");
                    listener.onDoUploadStickerToServerAndConvertSuccess(accessUrl);
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onDoUploadStickerToServerAndConvertFailed("Failed to get accessUrl from result object");
                }
            }

            @Override
            public void onApiRequestError(String message) {
                log("onApiRequestError : " + message);
                listener.onDoUploadStickerToServerAndConvertFailed(message);
            }

            @Override
            public void onApiRequestAlways(String message) {
                log("onApiRequestAlways : " + message);
            }

            @Override
            public RequestBody getApiRequestPayloadBody() {
                // The buffer is sized from the file length, and readFully fills it completely or
                // throws.
                byte[] data = new byte[(int) getOriginalImageFile().length()];
                try (final DataInputStream dataInputStream = new DataInputStream(
                            new BufferedInputStream(new FileInputStream(getOriginalImageFile())))) {
                    dataInputStream.readFully(data);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Empty or null registration values are sent as "unregistered", so these form
                // parts are never empty.
                final String deviceUniqueId = TextUtils.isEmpty(UserRegistrationManager.
                        getInstance(context).getDeviceUniqueId()) ? "unregistered" :
                        UserRegistrationManager.getInstance(context).getDeviceUniqueId();

                final String deviceSecretId = TextUtils.isEmpty(UserRegistrationManager.
                        getInstance(context).getDeviceSecret()) ? "unregistered" :
                        UserRegistrationManager.getInstance(context).getDeviceSecret();
                // The file part is labelled image/png, matching the PNG that createFilesAndFolders
                // writes for a bitmap.
                return new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("stickerItemId", String.valueOf(getStickerItemId()))
                        .addFormDataPart("stickerPackId", String.valueOf(getParentStickerPackId()))
                        .addFormDataPart("deviceUniqueId", deviceUniqueId)
                        .addFormDataPart("deviceSecret", deviceSecretId)
                        .addFormDataPart("deviceRegistrationCode", String.valueOf(UserRegistrationManager.getInstance(context).getUserId()))
                        .addFormDataPart("file", "image.png", RequestBody.create(MediaType.parse("image/png"), data))
                        .build();
            }

            @Override
            public FbbApi.ApiEndpoints getApiRequestEndPoint() {
                FbbApi.ApiEndpoints ep;
                // Even ids use the port 80 endpoint and odd ids the default one; the download
                // applies the same parity test to pick its root.
                if (getId() % 2 == 0) {
                    ep = FbbApi.ApiEndpoints.CONVERT_STICKER_TO_WEBP_PORT_80;
                } else {
                    ep = FbbApi.ApiEndpoints.CONVERT_STICKER_TO_WEBP;
                }
                log("getApiRequestEndPoint : " + ep);
                return ep;
            }

        });
    }

    /**
     * Second half of the server path: saves the converted file at getWebpImageFile. The relative
     * access URL is joined to a root chosen by id parity, matching the endpoint used for the
     * upload.
     */
    public void downloadConvertedWebpFileFromServer(final String accessUrl, final DownloadConvertedWebpFileFromServerListener listener) {
        FbbApi.downloadFileFromNetwork(new FbbApi.DownloadFileListener() {

            @Override
            public String getDownloadUrl() {
                if (getId() % 2 == 0) {
                    return FbbApi.ERP_TRIMMED_ROOT + accessUrl;
                }
                return FbbApi.WEB_API_ROOT + accessUrl;
            }

            @Override
            public String getFilePathToSave() {
                // Creates the pack folder if needed, so the returned path has an existing parent
                // directory.
                File file = getParentStickerPackFolder();
                if (!file.exists()) {
                    file.mkdirs();
                }
                return getWebpImageFile().getAbsolutePath();
            }

            @Override
            public void onBeforeStart() {

            }

            @Override
            public void onDownloadSuccessful() {
                listener.onDownloadConvertedWebpFileFromServerSuccess();
            }

            @Override
            public void onDownloadFailed(String message) {
                listener.onDownloadConvertedWebpFileFromServerFailed(message);
            }

            @Override
            public void onDownloadProgress(int progress) {

            }

            @Override
            public void onDownloadAlways(String message) {

            }

            @Override
            public int getFileLengthInBytes() {
                return 0;
            }

        });
    }

    public interface DownloadConvertedWebpFileFromServerListener {

        void onDownloadConvertedWebpFileFromServerSuccess();

        void onDownloadConvertedWebpFileFromServerFailed(String message);

    }

    public interface DoUploadStickerToServerAndConvertAsyncListener {
        void onDoUploadStickerToServerAndConvertSuccess(String accessUrl);

        void onDoUploadStickerToServerAndConvertFailed(String message);
    }

    /**
     * In-memory copy of the persisted threshold, shared by all instances; -1 means it has not yet
     * been read from shared preferences.
     */
    public static int minSdkIntForLibWebPEncoding = -1;

    /**
     * Persists the value and updates the in-memory copy, so later checks in this process skip the
     * preferences read.
     */
    public static void setMinSdkIntForLibWebPEncoding(Context context, int minSdkIntForLibWebPEncoding) {
        FbbUtils.saveToSharedPreferences(context, "minSdkIntForLibWebPEncoding", minSdkIntForLibWebPEncoding);
        ExportedEditorImage.minSdkIntForLibWebPEncoding = minSdkIntForLibWebPEncoding;
    }

    /**
     * Reads the threshold at most once, defaulting to API 21 when nothing is stored, then compares
     * it with the running SDK; with the default, any device on API 21 or newer returns true.
     */
    public boolean doesSupportNativeImageEncoding(Context context) {
        if (minSdkIntForLibWebPEncoding == -1) {
            minSdkIntForLibWebPEncoding = FbbUtils.getIntFromSharedPreferences(context, "minSdkIntForLibWebPEncoding", 21);
        }
        log("minSdkIntForLibWebPEncoding : " + minSdkIntForLibWebPEncoding);
        return Build.VERSION.SDK_INT >= minSdkIntForLibWebPEncoding;
    }

    /**
     * Local path: decodes a 512 px thumbnail of the original and encodes it into getWebpImageFile
     * on the parallel executor.
     */
    public void doConvertOriginalImageToWebPImageAsync(final Context context, final DoConvertOriginalImageToWebPImageAsyncListener listener) {
        new AsyncTaskV2<String, String, String>() {

            @Override
            protected String doInBackground(String... params) {
                // an empty result means the conversion succeeded
                try {
                    return WebPConverter.doConvert(getThumbnailSync(context, FileIconLoader.THUMBNAIL_SIZE.PX_512), getWebpImageFile());
                } catch (Exception e) {
                    e.printStackTrace();
                    return e.toString();
                } catch (Error e) {
                    e.printStackTrace();
                    return e.toString();
                }
            }

            // Empty, so cancelling has no effect here and the listener is still called.
            @Override
            public void cancelAsyncTask(boolean mayInterruptIfRunning) {

            }

            @Override
            protected Executor getPreferredExecutor() {
                return AsyncTaskV2.EXECUTORS.PARALLEL;
            }

            @Override
            protected void onPostExecute(String s) {
                // Any non-empty result is treated as an error text and passed on with the "Failed
                // : " prefix.
                if (TextUtils.isEmpty(s)) {
                    listener.onConvertSuccess();
                } else {
                    listener.onConvertError("Failed : " + s);
                }
            }
        }.executeOnPreferredExecutor();
    }

    public interface DoConvertOriginalImageToWebPImageAsyncListener {
        void onConvertSuccess();

        void onConvertError(String message);
    }

    public static void log(String string) {
        FbbUtils.log("ExportedEditorImage", string);
    }

}
