/*
 * Shows a full-screen, see-through dialog with four font-picker tabs in a ViewPager: recent,
 * in-built, downloaded and custom. The pager adapter creates each tab fragment on first request
 * and caches it, passing the same language, sample strings and this fragment as its listener. When
 * a tab reports a chosen font, this fragment adds it to the recently-used list for the language,
 * passes it to the parent listener and dismisses. The back key tells the parent the dialog was
 * cancelled and then dismisses; cancels that come from the tabs are only logged.
 */
package brinofen.stickermakerwhatsapp.image_editor.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import brinofen.stickermakerwhatsapp.R;
import brinofen.stickermakerwhatsapp.boilerplate.base.FbbDialogFragment;
import brinofen.stickermakerwhatsapp.boilerplate.base.FbbFragment;
import brinofen.stickermakerwhatsapp.boilerplate.widgets.viewpager.adapters.FbbFragmentPagerAdapter;
import brinofen.stickermakerwhatsapp.image_editor.utils.CustomFont;
import brinofen.stickermakerwhatsapp.image_editor.utils.CustomFontLanguage;
import brinofen.stickermakerwhatsapp.image_editor.utils.CustomFontsManager;

public class SelectFontFamilyFragment extends FbbDialogFragment implements SelectInbuiltFontFragment.SelectInbuiltFontFragmentListener,
        SelectDownloadedFontFragment.SelectDownloadedFontFragmentListener,
        SelectRecentlyUsedFontFragment.SelectRecentlyUsedFontFragmentListener,
        SelectLocalFontFragment.SelectLocalFontFragmentListener {

    /**
     * Passed to every tab, and it also selects which CustomFontsManager shared instance records
     * recent fonts.
     */
    CustomFontLanguage customFontLanguage;

    /**
     * Sample text in two forms, passed unchanged to each tab.
     */
    String displayTextInUnicode;
    String displayTextInAscii;

    TabLayout tlMain;
    ViewPager mViewPager;
    SelectCustomFontPagerAdapter selectCustomFontPagerAdapter;
    SelectFontFamilyFragmentListener parentListener;
    /**
     * Tab fragments are kept once getItem creates them, so reloadDownloadedFonts can reach the
     * downloaded tab; each stays null until the pager asks for its page.
     */
    SelectDownloadedFontFragment selectDownloadedFontFragment = null;
    SelectInbuiltFontFragment selectInbuiltFontFragment = null;
    SelectLocalFontFragment selectLocalFontFragment = null;
    SelectRecentlyUsedFontFragment selectRecentlyUsedFontFragment = null;

    public static SelectFontFamilyFragment newInstance(CustomFontLanguage customFontLanguage,
                                                       String displayTextInUnicode,
                                                       String displayTextInAscii,
                                                       SelectFontFamilyFragmentListener parentListener) {
        SelectFontFamilyFragment f = new SelectFontFamilyFragment();
        f.parentListener = parentListener;
        f.customFontLanguage = customFontLanguage;
        f.displayTextInUnicode = displayTextInUnicode;
        f.displayTextInAscii = displayTextInAscii;
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A Dialog subclass sends the back key to handleBackPressed, so the parent hears the
        // cancel instead of the dialog just closing.
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                handleBackPressed();
            }
        };
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Makes the window background transparent, so only the inflated layout is drawn.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Unlike the filter dialog, this uses the inflater and container it is given.
        inflateRootView(inflater, container);
        initialize();
        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_select_font_family, container, false);
        return rootView;
    }

    @Override
    protected void initialize() {
        initializeVariables();
        initializeViewPagers();
    }

    @Override
    protected void initializeViewPagers() {
        tlMain = (TabLayout) rootView.findViewById(R.id.tlMain);

        mViewPager = (ViewPager) rootView.findViewById(R.id.viewPager);
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                log(" vp page changed :  " + position);
            }
        });

        selectCustomFontPagerAdapter = new SelectCustomFontPagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(selectCustomFontPagerAdapter);
        // A limit of 5 is more than the three neighbours any of the four pages can have, so once
        // created, no page is destroyed while swiping.
        mViewPager.setOffscreenPageLimit(5);

        // The tab labels come from the adapter's getPageTitle.
        tlMain.setupWithViewPager(mViewPager);
    }

    @Override
    protected void initializeVariables() {

    }

    @Override
    public void onRecentlyUsedFontSelected(CustomFont selectedFont) {
        log("onRecentlyUsedFontSelected : " + selectedFont);
        // The recent list is updated before the parent is told, and dismiss comes last; each of
        // the other selection callbacks follows the same order.
        CustomFontsManager.getSharedInstance(getActivity(), customFontLanguage).saveToRecentlyUsedCustomFonts(selectedFont);
        parentListener.onFontFamilySelected(selectedFont);
        dismiss();
    }

    @Override
    public void onRecentlyUsedFontCancelled() {
        // A cancel from a tab only logs; the dialog stays open.
        log("onRecentlyUsedFontCancelled : ");
    }

    @Override
    public void onInbuiltFontSelected(CustomFont selectedFont) {
        log("onInbuiltFontSelected : " + selectedFont);
        CustomFontsManager.getSharedInstance(getActivity(), customFontLanguage).saveToRecentlyUsedCustomFonts(selectedFont);
        parentListener.onFontFamilySelected(selectedFont);
        dismiss();
    }

    @Override
    public void onInbuiltFontCancelled() {
        log("onInbuiltFontCancelled : ");
    }

    @Override
    public void onDownloadedFontSelected(CustomFont selectedFont) {
        log("onDownloadedFontSelected : " + selectedFont);
        CustomFontsManager.getSharedInstance(getActivity(), customFontLanguage).saveToRecentlyUsedCustomFonts(selectedFont);
        parentListener.onFontFamilySelected(selectedFont);
        dismiss();
    }

    @Override
    public void onGetMoreFontsClicked() {
        // Forwarded without dismissing, so the picker stays open.
        parentListener.onGetMoreFontsClicked();
    }

    @Override
    public void onLocalFontSelected(CustomFont selectedFont) {
        log("onLocalFontSelected : " + selectedFont);
        CustomFontsManager.getSharedInstance(getActivity(), customFontLanguage).saveToRecentlyUsedCustomFonts(selectedFont);
        parentListener.onFontFamilySelected(selectedFont);
        dismiss();
    }

    /**
     * Does nothing if the downloaded tab has not been created yet.
     */
    public void reloadDownloadedFonts() {
        if (selectDownloadedFontFragment != null) {
            selectDownloadedFontFragment.reloadGridView();
        }
    }

    private void handleBackPressed() {
        // The parent is notified before dismiss, the same order used for a font selection.
        parentListener.onFontFamilyCancelled();
        dismiss();
    }

    public interface SelectFontFamilyFragmentListener {
        void onFontFamilySelected(CustomFont selectedFont);

        void onFontFamilyCancelled();

        void onGetMoreFontsClicked();
    }

    public class SelectCustomFontPagerAdapter extends FbbFragmentPagerAdapter {

        public SelectCustomFontPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public FbbFragment getItem(int position) {
            // Each case creates its fragment once and returns the cached instance after that; a
            // position outside 0 to 3 returns null, but getCount keeps the pager within that
            // range.
            switch (position) {
                case 0:
                    if (selectRecentlyUsedFontFragment == null) {
                        selectRecentlyUsedFontFragment = SelectRecentlyUsedFontFragment.newInstance(customFontLanguage,
                                displayTextInUnicode,
                                displayTextInAscii,
                                SelectFontFamilyFragment.this);
                    }
                    return selectRecentlyUsedFontFragment;
                case 1:
                    if (selectInbuiltFontFragment == null) {
                        selectInbuiltFontFragment = SelectInbuiltFontFragment.newInstance(customFontLanguage,
                                displayTextInUnicode,
                                displayTextInAscii,
                                SelectFontFamilyFragment.this);
                    }
                    return selectInbuiltFontFragment;
                case 2:
                    if (selectDownloadedFontFragment == null) {
                        selectDownloadedFontFragment = SelectDownloadedFontFragment.newInstance(customFontLanguage,
                                displayTextInUnicode,
                                displayTextInAscii,
                                SelectFontFamilyFragment.this);
                    }
                    return selectDownloadedFontFragment;
                case 3:
                    if (selectLocalFontFragment == null) {
                        selectLocalFontFragment = SelectLocalFontFragment.newInstance(customFontLanguage,
                                displayTextInUnicode,
                                displayTextInAscii,
                                SelectFontFamilyFragment.this);
                    }
                    return selectLocalFontFragment;
            }
            return null;
        }

        @Override
        public int getCount() {
            // Four tabs; this count must match the cases in getItem and getPageTitle.
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "Recent";
                case 1:
                    return "In-built";
                case 2:
                    return "Downloaded";
                case 3:
                    return "Custom";
                default:
                    // Not reached while getCount returns 4.
                    return "To Be Implemented";
            }
        }
    }
}
