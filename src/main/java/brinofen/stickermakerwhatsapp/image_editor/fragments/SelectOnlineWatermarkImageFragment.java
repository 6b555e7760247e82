/*
 * Shows online watermark images in two grids, a single-row strip of recently used items and a grid
 * of every item the WatermarksManager holds, and reports the chosen image's file path to the
 * listener passed to newInstance. On creation the views are bound, both grids are filled from the
 * manager's current cache, and a server refresh is started, with the refresh button able to force
 * another. The full grid loads thumbnails lazily: scrolling reposts a debounced task that loads
 * only the visible positions. Recently used items are kept in shared preferences as a JSON array
 * of ids, newest first.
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
import brinofen.stickermakerwhatsapp.boilerplate.base.FbbFragment;
import brinofen.stickermakerwhatsapp.boilerplate.media.FileIconLoader;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;
import brinofen.stickermakerwhatsapp.image_editor.controllers.WatermarksManager;
import brinofen.stickermakerwhatsapp.image_editor.models.WatermarkItem;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class SelectOnlineWatermarkImageFragment extends FbbFragment {

    /**
     * Shared-preferences key under which the JSON array of recently used watermark ids is stored.
     */
    String RECENTLY_USED_ONLINE_WATERMARK_IMAGES = "RECENTLY_USED_ONLINE_WATERMARK_IMAGES";

    private static final long MAX_WATERMARK_PNG_IMAGE_SIZE_IN_BYTES = 100 * 1024; // 100 KB

    WatermarksManager watermarksManager;

    /**
     * Backing list of watermarkItemsAdapter; it is cleared and refilled in place so the adapter
     * keeps seeing the same list object.
     */
    ArrayList<WatermarkItem> defaultWatermarkItems;
    WatermarkItemsAdapter watermarkItemsAdapter;

    WatermarkItemsAdapter recentlyUsedWatermarkImagesAdapter;
    GridView gvWatermarkItems, gvRecentlyUsedWatermarkItems;

    /**
     * Handler and runnable pair used to debounce thumbnail loading; every scroll event removes the
     * pending runnable before posting it again.
     */
    Handler loadThumbnailHandler;
    Runnable loadThumbnailRunnable;

    ProgressBar pbLoading;
    View imgRefreshButton;

    /**
     * Receives the absolute file path of the chosen image; set only through newInstance.
     */
    SelectOnlineWatermarkImageFragmentListener parentListener;


    public static SelectOnlineWatermarkImageFragment newInstance(SelectOnlineWatermarkImageFragmentListener listener) {
        SelectOnlineWatermarkImageFragment f = new SelectOnlineWatermarkImageFragment();
        f.parentListener = listener;
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        inflateRootView(inflater, container);
        initialize();

        return rootView;
    }

    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_select_default_watermark_image, container, false);
        return rootView;
    }

    protected void initialize() {
        initializeVariables();
        initializeRecentlyUsedWatermarkImagesGridView();
        initializeAllWatermarkImagesGridView();
        loadWatermarkItemsFromServerAndShow(false);
    }

    protected void initializeVariables() {
        watermarksManager = WatermarksManager.getInstance(getActivity());

        pbLoading = (ProgressBar) rootView.findViewById(R.id.pbLoading);
        pbLoading.setVisibility(View.GONE);

        imgRefreshButton = rootView.findViewById(R.id.imgRefreshButton);
        imgRefreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadWatermarkItemsFromServerAndShow(true);
            }
        });
        imgRefreshButton.setVisibility(View.VISIBLE);
    }


    /**
     * forceLoad is passed through to the manager; false on first load and true from the refresh
     * button. The progress bar and refresh button swap visibility while the request runs and swap
     * back on both success and error.
     */
    protected void loadWatermarkItemsFromServerAndShow(boolean forceLoad) {
        pbLoading.setVisibility(View.VISIBLE);
        imgRefreshButton.setVisibility(View.GONE);
        // The cached count is taken before the request so the callback can tell whether the cache
        // changed.
        final int oldSize = watermarksManager.getWatermarkItems(false).size();

        watermarksManager.getLatestWatermarkItemsFromServerIfRequired(forceLoad, new WatermarksManager.GetAllWatermarkItemsListener() {
            @Override
            public void onGetAllWatermarkItemsSuccessful(ArrayList<WatermarkItem> watermarkItems) {
                pbLoading.setVisibility(View.GONE);
                imgRefreshButton.setVisibility(View.VISIBLE);
                log("onGetAllWatermarkItemsSuccessful (" + oldSize + ") : " + watermarkItems + " : " + watermarkItems.size());
                // The grid is rebuilt only when the cached count differs from oldSize, and
                // thumbnail loading is then rescheduled for the new visible rows.
                if (watermarksManager.getWatermarkItems(false).size() != oldSize) {
                    defaultWatermarkItems.clear();
                    defaultWatermarkItems.addAll(watermarksManager.getWatermarkItems(false));
                    watermarkItemsAdapter.notifyDataSetChanged();
                    loadThumbnailHandler.removeCallbacks(loadThumbnailRunnable);
                    loadThumbnailHandler.postDelayed(loadThumbnailRunnable, 300);
                }
            }

            @Override
            public void onGetAllWatermarkItemsError(String errorMessage) {
                log("onGetAllWatermarkItemsError : " + errorMessage);
                pbLoading.setVisibility(View.GONE);
                imgRefreshButton.setVisibility(View.VISIBLE);
            }
        });
    }


    /**
     * Builds the recently used strip; its section is hidden when no stored ids resolve to cached
     * items.
     */
    private void initializeRecentlyUsedWatermarkImagesGridView() {
        gvRecentlyUsedWatermarkItems = (GridView) rootView.findViewById(R.id.gvRecentlyUsedWatermarkItems);

        ArrayList<WatermarkItem> watermarkItems = getRecentlyUsedWatermarkItems();
        if (watermarkItems.size() == 0) {
            rootView.findViewById(R.id.llRecentlyUsedWatermarkImages).setVisibility(View.GONE);
        }
        log("recent watermarkItems Count : " + watermarkItems.size());
        recentlyUsedWatermarkImagesAdapter = new WatermarkItemsAdapter(getActivity(), watermarkItems, true);
        gvRecentlyUsedWatermarkItems.setAdapter(recentlyUsedWatermarkImagesAdapter);
        gvRecentlyUsedWatermarkItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Selecting a recent item only reports its path when the image file is on disk;
                // unlike the full grid, it does not reorder the stored recent list.
                WatermarkItem watermarkItem = recentlyUsedWatermarkImagesAdapter.getItem(position);
                if (watermarkItem.getOriginalImageFile().exists()) {
                    parentListener.onOnlineWatermarkImageSelected(watermarkItem.getOriginalImageFile().getAbsolutePath());
                }
            }
        });
        // Set column widths and no. of columns for recent watermarks grid
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) gvRecentlyUsedWatermarkItems.getLayoutParams();
        // Width and column count both follow the item count, so all items sit in one row: with 3
        // items the grid is 3 × 90 dp = 270 dp wide with 3 columns of 90 dp.
        layoutParams.width = recentlyUsedWatermarkImagesAdapter.getCount() * FbbUtils.convertDpToPixels(getActivity(), 90.0F);
        gvRecentlyUsedWatermarkItems.setLayoutParams(layoutParams);
        gvRecentlyUsedWatermarkItems.setColumnWidth(FbbUtils.convertDpToPixels(getActivity(), 90.0F));
        gvRecentlyUsedWatermarkItems.setNumColumns(recentlyUsedWatermarkImagesAdapter.getCount());
    }

    /**
     * Reads the stored id array and maps each id through the manager's cache; an absent or empty
     * preference gives an empty list.
     */
    public ArrayList<WatermarkItem> getRecentlyUsedWatermarkItems() {
        ArrayList<WatermarkItem> watermarkItems = new ArrayList<>();

        String recentWatermarkItemsIdsString = FbbUtils.getStringFromSharedPreferences(getActivity(), RECENTLY_USED_ONLINE_WATERMARK_IMAGES, null);
        if (!TextUtils.isEmpty(recentWatermarkItemsIdsString)) {
            try {
                JSONArray jsonArray = new JSONArray(recentWatermarkItemsIdsString);
                // A malformed stored string is caught by the outer handler and yields an empty
                // list; a bad entry is caught by the inner one, which ends the loop but keeps
                // items already added.
                try {
                    int jsonLength = jsonArray.length();
                    // At most the first 10 stored ids are read, so older entries beyond that are
                    // ignored.
                    if (jsonLength > 10) jsonLength = 10;
                    for (int i = 0; i < jsonLength; i++) {
                        long recentWatermarkItemId = jsonArray.getLong(i);
                        WatermarkItem watermarkItem = watermarksManager.getWatermarkFromCache(recentWatermarkItemId);
                        // Ids that no longer resolve in the cache are skipped, so the returned
                        // list can be shorter than the stored array.
                        if (watermarkItem != null) watermarkItems.add(watermarkItem);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return watermarkItems;
    }

    /**
     * Writes a new id array with the given item first, followed by the other items currently in
     * the recent grid in their order; the on-screen recent grid is not changed here.
     */
    public void addRecentlyUsedWatermarkImage(WatermarkItem watermarkItem) {
        // A copy, so removing the duplicate leaves what the recently used grid holds as it is.
        ArrayList<WatermarkItem> watermarkItems = new ArrayList<>(recentlyUsedWatermarkImagesAdapter.getAllItems());
        // Stays -1 when the item is not already in the list; matching uses WatermarkItem.equals.
        int positionInArray = -1;
        for (int i = 0; i < watermarkItems.size(); i++) {
            WatermarkItem recentWatermarkItem = watermarkItems.get(i);
            if (recentWatermarkItem.equals(watermarkItem)) {
                positionInArray = i;
                break;
            }
        }
        // Removing an existing match prevents a duplicate id: with stored [5, 8, 2] and item 8
        // selected, the saved array becomes [8, 5, 2].
        if (positionInArray != -1) watermarkItems.remove(positionInArray);
        log("addRecentlyUsedWatermarkImage Online : already found at " + positionInArray);

        log("adding RecentlyUsedWatermarkImage To Shared Prefs : " + watermarkItem);

        JSONArray jsonArray = new JSONArray();
        try {
            jsonArray.put(0, watermarkItem.getId());

            int position = 0;
            // Each older item takes the next index after the new one at index 0; the array may
            // hold one more than 10 ids, and the read side keeps only the first 10.
            for (WatermarkItem oldWatermarkItem : watermarkItems) {
                position++;
                jsonArray.put(position, oldWatermarkItem.getId());
            }
            FbbUtils.saveToSharedPreferences(getActivity(), RECENTLY_USED_ONLINE_WATERMARK_IMAGES, jsonArray.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds the full grid from a snapshot of the manager's cache and wires up debounced lazy
     * thumbnail loading for it.
     */
    private void initializeAllWatermarkImagesGridView() {
        gvWatermarkItems = (GridView) rootView.findViewById(R.id.gvWatermarkItems);

        defaultWatermarkItems = new ArrayList<>();
        defaultWatermarkItems.addAll(watermarksManager.getWatermarkItems(false));
        watermarkItemsAdapter = new WatermarkItemsAdapter(getActivity(), defaultWatermarkItems, false);
        gvWatermarkItems.setAdapter(watermarkItemsAdapter);
        gvWatermarkItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                WatermarkItem watermarkItem = watermarkItemsAdapter.getItem(position);
                if (watermarkItem.getOriginalImageFile().exists()) {
                    // The selection is recorded as recently used before the path is handed to the
                    // listener, and only when the image file exists.
                    addRecentlyUsedWatermarkImage(watermarkItem);
                    parentListener.onOnlineWatermarkImageSelected(watermarkItem.getOriginalImageFile().getAbsolutePath());
                }
            }
        });

        loadThumbnailHandler = new Handler();
        loadThumbnailRunnable = new Runnable() {
            @Override
            public void run() {
                // An invalid first position is treated as 0 so the loop still starts from the top.
                int firstVisibleItemPosition = gvWatermarkItems.getFirstVisiblePosition();
                if (firstVisibleItemPosition == GridView.INVALID_POSITION) {
                    firstVisibleItemPosition = 0;
                }
                int lastVisibleItemPosition = gvWatermarkItems.getLastVisiblePosition();
                // The last position is capped to count − 1 only when it exceeds the count; on an
                // empty grid both ends give a loop that runs zero times.
                if (lastVisibleItemPosition > watermarkItemsAdapter.getCount())
                    lastVisibleItemPosition = watermarkItemsAdapter.getCount() - 1;

                for (int position = firstVisibleItemPosition; position <= lastVisibleItemPosition; position++) {
                    watermarkItemsAdapter.loadThumbnailForItem(position);
                }
            }
        };

        final AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Removing before posting means the runnable runs only once scrolling has been
                // quiet for 300 ms.
                loadThumbnailHandler.removeCallbacks(loadThumbnailRunnable);
                loadThumbnailHandler.postDelayed(loadThumbnailRunnable, 300);
            }
        };

        gvWatermarkItems.setOnScrollListener(onScrollListener);

        // Give initial delay to load the grid view
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // A synthetic scroll event posts the same debounced runnable, giving the first
                // screen of thumbnails a load without any user scroll.
                onScrollListener.onScroll(gvWatermarkItems, 0, 0, 0);
            }
        }, 500);
    }


    /**
     * Supplies item views for both grids; autoloadThumbnails chooses whether getView loads
     * thumbnails immediately (recent strip) or leaves it to the fragment's debounced runnable
     * (full grid).
     */
    static class WatermarkItemsAdapter extends ArrayAdapter<WatermarkItem> {

        Context context;
        LayoutInflater layoutInflater;
        ArrayList<WatermarkItem> watermarkItems;
        boolean autoloadThumbnails;

        /**
         * Keyed by watermark name; true once a load has been started, reset to false on a loading
         * error so that a later call tries again.
         */
        HashMap<String, Boolean> isThumbnailLoadedMap = new HashMap<>();
        /**
         * Holds one inflated view per watermark name; getView returns these instead of using
         * convertView, and thumbnail callbacks look up their target view here.
         */
        HashMap<String, View> viewsCache = new HashMap<>();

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
        public long getItemId(int position) {
            // Every item reports id 0, so click handling relies on position rather than id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Views are cached per watermark name
            final WatermarkItem watermarkItem = getItem(position);
            View view;

            // Items sharing a name share one cached view.
            if (viewsCache.containsKey(watermarkItem.getName())) {
                view = viewsCache.get(watermarkItem.getName());

            } else {
                view = layoutInflater.inflate(R.layout.item_fl_select_watermark_image, parent, false);

                viewsCache.put(watermarkItem.getName(), view);
            }

            if (autoloadThumbnails) {
                loadThumbnailForItem(position);
            }
            return view;
        }

        /**
         * Does nothing until getView has cached a view for the item's name, or while a load for
         * that name is started or done; otherwise it starts an async load of the original image.
         */
        public void loadThumbnailForItem(int position) {
            final WatermarkItem watermarkItem = getItem(position);

            boolean isAlreadyLoaded = isThumbnailLoadedMap.containsKey(watermarkItem.getName()) && isThumbnailLoadedMap.get(watermarkItem.getName());
            if (!isAlreadyLoaded && viewsCache.containsKey(watermarkItem.getName())) {
                // The flag is set before the async call so repeated scroll passes do not start a
                // second load for the same item.
                isThumbnailLoadedMap.put(watermarkItem.getName(), true);
                watermarkItem.getOriginalImageAsync(context, new FileIconLoader.OnFileIconLoaderListener() {
                    @Override
                    public void onFileIconLoadingComplete(Bitmap output) {
                        // The view is looked up again by name when the bitmap arrives, so the
                        // bitmap lands on the view cached for that name.
                        ImageView imageView = (ImageView) viewsCache.get(watermarkItem.getName()).findViewById(R.id.imageView);
                        imageView.setImageBitmap(output);
                    }

                    @Override
                    public void onFileIconLoadingError() {
                        // Clearing the flag lets the next visible-range pass or getView call retry
                        // the load.
                        isThumbnailLoadedMap.put(watermarkItem.getName(), false);
                    }
                });
            }
        }
    }

    /**
     * Implemented by the host to receive the absolute path of the selected watermark image file.
     */
    public interface SelectOnlineWatermarkImageFragmentListener {
        void onOnlineWatermarkImageSelected(String filePath);
    }
}
