/*
 * Keeps the database rows and on-disk files of images exported from the editor in step, through
 * one shared manager that owns an opened ExportedEditorImagesDataSource. Export and copy both
 * derive an id of the form s_<packId>_<stickerId>, insert a row, retry once after deleting any
 * clashing record, and then create or copy the image files and draft folder. The Async variants
 * run the matching Sync method on AsyncTaskV2's serial executor and report back through small
 * listener interfaces. The manager also uploads images to or withdraws them from the trending API,
 * stores the editor's scaling preferences, rebuilds the table from the exports folder when it is
 * empty, and trims old files from the cache directory at most once per check period.
 */
package brinofen.stickermakerwhatsapp.image_editor.controllers;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;

import brinofen.stickermakerwhatsapp.boilerplate.base.FbbApplication;
import brinofen.stickermakerwhatsapp.boilerplate.media.FileIconLoader;
import brinofen.stickermakerwhatsapp.boilerplate.utils.AsyncTaskV2;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbApi;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbFileSystem;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbLogger;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;
import brinofen.stickermakerwhatsapp.boilerplate.utils.Size;
import brinofen.stickermakerwhatsapp.boilerplate.utils.UserRegistrationManager;
import brinofen.stickermakerwhatsapp.controllers.StickerPacksManager;
import brinofen.stickermakerwhatsapp.image_editor.database.ExportedEditorImagesDataSource;
import brinofen.stickermakerwhatsapp.image_editor.editor.Editor;
import brinofen.stickermakerwhatsapp.image_editor.models.ExportedEditorImage;
import brinofen.stickermakerwhatsapp.image_editor.models.Hashtag;
import brinofen.stickermakerwhatsapp.image_editor.utils.AESHelper;
import brinofen.stickermakerwhatsapp.image_editor.utils.CustomFontLanguage;
import brinofen.stickermakerwhatsapp.overseas.Sticker;
import brinofen.stickermakerwhatsapp.overseas.StickerPack;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.Executor;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements FbbLogger so that log, logError and logWarning tag each message with this class's
 * simple name.
 */
public class ExportedEditorImagesManager implements FbbLogger {

    private static class Constants {
        /**
         * SharedPreferences key holding the wall-clock millisecond time of the last cache trim; 0
         * (the default) means no trim has been recorded.
         */
        public static final String EXPORTED_EDITOR_IMAGES_THUMBNAILS_DISK_CACHE_LAST_REMOVED_AT = "EXPORTED_EDITOR_IMAGES_THUMBNAILS_DISK_CACHE_LAST_REMOVED_AT";
        public static final long EXPORTED_EDITOR_IMAGES_THUMBNAILS_DISK_CACHE_CHECK_DURATION = 43200000L;     // 12 hours
    }

    /**
     * Holds the application context whenever the manager was created from an Activity; any other
     * Context passed to getInstance is stored as given.
     */
    public Context applicationContext;
    /**
     * Opened once in the constructor and used by every data method below for the lifetime of the
     * singleton.
     */
    private ExportedEditorImagesDataSource exportedEditorImagesDataSource = null;
    public static ExportedEditorImagesManager sharedInstance;

    /**
     * Only the first call's context is used; later calls return the existing instance and ignore
     * their argument.
     */
    public static ExportedEditorImagesManager getInstance(Context context) {
        if (sharedInstance != null)
            return sharedInstance;
        else {
            sharedInstance = new ExportedEditorImagesManager(context);
            return sharedInstance;
        }
    }

    // ====================================================================
    //
    //
    // Singleton + Constructor
    //
    //
    // ====================================================================

    private ExportedEditorImagesManager(Context context) {
        // The singleton lives beyond any one screen, so an Activity is replaced by its application
        // context before being stored.
        if (context instanceof Activity) {
            context = context.getApplicationContext();
        }
        this.applicationContext = context;
        exportedEditorImagesDataSource = new ExportedEditorImagesDataSource(applicationContext);
        // The data source must be open before any query or insert, so it is opened here rather
        // than on first use.
        exportedEditorImagesDataSource.open();
    }

    public void cancelNotification(int notificationId) {
        NotificationManager mNotificationManager = (NotificationManager) applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(notificationId);
    }

    // ====================================================================
    //
    //
    // Data Manipulation
    //
    //
    // ====================================================================

    public ExportedEditorImage getExportedEditorImageFromId(long imageId) {
        return exportedEditorImagesDataSource.getExportedEditorImageFromId(imageId);
    }

    public ArrayList<ExportedEditorImage> getAllExportedEditorImageOfStickerPack(int stickerPackId) {
        return exportedEditorImagesDataSource.getAllExportedEditorImagesOfStickerPack(stickerPackId);
    }

    /**
     * An empty table triggers a one-off rebuild from the exports folder; the rebuild runs only on
     * that empty result because of the short-circuit in the condition.
     */
    public ArrayList<ExportedEditorImage> getAllExportedEditorImages() {
        ArrayList<ExportedEditorImage> exportedEditorImages = exportedEditorImagesDataSource.getAllExportedEditorImages();

        // The table is queried again only when the rebuild reports at least one image, otherwise
        // the empty list from the first query is returned.
        if (exportedEditorImages.size() == 0 && doInsertExistingMyWorksToDatabase() > 0) {
            return exportedEditorImagesDataSource.getAllExportedEditorImages();
        } else {
            return exportedEditorImages;
        }
    }

    /**
     * Works in two passes over the exports folder: first it maps the text of each subfolder's
     * uniqueId.dat to that folder's numeric name, then it inserts a row for each top-level image
     * file whose name matches a mapped uniqueId. Returns how many images it counted, or 0 when the
     * folder is empty or unreadable.
     */
    private int doInsertExistingMyWorksToDatabase() {
        int exportedImagesCount = 0;
        try {

            log("getAllExportedEditorImages  size is zero");

            File exportedImagesDirectory = FbbFileSystem.getExportedImagesDirectory();
            // listFiles returns null when the path is not a directory or cannot be read, which the
            // next check treats like an empty folder.
            File[] exportedImagesFiles = exportedImagesDirectory.listFiles();
            if (exportedImagesFiles == null || exportedImagesFiles.length == 0) {
                log("No files found to insert");
                return 0;
            }

            // Prepare mapping
            HashMap<String, Integer> knownIdMap = new HashMap<>();
            ArrayList<File> directoriesWithoutKnownIds = new ArrayList<>();
            for (File mFile : exportedImagesFiles) {
                if (mFile != null && mFile.isDirectory()) {
                    File uniqueIdFile = new File(mFile, "uniqueId.dat");
                    if (uniqueIdFile.exists()) {
                        log("adding to knownIdMap : " + FbbUtils.getJsonFromFile(uniqueIdFile) + " | " + mFile.getName());
                        // Folder names must parse as integers; a non-numeric name throws, and the
                        // outer catch ends the whole rebuild. If two folders hold the same
                        // uniqueId text, the later one in listing order replaces the earlier in
                        // the map.
                        knownIdMap.put(FbbUtils.getJsonFromFile(uniqueIdFile), Integer.parseInt(mFile.getName()));
                    } else {
                        directoriesWithoutKnownIds.add(mFile);
                    }
                }
            }

            // Any failure here stops the insertion and returns the count so far
            for (File imageFile : exportedImagesFiles) {
                // Only plain files at the top level are candidates; the subfolders were already
                // handled in the first pass.
                if (imageFile != null && !imageFile.isDirectory()) {
                    // The image's base name is the lookup key, so a file named s_1000_1004.jpg is
                    // matched against a uniqueId.dat that contains s_1000_1004.
                    String uniqueId = FbbUtils.getFileNameWithoutExtension(imageFile);
                    Size imageSize = FileIconLoader.getSizeOfImageFile(imageFile);

                    Integer stickerItemId = knownIdMap.get(uniqueId);

                    // An image whose size cannot be read, or that no folder's uniqueId.dat names,
                    // is skipped and not counted.
                    if (imageSize == null || stickerItemId == null) {

                        log("Size or sticker item id is null, so not adding to database");
                    } else {
                        // Integer division followed by multiplication rounds the item id down to a
                        // multiple of 1000, so item 12345 gives pack id 12000.
                        int stickerPackId = stickerItemId / 1000;
                        stickerPackId *= 1000;

                        log("For inserting ( " + stickerItemId + " ) : " + uniqueId + " | " + imageSize + " | " + stickerPackId);

                        try {
                            exportedEditorImagesDataSource.insertExportedEditorImageForExistingImage(uniqueId, imageSize, stickerPackId, stickerItemId);
                        } catch (Exception sqliteConstraintException) {
                            sqliteConstraintException.printStackTrace();
                        }
                        // The count rises even when the insert above threw, because that exception
                        // is caught and only printed.
                        exportedImagesCount++;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return exportedImagesCount;
    }

    /**
     * Each array element must have a string uniqueIdInDevice and an int numberOfFavorites; a
     * missing or mistyped field throws JSONException part way through, leaving earlier elements
     * already updated.
     */
    public void updateExportedEditorImageNumberOfFavorites(JSONArray numberOfFavoritesOfExportedImagesJSONArray) throws JSONException {

        if (numberOfFavoritesOfExportedImagesJSONArray == null || numberOfFavoritesOfExportedImagesJSONArray.length() == 0)
            return;

        for (int i = 0; i < numberOfFavoritesOfExportedImagesJSONArray.length(); i++) {
            JSONObject jResult = numberOfFavoritesOfExportedImagesJSONArray.getJSONObject(i);
            updateExportedEditorImageNumberOfFavorites(jResult.getString("uniqueIdInDevice"), jResult.getInt("numberOfFavorites"));
        }
    }

    public void updateExportedEditorImageNumberOfFavorites(String exportedEditorImageUniqueId, int numberOfFavorites) {
        exportedEditorImagesDataSource.updateNumberOfFavorites(exportedEditorImageUniqueId, numberOfFavorites);
    }


    public void updateExportedEditorImageNumberOfFavorites(ExportedEditorImage exportedEditorImage, int numberOfFavorites) {
        exportedEditorImagesDataSource.updateNumberOfFavorites(exportedEditorImage, numberOfFavorites);
    }

    public void setExportedEditorImageCaptionAndHashtags(ExportedEditorImage exportedEditorImage, String caption, CustomFontLanguage captionLanguage, ArrayList<Hashtag> hashtags) {
        exportedEditorImagesDataSource.setExportedEditorImageCaptionAndHashtags(exportedEditorImage, caption, captionLanguage, hashtags);
    }

    // ====================================================================
    //
    //
    // Trending
    //
    //
    // ====================================================================

    public void toggleTrendingStatusOfExportedEditorImageAsync(final ExportedEditorImage exportedEditorImage, final boolean setAsTrending, final ToggleTrendingStatusOfExportedEditorImageListener listener) {

        // Adding sends a multipart upload that carries the image, while removing sends only a
        // small JSON payload of the id and device credentials.
        if (setAsTrending) {

            FbbApi.executeMultipartApiRequest(new FbbApi.SimpleMultipartApiRequestExpectingObjectListener() {
                @Override
                public RequestBody getApiRequestPayloadBody() {

                    // Quality is sent to the server as a form field; an image already shared as
                    // trending reports 6 instead of 80. The compress calls below do not use it for
                    // JPEG, which is always written at 90.
                    int quality = 80;
                    if (exportedEditorImage.isSharedAsTrending())
                        quality = 6;

                    ByteArrayOutputStream bos = new ByteArrayOutputStream();

                    Bitmap bitmapExportedOriginal;
                    Size size = exportedEditorImage.getImageSize();
                    try {
                        // Animated images are not re-encoded here, so bos stays empty and size
                        // stays the stored image size; their original file is attached further
                        // down instead.
                        if (!exportedEditorImage.hasAnimation()) {
                            // Transparent images go out as PNG so the alpha channel survives;
                            // opaque ones go out as JPEG. Both are based on the 1200 px thumbnail,
                            // and size is taken from that bitmap so the width and height fields
                            // match the uploaded pixels.
                            if (exportedEditorImage.hasTransparency()) {
                                bitmapExportedOriginal = exportedEditorImage.getThumbnailSync(applicationContext, FileIconLoader.THUMBNAIL_SIZE.PX_1200);
                                size = Size.from(bitmapExportedOriginal);
                                bitmapExportedOriginal.compress(Bitmap.CompressFormat.PNG, quality /* ignored for PNG */, bos);
                            } else {
                                bitmapExportedOriginal = exportedEditorImage.getThumbnailSync(applicationContext, FileIconLoader.THUMBNAIL_SIZE.PX_1200);
                                size = Size.from(bitmapExportedOriginal);
                                bitmapExportedOriginal.compress(Bitmap.CompressFormat.JPEG, 90, bos);
                            }
                        }
                    } catch (Exception e) {
                        // If loading or compressing fails, the request still goes out with
                        // whatever bos holds and with the stored image size.
                        e.printStackTrace();
                    }

                    ArrayList<Hashtag> hashTags = exportedEditorImage.getHashtags();
                    String hashTagsCSV = HashtagManager.toCsvString(hashTags);

                    ArrayList<Hashtag> newHashTags = new ArrayList<>();
                    // Custom hashtags are sent again in hashtagsToInsert and added to the local
                    // HashtagManager cache while the payload is being built, that is before the
                    // server's answer is known.
                    for (Hashtag hashTag : hashTags) {
                        if (hashTag.isCustom()) {
                            newHashTags.add(hashTag);
                            // add to cache
                            HashtagManager.getInstance(applicationContext).addHashtagToCache(hashTag);
                        }
                    }
                    String newHashTagsCSV = HashtagManager.toCsvString(newHashTags);

                    // Orientation is landscape only when width is strictly greater than height, so
                    // a 512 by 512 image is sent as portrait. The device id, secret and user id
                    // identify the caller on the server.
                    MultipartBody.Builder multiPartBodyPostData = new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart("hashtags", hashTagsCSV)
                            .addFormDataPart("hashtagsToInsert", newHashTagsCSV)
                            .addFormDataPart("caption", exportedEditorImage.getCaption())
                            .addFormDataPart("captionLanguage", exportedEditorImage.getCaptionLanguage().toString())
                            .addFormDataPart("setAsTrending", setAsTrending ? "1" : "0")
                            .addFormDataPart("hasTransparency", exportedEditorImage.hasTransparency() ? "1" : "0")
                            .addFormDataPart("width", String.valueOf(size.getWidth()))
                            .addFormDataPart("height", String.valueOf(size.getHeight()))
                            .addFormDataPart("quality", String.valueOf(quality))
                            .addFormDataPart("orientation", (size.getWidth() > size.getHeight()) ? "landscape" : "portrait")
                            .addFormDataPart("exportedEditorImageUniqueId", exportedEditorImage.getUniqueId())
                            .addFormDataPart("deviceUniqueId", UserRegistrationManager.getInstance(applicationContext).getDeviceUniqueId())
                            .addFormDataPart("deviceSecret", UserRegistrationManager.getInstance(applicationContext).getDeviceSecret())
                            .addFormDataPart("deviceRegistrationCode", String.valueOf(UserRegistrationManager.getInstance(applicationContext).getUserId()));

                    // For animated images the whole original file is read into memory and
                    // attached; if reading fails, the request is sent with no file part.
                    if (exportedEditorImage.hasAnimation()) {

                        try {
                            File imageFile = exportedEditorImage.getOriginalImageFile();
                            // The file length is cast to int, so the byte array is sized from the
                            // low 32 bits of the length.
                            int size1 = (int) imageFile.length();
                            byte[] bytes = new byte[size1];
                            BufferedInputStream buf = new BufferedInputStream(new FileInputStream(imageFile));
                            try {
                                DataInputStream dataInputStream = new DataInputStream(buf);
                                // readFully fills the array completely or throws, so a short read
                                // cannot attach a partly filled buffer.
                                dataInputStream.readFully(bytes);
                                multiPartBodyPostData.addFormDataPart("file", "image.jpg", RequestBody.create(MediaType.parse("image/jpeg"), bytes));
                            } finally {
                                buf.close();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // The part is labelled image/jpeg with the name image.jpg even when bos
                        // holds PNG data.
                        multiPartBodyPostData.addFormDataPart("file", "image.jpg", RequestBody.create(MediaType.parse("image/jpeg"), bos.toByteArray()));
                    }

                    return multiPartBodyPostData.build();
                }

                @Override
                public FbbApi.ApiEndpoints getApiRequestEndPoint() {
                    log("getApiRequestEndPoint : " + FbbApi.ApiEndpoints.ADD_EXPORTED_IMAGE_AS_TRENDING.toString());
                    return FbbApi.ApiEndpoints.ADD_EXPORTED_IMAGE_AS_TRENDING;
                }

                @Override
                public void onApiRequestProgress(int progress) {
                    log("onApiRequestProgress : " + progress);
                }

                @Override
                public void onApiRequestDone(JSONObject responseJson) {
                    log("onApiRequestDone : " + responseJson);
                    // The local trending flag is saved before the listener runs, so a listener
                    // that reloads the image sees the new state.
                    exportedEditorImagesDataSource.setExportedEditorImageAsSharedAsTrending(exportedEditorImage, setAsTrending);
                    listener.onToggleTrendingStatusOfExportedEditorImageSuccessful();
                }

                @Override
                public void onApiRequestError(String reason) {
                    log("onApiRequestError : " + reason);
                    listener.onToggleTrendingStatusOfExportedEditorImageFailed(reason);
                }

                @Override
                public void onApiRequestAlways(String reason) {
                    log("onApiRequestAlways : " + reason);
                }
            });
        } else {
            // Removal sends setAsTrending false and needs no image data, only the id and the
            // device credentials.
            FbbApi.executeApiRequest(new FbbApi.SimpleApiRequestExpectingObjectListener() {
                @Override
                public JSONObject getApiRequestPayloadConfig() throws JSONException {
                    JSONObject payloadConfig = new JSONObject();
                    payloadConfig.put("setAsTrending", false);
                    payloadConfig.put("exportedEditorImageUniqueId", exportedEditorImage.getUniqueId());
                    payloadConfig.put("deviceUniqueId", UserRegistrationManager.getInstance(applicationContext).getDeviceUniqueId());
                    payloadConfig.put("deviceSecret", UserRegistrationManager.getInstance(applicationContext).getDeviceSecret());
                    payloadConfig.put("deviceRegistrationCode", String.valueOf(UserRegistrationManager.getInstance(applicationContext).getUserId()));
                    return payloadConfig;
                }

                @Override
                public FbbApi.ApiEndpoints getApiRequestEndPoint() {
                    return FbbApi.ApiEndpoints.REMOVE_EXPORTED_IMAGE_FROM_TRENDING;
                }

                @Override
                public void onApiRequestDone(JSONObject responseJson) {
                    log("onApiRequestDone : " + responseJson);
                    // On success the local flag is cleared before the caller is told.
                    exportedEditorImagesDataSource.setExportedEditorImageAsSharedAsTrending(exportedEditorImage, false);
                    listener.onToggleTrendingStatusOfExportedEditorImageSuccessful();
                }

                @Override
                public void onApiRequestError(String reason) {
                    log("onApiRequestError : " + reason);
                    listener.onToggleTrendingStatusOfExportedEditorImageFailed(reason);
                }

                @Override
                public void onApiRequestAlways(String reason) {
                    log("onApiRequestAlways : " + reason);
                }
            });
        }
    }

    /**
     * Exactly one of the two callbacks runs per toggle request, from the API's done or error path.
     */
    public interface ToggleTrendingStatusOfExportedEditorImageListener {
        void onToggleTrendingStatusOfExportedEditorImageSuccessful();

        void onToggleTrendingStatusOfExportedEditorImageFailed(String reason);
    }

    // ====================================================================
    //
    //
    // Export Editor Instance
    //
    //
    // ====================================================================

    public static String LAST_USED_SCALING_IN_EDITOR = "LAST_USED_SCALING_IN_EDITOR";
    /**
     * SharedPreferences key for whether scaling is enabled; it reads as true when never saved.
     */
    public static String USE_SCALING_IN_EDITOR = "USE_SCALING_IN_EDITOR";

    /**
     * Maps the stored scaling step to a multiplier: values above 1 give step/20 + 1, so 4 gives
     * 1.2 and 6 gives 1.3; 1, 0 and negatives give 1.0.
     */
    public float getFloatValueOfScaling(int selectedScalingValue) {
        if(selectedScalingValue > 1) {
            return (((float) selectedScalingValue) / 20.0f) + 1.0f;
        }
        return 1.0f;
    }

    /**
     * Returns the saved scaling step, working out and saving a default from the screen height the
     * first time, when the stored value is the default 0.
     */
    public long getLastUsedScalingInEditor() {
        int screenHeightInPx;
        int lastUsedScaling = (int) FbbUtils.getLongFromSharedPreferences(applicationContext, LAST_USED_SCALING_IN_EDITOR, 0L);
        // Default step by screen height in pixels: 1700 or more gives 1, 1400 to 1699 gives 3,
        // 1200 to 1399 gives 4, 1000 to 1199 gives 5, and anything lower gives 6; for example a
        // 1300 px screen gets 4.
        if (lastUsedScaling == 0) {
            // Find device screen height
            DisplayMetrics deviceScreenInfo = FbbApplication.getDeviceScreenInfo();
            screenHeightInPx = deviceScreenInfo.heightPixels;

            // Set scaling number according to the screen height
            if(screenHeightInPx>=1700){
                lastUsedScaling=1;
            }else if(screenHeightInPx>=1400 && screenHeightInPx<1700){
                lastUsedScaling=3;
            }else if(screenHeightInPx>=1200 && screenHeightInPx<1400) {
                lastUsedScaling=4;
            }else if(screenHeightInPx>=1000 && screenHeightInPx<1200){
                lastUsedScaling=5;
            }else{
                lastUsedScaling=6;
            }

            // Save it for next time
            setLastUsedScalingInEditor(lastUsedScaling);

            // Because the result was just saved, later calls read it back and skip this branch.
            log("screenHeightInPx : "+screenHeightInPx+" => "+lastUsedScaling);
        }
        return lastUsedScaling;
    }

    /**
     * Stores a step, not the float multiplier; getFloatValueOfScaling converts it when needed.
     */
    public void setLastUsedScalingInEditor(long scaling) {
        FbbUtils.saveToSharedPreferences(applicationContext, LAST_USED_SCALING_IN_EDITOR, scaling);
    }

    public boolean useScalingIfRequired() {
        return FbbUtils.getBooleanFromSharedPreferences(applicationContext, USE_SCALING_IN_EDITOR, true);
    }

    /**
     * Turning scaling off resets the step to 1, which getFloatValueOfScaling maps to 1.0.
     */
    public void setUseScalingIfRequired(boolean useScalingIfRequired) {
        // The current flag must be read before the new value is saved below; after the save this
        // check would always see the new value.
        if(!useScalingIfRequired && useScalingIfRequired()) {
            setLastUsedScalingInEditor(1);
        }
        FbbUtils.saveToSharedPreferences(applicationContext, USE_SCALING_IN_EDITOR, useScalingIfRequired);
    }

    public Object exportEditorInstanceSync(File sessionFolder, Bitmap bitmap, boolean requiresAnimation, Size sizeOfOriginalImage) {
        return null;
    }

    /**
     * Returns an ExportedEditorImage on success or a String explaining the failure;
     * exportEditorInstanceAsync tells the two apart with instanceof.
     */
    public Object exportEditorInstanceSync(final Editor editor, final Bitmap bmpOfExportedEditorImage) {

        int stickerPackId = editor.getParentStickerPackId();
        StickerPack stickerPack = StickerPacksManager.getInstance(applicationContext).getStickerPack(stickerPackId);
        // A new export takes the pack's next free sticker id; a positive getStickerItemIdToEdit
        // means an existing sticker is being re-exported and its id is reused.
        long newStickerId = stickerPack.getNextStickerIdToInsert();

        if (editor.getStickerItemIdToEdit() > 0)
            newStickerId = editor.getStickerItemIdToEdit();

        // Prepare uniqueId for exported bitmap
        String uniqueId = "s_" + stickerPackId + "_" + newStickerId;

        // The id is worked out before this check, but nothing is written when the bitmap is null;
        // the caller receives the message as its failure reason.
        if (bmpOfExportedEditorImage == null)
            return "Error exporting editor as image";

        // Insert into database
        ExportedEditorImage exportedEditorImage = null;
        try {
            // The uniqueId built above, for example s_3000_3005 for pack 3000 and sticker 3005, is
            // stored with the bitmap's size.
            exportedEditorImage = exportedEditorImagesDataSource.insertExportedEditorImage(uniqueId, Size.from(bmpOfExportedEditorImage), stickerPackId, newStickerId);
        } catch (Exception sqliteConstraintException) {
            sqliteConstraintException.printStackTrace();
            log("E Image with " + uniqueId + " already found : deleting ");
            // Image already exists
            deleteSingleExportedEditorImageSync(getExportedEditorImageFromId(newStickerId));
            exportedEditorImage = exportedEditorImagesDataSource.insertExportedEditorImage(uniqueId, Size.from(bmpOfExportedEditorImage), stickerPackId, newStickerId);
        }

        // Create files and folders, and copy contents
        exportedEditorImage.createFilesAndFolders(bmpOfExportedEditorImage, applicationContext, uniqueId);

        return exportedEditorImage;

    }

    public interface ExportEditorInstanceListener {
        void onEditorInstanceExportSuccessful(ExportedEditorImage exportedEditorImage);

        void onEditorInstanceExportFailed(String reason);
    }

    /**
     * The editor renders its bitmap first; only then is the database and file work handed to a
     * background task.
     */
    public void exportEditorInstanceAsync(final Editor editor, final ExportEditorInstanceListener listener) {
        editor.exportAsBitmapWithScale(new FileIconLoader.OnFileIconLoaderListener() {
            @Override
            public void onFileIconLoadingComplete(final Bitmap bitmap) {
                new AsyncTaskV2<File, Integer, Object>() {
                    @Override
                    protected Executor getPreferredExecutor() {
                        // The serial executor runs exports, deletes and copies one at a time, so
                        // two of them cannot pick or reuse the same sticker id at once.
                        return SERIAL_EXECUTOR;
                    }

                    @Override
                    protected Object doInBackground(File... files) {
                        return exportEditorInstanceSync(editor, bitmap);
                    }

                    @Override
                    protected void onPostExecute(Object exportedEditorImage) {
                        // A null result gives a generic failure, an ExportedEditorImage gives
                        // success, and any other object, in practice the String from the sync
                        // method, becomes the failure reason.
                        if (exportedEditorImage == null)
                            listener.onEditorInstanceExportFailed("Error exporting image");
                        else if (exportedEditorImage instanceof ExportedEditorImage)
                            listener.onEditorInstanceExportSuccessful((ExportedEditorImage) exportedEditorImage);
                        else
                            listener.onEditorInstanceExportFailed(exportedEditorImage.toString());
                    }

                    @Override
                    public void cancelAsyncTask(boolean isCancelledInAnyCase) {

                    }
                }.executeOnPreferredExecutor();
            }

            @Override
            public void onFileIconLoadingError() {
                listener.onEditorInstanceExportFailed("Error exporting image, bitmap is null");
            }
        });
    }

    // ====================================================================
    //
    //
    // Delete
    //
    //
    // ====================================================================

    public boolean deleteSingleExportedEditorImageSync(ExportedEditorImage exportedEditorImage) {
        // The row is removed first, then each file or folder is deleted only if it exists, so a
        // record whose files are already gone still deletes cleanly.
        exportedEditorImagesDataSource.deleteExportedEditorImage(exportedEditorImage);

        if (exportedEditorImage.getWebpImageFile().exists())
            exportedEditorImage.getWebpImageFile().delete();

        if (exportedEditorImage.getOriginalImageFile().exists())
            exportedEditorImage.getOriginalImageFile().delete();

        if (exportedEditorImage.getDraftTemplateFolder().exists())
            FbbFileSystem.deleteRecursive(exportedEditorImage.getDraftTemplateFolder(), true);

        // Every path that does not throw returns true, whatever the file deletes reported.
        return true;
    }


    /**
     * Runs the synchronous delete on the serial executor and reports the result on the listener in
     * onPostExecute.
     */
    public void deleteSingleExportedEditorImageAsync(final ExportedEditorImage exportedEditorImage,
                                                     final DeleteSingleExportedEditorImageListener listener) {
        new AsyncTaskV2<File, Integer, Boolean>() {
            @Override
            protected Executor getPreferredExecutor() {
                return SERIAL_EXECUTOR;
            }

            @Override
            protected Boolean doInBackground(File... files) {
                return deleteSingleExportedEditorImageSync(exportedEditorImage);
            }

            @Override
            protected void onPostExecute(Boolean isDeleteSuccessful) {
                if (isDeleteSuccessful)
                    listener.onExportedEditorImageDeleteSuccessful();
                else
                    listener.onExportedEditorImageDeleteError();
            }

            @Override
            public void cancelAsyncTask(boolean isCancelledInAnyCase) {

            }
        }.executeOnPreferredExecutor();
    }

    public interface DeleteSingleExportedEditorImageListener {
        void onExportedEditorImageDeleteSuccessful();

        void onExportedEditorImageDeleteError();
    }

    // ====================================================================
    //
    //
    // Copy
    //
    //
    // ====================================================================

    public boolean copySingleExportedEditorImageSync(Sticker sticker, StickerPack toStickerPack) {
        // The source record is looked up by the sticker's item id, the same number used as the
        // image id on export.
        ExportedEditorImage sourceExportedEditorImage = getExportedEditorImageFromId(sticker.getItemId());
        int stickerPackId = toStickerPack.getId();
        // The copy takes the target pack's next free sticker id, giving a uniqueId such as
        // s_2000_2007 for pack 2000 and sticker 2007.
        long newStickerId = toStickerPack.getNextStickerIdToInsert();

        // Prepare uniqueId for exported bitmap
        String uniqueId = "s_" + stickerPackId + "_" + newStickerId;

        // Insert into database
        ExportedEditorImage destinationExportedEditorImage = null;
        try {
            destinationExportedEditorImage = exportedEditorImagesDataSource.insertExportedEditorImage(uniqueId, sourceExportedEditorImage.getImageSize(), stickerPackId, newStickerId);
        } catch (Exception sqliteConstraintException) {
            sqliteConstraintException.printStackTrace();
            log("E Image with " + uniqueId + " already found : deleting ");
            // Image already exists
            deleteSingleExportedEditorImageSync(getExportedEditorImageFromId(newStickerId));
            destinationExportedEditorImage = exportedEditorImagesDataSource.insertExportedEditorImage(uniqueId, sourceExportedEditorImage.getImageSize(), stickerPackId, newStickerId);
        }

        // Create files and folders, and copy contents
        try {
            // The original image, the webp file and the whole draft folder are copied from the
            // source to the paths of the new record.
            FbbFileSystem.copyFile(sourceExportedEditorImage.getOriginalImageFile(), destinationExportedEditorImage.getOriginalImageFile());
            FbbFileSystem.copyFile(sourceExportedEditorImage.getWebpImageFile(), destinationExportedEditorImage.getWebpImageFile());
            FbbFileSystem.copyDirectory(sourceExportedEditorImage.getDraftTemplateFolder(), destinationExportedEditorImage.getDraftTemplateFolder());

            // The copied draft config gets the new sticker id as its sessionId, so it stops
            // pointing at the source sticker's session. config.dat is stored encrypted, as the
            // editor writes and reads it.
            File latestConfigFile = new File(destinationExportedEditorImage.getDraftTemplateFolder(), "config.dat");
            JSONObject latestConfigFileJson = new JSONObject(AESHelper.doDecryption(FbbUtils.getJsonFromFile(latestConfigFile)));
            latestConfigFileJson.put("sessionId", newStickerId);
            FbbUtils.createAndSaveFile(latestConfigFile.getAbsolutePath(), AESHelper.doEncryption(latestConfigFileJson.toString()));

            String uniqueIdFileData = uniqueId;
            // The copied folder's uniqueId.dat is rewritten with the new uniqueId;
            // doInsertExistingMyWorksToDatabase reads this same file name to match image files to
            // folders.
            FbbUtils.createAndSaveFile(new File(destinationExportedEditorImage.getDraftTemplateFolder(), "uniqueId.dat").getAbsolutePath(), uniqueIdFileData);
        } catch (IOException ioExp) {
            ioExp.printStackTrace();
            log("Failed to copy ioExp EEI => " + ioExp.toString());
            // Only IOException and JSONException give false; any other exception propagates to the
            // caller, and on failure the new row stays in place.
            return false;
        } catch (JSONException jExp) {
            jExp.printStackTrace();
            log("Failed to copy jExp EEI => " + jExp.toString());
            return false;
        }

        return true;
    }

    /**
     * Runs the synchronous copy on the serial executor and reports the boolean result on the
     * listener.
     */
    public void copySingleExportedEditorImageAsync(final Sticker sticker, final StickerPack targetStickerPack,
                                                   final CopySingleExportedEditorImageListener listener) {
        new AsyncTaskV2<File, Integer, Boolean>() {
            @Override
            protected Executor getPreferredExecutor() {
                return SERIAL_EXECUTOR;
            }

            @Override
            protected Boolean doInBackground(File... files) {
                return copySingleExportedEditorImageSync(sticker, targetStickerPack);
            }

            @Override
            protected void onPostExecute(Boolean isCopySuccessful) {
                if (isCopySuccessful)
                    listener.onExportedEditorImageCopySuccessful();
                else
                    listener.onExportedEditorImageCopyError();
            }

            @Override
            public void cancelAsyncTask(boolean isCancelledInAnyCase) {

            }
        }.executeOnPreferredExecutor();
    }

    public interface CopySingleExportedEditorImageListener {
        void onExportedEditorImageCopySuccessful();

        void onExportedEditorImageCopyError();
    }

    // ====================================================================
    //
    //
    // Disk cache
    //
    //
    // ====================================================================

    public boolean isDiskCacheTrimmingCheckedAlready() {
        long lastRemovedAt = FbbUtils.getLongFromSharedPreferences(applicationContext, Constants.EXPORTED_EDITOR_IMAGES_THUMBNAILS_DISK_CACHE_LAST_REMOVED_AT, 0L);
        // True only when a trim time has been recorded and at most one check period has passed
        // since; with the 12-hour period, a trim 5 hours ago returns true and one 13 hours ago
        // returns false.
        return lastRemovedAt != 0L && (new Date().getTime() - lastRemovedAt) <= Constants.EXPORTED_EDITOR_IMAGES_THUMBNAILS_DISK_CACHE_CHECK_DURATION;
    }

    public void removePreviousDaysImagesFromDiskCacheIfRequired() {
        try {
            if (isDiskCacheTrimmingCheckedAlready()) {
                log("isDiskCacheTrimmingCheckedAlready: Checked already true");
                return;
            }

            // Cut-off in milliseconds: a cache file last modified more than one check period
            // before now is old enough to delete.
            long deleteOlderThan = new Date().getTime() - Constants.EXPORTED_EDITOR_IMAGES_THUMBNAILS_DISK_CACHE_CHECK_DURATION;
            File[] cachedFiles = FbbFileSystem.getCacheDirectoryForFiles(applicationContext).listFiles();
            // Trimming happens only when the cache holds more than 10 entries; with 10 or fewer
            // nothing is deleted, yet the time is still saved below, so the next check waits a
            // full period.
            if (cachedFiles != null && cachedFiles.length > 10) {
                for (File cachedFile : cachedFiles) {
                    // Only entries older than the cut-off are deleted; a failed delete is neither
                    // logged nor retried.
                    if (cachedFile.lastModified() < deleteOlderThan) {
                        log("This file should be deleted : " + cachedFile.getName() + " : " + cachedFile.lastModified());
                        cachedFile.delete();
                    }
                }
            }

            // Saving the time here marks this period as checked; if an exception is thrown
            // earlier, no time is saved and the next call checks again.
            FbbUtils.saveToSharedPreferences(applicationContext, Constants.EXPORTED_EDITOR_IMAGES_THUMBNAILS_DISK_CACHE_LAST_REMOVED_AT, new Date().getTime());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ====================================================================
    //
    //
    // Logcat
    //
    //
    // ====================================================================

    @Override
    public void log(String message) {
        // Each log line uses the runtime class's simple name as its tag.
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
}
