/*
 * Models one folder of images for a folder picker: it holds the folder's file names, a count and
 * up to 15 preview files, and can be rebuilt from a small JSON cache record. A FolderInfo built
 * from a real listing filters names by extension straight away, while one built from the cache
 * keeps only the preview files until populateFilesInFolderManuallyIfRequired, mergeWith or
 * loadFilesGridView supplies the full listing. getFolderContentsView must run before
 * loadFilesGridView, because it creates the RecyclerView and GridLayoutManager that the grid
 * adapter and scroll listener use. The nested view holders pass clicks to the listeners, and
 * FilesInFolderViewHolder loads thumbnails in the background only for rows near the visible range.
 */
package brinofen.stickermakerwhatsapp.image_editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import brinofen.stickermakerwhatsapp.R;
import brinofen.stickermakerwhatsapp.boilerplate.base.FbbApplication;
import brinofen.stickermakerwhatsapp.boilerplate.media.FileIconLoader;
import brinofen.stickermakerwhatsapp.boilerplate.utils.DeviceStorageType;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;
import brinofen.stickermakerwhatsapp.image_editor.adapters.FilesInFolderRecyclerAdapter;
import brinofen.stickermakerwhatsapp.image_editor.adapters.FolderTopItemsRecyclerAdapter;
import brinofen.stickermakerwhatsapp.image_editor.adapters.FoldersRecyclerAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FolderInfo {
    /**
     * Separator used to join the preview file names into one JSON string in toJsonObject and to
     * split them again in from.
     */
    private static final String STRING_SPLITTER = ",_T_TOP_,";
    public FoldersViewHolder currentViewHolder;
    /**
     * True while fileNames is null because the object came from cached JSON; mergeWith and
     * loadFilesGridView reset it once a real listing is merged in.
     */
    public boolean isFromCacheOnly = false;
    /**
     * Preview files shown in the horizontal row, capped at 15 by initializeTopFilesList and never
     * null after construction.
     */
    public ArrayList<File> topFiles;
    public String[] fileNames;
    public boolean hasCustomIcon;
    public boolean isUsingBiggerView;
    /**
     * Holds the last RecyclerView scroll state reported by the grid's scroll listener.
     */
    public int lastGridViewScrollType;
    /**
     * Number of relevant files; set from the filtered fileNames, or read back from JSON when the
     * object comes from the cache.
     */
    public int noOfFiles = 0;
    public FolderTopItemsRecyclerAdapter topFilesRecyclerAdapter;
    public Context context;
    public File folder;
    public String folderName;
    FolderInfoListener listener;
    public List<String> extensions;
    private GridLayoutManager gridLayoutManager;
    private FilesInFolderRecyclerAdapter filesInFolderRecyclerAdapter;
    private RecyclerView rvFilesInFolder;
    public View llFolderContents;
    /**
     * A no-argument Handler posts to the looper of the thread that builds this object, so the icon
     * runnable runs on that thread.
     */
    Handler loadRealIconsHandler = new Handler();
    /**
     * Asks the grid adapter to load full images for the items the layout manager now places on
     * screen; exceptions are logged so that a failed pass does not crash the UI.
     */
    Runnable loadRealIconsRunnable = new Runnable() {
        @Override
        public void run() {
            log("Running handler loadRealIcons");
            try {
                filesInFolderRecyclerAdapter.loadRealImagesForItems(gridLayoutManager, rvFilesInFolder);
            } catch (Exception e) {
                log("Error in handler loadRealIcons");
                e.printStackTrace();
            }
        }
    };

    /**
     * A null fileNames marks a cache-only object; topFiles may be null, in which case an empty
     * list is used.
     */
    public FolderInfo(final Context context, String folderAbsolutePath, String[] fileNames, ArrayList<File> topFiles, FolderInfoListener listener, List<String> extensions) {
        this.context = context;
        this.folder = new File(folderAbsolutePath);
        this.topFiles = new ArrayList<>();
        this.folderName = folder.getName();
        this.fileNames = fileNames;
        this.extensions = extensions;
        this.listener = listener;
        // Passing the caller's list keeps it shared, so initializeTopFilesList later clears and
        // refills that same list.
        if (topFiles != null) {
            this.topFiles = topFiles;
        }

        this.hasCustomIcon = true;
        this.isUsingBiggerView = true;
        // With a real listing, filtering also recomputes noOfFiles and rebuilds topFiles and its
        // adapter, so the length set here is provisional.
        if (fileNames != null) {
            this.noOfFiles = fileNames.length;
            this.isFromCacheOnly = false;

            filterFileNamesToRelevantOnes();
        } else {
            this.isFromCacheOnly = true; // this is only populated from the cache
            // Cache-only objects get their preview adapter here, because
            // filterFileNamesToRelevantOnes is not run for them.
            this.topFilesRecyclerAdapter = new FolderTopItemsRecyclerAdapter(context, topFiles, listener);
        }

        // View references stay null until getFolderContentsView inflates the expanded layout.
        this.rvFilesInFolder = null;
        this.filesInFolderRecyclerAdapter = null;
        this.llFolderContents = null;
    }

    /**
     * Rebuilds a cache-only FolderInfo from the record written by toJsonObject;
     * "folderAbsolutePath" and "noOfFiles" are required, and getString and getInt throw
     * JSONException if either is missing.
     */
    public static FolderInfo from(Context context, FolderInfoListener listener, JSONObject folderInfoJsonObj, List<String> extensions) throws JSONException {
        ArrayList<File> filesParsedFromStringTopFiles = new ArrayList<>();
        String absolutePath = folderInfoJsonObj.getString("folderAbsolutePath");
        {
            if (folderInfoJsonObj.has("topFiles")) {
                // A record without "topFiles" leaves the preview list empty; splitting an empty
                // string yields one empty name, which the check below drops.
                String[] children = folderInfoJsonObj.getString("topFiles").split(STRING_SPLITTER);
                for (String childName : children) {
                    File newFile = new File(absolutePath + File.separator + childName);
                    // Only names that still exist on disk are kept, so files deleted since caching
                    // leave the preview row.
                    if (!childName.isEmpty() && newFile.exists()) {
                        filesParsedFromStringTopFiles.add(newFile);
                    }
                }
            }
        }
        FolderInfo folderInfo = new FolderInfo(context, absolutePath, null, filesParsedFromStringTopFiles, listener, extensions);
        // The count comes from the cache because the constructor cannot derive it without
        // fileNames.
        folderInfo.noOfFiles = folderInfoJsonObj.getInt("noOfFiles");
        return folderInfo;
    }

    /**
     * Lists the folder from disk only when no listing has been merged yet; otherwise it does
     * nothing.
     */
    public void populateFilesInFolderManuallyIfRequired() {
        if (fileNames == null) {
            String[] fileArray = folder.list();
            mergeWith(fileArray);
        }
    }

    /**
     * The first listing wins: once fileNames is set, later arrays are ignored.
     */
    public void mergeWith(String[] fileArray) {
        if (fileNames == null) {
            isFromCacheOnly = false;
            fileNames = fileArray;
            filterFileNamesToRelevantOnes();
        }
    }

    /**
     * Indexes into the filtered fileNames, so index must be below noOfFiles.
     */
    public File getChildFile(int index) {
        return new File(getFolderAbsolutePath() + File.separator + fileNames[index]);
    }

    /**
     * Keeps names whose text after the last dot is in extensions, an exact case-sensitive match,
     * so "a.png" passes for "png" and a name with no dot is dropped. A null extensions list keeps
     * every name.
     */
    private void filterFileNamesToRelevantOnes() {
        // filter file name list to return only relevant images
        if (extensions != null) {
            String[] tmpFiles = fileNames;
            List<String> tmpExtensionFilteredFiles = new ArrayList<>();
            String extension;
            for (String childName : tmpFiles) {
                int dot = childName.lastIndexOf('.');
                if (dot != -1) { // There is an extension
                    extension = childName.substring(dot + 1);
                    if (extensions.contains(extension)) {
                        tmpExtensionFilteredFiles.add(childName);
                    }
                }
            }

            // Replaces fileNames with the filtered array, so indices used later by getChildFile
            // refer to filtered positions.
            fileNames = tmpExtensionFilteredFiles.toArray(new String[tmpExtensionFilteredFiles.size()]);
        }

        // Every path that changes fileNames ends here, which keeps noOfFiles and the preview list
        // in step with it.
        noOfFiles = fileNames.length;
        initializeTopFilesList();
    }

    /**
     * Fills topFiles with the first 15 eligible names in listing order and then builds a new
     * preview adapter over it.
     */
    public void initializeTopFilesList() {
        topFiles.clear();
        int noOfFiles = fileNames.length;
        if (extensions == null) {
            for (int i = 0; i < noOfFiles; i++) { // files just get added by order here
                topFiles.add(getChildFile(i));
                // The row is capped at 15 to match the view holder's item cache size of 15.
                if (topFiles.size() >= 15) break;
            }
        } else {
            for (int i = 0; i < noOfFiles; i++) {
                // Rechecks each name with the shared helper; after filtering this usually keeps
                // the same names, still in order.
                String extension = FbbUtils.getFileExtension(fileNames[i]);
                if (extension != null) {
                    // eligible file
                    if (extensions.contains(extension)) {
                        topFiles.add(getChildFile(i));
                        if (topFiles.size() >= 15) break;
                    }
                }
            }
        }
        // A new adapter replaces any earlier one, so a holder must be handed
        // topFilesRecyclerAdapter again after this runs.
        topFilesRecyclerAdapter = new FolderTopItemsRecyclerAdapter(context, topFiles, listener);
    }

    /**
     * Removing before posting debounces the runnable: two idle events 100 ms apart give one run,
     * 250 ms after the second.
     */
    private void runLoadRealIconsHandler(final int delay) {
        loadRealIconsHandler.removeCallbacks(loadRealIconsRunnable);
        loadRealIconsHandler.postDelayed(loadRealIconsRunnable, delay);
    }

    private void removeLoadRealIconsHandler() {
        loadRealIconsHandler.removeCallbacks(loadRealIconsRunnable);
    }

    /**
     * Creates the grid adapter once; later calls return at once, and selectedFileTypes is not read
     * here.
     */
    public void loadFilesGridView(Context context, String[] selectedFileTypes) {
        if (filesInFolderRecyclerAdapter == null) {
            // A cache-only folder gets its listing now; a null from File.list, such as for an
            // unreadable folder, becomes an empty array so filtering and the adapter see zero
            // files.
            if (isFromCacheOnly && fileNames == null) {
                fileNames = folder.list();
                if (fileNames == null) {
                    fileNames = new String[0];
                }
                filterFileNamesToRelevantOnes();
            }
            // Uses rvFilesInFolder and gridLayoutManager, which are null unless
            // getFolderContentsView ran first.
            filesInFolderRecyclerAdapter = new FilesInFolderRecyclerAdapter(context, gridLayoutManager, rvFilesInFolder, fileNames, this, new FilesInFolderRecyclerAdapter.ItemTypeFilesInFolderRecyclerAdapterListener() {
                @Override
                public void onItemClicked(File file, Drawable drawable) {
                    listener.onItemSelected(file, drawable);
                }
            });

            rvFilesInFolder.setItemViewCacheSize(10); // storing 10 items for good measure, it's a small layout.
            rvFilesInFolder.setAdapter(filesInFolderRecyclerAdapter);

            // Full images load only after scrolling settles, not on every frame.
            rvFilesInFolder.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(final RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // Other scroll states are recorded but schedule nothing.
                    lastGridViewScrollType = newState;
                    switch (newState) {
                        case RecyclerView.SCROLL_STATE_IDLE: {
                            runLoadRealIconsHandler(250);
                        }
                        break;
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                }

            });

            // First pass of real icons runs 500 ms after the grid is attached, giving the layout
            // time to place its items.
            runLoadRealIconsHandler(500);
        }
    }


    /**
     * Inflates the expanded folder view once and caches it, so later calls return the same view
     * without adding it again.
     */
    public View getFolderContentsView(LayoutInflater inflater, ViewGroup viewGroup) {
        if (llFolderContents != null) {
            return llFolderContents;
        }

        llFolderContents = inflater.inflate(R.layout.partial_ll_folder_contents, viewGroup, false);
        // Inflated with attachToRoot false and then added by hand, so the view is in viewGroup
        // when the method returns.
        viewGroup.addView(llFolderContents);

        ((TextView) llFolderContents.findViewById(R.id.tvItemTypeFolderContentsFolderName))
                .setText(folderName);
        String folderPath = folder.getPath();
        // Strips the trailing folder name to show the parent: "/storage/emulated/0/Pictures" with
        // folderName "Pictures" gives "/storage/emulated/0"; any other path is shown unchanged.
        String parentPath = folderPath.endsWith(File.separator + folderName)
                ? folderPath.substring(0, folderPath.length() - (File.separator + folderName).length())
                : folderPath;
        ((TextView) llFolderContents.findViewById(R.id.tvItemTypeFolderContentsFolderPath))
                .setText(DeviceStorageType.formatFilePathToFriendlyString(parentPath));

        // Counts above one use "Items"; zero and one both use "Item", as in "0 Item".
        if (noOfFiles > 1) {
            ((TextView) llFolderContents
                    .findViewById(R.id.tvItemTypeFolderContentsNoOfFiles))
                    .setText(noOfFiles + " Items");
        } else {
            ((TextView) llFolderContents
                    .findViewById(R.id.tvItemTypeFolderContentsNoOfFiles))
                    .setText(noOfFiles + " Item");
        }

        rvFilesInFolder = (RecyclerView) llFolderContents.findViewById(R.id.rvItemTypeFilesInFolder);
        // Three-column grid; this manager is also the one the grid adapter and the icon runnable
        // read positions from.
        gridLayoutManager = new GridLayoutManager(context, 3);
        rvFilesInFolder.setLayoutManager(gridLayoutManager);

        llFolderContents.findViewById(R.id.imgItemTypeFolderContentsBackButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onBackButtonClicked();
            }
        });

        return llFolderContents;
    }

    public String getFolderAbsolutePath() {
        return folder.getAbsolutePath();
    }

    /**
     * Writes the path, the count and the preview file names joined by STRING_SPLITTER, the form
     * that from reads back.
     */
    public JSONObject toJsonObject() throws JSONException {
        JSONObject folderInfo = new JSONObject();
        folderInfo.put("folderAbsolutePath", getFolderAbsolutePath());
        folderInfo.put("noOfFiles", noOfFiles);
        {
            ArrayList<String> topFilesStringBuilder = new ArrayList<>();
            for (File file : topFiles) {
                topFilesStringBuilder.add(file.getName());
            }
            // Only names are stored, since from rebuilds each file under the folder path.
            folderInfo.put("topFiles", TextUtils.join(STRING_SPLITTER, topFilesStringBuilder));
        }
        return folderInfo;
    }

    @Override
    public String toString() {
        return getFolderAbsolutePath();
    }

    /**
     * Two objects are equal when their absolute paths match ignoring case, and an object also
     * equals a String holding its path.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof FolderInfo) {
            return ((FolderInfo) obj).getFolderAbsolutePath().equalsIgnoreCase(getFolderAbsolutePath());
        }
        if (obj instanceof String) {
            return ((String) obj).equalsIgnoreCase(getFolderAbsolutePath());
        }
        return false;
    }

    private void log(String msg) {
        FbbUtils.log(getClass().getSimpleName(), msg);
    }

    /**
     * Callbacks for the back button in the expanded view and for a file chosen in either the
     * preview row or the grid.
     */
    public interface FolderInfoListener {
        void onBackButtonClicked();

        void onItemSelected(File file, Drawable drawable);
    }

    /**
     * Row holder for the folder list: it shows name, path and count, and hosts a horizontal
     * preview RecyclerView.
     */
    public static class FoldersViewHolder extends RecyclerView.ViewHolder {
        public TextView tvNoOfItems;
        public TextView tvFolderName;
        public TextView tvItemTypeFolderListItemFolderPath;
        public RecyclerView rvTopItemsInFolder;
        public FolderInfo folderInfo;
        FoldersRecyclerAdapter.FoldersRecyclerAdapterListener itemTypeFoldersRecyclerAdapterListener;
        public View itemView;
        public LinearLayoutManager llManager;

        public FoldersViewHolder(View itemView, FoldersRecyclerAdapter.FoldersRecyclerAdapterListener itemTypeFoldersRecyclerAdapterListener) {
            super(itemView);
            // Uses the application context so the layout manager keeps no reference to an
            // activity.
            this.llManager = new LinearLayoutManager(FbbApplication.getSharedApplicationContext());
            this.itemTypeFoldersRecyclerAdapterListener = itemTypeFoldersRecyclerAdapterListener;
            this.itemView = itemView;
            this.tvFolderName = (TextView) itemView.findViewById(R.id.tvItemTypeFolderListItemFolderName);
            this.tvItemTypeFolderListItemFolderPath = (TextView) itemView.findViewById(R.id.tvItemTypeFolderListItemFolderPath);
            this.tvNoOfItems = (TextView) itemView.findViewById(R.id.tvItemTypeFolderListItemNoOfItems);
            this.rvTopItemsInFolder = (RecyclerView) itemView.findViewById(R.id.rvTopItemsInFolder);

            llManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            this.rvTopItemsInFolder.setLayoutManager(llManager);
            this.rvTopItemsInFolder.setItemViewCacheSize(15); // storing 15 items for good measure

            // A click on the whole row opens that folder, but only once folderInfo has been bound
            // by the adapter.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (folderInfo != null)
                        itemTypeFoldersRecyclerAdapterListener.onViewAllClicked(folderInfo);
                    else {
                        FbbUtils.log("=========== This should not happen temTypeFolderInfo is null in onClick");
                    }
                }
            });
        }

        public void setRvTopItemsInFolderAdapter(FolderTopItemsRecyclerAdapter topItemsInFolderAdapter) {
            this.rvTopItemsInFolder.setAdapter(topItemsInFolderAdapter);
        }
    }

    /**
     * Holder for one preview image; file and the image's current drawable are passed to the
     * listener on click.
     */
    public static class FolderTopItemsViewHolder extends RecyclerView.ViewHolder {
        public ImageView imgIcon;
        public File file;
        public TextView tvFileName;
        public View itemView;
        public Bitmap bitmap;

        public FolderTopItemsViewHolder(View itemView, final FolderInfoListener listener) {
            super(itemView);

            this.itemView = itemView;
            this.imgIcon = (ImageView) itemView.findViewById(R.id.imgItemTypeFolderTopItemListItemIcon);

            // Clicks before a file is bound, or with no listener, are only logged.
            imgIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null && file != null)
                        listener.onItemSelected(file, imgIcon.getDrawable());
                    else
                        FbbUtils.log("=========== This should not happen file is null in onClick Top Items " + listener + ",," + file);
                }
            });
        }
    }

    /**
     * Grid cell holder that loads its thumbnail lazily and drops loads for cells scrolled far from
     * view.
     */
    public static class FilesInFolderViewHolder extends RecyclerView.ViewHolder {
        public ImageView imgIcon;
        public TextView tvFileName;
        public TextView tvFileSize;
        public File file;
        public View itemView;
        /**
         * isImageLoading blocks duplicate loads while a task runs; isImageLoaded stops reloads
         * after a bitmap was shown.
         */
        boolean isImageLoaded = false;
        boolean isImageLoading = false;
        FileIconLoader imageLoaderTask;
        FilesInFolderRecyclerAdapter.ItemTypeFilesInFolderRecyclerAdapterListener itemTypeFoldersRecyclerAdapterListener;

        public FilesInFolderRecyclerAdapter parentAdapter;

        public FilesInFolderViewHolder(View itemView, FilesInFolderRecyclerAdapter parentAdapter, FilesInFolderRecyclerAdapter.ItemTypeFilesInFolderRecyclerAdapterListener itemTypeFoldersRecyclerAdapterListener) {
            super(itemView);
            this.parentAdapter = parentAdapter;
            this.itemTypeFoldersRecyclerAdapterListener = itemTypeFoldersRecyclerAdapterListener;
            this.itemView = itemView;
            this.tvFileName = (TextView) itemView.findViewById(R.id.tvItemTypeFileListItemFileName);
            this.tvFileSize = (TextView) itemView.findViewById(R.id.tvItemTypeFileListItemFileSize);
            this.imgIcon = (ImageView) itemView.findViewById(R.id.imgItemTypeFileListItemIcon);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (file != null)
                        itemTypeFoldersRecyclerAdapterListener.onItemClicked(file, imgIcon.getDrawable());
                    else {
                        FbbUtils.log("=========== This should not happen file is null in onClick");
                    }
                }
            });
        }

        /**
         * If the file is the same as what's set it won't load/set the image
         */
        public void setFileAndLoadImage(File f) {
            // Rebinding the same path keeps the loaded image; a different path or a first bind
            // resets state and loads anew.
            boolean shouldLoadImage = false;
            if (this.file != null) {
                if (!this.file.getAbsolutePath().equals(f.getAbsolutePath())) {
                    shouldLoadImage = true;
                }
            } else {
                shouldLoadImage = true;
            }

            if (shouldLoadImage) {
                isImageLoading = false;
                isImageLoaded = false;

                // A running loader for the previous file is cancelled so its bitmap cannot land on
                // this recycled cell.
                if (imageLoaderTask != null && imageLoaderTask.getStatus() == AsyncTask.Status.RUNNING) {
                    imageLoaderTask.cancelAsyncTask(true);
                    imageLoaderTask = null;
                }

                this.file = f;
                imgIcon.setImageBitmap(null); // clear image
                // Waits one second before loading, so cells that fly past during a fast scroll are
                // usually off the visible range by then and skip loading; the runnable uses
                // whatever file is bound when it fires.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadImageIfNecessary();
                    }
                }, 1000);
            }
        }

        /**
         * Starts a load only if none has finished or is running and the cell is within the visible
         * window.
         */
        public void loadImageIfNecessary() {
            if (!isImageLoaded && !isImageLoading) {
                if (isVisibleNow()) {
                    loadImageThumbnail();
                }
            }
        }

        /**
         * Treats the cell as visible when its position is within 10 of the visible range: with
         * items 20 to 31 on screen, positions 10 to 41 count and position 5 does not.
         */
        private boolean isVisibleNow() {
            GridLayoutManager gridLayoutManager = (GridLayoutManager) parentAdapter.parentRecyclerView.getLayoutManager();
            int buffer = 10;
            int optimalFirstVisiblePos = gridLayoutManager.findFirstVisibleItemPosition() - buffer;
            int optimalLastVisiblePos = gridLayoutManager.findLastVisibleItemPosition() + buffer;
            int currentVH = getAdapterPosition();
            FbbUtils.log(currentVH + " ,, " + optimalFirstVisiblePos + " ,, " + optimalLastVisiblePos);
            return (currentVH >= optimalFirstVisiblePos && currentVH <= optimalLastVisiblePos);
        }

        /**
         * Marks the load as running before the task starts so a second call to
         * loadImageIfNecessary does nothing meanwhile.
         */
        private void loadImageThumbnail() {
            isImageLoading = true;
            isImageLoaded = false;
            imageLoaderTask = new FileIconLoader(parentAdapter.context, file, new FileIconLoader.OnFileIconLoaderListener() {
                @Override
                public void onFileIconLoadingComplete(Bitmap bitmap) {
                    isImageLoading = false;
                    // A bitmap that arrives after the cell left the window is dropped and
                    // isImageLoaded stays false, so a later call can load it again.
                    if (isVisibleNow()) {
                        isImageLoaded = true;
                        Animation fadeIn = AnimationUtils.loadAnimation(parentAdapter.context, android.R.anim.fade_in);
                        imgIcon.setImageBitmap(bitmap);
                        imgIcon.startAnimation(fadeIn);
                    }
                }

                @Override
                public void onFileIconLoadingError() {
                    // On error both flags are cleared, so the next loadImageIfNecessary retries.
                    isImageLoading = false;
                    isImageLoaded = false;
                }
            });
            // The task runs through the loader's own executor choice, with this tag passed as its
            // argument.
            imageLoaderTask.executeOnPreferredExecutor(new String[]{"SelectImageActivity_IMAGE_CACHE_TAG"});
        }
    }
}
