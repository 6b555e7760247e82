/*
 * Runs a full-screen image picker dialog with four tabs of image lists, where a pick leads to a
 * confirm overlay and then a result sent to the caller. The child list fragments call back into
 * onImageSelected(File), which stores the file in selectedFile and shows the confirm overlay with
 * a zoomable preview that loads asynchronously. Pressing the confirm button sends the file's
 * absolute path to parentListener and dismisses the dialog. The back key and the on-screen back
 * arrow both go through handleBackPressed, which closes the overlay, lets a folder tab handle the
 * press, or reports a cancel. selectedFile is the shared gate: while it is non-null the overlay is
 * open and new picks are ignored.
 */
package brinofen.stickermakerwhatsapp.image_editor.activities;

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
import brinofen.stickermakerwhatsapp.image_editor.fragments.ListImageFoldersFragment;
import brinofen.stickermakerwhatsapp.image_editor.fragments.ListRecentImagesFragment;
import brinofen.stickermakerwhatsapp.image_editor.interfaces.OnImageSelectedListener;

import java.io.File;
import java.util.Locale;

import uk.co.senab.photoview.PhotoViewAttacher;

public class SelectImageFragment extends FbbDialogFragment implements OnImageSelectedListener {

    View llConfirmImageContainer;
    View btnConfirm;
    View localPreviewPanel;
    ImageView imgLocalZoomablePreviewCustomIcon;
    PhotoViewAttacher imgLocalZoomablePreviewCustomIconPhotoViewAttacher;
    SelectImageFragmentListener parentListener;
    int selectedImageLayerId = -1;
    /**
     * Non-null exactly while the confirm overlay is meant to be open; hideOnItemSelectedWindow
     * resets it to null, and the async preview callbacks compare against it to drop late results.
     */
    File selectedFile; // Selected File object

    public static final String SELECTED_IMAGE_PATH = "SELECTED_IMAGE_PATH";


    /**
     * Key under which onDestroy asks FileIconLoader to discard its cached icons when this dialog
     * is destroyed.
     */
    public static final String IMAGE_CACHE_TAG = "SelectImageActivity_IMAGE_CACHE_TAG";

    SectionsPagerAdapter mSectionsPagerAdapter;
    ViewPager mViewPager;
    private TabLayout mTabLayout;
    private View imgBackButton;
    private int selectedPageIndex = 0;
    /**
     * Lets the overlay's listeners and views be looked up once, on the first pick, rather than in
     * initializeVariables.
     */
    boolean isConfirmImageDialogInitialized = false;

    public SelectImageFragment() {

    }

    /**
     * parentListener is assigned only here, and both the confirm and the cancel paths call it
     * directly, so the fragment is expected to be built through this factory.
     */
    public static SelectImageFragment newInstance(SelectImageFragmentListener parentListener) {
        SelectImageFragment frag = new SelectImageFragment();

        frag.parentListener = parentListener;

        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Overrides the dialog's back handling so the hardware back key follows the same steps as
        // the on-screen back arrow instead of always dismissing.
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            // Route the back button through the fragment's own handling
            @Override
            public void onBackPressed() {
                handleBackPressed();
            }
        };

        // Window features have to be requested before content is set, which is why this happens
        // here, before DialogFragment attaches the view from onCreateView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog d = getDialog();

        if (d != null) {
            // Both dimensions are set to MATCH_PARENT so the dialog fills the screen. This is
            // applied in onStart, once the dialog's window is in place.
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            d.getWindow().setLayout(width, height);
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
        // The confirm overlay starts hidden and only appears after a file is picked.
        llConfirmImageContainer.setVisibility(View.GONE);

        mTabLayout = (TabLayout) rootView.findViewById(R.id.tlMain);
        imgBackButton = rootView.findViewById(R.id.imgBackButton);

        mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());
        mViewPager = (ViewPager) rootView.findViewById(R.id.pager);
        // The limit is the page count (4), so every tab's fragment is created and kept alive.
        // handleBackPressed depends on the fragment fields that getItem fills in.
        mViewPager.setOffscreenPageLimit(mSectionsPagerAdapter.getCount());
        mViewPager.setAdapter(mSectionsPagerAdapter);

        for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++)
            mTabLayout.newTab().setText(mSectionsPagerAdapter.getPageTitle(i));

        // Builds the visible tabs from the adapter's getPageTitle values and keeps tab selection
        // in step with swiping.
        mTabLayout.setupWithViewPager(mViewPager);
        mViewPager.setCurrentItem(0);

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
        // Releases the preview's zoom attacher, if one was ever created, and the icon cache for
        // IMAGE_CACHE_TAG.
        super.onDestroy();

        // Cleanup
        if (imgLocalZoomablePreviewCustomIconPhotoViewAttacher != null) {
            imgLocalZoomablePreviewCustomIconPhotoViewAttacher.cleanup();
            imgLocalZoomablePreviewCustomIconPhotoViewAttacher = null;
        }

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

    /**
     * The overlay is wired on the first call only. Every call loads a new preview and then makes
     * the overlay visible.
     */
    public void showOnItemSelectedWindow(File selectedFile) {
        if (!isConfirmImageDialogInitialized) {
            initializeConfirmImageDialog();
            isConfirmImageDialogInitialized = true;
        }

        setUpLocalZoomableImageView(selectedFile);
        llConfirmImageContainer.setVisibility(View.VISIBLE);
    }

    /**
     * selectedFile must be non-null here. The only caller is the confirm button, which sits inside
     * the overlay shown after a pick. The path is delivered before dismiss.
     */
    public void returnSelectedItemToCaller() {
        log("returnSelectedItemToCaller : " + selectedFile.getAbsolutePath());
        parentListener.onImageSelected(selectedFile.getAbsolutePath());
        dismiss();
    }

    @Override
    public void onImageSelected(File selectedFile) {
        // A second pick while the overlay is open is logged and ignored. The first file stays
        // selected until hideOnItemSelectedWindow clears it.
        if (this.selectedFile != null) {
            // This behaviour should not be allowed
            log("Item Selected two times : \n" + this.selectedFile.getName() + " -- " + selectedFile.getName());
            return;
        }

        this.selectedFile = selectedFile;

        log("Item Selected : \n" + this.selectedFile);

        showOnItemSelectedWindow(this.selectedFile);
    }


    /**
     * Provides the four tabs and keeps each fragment it creates in a public field, so
     * handleBackPressed can reach the folder tabs.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        public Fragment allFolderImagesFragment = null;
        public Fragment cameraFragment = null;
        public Fragment recentImagesFragment = null;
        public Fragment whatsAppImagesFragment = null;

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Turns the 0-based pager index into the 1-based cases below. For example, pager index
            // 2 becomes case 3, the WhatsApp folders list.
            position++;

            switch (position) {
                case 1:
                    // Recents and Camera both use ListRecentImagesFragment. Recents passes a null
                    // filter, and Camera passes a bucket_display_name clause that matches names
                    // containing Camera or DCIM.
                    recentImagesFragment = ListRecentImagesFragment.newInstance(position, SelectImageFragment.this, null);
                    return recentImagesFragment;

                case 2:
                    cameraFragment = ListRecentImagesFragment.newInstance(position, SelectImageFragment.this, "bucket_display_name like '%Camera%' OR bucket_display_name like '%DCIM%'");
                    return cameraFragment;

                case 3:
                    whatsAppImagesFragment = ListImageFoldersFragment.newInstance(SelectImageFragment.this, "bucket_display_name like '%WhatsApp%'");
                    return whatsAppImagesFragment;

                case 4:
                    // The Folders tab uses the same folder list as WhatsApp, but its clause
                    // excludes bucket names containing Camera or WhatsApp.
                    allFolderImagesFragment = ListImageFoldersFragment.newInstance(SelectImageFragment.this,
                            "bucket_display_name not like '%Camera%' AND bucket_display_name not like '%WhatsApp%' ");
                    return allFolderImagesFragment;


                default:
                    return null;
            }

        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Upper-casing with a fixed English locale keeps the titles from changing under
            // locale-specific case rules on the device.
            Locale l = Locale.ENGLISH;

            // Uses the same index shift as getItem, so title 0 is Recents and title 3 is Folders.
            position++;
            switch (position) {

                case 1:
                    return getString(R.string.title_sectionImageRecents).toUpperCase(l);
                case 2:
                    return getString(R.string.title_sectionImageCamera).toUpperCase(l);

                case 3:
                    return getString(R.string.title_sectionImageWhatsApp).toUpperCase(l);
                case 4:
                    return getString(R.string.title_sectionImageFolders).toUpperCase(l);
            }
            return null;
        }

        @Override
        public int getCount() {
            // Mention the number of pages here.
            return 4;
        }

    }

    /**
     * Checks in order. An open overlay is only closed. Otherwise a folder tab gets the first
     * chance to handle the press, and if it does not keep the press, the caller is told of a
     * cancel and the dialog closes.
     */
    public void handleBackPressed() {
        // Reset Selection
        if (selectedFile != null) {
            hideOnItemSelectedWindow();
        } else {
            // Pager index 2 is the WhatsApp tab (case 3 after the shift in getItem). If its
            // handleOnBackPressed returns false, this press stops here and the dialog stays open.
            if (mViewPager.getCurrentItem() == 2)    // All (Whatsapp) Images Fragment
            {
                if (!((ListImageFoldersFragment) mSectionsPagerAdapter.whatsAppImagesFragment).handleOnBackPressed()) {
                    return;
                }
            }

            // Pager index 3 is the Folders tab, handled the same way.
            if (mViewPager.getCurrentItem() == 3)    // All Folders Fragment
            {
                if (!((ListImageFoldersFragment) mSectionsPagerAdapter.allFolderImagesFragment).handleOnBackPressed()) {
                    return;
                }
            }

            // The cancel is reported before dismiss, so the caller hears of it while this fragment
            // is still attached.
            parentListener.onImageCancelled();
            dismiss();
        }
    }

    private void initializeConfirmImageDialog() {

        btnConfirm = llConfirmImageContainer.findViewById(R.id.llConfirmImageButton);

        localPreviewPanel = rootView.findViewById(R.id.localPreviewPanel);
        imgLocalZoomablePreviewCustomIcon = (ImageView) localPreviewPanel.findViewById(R.id.imgLocalZoomablePreviewCustomIcon);

        // When a touch ends (ACTION_UP) on the overlay container, the overlay closes and the
        // selection clears. Returning false leaves the event unconsumed.
        llConfirmImageContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    hideOnItemSelectedWindow();
                }
                return false;
            }
        });

        // The confirm button is the only path that hands the selection back to the caller.
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnSelectedItemToCaller();
            }
        });
    }

    public void hideOnItemSelectedWindow() {
        // Clearing selectedFile both re-enables onImageSelected and makes any preview load still
        // running discard its result.
        selectedFile = null;
        llConfirmImageContainer.setVisibility(View.GONE);
    }

    private void setUpLocalZoomableImageView(final File child) {
        // The previous file's bitmap is cleared first, so it is not shown while the new one loads.
        imgLocalZoomablePreviewCustomIcon.setImageBitmap(null);

        // Refresh the existing zoomable attacher, or create one on first use
        if (imgLocalZoomablePreviewCustomIconPhotoViewAttacher != null)
            imgLocalZoomablePreviewCustomIconPhotoViewAttacher.update();
        else
            imgLocalZoomablePreviewCustomIconPhotoViewAttacher = new PhotoViewAttacher(imgLocalZoomablePreviewCustomIcon);


        // The loader runs in the background. The callbacks check child against selectedFile,
        // because the user may close the overlay or pick another file before the load ends.
        FileIconLoader fIcon = new FileIconLoader(getActivity(), child, new FileIconLoader.OnFileIconLoaderListener() {
            @Override
            public void onFileIconLoadingComplete(Bitmap b) {
                // The load finished after the preview was closed or moved to another file, or the
                // activity ended, so the bitmap is dropped.
                if (selectedFile != child || isActivityFinished())
                    return;

                imgLocalZoomablePreviewCustomIcon.setImageBitmap(b);
                imgLocalZoomablePreviewCustomIconPhotoViewAttacher.update();
            }

            @Override
            public void onFileIconLoadingError() {
                // Same guard as the success path. On failure the preview shows FileIconLoader's
                // default icon for the file's extension.
                if (selectedFile != child || isActivityFinished())
                    return;

                imgLocalZoomablePreviewCustomIcon.setImageBitmap(FileIconLoader.getDefaultIconFromExtension(getActivity(), selectedFile));
                imgLocalZoomablePreviewCustomIconPhotoViewAttacher.update();
            }
        }, true, FileIconLoader.THUMBNAIL_SIZE.GOOD);

        // Starts the asynchronous load. The bitmap arrives later through the listener above.
        fIcon.executeOnPreferredExecutor();
    }


    /**
     * Implemented by whoever opens the picker: it receives the absolute path on confirm, or
     * onImageCancelled when the user backs out.
     */
    public interface SelectImageFragmentListener {
        public void onImageSelected(String filePath);

        public void onImageCancelled();
    }


}
