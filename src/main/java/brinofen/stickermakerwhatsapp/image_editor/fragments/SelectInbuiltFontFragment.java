/*
 * Shows a grid of inbuilt fonts for one language, each cell previewing the caller's text in that
 * font, and reports the tapped font to the listener. newInstance stores the language, both forms
 * of the text and the listener. onCreateView inflates the layout and then builds the adapter.
 * CustomFontFamiliesAdapter fetches the fonts from CustomFontsManager and, per font, picks the
 * Unicode or ASCII text. This fragment only ever calls onInbuiltFontSelected.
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

public class SelectInbuiltFontFragment extends FbbFragment {
    ////Parameters
    String displayTextInUnicode;
    /**
     * Shown for fonts without Unicode support; displayTextInUnicode is used for the rest.
     */
    String displayTextInAscii;
    /**
     * Called on every grid tap without a null check, so it must be set.
     */
    SelectInbuiltFontFragmentListener parentListener;
    CustomFontLanguage customFontLanguage;

    ////Views
    GridView gvFonts;

    /**
     * Values are stored straight on fields and read when the view is created.
     */
    public static SelectInbuiltFontFragment newInstance(CustomFontLanguage customFontLanguage, String displayTextInUnicode, String displayTextInAscii, SelectInbuiltFontFragmentListener parentListener) {
        SelectInbuiltFontFragment mSelectInbuiltFontFragment = new SelectInbuiltFontFragment();
        mSelectInbuiltFontFragment.parentListener = parentListener;
        mSelectInbuiltFontFragment.customFontLanguage = customFontLanguage;
        mSelectInbuiltFontFragment.displayTextInUnicode = displayTextInUnicode;
        mSelectInbuiltFontFragment.displayTextInAscii = displayTextInAscii;
        return mSelectInbuiltFontFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must run first because it assigns rootView, which initialize then searches.
        inflateRootView(inflater, container);
        initialize();

        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        rootView = layoutInflater.inflate(R.layout.fragment_select_inbuilt_font, viewGroup, false);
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
        gvFonts = (GridView) rootView.findViewById(R.id.gvInbuiltFonts);
        final CustomFontFamiliesAdapter customFontFamiliesAdapter = new CustomFontFamiliesAdapter(getActivity(), displayTextInUnicode, displayTextInAscii, customFontLanguage);
        gvFonts.setAdapter(customFontFamiliesAdapter);
        gvFonts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // getItem returns Object, so the cast relies on the adapter holding only
                // CustomFont items, in grid order.
                parentListener.onInbuiltFontSelected((CustomFont) customFontFamiliesAdapter.getItem(position));
            }
        });
    }

    public interface SelectInbuiltFontFragmentListener {
        void onInbuiltFontSelected(CustomFont selectedFont);
        /**
         * Part of the contract, but nothing in this fragment calls it.
         */
        void onInbuiltFontCancelled();
    }

    ////Supporting classes
    static class CustomFontFamiliesAdapter extends BaseAdapter {
        Context context;
        LayoutInflater layoutInflater;
        ArrayList<CustomFont> customFonts;
        /**
         * Keyed by font id. Each cell is built once and later returned as-is, ignoring
         * convertView.
         */
        HashMap<String, View> viewsCache = new HashMap<>();
        String displayTextInUnicode;
        String displayTextInAscii;
        CustomFontLanguage customFontLanguage;

        public CustomFontFamiliesAdapter(Context context, String displayTextInUnicode, String displayTextInAscii, CustomFontLanguage customFontLanguage) {
            this.context = context;
            this.displayTextInUnicode = displayTextInUnicode;
            this.displayTextInAscii = displayTextInAscii;
            this.customFontLanguage = customFontLanguage;
            layoutInflater = LayoutInflater.from(context);
            // Fetched once at construction, so the grid shows the fonts available at that moment.
            customFonts = CustomFontsManager.getSharedInstance(context, customFontLanguage).getInbuiltCustomFonts();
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
            // Every position reports id 0.
            return 0;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            CustomFont item = customFonts.get(i);
            if(viewsCache.containsKey(item.getId())) {
                // A cached cell is returned untouched, so its text, typeface and logo stay as
                // first set.
                return viewsCache.get(item.getId());
            } else {
                convertView = layoutInflater.inflate(R.layout.item_tv_select_font_family, viewGroup, false);

                TextView tvDisplayText = (TextView) convertView.findViewById(R.id.tvDisplayText);

                TextView tvFontFamilyName = (TextView) convertView.findViewById(R.id.tvFontFamilyName);
                tvFontFamilyName.setText(item.getFontFamily());

                // The Unicode logo is toggled only for HINDI. For other languages it keeps the
                // visibility given in the layout.
                if(customFontLanguage == CustomFontLanguage.HINDI) {
                    if(item.isUnicodeSupported()) {
                        convertView.findViewById(R.id.imgUnicodeLogo).setVisibility(View.VISIBLE);
                    } else {
                        convertView.findViewById(R.id.imgUnicodeLogo).setVisibility(View.GONE);
                    }
                }

                if(item.isUnicodeSupported()) {
                    FbbUtils.log("Setting u value for " + item.getFontFamily() + " - (" + displayTextInUnicode + ")");
                    if(item.isUpperCaseOnly()) {
                        // Upper-casing with a fixed English locale keeps the result independent of
                        // the device locale, where for example Turkish rules map "i" differently.
                        tvDisplayText.setText(displayTextInUnicode.toUpperCase(FbbUtils.getEnglishLocale()));
                    } else {
                        tvDisplayText.setText(displayTextInUnicode);
                    }
                } else {
                    FbbUtils.log("Setting a value for " + item.getFontFamily() + " - (" + displayTextInAscii + ")");
                    tvDisplayText.setText(displayTextInAscii);
                }
                // The text is set before the typeface; both come from the same font item.
                tvDisplayText.setTypeface(item.getTypeface(context));
                viewsCache.put(item.getId(), convertView);
            }
            return convertView;
        }
    }
}
