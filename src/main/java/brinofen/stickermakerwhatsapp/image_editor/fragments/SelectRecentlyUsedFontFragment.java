/*
 * Lists the fonts that CustomFontsManager reports as recently used for one language, showing each
 * as a sample of the caller's text in that font, and passes a tapped font to the listener. The
 * language and the two text forms set in newInstance feed an adapter created once when the view is
 * built. The adapter keeps one finished view per font id and returns it on later requests for that
 * font, so a font's sample is built only once per adapter. The fragment does not close itself on
 * selection; what happens next is up to the listener.
 */
package brinofen.stickermakerwhatsapp.image_editor.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import brinofen.stickermakerwhatsapp.R;
import brinofen.stickermakerwhatsapp.boilerplate.base.FbbFragment;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;
import brinofen.stickermakerwhatsapp.image_editor.utils.CustomFont;
import brinofen.stickermakerwhatsapp.image_editor.utils.CustomFontLanguage;
import brinofen.stickermakerwhatsapp.image_editor.utils.CustomFontsManager;

import java.util.ArrayList;
import java.util.HashMap;

public class SelectRecentlyUsedFontFragment extends FbbFragment {

    SelectRecentlyUsedFontFragmentListener parentListener;
    CustomFontLanguage customFontLanguage;
    /**
     * The Unicode text is shown in fonts that support Unicode; the ASCII text is used for all
     * other fonts.
     */
    String displayTextInUnicode;
    String displayTextInAscii;

    GridView gvRecentlyUsedFonts;

    public static SelectRecentlyUsedFontFragment newInstance(CustomFontLanguage customFontLanguage, String displayTextInUnicode, String displayTextInAscii, SelectRecentlyUsedFontFragmentListener parentListener) {
        SelectRecentlyUsedFontFragment f = new SelectRecentlyUsedFontFragment();
        f.parentListener = parentListener;
        f.customFontLanguage = customFontLanguage;
        f.displayTextInUnicode = displayTextInUnicode;
        f.displayTextInAscii = displayTextInAscii;
        return f;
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
        rootView = inflater.inflate(R.layout.fragment_recently_used_font, container, false);
        return rootView;
    }

    /**
     * The whole setup is this chain: initialize, then initializeVariables, then the grid setup.
     */
    @Override
    protected void initialize() {
        initializeVariables();
    }

    @Override
    protected void initializeVariables() {
        initializeFontsGridView();
    }

    private void initializeFontsGridView(){
        gvRecentlyUsedFonts = (GridView)rootView.findViewById(R.id.gvRecentlyUsedFonts);

        final CustomFontFamiliesAdapter customFontFamiliesAdapter = new CustomFontFamiliesAdapter(getActivity(), displayTextInUnicode, displayTextInAscii, customFontLanguage);
        gvRecentlyUsedFonts.setAdapter(customFontFamiliesAdapter);

        gvRecentlyUsedFonts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CustomFont customFont = (CustomFont)customFontFamiliesAdapter.getItem(position);
                // The font passed on is the one at the tapped position in the adapter's list.
                parentListener.onRecentlyUsedFontSelected(customFont);
            }
        });
    }

    public interface SelectRecentlyUsedFontFragmentListener {
        public void onRecentlyUsedFontSelected(CustomFont customFont);
        public void onRecentlyUsedFontCancelled();
    }

    /**
     * Grid adapter whose font list is fetched once, in the constructor, from the shared
     * CustomFontsManager for the given language.
     */
    static class CustomFontFamiliesAdapter extends BaseAdapter {

        // Inflated item views, keyed by font id
        HashMap<String, View> viewsCache = new HashMap<>();

        Context context;
        ArrayList<CustomFont> customFonts;
        LayoutInflater layoutInflater;
        String displayTextInUnicode;
        String displayTextInAscii;
        CustomFontLanguage customFontLanguage;

        public CustomFontFamiliesAdapter(Context context, String displayTextInUnicode, String displayTextInAscii, CustomFontLanguage customFontLanguage) {
            this.context = context;
            this.displayTextInUnicode = displayTextInUnicode;
            this.displayTextInAscii = displayTextInAscii;
            this.customFontLanguage = customFontLanguage;
            this.layoutInflater = LayoutInflater.from(context);
            this.customFonts = CustomFontsManager.getSharedInstance(context, customFontLanguage).getRecentlyUsedCustomFonts();
        }

        @Override
        public int getCount() {
            return customFonts.size();
        }

        @Override
        public Object getItem(int i) {
            return customFonts.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every id is 0; clicks are resolved by position.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View resultView = null;
            CustomFont customFont = (CustomFont) getItem(position);

            // On a cache hit the stored view is returned as it is, ignoring convertView and
            // parent; two positions whose fonts share an id get the same view object.
            if(viewsCache.containsKey(customFont.getId())) {
                resultView = viewsCache.get(customFont.getId());
                return resultView;
            }
            resultView = layoutInflater.inflate(R.layout.item_tv_select_font_family, parent, false);
            TextView textView = (TextView) resultView.findViewById(R.id.tvDisplayText);
            TextView tvFontFamilyName = ((TextView)resultView.findViewById(R.id.tvFontFamilyName));
            tvFontFamilyName.setText(customFont.getFontFamily());
            // The Unicode logo is turned on only for Hindi fonts that support Unicode; in every
            // other case it stays at the layout's default visibility.
            if(this.customFontLanguage == CustomFontLanguage.HINDI) {
                if(customFont.isUnicodeSupported()) {
                    resultView.findViewById(R.id.imgUnicodeLogo).setVisibility(View.VISIBLE);
                }
            }
            // Both branches set the local-font indicator explicitly, so its state always matches
            // isLocal.
            if(customFont.isLocal())
            {
                resultView.findViewById(R.id.imgLocalFontIndicator).setVisibility(View.VISIBLE);
            }
            else {
                resultView.findViewById(R.id.imgLocalFontIndicator).setVisibility(View.GONE);
            }

            // The sample text is chosen per font. A Unicode font that is upper-case only gets the
            // Unicode text upper-cased, so "hello" becomes "HELLO". The English locale keeps that
            // mapping the same on any device language. Non-Unicode fonts get the ASCII text
            // unchanged.
            if (customFont.isUnicodeSupported()) {
                FbbUtils.log("Setting u value for " + customFont.getFontFamily()+" - ("+displayTextInUnicode+")");
                if(customFont.isUpperCaseOnly()) {
                    textView.setText(displayTextInUnicode.toUpperCase(FbbUtils.getEnglishLocale()));
                }
                else {
                    textView.setText(displayTextInUnicode);
                }
            } else {
                FbbUtils.log("Setting a value for " + customFont.getFontFamily()+" - ("+displayTextInAscii+")");
                textView.setText(displayTextInAscii);
            }

            textView.setTypeface(customFont.getTypeface(context));
            // The view is cached only after text, typeface and indicators are set, so a cache hit
            // returns a complete view.
            viewsCache.put(customFont.getId(), resultView);

            return resultView;
        }
    }
}
