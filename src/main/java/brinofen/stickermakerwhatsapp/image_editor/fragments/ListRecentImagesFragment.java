/*
 * Shows the most recent images, at most 300, in a three-column grid with full-width section
 * headers. A background task reads MediaStore images newest first and groups them under the
 * dd-MM-yyyy string of each image's dateAdded, keeping first-seen order. The result is a flat list
 * with each SectionHeader followed by its ImageInfos. On the main thread this list is appended to
 * the one backing the adapter and the span lookup. Tapping an image passes its file to the
 * OnImageSelectedListener given to newInstance; the task is cancelled on detach.
 */
package brinofen.stickermakerwhatsapp.image_editor.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import brinofen.stickermakerwhatsapp.R;
import brinofen.stickermakerwhatsapp.boilerplate.base.FbbFragment;
import brinofen.stickermakerwhatsapp.boilerplate.utils.AsyncTaskV2;
import brinofen.stickermakerwhatsapp.boilerplate.utils.ExceptionManager;
import brinofen.stickermakerwhatsapp.image_editor.adapters.ImageInfosRecyclerAdapter;
import brinofen.stickermakerwhatsapp.image_editor.interfaces.OnImageSelectedListener;
import brinofen.stickermakerwhatsapp.image_editor.utils.ImageInfo;
import brinofen.stickermakerwhatsapp.image_editor.utils.SectionHeader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

public class ListRecentImagesFragment extends FbbFragment {


    /////////////////////////Views////////////////////////////////
    RecyclerView rvImageInfos;

    /////////////////////////Key Variables////////////////////////////////

    public static final int MAX_NO_OF_ITEMS_IN_RECENTS = 300;

    ImageInfosRecyclerAdapter imageInfosRecyclerAdapter;
    /**
     * Mixed list of SectionHeader and ImageInfo entries, shared by the adapter and the span
     * lookup. It is created in initializeRecyclerViews, before the task's onPreExecute clears it.
     */
    ArrayList<Object> imageInfosWithSectionHeaders;

    LoadImagesAsyncTask loadImagesAsyncTask;
    GridLayoutManager gridLayoutManager;


    public ListRecentImagesFragment() {
        // Required empty public constructor
    }


    /**
     * Set only by newInstance and cleared in onDetach; itemSelected calls it directly.
     */
    private OnImageSelectedListener mListener;

    /**
     * MediaStore WHERE clause that limits the images, e.g. to some buckets; null lists all.
     */
    private String mediaStoreSelection;


    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment ListRecentImagesFragment.
     */
    public static ListRecentImagesFragment newInstance(int itemType, OnImageSelectedListener listener, String mediaStoreSelection) {
        // The bundle stays empty; the listener and the selection are kept in fields, and itemType
        // is not stored.
        ListRecentImagesFragment fragment = new ListRecentImagesFragment();
        Bundle bundledData = new Bundle();

        fragment.setArguments(bundledData);

        fragment.mListener = listener;
        fragment.mediaStoreSelection = mediaStoreSelection;

        return fragment;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_list_recent_images, container, false);

        return rootView;
    }

    @Override
    protected void initialize() {

        // Order matters: the views are found, then the recycler setup creates the list and the
        // adapter, and only then does loading start, because the task clears and fills that list.
        initializeVariables();
        initializeButtons();
        initializeRecyclerViews();

        startLoadingImages();
    }

    @Override
    protected void initializeVariables() {
        rvImageInfos = (RecyclerView) rootView.findViewById(R.id.rvImageInfos);

    }

    //////////////////////// Override Methods////////////////////////
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getArguments();


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment

        inflateRootView(inflater, container);
        initialize();

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mListener = null;

        // Cancels the load and drops the reference, so the finished task does not fill the grid
        // after detach.
        if (loadImagesAsyncTask != null) {
            loadImagesAsyncTask.cancelAsyncTask(true);
            loadImagesAsyncTask = null;
        }

    }

    //////////////////////// Custom Methods////////////////////////


    @Override
    protected void initializeRecyclerViews() {

        super.initializeRecyclerViews();

        rvImageInfos.setHasFixedSize(true);

        // Headers take all 3 spans and images take 1. For example, a header followed by 4 images
        // gives a header row, a row of 3 and a row of 1.
        final int spanCount = 3;
        gridLayoutManager = new GridLayoutManager(getActivity(), spanCount);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

            @Override
            public int getSpanSize(int position) {
                // Reads the same list the adapter shows, so a position always maps to the entry
                // being laid out.
                return imageInfosWithSectionHeaders.get(position) instanceof SectionHeader ? spanCount : 1;
            }
        });
        rvImageInfos.setLayoutManager(gridLayoutManager);
        imageInfosWithSectionHeaders = new ArrayList<>();

        imageInfosRecyclerAdapter =
                new ImageInfosRecyclerAdapter(getActivity(), imageInfosWithSectionHeaders, rvImageInfos, 50, new ImageInfosRecyclerAdapter.ImageInfosRecyclerAdapterListener() {
                    @Override
                    public void onImageInfoSelected(ImageInfo imageInfo) {
                        itemSelected(imageInfo);
                    }
                });

        rvImageInfos.setAdapter(imageInfosRecyclerAdapter);
        log("rvImageInfos.setAdapter");
    }


    private void startLoadingImages() {

        // Each initialize starts a fresh task on the parallel executor.
        loadImagesAsyncTask = new LoadImagesAsyncTask();
        loadImagesAsyncTask.executeOnPreferredExecutor();

    }

    /**
     * Rows are sorted by DATE_ADDED descending, so the first maxNoOfItems images read are the
     * newest. Any exception from the query or the cursor is reported, and whatever was collected
     * so far is returned.
     */
    public static ArrayList<ImageInfo> getImages(Context context, int maxNoOfItems, String mediaStoreSelection) {

        /*** get Images ***/

        ArrayList<ImageInfo> result = new ArrayList<>();

        try {

            Cursor c = context.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,

                    new String[]{MediaStore.Images.Media._ID, MediaStore.Images.ImageColumns.BUCKET_ID, MediaStore.Images.Media.DATA,
                            MediaStore.Images.Media.DATE_ADDED}, mediaStoreSelection, null,
                    MediaStore.Images.Media.DATE_ADDED + " desc");

            int dataColumn = c
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

            c.getColumnIndexOrThrow(MediaStore.Images.Media._ID);

            int dateAddedColumn = c
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED);

            if (c.moveToFirst()) {

                do {
                    try {
                        // A row whose ImageInfo cannot be built is skipped and does not count
                        // toward the limit.
                        ImageInfo imageInfo = new ImageInfo(c.getString(dataColumn), c.getString(dateAddedColumn));

                        result.add(imageInfo
                        );
                    } catch (Exception ex) {

                    }

                }
                while (result.size() < maxNoOfItems && c.moveToNext());


            }
            c.close();

        } catch (Exception ex) {
            // Reported without rethrowing, so callers get an empty or partial list instead of an
            // exception.
            ExceptionManager.processCaughtException(context, ex, "Error in Recent getImages  ");

        }

        return result;

    }

    public void itemSelected(ImageInfo imageInfo) {

        // Only the file is passed on.
        mListener.onImageSelected(imageInfo.getFile());
    }

    class LoadImagesAsyncTask extends AsyncTaskV2<Object, Integer, ArrayList<Object>> {


        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the query, so a reload starts from an empty grid
            // list.
            imageInfosWithSectionHeaders.clear();
        }

        @Override
        protected Executor getPreferredExecutor() {
            // Unlike the folder list's serial task, this one runs on a parallel executor.
            return EXECUTORS.PARALLEL;
        }


        @Override
        public void cancelAsyncTask(boolean mayInterruptIfRunning) {
            // Always cancels with interruption, whatever argument is passed.
            cancel(true);

        }

        @Override
        protected ArrayList<Object> doInBackground(Object... params) {
            // Returned even after an error, so onPostExecute receives a possibly empty list, never
            // null.
            ArrayList<Object> groupedImageInfos = new ArrayList<>();

            try {
                final ArrayList<ImageInfo> images = getImages(getActivity(), MAX_NO_OF_ITEMS_IN_RECENTS, mediaStoreSelection);

                Map<String, ArrayList<ImageInfo>> monthlyImageInfos =
                        new LinkedHashMap<>();

                // A day-month-year pattern in the default locale; parsing a key back gives local
                // midnight of that day.
                SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
                for (ImageInfo imageInfo : images) {

                    String formattedDate = formatter.format(new Date(imageInfo.dateAdded));
                    // Images arrive newest first and the LinkedHashMap keeps first-seen order, so
                    // the groups come out newest first too.
                    if (!monthlyImageInfos.containsKey(formattedDate)) {
                        monthlyImageInfos.put(formattedDate, new ArrayList<ImageInfo>());
                    }
                    monthlyImageInfos.get(formattedDate).add(imageInfo);
                }

                Set<String> monthsYears = monthlyImageInfos.keySet();


                for (String monthName :
                        monthsYears) {
                    try {


                        ArrayList<ImageInfo> monthlyImages = monthlyImageInfos.get(monthName);
                        // A key that fails to parse skips its whole group, header and images
                        // alike.
                        Date date = formatter.parse(monthName);
                        SectionHeader sectionHeader = new SectionHeader(date, monthlyImages.size());
                        groupedImageInfos.add(sectionHeader);

                        for (int j = 0, monthlyImagesSize = monthlyImages.size(); j < monthlyImagesSize; j++) {
                            final ImageInfo imageInfo = monthlyImages.get(j);
                            // Each image keeps a link to its own header.
                            imageInfo.sectionHeader = sectionHeader;
                            groupedImageInfos.add(imageInfo);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Error throwable) {
                ExceptionManager.processCaughtException(getActivity(), throwable, "Error in loading Files And Folder async task ");

            } catch (Exception ex) {
                ExceptionManager.processCaughtException(getActivity(), ex, "Error in loading Files And Folder async task ");
            }
            return groupedImageInfos;
        }

        @Override
        protected void onPostExecute(ArrayList<Object> groupedImageInfos) {

            // A cancelled or empty result leaves the grid empty.
            if (isCancelled() || groupedImageInfos == null || groupedImageInfos.size() == 0)
                return;

            // Appended, not replaced, because onPreExecute already cleared the list for this load.
            imageInfosWithSectionHeaders.addAll(groupedImageInfos);
            imageInfosRecyclerAdapter.notifyDataSetChanged();
        }
    }

}
