/*
 * Shows a full-screen dialog where the user picks a clip-art category from a side drawer, narrows
 * the list by typing, downloads the category's archive if it is not on disk, picks one clip art
 * from a grid, previews it zoomable and confirms it back to the caller. initialize wires the
 * views, opens the drawer, selects the default or first category and then asks ClipArtsManager for
 * server data. Selecting a category either refills the grid from its clip arts or shows a download
 * panel; a finished download reloads the category from disk and selects it again. Tapping a grid
 * cell sets selectedClipArt and shows a confirm overlay, whose button reports the pair to the
 * listener and dismisses. Back closes the drawer first, then the overlay, and otherwise cancels.
 */
package brinofen.stickermakerwhatsapp.image_editor.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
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
import brinofen.stickermakerwhatsapp.image_editor.controllers.ClipArtsManager;
import brinofen.stickermakerwhatsapp.image_editor.models.ClipArt;
import brinofen.stickermakerwhatsapp.image_editor.models.ClipArtCategory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import uk.co.senab.photoview.PhotoViewAttacher;

public class SelectClipArtFragment extends FbbDialogFragment {
    /**
     * Tag whose icon cache is released by FileIconLoader.destroyCacheForTag in onDestroy.
     */
    public static final String IMAGE_CACHE_TAG = "SelectClipArtActivity_IMAGE_CACHE_TAG";
    TextView tvHeaderDisplayName;

    ProgressBar pbLoading;
    View imgRefreshButton;

    FrameLayout flCategoryItemsContainer;
    FrameLayout flNavigationDrawer;
    ListView lvClipArtCategories;
    EditText etSearchTerm;

    /**
     * allClipArtCategories is the manager's list. trimmedClipArtCategories is a separate list that
     * the category adapter holds by reference, so filtering changes it in place and then calls
     * notifyDataSetChanged.
     */
    ArrayList<ClipArtCategory> allClipArtCategories;
    ArrayList<ClipArtCategory> trimmedClipArtCategories;
    ClipArtCategoriesAdapter clipArtCategoriesAdapter;

    /**
     * The same list object is held by ClipArtsAdapter, so updateGridViewData clears and refills it
     * rather than assigning a new list.
     */
    ArrayList<ClipArt> clipArtsToShowInGridView;

    View llConfirmImageContainer;
    ClipArtsAdapter clipArtsAdapter;
    GridView gvClipArts;

    ClipArtCategory selectedClipArtCategory;
    /**
     * Non-null only while the confirm overlay is up: setSelectedClipArt sets it and
     * hideOnItemSelectedWindow clears it. handleBackPressed and the preview loader both test it.
     */
    ClipArt selectedClipArt;

    DrawerLayout dlMain;
    private View imgBackButton;

    ClipArtCategory defaultSelectedClipArtCategory;

    /**
     * Stores the listener and default category straight in fields. initialize reads the category,
     * and the back and confirm paths call the listener without a null check.
     */
    public static SelectClipArtFragment newInstance( ClipArtCategory defaultClipArtCategory, SelectClipArtFragmentListener parentListener ){
        SelectClipArtFragment f = new SelectClipArtFragment();
        f.parentListener = parentListener;
        f.defaultSelectedClipArtCategory = defaultClipArtCategory;
        return f;
    }

    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState) {
        // Routes the hardware back key to handleBackPressed, the same handler used by the
        // on-screen back button, so both close the drawer or overlay before cancelling.
        Dialog dialog = new Dialog(getActivity(), getTheme()){
            @Override
            public void onBackPressed(){
                handleBackPressed();
            }
        };
        // Removes the title bar and makes the window background transparent, so only the inflated
        // layout is drawn.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        return dialog;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Dialog dialog = getDialog();
        // getDialog returns null when the fragment is not shown as a dialog. Otherwise the window
        // is stretched to MATCH_PARENT in both directions after super.onStart, which makes the
        // picker full-screen.
        if (dialog != null)
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }


    SelectClipArtFragmentListener parentListener;

    /**
     * In the shown code onClipArtSelected comes from returnSelectedItemToCaller and
     * onClipArtCancelled from handleBackPressed, and each is followed by dismiss.
     */
    public interface SelectClipArtFragmentListener {
         void onClipArtSelected(ClipArtCategory clipArtCategory, ClipArt clipArt );
         void onClipArtCancelled();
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
        rootView = inflater.inflate(R.layout.fragment_select_clip_art,container,false);
        return rootView;
    }

    @Override
    protected void initialize(){
        // Order matters: initializeVariables finds the header, spinner and containers; the drawer
        // listener uses flCategoryItemsContainer; the category list looks up its ListView inside
        // flNavigationDrawer; and the download panel must exist before setSelectedClipArtCategory
        // below shows or hides it.
        initializeVariables();
        initializeViews();
        initializeButtons();


        initializeClipArtCategoriesListView();
        initializeClipArtsGridView();
        initializeDownloadClipArtCategoryContainer();

        // Starts with the category drawer open; its listener swaps the header text for the search
        // field once it has opened.
        dlMain.openDrawer(Gravity.START);

        if (defaultSelectedClipArtCategory!= null){
            // The index comes from the manager's full list but is used on the adapter. This works
            // because the search text is still empty, so trimmedClipArtCategories holds the same
            // items in the same order. For example, a default at position 3 in the manager's list
            // selects adapter item 3.
            int index = ClipArtsManager.getInstance( getActivity().getApplicationContext() ).getClipArtCategories().indexOf( defaultSelectedClipArtCategory  );

            log ("defaultSelectedClipArtCategory index : " + index + " , " + clipArtsToShowInGridView.size() );
            if (index != -1 ){
                setSelectedClipArtCategory( clipArtCategoriesAdapter.getItem( index ) );
                // Runs 300 ms later on the thread that created the Handler, which is the UI thread
                // here. A category already on disk is shown without downloading it again.
                if ( !defaultSelectedClipArtCategory.isDownloaded() ) new Handler().postDelayed( new Runnable() {

                    @Override
                    public void run() {
                        startDownloadingSelectedClipArtCategoryArchive();
                    }

                } , 300 );


                // Shows the category name in the header instead of the search field.
                etSearchTerm.setVisibility( View.GONE );
                tvHeaderDisplayName.setVisibility( View.VISIBLE );

            } else {
                // No match in the manager's list falls back to the first category. This assumes at
                // least one category is present, because getItem(0) on an empty list throws
                // IndexOutOfBoundsException.
                setSelectedClipArtCategory( clipArtCategoriesAdapter.getItem( 0 ) );
            }
        }else {
            setSelectedClipArtCategory( clipArtCategoriesAdapter.getItem( 0 ) );
        }
        // Forces a server request until ClipArtsManager.isDataLoadedFromServerOnce is set. After
        // that it passes false and leaves the decision to
        // getLatestClipArtDataFromServerIfRequired.
        loadDataFromServerAndShow(!ClipArtsManager.isDataLoadedFromServerOnce);
    }




    private void initializeClipArtCategoriesListView() {

        etSearchTerm = (EditText) rootView.findViewById(R.id.etSearchTerm);
        // Each keystroke re-filters the category list through doSearchListView. The other two
        // callbacks are unused.
        etSearchTerm.addTextChangedListener( new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                doSearchListView( s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        } );

        allClipArtCategories =
                ClipArtsManager.getInstance( getActivity().getApplicationContext() ).getClipArtCategories();
        // Copies the items into a new list so that filtering never removes anything from the
        // manager's list.
        trimmedClipArtCategories = new ArrayList<>();
        trimmedClipArtCategories.addAll( allClipArtCategories );


        lvClipArtCategories = ( ListView ) flNavigationDrawer.findViewById( R.id.lvClipArtCategories ) ;



        lvClipArtCategories.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Must run before setSelectedClipArtCategory, because it receives the old
                // selectedClipArtCategory as the row to un-highlight.
                clipArtCategoriesAdapter.setSelectedItemIndex(  clipArtCategoriesAdapter.getItem( position ) , selectedClipArtCategory );

                setSelectedClipArtCategory( clipArtCategoriesAdapter.getItem( position ) );

                // Closing the drawer triggers onDrawerClosed, which puts the header back and hides
                // the keyboard.
                dlMain.closeDrawers();
            }

        });
        clipArtCategoriesAdapter = new ClipArtCategoriesAdapter(getActivity() , trimmedClipArtCategories );
        lvClipArtCategories.setAdapter(clipArtCategoriesAdapter);



    }

    /**
     * Case-insensitive substring match on display names. For example, "Ani" becomes "ani" and
     * keeps "Animals" and "Funny Animations" but drops "Food". An empty or null query restores the
     * full list. Rows for names already built come back from the adapter's name-keyed cache.
     */
    private void doSearchListView(String query ) {

        if( TextUtils.isEmpty( query ) ){
            trimmedClipArtCategories.clear();
            trimmedClipArtCategories.addAll( allClipArtCategories );
            clipArtCategoriesAdapter.notifyDataSetChanged();
            return;
        }

        // toLowerCase() uses the default locale, and so does the comparison on each display name.
        String effectiveQuery = query.toString().toLowerCase();
        trimmedClipArtCategories.clear();
        for ( ClipArtCategory clipArtCategory : allClipArtCategories   ){
            if (clipArtCategory.getDisplayName().toLowerCase().contains( effectiveQuery ) ){
                trimmedClipArtCategories.add( clipArtCategory );
            }
        }

        clipArtCategoriesAdapter.notifyDataSetChanged();
    }

    /**
     * Expects a non-null category. A downloaded one refills the grid and hides the download panel;
     * otherwise the panel shows its size, item count and thumbnail. The header shows the name in
     * both cases.
     */
    private void setSelectedClipArtCategory(ClipArtCategory selectedClipArtCategory) {
        this.selectedClipArtCategory = selectedClipArtCategory;
        if( this.selectedClipArtCategory.isDownloaded() ){
            updateGridViewData();
            hideDownloadClipArtCategoryContainer();
        } else {
            showDownloadClipArtCategoryContainer();
        }

        tvHeaderDisplayName.setText( this.selectedClipArtCategory.getDisplayName() );
    }

    /**
     * The spinner replaces the refresh button for the duration of the request, and both callbacks
     * swap them back. oldSize is used only in the log line.
     */
    protected void loadDataFromServerAndShow( boolean forceRefresh  ){

        pbLoading.setVisibility(View.VISIBLE);
        imgRefreshButton.setVisibility( View.GONE );

        final ClipArtsManager clipArtsManager = ClipArtsManager.getInstance( getActivity().getApplicationContext() );
        final int oldSize = clipArtsManager.getClipArtCategories().size();
        clipArtsManager.getLatestClipArtDataFromServerIfRequired(forceRefresh, new ClipArtsManager.GetAllClipArtsDataListener() {
            @Override
            public void onGetAllClipArtsDataSuccessful( ArrayList<ClipArtCategory> clipArtCategories ) {
                pbLoading.setVisibility(View.GONE);
                imgRefreshButton.setVisibility( View.VISIBLE );

                log ("onGetAllClipArtsDataSuccessful (" + oldSize + ") : " + clipArtCategories + " : " + clipArtCategories.size() );
                // Takes the manager's current list and re-runs the active search text against it,
                // so the drawer shows fresh data without clearing what the user typed.
                allClipArtCategories = clipArtsManager.getClipArtCategories();
                doSearchListView( etSearchTerm.getText().toString() );
            }

            @Override
            public void onGetAllClipArtsDataError( String errorMessage) {
                log("onGetAllClipArtsDataError : " + errorMessage );
                imgRefreshButton.setVisibility( View.VISIBLE );
                pbLoading.setVisibility(View.GONE);
            }
        });
    }

    TextView tvNumberOfItemsInArchiveFile;
    TextView tvSizeOfArchiveFile;
    ImageView imgBackgroundCategoryThumbnail;
    View llDownloadArchiveFileButton;
    FrameLayout llDownloadClipArtCategory;

    /**
     * Both are kept in fields so onDestroy can dismiss the dialog and cancel the task if the
     * fragment goes away mid-download.
     */
    FbbApi.DownloadFileAsyncTask downloadFileAsyncTask = null;
    ProgressDialog downloadFileProgressDialog = null;

    /**
     * Finds the panel shown for categories not yet on disk and wires its download button. The
     * panel starts hidden; setSelectedClipArtCategory decides when it appears.
     */
    private void initializeDownloadClipArtCategoryContainer() {
        llDownloadClipArtCategory= ( FrameLayout ) rootView.findViewById( R.id.llDownloadClipArtCategory ) ;

        tvNumberOfItemsInArchiveFile = ( TextView ) llDownloadClipArtCategory.findViewById( R.id.tvNumberOfItemsInArchiveFile ) ;
        tvSizeOfArchiveFile = ( TextView ) llDownloadClipArtCategory.findViewById( R.id.tvSizeOfArchiveFile ) ;
        imgBackgroundCategoryThumbnail = ( ImageView ) llDownloadClipArtCategory.findViewById( R.id.imgBackgroundCategoryThumbnail ) ;
        llDownloadArchiveFileButton = llDownloadClipArtCategory.findViewById( R.id.llDownloadArchiveFileButton ) ;

        llDownloadArchiveFileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDownloadingSelectedClipArtCategoryArchive();
            }
        });

        hideDownloadClipArtCategoryContainer();
    }

    private void startDownloadingSelectedClipArtCategoryArchive() {

        // mkdirs also creates missing parent folders. It returns false without throwing when the
        // folder already exists, so a repeated download attempt does not fail here.
        selectedClipArtCategory.getWorkingFolder().mkdirs();

        downloadFileProgressDialog = new ProgressDialog( getActivity() );
        downloadFileProgressDialog.setTitle("Downloading...");
        downloadFileProgressDialog.setMessage("Downloading " + selectedClipArtCategory.getDisplayName() );
        // A determinate horizontal bar from 0 to 100, starting at 1. The progress callback writes
        // values straight into it, so the reported progress is taken on that scale. The dialog
        // cannot be cancelled, so it stays until success or error dismisses it.
        downloadFileProgressDialog.setIndeterminate(false);
        downloadFileProgressDialog.setCancelable(false);
        downloadFileProgressDialog.setProgress(1);
        downloadFileProgressDialog.setMax(100);
        downloadFileProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        // Uses a low-size bitmap of the category thumbnail as the dialog icon when the file
        // exists, and a fixed arrow drawable otherwise.
        if (selectedClipArtCategory.getThumbnailImageFile().exists()){
            downloadFileProgressDialog.setIcon(  new BitmapDrawable( getResources() , FileIconLoader.getBitmapIcon( getActivity(), selectedClipArtCategory.getThumbnailImageFile() , true , FileIconLoader.THUMBNAIL_SIZE.LOW )  )  );
        } else {
            downloadFileProgressDialog.setIcon(R.drawable.ic_arrow_down_simple_black);
        }

        downloadFileProgressDialog.show();

        // Keeps the returned task so onDestroy can cancel it.
        downloadFileAsyncTask = selectedClipArtCategory.downloadArchiveFromServerAndExtract(new ClipArtCategory.DownloadAndExtractArchiveListener() {
            @Override
            public void onDownloadAndExtractArchiveProgress(int progress) {
                // Callbacks can arrive after the host has finished; they are dropped so no dead
                // views or dialogs are touched.
                if (isActivityFinished() ) return;

                downloadFileProgressDialog.setProgress( progress);
            }

            @Override
            public void onDownloadAndExtractArchiveSuccess() {
                if( isActivityFinished()) return;
                // Order matters: clip arts are loaded from disk first, so the grid refill in
                // setSelectedClipArtCategory has items. The row's not-downloaded badge is then
                // hidden, and selecting the same category again takes the downloaded branch, which
                // fills the grid and hides the panel.
                selectedClipArtCategory.loadClipArtsFromDisk();
                clipArtCategoriesAdapter.setItemAsDownloaded( selectedClipArtCategory );
                setSelectedClipArtCategory(selectedClipArtCategory );

                downloadFileProgressDialog.dismiss();
            }

            @Override
            public void onDownloadAndExtractArchiveError(String errorMessage) {
                if( isActivityFinished() ) return;
                // On error only the dialog is closed. The download panel stays visible, so the
                // user can press its button to try again.
                log("onDownloadFailed : " + errorMessage );
                downloadFileProgressDialog.dismiss();
            }
        });



    }

    private void hideDownloadClipArtCategoryContainer(){
        this.llDownloadClipArtCategory.setVisibility( View.GONE );
    }

    private void showDownloadClipArtCategoryContainer(){

        // Fills the panel for the current selectedClipArtCategory, so that field must already be
        // set, as setSelectedClipArtCategory does.
        tvSizeOfArchiveFile.setText(  FbbUtils.getFormattedFileSizeStringFromFileSizeInBytes(selectedClipArtCategory.getSizeOfArchiveFileInBytes()) );
        tvNumberOfItemsInArchiveFile.setText(selectedClipArtCategory.getNumberOfItems() + " Items " );

        if ( selectedClipArtCategory.getThumbnailImageFile().exists() ){
            // Decodes the thumbnail synchronously on the calling thread. A missing file shows the
            // error drawable instead.
            imgBackgroundCategoryThumbnail.setImageBitmap(  selectedClipArtCategory.getThumbnailSync( getActivity() ));
        }else {
            imgBackgroundCategoryThumbnail.setImageResource( R.drawable.ic_error);
        }



        this.llDownloadClipArtCategory.setVisibility( View.VISIBLE );
    }

    /**
     * Replaces the grid contents in place with the selected category's clip arts and tells the
     * adapter to redraw.
     */
    private void updateGridViewData() {
        clipArtsToShowInGridView.clear();
        clipArtsToShowInGridView.addAll( selectedClipArtCategory.getClipArts() );
        clipArtsAdapter.notifyDataSetChanged();
    }

    private void initializeClipArtsGridView() {

        clipArtsToShowInGridView = new ArrayList<>();

        gvClipArts = (GridView) rootView.findViewById(R.id.gvClipArts);
        // A tap opens the confirm overlay for that cell's clip art instead of returning it at
        // once.
        gvClipArts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setSelectedClipArt(clipArtsAdapter.getItem(position));
            }
        });
        clipArtsAdapter = new ClipArtsAdapter(getActivity(), clipArtsToShowInGridView);
        gvClipArts.setAdapter(clipArtsAdapter);

    }


    @Override
    protected void initializeVariables(){

        tvHeaderDisplayName = ( TextView ) rootView.findViewById( R.id.tvHeaderDisplayName);

        pbLoading = (ProgressBar) rootView.findViewById(R.id.pbLoading);

        imgRefreshButton =  rootView.findViewById(R.id.imgRefreshButton);
        // The refresh button always forces a server request, whatever the loaded-once flag says.
        imgRefreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadDataFromServerAndShow(true);

            }
        });

        flCategoryItemsContainer= ( FrameLayout ) rootView.findViewById( R.id.flCategoryItemsContainer ) ;
        flNavigationDrawer= ( FrameLayout ) rootView.findViewById( R.id.flNavigationDrawer ) ;

        llConfirmImageContainer = rootView.findViewById( R.id.llConfirmImageContainer ) ;
        // The confirm overlay starts hidden; showOnItemSelectedWindow reveals it.
        llConfirmImageContainer.setVisibility( View.GONE );
    }

    protected void initializeViews() {

        // Content beside the drawer is shifted by up to 100 dp in pixels. If the conversion gives
        // 200 px, a half-open drawer (slideOffset 0.5) moves the content 100 px.
        final int navigationDrawerElementWidth = FbbUtils.convertDpToPixels( getActivity() , 100 );

        dlMain = ( DrawerLayout ) rootView.findViewById( R.id.dlMain ) ;
        dlMain.setDrawerListener( new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                flCategoryItemsContainer.setTranslationX( navigationDrawerElementWidth * slideOffset );
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                etSearchTerm.setVisibility( View.VISIBLE );
                tvHeaderDisplayName.setVisibility( View.GONE );

            }

            @Override
            public void onDrawerClosed(View drawerView) {
                // Puts the content back in place and swaps the search field back for the header.
                flCategoryItemsContainer.setTranslationX( 0 );

                etSearchTerm.setVisibility( View.GONE );
                tvHeaderDisplayName.setVisibility( View.VISIBLE );

                // getActivity() can return null once the fragment is detached, so the keyboard
                // call is wrapped and any failure is only printed.
                try {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(etSearchTerm.getWindowToken(), 0);
                } catch ( Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        } );


    }

    @Override
    protected void initializeButtons(){

        imgBackButton=  rootView.findViewById(R.id.imgBackButton);
        imgBackButton.setClickable(true);
        imgBackButton.setOnClickListener(// backbutton
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        handleBackPressed(  );
                    }
                });
    }

    @Override
    public void onDestroy() {
        // Releases the zoom attacher, closes a showing progress dialog, and cancels a running
        // download with interruption allowed. It then drops the icon cache kept under
        // IMAGE_CACHE_TAG.
        super.onDestroy();
        if (imgLocalZoomablePreviewCustomIconPhotoViewAttacher != null ){
            imgLocalZoomablePreviewCustomIconPhotoViewAttacher.cleanup();
            imgLocalZoomablePreviewCustomIconPhotoViewAttacher = null;
        }
        if (downloadFileProgressDialog != null && downloadFileProgressDialog.isShowing() ){
            downloadFileProgressDialog.dismiss();
        }
        if (downloadFileAsyncTask != null ){
            downloadFileAsyncTask.cancel( true );
        }
        FileIconLoader.destroyCacheForTag( IMAGE_CACHE_TAG );
    }

    @Override
    public void onPause() {
        super.onPause();
        log("On Pause Called : " + selectedClipArt );
    }

    @Override
    public void onResume() {
        super.onResume();
        log("On Resume Called : " + selectedClipArt );
    }

    /**
     * Backed by the shared grid list. The superclass gets no items, so count and items come from
     * items and the list outside stays the single source. The viewsCache lookup is keyed by each
     * clip art's absolute file path.
     */
    static class ClipArtsAdapter extends ArrayAdapter<ClipArt > {
        Context context;
        ArrayList<ClipArt> items;
        HashMap<String , View> viewsCache = new HashMap<>();
        LayoutInflater layoutInflater;
        public ClipArtsAdapter( Context context , ArrayList<ClipArt> items){
            super( context , 0);
            this.context = context;
            this.items = items;
            this.layoutInflater = LayoutInflater.from( context );
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public ClipArt getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the click handlers work from position only.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {


            final ClipArt tempObject = getItem(position);

            final File file = tempObject.getFile();

            if ( viewsCache.containsKey( file.getAbsolutePath() ) ){
               return viewsCache.get( file.getAbsolutePath() ) ;
            }


            final View viewToReturn = layoutInflater.inflate(R.layout.item_ll_clip_art, parent , false );




            // Loads the thumbnail off the calling path and sets it into the view built in this
            // call. On error the image view keeps whatever the layout gives it.
            tempObject.getThumbnailAsync( context , FileIconLoader.THUMBNAIL_SIZE.DEFAULT ,  new FileIconLoader.OnFileIconLoaderListener() {
                @Override
                public void onFileIconLoadingComplete(Bitmap loadedIconBitmap ) {
                    ( (ImageView) viewToReturn.findViewById( R.id.imageView )).setImageBitmap( loadedIconBitmap );
                }

                @Override
                public void onFileIconLoadingError() {
                }
            });

            return viewToReturn;
        }
    }

    /**
     * Rows are cached by display name and returned from the cache on later calls, ignoring
     * convertView. A row is built once per name, and two categories with the same name get the
     * same row view.
     */
    static class ClipArtCategoriesAdapter extends ArrayAdapter<ClipArtCategory > {
        Context context;
        ArrayList<ClipArtCategory> items;
        HashMap<String , View> viewsCache = new HashMap<>();
        LayoutInflater layoutInflater;
        public ClipArtCategoriesAdapter( Context context , ArrayList<ClipArtCategory> items){
            super( context , 0);
            this.context = context;
            this.items = items;
            this.layoutInflater = LayoutInflater.from( context );
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public ClipArtCategory getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {


            final ClipArtCategory tempObject = getItem(position);


            // Returning the cached view keeps the highlight and the downloaded state that
            // setSelectedItemIndex and setItemAsDownloaded set directly on cached rows.
            if ( viewsCache.containsKey( tempObject.getDisplayName() ) ){
                return viewsCache.get( tempObject.getDisplayName() ) ;
            }

            final View viewToReturn = layoutInflater.inflate(R.layout.item_ll_clip_art_category, parent , false );

            ( (TextView) viewToReturn.findViewById(R.id.tvDisplayName )).setText( tempObject.getDisplayName() );
            ( (TextView) viewToReturn.findViewById(R.id.tvNumberOfItems )).setText( tempObject.getNumberOfItems() + " Items" );

            // Rows not yet on disk show a badge with the archive size.
            if( tempObject.isDownloaded() ){
                viewToReturn.findViewById( R.id.llNotYetDownloaded ).setVisibility( View.GONE );
            } else {
                viewToReturn.findViewById( R.id.llNotYetDownloaded ).setVisibility( View.VISIBLE );
                ( (TextView) viewToReturn.findViewById(R.id.tvSizeOfArchiveFile )).setText( FbbUtils.getFormattedFileSizeStringFromFileSizeInBytes( tempObject.getSizeOfArchiveFileInBytes()) );
            }

            // Cached before the async thumbnail starts, so the row can be found by name at once,
            // even before its icon arrives.
            viewsCache.put( tempObject.getDisplayName() , viewToReturn );

            tempObject.getThumbnailAsync( context, new FileIconLoader.OnFileIconLoaderListener() {
                @Override
                public void onFileIconLoadingComplete(Bitmap loadedIconBitmap) {
                    ((ImageView) viewToReturn.findViewById(R.id.imgIcon)).setImageBitmap( loadedIconBitmap );
                }

                @Override
                public void onFileIconLoadingError() {

                }

            });


            return viewToReturn;
        }

        /**
         * Changes only a row already built. A row built later reads isDownloaded itself in
         * getView.
         */
        public void setItemAsDownloaded( ClipArtCategory clipArtCategory ) {
            if ( viewsCache.containsKey( clipArtCategory.getDisplayName() ) ){
                viewsCache.get( clipArtCategory.getDisplayName() ).findViewById( R.id.llNotYetDownloaded ).setVisibility( View.GONE );
            }
        }

        /**
         * The clicked row is always built by getView. The previous one may never have been built
         * (a default category scrolled out of view), and then there is nothing to reset. The
         * previous row is reset before the new one is marked, so clicking the row that is already
         * selected leaves it marked.
         */
        public void setSelectedItemIndex(  ClipArtCategory clipArtCategory , ClipArtCategory previousSelectedClipArtCategory ) {

            if ( previousSelectedClipArtCategory != null && viewsCache.containsKey( previousSelectedClipArtCategory.getDisplayName() ) ){
                viewsCache.get(previousSelectedClipArtCategory.getDisplayName() ).setBackgroundResource( R.drawable.bg_card_material_selector);
            }


            viewsCache.get(clipArtCategory.getDisplayName() ).setBackgroundColor( context.getResources().getColor( R.color.recyclerViewSelectedItemOverlay) );


        }
    }

    View btnConfirm;
    View localPreviewPanel;
    ImageView imgLocalZoomablePreviewCustomIcon;
    PhotoViewAttacher imgLocalZoomablePreviewCustomIconPhotoViewAttacher;
    /**
     * Makes sure the overlay's listeners are attached only once, on the first pick.
     */
    boolean isConfirmImageDialogInitialized = false;

    private void setSelectedClipArt(ClipArt clipArt ){
        selectedClipArt = clipArt;
        showOnItemSelectedWindow();
    }



    public void showOnItemSelectedWindow() {


        // The overlay's views and listeners are set up lazily on the first selection.
        if ( isConfirmImageDialogInitialized == false ) {
            initializeConfirmImageDialog();
            isConfirmImageDialogInitialized = true;
        }



        // The preview load starts before the overlay is shown; its callback later checks that this
        // clip art is still selected.
        setUpLocalZoomableImageView(selectedClipArt.getFile());

        llConfirmImageContainer.setVisibility(View.VISIBLE);


    }

    public void returnSelectedItemToCaller(){

        log("returnSelectedItemToCaller : " + selectedClipArtCategory + " , " + selectedClipArt );

        // Both values come from the current selection. The listener must have been supplied
        // through newInstance.
        parentListener.onClipArtSelected(selectedClipArtCategory, selectedClipArt );

        dismiss();
    }

    public void handleBackPressed(){

        // Back has three levels. An open drawer is closed; otherwise an open overlay
        // (selectedClipArt set) is hidden; only with neither open does the picker report cancel
        // and dismiss.
        if ( dlMain.isDrawerOpen( flNavigationDrawer ) ){
            dlMain.closeDrawers();
        } else if (  selectedClipArt != null ){
            hideOnItemSelectedWindow();
        } else {
            parentListener.onClipArtCancelled();
            dismiss();
        }
    }



    private void initializeConfirmImageDialog(){
        btnConfirm = (View) llConfirmImageContainer.findViewById(R.id.llConfirmImageButton);

        localPreviewPanel =  rootView.findViewById( R.id.localPreviewPanel );
        imgLocalZoomablePreviewCustomIcon = (ImageView) localPreviewPanel.findViewById(R.id.imgLocalZoomablePreviewCustomIcon);


        // An ACTION_UP that reaches this listener hides the overlay. Returning false leaves the
        // event to the container's own handling.
        llConfirmImageContainer.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        hideOnItemSelectedWindow();
                        break;
                }
                return false;
            }
        });

        // Confirm returns the current category and clip art to the caller and dismisses the
        // dialog.
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnSelectedItemToCaller(  );
            }
        });


    }

    public void hideOnItemSelectedWindow(){

        // Clearing the selection also makes a preview load still in flight drop its result.
        selectedClipArt = null;
        llConfirmImageContainer.setVisibility(View.GONE);

    }

    /**
     * Clears the old image, then reuses the single attacher by calling update, or creates it the
     * first time. It then decodes the file at GOOD size on FileIconLoader's preferred executor.
     */
    private void setUpLocalZoomableImageView(File imageFile ){

        // we need to clear current image . as we have to load new one

        imgLocalZoomablePreviewCustomIcon.setImageBitmap(null);

        if ( imgLocalZoomablePreviewCustomIconPhotoViewAttacher != null) {
            imgLocalZoomablePreviewCustomIconPhotoViewAttacher.update();
        } else {
            imgLocalZoomablePreviewCustomIconPhotoViewAttacher = new PhotoViewAttacher(imgLocalZoomablePreviewCustomIcon);
        }

        new FileIconLoader( getActivity() , imageFile, new FileIconLoader.OnFileIconLoaderListener() {
            @Override
            public void onFileIconLoadingComplete(Bitmap loadedIconBitmap) {

                // A null selection means the overlay was closed while decoding, and another file
                // means another clip art was picked since, so the result is dropped.
                if( selectedClipArt == null || !imageFile.equals( selectedClipArt.getFile() ) ) return;
                if( isActivityFinished() ) return;
                imgLocalZoomablePreviewCustomIcon.setImageBitmap(loadedIconBitmap);
                imgLocalZoomablePreviewCustomIconPhotoViewAttacher.update();
            }

            @Override
            public void onFileIconLoadingError() {
                // On error the preview stays blank. The attacher is updated only if the overlay is
                // still open and the host has not finished.
                if( selectedClipArt == null  ) return;

                if( isActivityFinished() ) return;
                imgLocalZoomablePreviewCustomIconPhotoViewAttacher.update();

            }

        } , true , FileIconLoader.THUMBNAIL_SIZE.GOOD ).executeOnPreferredExecutor();

    }




}
