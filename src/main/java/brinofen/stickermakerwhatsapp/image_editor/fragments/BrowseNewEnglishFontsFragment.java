/*
 * Lists English fonts that are offered for download but not yet installed, and passes the chosen
 * font's JSON object to a listener. The offer data is read from the parent
 * BrowseNewFontsFragment's field, and updateListView can be called again later with a fresh array.
 * Fonts whose id CustomFontsManager already knows are filtered out of the list. The grid adapter
 * shares that same list, shows each font's file size, and loads its thumbnail from the network.
 */
package brinofen.stickermakerwhatsapp.image_editor.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import brinofen.stickermakerwhatsapp.R;
import brinofen.stickermakerwhatsapp.boilerplate.base.FbbFragment;
import brinofen.stickermakerwhatsapp.boilerplate.network.NetworkImageLoader;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbApi;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;
import brinofen.stickermakerwhatsapp.image_editor.utils.CustomFontLanguage;
import brinofen.stickermakerwhatsapp.image_editor.utils.CustomFontsManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrowseNewEnglishFontsFragment extends FbbFragment {

    BrowseNewEnglishFontsListener parentListener;
    GridView gvFonts;
    /**
     * This list instance is shared with the adapter, so updateListView changes it in place and
     * never replaces it.
     */
    ArrayList<JSONObject> availableCustomFonts;
    CustomFontToDownloadAdapter customFontToDownloadAdapter;
    CustomFontLanguage customFontLanguage;
    JSONArray customFontsCache;

    public interface BrowseNewEnglishFontsListener{
        public void onNewEnglishFontStartDownloadClicked(JSONObject customFontObject);
    }

    public static BrowseNewEnglishFontsFragment newInstance(CustomFontLanguage customFontLanguage, BrowseNewEnglishFontsListener parentListener){
        BrowseNewEnglishFontsFragment browseNewEnglishFontsFragment = new BrowseNewEnglishFontsFragment();
        browseNewEnglishFontsFragment.parentListener = parentListener;
        browseNewEnglishFontsFragment.customFontLanguage = customFontLanguage;
        return browseNewEnglishFontsFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // All setup happens in initialize(), which reaches initializeFontsGridView through
        // initializeVariables().
        inflateRootView(inflater,container);
        initialize();
        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_browse_new_english_fonts,container,false);
        return rootView;
    }

    @Override
    protected void initialize() {
        initializeVariables();
    }

    @Override
    protected void initializeVariables() {
        initializeFontsGridView();
    }


    private void initializeFontsGridView() {
        gvFonts = (GridView)rootView.findViewById(R.id.gvNewFonts);
        availableCustomFonts = new ArrayList<>();
        customFontToDownloadAdapter = new CustomFontToDownloadAdapter(getActivity(), availableCustomFonts);
        gvFonts.setAdapter(customFontToDownloadAdapter);
        gvFonts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap passes the raw JSON entry from the adapter, which holds the "id",
                // "thumbnailImageUrl" and "sizeInBytes" keys read here.
                parentListener.onNewEnglishFontStartDownloadClicked((JSONObject) customFontToDownloadAdapter.getItem(position));
            }
        });
        // The parent fragment must be a BrowseNewFontsFragment, or this cast throws. When its data
        // is null, updateListView is not called, the grid stays empty, and the empty-state view
        // keeps its layout visibility. A missing "english" array is treated as empty.
        JSONObject data = ((BrowseNewFontsFragment) getParentFragment()).allAvailableCustomFontsToDownloadData;
        if (data != null) updateListView(data.optJSONArray("english") != null ? data.optJSONArray("english") : new JSONArray());
    }

    /**
     * The array is kept in customFontsCache and the list is rebuilt from scratch, so repeated
     * calls do not pile up entries. The installed check always uses the ENGLISH manager.
     */
    public void updateListView(JSONArray customFontsCache){
        this.customFontsCache = customFontsCache;
        availableCustomFonts.clear();
        CustomFontsManager customFontsManager = CustomFontsManager.getSharedInstance(getActivity(),CustomFontLanguage.ENGLISH);
        for(int fontIterator = 0 ; fontIterator < this.customFontsCache.length() ; fontIterator++){
            JSONObject customFontItem = null;
            try {
                customFontItem = this.customFontsCache.getJSONObject(fontIterator);
                // An entry that is not an object or has no "id" throws JSONException. It is logged
                // and skipped, and the loop goes on with the next entry.
                if(customFontsManager.getCustomFontFromId(customFontItem.getString("id")) == null){
                    availableCustomFonts.add(customFontItem);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        customFontToDownloadAdapter.notifyDataSetChanged();
        // The empty-state view is shown when the list is empty after filtering, which also covers
        // every font being installed already.
        if(availableCustomFonts.size() == 0){
            rootView.findViewById(R.id.noExtraFontsAvailableForDownload).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.noExtraFontsAvailableForDownload).setVisibility(View.GONE);
        }
    }

    static class CustomFontToDownloadAdapter extends BaseAdapter{
        HashMap<String,View> viewsCache = new HashMap<>();
        Context context;
        ArrayList<JSONObject> availableCustomFonts;
        LayoutInflater layoutInflater;
        public CustomFontToDownloadAdapter(Context context, ArrayList<JSONObject> availableCustomFonts) {
            this.context = context;
            layoutInflater = LayoutInflater.from(context);
            this.availableCustomFonts = availableCustomFonts;
        }

        @Override
        public int getCount() {
            return availableCustomFonts.size();
        }

        @Override
        public Object getItem(int i) {
            return availableCustomFonts.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        /**
         * Views are cached by font id and convertView is ignored. An entry missing "id",
         * "thumbnailImageUrl" or "sizeInBytes" gets an empty view and is not cached.
         */
        @Override
        public View getView(int i, View view, ViewGroup parent) {
            final JSONObject obj = (JSONObject) getItem(i);
            try {
                final String id = obj.getString("id");
                if(viewsCache.containsKey(id)){
                    return viewsCache.get(id);
                }
                View v = layoutInflater.inflate(R.layout.item_custom_font_to_download,parent,false);
                final ImageView imageView = (ImageView) v.findViewById(R.id.imageView);
                final TextView tvFileSize = (TextView)v.findViewById(R.id.tvFontFileSize);
                // The thumbnail path is relative, so the API root is put in front of it. The size
                // is formatted from a byte count.
                final String imageUrl = FbbApi.ERP_TRIMMED_ROOT + obj.getString("thumbnailImageUrl");
                tvFileSize.setText(FbbUtils.getFormattedFileSizeStringFromFileSizeInBytes(obj.getLong("sizeInBytes")));
                NetworkImageLoader.getBitmapAsync(imageUrl, new NetworkImageLoader.NetworkImageLoaderListener() {
                    @Override
                    public void onNetworkImageLoadingCompleted(Bitmap bitmap) {
                        // The bitmap is applied only if the id is in the cache. The cache entry is
                        // added right after this request starts, so a view that never reached the
                        // cache is not updated.
                        if(viewsCache.containsKey(id)) {
                            try {
                                imageView.setImageBitmap(bitmap);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // When loading fails, the callback does nothing and the thumbnail is left
                    // empty.
                    @Override
                    public void onNetworkImageLoadingFailed() {

                    }
                });
                viewsCache.put(id,v);
                return v;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // This line is reached only when a required key is missing. The empty view it returns
            // is not cached, so the entry is parsed again on every call.
            return new View(context);
        }
    }

}
