/*
 * Models one downloadable template category built from server JSON, with a working folder under
 * the templates directory that holds its files. The thumbnail comes from icon.png in that folder
 * or is fetched from its URL and then cached there. downloadArchiveFromServerAndExtract saves the
 * archive as temp.zip in the folder, and on success extracts it in place and deletes the zip. The
 * Template list is then built lazily from configuration.json, whose top-level keys are template
 * filenames. isDownloaded compares the folder's entry count with numberOfItems, so it depends on
 * that extraction having run.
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
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TemplateCategory {
    long id;
    String displayName;
    /**
     * Stays null until getTemplates, getTemplate or loadTemplatesFromDisk first creates it;
     * afterwards it is reused rather than reread.
     */
    ArrayList<Template> templates;
    /**
     * isDownloaded uses this as the minimum number of entries the working folder must hold.
     */
    int numberOfItems;
    int orderByIndex;
    String thumbnailImageUrl;
    String archiveToDownloadUrl;
    long sizeOfArchiveFile;
    ClipArtCategory clipArtCategory;
    BackgroundFrameCategory backgroundFrameCategory;
    ArrayList<TaggedImage> taggedImages;
    boolean isInstantTemplate = false;

    public boolean isInstantTemplate() {
        return isInstantTemplate;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getArchiveToDownloadUrl() {
        return archiveToDownloadUrl;
    }

    public long getSizeOfArchiveFileInBytes() {
        return sizeOfArchiveFile;
    }

    /**
     * Adds the sizes of dependency archives that are not yet on disk. For example, a 500-byte
     * archive with an undownloaded 200-byte clip-art archive and a downloaded background archive
     * gives 700. Both dependencies must be non-null, which from() guarantees.
     */
    public long getSizeOfArchiveFilePlusDependenciesInBytes() {
        long fileSize = getSizeOfArchiveFileInBytes();
        if (!backgroundFrameCategory.isDownloaded()) {
            fileSize += backgroundFrameCategory.getSizeOfArchiveFileInBytes();
        }
        if (!clipArtCategory.isDownloaded()) {
            fileSize += clipArtCategory.getSizeOfArchiveFileInBytes();
        }
        return fileSize;
    }

    public int getNumberOfItems() {
        return numberOfItems;
    }

    public ClipArtCategory getClipArtCategory() {
        return clipArtCategory;
    }

    public BackgroundFrameCategory getBackgroundFrameCategory() {
        return backgroundFrameCategory;
    }

    public ArrayList<TaggedImage> getTaggedImages() {
        return taggedImages;
    }

    public TemplateCategory(long id, String displayName, boolean isInstantTemplate, int numberOfItems, int orderByIndex, String thumbnailImageUrl, String archiveToDownloadUrl, long sizeOfArchiveFile, ClipArtCategory clipArtCategory, BackgroundFrameCategory backgroundFrameCategory, ArrayList<TaggedImage> taggedImages) {
        this.id = id;
        this.displayName = displayName;
        this.isInstantTemplate = isInstantTemplate;
        this.numberOfItems = numberOfItems;
        this.orderByIndex = orderByIndex;
        // The thumbnail path is always prefixed with the root, but the archive URL is prefixed
        // only when it starts with "/". So "/files/a.zip" becomes root + "/files/a.zip", while a
        // full URL passes through unchanged.
        this.thumbnailImageUrl = FbbApi.ERP_TRIMMED_ROOT + thumbnailImageUrl;
        if (archiveToDownloadUrl.startsWith("/")) {
            this.archiveToDownloadUrl = FbbApi.ERP_TRIMMED_ROOT + archiveToDownloadUrl;
        } else {
            this.archiveToDownloadUrl = archiveToDownloadUrl;
        }
        this.sizeOfArchiveFile = sizeOfArchiveFile;
        this.clipArtCategory = clipArtCategory;
        this.backgroundFrameCategory = backgroundFrameCategory;
        this.taggedImages = taggedImages;
    }

    /**
     * Only element 0 of clipArtCategories and backgroundFrameCategories is used; a missing or
     * empty array throws JSONException. taggedImages is optional, and a malformed entry is logged
     * and skipped without dropping the others. The JSON key sizeInBytes feeds sizeOfArchiveFile,
     * and isInstantTemplate defaults to false.
     */
    public static TemplateCategory from(JSONObject jsonObject) throws JSONException {
        ClipArtCategory clipArtCategory = ClipArtCategory.from(jsonObject.getJSONArray("clipArtCategories").getJSONObject(0));
        BackgroundFrameCategory backgroundFrameCategory = BackgroundFrameCategory.from(jsonObject.getJSONArray("backgroundFrameCategories").getJSONObject(0));
        ArrayList<TaggedImage> taggedImages = new ArrayList<>();
        if (jsonObject.has("taggedImages") && !jsonObject.isNull("taggedImages")) {
            JSONArray taggedImagesJsonArray = jsonObject.getJSONArray("taggedImages");
            for (int i = 0; i < taggedImagesJsonArray.length(); i++) {
                try {
                    taggedImages.add(TaggedImage.from(taggedImagesJsonArray.getJSONObject(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
        return new TemplateCategory(jsonObject.getLong("id"), jsonObject.getString("displayName"), jsonObject.optBoolean("isInstantTemplate", false), jsonObject.getInt("numberOfItems"), jsonObject.getInt("orderByIndex"), jsonObject.getString("thumbnailImageUrl"), jsonObject.getString("archiveToDownloadUrl"), jsonObject.getLong("sizeInBytes"), clipArtCategory, backgroundFrameCategory, taggedImages);
    }

    /**
     * Always creates the working folder, and writes the bitmap as icon.png only when it is
     * non-null.
     */
    public void createFilesAndFolders(Bitmap b) {
        FileOutputStream out = null;

        try {
            getWorkingFolder().mkdirs();

            if (b != null) {
                out = new FileOutputStream(getThumbnailImageFile().getAbsolutePath());

                // PNG is a lossless format, the compression factor (100) is ignored
                b.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            try {
                // out stays null when no bitmap was given or the file could not be opened, so
                // there is nothing to close.
                if (out == null) {
                    return;
                }
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isDownloaded() {
        // Every entry in the folder counts toward this total, including configuration.json,
        // icon.png or a temp.zip still present.
        return getWorkingFolder().exists() && getWorkingFolder().list().length >= numberOfItems;
    }

    public File getWorkingFolder() {
        // Spaces become underscores, so "Funny Cats" maps to the folder Funny_Cats inside the
        // templates directory.
        return new File(FbbFileSystem.getTemplatesDirectory().getAbsolutePath(), displayName.replace(" ", "_"));
    }

    public File getThumbnailImageFile() {
        return new File(getWorkingFolder().getAbsolutePath(), "icon.png");
    }

    public File getConfigurationFile() {
        return new File(getWorkingFolder().getAbsolutePath(), "configuration.json");
    }

    public File getDownloadedArchiveFile() {
        return new File(getWorkingFolder().getAbsolutePath(), "temp.zip");
    }

    /**
     * Checks the disk cache first. A bitmap fetched from the network is written to icon.png, so
     * later calls take the disk branch. An IOException yields null. This blocks on network I/O,
     * which is why getThumbnailAsync runs it on a worker thread.
     */
    public Bitmap getThumbnailSync(Context context) {
        if (getThumbnailImageFile().exists()) {
            return FileIconLoader.getBitmapIcon(context, getThumbnailImageFile(), true, FileIconLoader.THUMBNAIL_SIZE.LOW);
        }

        try {
            Bitmap bitmap = NetworkImageLoader.getBitmapSync(thumbnailImageUrl);
            if (bitmap != null) {
                createFilesAndFolders(bitmap);
            }
            return bitmap;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The listener fires from onPostExecute only if the task was not cancelled, with the error
     * callback when no bitmap came back. cancelAsyncTask ignores its argument and always
     * interrupts.
     */
    public void getThumbnailAsync(final Context context, final FileIconLoader.OnFileIconLoaderListener listener) {
        new AsyncTaskV2<String, String, Bitmap>() {

            @Override
            protected Bitmap doInBackground(String... strings) {
                return getThumbnailSync(context);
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

    /**
     * Reuses or creates the list and then clears it, so repeated calls replace the contents
     * instead of appending. Each top-level key of configuration.json becomes one Template, with
     * this category passed as its owner. Any failure, such as a missing file or bad JSON, is
     * logged and leaves the list empty or partly filled.
     */
    public void loadTemplatesFromDisk() {
        if (templates == null) {
            templates = new ArrayList<>();
        } else {
            templates.clear();
        }
        try {
            JSONObject jsonObject = new JSONObject(FbbUtils.getJsonFromFile(getConfigurationFile()));
            JSONArray jsonArray = jsonObject.names();
            for (int i = 0; i < jsonArray.length(); i++) {
                String filename = jsonArray.getString(i);
                templates.add(new Template(filename, jsonObject.getJSONObject(filename), this));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Disk is read only on the first call, and only if the category is already downloaded. A list
     * created while undownloaded stays empty after a later download until loadTemplatesFromDisk is
     * called.
     */
    public ArrayList<Template> getTemplates() {

        if (templates == null) {
            templates = new ArrayList<>();
            if (isDownloaded()) {
                loadTemplatesFromDisk();
            }
        }
        return templates;
    }

    /**
     * Unlike getTemplates, this loads from disk on first use without checking isDownloaded. It
     * then does a linear search by filename and returns null when nothing matches.
     */
    public Template getTemplate(String filename) {
        if (templates == null) {
            loadTemplatesFromDisk();
        }
        for (Template template : templates) {
            if (template.getFilename().equals(filename)) {
                return template;
            }
        }
        return null;
    }

    public interface DownloadAndExtractArchiveListener {
        void onDownloadAndExtractArchiveSuccess();

        void onDownloadAndExtractArchiveError(String error);

        void onDownloadAndExtractArchiveProgress(int progress);
    }


    public FbbApi.DownloadFileAsyncTask downloadArchiveFromServerAndExtract(final DownloadAndExtractArchiveListener listener) {
        // The folder must exist before the downloader writes temp.zip into it.
        getWorkingFolder().mkdirs();
        // Returns FbbApi's task so the caller can keep or cancel it. Progress percentages are
        // forwarded as they arrive, and extraction runs inside the success callback before success
        // is reported.
        return FbbApi.downloadFileFromNetwork(new FbbApi.DownloadFileListener() {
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
            public void onDownloadProgress(int progressPercent) {
                log("onDownloadProgress : " + progressPercent);
                listener.onDownloadAndExtractArchiveProgress(progressPercent);
            }

            @Override
            public void onDownloadSuccessful() {
                log("onDownloadSuccessful : ");
                // A failed extraction is reported as an error even though the download itself
                // succeeded.
                if (!extractDownloadedArchiveFile()) {
                    listener.onDownloadAndExtractArchiveError("Could not extract the downloaded archive");
                    return;
                }
                listener.onDownloadAndExtractArchiveSuccess();
            }

            @Override
            public int getFileLengthInBytes() {
                // Hands the downloader the expected length, narrowed to int.
                return (int) sizeOfArchiveFile;
            }

            @Override
            public void onDownloadFailed(String reason) {
                log("onDownloadFailed : " + reason);
                listener.onDownloadAndExtractArchiveError(reason);
            }

            @Override
            public void onDownloadAlways(String json) {
                log("onDownloadAlways : " + json);
            }
        });

    }

    /**
     * Equality uses id only. Any argument that is not a TemplateCategory, null included, throws
     * instead of returning false.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TemplateCategory)) {
            log("TemplateCategory equals, this should not happen");
            throw new RuntimeException("TemplateCategory equals, this should not happen : " + this + ",, " + o);
        }
        return (((TemplateCategory) o).id == this.id);
    }

    @Override
    public String toString() {
        return id + " --- " + displayName + " --  -- " + archiveToDownloadUrl + " ,, " + numberOfItems + " ,, " + sizeOfArchiveFile;
    }

    public static void log(String log) {
        FbbUtils.log("TemplateCategory", log);
    }

    /**
     * Streams temp.zip entry by entry through a 1 KB buffer into files directly under the working
     * folder. It returns true only after every entry is written and the zip is deleted. On an
     * IOException it returns false, leaving the zip and any files already extracted in place. The
     * finally block closes the stream on the error path; on success it was already closed.
     */
    public boolean extractDownloadedArchiveFile() {
        ZipInputStream zipInputStream = null;
        try {
            File root = getWorkingFolder();
            log("extractTemplatesFromZip : " + getDownloadedArchiveFile().getAbsolutePath());
            FileInputStream fileInputStream = new FileInputStream(getDownloadedArchiveFile());
            BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream);
            zipInputStream = new ZipInputStream(bufferedInputStream);
            ZipEntry zipEntry;
            byte[] buffer = new byte[1024];
            int count;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                String zipEntryFileNameToExtract = zipEntry.getName();
                log("extracting Item : " + root.getAbsolutePath() + File.separator + zipEntryFileNameToExtract);
                // contains() matches anywhere in the entry name, so a name such as "x/icon.png"
                // also keeps its name. All other entries are renamed through
                // changeFileExtensionToEditorAsset.
                if ((!zipEntryFileNameToExtract.contains("configuration.json")) && (!zipEntryFileNameToExtract.contains("icon.png"))) {
                    zipEntryFileNameToExtract = FileIconLoader.changeFileExtensionToEditorAsset(zipEntryFileNameToExtract);
                    log("extracting Item by changing name : " + root.getAbsolutePath() + File.separator + zipEntryFileNameToExtract);
                } else {
                    log(" ,,,,, not changing name : " + root.getAbsolutePath() + File.separator + zipEntryFileNameToExtract);
                }
                // Skip entries whose path would escape the working folder
                File outputFile = new File(root.getAbsolutePath() + File.separator + zipEntryFileNameToExtract);
                // Appending the separator keeps a sibling folder that shares the prefix from
                // passing, for example ".../Cats_2/a" against root ".../Cats".
                if (!outputFile.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
                    zipInputStream.closeEntry();
                    continue;
                }
                FileOutputStream fileOutputStream = new FileOutputStream(root.getAbsolutePath() + File.separator + zipEntryFileNameToExtract);
                try {
                    while ((count = zipInputStream.read(buffer)) != -1) {
                        fileOutputStream.write(buffer, 0, count);
                    }
                } finally {
                    fileOutputStream.close();
                }
                zipInputStream.closeEntry();
            }
            zipInputStream.close();
            // Deleting the zip only after full success keeps it out of the entry count that
            // isDownloaded checks.
            getDownloadedArchiveFile().delete();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            FbbUtils.closeQuietly(zipInputStream);
        }

        return false;
    }

    public long getId() {
        return id;
    }
}
