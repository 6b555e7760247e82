/*
 * Shows a full-screen dialog where the user builds a search from person, category and keyword
 * tokens, pages through matching images from the server in a grid, previews one, and hands the
 * chosen image back through the listener. `initialize()` wires every view, then typing, the search
 * button or the keyboard's search action all funnel into `getLatestTaggedImagesFromServer`. That
 * method asks `TaggedImagesManager` for one page. Its callback calls `updateGridViewData`, which
 * refreshes the grid, the result count, the page buttons and the related-category chips. Tapping a
 * grid cell stores `selectedTaggedImage` and opens a confirm panel over the grid. While that field
 * is non-null, back closes the panel; otherwise back cancels the whole dialog. `parentListener` is
 * assigned only by `newInstance` and is read from `initialize()` onward.
 */
package brinofen.stickermakerwhatsapp.image_editor.activities;

import android.app.Dialog;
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
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.tokenautocomplete.TokenCompleteTextView;

import brinofen.stickermakerwhatsapp.R;
import brinofen.stickermakerwhatsapp.boilerplate.base.FbbAppCompatActivity;
import brinofen.stickermakerwhatsapp.boilerplate.base.FbbDialogFragment;
import brinofen.stickermakerwhatsapp.boilerplate.media.FileIconLoader;
import brinofen.stickermakerwhatsapp.boilerplate.network.NetworkImageLoader;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;
import brinofen.stickermakerwhatsapp.image_editor.controllers.TaggedImagesManager;
import brinofen.stickermakerwhatsapp.image_editor.fragments.SendFeedbackFragment;
import brinofen.stickermakerwhatsapp.image_editor.fragments.ViewSavedPlainMemesFragment;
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

public class SelectTaggedImageFragment extends FbbDialogFragment {
    public static final String SELECTED_TAGGED_IMAGE_ID = "SELECTED_TAGGED_IMAGE_CATEGORY_ID";
    /**
     * Guards `initializeConfirmImageDialog` so the confirm panel's child views are looked up and
     * wired once, on the first selection. Until then `btnConfirm`, the text views and the overlay
     * are all still null.
     */
    boolean isConfirmImageDialogInitialized=false;
    /**
     * Receives the selected or cancelled result and supplies the keyword that pre-fills the search
     * box. It is set only in `newInstance`.
     */
    SelectTaggedImageFragmentListener parentListener;
    FrameLayout flCategoryItemsContainer;

    FrameLayout flNavigationDrawer;

    /**
     * Loading overlay inside the confirm panel. It is made visible when a preview starts loading
     * the original image and hidden by the load callback for that same selection.
     */
    View flButtonPanelLoadingOverlay;
    ImageView imgLocalZoomablePreviewCustomIcon;
    /**
     * Zoom helper for the preview image. It is created on the first preview, refreshed with
     * `update()` on later previews and after each bitmap change, and cleaned up and nulled in
     * `onDestroy`.
     */
    PhotoViewAttacher imgLocalZoomablePreviewCustomIconPhotoViewAttacher;

    /**
     * TO CONFIRM DIALOG
     */
    View llConfirmTaggedImageContainer;
    /**
     * These confirm-panel views are filled in by `initializeConfirmImageDialog`, so nothing may
     * touch them before `showOnItemSelectedWindow` has run once.
     */
    View btnConfirm;
    View llSaveTaggedImageToDeviceButton;
    TextView tvPersonDisplayName;
    TextView tvCategoryDisplayName;
    TextView tvKeywords;

    TaggedImageFilterCompletionView taggedImageFilterCompletionView;
    /**
     * The selected item's text is parsed as an int page size, both when requesting a page and when
     * counting page buttons; 50 is used if parsing fails.
     */
    Spinner spPageSize;
    ImageView imgSearchButton;
    View localPreviewPanel;

    TextView tvRequestMemeButton,tvViewSavedMemesButton;
    /**
     * RELATED CATEGORY
     */

    View flRelatedCategoriesContainer;
    LinearLayout llRelatedCategories;
    /**
     * Categories returned with the last response; each one becomes a clickable chip in
     * `llRelatedCategories`.
     */
    ArrayList<TaggedImageCategory> relatedCategoriesToShowInListView;
    /**
     * GRID VIEW
     */
    TaggedImagesAdapter taggedImagesAdapter;
    /**
     * This same list object is passed to `TaggedImagesAdapter`. `updateGridViewData` clears and
     * refills it in place, so it must never be reassigned or the adapter would keep showing the
     * old list.
     */
    ArrayList<TaggedImage> taggedImagesToShowInGridView;
    GridView gvTaggedImages;
    LinearLayout llAvailablePageNumbers;
    TextView tvPagerInfo;
    /**
     * 1-based page sent with each request. A new search resets it to 1, while a page-button click
     * sets it and passes `keepPageNumber = true` so it survives.
     */
    int selectedPageNumber=1;
    /**
     * Variables etc.
     */
    TaggedImagesManager taggedImagesManager;
    /**
     * The image currently shown in the confirm panel, or null when the panel is closed.
     * `handleBackPressed` branches on it, and the async preview callbacks compare against it to
     * drop stale results.
     */
    TaggedImage selectedTaggedImage;
    TaggedImageFilterAdapter taggedImageFilterAdapter;
    /**
     * HEADER
     */
    private View imgBackButton;
    TextView tvHeaderDisplayName;

    public SelectTaggedImageFragment() {
        // Required empty public constructor
    }

    /**
     * The only way `parentListener` gets set; a fragment built through the empty constructor has
     * no listener.
     */
    public static SelectTaggedImageFragment newInstance(SelectTaggedImageFragmentListener parentListener) {
        SelectTaggedImageFragment mFragment = new SelectTaggedImageFragment();
        mFragment.parentListener = parentListener;
        return mFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Overrides the dialog's back handling so the system back key goes through
        // `handleBackPressed`, which first closes an open preview instead of dismissing the whole
        // dialog.
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                SelectTaggedImageFragment.this.handleBackPressed();
            }
        };
        // The title bar is removed here, before the fragment installs its content view. The
        // transparent window background lets the inflated layout supply all visible background.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // `DialogFragment.onStart()` shows the dialog, so resizing the window to match its
            // parent after `super.onStart()` makes the dialog fill the screen.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view must be inflated first, because every `initialize*` step looks up views
        // inside `rootView`.
        inflateRootView(inflater, container);
        initialize();
        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_select_tagged_image, container, false);
        return rootView;
    }

    @Override
    protected void initialize() {
        // The order matters. `initializeVariables` fetches `taggedImagesManager`, which
        // `initializeFilterView` needs to build its adapter. The related-categories and grid steps
        // create the lists and views that `updateGridViewData` later writes into.
        initializeVariables();
        initializeViews();
        initializeButtons();
        initializeRelatedCategoriesView();;
        initializeTaggedImagesGridView();
        initializeFilterView();

        // Runs 200 ms after setup. It pre-fills the search box with the listener's default keyword
        // (only when non-empty), then asks the keyboard to show. The work is skipped if the
        // activity has finished by then.
        taggedImageFilterCompletionView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(!isActivityFinished()) {

                    if(!TextUtils.isEmpty(parentListener.getDefaultSearchKeyword())) {
                        taggedImageFilterCompletionView.setText(parentListener.getDefaultSearchKeyword());
                    }
                    // Any failure while getting the input service or showing the keyboard is
                    // printed and ignored, so opening the dialog never fails because of the
                    // keyboard.
                    try {
                        InputMethodManager imm1 = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm1.showSoftInput(taggedImageFilterCompletionView,InputMethodManager.SHOW_IMPLICIT);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        },200);


        // Tags may still be loading when the dialog opens. On success the filter adapter is
        // rebuilt from the manager's fresh lists. On error the message is only logged, and the
        // adapter keeps whatever lists the manager held at startup.
        TaggedImagesManager.getInstance(getActivity()).getAllTaggedImageTagsFromServerIfRequired(false, new TaggedImagesManager.GetAllTaggedImageTagsListener() {
            @Override
            public void onGetAllTaggedImageTagsSuccessful() {
                log("onGetAllTaggedImageTagsSuccessful from SelectTaggedImage Fragment");
                reloadFilterAdapter();
            }

            @Override
            public void onGetAllTaggedImageTagsError(String message) {
                log("onGetAllTaggedImageTagsError from SelectTaggedImage Fragment : "+message);
            }
        });
    }



    /**
     * Empty hook; the views are looked up in the other `initialize*` methods.
     */
    protected void initializeViews() {

    }

    protected void initializeFilterView() {
        spPageSize = (Spinner)rootView.findViewById(R.id.spPageSize);
        taggedImageFilterCompletionView = (TaggedImageFilterCompletionView)rootView.findViewById(R.id.taggedImageFilterCompletionView);
        // The token library rejects a token already present. With the Delete click style, tapping
        // a token removes it from the search.
        taggedImageFilterCompletionView.allowDuplicates(false);
        taggedImageFilterCompletionView.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Delete);
        // The adapter copies the manager's person, category and keyword lists at this moment. Tags
        // loaded later only appear after `reloadFilterAdapter` builds a new adapter.
        taggedImageFilterAdapter = new TaggedImageFilterAdapter(taggedImagesManager.getTaggedImagePersons(), taggedImagesManager.getTaggedImageCategories(), taggedImagesManager.getTaggedImageKeywords());
        taggedImageFilterCompletionView.setAdapter(taggedImageFilterAdapter);

        imgSearchButton = (ImageView)rootView.findViewById(R.id.imgSearchButton);
        imgSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both the search button and the keyboard's search action start a fresh search at
                // page 1 and hide the keyboard.
                hideSoftInputKeyboard();
                getLatestTaggedImagesFromServer(false);
            }
        });
        taggedImageFilterCompletionView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only `IME_ACTION_SEARCH` is consumed; returning false for other actions leaves
                // them to the default handling.
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    getLatestTaggedImagesFromServer(false);
                    hideSoftInputKeyboard();
                    handled = true;
                }
                return handled;
            }
        });
    }

    /**
     * Hides the keyboard for the search field's window. Any exception, for example when the
     * fragment is detached and `getActivity()` is null, is swallowed.
     */
    private void hideSoftInputKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(taggedImageFilterCompletionView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }catch (Exception e) {
        }
    }
    /**
     * A new adapter is built rather than updating the old one, because the old adapter's filter
     * works on the lists copied when it was constructed. Nothing happens if the manager is missing
     * or the activity has finished.
     */
    public void reloadFilterAdapter() {
        if(taggedImagesManager!=null && !isActivityFinished()) {
            taggedImageFilterAdapter = new TaggedImageFilterAdapter(taggedImagesManager.getTaggedImagePersons(), taggedImagesManager.getTaggedImageCategories(), taggedImagesManager.getTaggedImageKeywords());
            taggedImageFilterCompletionView.setAdapter(taggedImageFilterAdapter);
        }
    }
    protected void doVerifyWithUserAndSearch(final Object objectToSet) {
        String message = "Search for @title@";
        if(objectToSet instanceof TaggedImagePerson) {
            TaggedImagePerson taggedImagePerson = (TaggedImagePerson)objectToSet;
            message = message.replace("@title@", taggedImagePerson.getName());
        }else if(objectToSet instanceof TaggedImageCategory) {
            TaggedImageCategory taggedImageCategory = (TaggedImageCategory)objectToSet;
            message = message.replace("@title@", taggedImageCategory.getName());
        }

        FbbUtils.createSimpleAlertDialog(
                getActivity(),
                message,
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
                }).show();
    }
    /**
     * Replaces the whole search with one token. Every existing token is removed, the given object
     * is added, the preview is closed, and a page-1 search is posted 10 ms later on the calling
     * thread's looper. A null object does nothing.
     */
    protected void setCurrentValueAutocompleteValueAndSearch(Object objectToSet) {
        if(objectToSet!=null) {
            List objectList = taggedImageFilterCompletionView.getObjects();
            for(Object object : objectList) {
                taggedImageFilterCompletionView.removeObject(object);
            }
            taggedImageFilterCompletionView.addObject(objectToSet);
            hideOnItemSelectedWindow();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    getLatestTaggedImagesFromServer(false);
                }
            },10);
        }
    }
    /**
     * Entry point for every search. `keepPageNumber` is true only when a page button was clicked;
     * every other caller passes false so results restart at page 1.
     */
    private void getLatestTaggedImagesFromServer(final boolean keepPageNumber) {
        final FbbAppCompatActivity fbbAppCompatActivity = (FbbAppCompatActivity)getActivity();
        List items = taggedImageFilterCompletionView.getObjects();
        // With no tokens, it tries to turn the typed text into one. The text is trimmed and must
        // be at least 4 characters; it is compared case-insensitively against person names first,
        // then category names, and the first match wins. For example, " Cats " becomes "Cats",
        // length 4, and can match a category named "cats". Keywords are never matched here.
        if(items.size()==0) {
            log("No items. Text : "+taggedImageFilterCompletionView.getText());
            Object customObjectToAdd = null;
            final String currentText = (""+taggedImageFilterCompletionView.getText()).trim();
            if(currentText.length()>=4) {
                for(TaggedImagePerson taggedImagePerson : taggedImagesManager.getTaggedImagePersons()) {
                    if(taggedImagePerson.getName().equalsIgnoreCase(currentText)) {
                        customObjectToAdd = taggedImagePerson;
                        break;
                    }
                }
                log("customPerson : "+customObjectToAdd);
                if(customObjectToAdd==null) {
                    for(TaggedImageCategory taggedImageCategory : taggedImagesManager.getTaggedImageCategories()) {
                        if(taggedImageCategory.getName().equalsIgnoreCase(currentText)) {
                            customObjectToAdd = taggedImageCategory;
                            break;
                        }
                    }
                    log("customCategory : "+customObjectToAdd);
                }
            }
            log("customObjectToAdd : "+customObjectToAdd);
            // On a match, the token is added and the raw text cleared. The method then re-enters
            // on the next UI post with the same `keepPageNumber`, so the second pass sees one
            // token and goes on to the request.
            if(customObjectToAdd!=null) {
                taggedImageFilterCompletionView.addObject(customObjectToAdd);
                taggedImageFilterCompletionView.setText("");

                taggedImageFilterCompletionView.post(new Runnable() {
                    @Override
                    public void run() {
                        getLatestTaggedImagesFromServer(keepPageNumber);
                    }
                });
                return;
            }
        }

        // A fresh search starts at page 1; a page-button click has already set
        // `selectedPageNumber` and keeps it.
        if(!keepPageNumber) {
            selectedPageNumber = 1;
        }
        ArrayList<TaggedImagePerson> customPersons = new ArrayList<>();
        ArrayList<TaggedImageCategory> customCategories = new ArrayList<>();
        ArrayList<String> customKeywords = new ArrayList<>();
        // Tokens are split by type into the three request lists; objects of any other type are
        // silently left out.
        for(Object object : items) {
            if(object instanceof TaggedImagePerson) {
                customPersons.add((TaggedImagePerson)object);
            }else if(object instanceof TaggedImageCategory) {
                customCategories.add((TaggedImageCategory)object);
            }else if(object instanceof String) {
                customKeywords.add((String)object);
            }
        }
        // Still no tokens means nothing could be searched. The user gets a toast, the keyboard is
        // reopened, and the suggestion dropdown is shown only if at least 2 characters are typed.
        // No request is sent.
        if(items.size()==0) {
            FbbUtils.showShortToast(getActivity(),"Please select at least one tag from the list");
            taggedImageFilterCompletionView.post(new Runnable() {
                @Override
                public void run() {
                    if(!isActivityFinished()) {
                        try {
                            InputMethodManager imm1 = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm1.showSoftInput(taggedImageFilterCompletionView,InputMethodManager.SHOW_IMPLICIT);
                            if(taggedImageFilterCompletionView.getText()==null || taggedImageFilterCompletionView.getText().length()<2) {
                                return;
                            }
                            taggedImageFilterCompletionView.showDropDown();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            return;
        }
        // The progress dialog is dismissed in both callbacks before the finished-activity check,
        // so it is closed even if the screen is gone.
        fbbAppCompatActivity.showProgressDialog("Getting Images", "Please Wait...");

        // Falls back to 50 when the spinner has no selection or its text is not an integer.
        int pageSize = 50;
        try {
            pageSize = Integer.parseInt(spPageSize.getSelectedItem().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        log("Filter : "+ TextUtils.join(", ",items) +" | pageSize : "+pageSize);
        // On success the grid, paging info and related categories are replaced with the response.
        // On error they are all cleared (empty lists, null paging) and a toast shows the message.
        // Both paths skip UI work when the activity has finished.
        taggedImagesManager.getTaggedImagesFromServer(customPersons, customCategories, customKeywords, pageSize, selectedPageNumber, new TaggedImagesManager.GetTaggedImagesListener() {
            @Override
            public void onGetTaggedImagesSuccessful(ArrayList<TaggedImage> taggedImages, ArrayList<TaggedImageCategory> relatedTaggedImageCategories, JSONObject jsonPagingInfo) {
                fbbAppCompatActivity.dismissProgressDialog();
                if(!isActivityFinished()) {
                    updateGridViewData(taggedImages, relatedTaggedImageCategories, jsonPagingInfo);
                }
            }

            @Override
            public void onGetTaggedImagesError(String errorMessage) {
                fbbAppCompatActivity.dismissProgressDialog();
                if(!isActivityFinished()) {
                    updateGridViewData(new ArrayList<TaggedImage>(), new ArrayList<TaggedImageCategory>(), null);
                    FbbUtils.showShortToast(getActivity(),"Failed to get images. "+errorMessage);
                }
            }
        });
    }
    /**
     * Refills the shared list in place and drops the adapter's cached row views, so every cell is
     * inflated again and the pending thumbnail loads for old rows stop applying.
     */
    private void updateGridViewData(ArrayList<TaggedImage> taggedImages,ArrayList<TaggedImageCategory> relatedCategories,JSONObject jsonPagingInfo) {
        log("updateGridViewData : "+taggedImages+" , "+taggedImages.size());
        taggedImagesToShowInGridView.clear();
        taggedImagesToShowInGridView.addAll(taggedImages);
        taggedImagesAdapter.viewsCache.clear();
        taggedImagesAdapter.notifyDataSetChanged();
        /**
         * UPDATE PAGING INFO
         */
        if(jsonPagingInfo==null) {
            // Null paging info (the error path) clears the count. If "numberOfRows" is missing,
            // the JSONException is printed and the previous count text stays.
            tvPagerInfo.setText("");
        } else {
            try {
                tvPagerInfo.setText(jsonPagingInfo.getString("numberOfRows") + " results");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        updatePageNumbers(jsonPagingInfo);
        updateRelatedCategoriesView(relatedCategories);
    }

    /**
     * The chip strip stays hidden until a response actually carries related categories.
     */
    private void initializeRelatedCategoriesView() {
        relatedCategoriesToShowInListView = new ArrayList<>();
        flRelatedCategoriesContainer = rootView.findViewById(R.id.flRelatedCategoriesContainer);
        flRelatedCategoriesContainer.setVisibility(View.GONE);
        llRelatedCategories = (LinearLayout)flRelatedCategoriesContainer.findViewById(R.id.llRelatedCategories);
    }

    /**
     * Copies the categories into the field list and rebuilds the chips, or hides the strip when
     * the list is empty. The old chips are removed only in the non-empty branch, since a hidden
     * strip does not need clearing.
     */
    private void updateRelatedCategoriesView(ArrayList<TaggedImageCategory> taggedImageCategories) {
        relatedCategoriesToShowInListView.clear();
        relatedCategoriesToShowInListView.addAll(taggedImageCategories);

        if(relatedCategoriesToShowInListView.size()==0) {
            flRelatedCategoriesContainer.setVisibility(View.GONE);
        } else {
            flRelatedCategoriesContainer.setVisibility(View.VISIBLE);
            llRelatedCategories.removeAllViews();
            log("updateRelatedCategoriesView : "+relatedCategoriesToShowInListView.size());
            int regularMargin = FbbUtils.convertDpToPixels(getActivity(), 5);
            // A single listener serves every chip. It reads the chip's Long id tag, looks up the
            // category through the manager, and adds it next to the existing tokens (unlike
            // `setCurrentValueAutocompleteValueAndSearch`, which replaces them). It then posts a
            // page-1 search. An unknown id does nothing.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    log("tvClicked : "+v.getTag());
                    TaggedImageCategory taggedImageCategory = taggedImagesManager.getTaggedImageCategoryFromId((Long)v.getTag());
                    if(taggedImageCategory!=null) {
                        taggedImageFilterCompletionView.addObject(taggedImageCategory);
                        taggedImageFilterCompletionView.post(new Runnable() {
                            @Override
                            public void run() {
                                getLatestTaggedImagesFromServer(false);
                            }
                        });
                    }
                }
            };
            for(TaggedImageCategory taggedImageCategory : relatedCategoriesToShowInListView) {
                TextView tvCategory = new TextView(getActivity());
                tvCategory.setText(taggedImageCategory.getName());
                // The id is boxed as a Long so the click listener's `(Long)` cast on the tag
                // matches.
                tvCategory.setTag(Long.valueOf(taggedImageCategory.getId()));

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.leftMargin = regularMargin;

                tvCategory.setLayoutParams(layoutParams);
                tvCategory.setPadding(regularMargin, regularMargin, regularMargin, regularMargin);

                tvCategory.setOnClickListener(onClickListener);
                llRelatedCategories.addView(tvCategory);
            }
        }
    }

    /**
     * Rebuilds one button per page using ceiling division of rows by page size. For example, 120
     * rows at 50 per page gives 2 full pages plus 20 left over, so 3 buttons. Null paging info, or
     * a "numberOfRows" of 0 or missing, leaves the strip empty.
     */
    private void updatePageNumbers(JSONObject jsonPagingInfo) {
        llAvailablePageNumbers.removeAllViews();
        if(jsonPagingInfo!=null){
            int numberOfRows = jsonPagingInfo.optInt("numberOfRows", 0);
            if(numberOfRows!=0) {
                int pageSize = 50;
                try {
                    pageSize = Integer.parseInt(spPageSize.getSelectedItem().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                int numberOfPages = numberOfRows / pageSize;
                if (numberOfRows % pageSize > 0) {
                    numberOfPages++;
                }
                int horizontalPadding = FbbUtils.convertDpToPixels(getActivity(), 10);
                int verticalPadding = FbbUtils.convertDpToPixels(getActivity(), 6);
                int regularMargin = FbbUtils.convertDpToPixels(getActivity(), 5);

                for (int n = 1; n <= numberOfPages; n++) {
                    TextView tvPageButton = new TextView(getActivity());
                    tvPageButton.setText(""+n);
                    tvPageButton.setTag(n);
                    tvPageButton.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
                    tvPageButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                    // Only the current page gets the theme's primary-dark background and light
                    // text, so it stands out as selected.
                    if(n==selectedPageNumber){
                        tvPageButton.setBackgroundColor(FbbUtils.getColorValueFromOfTheme(getActivity(), R.attr.primary_dark));
                        tvPageButton.setTextColor(getResources().getColor(R.color.primary_text_light));
                    }
                    // The view is added before its margin is set because `LinearLayout.addView`
                    // assigns default `LinearLayout.LayoutParams` to a child that has none. Only
                    // after that is there a params object to cast and adjust.
                    llAvailablePageNumbers.addView(tvPageButton);
                    if (tvPageButton.getLayoutParams() != null) {
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tvPageButton.getLayoutParams();
                        layoutParams.leftMargin = regularMargin;
                    }

                    tvPageButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            log("Clicked : "+v.getTag());
                            // The tag holds the boxed int from `setTag(n)`. The click stores that
                            // page and searches again while keeping it, so the same tokens are
                            // requested at the new page.
                            selectedPageNumber = (Integer)v.getTag();
                            getLatestTaggedImagesFromServer(true);
                        }
                    });
                }
            }
        }
    }

    private void initializeTaggedImagesGridView() {
        taggedImagesToShowInGridView = new ArrayList<>();
        llAvailablePageNumbers = (LinearLayout)rootView.findViewById(R.id.llAvailablePageNumbers);
        tvPagerInfo = (TextView)rootView.findViewById(R.id.tvPagerInfo);
        gvTaggedImages = (GridView)rootView.findViewById(R.id.gvTaggedImages);
        // Tapping a cell stores that image as the selection and opens the confirm panel.
        gvTaggedImages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setSelectedTaggedImage(taggedImagesAdapter.getItem(position));
            }
        });
        taggedImagesAdapter = new TaggedImagesAdapter(
                getActivity(),
                taggedImagesToShowInGridView
        );
        gvTaggedImages.setAdapter(taggedImagesAdapter);
    }


    /**
     * Runs first in `initialize()`. Besides header lookups, it fetches the manager singleton used
     * by every later step and hides the confirm panel until an image is chosen.
     */
    @Override
    protected void initializeVariables() {
        /**
         * HEADER
         */
        tvHeaderDisplayName = (TextView)rootView.findViewById(R.id.tvHeaderDisplayName);
        /**
         * Variables
         */
        taggedImagesManager = TaggedImagesManager.getInstance(getActivity());
        flCategoryItemsContainer = (FrameLayout)rootView.findViewById(R.id.flCategoryItemsContainer);
        flNavigationDrawer = (FrameLayout)rootView.findViewById(R.id.flNavigationDrawer);
        llConfirmTaggedImageContainer = rootView.findViewById(R.id.llConfirmTaggedImageContainer);
        llConfirmTaggedImageContainer.setVisibility(View.GONE);
    }

    @Override
    protected void initializeButtons() {
        // The header back button follows the same two-step rule as the system back key.
        imgBackButton = (View)rootView.findViewById(R.id.imgBackButton);
        imgBackButton.setClickable(true);
        imgBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SelectTaggedImageFragment.this.handleBackPressed();
            }
        });

        tvRequestMemeButton = (TextView)rootView.findViewById(R.id.tvRequestMemeButton);
        tvRequestMemeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSendFeedbackDialog();
            }
        });

        tvViewSavedMemesButton = (TextView)rootView.findViewById(R.id.tvViewSavedMemesButton);
        tvViewSavedMemesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSavedMemesDialog();
            }
        });
    }

    /**
     * Opens the request form titled "Request Meme"; nothing happens here when it finishes.
     */
    public void showSendFeedbackDialog() {
        SendFeedbackFragment sendFeedbackFragment = SendFeedbackFragment.newInstance("Request Meme",new SendFeedbackFragment.SendFeedbackFragmentListener() {
            @Override
            public void onSendFeedbackDone() {
            }
        });
        sendFeedbackFragment.show(getFragmentManager(), "fragment_send_feedback");
    }

    /**
     * A meme picked from the saved list is returned straight to the caller and this dialog closes,
     * skipping the preview panel. A null result leaves this dialog open unchanged.
     */
    public void showSavedMemesDialog() {
        ViewSavedPlainMemesFragment viewSavedPlainMemesFragment =
                ViewSavedPlainMemesFragment.newInstance(new ViewSavedPlainMemesFragment.ViewSavedPlainMemesFragmentListener() {
                    @Override
                    public void onViewSavedPlainMemesFragmentDone(TaggedImage selectedTaggedImage) {
                        log("onViewSavedPlainMemesFragmentDone : "+selectedTaggedImage);
                        if(selectedTaggedImage!=null) {
                            SelectTaggedImageFragment.this.selectedTaggedImage = selectedTaggedImage;
                            returnSelectedItemToCaller();
                        }
                    }
                });
        viewSavedPlainMemesFragment.show(getFragmentManager(), "fragment_list_saved_plain_memes");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The zoom helper is released only if a preview was ever shown, and is nulled so it cannot
        // be reused after destruction.
        if(imgLocalZoomablePreviewCustomIconPhotoViewAttacher!=null) {
            imgLocalZoomablePreviewCustomIconPhotoViewAttacher.cleanup();
            imgLocalZoomablePreviewCustomIconPhotoViewAttacher = null;
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        log("On Pause Called : "+selectedTaggedImage);

    }

    @Override
    public void onResume(){
        super.onResume();
        log("On Resume Called : "+selectedTaggedImage);
    }

    /**
     * Sets the selection before showing the panel, because `showOnItemSelectedWindow` reads every
     * label from `selectedTaggedImage`.
     */
    private void setSelectedTaggedImage(TaggedImage selectedTaggedImage) {
        this.selectedTaggedImage = selectedTaggedImage;
        showOnItemSelectedWindow();
    }

    /**
     * Opens the confirm panel for `selectedTaggedImage`, which must be non-null. The first call
     * wires the panel's views. The labels, preview and the save button's caption are then
     * refreshed for the current image.
     */
    public void showOnItemSelectedWindow() {
        /**
         * Initialize Dialog (only for the first time)
         */
        if(!isConfirmImageDialogInitialized) {
            initializeConfirmImageDialog();
            isConfirmImageDialogInitialized = true;
        }

        tvCategoryDisplayName.setText(selectedTaggedImage.getCategory().getName());
        tvPersonDisplayName.setText(selectedTaggedImage.getPerson().getName());
        // The keywords are shown as one string with a single leading "#".
        tvKeywords.setText("#"+selectedTaggedImage.getKeywords());
        setUpLocalZoomableImageView();
        llConfirmTaggedImageContainer.setVisibility(View.VISIBLE);
        /**
         * PREVIOUSLY SAVED ITEM
         */
        if(selectedTaggedImage.isSavedToDiskAsPublic()) {
            TextView llSaveTaggedImageToDeviceButtonText = (TextView)llSaveTaggedImageToDeviceButton.findViewById(R.id.llSaveTaggedImageToDeviceButtonText);
            llSaveTaggedImageToDeviceButtonText.setText("Remove From Device");

            if(!selectedTaggedImage.isJsonSavedInCache(getActivity())) {
                selectedTaggedImage.saveJsonToCache(getActivity());
            }

        }else {
            TextView llSaveTaggedImageToDeviceButtonText = (TextView)llSaveTaggedImageToDeviceButton.findViewById(R.id.llSaveTaggedImageToDeviceButtonText);
            llSaveTaggedImageToDeviceButtonText.setText("Save To Device");
        }
        llSaveTaggedImageToDeviceButton.setVisibility(View.VISIBLE);
    }

    /**
     * Toggles the selected image between saved and removed on disk. The button is then hidden so
     * its caption cannot show the old state; it reappears with an updated caption the next time
     * the panel opens.
     */
    public void saveOrRemoveSelectedTaggedImageToOrFromDisk() {
        if(selectedTaggedImage.isSavedToDiskAsPublic()) {
            //Remove
            log("saveOrRemoveSelectedTaggedImageToOrFromDisk Removing : "+selectedTaggedImage);
            selectedTaggedImage.removeFromDiskAsPublic();
        }else {
            //Save Image
            log("saveOrRemoveSelectedTaggedImageToOrFromDisk Saving : "+selectedTaggedImage);
            selectedTaggedImage.saveToDiskAsPublic(getActivity());
        }
        llSaveTaggedImageToDeviceButton.setVisibility(View.GONE);
    }

    /**
     * The listener is notified before `dismiss()` closes this dialog.
     */
    public void returnSelectedItemToCaller() {
        log("returnSelectedItemToCaller : "+selectedTaggedImage);
        parentListener.onTaggedImageSelected(selectedTaggedImage);
        dismiss();
    }

    /**
     * Back is two-step. With a selection, it only closes the preview. Without one, it reports a
     * cancel to the listener and closes the dialog.
     */
    public void handleBackPressed() {
        if (selectedTaggedImage != null) {
            hideOnItemSelectedWindow();
        }else {
            parentListener.onTaggedImageCancelled();
            dismiss();
        }
    }

    /**
     * Looks up and wires the confirm panel's children, run once through the flag. The preview
     * panel is looked up from `rootView`, not from the confirm container.
     */
    private void initializeConfirmImageDialog() {
        /**
         * TO CONFIRM DIALOG
         */
        btnConfirm = (View)llConfirmTaggedImageContainer.findViewById(R.id.llConfirmImageButton);
        llSaveTaggedImageToDeviceButton = llConfirmTaggedImageContainer.findViewById(R.id.llSaveTaggedImageToDeviceButton);
        tvPersonDisplayName = (TextView)llConfirmTaggedImageContainer.findViewById(R.id.tvPersonDisplayName);
        ((View)tvPersonDisplayName.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doVerifyWithUserAndSearch(selectedTaggedImage.getPerson());
            }
        });
        tvCategoryDisplayName = (TextView)llConfirmTaggedImageContainer.findViewById(R.id.tvCategoryDisplayName);
        ((View)tvCategoryDisplayName.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doVerifyWithUserAndSearch(selectedTaggedImage.getCategory());
            }
        });
        tvKeywords = (TextView)llConfirmTaggedImageContainer.findViewById(R.id.tvKeywords);
        flButtonPanelLoadingOverlay = llConfirmTaggedImageContainer.findViewById(R.id.flLoadingOverlay);
        localPreviewPanel = rootView.findViewById(R.id.localPreviewPanel);
        imgLocalZoomablePreviewCustomIcon = (ImageView)localPreviewPanel.findViewById(R.id.imgLocalZoomablePreviewCustomIcon);
        /**
         * LISTENERS
         */
        llConfirmTaggedImageContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideOnItemSelectedWindow();
            }
        });
        llSaveTaggedImageToDeviceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveOrRemoveSelectedTaggedImageToOrFromDisk();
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
     * Clearing the selection also makes any preview load still in flight discard its result,
     * because its saved request no longer matches.
     */
    public void hideOnItemSelectedWindow() {
        selectedTaggedImage = null;
        llConfirmTaggedImageContainer.setVisibility(View.GONE);
    }
    /**
     * Shows a cached thumbnail at once, or blank if none is cached, then loads the original image
     * in the background. The overlay is hidden on both outcomes, and the image is only applied
     * while the same selection is still open.
     */
    private void setUpLocalZoomableImageView() {
        // The thumbnail is read synchronously only when already cached; an IOException is printed
        // and leaves the previous bitmap in place. The zoom helper is created once, and `update()`
        // makes it pick up the new drawable.
        if(NetworkImageLoader.hasImageUrlInCache(selectedTaggedImage.getThumbnailUrl())) {
            try {
                imgLocalZoomablePreviewCustomIcon.setImageBitmap(NetworkImageLoader.getBitmapSync(selectedTaggedImage.getThumbnailUrl()));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else {
            imgLocalZoomablePreviewCustomIcon.setImageBitmap(null);
        }
        if(imgLocalZoomablePreviewCustomIconPhotoViewAttacher!=null) {
            imgLocalZoomablePreviewCustomIconPhotoViewAttacher.update();
        } else {
            imgLocalZoomablePreviewCustomIconPhotoViewAttacher = new PhotoViewAttacher(imgLocalZoomablePreviewCustomIcon);
        }
        flButtonPanelLoadingOverlay.setVisibility(View.VISIBLE);
        // The image being loaded is saved so each callback can tell whether the user has since
        // closed the panel or picked another image. In that case the callback returns early and
        // leaves the overlay to the newer request.
        final TaggedImage requestedTaggedImage = selectedTaggedImage;
        selectedTaggedImage.getOriginalImageAsync(getActivity(), new FileIconLoader.OnFileIconLoaderListener() {
            @Override
            public void onFileIconLoadingComplete(Bitmap bitmap) {
                if(selectedTaggedImage!=requestedTaggedImage) {
                    return;
                }
                flButtonPanelLoadingOverlay.setVisibility(View.GONE);
                if(selectedTaggedImage!=null && !isActivityFinished()) {
                    imgLocalZoomablePreviewCustomIcon.setImageBitmap(bitmap);
                    imgLocalZoomablePreviewCustomIconPhotoViewAttacher.update();
                }
            }

            @Override
            public void onFileIconLoadingError() {
                if(selectedTaggedImage!=requestedTaggedImage) {
                    return;
                }
                flButtonPanelLoadingOverlay.setVisibility(View.GONE);
                if(selectedTaggedImage!=null && !isActivityFinished()) {
                    imgLocalZoomablePreviewCustomIconPhotoViewAttacher.update();
                }
            }
        });
    }


    /**
     * Grid adapter reading directly from the fragment's shared list. Because `super(context, 0)`
     * gets no list, `getCount` and `getItem` are overridden to use `items`. Row views are cached
     * per image id and returned regardless of `convertView`, so each id keeps one view until
     * `updateGridViewData` clears the cache.
     */
    static class TaggedImagesAdapter extends ArrayAdapter<TaggedImage> {
        Context context;
        ArrayList<TaggedImage> items;
        LayoutInflater layoutInflater;
        HashMap<Long,View> viewsCache;
        public TaggedImagesAdapter(Context context, ArrayList<TaggedImage> items) {
            super(context, 0);
            this.context = context;
            this.items = items;
            layoutInflater = LayoutInflater.from(context);
            viewsCache = new HashMap<>();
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
        public View getView(int position, View convertView, final ViewGroup parent) {
            final TaggedImage taggedImage = getItem(position);
            // A cached view already has, or is still waiting for, its thumbnail, so it is returned
            // as is. Two images with the same id in one page would share a single view.
            if(viewsCache.containsKey(taggedImage.getId())) {
                return viewsCache.get(taggedImage.getId());
            }
            final View viewToReturn = layoutInflater.inflate(R.layout.item_ll_tagged_image, parent, false);
            // The thumbnail arrives asynchronously. It is applied only if this image's view is
            // still cached, which means `updateGridViewData` has not cleared the cache since the
            // load started; otherwise it is just logged.
            taggedImage.getThumbnailAsync(context, new FileIconLoader.OnFileIconLoaderListener(){
                @Override
                public void onFileIconLoadingComplete(Bitmap bitmap) {
                    if(viewsCache.containsKey(taggedImage.getId())) {
                        ImageView imageView = (ImageView) viewToReturn.findViewById(R.id.imageView);
                        imageView.setImageBitmap(bitmap);
                    }else {
                        FbbUtils.log("onFileIconLoadingComplete  taggedImage view not in cache : "+taggedImage);
                    }
                }

                @Override
                public void onFileIconLoadingError() {

                }
            });
            viewsCache.put(taggedImage.getId(),viewToReturn);
            return viewToReturn;
        }
    }

    /**
     * Suggestion adapter for the token field, holding persons, then categories, then keywords as
     * plain objects. `items` is what the dropdown currently shows; `allItemsWithoutFilter` is the
     * fixed master list the filter searches. It is an inner class because it uses `getActivity()`
     * and `log()`.
     */
    class TaggedImageFilterAdapter extends BaseAdapter implements Filterable {
        ArrayList<Object> items;
        ArrayList<Object> allItemsWithoutFilter;
        TaggedImageFilter taggedImageCategoryFilter;
        LayoutInflater inflater;
        HashMap<String,View> viewsCache;
        public TaggedImageFilterAdapter(ArrayList<TaggedImagePerson> persons, ArrayList<TaggedImageCategory> categories, ArrayList<String> keywords) {
            items =  new ArrayList<>();
            items.addAll(persons);
            items.addAll(categories);
            items.addAll(keywords);
            allItemsWithoutFilter = new ArrayList<>();
            allItemsWithoutFilter.addAll(persons);
            allItemsWithoutFilter.addAll(categories);
            allItemsWithoutFilter.addAll(keywords);

            taggedImageCategoryFilter = new TaggedImageFilter();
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
        public long getItemId(int id) {
            // Every suggestion reports id 0; positions, not ids, identify rows.
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            Object item = getItem(position);
            // The cache key combines the type and the display text, so the keyword "cats" gives
            // "String_cats". Items of the same type with equal `toString()` share one cached view,
            // and `convertView` is never reused.
            String cacheKey = item.getClass().getSimpleName()+"_"+item.toString();
            if(viewsCache.containsKey(cacheKey)) {
                return viewsCache.get(cacheKey);
            }
            View viewToReturn = null;
            // The row layout is chosen by the item's type; the constructor only ever puts persons,
            // categories and strings in the lists.
            if(item instanceof TaggedImagePerson) {
                viewToReturn = inflater.inflate(R.layout.item_ll_tagged_filter_person, parent, false);
            }else if(item instanceof TaggedImageCategory) {
                viewToReturn = inflater.inflate(R.layout.item_ll_tagged_filter_category, parent, false);
            }else if(item instanceof String) {
                viewToReturn = inflater.inflate(R.layout.item_ll_tagged_filter_keyword, parent, false);
            }
            ((TextView) viewToReturn.findViewById(R.id.tvDisplayName)).setText(item.toString());
            viewsCache.put(cacheKey,viewToReturn);
            return viewToReturn;
        }

        @Override
        public Filter getFilter() {
            return taggedImageCategoryFilter;
        }

        /**
         * Per the `Filter` contract, `performFiltering` runs on a worker thread and only reads the
         * master list, which is never changed after construction. `publishResults` runs on the UI
         * thread and is the only place `items` changes. An empty constraint shows everything;
         * otherwise an item matches when its lower-cased `toString()` contains the lower-cased
         * text, so "at" matches "Cats".
         */
        public class TaggedImageFilter extends  Filter {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                log("performFiltering : "+constraint+" , ");
                FilterResults filterResults = new FilterResults();
                if (TextUtils.isEmpty(constraint)) {
                    filterResults.values = allItemsWithoutFilter;
                    filterResults.count = allItemsWithoutFilter.size();
                } else {
                    String constraintStr = constraint.toString().toLowerCase();
                    ArrayList<Object> filterList = new ArrayList<>();
                    for (Object object : allItemsWithoutFilter) {
                        if (object.toString().toLowerCase().contains(constraintStr)) {
                            filterList.add(object);
                        }
                    }
                    filterResults.values = filterList;
                    filterResults.count = filterList.size();
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                log("publishResults : "+constraint+" , "+results);
                // `items` is cleared and then copied into, never replaced. The results are either
                // the master list or a new list, never `items` itself, so clearing first does not
                // lose them. A zero count leaves the dropdown empty.
                items.clear();
                if (results.count != 0) {
                    List<Object> filteredItems = (List<Object>) results.values;
                    items.addAll(filteredItems);
                }
                notifyDataSetChanged();
            }
        }
    }
    /**
     * Implemented by whoever opens this dialog. It receives either the chosen image or a cancel,
     * and supplies the keyword pre-filled 200 ms after setup; an empty keyword leaves the search
     * box blank.
     */
    public interface SelectTaggedImageFragmentListener {
        public void onTaggedImageCancelled();
        public void onTaggedImageSelected(TaggedImage taggedImage);
        public String getDefaultSearchKeyword();
    }
}
