/*
 * Models one device folder: its path, the file names that pass an optional extension filter, their
 * count, up to fifteen preview files, and a lazily built panel that lists the contents in a grid.
 * An instance comes either from a live listing, where fileNames is given, or from cached JSON
 * through from(), where fileNames stays null until populateFilesInFolderManuallyIfRequired,
 * mergeWith or loadFilesGridView lists the folder. getFolderContentsView must run before
 * loadFilesGridView, because it creates the RecyclerView and GridLayoutManager that the grid
 * adapter and the icon-loading runnable use. The nested view holders bind folder rows, preview
 * items and grid cells, and grid cells postpone thumbnail work until they sit near the visible
 * range.
 */
package brinofen.stickermakerwhatsapp;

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

import brinofen.stickermakerwhatsapp.adapters.FilesInFolderRecyclerAdapter;
import brinofen.stickermakerwhatsapp.adapters.FolderTopItemsRecyclerAdapter;
import brinofen.stickermakerwhatsapp.adapters.FoldersRecyclerAdapter;
import brinofen.stickermakerwhatsapp.boilerplate.base.FbbApplication;
import brinofen.stickermakerwhatsapp.boilerplate.media.FileIconLoader;
import brinofen.stickermakerwhatsapp.boilerplate.utils.DeviceStorageType;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FolderInfo {

    /**
     * Joins the preview file names in toJsonObject and splits them again in from(); split() reads
     * it as a regex, but it holds only literal characters.
     */
    private static final String STRING_SPLITTER = ",_T_TOP_,";
    public ArrayList<File> topFiles;
    public List<String> extensions;
    public String folderName;
    public Context context;
    /**
     * After filtering this is the length of fileNames; for a cache-only instance it is the count
     * read back from JSON.
     */
    public int noOfFiles = 0;
    public FolderTopItemsRecyclerAdapter topFilesRecyclerAdapter;
    public FoldersViewHolder currentViewHolder;
    public boolean isUsingBiggerView;
    public int lastGridViewScrollType;
    public View llFolderContents;
    public File folder;
    public String[] fileNames;
    public boolean hasCustomIcon;
    /**
     * True while the instance was built without a directory listing and fileNames is still null.
     */
    public boolean isFromCacheOnly = false;
    FolderInfoListener listener;
    private RecyclerView rvFilesInFolder;
    private FilesInFolderRecyclerAdapter filesInFolderRecyclerAdapter;
    private GridLayoutManager gridLayoutManager;

    /**
     * A non-null topFiles argument replaces the fresh empty list. With names given, filtering
     * rebuilds topFiles from those names and creates the preview adapter; without names, the
     * adapter wraps the cached preview files as passed.
     */
    public FolderInfo(Context context, String folderPath, String[] fileNames, ArrayList<File> topFiles, FolderInfoListener listener, List<String> extensions) {
        this.context = context;
        this.folder = new File(folderPath);
        this.topFiles = new ArrayList<>();
        this.folderName = folder.getName();
        this.fileNames = fileNames;
        this.extensions = extensions;
        this.listener = listener;
        if (topFiles != null) {
            this.topFiles = topFiles;
        }
        hasCustomIcon = true;
        isUsingBiggerView = true;

        if (fileNames != null) {
            noOfFiles = fileNames.length;
            isFromCacheOnly = false;
            filterFileNamesToRelevantOnes();
        } else {
            isFromCacheOnly = true;
            topFilesRecyclerAdapter = new FolderTopItemsRecyclerAdapter(context, topFiles, listener);
        }
        rvFilesInFolder = null;
        filesInFolderRecyclerAdapter = null;
        llFolderContents = null;
    }

    /**
     * Rebuilds a cached folder, e.g. folderAbsolutePath "/sdcard/Pics" and topFiles
     * "a.png,_T_TOP_,b.png" give up to two preview files, kept only if each still exists on disk.
     * noOfFiles is set after construction because the constructor leaves it at 0 when fileNames is
     * null.
     */
    public static FolderInfo from(Context c, FolderInfoListener listener, JSONObject jsonObject, List<String> extensions) throws JSONException {
        ArrayList<File> topFiles = new ArrayList<>();
        String folderAbsPath = jsonObject.getString("folderAbsolutePath");
        if (jsonObject.has("topFiles")) {
            for (String topFName : jsonObject.getString("topFiles").split(STRING_SPLITTER)) {
                File df = new File(folderAbsPath + File.separator + topFName);
                // An empty list joins to "", which splits to a single empty name; that name would
                // resolve to the folder itself, so it is skipped.
                if (!topFName.isEmpty() && df.exists()) {
                    topFiles.add(df);
                }
            }
        }
        FolderInfo fi = new FolderInfo(c, folderAbsPath, null, topFiles, listener, extensions);
        fi.noOfFiles = jsonObject.getInt("noOfFiles");
        return fi;
    }

    /**
     * Lists the directory only when no names are known yet; folder.list() returns null if the path
     * is not a readable directory, and filtering then treats that as an empty folder.
     */
    public void populateFilesInFolderManuallyIfRequired() {
        if (fileNames == null) {
            mergeWith(folder.list());
        }
    }

    /**
     * Takes effect only while fileNames is null, so a second call with names already present
     * changes nothing.
     */
    public void mergeWith(String[] newFileNameArray) {
        if (fileNames == null) {
            isFromCacheOnly = false;
            fileNames = newFileNameArray;
            filterFileNamesToRelevantOnes();
        }
    }

    /**
     * The index refers to the filtered fileNames array, which must be non-null here.
     */
    public File getChildFile(int i) {
        return new File(getFolderAbsolutePath() + File.separator + fileNames[i]);
    }

    /**
     * Turns a null listing into an empty array, keeps only names whose text after the last dot
     * exactly matches an entry in extensions, then recomputes the count and preview list. The
     * match is case-sensitive: with extensions ["jpg"], "a.jpg" stays, "a.JPG" and "README" are
     * dropped, and "x.tar.gz" is checked as "gz". With null extensions every name stays.
     */
    private void filterFileNamesToRelevantOnes() {
        if (fileNames == null) {
            fileNames = new String[0];
        }
        if (extensions != null) {
            List<String> newFileArray = new ArrayList<>();
            for (String f : fileNames) {
                int firstDotPos = f.lastIndexOf('.');
                if (firstDotPos != -1) {
                    String extn = f.substring(firstDotPos + 1);
                    if (extensions.contains(extn)) {
                        newFileArray.add(f);
                    }
                }
            }
            fileNames = newFileArray.toArray(new String[newFileArray.size()]);
        }
        noOfFiles = fileNames.length;
        initializeTopFilesList();
    }

    /**
     * Clears topFiles in place, takes the first fifteen matching names in array order, and builds
     * a new preview adapter over that list. The extension branch runs a second check through
     * FbbUtils.getFileExtension on names already filtered.
     */
    public void initializeTopFilesList() {
        topFiles.clear();
        final int n = fileNames.length;

        if (extensions == null) {
            //Get direct files
            for (int i = 0; i < n; i++) {
                topFiles.add(getChildFile(i));
                if (topFiles.size() >= 15) {
                    break;
                }
            }
        } else {
            for (int i = 0; i < n; i++) {
                String extn = FbbUtils.getFileExtension(fileNames[i]);
                if (extn != null && extensions.contains(extn)) {
                    topFiles.add(getChildFile(i));
                    if (topFiles.size() >= 15) {
                        break;
                    }
                }
            }
        }
        topFilesRecyclerAdapter = new FolderTopItemsRecyclerAdapter(context, topFiles, listener);
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this FolderInfo,
     * so the runnable runs on that thread.
     */
    Handler loadRealIconsHandler = new Handler();

    /**
     * Asks the grid adapter to load real thumbnails for the items in view; any exception, e.g.
     * when the adapter or RecyclerView is not set yet, is logged instead of propagating.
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
     * Removing the pending callback before posting debounces the load: several idle events within
     * the timeout lead to a single run.
     */
    private void runLoadRealIconsHandler(int timeout) {
        loadRealIconsHandler.removeCallbacks(loadRealIconsRunnable);
        loadRealIconsHandler.postDelayed(loadRealIconsRunnable, timeout);
    }

    private void removeLoadRealIconsHandler() {
        loadRealIconsHandler.removeCallbacks(loadRealIconsRunnable);
    }

    /**
     * Builds the grid only once per instance, guarded by the adapter field. A cache-only folder is
     * listed and filtered here first. After the adapter is attached, thumbnails load 500 ms later
     * and again 250 ms after each scroll comes to rest.
     */
    public void loadFilesGridView(Context appContext, String[] files) {
        if (filesInFolderRecyclerAdapter == null) {

            if (isFromCacheOnly && fileNames == null) {
                fileNames = folder.list();
                filterFileNamesToRelevantOnes();
            }

            filesInFolderRecyclerAdapter = new FilesInFolderRecyclerAdapter(appContext, gridLayoutManager, rvFilesInFolder, fileNames, this, new FilesInFolderRecyclerAdapter.ItemTypeFilesInFolderRecyclerAdapterListener() {
                @Override
                public void onItemClicked(File itemFile, Drawable d) {
                    listener.onItemSelected(itemFile, d);
                }
            });

            // Keeps ten off-screen cells bound so short back-and-forth scrolls reuse them without
            // rebinding.
            rvFilesInFolder.setItemViewCacheSize(10);
            rvFilesInFolder.setAdapter(filesInFolderRecyclerAdapter);
            rvFilesInFolder.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // Records every scroll state, not just idle, in the public field for other
                    // code to read.
                    lastGridViewScrollType = newState;
                    switch (newState) {
                        case RecyclerView.SCROLL_STATE_IDLE:
                            runLoadRealIconsHandler(250);
                            break;
                        case RecyclerView.SCROLL_STATE_DRAGGING:
                            break;
                        case RecyclerView.SCROLL_STATE_SETTLING:
                            break;
                        default:
                            break;
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                }
            });

            runLoadRealIconsHandler(500);

        }
    }

    /**
     * Inflates the panel once, adds it to parentView and caches it, so later calls return the same
     * view without adding it again. The path line strips the trailing folder name, e.g.
     * "/storage/emulated/0/DCIM/Camera" shows the friendly form of "/storage/emulated/0/DCIM".
     */
    public View getFolderContentsView(LayoutInflater li, ViewGroup parentView) {

        if (llFolderContents != null) {
            return llFolderContents;
        }

        llFolderContents = li.inflate(R.layout.partial_ll_folder_contents, parentView, false);
        parentView.addView(llFolderContents);

        ((TextView) llFolderContents.findViewById(R.id.tvItemTypeFolderContentsFolderName)).setText(folderName);
        String folderPath = folder.getPath();
        // If the path does not contain separator plus name, the index is -1 and the full path is
        // shown.
        int folderNameIndex = folderPath.lastIndexOf(File.separator + folderName);
        ((TextView) llFolderContents.findViewById(R.id.tvItemTypeFolderContentsFolderPath)).setText(DeviceStorageType.formatFilePathToFriendlyString(folderNameIndex >= 0 ? folderPath.substring(0, folderNameIndex) : folderPath));
        // Only counts above one take the plural, so 0 shows "0 Item".
        if (noOfFiles > 1) {
            ((TextView) llFolderContents.findViewById(R.id.tvItemTypeFolderContentsNoOfFiles)).setText(noOfFiles + " Items");
        } else {
            ((TextView) llFolderContents.findViewById(R.id.tvItemTypeFolderContentsNoOfFiles)).setText(noOfFiles + " Item");
        }


        rvFilesInFolder = llFolderContents.findViewById(R.id.rvItemTypeFilesInFolder);

        // Three columns; loadFilesGridView and the icon runnable rely on this manager being set.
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
     * Stores the absolute path, the count and the preview names only, not their paths; from()
     * rebuilds each preview file relative to folderAbsolutePath and drops any that no longer
     * exist.
     */
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jo = new JSONObject();
        jo.put("folderAbsolutePath", getFolderAbsolutePath());
        jo.put("noOfFiles", noOfFiles);

        List<String> topFilesList = new ArrayList<>();
        for (File f : topFiles) {
            topFilesList.add(f.getName());
        }
        jo.put("topFiles", TextUtils.join(STRING_SPLITTER, topFilesList));

        return jo;
    }

    @Override
    public String toString() {
        return getFolderAbsolutePath();
    }

    /**
     * Compares absolute paths ignoring case, and also accepts a plain path String, so a list of
     * FolderInfo can be searched by path.
     */
    @Override
    public boolean equals(Object anObject) {
        if (anObject instanceof FolderInfo) {
            return ((FolderInfo) anObject).getFolderAbsolutePath().equalsIgnoreCase(getFolderAbsolutePath());
        } else if (anObject instanceof String) {
            return ((String) anObject).equalsIgnoreCase(getFolderAbsolutePath());
        }
        return false;
    }

    private void log(String str) {
        FbbUtils.log(getClass().getSimpleName(), str);
    }

    /**
     * Callback for picking a file from the preview strip or grid, with its current drawable, and
     * for the panel's back button.
     */
    public interface FolderInfoListener {
        void onItemSelected(File foundFile, Drawable d);

        void onBackButtonClicked();
    }

    /**
     * Row holder for the folder list; whoever binds the row must set folderInfo, otherwise a click
     * is only logged. The preview strip scrolls horizontally and caches fifteen views, the same as
     * the preview list's cap.
     */
    public static class FoldersViewHolder extends RecyclerView.ViewHolder {
        public TextView tvFolderName;
        public TextView tvItemTypeFolderListItemFolderPath;
        public TextView tvNoOfItems;
        public FolderInfo folderInfo;
        public View itemView;
        public RecyclerView rvTopItemsInFolder;
        FoldersRecyclerAdapter.FoldersRecyclerAdapterListener itemTypeFoldersRecyclerAdapterListener;
        /**
         * Built from the application context, so each holder gets its own manager without holding
         * an activity.
         */
        public LinearLayoutManager llManager = new LinearLayoutManager(FbbApplication.getSharedApplicationContext());

        public FoldersViewHolder(View itemView, FoldersRecyclerAdapter.FoldersRecyclerAdapterListener listener) {
            super(itemView);
            itemTypeFoldersRecyclerAdapterListener = listener;
            this.itemView = itemView;
            tvFolderName = itemView.findViewById(R.id.tvItemTypeFolderListItemFolderName);
            tvItemTypeFolderListItemFolderPath = itemView.findViewById(R.id.tvItemTypeFolderListItemFolderPath);
            tvNoOfItems = itemView.findViewById(R.id.tvItemTypeFolderListItemNoOfItems);

            rvTopItemsInFolder = itemView.findViewById(R.id.rvTopItemsInFolder);
            llManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            rvTopItemsInFolder.setLayoutManager(llManager);
            rvTopItemsInFolder.setItemViewCacheSize(15);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (folderInfo != null) {
                        itemTypeFoldersRecyclerAdapterListener.onViewAllClicked(folderInfo);
                    } else {
                        FbbUtils.log("=========== This should not happen temTypeFolderInfo is null in onClick");
                    }
                }
            });
        }

        public void setRvTopItemsInFolderAdapter(FolderTopItemsRecyclerAdapter adapter) {
            rvTopItemsInFolder.setAdapter(adapter);
        }

    }

    /**
     * Holder for one preview item; a click on the icon passes the bound file and the icon's
     * current drawable, and is only logged when either the listener or the file is null.
     */
    public static class FolderTopItemsViewHolder extends RecyclerView.ViewHolder {
        public View itemView;
        public TextView tvFileName;
        public ImageView imgIcon;
        public File file;
        public Bitmap bitmap;

        public FolderTopItemsViewHolder(View itemView, FolderInfoListener folderInfoListener) {
            super(itemView);
            this.itemView = itemView;
            imgIcon = itemView.findViewById(R.id.imgItemTypeFolderTopItemListItemIcon);
            imgIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (folderInfoListener != null && file != null) {
                        folderInfoListener.onItemSelected(file, imgIcon.getDrawable());
                    } else {
                        FbbUtils.log("=========== This should not happen file is null in onClick Top Items " + folderInfoListener + ",," + file);
                    }
                }
            });
        }
    }

    /**
     * Grid cell holder that loads its thumbnail in the background, but only when the cell is near
     * the visible range.
     */
    public static class FilesInFolderViewHolder extends RecyclerView.ViewHolder {

        public File file;
        public View itemView;
        public TextView tvFileName;
        public TextView tvFileSize;
        public ImageView imgIcon;
        public FilesInFolderRecyclerAdapter parentAdapter;
        FileIconLoader imageLoaderTask;

        /**
         * Together these keep a cell from starting a second load while one is running or after one
         * has finished.
         */
        boolean isImageLoaded = false;
        boolean isImageLoading = false;
        FilesInFolderRecyclerAdapter.ItemTypeFilesInFolderRecyclerAdapterListener itemTypeFoldersRecyclerAdapterListener;

        public FilesInFolderViewHolder(View itemView, FilesInFolderRecyclerAdapter filesInFolderRecyclerAdapter, FilesInFolderRecyclerAdapter.ItemTypeFilesInFolderRecyclerAdapterListener listener) {
            super(itemView);
            parentAdapter = filesInFolderRecyclerAdapter;
            itemTypeFoldersRecyclerAdapterListener = listener;
            this.itemView = itemView;
            tvFileName = itemView.findViewById(R.id.tvItemTypeFileListItemFileName);
            tvFileSize = itemView.findViewById(R.id.tvItemTypeFileListItemFileSize);
            imgIcon = itemView.findViewById(R.id.imgItemTypeFileListItemIcon);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (file != null) {
                        itemTypeFoldersRecyclerAdapterListener.onItemClicked(file, imgIcon.getDrawable());
                    } else {
                        FbbUtils.log("=========== This should not happen file is null in onClick");
                    }
                }
            });
        }

        /**
         * Acts only when the cell is rebound to a different file: it resets the flags, cancels a
         * running loader, clears the old icon and checks visibility a second later, so cells
         * passed over in a fast scroll never start a load. Rebinding the same file leaves
         * everything as it is.
         */
        public void setFileAndLoadImage(File f) {

            if (file == null || !file.getAbsolutePath().equals(f.getAbsolutePath())) {
                isImageLoading = false;
                isImageLoaded = false;
                if (imageLoaderTask != null && imageLoaderTask.getStatus() == AsyncTask.Status.RUNNING) {
                    imageLoaderTask.cancelAsyncTask(true);
                    imageLoaderTask = null;
                }
                file = f;
                imgIcon.setImageBitmap(null);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadImageIfNecessary();
                    }
                }, 1000);
            }
        }

        public void loadImageIfNecessary() {
            if (!isImageLoaded && !isImageLoading && isVisibleNow()) {
                loadImageThumbnail();
            }
        }

        // Treats items within 10 positions of the visible range as visible
        private boolean isVisibleNow() {
            GridLayoutManager llm = (GridLayoutManager) parentAdapter.parentRecyclerView.getLayoutManager();
            int currentPos = this.getAdapterPosition();
            FbbUtils.log(currentPos + " ,, " + (llm.findFirstVisibleItemPosition() - 10) + " ,, " + (llm.findLastVisibleItemPosition() + 10));
            if (currentPos >= (llm.findFirstVisibleItemPosition() - 10) && currentPos <= (llm.findLastVisibleItemPosition() + 10)) {
                return true;
            }
            return false;
        }

        /**
         * When loading finishes, visibility is checked again; a bitmap for a cell that has
         * scrolled away is dropped and isImageLoaded stays false, so a later loadImageIfNecessary
         * retries. An error clears both flags, which allows another attempt.
         */
        private void loadImageThumbnail() {
            isImageLoading = true;
            isImageLoaded = false;
            imageLoaderTask = new FileIconLoader(parentAdapter.context, file, new FileIconLoader.OnFileIconLoaderListener() {
                @Override
                public void onFileIconLoadingComplete(Bitmap bitmap) {
                    isImageLoading = false;
                    // Only cells still in range are marked loaded and shown with a fade-in.
                    if (isVisibleNow()) {
                        isImageLoaded = true;
                        Animation a = AnimationUtils.loadAnimation(parentAdapter.context, android.R.anim.fade_in);
                        imgIcon.setImageBitmap(bitmap);
                        imgIcon.startAnimation(a);
                    }
                }

                @Override
                public void onFileIconLoadingError() {
                    isImageLoading = false;
                    isImageLoaded = false;
                }
            });
            imageLoaderTask.executeOnPreferredExecutor("SelectImageActivity_IMAGE_CACHE_TAG");
        }
    }
}
