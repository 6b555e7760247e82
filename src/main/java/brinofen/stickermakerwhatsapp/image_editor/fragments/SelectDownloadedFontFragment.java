/*
 * Lists the fonts downloaded for one language in a grid, drawing a sample text in each font under
 * its family name, and reports a tapped font to the parent listener. A cell's delete button stores
 * the font in the cell's tag and calls the long-click listener supplied by the fragment. That
 * listener asks the fonts manager to remove the font and, on success, reloads the adapter from the
 * manager. A "get more fonts" entry is wired to the listener if the device is online when the view
 * is created, and hidden otherwise.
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
import brinofen.stickermakerwhatsapp.boilerplate.utils.BasicNetworkType;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;
import brinofen.stickermakerwhatsapp.image_editor.utils.CustomFont;
import brinofen.stickermakerwhatsapp.image_editor.utils.CustomFontLanguage;
import brinofen.stickermakerwhatsapp.image_editor.utils.CustomFontsManager;

import java.util.ArrayList;
import java.util.HashMap;

public class SelectDownloadedFontFragment extends FbbFragment {
    GridView gvFonts;
    SelectDownloadedFontFragmentListener parentListener;
    CustomFontLanguage customFontLanguage;
    CustomFontFamiliesAdapter customFontFamiliesAdapter;

    /**
     * Sample texts drawn in each font: the Unicode text for fonts that support Unicode, the ASCII
     * text for the rest.
     */
    String displayTextInUnicode, displayTextInAscii;

    /**
     * All state, the listener included, is set on fields here rather than passed through the
     * arguments bundle.
     */
    public static SelectDownloadedFontFragment newInstance(CustomFontLanguage customFontLanguage, String displayTextInUnicode, String displayTextInAscii, SelectDownloadedFontFragmentListener parentListener) {
        SelectDownloadedFontFragment downloadedFontsFragment = new SelectDownloadedFontFragment();
        downloadedFontsFragment.parentListener = parentListener;
        downloadedFontsFragment.customFontLanguage = customFontLanguage;
        downloadedFontsFragment.displayTextInUnicode = displayTextInUnicode;
        downloadedFontsFragment.displayTextInAscii = displayTextInAscii;
        return downloadedFontsFragment;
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
        rootView = inflater.inflate(R.layout.fragment_select_downloaded_font, container, false);
        return rootView;
    }

    @Override
    protected void initialize() {
        // The grid is built before the buttons; both need rootView to be inflated first.
        initializeVariables();
        initializeButtons();
    }

    @Override
    protected void initializeVariables() {
        initializeFontsGridView();
    }

    @Override
    protected void initializeButtons() {

        // Connectivity is checked only once, here; the entry stays hidden even if the device comes
        // online later.
        if (BasicNetworkType.isConnectedToInternet(getActivity())) {
            rootView.findViewById(R.id.llGetMoreFonts).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    parentListener.onGetMoreFontsClicked();
                }
            });
        } else {
            rootView.findViewById(R.id.llGetMoreFonts).setVisibility(View.GONE);
        }
    }

    public interface SelectDownloadedFontFragmentListener {
        void onDownloadedFontSelected(CustomFont selectedFont);

        void onGetMoreFontsClicked();
    }

    private void initializeFontsGridView() {
        gvFonts = (GridView) rootView.findViewById(R.id.gvDownloadedFonts);

        // This listener is not attached to any view as a long-click handler; the adapter calls it
        // from the delete button, with the font stored in the view's tag.
        customFontFamiliesAdapter = new CustomFontFamiliesAdapter(getActivity(), displayTextInUnicode, displayTextInAscii, customFontLanguage, new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                onDeleteCustomFontClicked((CustomFont) view.getTag());
                return true;
            }
        });

        gvFonts.setAdapter(customFontFamiliesAdapter);
        gvFonts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                CustomFont selectedFont = (CustomFont) customFontFamiliesAdapter.getItem(position);
                parentListener.onDownloadedFontSelected(selectedFont);
            }
        });
    }

    /**
     * The grid is reloaded and a toast shown only when the manager reports that the font was
     * removed; otherwise nothing changes on screen.
     */
    private void onDeleteCustomFontClicked(CustomFont customFont) {
        CustomFontsManager customFontsManager = CustomFontsManager.getSharedInstance(getActivity(), customFontLanguage);
        log("font deleting : " + customFont);
        boolean deleted = customFontsManager.removeDownloadedCustomFont(customFont);

        if (deleted) {
            customFontFamiliesAdapter.reloadCustomFonts(true);
            FbbUtils.showShortToast(getActivity(),"Font Deleted ");
        }
    }

    /**
     * Does nothing until the view has been created and the adapter exists.
     */
    public void reloadGridView() {
        if (customFontFamiliesAdapter != null) {
            customFontFamiliesAdapter.reloadCustomFonts(true);
        }
    }


    static class CustomFontFamiliesAdapter extends BaseAdapter {
        ArrayList<CustomFont> customFonts = new ArrayList<>();
        CustomFontLanguage customFontLanguage;
        Context context;
        LayoutInflater layoutInflater;
        String displayTextInUnicode, displayTextInAscii;
        View.OnLongClickListener onDeleteButtonClickedListener;

        public CustomFontFamiliesAdapter(Context context, String displayTextInUnicode, String displayTextInAscii, CustomFontLanguage customFontLanguage, View.OnLongClickListener onDeleteButtonClickedListener) {
            this.context = context;
            this.displayTextInUnicode = displayTextInUnicode;
            this.displayTextInAscii = displayTextInAscii;
            this.customFontLanguage = customFontLanguage;
            this.onDeleteButtonClickedListener = onDeleteButtonClickedListener;
            layoutInflater = LayoutInflater.from(context);
            // Fills the list without notifying, because no grid is attached to the adapter yet.
            reloadCustomFonts(false);
        }

        /**
         * Holds one view per font id and is never cleared, so after a reload a font with the same
         * id shows the view built the first time.
         */
        HashMap<String, View> viewsCache = new HashMap<>();

        public void reloadCustomFonts(boolean notifyDataSetChanged) {
            customFonts.clear();
            customFonts.addAll(CustomFontsManager.getSharedInstance(context, customFontLanguage).getDownloadedCustomFonts());

            if (notifyDataSetChanged) {
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return customFonts.size();
        }

        @Override
        public Object getItem(int position) {
            return customFonts.get(position);
        }

        @Override
        public long getItemId(int id) {
            // Ids are unused, because clicks are resolved by position.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            final CustomFont customFont = customFonts.get(position);

            final View viewToReturn;

            // Cached views return here, before the delete button code below, so the button's
            // visibility and click handler are set only when a view is first built.
            if (viewsCache.containsKey(customFont.getId())) {
                return viewsCache.get(customFont.getId());
            } else {

                viewToReturn = layoutInflater.inflate(R.layout.item_tv_select_font_family, viewGroup, false);

                TextView tvDisplayText = (TextView) viewToReturn.findViewById(R.id.tvDisplayText);
                TextView tvFontFamilyName = (TextView) viewToReturn.findViewById(R.id.tvFontFamilyName);

                tvFontFamilyName.setText(customFont.getFontFamily());

                // The Unicode logo is toggled only for Hindi; for other languages it keeps the
                // visibility given in the layout.
                if (customFontLanguage == CustomFontLanguage.HINDI) {
                    if (customFont.isUnicodeSupported()) {
                        viewToReturn.findViewById(R.id.imgUnicodeLogo).setVisibility(View.VISIBLE);
                    } else {
                        viewToReturn.findViewById(R.id.imgUnicodeLogo).setVisibility(View.GONE);
                    }
                }

                if (customFont.isUnicodeSupported()) {
                    FbbUtils.log("Setting u value for " + customFont.getFontFamily() + " - (" + displayTextInUnicode + ")");
                    // Fonts that are upper case only get the Unicode text upper-cased with the
                    // English locale, so the result does not depend on the device locale: "abc"
                    // becomes "ABC".
                    if (customFont.isUpperCaseOnly()) {
                        tvDisplayText.setText(displayTextInUnicode.toUpperCase(FbbUtils.getEnglishLocale()));
                    } else {
                        tvDisplayText.setText(displayTextInUnicode);
                    }
                } else {
                    FbbUtils.log("Setting a value for " + customFont.getFontFamily() + " - (" + displayTextInAscii + ")");
                    tvDisplayText.setText(displayTextInAscii);
                }

                tvDisplayText.setTypeface(customFont.getTypeface(context));
                viewsCache.put(customFont.getId(), viewToReturn);

            }
            // Only fonts marked as downloaded get a visible delete button.
            if (customFont.isDownloaded()) {
                viewToReturn.findViewById(R.id.imgDeleteDownloadedFontButton).setVisibility(View.VISIBLE);
                viewToReturn.findViewById(R.id.imgDeleteDownloadedFontButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The tag carries the font to the fragment's listener, which reads it back
                        // with getTag.
                        viewToReturn.setTag(customFont);
                        onDeleteButtonClickedListener.onLongClick(viewToReturn);
                    }
                });
            } else {
                viewToReturn.findViewById(R.id.imgDeleteDownloadedFontButton).setVisibility(View.GONE);
            }

            return viewToReturn;
        }
    }
}
