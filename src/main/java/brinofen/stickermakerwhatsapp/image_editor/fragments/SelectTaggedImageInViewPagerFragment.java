/*
 * Lets a user build a filter of persons, categories and free keywords in a token autocomplete
 * field, fetch one page of matching tagged images from TaggedImagesManager, and browse them in a
 * grid with page-number buttons and related-category chips. A confirmed image goes to the
 * SelectTaggedImageFragmentListener given to newInstance. onCreateView only inflates the layout
 * and starts a tag download; doInitIfNecessary wires the views later and must run before any
 * search, because the search path reads the filter view, spinner and manager that it sets. Every
 * search passes through getLatestTaggedImagesFromServer, and its result lands in
 * updateGridViewData, which refreshes the grid, result count, page bar and related categories.
 * Tapping a cell stores selectedTaggedImage and opens a confirm panel with a zoomable preview, and
 * that field doubles as the open-panel flag for back handling.
 */
package brinofen.stickermakerwhatsapp.image_editor.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.tokenautocomplete.TokenCompleteTextView;

import brinofen.stickermakerwhatsapp.R;
import brinofen.stickermakerwhatsapp.boilerplate.base.FbbAppCompatActivity;
import brinofen.stickermakerwhatsapp.boilerplate.base.FbbFragment;
import brinofen.stickermakerwhatsapp.boilerplate.media.FileIconLoader;
import brinofen.stickermakerwhatsapp.boilerplate.network.NetworkImageLoader;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;
import brinofen.stickermakerwhatsapp.image_editor.controllers.TaggedImagesManager;
import brinofen.stickermakerwhatsapp.image_editor.models.TaggedImage;
import brinofen.stickermakerwhatsapp.image_editor.models.TaggedImageCategory;
import brinofen.stickermakerwhatsapp.image_editor.models.TaggedImagePerson;
import brinofen.stickermakerwhatsapp.image_editor.widgets.TaggedImageFilterCompletionView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * rootView, log, isActivityFinished and the initializer hooks used throughout come from
 * FbbFragment.
 */
public class SelectTaggedImageInViewPagerFragment extends FbbFragment {


    View llConfirmTaggedImageContainer;
    /**
     * Image shown in the confirm panel. Non-null means the panel is open, which handleBackPressed
     * relies on; hideOnItemSelectedWindow nulls it, and the async original-image callbacks compare
     * against it to drop results for an image no longer shown.
     */
    TaggedImage selectedTaggedImage;
    TextView tvViewSavedMemesButton;
    TextView tvPersonDisplayName;
    TextView tvCategoryDisplayName;
    TextView tvKeywords;
    /**
     * Guards initializeConfirmImageDialog so the confirm panel's views are looked up and its
     * listeners attached only on the first selection; the display-name fields and buttons stay
     * null until then.
     */
    boolean isConfirmImageDialogInitialized = false;
    View llSaveTaggedImageToDeviceButton;
    View localPreviewPanel;
    /**
     * Both are looked up inside the confirm container; the overlay stays visible while the
     * full-size original is loading.
     */
    View btnConfirm,
            flButtonPanelLoadingOverlay;
    ImageView imgLocalZoomablePreviewCustomIcon;
    /**
     * Created on the first preview and reused through update() afterwards, then released in
     * onDestroy.
     */
    PhotoViewAttacher imgLocalZoomablePreviewCustomIconPhotoViewAttacher;
    /**
     * Receives the confirmed image from returnSelectedItemToCaller.
     */
    SelectTaggedImageFragmentListener parentListener;


    TaggedImagesManager taggedImagesManager;

    GridView gvTaggedImages;
    /**
     * Backing list shared with taggedImagesAdapter by reference; updateGridViewData clears and
     * refills this same instance rather than replacing it, so the adapter keeps seeing the current
     * results.
     */
    ArrayList<TaggedImage> taggedImagesToShowInGridView;
    TaggedImagesAdapter taggedImagesAdapter;
    TextView tvPagerInfo;
    View flRelatedCategoriesContainer;
    LinearLayout llRelatedCategories;
    /**
     * Copy of the categories from the latest result; updateRelatedCategoriesView builds one
     * clickable chip per entry.
     */
    ArrayList<TaggedImageCategory> relatedCategoriesToShowInListView;

    LinearLayout llAvailablePageNumbers;
    /**
     * One-based page sent to the server and highlighted in the page bar; any search that does not
     * ask to keep it resets it to 1.
     */
    int selectedPageNumber = 1;

    /**
     * Set by the first doInitIfNecessary call so later calls skip the view setup.
     */
    boolean isInitialized = false;

    TaggedImageFilterAdapter taggedImageFilterAdapter;
    public ImageView imgSearchButton;
    Spinner spPageSize;

    /**
     * Token field whose chosen objects (TaggedImagePerson, TaggedImageCategory or String) form the
     * search filter.
     */
    public TaggedImageFilterCompletionView taggedImageFilterCompletionView;


    /**
     * The listener is stored straight on the field for returnSelectedItemToCaller to call.
     */
    public static SelectTaggedImageInViewPagerFragment newInstance(SelectTaggedImageFragmentListener parentListener) {
        SelectTaggedImageInViewPagerFragment f = new SelectTaggedImageInViewPagerFragment();
        f.parentListener = parentListener;
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflation and the tag download happen here; the view fields stay null until
        // doInitIfNecessary runs the remaining initializers.
        inflateRootView(inflater, container);
        initialize();
        return rootView;
    }


    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_select_tagged_image_in_view_pager, container, false);
        return rootView;
    }

    /**
     * Returns true only on the first call, after running the initializers in this order;
     * initializeVariables comes first because it sets taggedImagesManager, which
     * initializeFilterView reads. Later calls only refocus the filter field, raise the keyboard
     * and return false.
     */
    public boolean doInitIfNecessary() {
        if (isInitialized) {
            showSoftUiKeyboard(taggedImageFilterCompletionView);
            return false;

        }
        // The flag is set before the setup work, so any call made while the initializers are still
        // running takes the early branch.
        isInitialized = true;

        initializeVariables();
        initializeViews();
        initializeButtons();

        // These two bind the page bar, result-count text and category chips that
        // updateGridViewData writes, so they must run before any search result can arrive.
        initializeRelatedCategoriesView();
        initializeTaggedImagesGridView();
        initializeFilterView();

        showSoftUiKeyboard(taggedImageFilterCompletionView);

        return true;
    }

    @Override
    protected void initialize() {

        // Requests the tag lists with false as the first argument. On success the dropdown adapter
        // is rebuilt from the manager's lists; an error is only logged, leaving the dropdown with
        // whatever lists the manager already held.
        TaggedImagesManager.getInstance(getActivity()).getAllTaggedImageTagsFromServerIfRequired(false,
                new TaggedImagesManager.GetAllTaggedImageTagsListener() {
                    @Override
                    public void onGetAllTaggedImageTagsSuccessful() {
                        log("onGetAllTaggedImageTagsSuccessful from SelectTaggedImage Fragment");
                        reloadFilterAdapter();
                    }

                    @Override
                    public void onGetAllTaggedImageTagsError(String errorMessage) {
                        log("onGetAllTaggedImageTagsError from SelectTaggedImage Fragment : " + errorMessage);
                    }
                });
    }

    /**
     * Focus is requested at once, but showSoftInput is posted to the view's message queue so it
     * runs after the current pass. Any exception, such as getActivity() returning null once the
     * fragment has detached, is printed and ignored.
     */
    public void showSoftUiKeyboard(final View view) {
        log("showSoftUiKeyboard :" + view);
        if (view != null) {
            view.requestFocus();
            view.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        InputMethodManager imm = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }


    protected void initializeFilterView() {

        // The page-size spinner is read both when sending a request and when counting pages for
        // the page bar.
        spPageSize = (Spinner) rootView.findViewById(R.id.spPageSize);

        taggedImageFilterCompletionView = (TaggedImageFilterCompletionView) rootView.findViewById(R.id.taggedImageFilterCompletionView);
        // Duplicate tokens are refused, so the same person, category or keyword cannot appear
        // twice in the filter.
        taggedImageFilterCompletionView.allowDuplicates(false);

        taggedImageFilterCompletionView.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Delete);

        // Built from whatever lists the manager holds at this moment; reloadFilterAdapter builds a
        // fresh one when the tag download in initialize succeeds later.
        taggedImageFilterAdapter = new TaggedImageFilterAdapter(
                taggedImagesManager.getTaggedImagePersons(),
                taggedImagesManager.getTaggedImageCategories(),
                taggedImagesManager.getTaggedImageKeywords()
        );
        taggedImageFilterCompletionView.setAdapter(taggedImageFilterAdapter);


        // Search button
        imgSearchButton = (ImageView) rootView.findViewById(R.id.imgSearchButton);
        imgSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FbbUtils.hideSoftInputKeyboard(getActivity(), taggedImageFilterCompletionView);
                // Passing false starts the new search at page 1.
                getLatestTaggedImagesFromServer(false);
            }
        });

        // Search when the keyboard's search action is pressed, then hide the keyboard
        taggedImageFilterCompletionView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Other IME actions return false so the field keeps its default handling for them.
                if (actionId != EditorInfo.IME_ACTION_SEARCH) {
                    return false;
                }
                getLatestTaggedImagesFromServer(false);
                FbbUtils.hideSoftInputKeyboard(getActivity(), taggedImageFilterCompletionView);
                return true;
            }
        });


    }

    /**
     * Replaces the adapter with a fresh one built from the manager's lists. taggedImagesManager is
     * null until initializeVariables runs, so a tag download that finishes before
     * doInitIfNecessary changes nothing here, and initializeFilterView builds the adapter instead.
     */
    public void reloadFilterAdapter() {
        if (taggedImagesManager != null) {
            if (!isActivityFinished()) {
                taggedImageFilterAdapter = new TaggedImageFilterAdapter(
                        taggedImagesManager.getTaggedImagePersons(),
                        taggedImagesManager.getTaggedImageCategories(),
                        taggedImagesManager.getTaggedImageKeywords()
                );
                taggedImageFilterCompletionView.setAdapter(taggedImageFilterAdapter);
            }
        }
    }


    /**
     * Substitutes the tag's name into a template, so a category named Cats gives the title Search
     * for Cats; an object of any other type keeps the template text as it is. Only the Search
     * button changes state, and it replaces the whole filter with objectToSet.
     */
    protected void doVerifyWithUserAndSearch(final Object objectToSet) {
        String title = "Search for @title@";
        if (objectToSet instanceof TaggedImagePerson) {
            title = title.replace("@title@", ((TaggedImagePerson) objectToSet).getName());
        } else if (objectToSet instanceof TaggedImageCategory) {
            title = title.replace("@title@", ((TaggedImageCategory) objectToSet).getName());
        }

        FbbUtils
                .createSimpleAlertDialog(getActivity(),
                        title,
                        "This will clear current search criteria",
                        true,
                        "Search",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                log("doVerifyWithUserAndSearch Ok : " + objectToSet);
                                setCurrentValueAutocompleteValueAndSearch(objectToSet);
                            }
                        },
                        "Cancel",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                log("doVerifyWithUserAndSearch Cancel : " + objectToSet);
                            }
                        })
                .show();
    }

    /**
     * A null object does nothing. Otherwise every current token is removed and objectToSet becomes
     * the only one, followed by a search starting at page 1.
     */
    protected void setCurrentValueAutocompleteValueAndSearch(Object objectToSet) {
        if (objectToSet != null) {
            // Tokens are copied into a separate list first, so the removal loop walks that copy
            // instead of the view's own list.
            List<Object> objectsToRemove = new ArrayList<>();
            for (Object t : taggedImageFilterCompletionView.getObjects()) {
                objectsToRemove.add(t);
            }
            for (Object t : objectsToRemove) {
                taggedImageFilterCompletionView.removeObject(t);
            }
            taggedImageFilterCompletionView.addObject(objectToSet);
            // Closing the panel nulls selectedTaggedImage; the search itself runs 10 ms later
            // through a Handler on the calling thread's looper instead of inline.
            hideOnItemSelectedWindow();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    getLatestTaggedImagesFromServer(false);
                }
            }, 10);
        }
    }

    /**
     * Central search path. With no tokens chosen it first tries to turn the typed text into a
     * token, then splits the tokens by type and requests one page from the server. With no tokens
     * at all it shows a toast and reopens the keyboard instead of calling the server. Both server
     * callbacks end in updateGridViewData while the activity is still running.
     */
    private void getLatestTaggedImagesFromServer(final boolean keepSelectedPageNumber) {

        // The host activity must be a FbbAppCompatActivity; it is captured once so both callbacks
        // dismiss the same progress dialog that was opened for this request.
        final FbbAppCompatActivity fbbAppCompatActivity = (FbbAppCompatActivity) getActivity();

        List<Object> filterObjects = taggedImageFilterCompletionView.getObjects();
        if (filterObjects.size() == 0) {
            log("No items. Text : " + taggedImageFilterCompletionView.getText());
            Object customObjectToAdd = null;
            // Concatenating with an empty string turns the Editable into a String before trimming.
            String manualComplete = ("" + taggedImageFilterCompletionView.getText()).trim();
            // Text shorter than 4 characters after trimming is never matched; typing cat therefore
            // falls through to the empty-filter toast even when a category named cat exists.
            // Keywords are never matched from typed text, only persons and categories.
            if (manualComplete.length() >= 4) {

                // Check person
                TaggedImagePerson customPerson = null;
                // Persons are checked first and matching ignores case, so a name that is both a
                // person and a category becomes the person token.
                for (TaggedImagePerson p : taggedImagesManager.getTaggedImagePersons()) {
                    if (p.getName().equalsIgnoreCase(manualComplete)) {
                        customPerson = p;
                        break;
                    }
                }
                log("customPerson : " + customPerson);
                if (customPerson != null) {
                    customObjectToAdd = customPerson;
                } else {
                    // Check category
                    TaggedImageCategory customCategory = null;
                    for (TaggedImageCategory c : taggedImagesManager.getTaggedImageCategories()) {
                        if (c.getName().equalsIgnoreCase(manualComplete)) {
                            customCategory = c;
                            break;
                        }
                    }
                    log("customCategory : " + customCategory);
                    if (customCategory != null) {
                        customObjectToAdd = customCategory;
                    }
                }
            }

            log("customObjectToAdd : " + customObjectToAdd);
            // After the token is added and the text cleared, the method posts itself again with
            // the same page flag; the second pass reads the token list anew and goes on to the
            // request. Returning here keeps this pass from continuing with filterObjects read
            // before the token was added.
            if (customObjectToAdd != null) {
                taggedImageFilterCompletionView.addObject(customObjectToAdd);
                taggedImageFilterCompletionView.setText("");
                taggedImageFilterCompletionView.post(new Runnable() {
                    @Override
                    public void run() {
                        getLatestTaggedImagesFromServer(keepSelectedPageNumber);
                    }
                });
                return;
            }

        }

        // Every search except a page-button click starts again at page 1.
        if (!keepSelectedPageNumber) {
            selectedPageNumber = 1;
        }

        ArrayList<TaggedImagePerson> filterPersons = new ArrayList<>();
        ArrayList<TaggedImageCategory> filterCategories = new ArrayList<>();
        ArrayList<String> filterKeywords = new ArrayList<>();

        // Tokens of any other type are left out of the request but still count toward the empty
        // check below.
        for (Object o : filterObjects) {
            if (o instanceof TaggedImagePerson) {
                filterPersons.add((TaggedImagePerson) o);
            } else if (o instanceof TaggedImageCategory) {
                filterCategories.add((TaggedImageCategory) o);
            } else if (o instanceof String) {
                filterKeywords.add((String) o);
            }
        }

        // Page size used when the spinner's selection does not parse as an integer.
        int pageSize = 50;
        // No request is made without at least one token. The keyboard is reopened after a post,
        // and the dropdown is shown only once 2 or more characters are typed.
        if (filterObjects.size() == 0) {
            FbbUtils.showShortToast(getActivity(), "Please select at least one tag from the list");
            taggedImageFilterCompletionView.post(new Runnable() {
                @Override
                public void run() {
                    if (!isActivityFinished()) {
                        try {
                            InputMethodManager imm = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(taggedImageFilterCompletionView, InputMethodManager.SHOW_IMPLICIT);
                            if (taggedImageFilterCompletionView.getText() != null && taggedImageFilterCompletionView.getText().length() >= 2) {
                                taggedImageFilterCompletionView.showDropDown();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            return;
        } else {

            // The dialog opened here is dismissed in both callbacks, even when the activity has
            // finished by the time the response arrives.
            fbbAppCompatActivity.showProgressDialog("Getting Images", "Please Wait...");

            try {
                // Spinner entries are read as numeric text; a failed parse or missing selection
                // keeps the default of 50 and only prints the stack trace.
                pageSize = Integer.parseInt(spPageSize.getSelectedItem().toString());
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            log("Filter : " + TextUtils.join(", ", filterObjects) + " | pageSize : " + pageSize);
            // Sends the three split lists with the chosen page size and the one-based
            // selectedPageNumber.
            taggedImagesManager.getTaggedImagesFromServer(
                    filterPersons,
                    filterCategories,
                    filterKeywords,
                    pageSize,
                    selectedPageNumber,
                    new TaggedImagesManager.GetTaggedImagesListener() {
                        @Override
                        public void onGetTaggedImagesSuccessful(ArrayList<TaggedImage> newTaggedImages, ArrayList<TaggedImageCategory> relatedCategories, JSONObject pagerInfo) {
                            fbbAppCompatActivity.dismissProgressDialog();
                            // The view update is skipped once isActivityFinished reports true, so
                            // results for a closed screen are dropped.
                            if (!isActivityFinished()) {
                                updateGridViewData(newTaggedImages, relatedCategories, pagerInfo);
                            }
                        }

                        @Override
                        public void onGetTaggedImagesError(String errorMessage) {
                            fbbAppCompatActivity.dismissProgressDialog();
                            if (!isActivityFinished()) {
                                // An error empties the grid, hides the related categories, and
                                // clears the count and page bar by passing empty lists and null
                                // pager info, then shows the message.
                                updateGridViewData(
                                        new ArrayList<TaggedImage>(),
                                        new ArrayList<TaggedImageCategory>(),
                                        null
                                );
                                FbbUtils.showShortToast(getActivity(), "Failed to get images. " + errorMessage);
                            }
                        }
                    });
        }


    }

    /**
     * Refreshes the grid, result count, page bar and related categories from one server response,
     * in that order.
     */
    private void updateGridViewData(ArrayList<TaggedImage> newTaggedImages, ArrayList<TaggedImageCategory> relatedCategories, JSONObject pagerInfo) {
        log("updateGridViewData : " + newTaggedImages + " , " + newTaggedImages.size());
        taggedImagesToShowInGridView.clear();
        taggedImagesToShowInGridView.addAll(newTaggedImages);
        // Clearing viewsCache makes every cell inflate again for the new results. A late thumbnail
        // for a cell from the previous page finds its id absent and is only logged, unless the
        // same id comes back in the new results.
        taggedImagesAdapter.viewsCache.clear();
        taggedImagesAdapter.notifyDataSetChanged();

        // Null pager info, as on the error path, blanks the count; otherwise numberOfRows is
        // shown, for example 120 results. If that key is missing the exception is printed and the
        // previous text stays.
        if (pagerInfo == null) {
            tvPagerInfo.setText("");
        } else {
            try {
                tvPagerInfo.setText(pagerInfo.getString("numberOfRows") + " results");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        updatePageNumbers(pagerInfo);
        updateRelatedCategoriesView(relatedCategories);
    }

    /**
     * Holds the fields for the chip row; the container starts hidden until a result brings at
     * least one related category.
     */
    private void initializeRelatedCategoriesView() {
        relatedCategoriesToShowInListView = new ArrayList<>();
        flRelatedCategoriesContainer = rootView.findViewById(R.id.flRelatedCategoriesContainer);
        flRelatedCategoriesContainer.setVisibility(View.GONE);
        llRelatedCategories = (LinearLayout) flRelatedCategoriesContainer.findViewById(R.id.llRelatedCategories);
    }

    /**
     * Rebuilds one chip per related category. An empty list hides the container and returns before
     * removeAllViews, so the old chips stay in the hidden layout until a non-empty result replaces
     * them.
     */
    private void updateRelatedCategoriesView(ArrayList<TaggedImageCategory> relatedCategories) {
        relatedCategoriesToShowInListView.clear();
        relatedCategoriesToShowInListView.addAll(relatedCategories);

        if (relatedCategoriesToShowInListView.size() == 0) {
            flRelatedCategoriesContainer.setVisibility(View.GONE);
            return;
        } else {
            flRelatedCategoriesContainer.setVisibility(View.VISIBLE);
        }
        llRelatedCategories.removeAllViews();
        log("updateRelatedCategoriesView : " + relatedCategoriesToShowInListView.size());
        // 5 dp serves as both the left margin and the padding of every chip.
        final int commonGap = FbbUtils.convertDpToPixels(getActivity(), 5);
        // One listener serves all chips. The view tag holds the category id, which is resolved
        // through the manager, and a null lookup does nothing. Unlike doVerifyWithUserAndSearch, a
        // chip adds its category to the existing tokens instead of replacing them.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                log("tvClicked : " + v.getTag());
                TaggedImageCategory taggedImageCategory = taggedImagesManager.getTaggedImageCategoryFromId((Long) v.getTag());
                if (taggedImageCategory != null) {
                    taggedImageFilterCompletionView.addObject(taggedImageCategory);
                    // The search is posted with page reset to 1, so it runs after the current
                    // click handling returns.
                    taggedImageFilterCompletionView.post(new Runnable() {
                        @Override
                        public void run() {
                            getLatestTaggedImagesFromServer(false);
                        }
                    });
                }
            }
        };
        for (TaggedImageCategory relatedCategory : relatedCategoriesToShowInListView) {
            TextView tvCategory = new TextView(getActivity());
            tvCategory.setText(relatedCategory.getName());
            // The id is stored as the tag so the shared click listener can read it back as a Long.
            tvCategory.setTag(relatedCategory.getId());
            LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lParams.leftMargin = commonGap;
            tvCategory.setLayoutParams(lParams);
            tvCategory.setPadding(commonGap, commonGap, commonGap, commonGap);
            tvCategory.setOnClickListener(onClickListener);
            llRelatedCategories.addView(tvCategory);
        }
    }

    /**
     * Rebuilds the page bar by ceiling division of numberOfRows by the spinner's current page
     * size: 120 rows at size 50 give 2 full pages and a remainder of 20, so 3 buttons. Null pager
     * info or zero rows leaves the bar empty after removeAllViews.
     */
    private void updatePageNumbers(JSONObject pagerInfo) {
        llAvailablePageNumbers.removeAllViews();

        if (pagerInfo != null) {
            int totalRows = pagerInfo.optInt("numberOfRows", 0);
            if (totalRows == 0) {
                return;
            } else {
                int pageSize = 50;
                try {
                    pageSize = Integer.parseInt(spPageSize.getSelectedItem().toString());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                int totalPages = totalRows / pageSize;
                int remainder = totalRows % pageSize;
                if (remainder > 0) {
                    totalPages++;
                }

                int commonHPadding = FbbUtils.convertDpToPixels(getActivity(), 10);
                int commonVPadding = FbbUtils.convertDpToPixels(getActivity(), 6);
                int commonGap = FbbUtils.convertDpToPixels(getActivity(), 5);
                // Buttons are numbered from 1 up to totalPages, and each stores its own page
                // number as its tag.
                for (int pageNumber = 1; pageNumber <= totalPages; pageNumber++) {
                    TextView tvPageNumber = new TextView(getActivity());
                    tvPageNumber.setText("" + pageNumber);
                    tvPageNumber.setTag(pageNumber);
                    tvPageNumber.setPadding(commonHPadding, commonVPadding, commonHPadding, commonVPadding);
                    tvPageNumber.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                    // Only the button matching selectedPageNumber gets the theme's primary_dark
                    // background and light text.
                    if (pageNumber == selectedPageNumber) {
                        tvPageNumber.setBackgroundColor(FbbUtils.getColorValueFromOfTheme(getActivity(), R.attr.primary_dark));
                        tvPageNumber.setTextColor(getResources().getColor(R.color.primary_text_light));
                    }
                    llAvailablePageNumbers.addView(tvPageNumber);
                    // addView fills in default layout params for a child that has none, so the
                    // left margin can only be set after the view has been added.
                    if (tvPageNumber.getLayoutParams() != null) {
                        ((LinearLayout.LayoutParams) tvPageNumber.getLayoutParams()).leftMargin = commonGap;
                    }

                    // Stores the tagged page number and searches with keepSelectedPageNumber true,
                    // so the same tokens are fetched again for that page instead of page 1.
                    tvPageNumber.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            log("Clicked : " + v.getTag());
                            selectedPageNumber = (int) v.getTag();
                            getLatestTaggedImagesFromServer(true);
                        }
                    });
                }
            }
        }
    }

    private void initializeTaggedImagesGridView() {
        // The same list instance goes to the adapter below, which is what lets updateGridViewData
        // refill it in place.
        taggedImagesToShowInGridView = new ArrayList<>();
        llAvailablePageNumbers = (LinearLayout) rootView.findViewById(R.id.llAvailablePageNumbers);
        tvPagerInfo = (TextView) rootView.findViewById(R.id.tvPagerInfo);
        gvTaggedImages = (GridView) rootView.findViewById(R.id.gvTaggedImages);
        gvTaggedImages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Selecting a cell opens the confirm panel for that image.
                setSelectedTaggedImage(taggedImagesAdapter.getItem(position));
            }
        });
        taggedImagesAdapter = new TaggedImagesAdapter(getActivity(), taggedImagesToShowInGridView);
        gvTaggedImages.setAdapter(taggedImagesAdapter);
    }


    /**
     * Left empty; doInitIfNecessary still calls it between initializeVariables and
     * initializeButtons.
     */
    protected void initializeViews() {

    }

    @Override
    protected void initializeVariables() {
        // Fetches the shared manager and hides the confirm container, so the grid stays visible
        // until an image is chosen.
        taggedImagesManager = TaggedImagesManager.getInstance(getActivity());
        llConfirmTaggedImageContainer = rootView.findViewById(R.id.llConfirmTaggedImageContainer);
        llConfirmTaggedImageContainer.setVisibility(View.GONE);
    }

    @Override
    protected void initializeButtons() {
        // The saved-memes button opens the dialog of plain memes saved earlier.
        tvViewSavedMemesButton = (TextView) rootView.findViewById(R.id.tvViewSavedMemesButton);
        tvViewSavedMemesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSavedMemesDialog();
            }
        });
    }

    /**
     * Opens the saved-memes dialog fragment. A non-null choice becomes selectedTaggedImage and
     * goes straight to the caller without showing the confirm panel; a null choice leaves
     * everything as it was.
     */
    public void showSavedMemesDialog() {
        ViewSavedPlainMemesFragment viewSavedPlainMemesDialog = ViewSavedPlainMemesFragment.newInstance(new ViewSavedPlainMemesFragment.ViewSavedPlainMemesFragmentListener() {
            @Override
            public void onViewSavedPlainMemesFragmentDone(TaggedImage selectedTaggedImage) {
                log("onViewSavedPlainMemesFragmentDone : " + selectedTaggedImage);
                if (selectedTaggedImage != null) {
                    // The outer class name is needed because the callback parameter has the same
                    // name as the field.
                    SelectTaggedImageInViewPagerFragment.this.selectedTaggedImage = selectedTaggedImage;
                    returnSelectedItemToCaller();
                }
            }
        });
        viewSavedPlainMemesDialog.show(getFragmentManager(), "fragment_list_saved_plain_memes");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the attacher once the fragment is destroyed and drops the reference.
        if (imgLocalZoomablePreviewCustomIconPhotoViewAttacher != null) {
            imgLocalZoomablePreviewCustomIconPhotoViewAttacher.cleanup();
            imgLocalZoomablePreviewCustomIconPhotoViewAttacher = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Logs only; the selection survives pause and resume in the field.
        log("On Pause Called : " + selectedTaggedImage);
    }

    @Override
    public void onResume() {
        super.onResume();
        log("On Resume Called : " + selectedTaggedImage);
    }

    /**
     * Stores the tapped image and opens the confirm panel for it.
     */
    private void setSelectedTaggedImage(TaggedImage selectedTaggedImage) {
        this.selectedTaggedImage = selectedTaggedImage;
        showOnItemSelectedWindow();
    }

    /**
     * Fills the panel from selectedTaggedImage, so that field must be set first and the image must
     * have a category and a person, whose names are read directly. Keywords are shown after a
     * leading # sign.
     */
    public void showOnItemSelectedWindow() {
        if (!isConfirmImageDialogInitialized) {
            initializeConfirmImageDialog();
            isConfirmImageDialogInitialized = true;
        }
        tvCategoryDisplayName.setText(selectedTaggedImage.getCategory().getName());
        tvPersonDisplayName.setText(selectedTaggedImage.getPerson().getName());
        tvKeywords.setText("#" + selectedTaggedImage.getKeywords());
        setUpLocalZoomableImageView();
        llConfirmTaggedImageContainer.setVisibility(View.VISIBLE);
        // The save button's label follows the current disk state; for an image already saved
        // publicly, its JSON is also written to the cache if that copy is missing.
        if (selectedTaggedImage.isSavedToDiskAsPublic()) {
            ((TextView) llSaveTaggedImageToDeviceButton.findViewById(R.id.llSaveTaggedImageToDeviceButtonText)).setText("Remove From Device");
            if (!selectedTaggedImage.isJsonSavedInCache(getActivity())) {
                selectedTaggedImage.saveJsonToCache(getActivity());
            }
        } else {
            ((TextView) llSaveTaggedImageToDeviceButton.findViewById(R.id.llSaveTaggedImageToDeviceButtonText)).setText("Save To Device");
        }
        // Shown again on every opening because saveOrRemoveSelectedTaggedImageToOrFromDisk hides
        // it after one use.
        llSaveTaggedImageToDeviceButton.setVisibility(View.VISIBLE);
    }

    /**
     * Toggles the image between saved publicly and removed, then hides the button, so each opening
     * of the panel allows a single save or remove.
     */
    public void saveOrRemoveSelectedTaggedImageToOrFromDisk() {
        if (selectedTaggedImage.isSavedToDiskAsPublic()) {
            log("saveOrRemoveSelectedTaggedImageToOrFromDisk Removing : " + selectedTaggedImage);
            selectedTaggedImage.removeFromDiskAsPublic();
        } else {
            log("saveOrRemoveSelectedTaggedImageToOrFromDisk Saving : " + selectedTaggedImage);
            selectedTaggedImage.saveToDiskAsPublic(getActivity());
        }
        llSaveTaggedImageToDeviceButton.setVisibility(View.GONE);
    }

    /**
     * Closes the panel and clears selectedTaggedImage. parentListener is only assigned in
     * newInstance.
     */
    public void returnSelectedItemToCaller() {
        log("returnSelectedItemToCaller : " + selectedTaggedImage);
        // Kept in a local because hideOnItemSelectedWindow nulls selectedTaggedImage before the
        // listener is called.
        TaggedImage taggedImageToReturn = selectedTaggedImage;
        hideOnItemSelectedWindow();
        parentListener.onTaggedImageSelected(taggedImageToReturn);
    }

    @Override
    public boolean handleBackPressed() {
        // Back is consumed only while an image is selected, which closes the panel; otherwise
        // false lets the host handle it.
        if (selectedTaggedImage == null) {
            return false;
        } else {
            hideOnItemSelectedWindow();
            return true;
        }
    }

    /**
     * Looks up the panel's views and attaches its listeners. Taps on the rows that hold the person
     * and category names, which are the parents of those TextViews, offer to restart the search
     * with that tag; a tap on the container background closes the panel.
     */
    private void initializeConfirmImageDialog() {
        btnConfirm = llConfirmTaggedImageContainer.findViewById(R.id.llConfirmImageButton);
        llSaveTaggedImageToDeviceButton = llConfirmTaggedImageContainer.findViewById(R.id.llSaveTaggedImageToDeviceButton);

        tvPersonDisplayName = (TextView) llConfirmTaggedImageContainer.findViewById(R.id.tvPersonDisplayName);
        ((View) tvPersonDisplayName.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doVerifyWithUserAndSearch(selectedTaggedImage.getPerson());
            }
        });
        tvCategoryDisplayName = (TextView) llConfirmTaggedImageContainer.findViewById(R.id.tvCategoryDisplayName);
        ((View) tvCategoryDisplayName.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doVerifyWithUserAndSearch(selectedTaggedImage.getCategory());
            }
        });
        tvKeywords = (TextView) llConfirmTaggedImageContainer.findViewById(R.id.tvKeywords);

        flButtonPanelLoadingOverlay = llConfirmTaggedImageContainer.findViewById(R.id.flLoadingOverlay);

        // The preview panel is found from rootView, not from the confirm container.
        localPreviewPanel = rootView.findViewById(R.id.localPreviewPanel);
        imgLocalZoomablePreviewCustomIcon = (ImageView) localPreviewPanel.findViewById(R.id.imgLocalZoomablePreviewCustomIcon);

        llConfirmTaggedImageContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideOnItemSelectedWindow();
            }
        });
        llSaveTaggedImageToDeviceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveOrRemoveSelectedTaggedImageToOrFromDisk();
            }
        });

        // Confirm hands the current image to the caller and closes the panel.
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnSelectedItemToCaller();
            }
        });
    }

    /**
     * Nulling selectedTaggedImage also makes any pending original-image callback skip its update,
     * because that callback compares against this field.
     */
    public void hideOnItemSelectedWindow() {
        selectedTaggedImage = null;
        llConfirmTaggedImageContainer.setVisibility(View.GONE);
    }


    /**
     * Shows the cached thumbnail at once when the loader has it, otherwise clears the image, then
     * loads the full original in the background with the loading overlay shown until it completes
     * or fails.
     */
    private void setUpLocalZoomableImageView() {
        if (NetworkImageLoader.hasImageUrlInCache((selectedTaggedImage.getThumbnailUrl()))) {
            try {
                imgLocalZoomablePreviewCustomIcon.setImageBitmap(NetworkImageLoader.getBitmapSync((selectedTaggedImage.getThumbnailUrl())));
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            imgLocalZoomablePreviewCustomIcon.setImageBitmap(null);
        }
        // One attacher is kept for the preview; update() makes it re-measure after the bitmap
        // changes.
        if (imgLocalZoomablePreviewCustomIconPhotoViewAttacher != null) {
            imgLocalZoomablePreviewCustomIconPhotoViewAttacher.update();
        } else {
            imgLocalZoomablePreviewCustomIconPhotoViewAttacher = new PhotoViewAttacher(imgLocalZoomablePreviewCustomIcon);
        }

        flButtonPanelLoadingOverlay.setVisibility(View.VISIBLE);

        // Captured so the callbacks can tell whether the panel was closed or another image chosen
        // meanwhile; the check compares references, so selecting the same object again still
        // counts as a match.
        final TaggedImage loadingTaggedImage = selectedTaggedImage;
        selectedTaggedImage.getOriginalImageAsync(getActivity(), new FileIconLoader.OnFileIconLoaderListener() {
            @Override
            public void onFileIconLoadingComplete(Bitmap bitmap) {
                // Only applied while the same image is still selected.
                if (selectedTaggedImage == loadingTaggedImage && !isActivityFinished()) {
                    flButtonPanelLoadingOverlay.setVisibility(View.GONE);
                    imgLocalZoomablePreviewCustomIcon.setImageBitmap(bitmap);
                    imgLocalZoomablePreviewCustomIconPhotoViewAttacher.update();
                }
            }

            @Override
            public void onFileIconLoadingError() {
                // On failure the overlay is hidden and the thumbnail, if one was shown, stays in
                // place.
                if (selectedTaggedImage == loadingTaggedImage && !isActivityFinished()) {
                    flButtonPanelLoadingOverlay.setVisibility(View.GONE);
                    imgLocalZoomablePreviewCustomIconPhotoViewAttacher.update();
                }
            }
        });
    }

    /**
     * Grid adapter over the fragment's shared list. It passes 0 as the resource id and overrides
     * getCount and getItem so that the cell data always comes from items.
     */
    static class TaggedImagesAdapter extends ArrayAdapter<TaggedImage> {

        Context context;
        ArrayList<TaggedImage> items;
        LayoutInflater layoutInflater;

        /**
         * One inflated view per image id, returned for every later getView with that id;
         * convertView is never reused, so each image keeps its own view until updateGridViewData
         * clears the map.
         */
        HashMap<Long, View> viewsCache = new HashMap<>();

        public TaggedImagesAdapter(Context context, ArrayList<TaggedImage> items) {
            super(context, 0);
            this.context = context;
            this.items = items;
            layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public TaggedImage getItem(int position) {
            return items.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final TaggedImage taggedImage = getItem(position);


            // A cached view is returned as is, with the thumbnail that may already have been set
            // on it.
            if (viewsCache.containsKey(taggedImage.getId())) {
                return viewsCache.get(taggedImage.getId());
            }


            final View viewToReturn = layoutInflater.inflate(R.layout.item_ll_tagged_image, parent, false);

            // The callback writes into the captured view only while its id is still in the cache,
            // so a thumbnail arriving after updateGridViewData cleared it is logged instead.
            taggedImage.getThumbnailAsync(context, new FileIconLoader.OnFileIconLoaderListener() {
                @Override
                public void onFileIconLoadingComplete(Bitmap bitmap) {
                    if (viewsCache.containsKey(taggedImage.getId())) {
                        ((ImageView) viewToReturn.findViewById(R.id.imageView)).setImageBitmap(bitmap);
                    } else {
                        FbbUtils.log("onFileIconLoadingComplete  taggedImage view not in cache : " + taggedImage);
                    }
                }

                @Override
                public void onFileIconLoadingError() {

                }
            });

            viewsCache.put(taggedImage.getId(), viewToReturn);

            return viewToReturn;
        }

    }

    /**
     * Dropdown adapter for the token field. It keeps a master list of persons, then categories,
     * then keywords, and a list items that the filter rewrites. It is an inner class because it
     * uses the fragment's activity and log.
     */
    class TaggedImageFilterAdapter extends BaseAdapter implements Filterable {

        /**
         * Entries currently shown in the dropdown; starts as the full list and is replaced in
         * publishResults.
         */
        ArrayList<Object> items = new ArrayList<>();
        /**
         * Full list every filter pass searches, never changed after construction.
         */
        ArrayList<Object> allItemsWithoutFilter;
        TaggedImageFilter filter;
        LayoutInflater inflater;
        HashMap<String, View> viewsCache;

        /**
         * The order of the three addAll calls sets the dropdown order: persons first, then
         * categories, then keywords.
         */
        public TaggedImageFilterAdapter(ArrayList<TaggedImagePerson> persons, ArrayList<TaggedImageCategory> categories, ArrayList<String> keywords) {
            items.addAll(persons);
            items.addAll(categories);
            items.addAll(keywords);
            allItemsWithoutFilter = new ArrayList<>();
            allItemsWithoutFilter.addAll(persons);
            allItemsWithoutFilter.addAll(categories);
            allItemsWithoutFilter.addAll(keywords);
            filter = new TaggedImageFilter();
            // Needs the fragment to be attached, since the inflater comes from getActivity().
            inflater = getActivity().getLayoutInflater();

            viewsCache = new HashMap<>();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Object item = getItem(position);

            // Views are cached per item type and display text
            if (viewsCache.containsKey(item.getClass().getSimpleName() + "_" + item.toString())) {
                convertView = viewsCache.get(item.getClass().getSimpleName() + "_" + item.toString());
            } else {
                // The layout depends on the element type, and the displayed text is always
                // item.toString().
                if (item instanceof TaggedImagePerson) {
                    convertView = inflater.inflate(R.layout.item_ll_tagged_filter_person, parent, false);
                } else if (item instanceof TaggedImageCategory) {
                    convertView = inflater.inflate(R.layout.item_ll_tagged_filter_category, parent, false);
                } else if (item instanceof String) {
                    convertView = inflater.inflate(R.layout.item_ll_tagged_filter_keyword, parent, false);
                } else {
                    convertView = null;
                }

                ((TextView) convertView.findViewById(R.id.tvDisplayName)).setText(item.toString());

                viewsCache.put(item.getClass().getSimpleName() + "_" + item.toString(), convertView);
            }
            return convertView;
        }

        @Override
        public Filter getFilter() {
            return filter;
        }

        /**
         * performFiltering runs on the Filter's worker thread, so it reads only
         * allItemsWithoutFilter and builds new lists; items is changed only in publishResults on
         * the UI thread.
         */
        public class TaggedImageFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                log("performFiltering : " + constraint + " , ");
                FilterResults result = new FilterResults();
                // An empty constraint returns a copy of every entry, so the dropdown shows all
                // tags.
                if (constraint == null || TextUtils.isEmpty(constraint)) {
                    result.values = new ArrayList<>(allItemsWithoutFilter);
                    result.count = allItemsWithoutFilter.size();
                } else {
                    // Case-insensitive substring match on toString(): typing MAN matches a
                    // category shown as Batman and a keyword superman.
                    String testStr = constraint.toString().toLowerCase();
                    ArrayList<Object> newItems = new ArrayList<>();
                    for (Object item : allItemsWithoutFilter) {
                        if (item.toString().toLowerCase().contains(testStr)) {
                            newItems.add(item);
                        }
                    }
                    result.values = newItems;
                    result.count = newItems.size();
                }
                return result;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                log("publishResults : " + constraint + " , " + results);
                // A zero count leaves items empty, and notifyDataSetChanged runs in either case so
                // the dropdown redraws.
                items.clear();
                if (results.count != 0) {
                    items.addAll((List<Object>) results.values);
                }
                notifyDataSetChanged();
            }
        }

    }


    /**
     * Implemented by the host to receive the confirmed image, either from the confirm button or
     * from the saved-memes dialog.
     */
    public interface SelectTaggedImageFragmentListener {
        void onTaggedImageSelected(TaggedImage selectedTaggedImage);
    }

}
