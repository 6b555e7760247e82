/*
 * Shows a dialog for picking a watermark image from two grids. One is a row of up to five recently
 * used items, rebuilt from a JSON array of ids in shared preferences; the other is the full list
 * held by the watermarks manager. Setup in initialize runs in a fixed order: the manager is
 * fetched first, both grids are built from it, and only then is a server refresh started, whose
 * callback writes into the main grid's list, adapter and thumbnail handler. Thumbnails in the
 * recently used row load as cells are drawn; in the main grid they load only for visible cells
 * once scrolling has paused for 300 ms. Picking an item whose image file exists reports it to the
 * listener and closes the dialog.
 */
package brinofen.stickermakerwhatsapp.image_editor.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import brinofen.stickermakerwhatsapp.R;
import brinofen.stickermakerwhatsapp.boilerplate.base.FbbDialogFragment;
import brinofen.stickermakerwhatsapp.boilerplate.media.FileIconLoader;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;
import brinofen.stickermakerwhatsapp.image_editor.controllers.WatermarksManager;
import brinofen.stickermakerwhatsapp.image_editor.models.WatermarkItem;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class SelectDefaultWatermarkImageFragment extends FbbDialogFragment {

    WatermarksManager watermarksManager;

    /**
     * Both grids use the adapter class below; only the recently used adapter loads thumbnails from
     * getView.
     */
    WatermarkItemsAdapter recentlyUsedWatermarkImagesAdapter, watermarkItemsAdapter;
    GridView gvRecentlyUsedWatermarkItems, gvWatermarkItems;
    /**
     * Backing list of watermarkItemsAdapter; a refresh clears and refills it in place, so the
     * adapter keeps pointing at the same list.
     */
    ArrayList<WatermarkItem> defaultWatermarkItems;

    SelectDefaultWatermarkImageFragmentListener parentListener;

    /**
     * The listener is kept in a field, not in the arguments bundle, and is called when an item is
     * picked.
     */
    public static SelectDefaultWatermarkImageFragment newInstance(SelectDefaultWatermarkImageFragmentListener parentListener) {
        SelectDefaultWatermarkImageFragment selectWatermarkImageFragment = new SelectDefaultWatermarkImageFragment();
        selectWatermarkImageFragment.parentListener = parentListener;

        return selectWatermarkImageFragment;
    }

    public interface SelectDefaultWatermarkImageFragmentListener {
        void onDefaultWatermarkImageSelected(WatermarkItem selectedWatermarkItem);
        void onDefaultWatermarkImageCancelled();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflateRootView(inflater, container);
        initialize();
        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_select_default_watermark_image, container, false);
        return rootView;
    }

    @Override
    protected void initialize() {
        // The order matters: each later step reads fields set by an earlier one, and the server
        // callback uses the main grid's list, adapter and handler built in the step before it.
        initializeVariables();
        initializeRecentlyUsedWatermarkImagesGridView();
        initializeAllWatermarkImagesGridView();
        loadWatermarkItemsFromServerAndShow();
    }

    @Override
    protected void initializeVariables() {
        watermarksManager = WatermarksManager.getInstance(getActivity());
        pbLoading = (ProgressBar) rootView.findViewById(R.id.pbLoading);
    }

    ProgressBar pbLoading;

    protected void loadWatermarkItemsFromServerAndShow() {
        pbLoading.setVisibility(View.VISIBLE);
        // Item count before the refresh; the callback compares against it to decide whether to
        // rebuild the grid.
        final int oldSize = watermarksManager.getWatermarkItems(true).size();
        watermarksManager.getLatestWatermarkItemsFromServerIfRequired(false, new WatermarksManager.GetAllWatermarkItemsListener() {
            @Override
            public void onGetAllWatermarkItemsSuccessful(ArrayList<WatermarkItem> watermarkItems) {
                pbLoading.setVisibility(View.GONE);
                log("onGetAllWatermarkItemsSuccessful (" + oldSize + ") : " + watermarkItems + " : " + watermarkItems.size());
                // Only a change in count rebuilds the list: 12 items before and 15 after refills
                // the grid, while 12 and 12 leaves it as it is.
                if (watermarksManager.getWatermarkItems(true).size() != oldSize) {
                    defaultWatermarkItems.clear();
                    defaultWatermarkItems.addAll(watermarksManager.getWatermarkItems(true));
                    watermarkItemsAdapter.notifyDataSetChanged();
                    // Restarting the delayed runnable loads thumbnails for the cells now visible,
                    // because the main adapter does not load them in getView.
                    loadThumbnailHandler.removeCallbacks(loadThumbnailRunnable);
                    loadThumbnailHandler.postDelayed(loadThumbnailRunnable, 300);
                }
            }

            @Override
            public void onGetAllWatermarkItemsError(String errorMessage) {
                log("onGetAllWatermarkItemsError : " + errorMessage);
                pbLoading.setVisibility(View.GONE);
            }
        });


    }

    /**
     * Shared preferences key under which the recently used ids are stored as a JSON array string;
     * ids saved under any other key are not read.
     */
    String RECENTLY_USED_WATERMARK_ITEMS = "RECENTLY_USED_WATERMARK_ITEMS_JSON_3";

    private void initializeRecentlyUsedWatermarkImagesGridView() {
        gvRecentlyUsedWatermarkItems = (GridView) rootView.findViewById(R.id.gvRecentlyUsedWatermarkItems);
        ArrayList<WatermarkItem> recentlyUsedWatermarkItems = getRecentlyUsedWatermarkItems();
        // With no recent items the whole section is hidden, though the empty grid is still set up
        // below.
        if (recentlyUsedWatermarkItems.size() == 0) {
            rootView.findViewById(R.id.llRecentlyUsedWatermarkImages).setVisibility(View.GONE);
        }
        recentlyUsedWatermarkImagesAdapter = new WatermarkItemsAdapter(getActivity(), recentlyUsedWatermarkItems, true);
        gvRecentlyUsedWatermarkItems.setAdapter(recentlyUsedWatermarkImagesAdapter);
        gvRecentlyUsedWatermarkItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                WatermarkItem selectedWatermarkItem = recentlyUsedWatermarkImagesAdapter.getItem(position);

                // Items whose image file is missing are ignored and the dialog stays open. Picks
                // made in this row are not written to the recent list again.
                if (selectedWatermarkItem.getOriginalImageFile().exists()) {
                    parentListener.onDefaultWatermarkImageSelected(selectedWatermarkItem);
                    dismiss();
                }
            }
        });
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) gvRecentlyUsedWatermarkItems.getLayoutParams();
        // Lays the grid out as one horizontal row: the width is 90 dp per item and the column
        // count equals the item count, so 3 items give a 270 dp row of 3 columns.
        layoutParams.width = (int) FbbUtils.convertDpToPixels(getActivity(), 90) * recentlyUsedWatermarkImagesAdapter.getCount();
        gvRecentlyUsedWatermarkItems.setLayoutParams(layoutParams);
        gvRecentlyUsedWatermarkItems.setColumnWidth((int) FbbUtils.convertDpToPixels(getActivity(), 90));
        gvRecentlyUsedWatermarkItems.setNumColumns(recentlyUsedWatermarkImagesAdapter.getCount());
    }

    /**
     * Returns at most five items. A missing or empty preference gives an empty list, and JSON that
     * fails to parse is logged and also gives an empty list.
     */
    public ArrayList<WatermarkItem> getRecentlyUsedWatermarkItems() {
        ArrayList<WatermarkItem> recentlyUsedWatermarkItems = new ArrayList<>();
        String savedJsonArrayString = FbbUtils.getStringFromSharedPreferences(getActivity(), RECENTLY_USED_WATERMARK_ITEMS, null);
        if (!TextUtils.isEmpty(savedJsonArrayString)) {
            try {
                JSONArray recentlyUsedWatermarkItemsJsonArray = new JSONArray(savedJsonArrayString);
                try {
                    int totalArrayLength = recentlyUsedWatermarkItemsJsonArray.length();

                    // The cap counts saved entries, not kept items. If one of the first five ids
                    // is missing from the cache the result has four items, even when a sixth id
                    // exists.
                    if (totalArrayLength > 5)
                        totalArrayLength = 5;

                    for (int i = 0; i < totalArrayLength; i++) {
                        // A non-numeric entry throws here, which ends the loop but keeps the items
                        // already added.
                        Long jsonObjectId = recentlyUsedWatermarkItemsJsonArray.getLong(i);
                        WatermarkItem cachedWatermarkItem = watermarksManager.getWatermarkFromCache(jsonObjectId);
                        if (cachedWatermarkItem != null && cachedWatermarkItem.isShownInDefaultWatermarkList())
                            recentlyUsedWatermarkItems.add(cachedWatermarkItem);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return recentlyUsedWatermarkItems;
    }

    /**
     * Puts the item's id in front of the ids of the items now in the recent grid and saves the
     * result. An item already in that list, by equals, stays where it is and is not moved to the
     * front.
     */
    public void addRecentlyUsedWatermarkImage(WatermarkItem watermarkItem) {
        ArrayList<WatermarkItem> existingRecentlyUsedList = recentlyUsedWatermarkImagesAdapter.getAllItems();

        if (existingRecentlyUsedList != null) {
            for (int i = 0; i < existingRecentlyUsedList.size(); i++) {
                if (existingRecentlyUsedList.get(i).equals(watermarkItem)) {
                    return;
                }
            }
        }

        log("adding RecentlyUsedWatermarkImage To Shared Prefs : " + watermarkItem);
        JSONArray recentlyUsedWatermarkItemsJsonArray = new JSONArray();
        try {
            // The new id goes first, followed by the existing ids in order: existing A,B,C,D,E
            // plus F saves F,A,B,C,D,E, and the five-entry cap on reading then drops E.
            recentlyUsedWatermarkItemsJsonArray.put(0, watermarkItem.getId());
            int i = 0;
            for (WatermarkItem existingWatermarkItem : existingRecentlyUsedList) {
                i++;
                recentlyUsedWatermarkItemsJsonArray.put(i, existingWatermarkItem.getId());
            }

            // Only the preferences change; the grid on screen is not updated, so the new order
            // shows the next time the list is read.
            FbbUtils.saveToSharedPreferences(getActivity(), RECENTLY_USED_WATERMARK_ITEMS, recentlyUsedWatermarkItemsJsonArray.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps one view per item name instead of reusing convertView, so each loaded thumbnail stays
     * in its own view; items with the same name share one view.
     */
    static class WatermarkItemsAdapter extends ArrayAdapter<WatermarkItem> {

        ArrayList<WatermarkItem> watermarkItems;
        Context context;
        LayoutInflater layoutInflater;
        /**
         * True once a thumbnail load has been started for a name; set back to false on error so
         * that the next call retries.
         */
        HashMap<String, Boolean> isThumbnailLoadedMap = new HashMap<>();
        HashMap<String, View> viewsCache = new HashMap<>();
        boolean autoloadThumbnails;

        public WatermarkItemsAdapter(Context context, ArrayList<WatermarkItem> watermarkItems, boolean autoloadThumbnails) {
            super(context, 0, watermarkItems);
            this.context = context;
            this.watermarkItems = watermarkItems;
            this.autoloadThumbnails = autoloadThumbnails;
            layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return watermarkItems.size();
        }

        public ArrayList<WatermarkItem> getAllItems() {
            return watermarkItems;
        }

        @Override
        public WatermarkItem getItem(int position) {
            return watermarkItems.get(position);
        }

        @Override
        public long getItemId(int i) {
            // Ids are not used by this fragment, because clicks are resolved by position.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parentViewGroup) {
            final WatermarkItem watermarkItem = getItem(position);
            View viewToReturn;
            // A cached view is returned as it is, with any thumbnail already set on it.
            if (viewsCache.containsKey(watermarkItem.getName())) {
                viewToReturn = viewsCache.get(watermarkItem.getName());
            } else {
                viewToReturn = layoutInflater.inflate(R.layout.item_fl_select_watermark_image, parentViewGroup, false);
                viewsCache.put(watermarkItem.getName(), viewToReturn);
            }
            if (autoloadThumbnails)
                loadThumbnailForItem(position);
            return viewToReturn;
        }

        public void loadThumbnailForItem(int position) {
            final WatermarkItem watermarkItem = getItem(position);
            // Loads at most once per name, and only after getView has built that item's view,
            // because the bitmap is set into the cached view.
            if (!isThumbnailLoadedMap.containsKey(watermarkItem.getName()) || !isThumbnailLoadedMap.get(watermarkItem.getName())) {
                if (viewsCache.containsKey(watermarkItem.getName())) {
                    // Marked before the async call so that repeated calls during scrolling do not
                    // start duplicate loads.
                    isThumbnailLoadedMap.put(watermarkItem.getName(), true);
                    watermarkItem.getOriginalImageAsync(context, new FileIconLoader.OnFileIconLoaderListener() {
                        @Override
                        public void onFileIconLoadingComplete(Bitmap imageBitmap) {
                            ImageView defaultWatermarkItemImageView = (ImageView) viewsCache.get(watermarkItem.getName()).findViewById(R.id.imageView);
                            defaultWatermarkItemImageView.setImageBitmap(imageBitmap);
                        }

                        @Override
                        public void onFileIconLoadingError() {
                            isThumbnailLoadedMap.put(watermarkItem.getName(), false);
                        }
                    });
                }
            }
        }
    }

    /**
     * Delays thumbnail loads for the main grid: every scroll event or refresh cancels the pending
     * run and schedules a new one.
     */
    Handler loadThumbnailHandler;
    Runnable loadThumbnailRunnable;

    private void initializeAllWatermarkImagesGridView() {
        gvWatermarkItems = (GridView) rootView.findViewById(R.id.gvWatermarkItems);

        defaultWatermarkItems = new ArrayList<>();
        defaultWatermarkItems.addAll(watermarksManager.getWatermarkItems(true));

        watermarkItemsAdapter = new WatermarkItemsAdapter(getActivity(), defaultWatermarkItems, false);
        gvWatermarkItems.setAdapter(watermarkItemsAdapter);
        gvWatermarkItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                WatermarkItem selectedWatermarkItem = watermarkItemsAdapter.getItem(position);
                // Only picks from this grid are recorded in the recent list.
                if (selectedWatermarkItem.getOriginalImageFile().exists()) {
                    addRecentlyUsedWatermarkImage(selectedWatermarkItem);
                    parentListener.onDefaultWatermarkImageSelected(selectedWatermarkItem);
                    dismiss();
                }
            }
        });

        // Created on the thread running onCreateView, so the runnable and the delayed onScroll
        // call both run on that thread.
        loadThumbnailHandler = new Handler();
        loadThumbnailRunnable = new Runnable() {
            @Override
            public void run() {
                int firstVisiblePosition = gvWatermarkItems.getFirstVisiblePosition();
                // Clamps the range to valid adapter positions; if the last position ends up before
                // the first, the loop does nothing.
                if (firstVisiblePosition == GridView.INVALID_POSITION) {
                    firstVisiblePosition = 0;
                }
                int lastVisiblePosition = gvWatermarkItems.getLastVisiblePosition();
                // With 10 items and a last visible position of 12, loading stops at position 9.
                if (lastVisiblePosition >= watermarkItemsAdapter.getCount()) {
                    lastVisiblePosition = watermarkItemsAdapter.getCount() - 1;
                }

                for (int i = firstVisiblePosition; i <= lastVisiblePosition; i++) {
                    watermarkItemsAdapter.loadThumbnailForItem(i);
                }
            }
        };
        AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Each scroll callback pushes the load back, so thumbnails load 300 ms after
                // scrolling settles.
                loadThumbnailHandler.removeCallbacks(loadThumbnailRunnable);
                loadThumbnailHandler.postDelayed(loadThumbnailRunnable, 300);
            }
        };
        gvWatermarkItems.setOnScrollListener(onScrollListener);
        final AbsListView.OnScrollListener finalOnScrollListener = onScrollListener;
        // A synthetic scroll event after 500 ms loads the first visible thumbnails, because the
        // user may never scroll the grid.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finalOnScrollListener.onScroll(gvWatermarkItems, 0, 0, 0);
            }
        }, 500);
    }
}
