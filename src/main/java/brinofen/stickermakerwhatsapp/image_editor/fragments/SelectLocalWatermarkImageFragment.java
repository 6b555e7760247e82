/*
 * Lets the user pick a PNG watermark from two grids. One holds up to ten recently used files, kept
 * as a JSON array of paths in shared preferences. The other holds MediaStore PNG images under 100
 * KB whose paths do not contain "screen". A pick from either grid moves that file to the front of
 * the saved recent list, then passes its absolute path to the listener. The recent grid loads a
 * thumbnail whenever a cell is requested; the full grid loads thumbnails only for visible cells,
 * 300 ms after scrolling goes quiet and once 500 ms after setup.
 */
package brinofen.stickermakerwhatsapp.image_editor.fragments;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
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

import brinofen.stickermakerwhatsapp.R;
import brinofen.stickermakerwhatsapp.boilerplate.base.FbbFragment;
import brinofen.stickermakerwhatsapp.boilerplate.media.FileIconLoader;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class SelectLocalWatermarkImageFragment extends FbbFragment {

    /**
     * 100 * 1024 = 102400 bytes; a file must be strictly smaller than this to be listed.
     */
    private static final long MAX_WATERMARK_PNG_IMAGE_SIZE_IN_BYTES = 100 /*kb*/ * 1024 /*bytes*/;

    SelectLocalWatermarkImageFragmentListener parentListener;
    WatermarkImagesAdapter recentlyUsedWatermarkImagesAdapter;

    GridView gvWatermarkImages;
    GridView gvRecentlyUsedWatermarkImages;

    /**
     * The listener is stored on the field and called on every pick without a null check.
     */
    public static SelectLocalWatermarkImageFragment newInstance(SelectLocalWatermarkImageFragmentListener listener) {
        SelectLocalWatermarkImageFragment fragment = new SelectLocalWatermarkImageFragment();
        fragment.parentListener = listener;
        return fragment;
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
        this.rootView = inflater.inflate(R.layout.fragment_select_watermark_image, container, false);
        return rootView;
    }

    @Override
    protected void initialize() {
        initializeVariables();
    }

    @Override
    protected void initializeVariables() {
        initializeRecentlyUsedWatermarkImagesGridView();
        initializeAllWatermarkImagesGridView();
    }

    /**
     * Key for the saved JSON path list; a different key would not see lists already stored.
     */
    String RECENTLY_USED_WATERMARK_IMAGES = "RECENTLY_USED_WATERMARK_IMAGES_JSON_1";

    private void initializeRecentlyUsedWatermarkImagesGridView() {
        gvRecentlyUsedWatermarkImages = (GridView) rootView.findViewById(R.id.gvRecentlyUsedWatermarkImages);
        ArrayList<File> recentlyUsedWatermarkImages = getRecentlyUsedWatermarkImages();

        // With no recent files the whole section is hidden, but the adapter is still built so the
        // code below can read its count.
        if (recentlyUsedWatermarkImages.size() == 0){
            rootView.findViewById(R.id.llRecentlyUsedWatermarkImages).setVisibility(View.GONE);
        }

        recentlyUsedWatermarkImagesAdapter = new WatermarkImagesAdapter(getActivity(), recentlyUsedWatermarkImages, true);
        gvRecentlyUsedWatermarkImages.setAdapter(recentlyUsedWatermarkImagesAdapter);
        gvRecentlyUsedWatermarkImages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File watermarkImage = recentlyUsedWatermarkImagesAdapter.getItem(position);
                // The file is saved to the recent list before the listener is told. This grid's
                // own items are not changed by the click.
                addRecentlyUsedWatermarkImage(watermarkImage);
                parentListener.onLocalWatermarkImageSelected(watermarkImage.getAbsolutePath());
            }
        });

        // Lays the recent grid out as one row of 90 dp columns. For example, 3 items at 2x density
        // give 180 px columns, a 540 px width and 3 columns. The cast requires the grid's parent
        // to be a LinearLayout.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) gvRecentlyUsedWatermarkImages.getLayoutParams();
        params.width = FbbUtils.convertDpToPixels(getActivity(), 90.0F) * recentlyUsedWatermarkImagesAdapter.getCount();
        gvRecentlyUsedWatermarkImages.setLayoutParams(params);
        gvRecentlyUsedWatermarkImages.setColumnWidth(FbbUtils.convertDpToPixels(getActivity(), 90.0F));
        gvRecentlyUsedWatermarkImages.setNumColumns(recentlyUsedWatermarkImagesAdapter.getCount());
    }

    /**
     * A null or empty preference gives an empty list, and malformed JSON is printed and also gives
     * an empty list. Only the first 10 entries are read, and paths whose file no longer exists are
     * dropped, so fewer than 10 may come back. A JSONException on one entry ends the loop but
     * keeps the files already read.
     */
    public ArrayList<File> getRecentlyUsedWatermarkImages() {
        ArrayList<File> files = new ArrayList<>();

        String json = FbbUtils.getStringFromSharedPreferences(getActivity(), RECENTLY_USED_WATERMARK_IMAGES, null);

        if (!TextUtils.isEmpty(json)) {
            try {
                JSONArray jsonArray = new JSONArray(json);
                try {
                    int sizeOfJsonArray = jsonArray.length();
                    if (sizeOfJsonArray > 10) {
                        sizeOfJsonArray = 10;
                    }

                    for (int i = 0; i < sizeOfJsonArray; i++) {
                        File file = new File(jsonArray.getString(i));
                        if (file.exists()) {
                            files.add(file);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
        }
        return files;
    }

    /**
     * Writes the picked file first, followed by the current recent items minus any entry with the
     * same path, ignoring case. With [a, b, c], picking b saves [b, a, c] and picking d saves [d,
     * a, b, c]. The saved array is not capped at 10; only reading caps it. The items come from the
     * list loaded when the recent grid was built.
     */
    public void addRecentlyUsedWatermarkImage(File imageFile) {
        // A copy, so removing an entry leaves what the recent grid holds as it is.
        ArrayList<File> allItems = new ArrayList<>(recentlyUsedWatermarkImagesAdapter.getAllItems());
        int position = -1;

        for (int i = 0; i < allItems.size(); i++) {
            if (allItems.get(i).getAbsolutePath().equalsIgnoreCase(imageFile.getAbsolutePath())) {
                position = i;
                break;
            }
        }

        if (position != -1) {
            allItems.remove(position);
        }

        JSONArray jsonArray = new JSONArray();

        try {
            jsonArray.put(0, imageFile.getAbsolutePath());
            int index = 1;
            for (File file : allItems) {
                jsonArray.put(index, file.getAbsolutePath());
                index++;
            }
            FbbUtils.saveToSharedPreferences(getActivity(), RECENTLY_USED_WATERMARK_IMAGES, jsonArray.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared by the scroll listener and the delayed first call, so removeCallbacks cancels the
     * single pending thumbnail pass.
     */
    Handler loadThumbnailHandler;
    Runnable loadThumbnailRunnable;

    private void initializeAllWatermarkImagesGridView() {

        gvWatermarkImages = (GridView) rootView.findViewById(R.id.gvWatermarkImages);
        // getPngImageFiles queries MediaStore on the calling thread while the view is being
        // created.
        final WatermarkImagesAdapter watermarkImagesAdapter = new WatermarkImagesAdapter(getActivity(), getPngImageFiles(getActivity()), false);
        gvWatermarkImages.setAdapter(watermarkImagesAdapter);
        gvWatermarkImages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File watermarkImage = watermarkImagesAdapter.getItem(position);
                addRecentlyUsedWatermarkImage(watermarkImage);
                parentListener.onLocalWatermarkImageSelected(watermarkImage.getAbsolutePath());
            }
        });

        loadThumbnailHandler = new Handler();

        loadThumbnailRunnable = new Runnable() {
            @Override
            public void run() {
                // A first position of -1 is read as 0, and a last position past the count is
                // pulled back to count - 1. When nothing is visible, last is below first and the
                // loop does nothing.
                int firstVisiblePosition = gvWatermarkImages.getFirstVisiblePosition();
                if(firstVisiblePosition == -1){
                    firstVisiblePosition = 0;
                }
                int lastVisiblePosition = gvWatermarkImages.getLastVisiblePosition();
                if(lastVisiblePosition > watermarkImagesAdapter.getCount()){
                    lastVisiblePosition = watermarkImagesAdapter.getCount() - 1;
                }
                for(int i = firstVisiblePosition; i <= lastVisiblePosition; i++){
                    // Only positions whose row getView has already cached start a load; the rest
                    // are skipped and tried again on the next pass.
                    watermarkImagesAdapter.loadThumbnailForItem(i);
                }
            }
        };

        final AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Debounce thumbnail loading until scrolling settles
                loadThumbnailHandler.removeCallbacks(loadThumbnailRunnable);
                loadThumbnailHandler.postDelayed(loadThumbnailRunnable, 300);
            }
        };

        gvWatermarkImages.setOnScrollListener(onScrollListener);

        // Runs one pass 500 ms after setup, so the first screen gets thumbnails even if the user
        // never scrolls. The listener ignores the zero arguments.
        new Handler().postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        onScrollListener.onScroll(gvWatermarkImages, 0, 0, 0);
                    }
                }, 500);

    }

    /**
     * The same files list backs both ArrayAdapter and these overrides. autoloadThumbnails is true
     * only for the recent grid. In isThumbnailLoadedMap, true means a load was started and false
     * means it failed and may be retried.
     */
    static class WatermarkImagesAdapter extends ArrayAdapter<File> {
        ArrayList<File> files;
        Context context;
        LayoutInflater layoutInflater;
        boolean autoloadThumbnails;
        HashMap<String, Boolean> isThumbnailLoadedMap = new HashMap<>();

        public WatermarkImagesAdapter(Context context, ArrayList<File> files, boolean autoloadThumbnails) {
            super(context, 0, files);
            this.context = context;
            this.files = files;
            this.autoloadThumbnails = autoloadThumbnails;
            this.layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return files.size();
        }

        public ArrayList<File> getAllItems() {
            return files;
        }

        @Override
        public File getItem(int position) {
            return files.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * One view per absolute path; a repeat request for a path returns the same view object.
         */
        HashMap<String, View> viewsCache = new HashMap<>();

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final File imageFile = getItem(position);

            if (viewsCache.containsKey(imageFile.getAbsolutePath())) {
                convertView = viewsCache.get(imageFile.getAbsolutePath());
            } else {
                convertView = layoutInflater.inflate(R.layout.item_fl_select_watermark_image, parent, false);
                viewsCache.put(imageFile.getAbsolutePath(), convertView);
            }

            if (autoloadThumbnails) {
                loadThumbnailForItem(position);
            }

            return convertView;
        }

        public void loadThumbnailForItem(final int position){
            final File imageFile = getItem(position);
            // The path is marked true before the asynchronous load starts, so later passes do not
            // start a second load for it. An absent or false entry lets the load run, but only if
            // the row is cached; otherwise nothing is recorded.
            if(isThumbnailLoadedMap.containsKey(imageFile.getAbsolutePath()) && isThumbnailLoadedMap.get(imageFile.getAbsolutePath())){
                FbbUtils.log("image already loaded or loading for " + position + " ,, " + imageFile.getName());
                return;
            }else{
                if(viewsCache.containsKey(imageFile.getAbsolutePath())){
                    isThumbnailLoadedMap.put(imageFile.getAbsolutePath(), true);
                    FileIconLoader iconLoader = new FileIconLoader(context, imageFile, new FileIconLoader.OnFileIconLoaderListener() {
                        @Override
                        public void onFileIconLoadingComplete(Bitmap bitmap) {
                            ((ImageView) viewsCache.get(imageFile.getAbsolutePath()).findViewById(R.id.imageView)).setImageBitmap(bitmap);
                        }

                        @Override
                        public void onFileIconLoadingError() {
                            // Resetting the flag to false lets the next visible pass try again.
                            isThumbnailLoadedMap.put(imageFile.getAbsolutePath(), false);
                        }
                    }, true, FileIconLoader.THUMBNAIL_SIZE.MEDIUM);
                    iconLoader.executeOnPreferredExecutor();

                }
            }
        }

    }

    /**
     * The LIKE filter matches "png" anywhere in the path, and rows come newest first by
     * DATE_ADDED. Paths containing "screen" in any case are then dropped, so "/x/Screenshot_1.png"
     * is skipped. A path whose file is gone has length 0 and still passes the size check.
     */
    public static ArrayList<File> getPngImageFiles(Context context) {
        String[] projection = new String[]{
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DATE_ADDED
        };

        final Cursor cursor = context.getContentResolver()
                .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        projection,
                        MediaStore.Images.Media.DATA + " like '%png%' ",
                        null,
                        MediaStore.Images.Media.DATE_ADDED + " desc");

        ArrayList<File> imageFiles = new ArrayList<>(cursor.getCount());
        int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        try {
            if (cursor.moveToFirst()) {
                do {
                    String imagePath = cursor.getString(dataColumn);
                    if (!imagePath.toLowerCase().contains("screen")) { // skip screenshots

                        File imageFile = new File(imagePath);

                        if (imageFile.length() < MAX_WATERMARK_PNG_IMAGE_SIZE_IN_BYTES) {
                            imageFiles.add(imageFile);
                        }
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        cursor.close();
        return imageFiles;
    }

    /**
     * The host receives the absolute path of the chosen image.
     */
    public interface SelectLocalWatermarkImageFragmentListener {
        void onLocalWatermarkImageSelected(String imagePath);
    }

}
