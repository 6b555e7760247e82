/*
 * Shows the saved .jpg meme images as a full-screen dialog: a three-column grid grouped by
 * category, with a spinner that filters by person. onCreateView inflates the layout, wires up the
 * views, spinner and grid, and then starts LoadImagesAsyncTask. That task scans the saved-memes
 * directory once, reads each image's tag JSON from shared preferences, keeps both lists in fields
 * for later filter changes, and builds a flat list of section headers and images. Tapping an image
 * opens an overlay with a zoomable preview and the tag details. Its edit button hands the cached
 * TaggedImage to the listener, while back closes the overlay first and otherwise returns null.
 */
package brinofen.stickermakerwhatsapp.image_editor.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import brinofen.stickermakerwhatsapp.R;
import brinofen.stickermakerwhatsapp.boilerplate.base.FbbDialogFragment;
import brinofen.stickermakerwhatsapp.boilerplate.media.FileIconLoader;
import brinofen.stickermakerwhatsapp.boilerplate.utils.AsyncTaskV2;
import brinofen.stickermakerwhatsapp.boilerplate.utils.ExceptionManager;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbFileSystem;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;
import brinofen.stickermakerwhatsapp.image_editor.adapters.ImageInfosRecyclerAdapter;
import brinofen.stickermakerwhatsapp.image_editor.controllers.TaggedImagesManager;
import brinofen.stickermakerwhatsapp.image_editor.models.TaggedImage;
import brinofen.stickermakerwhatsapp.image_editor.models.TaggedImagePerson;
import brinofen.stickermakerwhatsapp.image_editor.utils.ImageInfo;
import brinofen.stickermakerwhatsapp.image_editor.utils.SectionHeader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.Executor;

import org.json.JSONObject;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ViewSavedPlainMemesFragment extends FbbDialogFragment {
    public static final int MAX_NO_OF_ITEMS_IN_RECENTS = 300;

    /**
     * Set only by newInstance and cleared in onDetach; the back and edit paths call it without a
     * null check, so the fragment has to be created through newInstance.
     */
    private ViewSavedPlainMemesFragmentListener mListener;

    public interface ViewSavedPlainMemesFragmentListener {
        /**
         * Receives the tag of the previewed image when the edit button is used, or null when the
         * user backs out of the list.
         */
        void onViewSavedPlainMemesFragmentDone(TaggedImage taggedImage);
    }

    RecyclerView rvImageInfos;
    GridLayoutManager gridLayoutManager;

    /**
     * Holds only the most recently started load; a new filter replaces it without cancelling the
     * earlier task, so onDetach can cancel only this one.
     */
    LoadImagesAsyncTask loadImagesAsyncTask;
    /**
     * Filled on the first load and reused by later filter changes; an empty list makes the next
     * load parse the tags again.
     */
    ArrayList<TaggedImage> allTaggedImagesInDisk;
    /**
     * Cached directory listing; the background task rescans the disk only while this is empty.
     */
    ArrayList<ImageInfo> allImageInfosInDisk;
    /**
     * Shared by reference with the adapter and the span lookup, mixing SectionHeader and ImageInfo
     * entries; it is cleared and refilled, never replaced, so both always see the current items.
     */
    ArrayList<Object> imageInfosWithSectionHeaders;
    ImageInfosRecyclerAdapter imageInfosRecyclerAdapter;
    ArrayAdapter<TaggedImagePerson> personsArrayAdapter;
    /**
     * Index 0 always holds null, which stands for "Show All Persons"; the real persons follow,
     * sorted by name.
     */
    ArrayList<TaggedImagePerson> personsToShowInFilter;

    Spinner spPersonToFilter;
    TaggedImagePerson selectedTaggedImagePerson;

    View llConfirmImageContainer;
    View editDownloadedTaggedImageButton;
    View localPreviewPanel;
    ImageView imgLocalZoomablePreviewCustomIcon;

    PhotoViewAttacher imgLocalZoomablePreviewCustomIconPhotoViewAttacher;
    TextView tvPersonDisplayName;
    TextView tvCategoryDisplayName;
    TextView tvKeywords;
    /**
     * Non-null exactly while the preview overlay is meant to be open; back handling and the
     * preview loader both check it.
     */
    File selectedFile;
    /**
     * Tag from the TaggedImagesManager cache for the previewed file, possibly null, passed on by
     * returnSelectedItemToCaller.
     */
    TaggedImage selectedTaggedImage;

    /**
     * The arguments bundle stays empty; the listener is stored directly on the instance rather
     * than in the bundle.
     */
    public static ViewSavedPlainMemesFragment newInstance(ViewSavedPlainMemesFragmentListener parentContext) {
        ViewSavedPlainMemesFragment fragment = new ViewSavedPlainMemesFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.mListener = parentContext;
        return fragment;
    }

    public ViewSavedPlainMemesFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog returns null when the fragment is embedded instead of shown as a dialog, so
        // the window is only stretched to full screen in dialog mode.
        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Overriding onBackPressed sends the system back key through the same logic as the
        // on-screen back button, so an open preview is closed instead of the whole dialog.
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                handleBackPressed();
            }
        };
        // requestFeature has to run before the window gets its content; the transparent background
        // lets the layout's own background show.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        return dialog;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // inflateRootView must assign rootView first, because initialize looks up every view
        // through it.
        inflateRootView(inflater, container);
        initialize();
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // Cancelling makes onPostExecute return early, so the results of a load still running are
        // not applied to a detached view.
        if (loadImagesAsyncTask != null) {
            loadImagesAsyncTask.cancelAsyncTask(true);
            loadImagesAsyncTask = null;
        }
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_list_saved_plain_memes,
                container, false);
        return rootView;
    }


    @Override
    protected void initialize() {

        // Resets the caches so a recreated view reads the directory and tags again.
        allTaggedImagesInDisk = new ArrayList<>();
        allImageInfosInDisk = new ArrayList<>();

        // The order matters: the spinner and grid lists must exist before the load starts, because
        // onPostExecute writes to personsToShowInFilter and imageInfosWithSectionHeaders.
        initializeVariables();
        initializeButtons();
        initializeSpinners();
        initializeRecyclerViews();
        startLoadingImages();
    }

    @Override
    protected void initializeVariables() {
        rvImageInfos = (RecyclerView) rootView.findViewById(R.id.rvImageInfos);

        View v = rootView.findViewById(R.id.imgBackButton);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBackPressed();
            }
        });
    }

    @Override
    protected void initializeSpinners() {
        selectedTaggedImagePerson = null;
        spPersonToFilter = ((Spinner) rootView.findViewById(R.id.spPersonToFilter));
        personsToShowInFilter = new ArrayList<>();
        // The null entry is the "show all" choice; setFilterCriteria passes it through, and the
        // background task then skips person filtering.
        personsToShowInFilter.add(null);
        // The resource id is 0 because both view methods inflate their own layouts and never use
        // the default one.
        personsArrayAdapter = new ArrayAdapter<TaggedImagePerson>(getActivity(), 0, personsToShowInFilter) {
            // Caches one view per person and per mode, keyed by person id plus a mode suffix (for
            // example "7_inline" for id 7), or by the suffix alone for the null entry. convertView
            // is ignored, so each row keeps its own view until the cache is cleared.
            HashMap<String, View> viewsCache = new HashMap<>();

            @Override
            public void notifyDataSetChanged() {
                // Clearing the cache on every data change makes rows rebuild after the person list
                // is filled and sorted, since a cached view would otherwise keep showing an old
                // name.
                viewsCache.clear();
                super.notifyDataSetChanged();
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                // Reads personsToShowInFilter directly; it is the same list the adapter was built
                // on, so positions match.
                TaggedImagePerson tiPerson = personsToShowInFilter.get(position);
                if (tiPerson != null) {
                    if (viewsCache.containsKey(tiPerson.getId() + "_inline")) {
                        return viewsCache.get(tiPerson.getId() + "_inline");
                    }
                } else if (viewsCache.containsKey("_inline")) {
                    return viewsCache.get("_inline");
                }

                View view = getActivity().getLayoutInflater().inflate(R.layout.item_tagged_image_person_dropdown, parent, false);
                view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                if (tiPerson == null) {
                    ((TextView) view.findViewById(R.id.tvDisplayName)).setText("Show All Persons");
                } else {
                    ((TextView) view.findViewById(R.id.tvDisplayName)).setText(tiPerson.getName());
                }
                if (tiPerson != null) {
                    viewsCache.put(tiPerson.getId() + "_inline", view);
                } else {
                    viewsCache.put("_inline", view);
                }
                return view;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TaggedImagePerson tiPerson = personsToShowInFilter.get(position);
                if (tiPerson != null) {
                    if (viewsCache.containsKey(tiPerson.getId() + "_ddl")) {
                        return viewsCache.get(tiPerson.getId() + "_ddl");
                    }
                } else if (viewsCache.containsKey("_ddl")) {
                    return viewsCache.get("_ddl");
                }

                View view = getActivity().getLayoutInflater().inflate(R.layout.item_tagged_image_person_inline, parent, false);
                view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                if (tiPerson == null) {
                    ((TextView) view.findViewById(R.id.tvDisplayName)).setText("Show All Persons");
                } else {
                    ((TextView) view.findViewById(R.id.tvDisplayName)).setText(tiPerson.getName());
                }
                if (tiPerson != null) {
                    viewsCache.put(tiPerson.getId() + "_ddl", view);
                } else {
                    viewsCache.put("_ddl", view);
                }
                return view;
            }
        };
        spPersonToFilter.setAdapter(personsArrayAdapter);

        spPersonToFilter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Every selection, including a reselection of "show all" (null), starts a new
                // background load with the new filter.
                setFilterCriteria(personsToShowInFilter.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                selectedTaggedImagePerson = null;
            }
        });
    }

    @Override
    protected void initializeRecyclerViews() {
        super.initializeRecyclerViews();

        rvImageInfos.setHasFixedSize(true);
        // Three columns; the span lookup below gives headers all three, so each category starts on
        // its own full row.
        gridLayoutManager = new GridLayoutManager(getActivity(), 3);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                log("imageInfosWithSectionHeaders : " + imageInfosWithSectionHeaders.size());
                // Section headers take the full row
                if (position < imageInfosWithSectionHeaders.size() && imageInfosWithSectionHeaders.get(position) instanceof SectionHeader) {
                    return 3;
                }
                return 1;
            }
        });
        rvImageInfos.setLayoutManager(gridLayoutManager);
        imageInfosWithSectionHeaders = new ArrayList<>();
        // The adapter shares imageInfosWithSectionHeaders by reference, so refills done in
        // onPostExecute only need a notifyDataSetChanged.
        imageInfosRecyclerAdapter = new ImageInfosRecyclerAdapter(getActivity(), imageInfosWithSectionHeaders, rvImageInfos, 50, new ImageInfosRecyclerAdapter.ImageInfosRecyclerAdapterListener() {
            @Override
            public void onImageInfoSelected(ImageInfo imageInfo) {
                itemSelected(imageInfo);
            }
        });
        rvImageInfos.setAdapter(imageInfosRecyclerAdapter);
        log("rvImageInfos.setAdapter");
    }


    /**
     * With a preview open, back only closes it; otherwise the listener gets null and the dialog is
     * dismissed.
     */
    private void handleBackPressed() {
        if (selectedFile != null) {
            hideOnItemSelectedWindow();
        } else {
            mListener.onViewSavedPlainMemesFragmentDone(null);
            dismiss();
        }
    }


    private void setFilterCriteria(TaggedImagePerson selectedTaggedImagePerson) {
        ViewSavedPlainMemesFragment.this.log("setFilterCriteria : " + selectedTaggedImagePerson);

        // The parameter shadows the field, so the qualified this is what updates the field that
        // doInBackground reads.
        ViewSavedPlainMemesFragment.this.selectedTaggedImagePerson = selectedTaggedImagePerson;
        startLoadingImages();
    }


    private void startLoadingImages() {
        // Each call creates a new task; the serial executor queues it behind any running load, so
        // the last filter chosen is the last to finish and to fill the grid.
        loadImagesAsyncTask = new LoadImagesAsyncTask();
        loadImagesAsyncTask.executeOnPreferredExecutor();
    }

    class LoadImagesAsyncTask extends AsyncTaskV2<Object, Integer, ArrayList<Object>> {

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the background work; the lists are recreated only if
            // some path left them null.
            if (allTaggedImagesInDisk == null) {
                allTaggedImagesInDisk = new ArrayList<>();
            }
            if (allImageInfosInDisk == null) {
                allImageInfosInDisk = new ArrayList<>();
            }
        }

        @Override
        protected Executor getPreferredExecutor() {
            // Uses a serial executor, so loads run one after another.
            return AsyncTask.SERIAL_EXECUTOR;
        }

        @Override
        public void cancelAsyncTask(boolean mayInterruptIfRunning) {
            // Ignores its argument and always requests interruption.
            cancel(true);

        }

        @Override
        protected ArrayList<Object> doInBackground(Object... objects) {

            ArrayList<Object> imageInfosWithSectionHeadersNew = new ArrayList<>();
            try {
                // The directory is listed only when the cache is empty, so an empty directory is
                // rescanned on every load.
                if (allImageInfosInDisk.size() == 0) {
                    allImageInfosInDisk = getImages(getActivity());
                }

                // Tags are read from shared preferences under "TI_" plus the file name, for
                // example "TI_meme1.jpg". Images without a stored string keep a null tag. A
                // malformed entry is only logged, so one bad entry does not stop the rest.
                if (allTaggedImagesInDisk.size() == 0) {
                    ArrayList<TaggedImage> taggedImagesNew = new ArrayList<>();
                    for (ImageInfo iiRecent : allImageInfosInDisk) {
                        String key = "TI_" + iiRecent.getFile().getName();
                        String taggedImageJsonString = FbbUtils.getStringFromSharedPreferences(getActivity(), key, null);
                        if (!TextUtils.isEmpty(taggedImageJsonString)) {
                            TaggedImage taggedImage = null;
                            try {
                                JSONObject jsonObject = new JSONObject(taggedImageJsonString);
                                taggedImage = TaggedImage.from(jsonObject);
                                iiRecent.setTag(taggedImage);
                                taggedImagesNew.add(taggedImage);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            } catch (Error er) {
                                ExceptionManager.processCaughtException(getActivity(), er, "Error in loading Files And Folder async task ");
                            }
                        }
                    }
                    // Assigned after the loop so the field switches to the complete list in one
                    // step.
                    allTaggedImagesInDisk = taggedImagesNew;
                }
                ArrayList<ImageInfo> imagesToShow = new ArrayList<>();

                // A null filter keeps every image; otherwise only images whose tag's person equals
                // the selected one survive, and untagged images never match.
                if (selectedTaggedImagePerson == null) {
                    imagesToShow.addAll(allImageInfosInDisk);
                } else {
                    for (ImageInfo imageInfo : allImageInfosInDisk) {
                        if (imageInfo.getTag() != null
                                && selectedTaggedImagePerson.equals(((TaggedImage) imageInfo.getTag()).getPerson())) {
                            imagesToShow.add(imageInfo);
                        }
                    }
                }
                log("imagesToShow new : " + imagesToShow.size());

                // Group tagged images by category name, keeping first-seen order
                LinkedHashMap<String, ArrayList<ImageInfo>> imageInfosForSelectedPerson = new LinkedHashMap<>();

                // Only tagged images are grouped, so untagged images are left out of the grid even
                // under "show all".
                for (ImageInfo imageInfo : imagesToShow) {
                    if (imageInfo.getTag() != null) {
                        String category = ((TaggedImage) imageInfo.getTag()).getCategory().getName();
                        if (!imageInfosForSelectedPerson.containsKey(category)) {
                            imageInfosForSelectedPerson.put(category, new ArrayList<ImageInfo>());
                        }
                        imageInfosForSelectedPerson.get(category).add(imageInfo);
                    }
                }
                // Produces each header followed by its images. Example: tagged images in the order
                // A, B, A become [header A(2), image1, image3, header B(1), image2].
                for (String category : imageInfosForSelectedPerson.keySet()) {
                    ArrayList<ImageInfo> images = imageInfosForSelectedPerson.get(category);
                    SectionHeader header = new SectionHeader(category, images.size());
                    imageInfosWithSectionHeadersNew.add(header);
                    for (int i = 0, size = images.size(); i < size; i++) {
                        ImageInfo image = images.get(i);
                        // Gives each image a link back to its header, so the adapter can reach the
                        // section from an item.
                        image.sectionHeader = header;
                        imageInfosWithSectionHeadersNew.add(image);
                    }
                }
            } catch (Error er) {
                ExceptionManager.processCaughtException(getActivity(), er, "Error in loading Files And Folder async task ");
            } catch (Exception ex) {
                ExceptionManager.processCaughtException(getActivity(), ex, "Error in loading Files And Folder async task ");
            }
            log("returning imageInfosWithSectionHeadersNew : " + imageInfosWithSectionHeadersNew.size());
            return imageInfosWithSectionHeadersNew;
        }

        @Override
        protected void onPostExecute(ArrayList<Object> imageInfosWithSectionHeadersNew) {
            // An empty or cancelled result leaves the current grid untouched, so a filter that
            // matches nothing keeps showing the previous items.
            if (isCancelled() || imageInfosWithSectionHeadersNew == null || imageInfosWithSectionHeadersNew.size() == 0) {
                return;
            }
            imageInfosWithSectionHeaders.clear();
            imageInfosWithSectionHeaders.addAll(imageInfosWithSectionHeadersNew);
            imageInfosRecyclerAdapter.notifyDataSetChanged();
            // The person list is built only once, while it holds just the null entry; indexOf
            // relies on equals to skip persons already added.
            if (personsToShowInFilter.size() <= 1) {
                for (TaggedImage ti : allTaggedImagesInDisk) {
                    if (personsToShowInFilter.indexOf(ti.getPerson()) == -1) {
                        personsToShowInFilter.add(ti.getPerson());
                    }
                }
                if (personsToShowInFilter.size() > 1) {
                    // Sort persons by name, keeping the "show all" entry first
                    personsToShowInFilter.remove(0);
                    Collections.sort(personsToShowInFilter, new Comparator<TaggedImagePerson>() {
                        @Override
                        public int compare(TaggedImagePerson lhs, TaggedImagePerson rhs) {
                            return lhs.getName().compareToIgnoreCase(rhs.getName());
                        }
                    });
                    personsToShowInFilter.add(0, null);
                }
                personsArrayAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Keeps only files whose names end in "jpg", then reverses the list. listFiles guarantees no
     * order, so this is no date sort, even though each ImageInfo records lastModified. A failure
     * is reported through the context and whatever was collected is returned.
     */
    public static ArrayList<ImageInfo> getImages(Context context) {

        ArrayList<ImageInfo> imageInfos = new ArrayList<>();
        try {
            File dir = FbbFileSystem.getSavedMemeImagesDirectory();
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    FbbUtils.log("File found : " + file.getName());
                    if (file.getName().endsWith("jpg")) {
                        imageInfos.add(new ImageInfo(file.getAbsolutePath(), file.lastModified()));
                    }
                }
            }
        } catch (Exception ex) {
            ExceptionManager.processCaughtException(context, ex, "Error in get saved meme images  ");
        }
        Collections.reverse(imageInfos);
        return imageInfos;
    }

    public void itemSelected(ImageInfo imageInfo) {
        // selectedFile is set before the preview loads, so the loader callback's check for the
        // same file can succeed.
        selectedFile = imageInfo.getFile();
        showOnItemSelectedWindow(imageInfo.getFile());
    }

    boolean isConfirmImageDialogInitialized = false;

    @SuppressLint("WrongConstant")
    public void showOnItemSelectedWindow(File file) {
        // The overlay's views and listeners are looked up on the first selection only and reused
        // after that.
        if (!isConfirmImageDialogInitialized) {
            initializeConfirmImageDialog();
            isConfirmImageDialogInitialized = true;
        }
        setUpLocalZoomableImageView(file);
        setSelectedTaggedImageDetailsIfAvailable(file);
        llConfirmImageContainer.setVisibility(View.VISIBLE);
    }

    private void initializeConfirmImageDialog() {
        llConfirmImageContainer = rootView.findViewById(R.id.llConfirmSavedTaggedImageContainer);
        editDownloadedTaggedImageButton = llConfirmImageContainer.findViewById(R.id.llEditDownloadedTaggedImageButton);
        tvPersonDisplayName = (TextView) llConfirmImageContainer.findViewById(R.id.tvPersonDisplayName);
        tvCategoryDisplayName = (TextView) llConfirmImageContainer.findViewById(R.id.tvCategoryDisplayName);
        tvKeywords = (TextView) llConfirmImageContainer.findViewById(R.id.tvKeywords);
        localPreviewPanel = rootView.findViewById(R.id.localPreviewPanel);
        imgLocalZoomablePreviewCustomIcon = (ImageView) localPreviewPanel.findViewById(R.id.imgLocalZoomablePreviewCustomIcon);

        // Releasing a touch on the overlay closes it; returning false leaves the event unconsumed
        // for normal handling.
        llConfirmImageContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    hideOnItemSelectedWindow();
                }
                return false;
            }
        });


        editDownloadedTaggedImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                log("editDownloadedTaggedImageButton");
                returnSelectedItemToCaller();
            }
        });

    }

    public void returnSelectedItemToCaller() {
        // selectedTaggedImage comes from the manager cache and may be null when the previewed file
        // has no cached tag.
        mListener.onViewSavedPlainMemesFragmentDone(selectedTaggedImage);
        dismiss();
    }

    /**
     * Method to hide Confirm Image Window
     */
    @SuppressLint("WrongConstant")
    public void hideOnItemSelectedWindow() {
        // Clearing selectedFile also makes any preview still loading discard its bitmap when it
        // arrives.
        selectedFile = null;
        llConfirmImageContainer.setVisibility(View.GONE);
    }

    /**
     * Releases the zoomable preview attacher
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (imgLocalZoomablePreviewCustomIconPhotoViewAttacher != null) {
            imgLocalZoomablePreviewCustomIconPhotoViewAttacher.cleanup();
            imgLocalZoomablePreviewCustomIconPhotoViewAttacher = null;
        }
    }

    /**
     * Shows the tagged image details of the selected file, if any
     */
    @SuppressLint("WrongConstant")
    private void setSelectedTaggedImageDetailsIfAvailable(File file) {
        // Details come from the TaggedImagesManager cache for the file, not from the tags parsed
        // by the background task. Without a tag, the category row (the grandparent of its text
        // view) and the keywords are hidden. With one, the keywords are shown after a leading "#".
        TaggedImage taggedImage = TaggedImagesManager.getInstance(getActivity()).getTaggedImageFromCache(file);
        selectedTaggedImage = taggedImage;
        if (taggedImage == null) {
            ((View) tvCategoryDisplayName.getParent().getParent()).setVisibility(View.GONE);
            tvKeywords.setVisibility(View.GONE);
        } else {
            ((View) tvCategoryDisplayName.getParent().getParent()).setVisibility(View.VISIBLE);
            tvKeywords.setVisibility(View.VISIBLE);
            tvCategoryDisplayName.setText(taggedImage.getCategory().getName());
            tvPersonDisplayName.setText(taggedImage.getPerson().getName());
            tvKeywords.setText("#" + taggedImage.getKeywords());
        }
    }

    private void setUpLocalZoomableImageView(File file) {
        // The previous bitmap is cleared first so an old image is not shown while the new one
        // loads. The attacher is created once and later only updated to match the new drawable.
        imgLocalZoomablePreviewCustomIcon.setImageBitmap(null);
        if (imgLocalZoomablePreviewCustomIconPhotoViewAttacher != null) {
            imgLocalZoomablePreviewCustomIconPhotoViewAttacher.update();
        } else {
            imgLocalZoomablePreviewCustomIconPhotoViewAttacher = new PhotoViewAttacher(imgLocalZoomablePreviewCustomIcon);
        }
        FileIconLoader.OnFileIconLoaderListener onFileIconLoaderListener = new FileIconLoader.OnFileIconLoaderListener() {
            @Override
            public void onFileIconLoadingComplete(Bitmap bitmap) {
                // The preview may have been closed, moved to another file or the activity finished
                // before loading ends; the result is then discarded.
                if (file.equals(selectedFile) && bitmap != null && !isActivityFinished()) {
                    imgLocalZoomablePreviewCustomIcon.setImageBitmap(bitmap);
                    imgLocalZoomablePreviewCustomIconPhotoViewAttacher.update();
                }
            }

            @Override
            public void onFileIconLoadingError() {
                // On an error, the default icon shown is for whichever file is selected at that
                // moment, and nothing is shown if the overlay was closed.
                if (selectedFile != null && !isActivityFinished()) {
                    imgLocalZoomablePreviewCustomIcon.setImageBitmap(FileIconLoader.getDefaultIconFromExtension(getActivity(), selectedFile));
                    imgLocalZoomablePreviewCustomIconPhotoViewAttacher.update();
                }
            }
        };
        log("start loading : " + file.getAbsolutePath());
        // Loading runs asynchronously; the result arrives through the listener above, possibly
        // after the user has moved to another file.
        FileIconLoader fileIconLoader = new FileIconLoader(getActivity(), file, onFileIconLoaderListener, true, FileIconLoader.THUMBNAIL_SIZE.GOOD);
        fileIconLoader.executeOnPreferredExecutor();
    }
}
