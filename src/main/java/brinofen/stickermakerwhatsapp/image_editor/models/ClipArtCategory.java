/*
 * Models one downloadable clip-art category built from a server JSON record, and manages its local
 * folder under the clip-arts directory. That folder, named after the display name, holds the
 * thumbnail (icon.png), the downloaded archive (temp.zip) and the extracted items. from() parses
 * the JSON. The thumbnail methods read icon.png from disk, or fetch it from the network and cache
 * it there. downloadArchiveFromServerAndExtract saves temp.zip through FbbApi, then unpacks it and
 * deletes it. isDownloaded compares the folder's item count with numberOfItems.
 * loadClipArtsFromDisk and getClipArts wrap the extracted .mtmi files as ClipArt objects in the
 * lazily filled clipArts list.
 */
package brinofen.stickermakerwhatsapp.image_editor.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import brinofen.stickermakerwhatsapp.boilerplate.media.FileIconLoader;
import brinofen.stickermakerwhatsapp.boilerplate.network.NetworkImageLoader;
import brinofen.stickermakerwhatsapp.boilerplate.utils.AsyncTaskV2;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbApi;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbFileSystem;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

//todo this should avoid object creation on call, per call

public class ClipArtCategory {

    public String getDisplayName() {
        return displayName;
    }

    public String getArchiveToDownloadUrl() {
        return archiveToDownloadUrl;
    }

    public long getSizeOfArchiveFileInBytes() {
        return sizeOfArchiveFile;
    }

    public int getNumberOfItems() {
        return numberOfItems;
    }

    /*
    Properties of clip art category
     */
    long id;
    String displayName;
    String thumbnailImageUrl;
    String archiveToDownloadUrl;
    int numberOfItems;
    int orderByIndex;
    long sizeOfArchiveFile;

    //creating
    public ClipArtCategory(
            long id,
            String displayName,
            int numberOfItems,
            int orderByIndex,
            String thumbnailPath,
            String archiveToDownloadUrl,
            long sizeOfArchiveFileInBytes) {
        this.id = id;
        this.displayName = displayName;
        this.numberOfItems = numberOfItems;
        this.orderByIndex = orderByIndex;
        // The thumbnail path is always prefixed with ERP_TRIMMED_ROOT. The archive URL is prefixed
        // only when it starts with "/", so "/clips/a.zip" becomes ERP_TRIMMED_ROOT +
        // "/clips/a.zip" and a full URL is kept as given. A null archive URL throws
        // NullPointerException at startsWith.
        this.thumbnailImageUrl = FbbApi.ERP_TRIMMED_ROOT + thumbnailPath;
        if (archiveToDownloadUrl.startsWith("/")) {
            this.archiveToDownloadUrl = FbbApi.ERP_TRIMMED_ROOT + archiveToDownloadUrl;
        } else {
            this.archiveToDownloadUrl = archiveToDownloadUrl;
        }
        this.sizeOfArchiveFile = sizeOfArchiveFileInBytes;
    }


    //loading
    public static ClipArtCategory from(JSONObject jsonObject) throws JSONException {
        // Every key is required, since getLong, getString and getInt throw JSONException when a
        // key is absent. The JSON "thumbnailImageUrl" arrives as a relative path and is prefixed
        // by the constructor. The "sizeInBytes" key fills sizeOfArchiveFile.
        return new ClipArtCategory(
                jsonObject.getLong("id"),
                jsonObject.getString("displayName"),
                jsonObject.getInt("numberOfItems"),
                jsonObject.getInt("orderByIndex"),
                jsonObject.getString("thumbnailImageUrl"),
                jsonObject.getString("archiveToDownloadUrl"),
                jsonObject.getLong("sizeInBytes")
        );
    }


    /**
     * Ensures the working folder exists and, when a bitmap is given, writes it as a PNG at quality
     * 100 into icon.png. Every failure is printed or swallowed and never rethrown, so the caller
     * cannot tell whether the thumbnail was written.
     */
    public void createFilesAndFolders(Bitmap thumbnailBitmap) {
        FileOutputStream out = null;
        try {
            // The folder must exist before FileOutputStream opens icon.png; otherwise the open
            // fails with FileNotFoundException.
            getWorkingFolder().mkdirs();
            if (thumbnailBitmap != null) {
                out = new FileOutputStream(getThumbnailImageFile().getAbsolutePath());
                try {
                    thumbnailBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                } catch (Exception e) {
                    // a failed compression just leaves the thumbnail unwritten
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Counts the entries in the folder, leaving out icon.png and a leftover temp.zip, against
     * numberOfItems.
     */
    public boolean isDownloaded() {
        //noinspection ConstantConditions
        return getWorkingFolder().exists()
                && getWorkingFolder().list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                // The thumbnail name is matched ignoring case and the archive name exactly.
                // Example: with numberOfItems 10, a folder holding icon.png and 10 items is
                // downloaded. A folder holding temp.zip and 9 items is not. The exists() check
                // short-circuits, so list() is never reached for a missing folder.
                return filename != null
                        && !filename.equalsIgnoreCase(getThumbnailImageFile().getName())
                        && !filename.equals(getDownloadedArchiveFile().getName());
            }
        }).length >= numberOfItems;
    }

    public File getWorkingFolder() {
        // Built fresh on each call from the display name with spaces turned into underscores, so
        // "Cute Cats" maps to a folder named Cute_Cats.
        return new File(FbbFileSystem.getClipArtsDirectory().getAbsolutePath(), displayName.replace(" ", "_"));
    }

    public File getThumbnailImageFile() {
        return new File(getWorkingFolder().getAbsolutePath(), "icon.png");
    }

    public File getDownloadedArchiveFile() {
        return new File(getWorkingFolder().getAbsolutePath(), "temp.zip");
    }

    /**
     * The folder is created first so the parent of the temp.zip save path exists. Download
     * progress goes straight to the listener. A successful download triggers extraction, and its
     * result picks either the success callback or the error "Extraction failed". A failed download
     * forwards FbbApi's message unchanged.
     */
    public FbbApi.DownloadFileAsyncTask downloadArchiveFromServerAndExtract(final DownloadAndExtractArchiveListener listener) {
        getWorkingFolder().mkdirs();
        return FbbApi.downloadFileFromNetwork(
                new FbbApi.DownloadFileListener() {
                    @Override
                    public void onBeforeStart() {
                        log("onBeforeStart");
                    }

                    @Override
                    public String getDownloadUrl() {
                        log("getDownloadUrl" + getArchiveToDownloadUrl());
                        return getArchiveToDownloadUrl();
                    }

                    @Override
                    public String getFilePathToSave() {
                        log("getFilePathToSave");
                        return getDownloadedArchiveFile().getAbsolutePath();
                    }

                    @Override
                    public void onDownloadProgress(int percentage) {
                        log("onDownloadProgress : " + percentage);
                        listener.onDownloadAndExtractArchiveProgress(percentage);
                    }

                    @Override
                    public void onDownloadSuccessful() {
                        log("onDownloadSuccessful : ");
                        if (extractDownloadedArchiveFile()) {
                            listener.onDownloadAndExtractArchiveSuccess();
                        } else {
                            listener.onDownloadAndExtractArchiveError("Extraction failed");
                        }
                    }

                    @Override
                    public int getFileLengthInBytes() {
                        // The long size is narrowed to int, so a size above Integer.MAX_VALUE
                        // (about 2 GB) would wrap to a negative value.
                        return (int) sizeOfArchiveFile;
                    }

                    @Override
                    public void onDownloadFailed(String errorMessage) {
                        log("onDownloadFailed : " + errorMessage);
                        listener.onDownloadAndExtractArchiveError(errorMessage);
                    }

                    @Override
                    public void onDownloadAlways(String message) {
                        log("onDownloadAlways : " + message);
                    }
                });
    }

    /**
     * Prefers the cached icon.png, decoded at LOW thumbnail size. Otherwise it fetches
     * thumbnailImageUrl and, on success, writes the bitmap to disk so later calls hit the cache.
     * It returns null when the network load fails or yields nothing.
     */
    public Bitmap getThumbnailSync(Context context) {
        Bitmap thumbnailBitmap = null;
        if (getThumbnailImageFile().exists()) {
            log("Getting getThumbnailSync for " + getThumbnailImageFile().getAbsolutePath());
            thumbnailBitmap = FileIconLoader.getBitmapIcon(context, getThumbnailImageFile(), true, FileIconLoader.THUMBNAIL_SIZE.LOW);
        } else {
            try {
                thumbnailBitmap = NetworkImageLoader.getBitmapSync(thumbnailImageUrl);
                log("getThumbnailSync : " + thumbnailImageUrl + " , " + thumbnailBitmap);
                if (thumbnailBitmap != null) {
                    createFilesAndFolders(thumbnailBitmap);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return thumbnailBitmap;
    }

    /**
     * Runs getThumbnailSync on the shared thread-pool executor, so several categories can load
     * their icons in parallel.
     */
    public void getThumbnailAsync(final Context context, final FileIconLoader.OnFileIconLoaderListener listener) {
        new AsyncTaskV2<String, String, Bitmap>() {
            @Override
            protected Bitmap doInBackground(String... ignored) {
                return getThumbnailSync(context);
            }

            @Override
            protected Executor getPreferredExecutor() {
                return AsyncTask.THREAD_POOL_EXECUTOR;
            }

            @Override
            public void cancelAsyncTask(boolean interrupt) {
                // Always requests interruption, whatever value is passed in.
                this.cancel(true);
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                // A cancelled task reports nothing. Otherwise a null bitmap becomes the error
                // callback.
                if (!isCancelled()) {
                    if (result != null) {
                        listener.onFileIconLoadingComplete(result);
                    } else {
                        listener.onFileIconLoadingError();
                    }
                }
            }
        }.executeOnPreferredExecutor();
    }


    /**
     * Null means the items have not yet been read from disk. getClipArt relies on this to decide
     * whether to load.
     */
    ArrayList<ClipArt> clipArts;

    /**
     * Each file whose name contains ".mtmi" anywhere is appended to the existing list. The list is
     * not cleared first, so a second call adds every file again.
     */
    public void loadClipArtsFromDisk() {
        if (clipArts == null) {
            clipArts = new ArrayList<>();
        }

        //noinspection ConstantConditions
        for (String extractedItemName : getWorkingFolder().list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename != null && filename.contains(".mtmi");
            }
        })) {
            //noinspection ConstantConditions
            clipArts.add(new ClipArt(extractedItemName, this));
        }
    }

    public ArrayList<ClipArt> getClipArts() {
        if (clipArts == null) {
            clipArts = new ArrayList<>();
            // The list is created before loading, so loadClipArtsFromDisk sees a non-null list and
            // fills this same instance.
            loadClipArtsFromDisk();
        }
        return clipArts;
    }

    /**
     * Matches the exact file name of each ClipArt and returns the first hit, or null when none
     * matches.
     */
    public ClipArt getClipArt(String extractedItemName) {
        if (clipArts == null) {
            loadClipArtsFromDisk();
        }
        for (ClipArt clipArt : clipArts) {
            if (clipArt.getFile().getName().equals(extractedItemName)) {
                return clipArt;
            }
        }
        return null;
    }


    /**
     * Two categories are equal when their ids match, whatever their names or URLs. Any other
     * argument, null included, throws RuntimeException instead of returning false.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ClipArtCategory)) {
            log("ClipArtCategory equals, this should not happen");
            throw new RuntimeException("ClipArtCategory equals, this should not happen : " + this + ",, " + obj);
        }
        return ((ClipArtCategory) obj).id == this.id;
    }

    @Override
    public String toString() {
        return id + " --- " + displayName + " --  -- " + archiveToDownloadUrl + " ,, " + numberOfItems + " ,, " + sizeOfArchiveFile;
    }

    public static void log(String message) {
        FbbUtils.log("ClipArtCategory", message);
    }

    /**
     * Streams temp.zip entry by entry in 1 KB chunks into the working folder. Every entry except
     * icon.png is renamed through changeFileExtensionToEditorAsset. The archive is deleted only
     * after all entries are written. Any IOException returns false and leaves temp.zip in place.
     */
    public boolean extractDownloadedArchiveFile() {

        ZipInputStream zin = null;
        FileOutputStream out = null;
        try {
            File folder = getWorkingFolder();
            log("extractClipArtsFromAssets : " + getDownloadedArchiveFile().getAbsolutePath());
            InputStream in = new BufferedInputStream(new FileInputStream(getDownloadedArchiveFile()));
            zin = new ZipInputStream(in);
            ZipEntry ze = null;
            byte[] buffer = new byte[1024];
            int count;

            while ((ze = zin.getNextEntry()) != null) {
                String extractedFileName = ze.getName();
                log("extracting Item : " + folder.getAbsolutePath() + File.separator + extractedFileName);
                // icon.png keeps its name, so isDownloaded's filter still excludes it from the
                // item count.
                if (!extractedFileName.equalsIgnoreCase("icon.png")) {
                    extractedFileName = FileIconLoader.changeFileExtensionToEditorAsset(extractedFileName);
                }

                // skip entries that would be written outside the working folder
                File target = new File(folder.getAbsolutePath() + File.separator + extractedFileName);
                // The appended separator matters: with folder "Cats", a target resolving to
                // "Cats_extra/x" would pass a plain prefix test but fails this one.
                if (!target.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
                    zin.closeEntry();
                    continue;
                }

                //noinspection ConstantConditions
                out = new FileOutputStream(folder.getAbsolutePath() + File.separator + extractedFileName);

                while ((count = zin.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                out.close();
                zin.closeEntry();
            }
            zin.close();
            getDownloadedArchiveFile().delete();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // These closes cover the exception path; on success both streams are already closed.
            FbbUtils.closeQuietly(out);
            FbbUtils.closeQuietly(zin);
        }
        return true;
    }

    /**
     * Progress values come only from the download phase. An error string comes either from the
     * download or from the fixed "Extraction failed".
     */
    public interface DownloadAndExtractArchiveListener {
        void onDownloadAndExtractArchiveSuccess();

        void onDownloadAndExtractArchiveProgress(int progress);

        void onDownloadAndExtractArchiveError(String errorMessage);
    }

    public long getId() {
        return id;
    }
}
