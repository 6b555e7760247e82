/*
 * Shows a full-screen, untitled dialog with two tabs, one for online watermark images and one for
 * images on the device, each held by a child fragment. Whichever child reports a selection, this
 * dialog passes the image file name to its own listener and dismisses itself. Cancelling the
 * dialog calls onWatermarkImageCancelled instead. The pager adapter creates each child the first
 * time its page is requested, keeps it in a field, and gives it this dialog as its listener.
 */
package brinofen.stickermakerwhatsapp.image_editor.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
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

public class SelectWatermarkFragment extends FbbDialogFragment implements SelectLocalWatermarkImageFragment.SelectLocalWatermarkImageFragmentListener, SelectOnlineWatermarkImageFragment.SelectOnlineWatermarkImageFragmentListener {

    /**
     * Set only through newInstance; onCancel checks it for null before use.
     */
    SelectWatermarkFragmentListener parentListener;

    TabLayout tlMain;
    ViewPager mViewPager;

    SelectCustomFontPagerAdapter selectCustomFontPagerAdapter;

    /**
     * Child tab fragments, created on demand by the pager adapter's getItem and reused after that.
     */
    SelectLocalWatermarkImageFragment selectLocalWatermarkImageFragment = null;
    SelectOnlineWatermarkImageFragment selectOnlineWatermarkImageFragment = null;

    public static SelectWatermarkFragment newInstance(SelectWatermarkFragmentListener objRef) {
        SelectWatermarkFragment f = new SelectWatermarkFragment();
        f.parentListener = objRef;
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (parentListener != null) {
            parentListener.onWatermarkImageCancelled();
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Dialog d = getDialog();
        if (d != null)
        {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            // The same MATCH_PARENT value is used for both width and height, so the dialog fills
            // the screen.
            d.getWindow().setLayout(width, width);
        }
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
        rootView =  inflater.inflate(R.layout.fragment_select_watermark, container, false);
        return rootView;
    }

    @Override
    protected void initialize() {
        initializeVariables();
        initializeViewPagers();
    }

    @Override
    protected void initializeViewPagers() {
        tlMain = (TabLayout)rootView.findViewById(R.id.tlMain);
        mViewPager = (ViewPager) rootView.findViewById(R.id.viewPager);
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                log(" vp page changed :  "+position);

            }
        });

        // The child fragment manager makes the tab fragments belong to this dialog rather than to
        // the hosting activity.
        selectCustomFontPagerAdapter = new SelectCustomFontPagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(selectCustomFontPagerAdapter);
        // A limit of 5 is larger than the 2 pages, so both tab fragments stay alive while the user
        // switches tabs.
        mViewPager.setOffscreenPageLimit(5);
        // Builds the tabs from the adapter's count and page titles.
        tlMain.setupWithViewPager(mViewPager);
    }

    @Override
    public void onLocalWatermarkImageSelected(String imageFileName) {
        log("onLocalWatermarkImageSelected : "+imageFileName);
        // Both selection callbacks end the same way: forward the file name, then dismiss.
        parentListener.onWatermarkImageSelected(imageFileName);
        dismiss();
    }

    @Override
    public void onOnlineWatermarkImageSelected(String imageFileName) {
        log("onOnlineWatermarkImageSelected : "+imageFileName);
        parentListener.onWatermarkImageSelected(imageFileName);
        dismiss();
    }

    @Override
    protected void initializeVariables() {

    }

    public interface SelectWatermarkFragmentListener {
        public void onWatermarkImageSelected(String imageFileName);
        public void onWatermarkImageCancelled();
    }

    public class SelectCustomFontPagerAdapter extends FbbFragmentPagerAdapter {
        public SelectCustomFontPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public FbbFragment getItem(int position) {
            // Position 0 is the online tab and position 1 the device tab; getPageTitle uses the
            // same order.
            switch (position) {
                case 0: {
                    if(selectOnlineWatermarkImageFragment == null) {
                        selectOnlineWatermarkImageFragment = SelectOnlineWatermarkImageFragment.newInstance(SelectWatermarkFragment.this);
                    }
                    return selectOnlineWatermarkImageFragment;
                }
                case 1: {
                    if(selectLocalWatermarkImageFragment == null) {
                        selectLocalWatermarkImageFragment = SelectLocalWatermarkImageFragment.newInstance(SelectWatermarkFragment.this);
                    }
                    return selectLocalWatermarkImageFragment;
                }
                default: {
                    // getCount returns 2, so only positions 0 and 1 are requested.
                    return null;
                }
            }
        }

        @Override
        public int getCount() { return 2; }


        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0: {
                    return "Online";
                }
                case 1: {
                    return "In Device";
                }
                default: {
                    // Not reached while getCount returns 2.
                    return "To Be Implemented";
                }
            }
        }
    }
}
