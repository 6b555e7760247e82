/*
 * Shows one pager tab as a grid of fonts that can be downloaded, listing only items whose "id" the
 * HINDI font manager does not already hold. The list comes either from the parent's stored server
 * data when this view is built, or from the parent calling updateListView later. A tap hands the
 * raw JSON item from the filtered list to the listener. The adapter builds one view per id and
 * keeps it, loading each thumbnail asynchronously into that view.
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
import brinofen.stickermakerwhatsapp.image_editor.utils.CustomFont;
import brinofen.stickermakerwhatsapp.image_editor.utils.CustomFontLanguage;
import brinofen.stickermakerwhatsapp.image_editor.utils.CustomFontsManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its parent fragment must be a BrowseNewFontsFragment, because the grid setup casts
 * getParentFragment to that type.
 */
public class BrowseNewLanguageFontsFragment extends FbbFragment {

    BrowseNewLocaleLanguageFontsListener parentListener;
    GridView gvFonts;

    /**
     * customFontsCache holds the last full, unfiltered array passed to updateListView. The parent
     * passes it back in after a download to re-filter.
     */
    JSONArray customFontsCache;
    /**
     * This list instance is shared with the adapter. updateListView clears and refills it in
     * place, so the adapter sees every change.
     */
    ArrayList<JSONObject> availableCustomFonts;
    CustomFontToDownloadAdapter customFontToDownloadAdapter;

    CustomFontLanguage customFontLanguage;

    public static BrowseNewLanguageFontsFragment newInstance(CustomFontLanguage customFontLanguage,BrowseNewLocaleLanguageFontsListener parentListener) {
        BrowseNewLanguageFontsFragment fragment = new BrowseNewLanguageFontsFragment();
        fragment.parentListener = parentListener;
        fragment.customFontLanguage = customFontLanguage;
        return fragment;
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflateRootView(inflater, container);
        this.initialize();
        return this.rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        this.rootView = inflater.inflate(R.layout.fragment_browse_new_language_fonts, container, false);
        return this.rootView;
    }

    @Override
    protected void initialize() {
        this.initializeVariables();

    }

    @Override
    protected void initializeVariables() {
        this.initializeFontsGridView();
    }

    private void initializeFontsGridView() {
        gvFonts = (GridView) rootView.findViewById(R.id.gvNewFonts);
        availableCustomFonts = new ArrayList<>();
        this.customFontToDownloadAdapter = new CustomFontToDownloadAdapter(getActivity(), availableCustomFonts);
        gvFonts.setAdapter(this.customFontToDownloadAdapter);
        gvFonts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the filtered list, not the full server array.
                parentListener.onNewLocaleLanguageFontStartDownloadClicked((JSONObject) customFontToDownloadAdapter.getItem(position));
            }
        });
        JSONObject data = ((BrowseNewFontsFragment) getParentFragment()).allAvailableCustomFontsToDownloadData;
        // optJSONArray returns null when "hindi" is missing. updateListView treats null as an
        // empty array and shows the empty notice.
        if (data != null) updateListView(data.optJSONArray("hindi"));
    }


    /**
     * Must run after initializeFontsGridView, since it uses availableCustomFonts, the adapter and
     * rootView. For example, an array with ids a, b and c, where b is already on the device,
     * leaves a and c and hides the notice.
     */
    public void updateListView(JSONArray customFontsCache) {
        this.customFontsCache = customFontsCache;
        availableCustomFonts.clear();
        CustomFontsManager customFontsManager = CustomFontsManager.getSharedInstance(getActivity(), CustomFontLanguage.HINDI);
        // A null array is handled by the loop guard and yields an empty list.
        for (int i = 0; this.customFontsCache != null && i < this.customFontsCache.length(); i++) {
            try {
                JSONObject hindiCustomFontInfo = this.customFontsCache.getJSONObject(i);
                CustomFont hindiCustomFont = customFontsManager.getCustomFontFromId(hindiCustomFontInfo.getString("id"));
                if (hindiCustomFont == null) {
                    // not found among cache - downloaded fonts. it means this font does not exist
                    // on device, so show it.
                    availableCustomFonts.add(hindiCustomFontInfo);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        this.customFontToDownloadAdapter.notifyDataSetChanged();

        // The empty notice is shown when nothing is left to download, including after a download
        // removes the last item.
        if (this.availableCustomFonts.size() == 0) {
            rootView.findViewById(R.id.noExtraFontsAvailableForDownload).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.noExtraFontsAvailableForDownload).setVisibility(View.GONE);
        }
    }


    public interface BrowseNewLocaleLanguageFontsListener {
        public void onNewLocaleLanguageFontStartDownloadClicked(final JSONObject newHindiCustomFontInfo);
    }

    static class CustomFontToDownloadAdapter extends BaseAdapter {

        Context context;
        LayoutInflater layoutInflater;

        /**
         * Maps each font id to one inflated view for the adapter's lifetime. convertView is
         * ignored and entries are never removed, so a row keeps its thumbnail and size label
         * across re-filtering.
         */
        HashMap<String, View> viewsCache = new HashMap<>();

        ArrayList<JSONObject> availableCustomFonts;

        public CustomFontToDownloadAdapter(Context context, ArrayList<JSONObject> availableCustomFonts) {
            this.context = context;
            this.layoutInflater = LayoutInflater.from(context);
            this.availableCustomFonts = availableCustomFonts;
        }

        @Override
        public int getCount() {
            return this.availableCustomFonts.size();
        }

        @Override
        public Object getItem(int position) {
            return this.availableCustomFonts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            final JSONObject jsonObject = (JSONObject) this.getItem(position);


            try {
                final String id = jsonObject.getString("id");
                // A cached view is returned unchanged, with no fields re-bound.
                if (viewsCache.containsKey(id)) {
                    view = viewsCache.get(id);
                } else {


                    view = this.layoutInflater.inflate(R.layout.item_custom_font_to_download, parent, false);
                    final ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
                    final TextView fileSizeTextView = (TextView) view.findViewById(R.id.tvFontFileSize);
                    String imageUrl = FbbApi.ERP_TRIMMED_ROOT + jsonObject.getString("thumbnailImageUrl");
                    long sizeInBytes = jsonObject.getLong("sizeInBytes");
                    fileSizeTextView.setText(FbbUtils.getFormattedFileSizeStringFromFileSizeInBytes(sizeInBytes));
                    // The view is cached before the image load starts, so the completion
                    // callback's containsKey check finds the id.
                    viewsCache.put(id, view);
                    NetworkImageLoader.getBitmapAsync(imageUrl, new NetworkImageLoader.NetworkImageLoaderListener() {
                        @Override
                        public void onNetworkImageLoadingCompleted(Bitmap bitmap) {
                            FbbUtils.log("onNetworkImageLoadingCompleted  for " + id + " , " + viewsCache.containsKey(id));
                            if (viewsCache.containsKey(id)) {
                                try {
                                    imageView.setImageBitmap(bitmap);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        }

                        @Override
                        public void onNetworkImageLoadingFailed() {
                            FbbUtils.log("onNetworkImageLoadingFailed  for " + id);
                        }
                    });

                    // Unicode support defaults to false when the key is absent, and the badge is
                    // hidden in that case.
                    boolean isUnicodeSupported = false;
                    if (jsonObject.has("isUnicodeSupported")){
                        isUnicodeSupported = jsonObject.getBoolean("isUnicodeSupported");
                    }

                    if (isUnicodeSupported) {
                        view.findViewById(R.id.imgUnicodeLogo).setVisibility(View.VISIBLE);
                    } else {
                        view.findViewById(R.id.imgUnicodeLogo).setVisibility(View.GONE);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return view;
        }
    }


}
