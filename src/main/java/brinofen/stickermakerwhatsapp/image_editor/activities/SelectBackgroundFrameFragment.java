/*
 * Runs a full-screen dialog in which the user picks a background frame: a left drawer lists frame
 * categories from BackgroundFramesManager, with a search box that filters them by display name,
 * and the main area shows the chosen category's frames in a grid. A category not yet on disk shows
 * a download panel instead; its archive is downloaded and extracted behind a progress dialog, and
 * the grid is then filled from disk. Tapping a frame opens a zoomable preview whose confirm button
 * hands the category and frame to the SelectBackgroundFrameFragmentListener and dismisses the
 * dialog. The back key and the back button both go through handleBackPressed, which closes the
 * drawer first, then the preview, and only then cancels. Category data can be refreshed from the
 * server, and the current search is reapplied to the new list.
 */
package brinofen.stickermakerwhatsapp.image_editor.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import brinofen.stickermakerwhatsapp.R;
import brinofen.stickermakerwhatsapp.boilerplate.base.FbbDialogFragment;
import brinofen.stickermakerwhatsapp.boilerplate.media.FileIconLoader;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbApi;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;
import brinofen.stickermakerwhatsapp.image_editor.controllers.BackgroundFramesManager;
import brinofen.stickermakerwhatsapp.image_editor.models.BackgroundFrame;
import brinofen.stickermakerwhatsapp.image_editor.models.BackgroundFrameCategory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import uk.co.senab.photoview.PhotoViewAttacher;

public class SelectBackgroundFrameFragment extends FbbDialogFragment {

    BackgroundFramesAdapter backgroundFramesAdapter;
    /**
     * Backs the grid adapter directly, so it is cleared and refilled in place and the adapter
     * keeps seeing the same list instance.
     */
    ArrayList<BackgroundFrame> backgroundFramesToShowInGridView;
    /**
     * Frame shown in the preview. It is null whenever the preview is hidden, and handleBackPressed
     * and the image loader callbacks use this to tell whether the preview is open.
     */
    BackgroundFrame selectedBackgroundFrame;
    /**
     * Category whose frames or download panel are on screen; it is set through
     * setSelectedBackgroundFrameCategory.
     */
    BackgroundFrameCategory selectedBackgroundFrameCategory;
    View llConfirmImageContainer;
    GridView gvBackgroundFrames;
    FrameLayout llDownloadBackgroundFrameCategory;
    TextView tvNumberOfItemsInArchiveFile, tvSizeOfArchiveFile, tvHeaderDisplayName;
    /**
     * Kept so that onDestroy can cancel an archive download that is still running.
     */
    FbbApi.DownloadFileAsyncTask downloadFileAsyncTask = null;
    ProgressDialog downloadFileProgressDialog = null;

    ListView lvBackgroundFrameCategories;
    /**
     * trimmedBackgroundFrameCategories is the filtered list the drawer adapter shows. It is
     * refilled only from allBackgroundFrameCategories, which holds the manager's full list.
     */
    ArrayList<BackgroundFrameCategory> trimmedBackgroundFrameCategories;
    ArrayList<BackgroundFrameCategory> allBackgroundFrameCategories;
    BackgroundFrameCategoriesAdapter backgroundFrameCategoriesAdapter;
    ProgressBar pbLoading;
    View imgRefreshButton;
    EditText etSearchTerm;

    /**
     * Here we store a reference to the image we need to show in Zoom Mode
     */
    View localPreviewPanel;
    ImageView imgLocalZoomablePreviewCustomIcon;
    /**
     * Created on the first preview and reused afterwards; it is released in onDestroy.
     */
    PhotoViewAttacher imgLocalZoomablePreviewCustomIconPhotoViewAttacher;
    View btnConfirm;
    /**
     * Guards initializeConfirmImageDialog so that the preview listeners are bound once.
     */
    boolean isConfirmImageDialogInitialized = false;
    ImageView imgBackgroundCategoryThumbnail;

    /**
     * Receives the selection or the cancellation; it is set only by newInstance.
     */
    SelectBackgroundFrameFragmentListener parentListener;

    /**
     * Drawer Layout
     */
    DrawerLayout dlMain;
    FrameLayout flNavigationDrawer, flCategoryItemsContainer;
    private View imgBackButton;
    View llDownloadArchiveFileButton;

    /**
     * Creates the fragment and stores the listener that will receive the result.
     */
    public static SelectBackgroundFrameFragment newInstance(SelectBackgroundFrameFragmentListener parentListener) {
        SelectBackgroundFrameFragment selectBackgroundFrameFragment = new SelectBackgroundFrameFragment();
        selectBackgroundFrameFragment.parentListener = parentListener;
        return selectBackgroundFrameFragment;

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Subclassing Dialog sends the hardware back key to handleBackPressed instead of
        // dismissing the dialog directly.
        final Dialog dialog = new Dialog(getActivity(), getTheme()) {

            @Override
            public void onBackPressed() {
                handleBackPressed();
            }
        };

        // removing the window default header and making the window background transparent
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Makes the dialog window fill the screen in both directions. This is skipped when no
            // dialog is attached.
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    /**
     * Inflate the layout for the fragment
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view must be inflated before initialize, because every initializer finds its
        // views through rootView.
        inflateRootView(inflater, container);
        initialize();

        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_select_background_frame, container, false);
        return rootView;
    }

    @Override
    protected void initialize() {
        // The order matters. initializeVariables finds flNavigationDrawer, the header and the
        // containers that later steps use. The category list step builds the adapter that is read
        // a few lines below. The download panel views must exist before
        // setSelectedBackgroundFrameCategory can show them.
        initializeVariables();
        initializeViews();
        initializeButtons();
        initializeBackgroundFrameCategoriesListView();
        initializeBackgroundFramesGridView();
        initializeDownloadBackgroundFrameCategoryContainer();

        // Opens on the category drawer and preselects the first category. The manager must already
        // hold at least one category, or getItem(0) throws.
        dlMain.openDrawer(Gravity.LEFT);
        setSelectedBackgroundFrameCategory(backgroundFrameCategoriesAdapter.getItem(0));

        // Forces a server fetch only until BackgroundFramesManager.isDataLoadedFromServerOnce is
        // set; later openings pass false and leave the choice to the manager.
        loadDataFromServerAndShow(!BackgroundFramesManager.isDataLoadedFromServerOnce);
    }

    /**
     * Shows the spinner in place of the refresh button while the manager fetches category data,
     * and both callbacks swap them back. On success the full list is taken again from the manager
     * and the current search text is reapplied, so a filter typed during the fetch survives the
     * refresh.
     */
    protected void loadDataFromServerAndShow(boolean refreshFromServer) {
        pbLoading.setVisibility(View.VISIBLE);
        imgRefreshButton.setVisibility(View.GONE);

        final BackgroundFramesManager backgroundFramesManager = BackgroundFramesManager.getInstance(getActivity().getApplicationContext());
        // oldSize is used only in the success log, to compare category counts before and after the
        // fetch.
        final int oldSize = backgroundFramesManager.getBackgroundFrameCategories().size();

        backgroundFramesManager.getLatestBackgroundFrameDataFromServerIfRequired(refreshFromServer, new BackgroundFramesManager.GetAllBackgroundFramesDataListener() {
            @Override
            public void onGetAllBackgroundFramesDataSuccessful(ArrayList<BackgroundFrameCategory> fetchedLatestFrameCategories) {
                pbLoading.setVisibility(View.GONE);
                imgRefreshButton.setVisibility(View.VISIBLE);

                // Useful code block just to check whether latest data from server is being properly loaded or not
                log("onGetAllBackgroundFramesDataSuccessful (" + oldSize + ") : " + fetchedLatestFrameCategories + " : " + fetchedLatestFrameCategories.size());

                /**
                 Fetch the collection from the manager again and apply the search filter (if any) to it.
                 */
                allBackgroundFrameCategories = backgroundFramesManager.getBackgroundFrameCategories();
                doSearchListView(etSearchTerm.getText().toString());
            }

            @Override
            public void onGetAllBackgroundFramesDataError(String error) {
                log("onGetAllBackgroundFramesDataError : " + error);
                imgRefreshButton.setVisibility(View.VISIBLE);
                pbLoading.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Binds the search box, the category list and its adapter. The adapter holds
     * trimmedBackgroundFrameCategories, so doSearchListView must edit that list in place.
     */
    private void initializeBackgroundFrameCategoriesListView() {
        //setting search functionality
        etSearchTerm = (EditText) rootView.findViewById(R.id.etSearchTerm);
        etSearchTerm.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // Filters on every keystroke as the text changes, not after editing ends.
                doSearchListView(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        allBackgroundFrameCategories = BackgroundFramesManager.getInstance(getActivity().getApplicationContext()).getBackgroundFrameCategories();
        /**
         * We are copying all the elements from the original list into our own container,
         * which is modified later on for searching.
         */
        trimmedBackgroundFrameCategories = new ArrayList<>();
        trimmedBackgroundFrameCategories.addAll(allBackgroundFrameCategories);
        lvBackgroundFrameCategories = (ListView) flNavigationDrawer.findViewById(R.id.lvBackgroundFrameCategories);
        lvBackgroundFrameCategories.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long selectedRowId) {
                // The highlight is moved before setSelectedBackgroundFrameCategory overwrites
                // selectedBackgroundFrameCategory, because the old value is needed to reset the
                // previous row's background.
                backgroundFrameCategoriesAdapter.setSelectedItemIndex(backgroundFrameCategoriesAdapter.getItem(position), selectedBackgroundFrameCategory);
                setSelectedBackgroundFrameCategory(backgroundFrameCategoriesAdapter.getItem(position));
                // Closing the drawer also hides the search box and the keyboard, through the
                // drawer listener.
                dlMain.closeDrawers();
            }
        });
        backgroundFrameCategoriesAdapter = new BackgroundFrameCategoriesAdapter(getActivity(), trimmedBackgroundFrameCategories);
        lvBackgroundFrameCategories.setAdapter(backgroundFrameCategoriesAdapter);
    }

    /**
     * Filters by case-insensitive substring on display names. For example, with categories
     * 'Birthday' and 'Nature', the term 'DAY' becomes 'day' and leaves only 'Birthday'. An empty
     * or null term restores the full list. The shared list is cleared and refilled rather than
     * replaced, because the adapter holds that instance.
     */
    private void doSearchListView(final String term) {
        if (TextUtils.isEmpty(term)) {
            trimmedBackgroundFrameCategories.clear();
            trimmedBackgroundFrameCategories.addAll(allBackgroundFrameCategories);
            backgroundFrameCategoriesAdapter.notifyDataSetChanged();
            return;
        }
        String lowerCaseSearchTerm = term.toString().toLowerCase();

        trimmedBackgroundFrameCategories.clear();
        for (int i = 0; i < allBackgroundFrameCategories.size(); i++) {
            BackgroundFrameCategory category = allBackgroundFrameCategories.get(i);
            if (category.getDisplayName().toLowerCase().contains(lowerCaseSearchTerm)) {
                trimmedBackgroundFrameCategories.add(category);
            }
        }
        backgroundFrameCategoriesAdapter.notifyDataSetChanged();
    }

    /**
     * A downloaded category fills the grid and hides the download panel; any other category shows
     * the panel with its size, item count and thumbnail. The header shows the display name in both
     * cases. The category passed in must not be null.
     */
    private void setSelectedBackgroundFrameCategory(BackgroundFrameCategory backgroundFrameCategory) {
        this.selectedBackgroundFrameCategory = backgroundFrameCategory;
        if (selectedBackgroundFrameCategory.isDownloaded()) {
            updateGridViewData();
            hideDownloadBackgroundFrameCategoryContainer();

        } else {
            showDownloadBackgroundFrameCategoryContainer();
        }
        tvHeaderDisplayName.setText(selectedBackgroundFrameCategory.getDisplayName());
    }

    /**
     * The panel starts hidden; setSelectedBackgroundFrameCategory decides later whether to show
     * it.
     */
    private void initializeDownloadBackgroundFrameCategoryContainer() {
        llDownloadBackgroundFrameCategory = (FrameLayout) rootView.findViewById(R.id.llDownloadBackgroundFrameCategory);

        tvNumberOfItemsInArchiveFile = (TextView) llDownloadBackgroundFrameCategory.findViewById(R.id.tvNumberOfItemsInArchiveFile);
        tvSizeOfArchiveFile = (TextView) llDownloadBackgroundFrameCategory.findViewById(R.id.tvSizeOfArchiveFile);
        imgBackgroundCategoryThumbnail = (ImageView) llDownloadBackgroundFrameCategory.findViewById(R.id.imgBackgroundCategoryThumbnail);

        llDownloadArchiveFileButton = llDownloadBackgroundFrameCategory.findViewById(R.id.llDownloadArchiveFileButton);
        llDownloadArchiveFileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startDownloadingSelectedBackgroundFrameCategoryArchive();
            }
        });

        hideDownloadBackgroundFrameCategoryContainer();
    }

    /**
     * Creates the category's working folder and shows a non-cancelable horizontal progress dialog
     * scaled from 0 to 100. It then starts the download and extraction, keeping the task so
     * onDestroy can cancel it.
     */
    private void startDownloadingSelectedBackgroundFrameCategoryArchive() {
        selectedBackgroundFrameCategory.getWorkingFolder().mkdirs();

        downloadFileProgressDialog = new ProgressDialog(getActivity());
        downloadFileProgressDialog.setTitle("Downloading...");
        downloadFileProgressDialog.setMessage("Downloading " + selectedBackgroundFrameCategory.getDisplayName());
        downloadFileProgressDialog.setIndeterminate(false);
        downloadFileProgressDialog.setCancelable(false);
        downloadFileProgressDialog.setProgress(1);
        downloadFileProgressDialog.setMax(100);
        downloadFileProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Uses the category thumbnail as the dialog icon when its file is on disk; otherwise it
        // uses a plain arrow drawable.
        if (selectedBackgroundFrameCategory.getThumbnailImageFile().exists()) {
            downloadFileProgressDialog.setIcon(new BitmapDrawable(getResources(), FileIconLoader.getBitmapIcon(getActivity(), selectedBackgroundFrameCategory.getThumbnailImageFile(), true, FileIconLoader.THUMBNAIL_SIZE.LOW)));
        } else {
            downloadFileProgressDialog.setIcon(R.drawable.ic_arrow_down_simple_black);
        }
        downloadFileProgressDialog.show();

        downloadFileAsyncTask = selectedBackgroundFrameCategory.downloadArchiveFromServerAndExtract(new BackgroundFrameCategory.DownloadAndExtractArchiveListener() {
            @Override
            public void onDownloadAndExtractArchiveProgress(int percentComplete) {
                // Each callback skips its UI work once isActivityFinished reports true, because
                // the dialog and its views may be gone.
                if (!isActivityFinished()) {
                    downloadFileProgressDialog.setProgress(percentComplete);
                }
            }

            @Override
            public void onDownloadAndExtractArchiveSuccess() {
                if (!isActivityFinished()) {
                    // Frames are read from disk before the category is reselected, so the
                    // downloaded branch of setSelectedBackgroundFrameCategory fills the grid with
                    // them. setItemAsDownloaded hides the not-downloaded marker on the cached
                    // drawer row.
                    selectedBackgroundFrameCategory.loadBackgroundFramesFromDisk();
                    backgroundFrameCategoriesAdapter.setItemAsDownloaded(selectedBackgroundFrameCategory);
                    setSelectedBackgroundFrameCategory(selectedBackgroundFrameCategory);
                    downloadFileProgressDialog.dismiss();
                }

            }

            @Override
            public void onDownloadAndExtractArchiveError(String error) {
                if (!isActivityFinished()) {
                    log("onDownloadFailed : " + error);
                    // On error only the dialog is closed; the download panel stays, so the
                    // download button can be pressed again.
                    downloadFileProgressDialog.dismiss();

                }
            }
        });
    }

    private void hideDownloadBackgroundFrameCategoryContainer() {
        llDownloadBackgroundFrameCategory.setVisibility(View.GONE);
    }

    private void showDownloadBackgroundFrameCategoryContainer() {
        // The thumbnail is decoded synchronously on the calling thread when its file exists;
        // otherwise an error drawable is shown.
        tvSizeOfArchiveFile.setText(FbbUtils.getFormattedFileSizeStringFromFileSizeInBytes(selectedBackgroundFrameCategory.getSizeOfArchiveFileInBytes()));
        tvNumberOfItemsInArchiveFile.setText(selectedBackgroundFrameCategory.getNumberOfItems() + " Items ");
        if (selectedBackgroundFrameCategory.getThumbnailImageFile().exists()) {
            imgBackgroundCategoryThumbnail.setImageBitmap(selectedBackgroundFrameCategory.getThumbnailSync(getActivity()));
        } else {
            imgBackgroundCategoryThumbnail.setImageResource(R.drawable.ic_error);
        }

        llDownloadBackgroundFrameCategory.setVisibility(View.VISIBLE);
    }

    /**
     * Refills the grid's shared list in place from the selected category, then tells the adapter
     * to redraw.
     */
    private void updateGridViewData() {
        backgroundFramesToShowInGridView.clear();
        backgroundFramesToShowInGridView.addAll(selectedBackgroundFrameCategory.getBackgroundFrames());
        backgroundFramesAdapter.notifyDataSetChanged();
    }

    /**
     * Tapping a cell opens the preview for that frame.
     */
    private void initializeBackgroundFramesGridView() {
        backgroundFramesToShowInGridView = new ArrayList<>();
        gvBackgroundFrames = (GridView) rootView.findViewById(R.id.gvBackgroundFrames);
        gvBackgroundFrames.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long selectedRowId) {
                setSelectedBackgroundFrame(backgroundFramesAdapter.getItem(position));
            }
        });
        backgroundFramesAdapter = new BackgroundFramesAdapter(getActivity(), backgroundFramesToShowInGridView);

        gvBackgroundFrames.setAdapter(backgroundFramesAdapter);
    }

    @Override
    protected void initializeVariables() {
        tvHeaderDisplayName = (TextView) rootView.findViewById(R.id.tvHeaderDisplayName);

        pbLoading = (ProgressBar) rootView.findViewById(R.id.pbLoading);
        imgRefreshButton = rootView.findViewById(R.id.imgRefreshButton);
        imgRefreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadDataFromServerAndShow(true);
            }
        });
        flCategoryItemsContainer = (FrameLayout) rootView.findViewById(R.id.flCategoryItemsContainer);
        flNavigationDrawer = (FrameLayout) rootView.findViewById(R.id.flNavigationDrawer);

        llConfirmImageContainer = rootView.findViewById(R.id.llConfirmImageContainer);
        llConfirmImageContainer.setVisibility(View.GONE);

    }

    protected void initializeViews() {
        // Pushes the category content sideways while the drawer slides. translationX is the pixel
        // width returned by FbbUtils.convertDpToPixels for 100 dp, times the slide offset. If that
        // width is 200 px, an offset of 0.5 shifts the content by 100 px. onDrawerClosed resets it
        // to 0.
        int drawerWidth = FbbUtils.convertDpToPixels(getActivity(), 100);
        int navigationDrawerElementWidth = drawerWidth;
        dlMain = (DrawerLayout) rootView.findViewById(R.id.dlMain);

        dlMain.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View view, float v) {
                /**
                 * Dirty trick to push the main container containing imageview as we open the navigation drawer
                 */
                flCategoryItemsContainer.setTranslationX(navigationDrawerElementWidth * v);
            }

            @Override
            public void onDrawerOpened(View view) {
                // The search box takes the place of the header title only while the drawer is
                // open.
                etSearchTerm.setVisibility(View.VISIBLE);
                tvHeaderDisplayName.setVisibility(View.GONE);
            }

            @Override
            public void onDrawerClosed(View view) {
                flCategoryItemsContainer.setTranslationX(0);

                etSearchTerm.setVisibility(View.GONE);
                tvHeaderDisplayName.setVisibility(View.VISIBLE);
                // Hides the soft keyboard left open by the search box. Any exception, such as one
                // raised with no attached activity, is only printed.
                try {
                    InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(etSearchTerm.getWindowToken(), 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onDrawerStateChanged(int i) {
            }
        });
    }

    @Override
    protected void initializeButtons() {
        // The on-screen back button follows the same path as the hardware back key.
        imgBackButton = rootView.findViewById(R.id.imgBackButton);
        imgBackButton.setClickable(true);
        imgBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleBackPressed();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Release the zoom attacher
        if (imgLocalZoomablePreviewCustomIconPhotoViewAttacher != null) {
            imgLocalZoomablePreviewCustomIconPhotoViewAttacher.cleanup();
            imgLocalZoomablePreviewCustomIconPhotoViewAttacher = null;
        }
        // Dismisses a progress dialog that is still showing, and asks the download task to cancel,
        // interrupting it if it is running.
        if (downloadFileProgressDialog != null && downloadFileProgressDialog.isShowing()) {
            downloadFileProgressDialog.dismiss();
        }
        if (downloadFileAsyncTask != null) {
            downloadFileAsyncTask.cancel(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        log("On Pause Called : " + selectedBackgroundFrame);
    }

    @Override
    public void onResume() {
        super.onResume();
        log("On Resume Called : " + selectedBackgroundFrame);

    }

    /**
     * The frame is stored before the preview is shown, because showOnItemSelectedWindow reads its
     * file.
     */
    private void setSelectedBackgroundFrame(BackgroundFrame selectedBackgroundFrame) {
        this.selectedBackgroundFrame = selectedBackgroundFrame;
        showOnItemSelectedWindow();
    }

    /**
     * Binds the preview listeners on first use only, then loads the frame's file into the zoomable
     * view and shows the container.
     */
    public void showOnItemSelectedWindow() {
        if (!isConfirmImageDialogInitialized) {
            initializeConfirmImageDialog();
            isConfirmImageDialogInitialized = true;
        }
        setUpLocalZoomableImageView(selectedBackgroundFrame.getFile());
        llConfirmImageContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Passes both the category and the frame to the listener, then closes the dialog; the confirm
     * button calls it.
     */
    public void returnSelectedItemToCaller() {
        log("returnSelectedItemToCaller : " + selectedBackgroundFrameCategory + " , " + selectedBackgroundFrame);

        parentListener.onBackgroundFrameSelected(selectedBackgroundFrameCategory, selectedBackgroundFrame);
        dismiss();

    }

    /**
     * Back handling steps out one layer at a time. An open drawer is closed first. Otherwise an
     * open preview, marked by a non-null selectedBackgroundFrame, is hidden. Only when neither is
     * open does it report cancellation and dismiss.
     */
    public void handleBackPressed() {
        if (dlMain.isDrawerOpen(flNavigationDrawer)) {
            dlMain.closeDrawers();
        } else {
            if (selectedBackgroundFrame != null) {
                // if the local image preview is visible and user clicked on back button then hide it instead of the whole dialog
                hideOnItemSelectedWindow();

            } else {
                parentListener.onBackgroundFrameCancelled();
                dismiss();

            }
        }
    }

    /**
     * Finds the confirm button and the preview image inside the confirm container and the preview
     * panel. A touch release that reaches the container's listener closes the preview.
     */
    private void initializeConfirmImageDialog() {
        btnConfirm = llConfirmImageContainer.findViewById(R.id.llConfirmImageButton);
        localPreviewPanel = rootView.findViewById(R.id.localPreviewPanel);
        imgLocalZoomablePreviewCustomIcon = (ImageView) localPreviewPanel.findViewById(R.id.imgLocalZoomablePreviewCustomIcon);
        llConfirmImageContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    hideOnItemSelectedWindow();

                }
                // we are specifically returning false, since we need to propagate this event up the hierarchy
                return false;
            }
        });
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                returnSelectedItemToCaller();
            }
        });
    }

    /**
     * Clearing selectedBackgroundFrame marks the preview as closed for handleBackPressed and makes
     * pending image loads drop their results.
     */
    public void hideOnItemSelectedWindow() {
        selectedBackgroundFrame = null;
        llConfirmImageContainer.setVisibility(View.GONE);
    }

    /**
     * Clears the previous bitmap so the old frame is not shown while the new one loads. It creates
     * the PhotoViewAttacher once and only refreshes it afterwards, then loads the file at GOOD
     * thumbnail size in the background.
     */
    private void setUpLocalZoomableImageView(File customIconFile) {
        imgLocalZoomablePreviewCustomIcon.setImageBitmap(null);
        if (imgLocalZoomablePreviewCustomIconPhotoViewAttacher != null) {
            imgLocalZoomablePreviewCustomIconPhotoViewAttacher.update();
        } else {
            imgLocalZoomablePreviewCustomIconPhotoViewAttacher = new PhotoViewAttacher(imgLocalZoomablePreviewCustomIcon);

        }
        new FileIconLoader(getActivity(), customIconFile, new FileIconLoader.OnFileIconLoaderListener() {
            @Override
            public void onFileIconLoadingComplete(Bitmap bitmap) {
                // A late result is dropped once the preview has been closed, which clears
                // selectedBackgroundFrame, once another frame is selected, or once the activity
                // has finished.
                if (selectedBackgroundFrame != null && customIconFile.equals(selectedBackgroundFrame.getFile()) && !isActivityFinished()) { // before we set the image , check whether local preview dialog is visible or not
                    imgLocalZoomablePreviewCustomIcon.setImageBitmap(bitmap);
                    imgLocalZoomablePreviewCustomIconPhotoViewAttacher.update();

                }
            }

            @Override
            public void onFileIconLoadingError() {
                // On error the attacher is refreshed against the cleared image.
                if (selectedBackgroundFrame != null && !isActivityFinished()) { // before we update the view , check whether local preview dialog is visible or not
                    imgLocalZoomablePreviewCustomIconPhotoViewAttacher.update();

                }
            }

        }, true, FileIconLoader.THUMBNAIL_SIZE.GOOD).executeOnPreferredExecutor();
    }

    /**
     * Grid adapter over a list it shares with the fragment. getCount and getItem read that list,
     * so the ArrayAdapter's own empty storage from super(context, 0) is bypassed.
     */
    static class BackgroundFramesAdapter extends ArrayAdapter<BackgroundFrame> {
        Context context;
        LayoutInflater layoutInflater;
        ArrayList<BackgroundFrame> items;
        HashMap<String, View> viewsCache;

        public BackgroundFramesAdapter(Context context, ArrayList<BackgroundFrame> items) {
            super(context, 0);
            viewsCache = new HashMap<>();
            this.context = context;
            this.items = items;
            layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public BackgroundFrame getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Ignores the recycled view. It returns a row stored in viewsCache under the file's
         * absolute path when one is present; otherwise it inflates a new row and sets its image
         * when the thumbnail loads at DEFAULT size.
         */
        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            final BackgroundFrame backgroundFrame = getItem(position);
            final File file = backgroundFrame.getFile();

            if (viewsCache.containsKey(file.getAbsolutePath())) {
                return viewsCache.get(file.getAbsolutePath());

            }
            final View viewToReturn = layoutInflater.inflate(R.layout.item_ll_background_frame, viewGroup, false);

            backgroundFrame.getThumbnailAsync(context, FileIconLoader.THUMBNAIL_SIZE.DEFAULT, new FileIconLoader.OnFileIconLoaderListener() {
                @Override
                public void onFileIconLoadingComplete(Bitmap bitmap) {
                    ImageView imageView = ((ImageView) viewToReturn.findViewById(R.id.imageView));
                    imageView.setImageBitmap(bitmap);
                }

                @Override
                public void onFileIconLoadingError() {

                }
            });
            return viewToReturn;
        }
    }

    /**
     * Drawer adapter whose rows are cached by display name. Each category keeps one row view
     * across scrolls and search changes, so state set on it by setItemAsDownloaded or
     * setSelectedItemIndex stays. Categories that share a display name share that row.
     */
    static class BackgroundFrameCategoriesAdapter extends ArrayAdapter<BackgroundFrameCategory> {
        Context context;
        LayoutInflater layoutInflater;
        ArrayList<BackgroundFrameCategory> items;
        HashMap<String, View> viewsCache;

        public BackgroundFrameCategoriesAdapter(Context context, ArrayList<BackgroundFrameCategory> items) {
            super(context, 0);
            viewsCache = new HashMap<>();
            this.context = context;
            this.items = items;
            layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public BackgroundFrameCategory getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Builds each row once with the name and item count. For a category not yet downloaded it
         * also shows the not-downloaded marker with the archive size. The thumbnail is set when it
         * loads.
         */
        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            final BackgroundFrameCategory backgroundFrameCategory = getItem(position);

            if (viewsCache.containsKey(backgroundFrameCategory.getDisplayName())) {
                return viewsCache.get(backgroundFrameCategory.getDisplayName());

            }
            final View viewToReturn = layoutInflater.inflate(R.layout.item_ll_background_frame_category, viewGroup, false);
            ((TextView) viewToReturn.findViewById(R.id.tvDisplayName)).setText(backgroundFrameCategory.getDisplayName());
            ((TextView) viewToReturn.findViewById(R.id.tvNumberOfItems)).setText(backgroundFrameCategory.getNumberOfItems() + " Items");

            if (backgroundFrameCategory.isDownloaded()) {
                viewToReturn.findViewById(R.id.llNotYetDownloaded).setVisibility(View.GONE);

            } else {
                viewToReturn.findViewById(R.id.llNotYetDownloaded).setVisibility(View.VISIBLE);
                ((TextView) viewToReturn.findViewById(R.id.tvSizeOfArchiveFile)).setText(FbbUtils.getFormattedFileSizeStringFromFileSizeInBytes(backgroundFrameCategory.getSizeOfArchiveFileInBytes()));
            }
            // The row is cached before the thumbnail request, so later calls return this same row.
            viewsCache.put(backgroundFrameCategory.getDisplayName(), viewToReturn);
            backgroundFrameCategory.getThumbnailAsync(context, new FileIconLoader.OnFileIconLoaderListener() {
                @Override
                public void onFileIconLoadingComplete(Bitmap bitmap) {
                    ImageView imageView = ((ImageView) viewToReturn.findViewById(R.id.imgIcon));
                    imageView.setImageBitmap(bitmap);
                }

                @Override
                public void onFileIconLoadingError() {

                }
            });
            return viewToReturn;
        }

        /**
         * Updates the row only if getView has already built it.
         */
        public void setItemAsDownloaded(BackgroundFrameCategory backgroundFrameCategory) {
            if (viewsCache.containsKey(backgroundFrameCategory.getDisplayName())) {
                (viewsCache.get(backgroundFrameCategory.getDisplayName())).findViewById(R.id.llNotYetDownloaded).setVisibility(View.GONE);
            }
        }

        /**
         * Restores the selector background on the previous row and paints the highlight color on
         * the new one. Both rows are looked up in viewsCache, so getView must already have built
         * them. Passing null as the previous category skips the restore.
         */
        public void setSelectedItemIndex(BackgroundFrameCategory backgroundFrameCategory, BackgroundFrameCategory previouslySelectedBackgroundFrameCategory) {
            if (previouslySelectedBackgroundFrameCategory != null) {
                viewsCache.get(previouslySelectedBackgroundFrameCategory.getDisplayName()).setBackgroundResource(R.drawable.bg_card_material_selector);
            }
            viewsCache.get(backgroundFrameCategory.getDisplayName()).setBackgroundColor(context.getResources().getColor(R.color.recyclerViewSelectedItemOverlay));
        }
    }

    /**
     * Implemented by the caller. One method receives the chosen category and frame; the other is
     * called when the user backs out without choosing.
     */
    public interface SelectBackgroundFrameFragmentListener {
        public void onBackgroundFrameSelected(BackgroundFrameCategory backgroundFrameCategory, BackgroundFrame backgroundFrame);

        public void onBackgroundFrameCancelled();
    }
}
