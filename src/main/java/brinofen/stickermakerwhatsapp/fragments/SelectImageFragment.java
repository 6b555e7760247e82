/*
 * Shows a full-screen dialog with two pager tabs, recent images and image folders, whose child
 * fragments report a picked file back through onImageSelected. A pick stores the file in
 * selectedFile and opens a confirmation overlay with a zoomable preview that loads asynchronously.
 * Confirming passes the file's absolute path to parentListener and dismisses the dialog, while
 * releasing a touch on the overlay or pressing back hides it and clears selectedFile. With no
 * selection, back cancels through parentListener, except on the folders tab, where that child
 * fragment's handleOnBackPressed decides. newInstance is the only place parentListener is set, so
 * it must be used before any selection or back press.
 */
package brinofen.stickermakerwhatsapp.fragments;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import brinofen.stickermakerwhatsapp.R;
import brinofen.stickermakerwhatsapp.boilerplate.base.FbbDialogFragment;
import brinofen.stickermakerwhatsapp.boilerplate.media.FileIconLoader;
import brinofen.stickermakerwhatsapp.interfaces.OnImageSelectedListener;

import java.io.File;
import java.util.Locale;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Full screen dialog for picking an image from the recent images or from the image folders.
 */
public class SelectImageFragment extends FbbDialogFragment implements OnImageSelectedListener {

    /**
     * Tag whose FileIconLoader cache is destroyed in onDestroy.
     */
    public static final String IMAGE_CACHE_TAG = "SelectImageActivity_IMAGE_CACHE_TAG";
    public static final String SELECTED_IMAGE_PATH = "SELECTED_IMAGE_PATH";

    private TabLayout mTabLayout;
    private View imgBackButton;

    SectionsPagerAdapter mSectionsPagerAdapter;
    ViewPager mViewPager;

    View llConfirmImageContainer;
    View btnConfirm;
    View localPreviewPanel;
    ImageView imgLocalZoomablePreviewCustomIcon;
    PhotoViewAttacher imgLocalZoomablePreviewCustomIconPhotoViewAttacher;
    File selectedFile;
    /**
     * Guards the one-time lookup of the overlay's views and listeners, which happens lazily on the
     * first selection rather than in initializeVariables.
     */
    boolean isConfirmImageDialogInitialized = false;

    int selectedImageLayerId = -1;

    // page shown when the fragment opens
    private int selectedPageIndex = 0;
    /**
     * Assigned only in newInstance; returnSelectedItemToCaller and handleBackPressed call it
     * without checking it first.
     */
    SelectImageFragmentListener parentListener;

    /**
     * Returns a new instance of this fragment reporting to the given listener.
     */
    public static SelectImageFragment newInstance(SelectImageFragmentListener parentListener) {
        SelectImageFragment fragment = new SelectImageFragment();
        fragment.parentListener = parentListener;
        return fragment;
    }

    public SelectImageFragment() {

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Subclassed so the system back key goes through handleBackPressed, which closes an open
        // preview before it ever dismisses the dialog.
        Dialog dialog = new Dialog(
                getActivity(),
                getTheme()){
            @Override
            public void onBackPressed() {
                handleBackPressed();
            }
        };

        // Window features must be requested before content is added, which is why this happens
        // while the dialog is created and before the view is attached.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();

        //test if dialog is null
        if (dialog != null) {
            // Stretches the window to fill the screen; the window exists by onStart, and the null
            // check covers a fragment not shown as a dialog.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflateRootView assigns the rootView field that initialize reads, so it must run first.
        inflateRootView(inflater, container);
        initialize();
        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_select_image, container, false);
        return rootView;
    }

    @Override
    protected void initialize() {
        initializeVariables();
    }

    @Override
    protected void initializeVariables() {

        llConfirmImageContainer = rootView.findViewById(R.id.llConfirmImageContainer);

        // The confirmation overlay stays hidden until onImageSelected shows it.
        llConfirmImageContainer.setVisibility(View.GONE);

        // Set up the tabs.
        mTabLayout = (TabLayout) rootView.findViewById(R.id.tlMain);

        // back button closes the fragment
        imgBackButton = rootView.findViewById(R.id.imgBackButton);


        // Create the adapter that will return a fragment for each of the two
        // sections.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) rootView.findViewById(R.id.pager);
        // we should avoid fragment reloading, so we keep all of them over the same task
        mViewPager.setOffscreenPageLimit(mSectionsPagerAdapter.getCount());
        mViewPager.setAdapter(mSectionsPagerAdapter);


        for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++){
            mTabLayout.newTab().setText(mSectionsPagerAdapter.getPageTitle(i));
        }

        // Fills the tab strip from the adapter's page titles and keeps tab and page selection in
        // step.
        mTabLayout.setupWithViewPager(mViewPager);

        // selectedPageIndex is 0 here, so the dialog opens on the recent images page.
        mViewPager.setCurrentItem(selectedPageIndex);

        imgBackButton.setClickable(true);
        imgBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBackPressed();
            }
        });
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        if(imgLocalZoomablePreviewCustomIconPhotoViewAttacher != null){
            imgLocalZoomablePreviewCustomIconPhotoViewAttacher.cleanup();
            imgLocalZoomablePreviewCustomIconPhotoViewAttacher = null;
        }

        // Releases the FileIconLoader cache kept under IMAGE_CACHE_TAG once the fragment is gone.
        FileIconLoader.destroyCacheForTag(IMAGE_CACHE_TAG);
    }

    @Override
    public void onPause() {
        super.onPause();
        log("On Pause Called : " + selectedFile);
    }

    @Override
    public void onResume() {
        super.onResume();
        log("On Resume Called : " + selectedFile);
    }

    public void showOnItemSelectedWindow(File file) {
        if(!isConfirmImageDialogInitialized){
            initializeConfirmImageDialog();
            isConfirmImageDialogInitialized = true;
        }

        setUpLocalZoomableImageView(file);

        llConfirmImageContainer.setVisibility(View.VISIBLE);
    }

    public void returnSelectedItemToCaller() {
        // selectedFile is non-null here because the confirm button only becomes reachable after
        // onImageSelected has set it and shown the overlay.
        log("returnSelectedItemToCaller : " + selectedFile.getAbsolutePath());
        parentListener.onImageSelected(selectedFile.getAbsolutePath());
        dismiss();
    }

    @Override
    public void onImageSelected(File selectedFile) {

        // While a file is pending confirmation, a second pick is ignored; for example, tapping A
        // and then B keeps A until hideOnItemSelectedWindow clears the selection.
        if (this.selectedFile != null) {
            log("Item Selected two times : \n" + this.selectedFile.getName() + " -- " + selectedFile.getName());
            return;
        }
        this.selectedFile = selectedFile;
        log("Item Selected : \n" + this.selectedFile);
        showOnItemSelectedWindow(this.selectedFile);
    }

    /**
     * An open preview is closed first. Otherwise the recents page (index 0) cancels at once, while
     * the folders page (index 1) cancels only when ListImageFoldersFragment.handleOnBackPressed
     * returns true. The cast relies on getItem(1) having created secondFragment, which the
     * offscreen limit of two makes happen along with the first page.
     */
    public void handleBackPressed() {
        // we should close any open dialog before exiting out completely from activity
        if (selectedFile != null) {
            hideOnItemSelectedWindow();
        } else if(mViewPager.getCurrentItem() != 1 || ((ListImageFoldersFragment)mSectionsPagerAdapter.secondFragment).handleOnBackPressed()){
            parentListener.onImageCancelled();
            dismiss();
        }
    }

    private void initializeConfirmImageDialog() {

        btnConfirm = llConfirmImageContainer.findViewById(R.id.llConfirmImageButton);

        localPreviewPanel = rootView.findViewById(R.id.localPreviewPanel);

        imgLocalZoomablePreviewCustomIcon = (ImageView) localPreviewPanel.findViewById(R.id.imgLocalZoomablePreviewCustomIcon);

        // Releasing a touch anywhere on the overlay hides the preview.
        llConfirmImageContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    hideOnItemSelectedWindow();
                }

                // return false as we are going to propagate this event
                return false;
            }
        });

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnSelectedItemToCaller();
            }
        });
    }

    public void hideOnItemSelectedWindow() {
        // Clearing the selection both allows a new pick and makes a preview load that is still
        // running discard its bitmap, since it compares against selectedFile.
        selectedFile = null;

        llConfirmImageContainer.setVisibility(View.GONE);
    }

    private void setUpLocalZoomableImageView(final File file) {
        // Clears the previous file's image so it isn't shown while the new one loads.
        imgLocalZoomablePreviewCustomIcon.setImageBitmap(null);

        // One PhotoViewAttacher is created and reused; update() makes it recalculate zoom and
        // position after the drawable changes.
        if (imgLocalZoomablePreviewCustomIconPhotoViewAttacher != null) {
            imgLocalZoomablePreviewCustomIconPhotoViewAttacher.update();
        } else {
            imgLocalZoomablePreviewCustomIconPhotoViewAttacher = new PhotoViewAttacher(imgLocalZoomablePreviewCustomIcon);
        }

        new FileIconLoader(getActivity(), file, new FileIconLoader.OnFileIconLoaderListener() {
            @Override
            public void onFileIconLoadingComplete(Bitmap loadedBitmap) {
                // The load is asynchronous, so the result is dropped if the preview was hidden,
                // another file was selected or the activity finished meanwhile.
                if (file.equals(selectedFile) && !isActivityFinished()) {
                    imgLocalZoomablePreviewCustomIcon.setImageBitmap(loadedBitmap);

                    imgLocalZoomablePreviewCustomIconPhotoViewAttacher.update();
                }
            }

            @Override
            public void onFileIconLoadingError() {
                if (selectedFile != null && !isActivityFinished()) {
                    // Uses selectedFile rather than the loaded file, so the fallback icon matches
                    // whatever is currently selected.
                    imgLocalZoomablePreviewCustomIcon.setImageBitmap(FileIconLoader.getDefaultIconFromExtension(getActivity(), selectedFile));

                    imgLocalZoomablePreviewCustomIconPhotoViewAttacher.update();
                }
            }
        }, true, FileIconLoader.THUMBNAIL_SIZE.GOOD).executeOnPreferredExecutor();
    }

    /**
     * A {@link android.support.v4.app.FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public Fragment firstFragment = null;
        public Fragment secondFragment = null;

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            switch (position) {
                case 0:
                    // The recents page receives position + 1, so it is created with 1.
                    firstFragment = ListRecentImagesFragment.newInstance(position + 1, SelectImageFragment.this);
                    return firstFragment;
                case 1:
                    secondFragment = ListImageFoldersFragment.newInstance(SelectImageFragment.this);
                    return secondFragment;
            }
            // Only positions 0 and 1 exist because getCount returns 2.
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // A fixed locale makes the upper-casing independent of the device language, where
            // rules such as Turkish dotted i would change the letters.
            Locale l = Locale.ENGLISH;
            switch (position) {
                case 0:
                    // recent images first
                    return getString(R.string.title_sectionImageRecents).toUpperCase(l);
                case 1:
                    // folders second
                    return getString(R.string.title_sectionImageFolders).toUpperCase(l);
            }
            return null;
        }

        @Override
        public int getCount() {
            // only two pages
            return 2;
        }
    }

    /**
     * Callback to the host: onImageSelected receives the confirmed file's absolute path, and
     * onImageCancelled fires when back closes the dialog without a selection.
     */
    public interface SelectImageFragmentListener{
        void onImageSelected(String imagePath);

        void onImageCancelled();
    }
}
