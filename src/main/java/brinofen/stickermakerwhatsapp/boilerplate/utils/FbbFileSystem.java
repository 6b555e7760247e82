/*
 * Builds the app's on-device storage layout and the helpers that use it. initializePathVariables
 * picks a root folder and derives every static path field from it, so it must run before any
 * getter, extractor or cache method, since they all read those fields. At startup, initialize
 * checks a shared-preferences flag. When the flag is set, it only moves the old exported-works
 * folder and registers the content provider's matcher URIs. Otherwise it creates the folders and
 * unpacks bundled zips from assets in a background task, reporting back through
 * InitializeFileSystemListener. Separate helpers cache bitmap thumbnails under names derived from
 * their source, look for an SD card, and delete or copy files and folder trees.
 */
package brinofen.stickermakerwhatsapp.boilerplate.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.TextUtils;

import brinofen.stickermakerwhatsapp.boilerplate.base.FbbApplication;
import brinofen.stickermakerwhatsapp.boilerplate.media.FileIconLoader;
import brinofen.stickermakerwhatsapp.image_editor.controllers.ExportedEditorImagesManager;
import brinofen.stickermakerwhatsapp.image_editor.models.ExportedEditorImage;
import brinofen.stickermakerwhatsapp.overseas.StickerContentProvider;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Executor;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * This class contains the file system of the app
 */
public class FbbFileSystem {
    /**
     * Shared-preferences key for first-run setup. initialize reads it, and the background
     * extraction sets it back to false when extraction throws, so the next initialize goes through
     * createRequiredDirectories again.
     */
    public final static String FILE_SYSTEM_INITIALIZED = "FILE_SYSTEM_INITIALIZED";

    /**
     * Absolute path of the app's root folder. It is null until initializePathVariables runs, and
     * every other path field below is built by joining onto it.
     */
    public static String ROOT_DIRECTORY;
    /**
     * Hidden exported-works folder. When the visible folder in EXPORTED_IMAGES_PREVIOUS is found,
     * it is renamed onto this path.
     */
    public static String EXPORTED_IMAGES;
    public static String EXPORTED_IMAGES_PREVIOUS;
    public static String STICKER_PACKS_DIRECTORY;

    /**
     * LOCAL_FONTS, CUSTOM_FONTS, BACKGROUND_PATTERNS, CLIP_ARTS_DIRECTORY and BACKGROUND_FRAMES
     * sit inside EDITOR_ASSETS, while EDITOR_ASSETS and DRAFT_WORKS sit directly under
     * ROOT_DIRECTORY.
     */
    public static String LOCAL_FONTS;
    public static String EDITOR_ASSETS;
    public static String CUSTOM_FONTS;
    public static String BACKGROUND_PATTERNS;
    public static String DRAFT_WORKS;
    public static String CLIP_ARTS_DIRECTORY;
    public static String BACKGROUND_FRAMES;

    public static String TEMPLATES;

    public static String TAGGED_IMAGES_DIRECTORY;

    public static String SAVED_MEME_IMAGES;

    public static String FACEBOOK_PAGE_INFOS_DIRECTORY;

    /**
     * Both cache-directory getters fall back to this folder when external storage gives no usable
     * directory, so file thumbnails and exported-image thumbnails can end up side by side here.
     */
    public static String CACHE_DIRECTORY_FOR_FALL_BACK;

    public static String WATERMARKS_DIRECTORY;

    public static String LOG_FILE;

    public static String ERP_UPDATES;

    /**
     * A Listener to notify if initialize process is complete
     */
    public interface InitializeFileSystemListener {
        /**
         * From this class, asyncTasksStarted is true only when the first-run background task
         * finishes, and success is false only when permissions are missing. On the exception paths
         * of initialize and createRequiredDirectories no callback is made.
         */
        void onInitializeComplete(boolean asyncTasksStarted, boolean success);

        /**
         * Called from the background task's onPreExecute, only on the first-run path where the
         * folders were just created.
         */
        void onStartAsyncTasks();
    }

    /**
     * Initialize the file system
     */
    public static void initialize(Context context, InitializeFileSystemListener listener) {
        // Paths are set first on every call, because both branches below read them through the
        // getters.
        initializePathVariables(context);

        final StickerContentProvider sharedInstance = StickerContentProvider.getSharedInstance();
        // Defaults to false, so a fresh install or a cleared flag takes the setup path further
        // down.
        final boolean isInitialized = FbbUtils.getBooleanFromSharedPreferences(context, FILE_SYSTEM_INITIALIZED, false);
        if (isInitialized) {
            // Without storage permission, the folder move and URI registration are skipped, yet
            // the listener below still reports success.
            if (FbbApplication.arePermissionsAlreadyGranted(context)) {
                if (getExportedImagesDirectory_Previous().exists()) {
                    // Moves the visible legacy folder onto the hidden one. The result is only
                    // logged, so a failed rename leaves the old folder in place.
                    final boolean b = getExportedImagesDirectory_Previous().renameTo(getExportedImagesDirectory());
                    log("rename gifFile status : " + b);
                }

                // The provider instance can be null here, in which case URI registration is
                // skipped.
                if (sharedInstance != null) {
                    sharedInstance.addMatcherUris();
                }
            }

            // Early return: nothing is created or extracted once the flag is set.
            listener.onInitializeComplete(false, true);

            return;
        }

        try {
            //if permissions not granted, then createRequiredDirectories will fail
            if (FbbApplication.arePermissionsAlreadyGranted(context)) {
                // This reports completion itself, either directly or later from its background
                // task, so the listener is not called again here.
                createRequiredDirectories(context, listener);
                // Written as soon as createRequiredDirectories returns, whatever it returned, and
                // before any background extraction has finished.
                FbbUtils.saveToSharedPreferences(context, FILE_SYSTEM_INITIALIZED, true);
            } else {
                log("Permissions are not yet granted, so no setting " + FILE_SYSTEM_INITIALIZED + " to true");

                // The flag stays false, so the next initialize with permissions granted retries
                // setup.
                listener.onInitializeComplete(false, false);
            }
        } catch (Exception e) {
            // Exceptions go to ExceptionManager, and the listener is not called on this path.
            ExceptionManager.processCaughtException(context, e, "FileSystem initialize ");
        }
    }

    /**
     * Picks the root folder and rebuilds every path field. Until this has run, the getters and
     * extractors see null paths.
     */
    public static void initializePathVariables(Context context) {
        try {
            // First choice is the app id as a subfolder of the default storage type's root.
            ROOT_DIRECTORY = DeviceStorageType.getDefaultStorageType(context).getRootFileObject().getAbsolutePath() + File.separator + FbbApplication.getAppId();

            // If the storage root itself is missing, this choice stands only when the app folder
            // already exists there. Otherwise the thrown exception, like any failure in the
            // storage lookup, sends control to the fallback that uses the external files directory
            // when media is mounted and internal files otherwise.
            if (!DeviceStorageType.getDefaultStorageType(context).getRootFileObject().exists()) {
                if (new File(ROOT_DIRECTORY).exists()) {
                    //ok, root directory found
                } else {
                    //throw new exception to throw in the catch block.
                    throw new Exception("ROOT OF MAIN STORAGE NOT FOUND ");
                }
            }
        } catch (Exception ex) {
            //Root not found in the main memory, so using getExternalFilesDir(null)
            //File.separator is added to keep it consistent
            ROOT_DIRECTORY = (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                    ? context.getExternalFilesDir(null)
                    : context.getFilesDir()).getAbsolutePath() + File.separator + FbbApplication.getAppId();
        }

        // Each remaining path is a plain string join and touches no disk. For a root of /x/app,
        // EXPORTED_IMAGES becomes /x/app/.My_Works and CUSTOM_FONTS becomes
        // /x/app/.Editor_Assets/Fonts.
        EXPORTED_IMAGES = ROOT_DIRECTORY + File.separator + ".My_Works";        //File name is starting with a dot (.) so, not visible in the gallery
        EXPORTED_IMAGES_PREVIOUS = ROOT_DIRECTORY + File.separator + "My_Works";
        STICKER_PACKS_DIRECTORY = ROOT_DIRECTORY + File.separator + ".STICKER_PACKS"; //File name is starting with a dot (.), so hidden
        DRAFT_WORKS = ROOT_DIRECTORY + File.separator + ".DRAFT_WORKS";
        EDITOR_ASSETS = ROOT_DIRECTORY + File.separator + ".Editor_Assets";
        // EDITOR_ASSETS must be assigned before these nested paths, which are joined onto its
        // current value.
        CUSTOM_FONTS = EDITOR_ASSETS + File.separator + "Fonts";
        LOCAL_FONTS = EDITOR_ASSETS + File.separator + "Local_Fonts";

        BACKGROUND_PATTERNS = EDITOR_ASSETS + File.separator + "Background_Patterns";
        TEMPLATES = EDITOR_ASSETS + File.separator + "Templates";
        CLIP_ARTS_DIRECTORY = EDITOR_ASSETS + File.separator + "Clip_Arts";
        TAGGED_IMAGES_DIRECTORY = EDITOR_ASSETS + File.separator + "Tagged_Images";
        // Unlike the editor asset folders, saved meme images sit directly under the root.
        SAVED_MEME_IMAGES = ROOT_DIRECTORY + File.separator + "Saved_Meme_Images";

        FACEBOOK_PAGE_INFOS_DIRECTORY = EDITOR_ASSETS + File.separator + "Fabook_Page_Infos";

        BACKGROUND_FRAMES = EDITOR_ASSETS + File.separator + "Background_Frames";
        WATERMARKS_DIRECTORY = EDITOR_ASSETS + File.separator + "Watermarks";
        ERP_UPDATES = EDITOR_ASSETS + File.separator + "Erp_Updates";

        CACHE_DIRECTORY_FOR_FALL_BACK = ROOT_DIRECTORY + File.separator + ".CACHE";

        LOG_FILE = ROOT_DIRECTORY + File.separator + "log.dat";
    }

    /**
     * Returns a files subfolder of the app's external cache when that cache exists, otherwise the
     * root-based fallback. Both branches create the folder but do not check the mkdirs result.
     */
    public static File getCacheDirectoryForFiles(Context context) {
        final File externalCacheDir = context.getExternalCacheDir();
        if (externalCacheDir != null && externalCacheDir.exists()) {
            final File folderInExternalCacheDir = new File(externalCacheDir.getAbsolutePath() + File.separator + "files");
            folderInExternalCacheDir.mkdirs();

            return folderInExternalCacheDir;
        }

        // new File(null) throws NullPointerException, so this branch needs initializePathVariables
        // to have run first.
        final File fallBackCacheFolder = new File(CACHE_DIRECTORY_FOR_FALL_BACK);
        if (!fallBackCacheFolder.exists()) {
            fallBackCacheFolder.mkdirs();
        }

        return fallBackCacheFolder;
    }

    /**
     * Each getter builds a new File from the current static path on every call and creates nothing
     * on disk.
     */
    public static File getRootDirectory() {
        return new File(ROOT_DIRECTORY);
    }

    public static File getExportedImagesDirectory() {
        return new File(EXPORTED_IMAGES);
    }

    public static File getExportedImagesDirectory_Previous() {
        return new File(EXPORTED_IMAGES_PREVIOUS);
    }

    public static File getEditorAssetsDirectory() {
        return new File(EDITOR_ASSETS);
    }

    public static File getLocalFontsDirectory() {
        return new File(LOCAL_FONTS);
    }

    public static File getCustomFontsDirectory() {
        return new File(CUSTOM_FONTS);
    }

    public static File getBackgroundPatternsDirectory() {
        return new File(BACKGROUND_PATTERNS);
    }

    public static File getTemplatesDirectory() {
        return new File(TEMPLATES);
    }

    public static File getClipArtsDirectory() {
        return new File(CLIP_ARTS_DIRECTORY);
    }

    public static File getTaggedImagesDirectory() {
        return new File(TAGGED_IMAGES_DIRECTORY);
    }

    public static File getSavedMemeImagesDirectory() {
        return new File(SAVED_MEME_IMAGES);
    }

    public static File getFacebookPageInfosDirectory() {
        return new File(FACEBOOK_PAGE_INFOS_DIRECTORY);
    }

    public static File getWatermarksDirectory() {
        return new File(WATERMARKS_DIRECTORY);
    }

    public static File getBackgroundFramesDirectory() {
        return new File(BACKGROUND_FRAMES);
    }

    public static File getStickerPacksDirectory() {
        return new File(STICKER_PACKS_DIRECTORY);
    }

    public static File getDraftWorksDirectory() {
        return new File(DRAFT_WORKS);
    }

    public static File getErpUpdatesDirectory() {
        return new File(ERP_UPDATES);
    }

    /**
     * Creates the folder tree only when the root folder is absent, then starts background
     * extraction of the bundled packs and works and returns true once the task is launched. When
     * the root already exists, it only moves the legacy folder, registers matcher URIs and reports
     * completion. It returns false only if setup throws before the task starts.
     */
    @SuppressLint("StaticFieldLeak")
    public static boolean createRequiredDirectories(final Context context, final InitializeFileSystemListener listener) {
        final File rootFileObject = getRootDirectory();
        log("createRequiredDirectories called (" + rootFileObject.getAbsolutePath() + ") | " + rootFileObject.exists());

        if (!rootFileObject.exists()) {
            try {
                // The exists() inside the message is evaluated before mkdir runs, so the log shows
                // false followed by the mkdir result. mkdir creates only the last level, but the
                // mkdirs calls below also create any missing parents.
                log("createRequiredDirectories ROOT_DIRECTORY  (" + ROOT_DIRECTORY + " == " + rootFileObject.exists() + ") :  - " + rootFileObject.mkdir());

                // Only these ten folders are made here. Local fonts, drafts, tagged images, saved
                // memes and the page-info folder are not created by this method.
                getExportedImagesDirectory().mkdirs();
                getStickerPacksDirectory().mkdirs();
                getWatermarksDirectory().mkdirs();

                getEditorAssetsDirectory().mkdirs();
                getCustomFontsDirectory().mkdirs();
                getBackgroundPatternsDirectory().mkdirs();
                getBackgroundFramesDirectory().mkdirs();
                getClipArtsDirectory().mkdirs();
                getTemplatesDirectory().mkdirs();
                getErpUpdatesDirectory().mkdirs();

                // Set before extraction starts; doInBackground clears it again if extraction
                // throws.
                FbbUtils.saveToSharedPreferences(context, FILE_SYSTEM_INITIALIZED, true);

                //Copy of sticker packs and content from the installation file aka initial data
                new AsyncTaskV2<Object, Object, Object>() {

                    @Override
                    protected Executor getPreferredExecutor() {
                        return null;
                    }

                    @Override
                    protected void onPreExecute() {
                        // Notifies the listener that background extraction is about to begin.
                        listener.onStartAsyncTasks();
                    }

                    @Override
                    protected Object doInBackground(Object[] params) {
                        // Sticker packs are unpacked before the works. Each extractor returns
                        // false on IOException instead of throwing, so only other exceptions reach
                        // the catch and reset the flag.
                        try {
                            //Extracting sticker packs zips to the new location.
                            FbbFileSystem.extractStickerPacksFromAssets(context);

                            FbbFileSystem.extractMyWorksFromAssets(context);
                            // Reads the exported images only after the works zip has been unpacked
                            // into their folder.
                            ExportedEditorImagesManager.getInstance(context).getAllExportedEditorImages();
                        } catch (Exception e) {
                            e.printStackTrace();

                            ExceptionManager.processCaughtException(context, e, "During initialize Fbb Extracting from assets ");

                            FbbUtils.saveToSharedPreferences(context, FILE_SYSTEM_INITIALIZED, false);
                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Object aVoid) {
                        // URIs are added after extraction has finished, once the pack files are on
                        // disk.
                        final StickerContentProvider sharedInstance = StickerContentProvider.getSharedInstance();
                        if (sharedInstance != null) {
                            sharedInstance.addMatcherUris();
                        }

                        // Reports success even when extraction threw inside doInBackground; that
                        // failure shows only in the reset flag.
                        listener.onInitializeComplete(true, true);
                    }

                    @Override
                    public void cancelAsyncTask(boolean mayInterruptIfRunning) {
                        //do nothing, the extraction is left to run to completion.
                    }

                }.executeOnPreferredExecutor();

                // Returns as soon as the task is launched, before extraction ends.
                return true;
            } catch (Exception e) {
                ExceptionManager.processCaughtException(null, e, "FbbFileSystem createRequiredDirectories ");

                return false;
            }
        } else {
            // Root already exists: the same legacy-folder rename as in initialize, but here
            // without a permission check and with the rename result ignored.
            if (getExportedImagesDirectory_Previous().exists()) {
                getExportedImagesDirectory_Previous().renameTo(getExportedImagesDirectory());
            }

            //Its already created, so registering the content provider's matcher uris and returning from here.
            final StickerContentProvider sharedInstance = StickerContentProvider.getSharedInstance();
            if (sharedInstance != null) {
                sharedInstance.addMatcherUris();
            }

            // No background work was started on this path, so asyncTasksStarted is false.
            listener.onInitializeComplete(false, true);
        }

        return true;
    }

    /**
     * Unpacks stickers/initial_my_works.zip from the app's assets into EXPORTED_IMAGES, keeping
     * entry paths. It returns false on any IOException, possibly after some entries were already
     * written.
     */
    public static boolean extractMyWorksFromAssets(Context context) {
        getExportedImagesDirectory().mkdirs();
        try {
            final String initialMyWorks = "stickers" + File.separator + "initial_my_works.zip";
            log("extractMyWorksFromAssets : " + initialMyWorks);

            ZipInputStream zipIs = new ZipInputStream(new BufferedInputStream(context.getAssets().open(initialMyWorks)));
            try {
                ZipEntry zEntry;
                // Entries are copied in 1 KB chunks. read returns -1 at the end of the current
                // entry, not at the end of the whole zip.
                byte[] buffer = new byte[1024];
                int count;

                while ((zEntry = zipIs.getNextEntry()) != null) {
                    String zipEntryName = zEntry.getName();

                    // A file entry such as a/b.png is written to EXPORTED_IMAGES/a/b.png, so
                    // folder a must already exist from an earlier directory entry, or
                    // FileOutputStream throws.
                    log("extracting Item : " + EXPORTED_IMAGES + File.separator + zipEntryName);

                    if (zEntry.isDirectory()) {
                        new File(EXPORTED_IMAGES + File.separator + zipEntryName).mkdirs();
                    } else { //file type
                        FileOutputStream fileout = new FileOutputStream(EXPORTED_IMAGES + File.separator + zipEntryName);

                        try {
                            while ((count = zipIs.read(buffer)) != -1) {
                                fileout.write(buffer, 0, count);
                            }
                        } finally {
                            fileout.close();
                        }
                        // Only file entries call closeEntry here; for directory entries, the next
                        // getNextEntry call closes the entry itself.
                        zipIs.closeEntry();
                    }
                }
            } finally {
                // Runs even when a write throws, so the asset stream is released before the
                // IOException reaches the catch below.
                zipIs.close();
            }

            return true;
        } catch (IOException e) {
            e.printStackTrace();

            return false;
        }
    }

    /**
     * Same procedure as extractMyWorksFromAssets, reading stickers/initial_stickers.zip into
     * STICKER_PACKS_DIRECTORY.
     */
    public static boolean extractStickerPacksFromAssets(Context context) {
        getStickerPacksDirectory().mkdirs();
        try {
            final String initialStickersPackPath = "stickers" + File.separator + "initial_stickers.zip";

            log("extractStickerPacksFromAssets : " + initialStickersPackPath);

            ZipInputStream zipIs = new ZipInputStream(new BufferedInputStream(context.getAssets().open(initialStickersPackPath)));
            try {
                ZipEntry zEntry;
                byte[] buffer = new byte[1024];
                int count;

                while ((zEntry = zipIs.getNextEntry()) != null) {
                    String zipEntryName = zEntry.getName();

                    // Entry names are joined onto STICKER_PACKS_DIRECTORY as they are, so the
                    // folder layout inside the zip becomes the layout on disk.
                    log("extracting Item : " + STICKER_PACKS_DIRECTORY + File.separator + zipEntryName);

                    if (zEntry.isDirectory()) {
                        new File(STICKER_PACKS_DIRECTORY + File.separator + zipEntryName).mkdirs();
                    } else { //file type
                        FileOutputStream fileout = new FileOutputStream(STICKER_PACKS_DIRECTORY + File.separator + zipEntryName);

                        try {
                            while ((count = zipIs.read(buffer)) != -1) {
                                fileout.write(buffer, 0, count);
                            }
                        } finally {
                            fileout.close();
                        }
                        zipIs.closeEntry();
                    }
                }
            } finally {
                zipIs.close();
            }

            return true;
        } catch (IOException e) {
            e.printStackTrace();

            return false;
        }
    }

    /**
     * Writes every entry of editor/patterns/patterns.zip flat into BACKGROUND_PATTERNS, with no
     * handling of directory entries. Every file except icon.png is renamed through FileIconLoader,
     * and a preference flag is set once all entries are written.
     */
    public static boolean extractBackgroundPatternsFromAssets(Context context) {
        getBackgroundPatternsDirectory().mkdirs();
        try {
            final String file = "editor" + File.separator + "patterns" + File.separator + "patterns.zip";
            log("extractBackgroundPatternsFromAssets : editor" + File.separator + "patterns" + File.separator + "configuration.json");

            ZipInputStream zipIs = new ZipInputStream(new BufferedInputStream(context.getAssets().open(file)));
            ZipEntry zEntry;
            byte[] buffer = new byte[1024];
            int count;

            while ((zEntry = zipIs.getNextEntry()) != null) {
                String zipEntryName = zEntry.getName();

                // The comparison ignores case, so ICON.PNG also keeps its name; every other name
                // is passed to changeFileExtensionToEditorAsset.
                if (!zipEntryName.equalsIgnoreCase("icon.png")) {
                    zipEntryName = FileIconLoader.changeFileExtensionToEditorAsset(zipEntryName);
                }

                FileOutputStream fileout = new FileOutputStream(BACKGROUND_PATTERNS + File.separator + zipEntryName);

                while ((count = zipIs.read(buffer)) != -1) {
                    fileout.write(buffer, 0, count);
                }

                fileout.close();
                zipIs.closeEntry();
            }

            zipIs.close();

            // Written only after every entry has been copied; an IOException skips it and returns
            // false.
            FbbUtils.saveToSharedPreferences(context, "IS_BACKGROUND_PATTERNS_EXTRACTED_FOR_PATTERNS_MANAGER", true);

            return true;
        } catch (IOException e) {
            e.printStackTrace();

            return false;
        }
    }

    /**
     * Unpacks editor/clipArts/clipArts.zip into CLIP_ARTS_DIRECTORY, creating folders for
     * directory entries and renaming file entries other than icon.png the same way as the patterns
     * extractor.
     */
    public static boolean extractClipArtsFromAssets(Context context) {
        getClipArtsDirectory().mkdirs();

        try {
            final String file = "editor" + File.separator + "clipArts" + File.separator + "clipArts.zip";
            log("extractClipArtsFromAssets : " + file);

            ZipInputStream zipIs = new ZipInputStream(new BufferedInputStream(context.getAssets().open(file)));
            ZipEntry zEntry;
            byte[] buffer = new byte[1024];
            int count;

            while ((zEntry = zipIs.getNextEntry()) != null) {
                String zipEntryName = zEntry.getName();

                log("extracting Item : " + CLIP_ARTS_DIRECTORY + File.separator + zipEntryName);

                if (zEntry.isDirectory()) {
                    new File(CLIP_ARTS_DIRECTORY + File.separator + zipEntryName).mkdirs();
                } else { //file type
                    if (!zipEntryName.equalsIgnoreCase("icon.png")) {
                        zipEntryName = FileIconLoader.changeFileExtensionToEditorAsset(zipEntryName);
                    }

                    FileOutputStream fileout = new FileOutputStream(CLIP_ARTS_DIRECTORY + File.separator + zipEntryName);

                    while ((count = zipIs.read(buffer)) != -1) {
                        fileout.write(buffer, 0, count);
                    }

                    fileout.close();
                    zipIs.closeEntry();
                }
            }

            zipIs.close();

            return true;
        } catch (IOException e) {
            e.printStackTrace();

            return false;
        }
    }

    public static boolean extractBackgroundFramesFromAssets(Context context) {
        return true;
    }

    /**
     * Every message from this class goes through FbbUtils.log with the tag FbbFileSystem.
     */
    public static void log(String message) {
        FbbUtils.log("FbbFileSystem", message);
    }

    //<editor-fold desc="Thumbnail Cache Related Methods">

    public static boolean saveFileThumbnailToCache(final Context context, final File file, final Bitmap bitmap) {
        // Writes the bitmap to the files cache under the name from getCacheIdOfFile, replacing any
        // earlier thumbnail. Sources with a png or apk extension are stored as PNG and all others
        // as JPEG, both at quality 50, which PNG ignores. The cache name ends in .jpg either way.
        try {
            final FileOutputStream fos = new FileOutputStream(getCacheDirectoryForFiles(context).getAbsolutePath() + File.separator + getCacheIdOfFile(file));

            try {
                final String fileExtension = FbbUtils.getFileExtension(file);
                if ("png".equalsIgnoreCase(fileExtension) || "apk".equalsIgnoreCase(fileExtension)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 50, fos);
                } else {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fos);
                }
            } finally {
                fos.close();
            }

            return true;
        } catch (Error e) {
            e.printStackTrace();
            //May be out of memory exception.
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Returns null when no cached file exists, when an Error or Exception is thrown, or when
     * BitmapFactory.decodeFile cannot decode the data.
     */
    public static Bitmap getThumbnailOfFileFromCache(final Context context, final File file) {
        try {
            final String fileCachePath = getCacheDirectoryForFiles(context).getAbsolutePath() + File.separator + getCacheIdOfFile(file);

            if (new File(fileCachePath).exists()) {
                return BitmapFactory.decodeFile(fileCachePath);
            } else {
                return null;
            }
        } catch (Error e) {
            //May be out of memory exception
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Only checks that the file under the same cache name exists; nothing is decoded.
     */
    public static boolean doesThumbnailExistInCacheForFile(final Context context, final File file) {
        return new File(getCacheDirectoryForFiles(context).getAbsolutePath() + File.separator + getCacheIdOfFile(file)).exists();
    }

    /**
     * Builds the name as extension_name[_length]_parent.jpg. For /music/song.mp3 it gives
     * mp3_song_music.jpg, and for a 2048-byte /pics/cat.png it gives png_cat_2048_pics.jpg. A
     * resized non-mp3 file therefore gets a new entry, while an edited mp3 keeps its old one. Only
     * the parent's name is used, not its full path.
     */
    private static String getCacheIdOfFile(final File file) {
        //CacheId is got from the file name and the parent directory name.
        //For non mp3 files the fileLength is also taken.
        final File parentFile = file.getParentFile();
        final String fileExtension = FbbUtils.getFileExtension(file);
        final String fileNameWithoutExtension = FbbUtils.getFileNameWithoutExtension(file.getName());
        final String cacheName;

        // Only this check ignores case; the extension goes into the name exactly as returned, so
        // SONG.MP3 and song.mp3 get different names.
        if (fileExtension.equalsIgnoreCase("mp3")) {
            if (parentFile != null) {
                cacheName = fileExtension + "_" + fileNameWithoutExtension + "_" + parentFile.getName() + ".jpg";
            } else {
                cacheName = fileExtension + "_" + fileNameWithoutExtension + "_nullParent.jpg";
            }
        } else {
            if (parentFile != null) {
                // file.length() is 0 for a missing file, so a source that no longer exists maps to
                // a _0_ name.
                cacheName = fileExtension + "_" + fileNameWithoutExtension + "_" + file.length() + "_" + parentFile.getName() + ".jpg";
            } else {
                cacheName = fileExtension + "_" + fileNameWithoutExtension + "_" + file.length() + "_nullParent.jpg";
            }
        }

        return cacheName;
    }

    /**
     * This is the cache directory for the thumbnail images of exported editor images
     */
    public static File getCacheDirectoryForExportedEditorImage(final Context context) {
        // Thumbnails of exported images go to exportedEditorImages under the app's external files
        // directory when it exists. Otherwise they go to the same fallback folder used for file
        // thumbnails.
        final File externalFilesDir = context.getExternalFilesDir(null);
        if (externalFilesDir != null && externalFilesDir.exists()) {
            File folder = new File(externalFilesDir.getAbsolutePath(), "exportedEditorImages");
            folder.mkdirs();

            return folder;
        }

        final File fallBackCacheFolder = new File(CACHE_DIRECTORY_FOR_FALL_BACK);
        if (!fallBackCacheFolder.exists()) {
            fallBackCacheFolder.mkdirs();
        }

        return fallBackCacheFolder;
    }

    /**
     * Like saveFileThumbnailToCache, but always JPEG at quality 60, named from the image's unique
     * id; any earlier file under that name is replaced.
     */
    public static boolean saveExportedEditorImageThumbnailToCache(final Context context, final ExportedEditorImage exportedEditorImage, final Bitmap bitmap) {
        try {
            final FileOutputStream fos = new FileOutputStream(getCacheDirectoryForExportedEditorImage(context).getAbsolutePath() + File.separator + getCacheIdOfExportedEditorImage(exportedEditorImage));
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 60, fos);
            } finally {
                fos.close();
            }

            return true;
        } catch (Error e) {
            e.printStackTrace();
            //May be out of memory exception.
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Returns null when the thumbnail is missing, cannot be decoded, or when an Error or Exception
     * is thrown.
     */
    public static Bitmap getThumbnailOfExportedEditorImageFromCache(final Context context, final ExportedEditorImage exportedEditorImage) {
        try {
            final String fileCachePath = getCacheDirectoryForExportedEditorImage(context).getAbsolutePath() + File.separator + getCacheIdOfExportedEditorImage(exportedEditorImage);
            if (new File(fileCachePath).exists()) {
                return BitmapFactory.decodeFile(fileCachePath);
            } else {
                return null;
            }
        } catch (Error e) {
            //May be out of memory exception
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Same id-based path as the save and load methods, checked for existence only.
     */
    public static boolean doesThumbnailExistInCacheForVaultItem(final Context context, final ExportedEditorImage exportedEditorImage) {
        return new File(getCacheDirectoryForExportedEditorImage(context).getAbsolutePath() + File.separator + getCacheIdOfExportedEditorImage(exportedEditorImage)).exists();
    }

    /**
     * The name comes from getUniqueId alone, so two images with equal ids share one thumbnail
     * file.
     */
    private static String getCacheIdOfExportedEditorImage(final ExportedEditorImage exportedEditorImage) {
        return exportedEditorImage.getUniqueId() + ".jpg";
    }
    //</editor-fold>

    //<editor-fold desc="SdCard Related Methods">
    public static String getSdCardDirectoryPath() {
        // Returns a readable SD-card path or null. The first existing directory listed in
        // SECONDARY_STORAGE is tried first, then two fixed mount points.
        String sdcardpath = null;

        // first way
        String strSDCardPathString = System.getenv("SECONDARY_STORAGE");
        // The variable holds a colon-separated list: /storage/sdcard1:/storage/usb gives two
        // candidates, and the first one that is a directory wins.
        if (!TextUtils.isEmpty(strSDCardPathString)) {
            //may have multiple secondary storage devices
            String[] secondaryStorages = strSDCardPathString.split(":");

            for (String secondaryStorage : secondaryStorages) {
                File file = new File(secondaryStorage);
                if (file.isDirectory()) {
                    sdcardpath = file.getAbsolutePath();
                    break;
                }
            }
        }

        // Fixed paths are tried only when the environment variable gave no directory.
        if (sdcardpath == null) {
            // second way, "/storage/sdcard1/" takes precedence when both exist
            if (new File("/storage/extSdCard/").exists()) {
                sdcardpath = "/storage/extSdCard/";
            }
            if (new File("/storage/sdcard1/").exists()) {
                sdcardpath = "/storage/sdcard1/";
            }
        }

        if (sdcardpath != null) {
            File sdcard = new File(sdcardpath);

            // Only the single chosen candidate is checked; if it is unreadable, null is returned
            // without trying the others.
            if (sdcard.canRead()) {
                // File drops the trailing separator, so /storage/sdcard1/ comes back as
                // /storage/sdcard1.
                return sdcard.getAbsolutePath();
            }
        }

        return null;
    }
    //</editor-fold>

    public static void deleteRecursive(File fileOrDirectory, boolean deleteThisAlso) {
        // Deletes depth-first, so each directory is empty before its own delete. With
        // deleteThisAlso false, the top folder is emptied but kept. Delete failures are ignored,
        // and a null listFiles result, as for an unreadable directory, skips the children.
        if (fileOrDirectory.isDirectory()) {
            File[] files = fileOrDirectory.listFiles();

            if (files != null) {
                for (File child : files) {
                    //also allow to delete dir
                    deleteRecursive(child, true);
                }
            }
        }

        // Children are always deleted with true, so only the top-level call can keep its own
        // folder.
        if (deleteThisAlso) {
            fileOrDirectory.delete();
        }
    }

    /**
     * Copies bytes in 1 KB chunks, creating or truncating destFile; its parent folder must already
     * exist. Both streams are closed even when a read or write throws.
     */
    public static void copyFile(File sourceFile, File destFile) throws IOException {
        InputStream in = new FileInputStream(sourceFile);
        try {
            OutputStream out = new FileOutputStream(destFile);
            try {
                //Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;

                // The loop stops on any non-positive count; FileInputStream returns -1 at end of
                // file.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Recursively mirrors sourceLocation into targetLocation, creating folders as needed and
     * overwriting existing files. It throws IOException when a folder cannot be created.
     */
    public static void copyDirectory(File sourceLocation, File targetLocation) throws IOException {
        if (sourceLocation.isDirectory()) {
            // An existing target is accepted without checking that it is a directory.
            if (!targetLocation.exists() && !targetLocation.mkdirs()) {
                throw new IOException("Cannot create dir " + targetLocation.getAbsolutePath());
            }

            String[] children = sourceLocation.list();

            for (int i = 0; i < children.length; i++) {
                // Each child keeps its name, so source/a/b.png is copied to target/a/b.png.
                copyDirectory(new File(sourceLocation, children[i]), new File(targetLocation, children[i]));
            }
        } else {
            // make sure the parent directory of the target exists
            File directory = targetLocation.getParentFile();

            // Parents are created here too, so a single file can be copied to a path whose folders
            // do not exist yet.
            if (directory != null && !directory.exists() && !directory.mkdirs()) {
                throw new IOException("Cannot create dir " + directory.getAbsolutePath());
            }

            InputStream in = new FileInputStream(sourceLocation);
            try {
                OutputStream out = new FileOutputStream(targetLocation);
                try {
                    // Copy the bits from input stream to output stream
                    byte[] buf = new byte[1024];
                    int len;

                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        }
    }

}
