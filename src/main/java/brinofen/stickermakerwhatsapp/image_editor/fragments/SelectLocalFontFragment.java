/*
 * Shows a grid of fonts found in local storage for one language, each cell previewing sample text
 * in that font, and passes a tapped font to the listener given at creation. onCreateView builds
 * the adapter once, and the adapter takes its list from the shared CustomFontsManager for that
 * language. The adapter keeps one inflated view per font id. The reload button asks the manager to
 * re-read fonts from disk and then refreshes the grid. The help button creates the local font
 * folders for Hindi and English and shows a dialog saying where to put .ttf files.
 */
package brinofen.stickermakerwhatsapp.image_editor.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import brinofen.stickermakerwhatsapp.boilerplate.utils.DeviceStorageType;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbFileSystem;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;
import brinofen.stickermakerwhatsapp.image_editor.utils.CustomFont;
import brinofen.stickermakerwhatsapp.image_editor.utils.CustomFontLanguage;
import brinofen.stickermakerwhatsapp.image_editor.utils.CustomFontsManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

public class SelectLocalFontFragment extends FbbFragment {

    SelectLocalFontFragmentListener parentListener;

    CustomFontFamiliesAdapter customFontFamiliesAdapter;
    String displayTextInUnicode, displayTextInAscii;
    CustomFontLanguage customFontLanguage;

    /**
     * The values are set on fields, not an arguments Bundle, so they live only on this instance.
     * The listener must be non-null because item clicks call it without a check.
     */
    public static SelectLocalFontFragment newInstance(CustomFontLanguage customFontLanguage, String displayTextInUnicode, String displayTextInAscii, SelectLocalFontFragmentListener listener) {
        SelectLocalFontFragment fragment = new SelectLocalFontFragment();
        fragment.parentListener = listener;
        fragment.customFontLanguage = customFontLanguage;
        fragment.displayTextInUnicode = displayTextInUnicode;
        fragment.displayTextInAscii = displayTextInAscii;
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view must be inflated before initialize runs, because every later lookup goes
        // through rootView.
        inflateRootView(inflater, container);
        initialize();
        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        this.rootView = inflater.inflate(R.layout.fragment_select_local_font, container, false);
        return rootView;
    }

    @Override
    protected void initialize() {
        // The grid is set up before the buttons, since the reload button calls into
        // customFontFamiliesAdapter, which initializeVariables creates.
        initializeVariables();
        initializeButtons();
    }

    @Override
    protected void initializeVariables() {
        initializeFontsGridView();
    }

    @Override
    protected void initializeButtons() {

        rootView.findViewById(R.id.llReloadFontsList).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadFontsFromDisk();
            }
        });

        rootView.findViewById(R.id.llHowToAddFont).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHowToAddFontTutorial();
            }
        });

    }


    GridView gvFonts;

    private void initializeFontsGridView() {
        gvFonts = (GridView) rootView.findViewById(R.id.gvLocalFonts);
        // The adapter reads the current local fonts in its constructor, so the grid has items as
        // soon as it is attached.
        customFontFamiliesAdapter = new CustomFontFamiliesAdapter(getActivity(), displayTextInUnicode, displayTextInAscii, customFontLanguage, new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        gvFonts.setAdapter(customFontFamiliesAdapter);

        gvFonts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A null typeface means the font file could not be loaded. Such a font gets a
                // toast and never reaches the listener, so the listener only ever receives fonts
                // whose typeface loaded.
                if (((CustomFont) customFontFamiliesAdapter.getItem(position)).getTypeface(SelectLocalFontFragment.this.getActivity()) == null) {
                    FbbUtils.showShortToast(getActivity(), "Failed to load font file from disk");
                } else {
                    parentListener.onLocalFontSelected((CustomFont) customFontFamiliesAdapter.getItem(position));
                }
            }
        });

    }

    public void showHowToAddFontTutorial() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

        // If directory creation fails, the stack trace is printed and the dialog is still shown.
        try {
            CustomFontLanguage.HINDI.createRequiredLocalFontsDirectories();
            CustomFontLanguage.ENGLISH.createRequiredLocalFontsDirectories();
        } catch (Exception e) {
            e.printStackTrace();
        }

        alertDialog.setTitle("Add more fonts?");

        String msg = "You can find the Local_Fonts folder @ ";
        // The path shown is the absolute local-fonts directory, reformatted by DeviceStorageType
        // for display.
        msg += DeviceStorageType.formatFilePathToFriendlyString(FbbFileSystem.getLocalFontsDirectory().getAbsolutePath()) + ". ";

        msg += "Please add unicode and legacy fonts accordingly.\n";
        msg += "Eg :- To Add a legacy fml font, you can add it to " + CustomFontLanguage.HINDI.getLocalFontsLegacyDirectory() + " folder.\n";
        msg += "Only .ttf files are supported right now.";

        alertDialog.setMessage(msg);

        alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        alertDialog.show();

    }

    /**
     * Holds its own list of fonts, copied from the manager on each reload. viewsCache maps a font
     * id to the row built for it, so each font is inflated once and the grid's recycled
     * convertView is never used.
     */
    static class CustomFontFamiliesAdapter extends BaseAdapter {
        ArrayList<CustomFont> customFonts = new ArrayList<>();
        Context context;
        CustomFontLanguage customFontLanguage;
        LayoutInflater layoutInflater;
        String displayTextInUnicode, displayTextInAscii;
        View.OnLongClickListener onDeleteButtonClickedListener;
        HashMap<String, View> viewsCache = new HashMap<>();

        public CustomFontFamiliesAdapter(Context context, String displayTextInUnicode, String displayTextInAscii, CustomFontLanguage customFontLanguage, View.OnLongClickListener onDeleteButtonClickedListener) {
            this.context = context;
            this.displayTextInUnicode = displayTextInUnicode;
            this.displayTextInAscii = displayTextInAscii;
            this.customFontLanguage = customFontLanguage;
            this.onDeleteButtonClickedListener = onDeleteButtonClickedListener;
            this.layoutInflater = LayoutInflater.from(context);
            reloadCustomFonts(false);
        }

        /**
         * Clears the list, has the manager re-read disk (the flag is passed through), then copies
         * the manager's local fonts. A JSONException during the re-read is printed, and the list
         * is still filled from whatever the manager then holds. The constructor passes false
         * because the grid has no adapter yet. viewsCache is not cleared here, so a font id seen
         * before keeps its earlier row.
         */
        public void reloadCustomFonts(boolean notifyDataSetChanged) {
            customFonts.clear();

            try {
                CustomFontsManager.getSharedInstance(context, customFontLanguage).reloadLocalFontsFromDisk(notifyDataSetChanged);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            ArrayList<CustomFont> localCustomFonts = CustomFontsManager.getSharedInstance(context, customFontLanguage).getLocalCustomFonts();
            this.customFonts.addAll(localCustomFonts);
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
        public long getItemId(int position) {
            // Every item reports id 0; the click handler works by position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CustomFont customFont = customFonts.get(position);

            // A cached row is returned as-is, so its text and typeface stay as first set.
            if (viewsCache.containsKey(customFont.getId())) {
                return viewsCache.get(customFont.getId());
            } else {

                convertView = layoutInflater.inflate(R.layout.item_tv_select_font_family, parent, false);

                TextView tvDisplayTextWithUnicode = (TextView) convertView.findViewById(R.id.tvDisplayText);
                TextView tvFontFamilyName = (TextView) convertView.findViewById(R.id.tvFontFamilyName);

                tvFontFamilyName.setText(customFont.getFontFamily());

                // The unicode logo is toggled only for Hindi; for other languages it keeps the
                // layout's default visibility.
                if (customFontLanguage == CustomFontLanguage.HINDI) {
                    if (customFont.isUnicodeSupported()) {
                        convertView.findViewById(R.id.imgUnicodeLogo).setVisibility(View.VISIBLE);
                    } else {
                        convertView.findViewById(R.id.imgUnicodeLogo).setVisibility(View.GONE);
                    }
                }

                // Unicode fonts preview displayTextInUnicode and legacy fonts preview
                // displayTextInAscii. For an upper-case-only font, "hello" becomes "HELLO" using
                // the English locale, so casing does not follow the device locale.
                if (customFont.isUnicodeSupported()) {
                    FbbUtils.log("Setting u value for " + customFont.getFontFamily() + " - (" + displayTextInUnicode + ")");
                    String fnal = displayTextInUnicode;

                    if (customFont.isUpperCaseOnly()) {
                        fnal = displayTextInUnicode.toUpperCase(FbbUtils.getEnglishLocale());
                    }

                    tvDisplayTextWithUnicode.setText(fnal);
                } else {
                    FbbUtils.log("Setting a value for " + customFont.getFontFamily() + " - (" + displayTextInAscii + ")");
                    tvDisplayTextWithUnicode.setText(displayTextInAscii);
                }

                tvDisplayTextWithUnicode.setTypeface(customFont.getTypeface(context));

                viewsCache.put(customFont.getId(), convertView);

            }
            return convertView;
        }

    }

    /**
     * Valid only after onCreateView, because that is where the adapter is created.
     */
    public void reloadFontsFromDisk() {
        customFontFamiliesAdapter.reloadCustomFonts(true);
    }

    /**
     * Implemented by the host, which receives only fonts whose typeface loaded.
     */
    public interface SelectLocalFontFragmentListener {
        void onLocalFontSelected(CustomFont customFont);
    }

}
