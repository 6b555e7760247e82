/*
 * Produces preview bitmaps for files and keeps them in caches. getBitmapIcon picks a source by
 * file extension: decoded or MediaStore thumbnails for images, ThumbnailUtils or MediaStore frames
 * for videos, the package icon for APKs, embedded art for MP3s, and bundled asset icons for
 * everything else. Image thumbnails go into a static per-tag memory cache. Video, APK and music
 * thumbnails use a disk cache reached through FbbFileSystem. Used as an async task, the instance
 * carries the file, size and listener, runs getBitmapIcon in doInBackground and reports the result
 * to the listener. The static helpers handle sizing, scaling, rotation and extension checks.
 */
package brinofen.stickermakerwhatsapp.boilerplate.media;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import brinofen.stickermakerwhatsapp.boilerplate.base.FbbApplication;
import brinofen.stickermakerwhatsapp.boilerplate.utils.AsyncTaskV2;
import brinofen.stickermakerwhatsapp.boilerplate.utils.ExceptionManager;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbFileSystem;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;
import brinofen.stickermakerwhatsapp.boilerplate.utils.Size;
import brinofen.stickermakerwhatsapp.image_editor.models.ExportedEditorImage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * The type parameters are the tag String passed to execute, an unused Integer progress type and
 * the Bitmap result. Each instance loads one file.
 */
public class FileIconLoader extends AsyncTaskV2<String, Integer, Bitmap> {

    public static int maxMemoryCacheItems = 500;
    /**
     * The file this task loads. The extension is read from it in doInBackground, so a file without
     * one goes through the same switch with whatever FbbUtils returns.
     */
    private File file;
    private Context context;
    /**
     * This listener is called in onPostExecute without a null check, so it must be non-null unless
     * the task is cancelled first.
     */
    private OnFileIconLoaderListener fileIconLoaderListener;
    /**
     * When true, images are decoded from the file and videos use ThumbnailUtils instead of a
     * MediaStore query.
     */
    private boolean forceUseThumbnailUtils;

    /**
     * getBitmapIcon handles this extension in the same case as jpg, png and gif, so files saved
     * with it are decoded as ordinary images.
     */
    public static final String EDITOR_ASSET_FILE_EXTENSION = "mtmi";

    /**
     * Replaces whatever follows the last dot as FbbUtils splits it. For example, "photo.png"
     * becomes "photo.mtmi".
     */
    public static String changeFileExtensionToEditorAsset(String fileName) {
        return FbbUtils.getFileNameWithoutExtension(fileName) + "." + EDITOR_ASSET_FILE_EXTENSION;
    }


    /**
     * The caching decision in getBitmapIcon compares this reference with THUMBNAIL_SIZE.DEFAULT by
     * identity. A loader built with any other Size object, even one with equal dimensions, never
     * uses the memory cache or the video disk cache.
     */
    private Size preferredSize = getDefaultThumbnailSize();

    /**
     * Holds absolute paths of MP3 files that had no embedded picture, so later calls return null
     * at once and skip MediaMetadataRetriever. Entries are never removed in this class, so art
     * added to such a file later stays unseen until the process restarts.
     */
    public static List<String> isMusicFileAlreadyParsedWithError = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Implementation of simple 1-layered cache
     */

    public static LinkedHashMap<String, LinkedHashMap<String, Bitmap>> tagToCollectionsMap = new LinkedHashMap<>();

    /**
     * Creates an empty collection on first use of a tag and keeps it. Even a lookup or a destroy
     * call for an unknown tag therefore leaves an empty entry behind. It is synchronized on the
     * class, like the other cache methods, so the get-or-create step cannot race.
     */
    public static synchronized LinkedHashMap<String, Bitmap> getCacheCollectionForTag(String tag) {
        if (tagToCollectionsMap == null) {
            tagToCollectionsMap = new LinkedHashMap<>();
        }

        if (tagToCollectionsMap.containsKey(tag)) {
            return tagToCollectionsMap.get(tag);
        }

        LinkedHashMap<String, Bitmap> myCache = new LinkedHashMap<>();
        tagToCollectionsMap.put(tag, myCache);
        return myCache;
    }

    /**
     * Keys are file paths for image thumbnails, or the bare extension for asset icons. A second
     * put with the same key replaces the earlier bitmap without recycling it.
     */
    public static synchronized void addBitmapToMemoryCache(String tag, String key, Bitmap bitmapDrawable) {
        getCacheCollectionForTag(tag).put(key, bitmapDrawable);
    }

    /**
     * Searches every tag's collection in insertion order and returns the first match. If two tags
     * hold the same key, the earlier-created tag wins. A recycled bitmap is dropped from its map
     * and reported as a miss, so callers never get a recycled bitmap back.
     */
    public static synchronized Bitmap getBitmapFromMemoryCache(String key) {
        for (LinkedHashMap<String, Bitmap> map : tagToCollectionsMap.values()) {
            if (map.containsKey(key)) {
                Bitmap bitmapDrawable = map.get(key);

                if (bitmapDrawable != null && bitmapDrawable.isRecycled()) {
                    map.remove(key);
                    return null;
                }
                return bitmapDrawable;
            }
        }

        return null;
    }

    /**
     * A null tag falls back to the all-tags search. A non-null tag looks only in that tag's
     * collection, creating it if absent.
     */
    public static synchronized Bitmap getBitmapFromMemoryCache(String tag, String key) {
        if (tag == null) {
            return getBitmapFromMemoryCache(key);
        }

        LinkedHashMap<String, Bitmap> cache = getCacheCollectionForTag(tag);
        if (cache.containsKey(key)) {
            Bitmap bitmapDrawable = cache.get(key);

            if (bitmapDrawable != null && bitmapDrawable.isRecycled()) {
                cache.remove(key);
                return null;
            }
            return bitmapDrawable;
        }
        return null;
    }


    /**
     * Recycles and removes every bitmap under the tag. Any view still drawing one of these bitmaps
     * would then hold a recycled bitmap, so call this only once the owner of the tag is done with
     * them.
     */
    public static synchronized void destroyCacheForTag(String tag) {

        if (tag == null) return;

        LinkedHashMap<String, Bitmap> map = getCacheCollectionForTag(tag);

        // The keys are copied into an array first, because removing entries while iterating the
        // live keySet would throw ConcurrentModificationException.
        Set<String> keys = map.keySet();
        String[] keysArray = keys.toArray(new String[keys.size()]);
        for (int i = 0, maxSize = keysArray.length; i < maxSize; i++) {
            try {
                if (map.get(keysArray[i]) != null && !map.get(keysArray[i]).isRecycled()) {
                    map.get(keysArray[i]).recycle();
                }
                map.remove(keysArray[i]);
            } catch (Error ERROR) {
                ERROR.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // new Handler() binds to the calling thread's Looper, so this method must be called from a
        // thread that has one, such as the main thread. The garbage collection request runs one
        // second later, after the recycled bitmaps are no longer referenced by the map.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    System.gc();
                    System.runFinalization();
                } catch (Error ERROR) {
                    ERROR.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 1000);

    }

    /**
     * Uses the current THUMBNAIL_SIZE.DEFAULT object, so results are cached when it is still the
     * same object at load time.
     */
    public FileIconLoader(Context context, File file, OnFileIconLoaderListener fileIconLoaderListener) {
        this.file = file;
        this.context = context;
        this.fileIconLoaderListener = fileIconLoaderListener;
        forceUseThumbnailUtils = false;
        preferredSize = getDefaultThumbnailSize();
    }

    public FileIconLoader(Context context, File file, OnFileIconLoaderListener fileIconLoaderListener, boolean forceUseThumbnailUtils) {
        this.file = file;
        this.context = context;
        this.fileIconLoaderListener = fileIconLoaderListener;
        this.forceUseThumbnailUtils = forceUseThumbnailUtils;
        preferredSize = getDefaultThumbnailSize();
    }

    /**
     * Pass THUMBNAIL_SIZE.DEFAULT itself to keep caching. Any other Size makes the load uncached.
     */
    public FileIconLoader(Context context, File file, OnFileIconLoaderListener fileIconLoaderListener, boolean forceUseThumbnailUtils, Size preferredSize) {
        this.file = file;
        this.context = context;
        this.fileIconLoaderListener = fileIconLoaderListener;
        this.forceUseThumbnailUtils = forceUseThumbnailUtils;
        this.preferredSize = preferredSize;
    }

    public interface OnFileIconLoaderListener {
        void onFileIconLoadingComplete(Bitmap bitmap);

        void onFileIconLoadingError();
    }


    /**
     * Cancelling a finished task is skipped, so calling this more than once, or after completion,
     * is harmless.
     */
    @Override
    public void cancelAsyncTask(boolean mayInterruptIfRunning) {
        if (AsyncTask.Status.FINISHED != getStatus()) {
            this.cancel(mayInterruptIfRunning);
        }
    }

    @Override
    protected Executor getPreferredExecutor() {
        return EXECUTORS.SIMULTANEOUS;
    }

    /**
     * These fields are mutable statics. initialize replaces DEFAULT, LOW, MEDIUM, GOOD, HIGH and
     * VERY_HIGH with new objects and leaves the PX_ entries fixed.
     */
    public static class THUMBNAIL_SIZE {
        public static Size LOW = new Size(156, 156);
        public static Size MEDIUM = new Size(384, 384);
        public static Size GOOD = new Size(512, 512);
        public static Size HIGH = new Size(768, 768);
        public static Size VERY_HIGH = new Size(896, 896);
        public static Size DEFAULT = new Size(256, 256);
        public static Size PX_1200 = new Size(1200, 1200);
        public static Size PX_1024 = new Size(1024, 1024);
        public static Size PX_512 = new Size(512, 512);
        public static Size PX_200 = new Size(200, 200);
        public static Size PX_300 = new Size(300, 300);
        public static Size PX_400 = new Size(400, 400);
        public static Size PX_768 = new Size(768, 768);
        public static Size PX_384 = new Size(384, 384);
    }

    /**
     * Call this once at startup, before any loader or caller captures THUMBNAIL_SIZE.DEFAULT. A
     * Size captured earlier stops being identical to the new DEFAULT, so loads with it are no
     * longer cached. An unmatched performance type keeps the current sizes, and the context
     * argument is not read.
     */
    public static void initialize(Context context) {
        switch (FbbApplication.getCurrentPhonePerformanceType()) {
            case DOUBLE_EXCELLENT:
                THUMBNAIL_SIZE.DEFAULT = new Size(256, 256);
                THUMBNAIL_SIZE.LOW = new Size(300, 300);
                THUMBNAIL_SIZE.MEDIUM = new Size(512, 512);
                THUMBNAIL_SIZE.GOOD = new Size(896, 896);
                THUMBNAIL_SIZE.HIGH = new Size(1280, 1280);
                THUMBNAIL_SIZE.VERY_HIGH = new Size(1408, 1408);
                break;
            case EXCELLENT:
                THUMBNAIL_SIZE.DEFAULT = new Size(256, 256);
                THUMBNAIL_SIZE.LOW = new Size(300, 300);
                THUMBNAIL_SIZE.MEDIUM = new Size(512, 512);
                THUMBNAIL_SIZE.GOOD = new Size(896, 896);
                THUMBNAIL_SIZE.HIGH = new Size(1280, 1280);
                THUMBNAIL_SIZE.VERY_HIGH = new Size(1408, 1408);
                break;
            case VERY_GOOD:
                THUMBNAIL_SIZE.DEFAULT = new Size(250, 250);
                THUMBNAIL_SIZE.LOW = new Size(250, 250);
                THUMBNAIL_SIZE.MEDIUM = new Size(512, 512);
                THUMBNAIL_SIZE.GOOD = new Size(768, 768);
                THUMBNAIL_SIZE.HIGH = new Size(1024, 1024);
                THUMBNAIL_SIZE.VERY_HIGH = new Size(1280, 1280);
                break;
            case GOOD:
                THUMBNAIL_SIZE.DEFAULT = new Size(200, 200);
                THUMBNAIL_SIZE.LOW = new Size(200, 200);
                THUMBNAIL_SIZE.MEDIUM = new Size(384, 384);
                THUMBNAIL_SIZE.GOOD = new Size(512, 512);
                THUMBNAIL_SIZE.HIGH = new Size(768, 768);
                THUMBNAIL_SIZE.VERY_HIGH = new Size(896, 896);
                break;
            case NORMAL:
                THUMBNAIL_SIZE.DEFAULT = new Size(120, 120);
                THUMBNAIL_SIZE.LOW = new Size(156, 156);
                THUMBNAIL_SIZE.MEDIUM = new Size(300, 300);
                THUMBNAIL_SIZE.GOOD = new Size(448, 448);
                THUMBNAIL_SIZE.HIGH = new Size(576, 576);
                THUMBNAIL_SIZE.VERY_HIGH = new Size(768, 768);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onPreExecute() {

    }

    /**
     * Returns null when the task was cancelled before starting, or when loading threw.
     * onPostExecute turns null into onFileIconLoadingError.
     */
    @Override
    protected Bitmap doInBackground(String... newParams) {
        Bitmap bitmap = null;
        if (!isCancelled()) {

            try {
                String tag = null;
                // The optional first execute argument names the memory-cache tag. Without it the
                // tag is null, so image thumbnails are looked up across all tags but never stored.
                if (newParams != null && newParams.length > 0) {
                    tag = newParams[0];
                }
                bitmap = getBitmapIcon(context, file, forceUseThumbnailUtils, tag, preferredSize, FbbUtils.getFileExtension(file).toLowerCase(FbbUtils.getEnglishLocale()), true);
            } catch (Error outOfMemoryError) {
                log(" outOfMemoryError (" + file + ") : " + outOfMemoryError);
                outOfMemoryError.printStackTrace();
            } catch (Exception e) {
                log(" exception (" + file + ") : " + e);
                e.printStackTrace();
            }
        }
        return bitmap;
    }


    /**
     * If the task is cancelled, neither callback fires, so callers waiting on the listener must
     * handle cancellation themselves.
     */
    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (!isCancelled()) {
            if (bitmap != null) {
                fileIconLoaderListener.onFileIconLoadingComplete(bitmap);
            } else {
                fileIconLoaderListener.onFileIconLoadingError();
            }
        }
    }

    /**
     * Uses the default size with no tag. Images are then never written to the memory cache, but
     * video thumbnails still use the disk cache, because the size is the default object.
     */
    public static Bitmap getBitmapIcon(Context context, File file, boolean useThumbnailUtils) {
        return getBitmapIcon(context, file, useThumbnailUtils, null, getDefaultThumbnailSize(), FbbUtils.getFileExtension(file).toLowerCase(FbbUtils.getEnglishLocale()), true);
    }

    public static Bitmap getBitmapIcon(Context context, File file, boolean useThumbnailUtils, Size size) {
        return getBitmapIcon(context, file, useThumbnailUtils, null, size, FbbUtils.getFileExtension(file).toLowerCase(FbbUtils.getEnglishLocale()), true);
    }

    public static Bitmap getBitmapIcon(Context context, File file, boolean useThumbnailUtils, Size size, boolean isOptimized) {
        return getBitmapIcon(context, file, useThumbnailUtils, null, size, FbbUtils.getFileExtension(file).toLowerCase(FbbUtils.getEnglishLocale()), isOptimized);
    }

    /**
     * tag selects the memory-cache collection, size sets the decode target and gates all caching
     * in the image and video cases, and isOptimized picks the pixel format for direct image
     * decoding. The ipadress value is just the file path and serves as the cache key and
     * MediaStore query value.
     */
    public static Bitmap getBitmapIcon(Context context, File file, boolean useThumbnailUtils, String tag, Size size, String fileExtension, boolean isOptimized) {
        String ipadress = file.getPath();

        // An identity comparison, not equals. Only the exact THUMBNAIL_SIZE.DEFAULT instance
        // enables caching, so THUMBNAIL_SIZE.MEDIUM never caches, even if it had equal dimensions.
        boolean isCaching = size == getDefaultThumbnailSize();

        // The switch is case sensitive, so the extension must already be lower case or a "JPG"
        // file drops to the asset icon branch. The public overloads and doInBackground lower-case
        // it first. A null extension throws
        // NullPointerException here.
        switch (fileExtension) {
            case "mtmi":
            case "jpg":
            case "jpeg":
            case "png":
            case "gif":
                // A cache hit returns the stored bitmap itself, so callers share one instance and
                // must not recycle it while it is cached.
                if (isCaching) {
                    Bitmap bitmap = getBitmapFromMemoryCache(tag, ipadress);
                    if (bitmap != null) {
                        return bitmap;
                    }
                }

                Bitmap bitmap = null;
                // The direct path decodes the file and honours size and isOptimized. The
                // MediaStore path only works for files the media scanner has indexed under this
                // exact path. For other files the query finds no row and the result is null.
                if (useThumbnailUtils) {
                    try {
                        bitmap = getThumbnailForImageUsingThumbnailUtils(file, size, isOptimized);
                    } catch (Exception e) {
                        ExceptionManager.processCaughtException(context, e, "Image icon loader" + " forceUseThumbnailUtils : " + useThumbnailUtils);
                    }
                } else {
                    try {
                        bitmap = getThumbnailForImageUsingMediaStore(context.getContentResolver(), ipadress, size);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // A failed load returns null and caches nothing, so the next call for the same
                // file tries again.
                if (bitmap == null) {
                    return null;
                }
                // Both conditions are required: a default-size request with a null tag is served
                // without being stored.
                if (isCaching) {
                    if (tag != null) {
                        addBitmapToMemoryCache(tag, ipadress, bitmap);
                    }
                }

                return bitmap;
            // The requested size is not used for videos. Both ThumbnailUtils and MediaStore return
            // their fixed MINI_KIND frame.
            case "mp4":
            case "avi":
            case "mpg":
            case "mkv":
            case "3gp":
                Bitmap videoThumbnailBitamap = null;
                //noinspection ConstantConditions
                if (isCaching) {
                    //disk cache
                    try {
                        // The disk cache is keyed by file inside FbbFileSystem. A failure there is
                        // reported and loading continues from the source.
                        videoThumbnailBitamap = FbbFileSystem.getThumbnailOfFileFromCache(context, file);
                        if (videoThumbnailBitamap != null) {
                            return videoThumbnailBitamap;
                        }
                    } catch (Exception e) {
                        ExceptionManager.processCaughtException(context, e, "Video icon loader" + " forceUseThumbnailUtils : " + useThumbnailUtils);
                    }
                }

                //use thumbnail utils when forced or when the media scanner can't see the file, otherwise ask the mediastore
                if (useThumbnailUtils || FbbUtils.isFileHiddenFromMediaScanner(file)) {
                    videoThumbnailBitamap = getThumbnailForVideoUsingThumbnailUtils(ipadress);
                }
                else {
                    try {
                        videoThumbnailBitamap = getThumbnailForVideoUsingMediaStore(context.getContentResolver(), ipadress);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // A null result is neither cached nor replaced with a default icon, so the caller
                // decides what to show.
                if (videoThumbnailBitamap == null) {
                    return null;
                }

                // The thumbnail is saved only for default-size requests, matching the condition
                // used for the disk cache read above.
                if (isCaching && videoThumbnailBitamap != null) {
                    FbbFileSystem.saveFileThumbnailToCache(context, file, videoThumbnailBitamap);
                }
                return videoThumbnailBitamap;
            // getPackageArchiveInfo returns null for an archive it cannot parse, and the
            // dereference in the helper then throws. The catch turns that, and any other failure,
            // into the extension's default icon.
            case "apk":
                try {
                    Bitmap thumbnailForApkUsingPackageManager = getThumbnailForApkUsingPackageManager(context, file, null);
                    if (thumbnailForApkUsingPackageManager != null) {
                        return thumbnailForApkUsingPackageManager;
                    } else {
                        return getDefaultIconFromExtension(context, file);
                    }
                } catch (Exception e) {
                    // fall back to the default icon below
                }
                return getDefaultIconFromExtension(context, file);

            // Unlike the APK case, a missing or failed cover returns null rather than a default
            // icon.
            case "mp3":
                Bitmap thumbnailForMusic = null;
                try {
                    thumbnailForMusic = getThumbnailForMusicUsingMetaDataReceiver(context, file, tag);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (thumbnailForMusic == null) {
                    return null;
                }
                return thumbnailForMusic;

            // Any other extension, including upper-case ones passed in directly, shows the bundled
            // icon named after the extension. The bitmap is stored in the memory cache under the
            // extension, so every file of one type shares it, but this case never reads the cache
            // back.
            default:
                try {
                    Bitmap imageBitmap = decodeAndClose(context.getAssets().open("file_type_icons/" + fileExtension + ".png"));
                    if (tag == null) {
                        return imageBitmap;
                    }
                    addBitmapToMemoryCache(tag, fileExtension, imageBitmap);
                    return imageBitmap;
                } catch (IOException e) {
                    // An IOException from open means there is no asset for this extension, so the
                    // shared blank icon is used instead.
                    try {
                        InputStream ims = context.getAssets().open("file_type_icons/_blank.png");
                        Bitmap imageBitmap = decodeAndClose(ims);
                        if (tag == null) {
                            return imageBitmap;
                        }
                        addBitmapToMemoryCache(tag, fileExtension, imageBitmap);
                        return imageBitmap;
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                } catch (Throwable e) {
                    // fall back to decoding without a stream below
                }

                Bitmap imageBitmap = BitmapFactory.decodeStream(null);
                if (tag == null) {
                    return imageBitmap;
                }
                addBitmapToMemoryCache(tag, fileExtension, imageBitmap);
                return imageBitmap;
        }
    }

    /**
     * The disk cache is checked first and filled after a successful extraction. The tag argument
     * is not used.
     */
    private static Bitmap getThumbnailForApkUsingPackageManager(Context context, File file, String tag) {
        //disk cache
        Bitmap thumbnailOfFileFromCache = FbbFileSystem.getThumbnailOfFileFromCache(context, file);
        if (thumbnailOfFileFromCache != null) {
            return thumbnailOfFileFromCache;
        }
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = pm.getPackageArchiveInfo(file.getPath(), 0);
        // The archive is parsed without being installed, so the ApplicationInfo has no source path
        // of its own. Setting both paths to the APK lets loadIcon read the icon resource from the
        // file itself.
        packageInfo.applicationInfo.sourceDir = file.getAbsolutePath();
        packageInfo.applicationInfo.publicSourceDir = file.getAbsolutePath();
        Drawable dr = packageInfo.applicationInfo.loadIcon(pm);
        if (dr != null) {
            Bitmap bitmap = FbbUtils.convertDrawableToBitmap(dr, false);
            if (bitmap != null) {
                // extractThumbnail centre-crops the icon to the default size. At 256 x 256, a 192
                // x 192 icon is scaled up to fill the square.
                bitmap = ThumbnailUtils.extractThumbnail(bitmap, getDefaultThumbnailSize().getWidth(), getDefaultThumbnailSize().getHeight());
                FbbFileSystem.saveFileThumbnailToCache(context, file, bitmap);
                return bitmap;
            }
        }
        return null;
    }

    private static Size getDefaultThumbnailSize() {
        return THUMBNAIL_SIZE.DEFAULT;
    }

    /**
     * Failed lookups are remembered only when the file parses but has no picture. If setDataSource
     * throws, the exception reaches the caller, the path is not recorded, and it will be retried.
     */
    private static Bitmap getThumbnailForMusicUsingMetaDataReceiver(Context context, File file, String tag) throws Exception {

        if (isMusicFileAlreadyParsedWithError.contains(file.getAbsolutePath())) {
            return null;
        }

        //disk cache
        Bitmap thumbnailOfFileFromCache = FbbFileSystem.getThumbnailOfFileFromCache(context, file);
        if (thumbnailOfFileFromCache != null) {
            return thumbnailOfFileFromCache;
        }

        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        byte[] picture;
        // release runs in finally, so the retriever is freed even when setDataSource or
        // getEmbeddedPicture throws.
        try {
            mediaMetadataRetriever.setDataSource(file.getAbsolutePath());
            picture = mediaMetadataRetriever.getEmbeddedPicture();
        } finally {
            mediaMetadataRetriever.release();
        }

        if (picture == null) {
            isMusicFileAlreadyParsedWithError.add(file.getAbsolutePath());

            return null;
        }

        // The first decode reads only the dimensions, so the sample size can be chosen before any
        // pixels are allocated.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(picture, 0, picture.length, options);

        float widthRatio = (float) options.outWidth / (float) getDefaultThumbnailSize().getWidth();
        float heightRatio = (float) options.outHeight / (float) getDefaultThumbnailSize().getHeight();

        // Get the smallest one
        float newRatio = 1f * Math.min(widthRatio, heightRatio);

        int inSampleSize = 1;

        // Doubles until it reaches the smaller of the two ratios to the default size. For 1000 x
        // 1000 art and a 256 default, the ratio is 3.9, so 1 becomes 2 and then 4, and the decode
        // gives about 250 x 250.
        while (inSampleSize < newRatio) {
            inSampleSize *= 2;
        }

        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        Bitmap thumb = BitmapFactory.decodeByteArray(picture, 0, picture.length, options);

        if (thumb == null) {
            return thumb;
        }

        FbbFileSystem.saveFileThumbnailToCache(context, file, thumb);
        return thumb;
    }

    /**
     * MINI_KIND asks the platform for a small frame, with no control over its exact size from
     * here.
     */
    private static Bitmap getThumbnailForVideoUsingThumbnailUtils(String ipadress) {
        return ThumbnailUtils.createVideoThumbnail(ipadress, MediaStore.Video.Thumbnails.MINI_KIND);
    }

    /**
     * Decodes at full resolution with no subsampling, so memory use grows with the image's full
     * pixel count.
     */
    public static Bitmap getThumbnailForImageUsingThumbnailUtilsWithFullSize(File file) {

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        Bitmap decodeFile = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        return decodeFile;
    }

    /**
     * Chooses the largest power of two that keeps both sides near or above the preferred size,
     * then decodes once with it. A file that cannot be decoded yields null from the final decode.
     */
    private static Bitmap getThumbnailForImageUsingThumbnailUtils(File file, Size preferredSize, boolean isOptimized) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);


        // For a 4000 x 3000 photo and a 256 x 256 target, the ratios are 15.6 and 11.7. The
        // smaller one, 11.7, drives the loop.
        float widthRatio = (float) options.outWidth / (float) preferredSize.getWidth();
        float heightRatio = (float) options.outHeight / (float) preferredSize.getHeight();

        Size inputSize = new Size(options.outWidth, options.outHeight);

        // Get the smallest one
        float newRatio = 1f * Math.min(widthRatio, heightRatio);

        int inSampleSize = 1;

        // With a ratio of 11.7, the sample size goes 1, 2, 4, 8, 16 and stops. The photo decodes
        // at about 250 x 187, with the short side just under the target.
        while (inSampleSize < newRatio) {
            inSampleSize *= 2;
        }

        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;

        // RGB_565 uses two bytes per pixel instead of four and has no alpha, which halves memory
        // but flattens transparent areas of PNG and GIF images.
        if (isOptimized) {
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        } else {
            options.inPreferredConfig = Bitmap.Config.RGB_565;
        }

        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    /**
     * Finds the video's MediaStore row by matching the DATA column to the exact path string. A
     * path written differently from the indexed one finds no row.
     */
    private static Bitmap getThumbnailForVideoUsingMediaStore(ContentResolver cr, String ipadress) throws Exception {
        Cursor c = cr.query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media._ID},
                MediaStore.Video.Media.DATA + "=?",
                new String[]{ipadress},
                null
        );
        // The cursor is closed as soon as the id is read, before the thumbnail call, so only the
        // id is carried forward.
        if (c != null && c.moveToFirst()) {
            int id = c.getInt(c.getColumnIndex(MediaStore.Video.Media._ID));
            c.close();

            BitmapFactory.Options options = new BitmapFactory.Options();

            // The sample size is fixed at 2, so the stored mini thumbnail comes back at half its
            // width and height.
            options.inSampleSize = 2;
            return MediaStore.Video.Thumbnails.getThumbnail(cr, id, MediaStore.Video.Thumbnails.MINI_KIND, options);
        }
        c.close();
        return null;
    }

    /**
     * Like the video lookup, this matches the DATA column exactly and returns null when the image
     * has no row.
     */
    private static Bitmap getThumbnailForImageUsingMediaStore(ContentResolver cr, String ipadress, Size preferredSize) throws Exception {
        Cursor c = cr.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID},
                MediaStore.Images.Media.DATA + "=?",
                new String[]{ipadress},
                null
        );
        if (c != null && c.moveToFirst()) {
            int id = c.getInt(c.getColumnIndex(MediaStore.Images.Media._ID));
            c.close();
            BitmapFactory.Options options = new BitmapFactory.Options();

            // A null preferred size fixes the sample at 2. Otherwise the sample depends only on
            // the requested size.
            if (preferredSize == null) {
                options.inSampleSize = 2;
            } else {

                // With a 256 x 256 request the ratios are 2 and 1.5, giving a sample of 2. With
                // 768 x 768 they are 0.67 and 0.5, so the sample stays 1.
                float widthRatio = 512 / (float) preferredSize.getWidth();
                float heightRatio = 384 / (float) preferredSize.getHeight();

                // Get the smallest one
                float newRatio = 1f * Math.min(widthRatio, heightRatio);
                int inSampleSize = 1;

                while (inSampleSize < newRatio) {
                    inSampleSize *= 2;
                }

                options.inSampleSize = inSampleSize;
            }

            return MediaStore.Images.Thumbnails.getThumbnail(cr, id, MediaStore.Images.Thumbnails.MINI_KIND, options);
        }
        c.close();
        return null;
    }


    /**
     * The extension is used as FbbUtils returns it, without lower-casing, so it names the asset
     * file directly.
     */
    public static Bitmap getDefaultIconFromExtension(Context context, File file) {
        return getDefaultIconFromExtension(context, FbbUtils.getFileExtension(file));
    }


    /**
     * The asset icon of the extension, or the blank icon when the extension has none.
     */
    public static Bitmap getDefaultIconFromExtension(Context context, String extension) {
        final Bitmap bitmap = getBitmapFromAssets(context, "file_type_icons/" + extension + ".png");
        return bitmap != null ? bitmap : getBitmapFromAssets(context, "file_type_icons/_blank.png");
    }


    /**
     * This listener is declared here but not used by the loader's own task flow.
     */
    public interface AsyncImageLoaderListener {
        void onAsyncImageLoadingCompleted(Bitmap bitmap);

        void onAsyncImageLoadingFailed();
    }

    /**
     * Returns the smaller of the two size-to-desired ratios. For a 1024 x 768 size and a 512 x 512
     * target, the ratios are 2 and 1.5, so the result is 1.5.
     */
    public static double getScaleFactorForDesiredSize(int desiredWidth, int desiredHeight, Size size) {
        double widthFactor = (double) size.getWidth() * 1.0 / (double) desiredWidth;
        double heightFactor = (double) size.getHeight() * 1.0 / (double) desiredHeight;
        return Math.min(widthFactor, heightFactor);
    }

    //Scales bigger bitmaps to required size and scales up the smaller thumbnails to required size, keeps aspect ratio
    public static Bitmap resizeBitmapToPreferredSize(Bitmap bitmap, @Nullable Size preferredSize) {
        // A null size falls back to the current default. Passing a bitmap with a zero dimension
        // divides by zero and gives infinite ratios.
        if (preferredSize == null) {
            preferredSize = getDefaultThumbnailSize();
        }
        int width = preferredSize.getWidth();
        int height =preferredSize.getHeight();
        //calculate factors for making bitmap
        double startingWidth = 1.0;
        double startingHeight = 1.0;
        double widthRatio = ((double) preferredSize.getWidth() * startingWidth) / ((double) bitmap.getWidth());
        double heightRatio = ((double) preferredSize.getHeight() * startingHeight) / ((double) bitmap.getHeight());


        log("New R : " + widthRatio + "," + heightRatio + " -- " + Math.min(widthRatio, heightRatio));

        // The smaller ratio keeps the whole bitmap within the target box. A 1000 x 500 bitmap at
        // 256 x 256 uses ratio 0.256 and becomes 256 x 128, while a 100 x 50 bitmap uses 2.56 and
        // is scaled up to 256 x 128.
        double ratio = Math.min(widthRatio, heightRatio);
        int newWidth = new Double((double) bitmap.getWidth() * ratio).intValue();
        int newHeight = new Double((double) bitmap.getHeight() * ratio).intValue();
        // Truncation can round one side to zero for very thin bitmaps. For example, 2000 x 1 at
        // 256 gives a height of 0.128, which becomes 0, and the original bitmap is returned
        // unchanged after the error is reported.
        if (newWidth != 0 && newHeight != 0) {

            log("Resizing from : " + bitmap.getWidth() + "," + bitmap.getHeight() + " => " + newWidth + "," + newHeight + " - for " + preferredSize);

            return ThumbnailUtils.extractThumbnail(bitmap, newWidth, newHeight);
        } else {
            ExceptionManager.processCaughtException(null, new Exception("width and height must be > 0 in resizeBitmapToPreferredSize "), "Desired :- " + width + " , " + height + " ===  scale :- " + widthRatio + "," + heightRatio + " ===  New : - " + newWidth + "," + newHeight);
            log("Not resizing the thumbnail. returning original bitmap");
            return bitmap;
        }
    }

    /**
     * Finds a size that fits inside maxSize, keeping the aspect ratio, by stepping a divisor in
     * 0.5 percent increments instead of dividing directly. Results land slightly under the bound
     * because of the step and truncation.
     */
    public static Size getScaledSizeForBitmap(Size current, Size maxSize) {
        int desiredWidth = maxSize.getWidth();
        int desiredHeight = maxSize.getHeight();
        log("getScaledSizeForBitmap : maxSize :  " + maxSize);
        log("getScaledSizeForBitmap : current :  " + current);
        // The larger ratio is the one that limits the size. For 1024 x 512 into 256 x 256, the
        // ratios are 4 and 2, so the scale is 4.
        float scale = Math.max(((current.getWidth() * 1.0f) / desiredWidth), ((current.getHeight() * 1.0f) / desiredHeight));
        float sampleSize = 1.0f;
        log("getScaledSizeForBitmap : scale :  " + ((current.getWidth() * 1.0f) / desiredWidth) + "," + ((current.getHeight() * 1.0f) / desiredHeight) + "  => " + scale);

        if (scale <= 1) {
            scale = Math.max(((current.getWidth() * 1.0f) / desiredWidth), ((current.getHeight() * 1.0f) / desiredHeight));
            log("getScaledSizeForBitmap changing scale :  " + ((current.getWidth() * 1.0f) / desiredWidth) + "," + ((current.getHeight() * 1.0f) / desiredHeight) + "  => " + scale);
        }
        // When the size is too big, the divisor grows by factors of 1.005 until it passes the
        // scale. For a scale of 4 that takes about 278 steps and yields about 4.01, so 1024 x 512
        // comes out as roughly 255 x 127.
        if (scale > 1) {
            while (sampleSize < scale) {
                sampleSize *= 1.005f;
            }
        } else {
            // When the size is too small, the scale is raised step by step to 1 while a reciprocal
            // shrinks by the same factor. For 128 x 64 into 256 x 256, the scale is 0.5, the
            // divisor ends near 0.502, and the result is about 254 x 127.
            float recriprocalSampleSize = 1.0f;
            while (scale < 1) {
                scale *= 1.005f;
                recriprocalSampleSize /= 1.005f;
            }
            sampleSize = recriprocalSampleSize * 1.005f;
        }
        log("sampleSize :  " + sampleSize);

        return new Size(new Double(current.getWidth() / sampleSize).intValue(), new Double(current.getHeight() / sampleSize).intValue());
    }

    public static Size getScaledSizeForBitmap(Bitmap currentBitmap, Size maxSize) {
        return getScaledSizeForBitmap(Size.from(currentBitmap), maxSize);
    }

    /**
     * Fits the bitmap into maxSize by comparing aspect ratios and keeping the limiting side. A
     * 1000 x 500 bitmap has an aspect of 2, the 256 x 256 box has 1, so the width stays 256 and
     * the height becomes 500 * 256 / 1000 = 128, using integer division.
     */
    public static Size getScaledSizeForBitmapOld(Bitmap bitmap, Size maxSize) {
        int bitmapHeight = bitmap.getHeight();
        int bitmapWidth = bitmap.getWidth();
        int maxWidth = maxSize.getWidth();
        int maxHeight = maxSize.getHeight();
        float aspectRatio = (bitmapHeight > 0) ? (float)bitmapWidth / bitmapHeight : 0;
        float maxAspectRatio = (maxHeight > 0) ? (float)maxWidth / maxHeight : 0;
        // A wider bitmap is limited by width, a taller one by height. A zero-height bitmap gives
        // an aspect of 0, takes the height branch, and divides by zero there.
        if (aspectRatio >= maxAspectRatio) {
            maxHeight = (bitmapHeight * maxWidth) / bitmapWidth;
        } else {
            maxWidth = (bitmapWidth * maxHeight) / bitmapHeight;
        }
        return new Size(maxWidth, maxHeight);
    }

    public static boolean hasCustomIconForLocalFile(File file) {
        return hasCustomIconForLocalFile(FbbUtils.getFileExtension(file));
    }

    /**
     * Reports whether getBitmapIcon has a dedicated source for the extension, compared
     * case-insensitively. The list differs from getBitmapIcon's cases: it includes mov and lacks
     * the editor asset extension.
     */
    public static boolean hasCustomIconForLocalFile(String extension) {
        if (extension == null) {
            return false;
        }

        switch (extension.toLowerCase(FbbUtils.getEnglishLocale())) {
            case "apk":
            case "jpg":
            case "jpeg":
            case "png":
            case "gif":
            case "mp4":
            case "avi":
            case "mov":
            case "mpg":
            case "mkv":
            case "3gp":
            case "mp3":
                return true;
            default:
                return false;
        }
    }

    /**
     * The comparison is case-sensitive and the input is not lower-cased, so "MP4" returns false. A
     * null extension throws when the switch runs.
     */
    public static boolean isVideoFile(String extension) {
        switch (extension) {
            case "mp4":
            case "mkv":
            case "3gp":
                return true;
            default:
                return false;
        }
    }

    /**
     * Uses the extension exactly as FbbUtils returns it, so matching depends on that method's
     * casing.
     */
    public static boolean isSupportedByVideoView(File file) {
        switch (FbbUtils.getFileExtension(file)) {
            case "mp4":
            case "mkv":
            case "3gp":
                return true;
            default:
                return false;
        }
    }

    /**
     * Lists image formats for display in a Drawee view, which is broader than the image cases in
     * getBitmapIcon: webp and bmp are included here but fall to the asset icon there.
     */
    public static boolean isSupportedByDrawee(File file) {
        switch (FbbUtils.getFileExtension(file)) {
            case "jpg":
            case "jpeg":
            case "png":
            case "gif":
            case "webp":
            case "bmp":
                return true;
            default:
                return false;
        }
    }

    /**
     * From Lollipop, the two-argument overload resolves theme attributes in the drawable. Older
     * versions only have the untheemed one-argument call.
     */
    public static Drawable getDrawableFromResources(Context context, int drawableResId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return context.getResources().getDrawable(drawableResId, context.getTheme());
        } else {
            return context.getResources().getDrawable(drawableResId);
        }
    }

    /**
     * Returns null when the asset is missing or cannot be decoded, which lets
     * getDefaultIconFromExtension try the blank icon next.
     */
    public static Bitmap getBitmapFromAssets(Context context, String imagePath) {
        Bitmap bitmap = null;
        try {
            InputStream inputStream = context.getAssets().open(imagePath);
            bitmap = decodeAndClose(inputStream);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * The stream is closed in finally, so it is released whether decoding succeeds, returns null
     * or throws.
     */
    private static Bitmap decodeAndClose(InputStream inputStream) {
        try {
            return BitmapFactory.decodeStream(inputStream);
        } finally {
            FbbUtils.closeQuietly(inputStream);
        }
    }

    /**
     * equalsIgnoreCase makes these checks case-insensitive, unlike the switch-based checks above.
     */
    public static boolean isGifFile(String name) {
        return FbbUtils.getFileExtension(name).equalsIgnoreCase("gif");
    }

    public static boolean isWebpFile(String name) {
        return FbbUtils.getFileExtension(name).equalsIgnoreCase("webp");
    }

    public static boolean isGifFile(File file) {
        return FbbUtils.getFileExtension(file).equalsIgnoreCase("gif");
    }

    private static void log(String... msg) {
        FbbUtils.log("FileIconLoader", msg);
    }

    /**
     * Returns a new bitmap rotated about the origin and sized to the rotated bounds, so a 90
     * degree turn swaps width and height. Filtering is on, for smooth results at angles that are
     * not multiples of 90.
     */
    public static Bitmap rotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
    }

    /**
     * Stretches to exactly 512 x 512 without keeping the aspect ratio. Filtering is off, so
     * scaling uses nearest-neighbour sampling.
     */
    public static Bitmap scaleBitmapToStickerSize(Bitmap bitmap){
        return Bitmap.createScaledBitmap(bitmap,512,512,false);
    }

    /**
     * Returns a new bitmap with both axes multiplied by scale. For example, a 400 x 200 bitmap at
     * 0.5 becomes about 200 x 100.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, float scale) {
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        matrix.postTranslate(scale, scale);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }


    /**
     * Reads only the header, so no pixel memory is allocated. The returned Size carries whatever
     * outWidth and outHeight the decoder set.
     */
    public static Size getSizeOfImageFile(File imageFile) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
            return new Size(options.outWidth, options.outHeight);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Forces the "jpg" case so the exported file is always decoded directly as an image, at MEDIUM
     * size and with no tag. MEDIUM is never the DEFAULT object, so these results are never cached.
     */
    public static Bitmap getBitmapIcon(Context context, ExportedEditorImage image) {
        return getBitmapIcon(context, image.getOriginalImageFile(), true, null, THUMBNAIL_SIZE.MEDIUM, "jpg", true);
    }

    /**
     * Same as the overload above, but with a caller-chosen size. Caching happens only if that size
     * is THUMBNAIL_SIZE.DEFAULT itself.
     */
    public static Bitmap getBitmapIcon(Context context, ExportedEditorImage image, Size preferredSize) {
        return getBitmapIcon(context, image.getOriginalImageFile(), true, null, preferredSize, "jpg", true);
    }

    /**
     * Only the three pure rotation tags map to angles. Normal, undefined and the flip or transpose
     * orientations all return 0, so mirrored images are not corrected by this value.
     */
    public static int exifToDegrees(int exifOrientation) {
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        }

        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        }
        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        }
        else {
            return 0;
        }
    }

    /**
     * Returns options only for the listed video extensions and only when the video reports a
     * positive duration. Any failure while building the options returns null.
     */
    public static VideoThumbnailOptions getVideoThumbnailOptions(File file) {
        try {
            String ext = FbbUtils.getFileExtension(file);
            // The extension is compared as returned, with no lower-casing, so upper-case
            // extensions return null.
            switch (ext) {
                case "mp4":
                case "mov":
                case "avi":
                case "mkv":
                case "3gp":
                    break;
                default:
                    return null;
            }
            VideoThumbnailOptions videoThumbnailOptions = new VideoThumbnailOptions(file);
            // A duration under 1 ms, such as an unreadable or empty video, is treated as having no
            // usable frames.
            if (videoThumbnailOptions.durationInMilliSeconds < 1) {
                return null;
            } else return videoThumbnailOptions;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Empty or null input returns false.
     */
    public static boolean allowCompression(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return false;
        }
        // The whole lower-cased argument is compared, not the extension taken from it, so only the
        // exact strings "apk" and "png" disable compression. Any other non-empty input returns
        // true.
        switch (fileName.toLowerCase(FbbUtils.getEnglishLocale())) {
            case "apk":
            case "png":
                return false;
        }
        return true;
    }

}
