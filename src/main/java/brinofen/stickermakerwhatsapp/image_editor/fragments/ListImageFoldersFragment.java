/*
 * Lists the device's image folders and lets the user open one to pick an image. When the view is
 * created, a background task queries MediaStore for external images (limited by
 * mediaStoreSelection and sorted by bucket display name) and groups the file names by parent
 * directory. On the main thread each group becomes a FolderInfo shown by the recycler adapter.
 * Opening a folder with at least five files shrinks and dims the folder list and animates the
 * folder contents container in; back reverses this. The fragment is the FolderInfoListener of
 * every FolderInfo and passes a chosen file on to the OnImageSelectedListener given to
 * newInstance.
 */
package brinofen.stickermakerwhatsapp.image_editor.fragments;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import brinofen.stickermakerwhatsapp.R;
import brinofen.stickermakerwhatsapp.boilerplate.base.FbbFragment;
import brinofen.stickermakerwhatsapp.boilerplate.utils.AsyncTaskV2;
import brinofen.stickermakerwhatsapp.boilerplate.utils.ExceptionManager;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;
import brinofen.stickermakerwhatsapp.image_editor.FolderInfo;
import brinofen.stickermakerwhatsapp.image_editor.adapters.FoldersRecyclerAdapter;
import brinofen.stickermakerwhatsapp.image_editor.interfaces.OnImageSelectedListener;
import brinofen.stickermakerwhatsapp.image_editor.utils.ImageInfo;
import brinofen.stickermakerwhatsapp.utils.MapEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

public class ListImageFoldersFragment extends FbbFragment implements FolderInfo.FolderInfoListener {


    /////////////////////////Views////////////////////////////////
    private RecyclerView rvFolders;
    private ProgressBar progressBar;
    private LinearLayout llProgressBarContainer;
    private FrameLayout frItemTypeFolderContentsContainer;
    private View vListItemTypeSearchingForFiles;
    private View vmgListItemTypeNoFilesFound;
    private LayoutInflater inflater;

    /////////////////////////Core objects////////////////////////////////
    private LinearLayoutManager llManager;

    /////////////////////////Key Variables////////////////////////////////

    public boolean isLoadingFilesAndFoldersFinished;

    /**
     * Non-null exactly while a folder's contents are shown; handleOnBackPressed uses it to decide
     * whether back closes the folder or leaves the fragment.
     */
    private FolderInfo selectedFolderInfo;
    private boolean isFolderContentContainerVisible;

    /**
     * Milliseconds. The contents container slides in over the full 500; hiding it and the delay
     * before the list returns use half, 250.
     */
    final private int ANIMATION_DURATION = 500;
    private FoldersRecyclerAdapter foldersRecyclerAdapter;
    private ListImageFoldersAsyncTask listItemTypeMainAsyncTask;

    private WindowManager windowManager;

    public ListImageFoldersFragment() {
        // Required empty public constructor
    }


    /**
     * Set only by newInstance, not through the arguments bundle, and cleared in onDetach;
     * itemSelected calls it directly.
     */
    private OnImageSelectedListener mListener;

    /**
     * MediaStore WHERE clause that limits the images, e.g. to some buckets; null lists all.
     */
    private String mediaStoreSelection;

    private Point windowSize;
    /**
     * Created once, on the first startLoadingFiles, and shared with the adapter. The task clears
     * it in onPreExecute and refills it in onPostExecute.
     */
    private ArrayList<FolderInfo> folderInfos;


    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment ListImageFoldersFragment.
     */
    public static ListImageFoldersFragment newInstance(OnImageSelectedListener listener, String mediaStoreSelection) {
        // The arguments bundle stays empty; the listener and the selection go straight into
        // fields.
        ListImageFoldersFragment fragment = new ListImageFoldersFragment();
        Bundle bundledData = new Bundle();

        fragment.setArguments(bundledData);

        fragment.mListener = listener;
        fragment.mediaStoreSelection = mediaStoreSelection;
        return fragment;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {

        // Must run before initialize(), because initializeVariables reads the display size through
        // this manager.
        windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);

        this.inflater = inflater;
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_list_image_folders, container, false);

        return rootView;

    }

    @Override
    protected void initialize() {
        initializeVariables();

    }

    @Override
    protected void initializeVariables() {

        rvFolders = (RecyclerView) rootView.findViewById(R.id.rvItemTypeFolders);

        // The item count changes on every load, but fixed size only tells the RecyclerView that
        // its own bounds do not depend on the adapter contents.
        rvFolders.setHasFixedSize(true);

        llManager = new LinearLayoutManager(getActivity());
        llManager.setOrientation(LinearLayoutManager.VERTICAL);

        rvFolders.setLayoutManager(llManager);

        frItemTypeFolderContentsContainer = (FrameLayout) rootView.findViewById(R.id.frItemTypeFolderContentsContainer);
        progressBar = ((ProgressBar) rootView.findViewById(R.id.pBarListItemType));
        llProgressBarContainer = ((LinearLayout) rootView.findViewById(R.id.llProgressBarContainer));
        vListItemTypeSearchingForFiles = rootView.findViewById(R.id.imgListItemTypeSearchingForFiles);
        vmgListItemTypeNoFilesFound = rootView.findViewById(R.id.imgListItemTypeNoFilesFound);

        windowSize = new Point();
        // Fills the Point with the display width and height in pixels.
        windowManager.getDefaultDisplay().getSize(windowSize);
    }

    //////////////////////// Override Methods////////////////////////
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stays false until onPostExecute of the loading task sets it.
        isLoadingFilesAndFoldersFinished = false;

        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment

        inflateRootView(inflater, container);
        initialize();

        // Runs on every onCreateView and needs the views found in initialize(), so it must come
        // after inflating and initializing.
        startLoadingFiles();

        return rootView;
    }


    @Override
    public void onDetach() {
        super.onDetach();

        mListener = null;
        // Stops a pending or running query so its results are not applied after the fragment
        // leaves its activity.
        cancelAsyncTaskIfRunningOrPending();

    }

    //////////////////////// Custom Methods////////////////////////

    private void startLoadingFiles() {

        // The list and the adapter are built only once per fragment instance, so a later
        // onCreateView reuses them.
        if (folderInfos == null) {

            folderInfos = new ArrayList<>();

            foldersRecyclerAdapter = new FoldersRecyclerAdapter(getActivity(), folderInfos, new FoldersRecyclerAdapter.FoldersRecyclerAdapterListener() {
                @Override
                public void onViewAllClicked(FolderInfo folderInfo) {

                    // Runs before the size check, so the check sees fileNames as this call leaves
                    // it.
                    folderInfo.populateFilesInFolderManuallyIfRequired();

                    // Folders with fewer than five files do not open the contents container from
                    // here.
                    if (folderInfo.fileNames.length >= 5)
                        setSelectedFolderInfo(folderInfo);

                }


            });
        }
        // A view made again for this same fragment shows the same adapter.
        rvFolders.setAdapter(foldersRecyclerAdapter);

        // The old task must be cancelled first, because each task clears and refills the shared
        // folderInfos.
        cancelAsyncTaskIfRunningOrPending();

        listItemTypeMainAsyncTask = new ListImageFoldersAsyncTask(getActivity());
        // Runs on the executor returned by getPreferredExecutor, here SERIAL_EXECUTOR.
        listItemTypeMainAsyncTask.executeOnPreferredExecutor();
    }

    private void setSelectedFolderInfo(FolderInfo folderInfo) {

        // Set before showing, so a back press during the animation already finds a selected
        // folder.
        selectedFolderInfo = folderInfo;
        showFolderContentsContainer(folderInfo);

    }

    private void clearSelectedFolderInfo() {

        // Must run before selectedFolderInfo is nulled, because the hide reads it to find the
        // contents view it hides.
        hideFolderContentsContainer();
        selectedFolderInfo = null;

    }

    private void cancelAsyncTaskIfRunningOrPending() {

        // Only a task that has not finished is cancelled; cancelAsyncTask interrupts it.
        if (listItemTypeMainAsyncTask != null && listItemTypeMainAsyncTask.getStatus() != AsyncTask.Status.FINISHED)
            listItemTypeMainAsyncTask.cancelAsyncTask(true);


    }


    private void hideFolderContentsContainer() {

        isFolderContentContainerVisible = false;

        // Reset the container to fully shown before animating, so an interrupted show does not
        // leave it half-faded. It then fades out, grows to 1.3 and drops 150 px over 250 ms.
        frItemTypeFolderContentsContainer.clearAnimation();
        frItemTypeFolderContentsContainer.setAlpha(1f);
        frItemTypeFolderContentsContainer.setScaleY(1f);
        frItemTypeFolderContentsContainer.setScaleX(1f);
        frItemTypeFolderContentsContainer.setTranslationY(0);
        frItemTypeFolderContentsContainer.animate().setDuration(ANIMATION_DURATION / 2).alpha(0f)
                .scaleX(1.3f).scaleY(1.3f)
                .translationY(150f)
                .setInterpolator(new DecelerateInterpolator());

        // After the container's 250 ms fade, the list grows back from its dimmed state (alpha 0.5,
        // scale 0.8, 150 px up) to normal over 500 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                rvFolders.clearAnimation();
                rvFolders.setAlpha(0.5f);
                rvFolders.setScaleX(0.8f);
                rvFolders.setScaleY(0.8f);
                rvFolders.setTranslationY(-150f);
                rvFolders.animate().setDuration(ANIMATION_DURATION).alpha(1f)
                        .scaleX(1f).scaleY(1f).translationY(0)
                        .setInterpolator(new DecelerateInterpolator());

            }
        }, ANIMATION_DURATION / 2);

        if (selectedFolderInfo != null) {
            // Captured now, because clearSelectedFolderInfo nulls selectedFolderInfo as soon as
            // this method returns.
            final View viewToHide =
                    selectedFolderInfo.getFolderContentsView(inflater, frItemTypeFolderContentsContainer);
            // Gone only after 500 ms, so the view stays in place while the container fades.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    viewToHide.setVisibility(View.GONE);
                }
            }, ANIMATION_DURATION);
        }

    }

    private void showFolderContentsContainer(FolderInfo folderInfo) {

        isFolderContentContainerVisible = true;
        // Mirror of the hide: the list moves 150 px up, shrinks to 0.8 and dims to 0.5 over 250
        // ms.
        rvFolders.clearAnimation();
        rvFolders.setAlpha(1f);
        rvFolders.setTranslationY(0);
        rvFolders.setScaleX(1f);
        rvFolders.setScaleY(1f);
        rvFolders.animate().setDuration(250).alpha(0.5f).scaleY(0.8f)
                .scaleX(0.8f)
                .translationY(-150f)
                .setInterpolator(new DecelerateInterpolator());

        // After the list's 250 ms, the container starts transparent, 1.3 times larger and 150 px
        // lower, then settles to normal over 500 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                frItemTypeFolderContentsContainer.clearAnimation();
                frItemTypeFolderContentsContainer.setAlpha(0f);
                frItemTypeFolderContentsContainer.setScaleX(1.3f);
                frItemTypeFolderContentsContainer.setScaleY(1.3f);
                frItemTypeFolderContentsContainer.setTranslationY(150f);
                frItemTypeFolderContentsContainer.animate().alpha(1)
                        .setDuration(ANIMATION_DURATION).translationY(0)

                        .scaleX(1).scaleY(1)
                        .setInterpolator(new DecelerateInterpolator());


            }
        }, 250);
        folderInfo.getFolderContentsView(inflater, frItemTypeFolderContentsContainer).setVisibility(View.VISIBLE);

        folderInfo.loadFilesGridView(getActivity(), null);

    }

    public void itemSelected(File file, Drawable drawable) {

        // Only the file is forwarded; the drawable is ignored.
        mListener.onImageSelected(file);
    }

    @Override
    public void onBackButtonClicked() {

        clearSelectedFolderInfo();
    }

    @Override
    public void onItemSelected(File file, Drawable drawable) {

        itemSelected(file, drawable);
    }

    /**
     * Returns true when no folder is open, so the caller handles back itself; returns false when
     * this call consumed back by closing the folder.
     */
    public boolean handleOnBackPressed() {

        if (selectedFolderInfo == null) {
            return true;
        } else {
            clearSelectedFolderInfo();

            return false;
        }
    }

    //////////////////////// AsyncTasks ////////////////////////

    public class ListImageFoldersAsyncTask extends AsyncTaskV2<Object, MapEntry<String, String[]>, Map<String, ArrayList<String>>> {
        Context context;

        public ListImageFoldersAsyncTask(Context context) {

            this.context = context;
        }


        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the query. It empties the list so the old folders
            // vanish, shows the searching views, hides the no-files view and pushes the list down
            // 50 dp below the progress area.
            folderInfos.clear();
            foldersRecyclerAdapter.notifyDataSetChanged();
            progressBar.setVisibility(View.VISIBLE);

            llProgressBarContainer.setVisibility(View.VISIBLE);
            vListItemTypeSearchingForFiles.setVisibility(View.VISIBLE);
            vmgListItemTypeNoFilesFound.setVisibility(View.GONE);

            ((FrameLayout.LayoutParams) rvFolders.getLayoutParams()).setMargins(0, FbbUtils.convertDpToPixels(getActivity(), 50f)
                    , 0, 0);

        }


        @Override
        protected Map<String, ArrayList<String>> doInBackground(Object... params) {

            // A task cancelled before it started skips the query.
            if (isCancelled()) {

                return null;
            }

            try {


                // Both steps run on the worker thread: first the cursor is read into ImageInfos,
                // then they are grouped by folder.
                return getImageFolders(getImage(getActivity()));
            } catch (Error throwable) {
                ExceptionManager.processCaughtException(getActivity(), throwable, "Error in loading Files And Folder async task ");
                return new LinkedHashMap<>();
            } catch (Exception ex) {
                ExceptionManager.processCaughtException(getActivity(), ex, "Error in loading Files And Folder async task ");
                return new LinkedHashMap<>();

            }
        }

        @Override
        protected void onPostExecute(Map<String, ArrayList<String>> folders) {
            // Nothing is touched when the activity is gone or finishing, since the code below uses
            // its views and getActivity().
            if (getActivity() == null || getActivity().isFinishing())
                return;
            vListItemTypeSearchingForFiles.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            isLoadingFilesAndFoldersFinished = true;
            llProgressBarContainer.setVisibility(View.GONE);

            ((FrameLayout.LayoutParams) rvFolders.getLayoutParams()).setMargins(0, 0
                    , 0, 0);

            vListItemTypeSearchingForFiles.setVisibility(View.GONE);
            // An empty map shows the no-files view, and the loop below then adds nothing.
            if (folders == null || folders.size() == 0) {

                vmgListItemTypeNoFilesFound.setVisibility(View.VISIBLE);
            }

            if (!this.isCancelled()) {

                // The LinkedHashMap keeps first-seen order, which follows the cursor's sort by
                // bucket display name.
                Set<String> folderNames = folders.keySet();
                for (String folderName : folderNames) {

                    ArrayList<String> names = folders.get(folderName);
                    String[] fileNames = new String[names.size()];
                    names.toArray(fileNames);

                    // Every FolderInfo gets this fragment as its listener, so selections and back
                    // clicks come back here.
                    folderInfos.
                            add(new FolderInfo(getActivity(), folderName, fileNames, null, ListImageFoldersFragment.this, null));
                }
                foldersRecyclerAdapter.notifyDataSetChanged();
            }

        }

        @Override
        protected Executor getPreferredExecutor() {
            // A serial executor runs one task at a time, so a new load queues behind any earlier
            // task that is still running.
            return SERIAL_EXECUTOR;
        }

        @Override
        protected void onProgressUpdate(MapEntry<String, String[]>... values) {

        }

        @Override
        public void cancelAsyncTask(boolean mayInterruptIfRunning) {
            cancel(mayInterruptIfRunning);
        }

        /**
         * Groups file names under their File.getParent() path in first-seen order. For example,
         * x.jpg and then y.jpg in /sdcard/Pictures give one entry, /sdcard/Pictures → [x.jpg,
         * y.jpg]. A path without a parent gives a null key, which the LinkedHashMap accepts.
         */
        public Map<String, ArrayList<String>> getImageFolders(ArrayList<ImageInfo> imageInfos) {

            Map<String, ArrayList<String>> folderMap = new LinkedHashMap<>();

            for (ImageInfo imageInfo :
                    imageInfos) {

                File file = imageInfo.getFile();
                ArrayList<String> names = null;
                String parent = file.getParent();

                if (folderMap.containsKey(parent)) {
                    names = folderMap.get(parent);
                } else {
                    names = new ArrayList<>();
                    folderMap.put(parent, names);
                }

                names.add(file.getName());

            }

            return folderMap;
        }

        /**
         * Reads the DATA path and the DATE_ADDED value of every matching row. A null
         * mediaStoreSelection matches all external images.
         */
        public ArrayList<ImageInfo> getImage(Context context) {

            Cursor c = context.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,

                    new String[]{MediaStore.Images.Media._ID, MediaStore.Images.ImageColumns.BUCKET_ID, MediaStore.Images.Media.DATA,
                            MediaStore.Images.Media.DATE_ADDED}, mediaStoreSelection, null,
                    MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + " asc");

            // Capacity is sized to the row count, since every row is added.
            ArrayList<ImageInfo> result = new ArrayList<>(c.getCount());

            int dataColumn = c
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

            // Looked up only so that the call throws IllegalArgumentException if the column is
            // missing; the index is not used.
            c.getColumnIndexOrThrow(MediaStore.Images.Media._ID);

            int dateAddedColumn = c
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED);

            // An empty cursor fails moveToFirst and leaves the list empty.
            if (c.moveToFirst()) {

                do {
                    ImageInfo imageInfo = new ImageInfo(c.getString(dataColumn), c.getString(dateAddedColumn));

                    result.add(imageInfo
                    );

                }
                while (c.moveToNext());


            }
            // Closed after the loop, once every row has been copied into ImageInfo objects.
            c.close();

            return result;

        }


    }

}
