/*
 * Shows a full-screen dialog for picking a pattern: a spinner of categories from PatternsManager
 * above a grid of the selected category's items. initialize sets up the manager and the refresh
 * controls, then the spinner, then the grid. It then selects the category of the pattern passed to
 * newInstance, or the first category, and asks the manager for server data. Selecting a category
 * refills the list that the grid adapter shares, in place. Tapping a downloaded item reports it to
 * the listener and closes the dialog. The refresh button repeats the load and forces a server
 * check.
 */
package brinofen.stickermakerwhatsapp.image_editor.fragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import brinofen.stickermakerwhatsapp.R;
import brinofen.stickermakerwhatsapp.boilerplate.base.FbbDialogFragment;
import brinofen.stickermakerwhatsapp.boilerplate.media.FileIconLoader;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;
import brinofen.stickermakerwhatsapp.image_editor.controllers.PatternsManager;
import brinofen.stickermakerwhatsapp.image_editor.models.PatternCategory;
import brinofen.stickermakerwhatsapp.image_editor.models.PatternItem;

import java.util.ArrayList;
import java.util.HashMap;

public class SelectPatternFragment extends FbbDialogFragment {

    /**
     * Callbacks to the screen that opened the dialog.
     */
    static public interface SelectPatternFragmentListener {
        public void onPatternSelected(PatternItem selectedPatternItem);
        public void onPatternCancelled();
    }
    PatternsManager patternsManager;
    /**
     * The same list object that PatternItemAdapter holds, so it must be changed in place and not
     * reassigned.
     */
    ArrayList<PatternItem> patternItems;
    /**
     * The manager's category list, which is also the backing list of the spinner adapter.
     */
    ArrayList<PatternCategory> patternCategories;
    SelectPatternFragmentListener parentListener;
    PatternItem selectedPattern;

    ArrayAdapter<PatternCategory> patternCategoriesArrayAdapter;
    PatternItemAdapter patternItemAdapter;

    /**
     * Android recreates fragments through a public no-argument constructor, so one has to exist
     * alongside newInstance.
     */
    public SelectPatternFragment() {

    }

    GridView gvItems;

    public static SelectPatternFragment newInstance(PatternItem selectedPattern,
                                                  SelectPatternFragmentListener parentListener) {
        SelectPatternFragment selectPatternFragment = new SelectPatternFragment();
        selectPatternFragment.parentListener = parentListener;
        selectPatternFragment.selectedPattern = selectedPattern;
        if (selectedPattern != null) {
            // Keeps the category of the current pattern so initialize can reopen the spinner on
            // it.
            selectPatternFragment.selectedPatternCategory = selectedPattern.getPatternCategory();
        }

        return selectPatternFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Make sure that there is no title on the Dialog
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    /**Makes the dialog full screen*/
    @Override
    public void onStart() {
        super.onStart();
        // getDialog returns null when the fragment is not shown as a dialog, so the layout change
        // is skipped then.
        Dialog dialog = getDialog();
        if (dialog != null)
        {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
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
        rootView = inflater.inflate(R.layout.fragment_select_pattern, container, false);
        return rootView;
    }





    @Override
    protected void initialize() {
        initializeVariables();

        initializePatternCategoriesSpinner();

        // Must come before the setSelection below, because the spinner's selection handler writes
        // to patternItems and patternItemAdapter, which are created here.
        initializeMemeGridView();

        // indexOf uses PatternCategory.equals. With no pattern passed in, the category is null,
        // the index is -1, and the first category is chosen if there is any.
        final int indexOfSelectedCategory = patternCategories.indexOf(selectedPatternCategory);
        log("patternCategories index : " + indexOfSelectedCategory);
        if (indexOfSelectedCategory != -1) {
            // Select the previously Selected Category here
            spSelectedPatternCategory.setSelection(indexOfSelectedCategory);
        } else if (patternCategories.size() > 0) {
            // Select the first category by default
            spSelectedPatternCategory.setSelection(0);
        }

        // false lets the manager decide whether to contact the server, while the refresh button
        // passes true.
        loadPatternDataFromServerAndShow(false);
    }



    @Override
    protected void initializeVariables() {
        patternsManager = PatternsManager.getInstance(getActivity());

        pbLoading = (ProgressBar) rootView.findViewById(R.id.pbLoading);
        // Idle state: progress hidden and refresh visible. A load swaps the two and its callbacks
        // swap them back.
        pbLoading.setVisibility(View.GONE);

        imgRefreshButton = rootView.findViewById(R.id.imgRefreshButton);
        imgRefreshButton.setVisibility(View.VISIBLE);
        imgRefreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forces the manager to check the server for newer categories.
                loadPatternDataFromServerAndShow(true);
            }
        });

    }

    View imgRefreshButton;

    /**
     * Loads the pattern categories from the server if required and updates the views according to the result.
     *
     */
    protected void loadPatternDataFromServerAndShow(boolean shouldCheckLatestDataFromServer) {

        pbLoading.setVisibility(View.VISIBLE);
        imgRefreshButton.setVisibility(View.GONE);

        // The saved count is read before the request and compared in the success callback. E.g. 0
        // saved and 5 received notifies the spinner adapter, while an equal count leaves the
        // spinner untouched.
        int numberOfSavedPatternCategories = patternsManager.getPatternCategories().size();
        patternsManager.getLatestPatternCategoriesFromServerIfRequired(shouldCheckLatestDataFromServer, new PatternsManager.GetAllPatternCategoriesListener() {
            @Override
            public void onGetAllPatternCategoriesSuccessful(ArrayList<PatternCategory> patternCategories) {
                pbLoading.setVisibility(View.GONE);
                imgRefreshButton.setVisibility(View.VISIBLE);

                log("onGetAllWatermarkItemsSuccessful (" + patternCategories + ") : " + patternCategories + " : " + patternCategories.size());

                if (patternCategories.size() != numberOfSavedPatternCategories) {
                    patternCategoriesArrayAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onGetAllPatternCategoriesError(String errorMessage) {

                log("onGetAllWatermarkItemsError : " + errorMessage);
                // On error only the loading state is undone; the spinner keeps the categories it
                // already had.
                pbLoading.setVisibility(View.GONE);
                imgRefreshButton.setVisibility(View.VISIBLE);
            }
        });
    }



    /**
     * Set from newInstance and by each spinner selection; it also drives the highlight in the
     * dropdown.
     */
    PatternCategory selectedPatternCategory;


    Spinner spSelectedPatternCategory;
    ProgressBar pbLoading;


    protected void initializePatternCategoriesSpinner() {
        spSelectedPatternCategory = (Spinner) rootView.findViewById(R.id.spSelectedPatternCategory);


        patternCategories = patternsManager.getPatternCategories();

        // The resource id 0 is never used because getView and getDropDownView both inflate their
        // own layout.
        patternCategoriesArrayAdapter = new ArrayAdapter<PatternCategory>(getActivity(), 0, patternCategories) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                PatternCategory patternCategory = patternCategories.get(position);

                // A new row is inflated on each call, since convertView is not reused.
                View view = getActivity().getLayoutInflater().inflate(R.layout.item_pattern_category, parent, false);
                TextView textView = (TextView) view.findViewById(R.id.textView);
                // Dropdown rows show the item count next to the name, while the closed spinner
                // shows only the name.
                textView.setText(patternCategory.getDisplayName() + " ( " + patternCategory.getNumberOfItems() + " )");

                // Highlights the currently selected category in the open dropdown.
                if (selectedPatternCategory != null && selectedPatternCategory.equals(patternCategory)) {
                    view.setBackgroundColor(getActivity().getResources().getColor(R.color.recyclerViewSelectedItemOverlay));
                }
                return view;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                PatternCategory patternCategory = patternCategories.get(position);

                View view = getActivity().getLayoutInflater().inflate(R.layout.item_pattern_category, parent, false);
                TextView textView = (TextView) view.findViewById(R.id.textView);
                textView.setText(patternCategory.getDisplayName());
                return view;
            }
        };

        spSelectedPatternCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            /**
             * Callback method to be invoked when an item in this view has been
             * selected. This callback is invoked only when the newly selected
             * position is different from the previously selected position or if
             * there was no selected item.
             * <p>
             * Implementers can call getItemAtPosition(position) if they need to access the
             * data associated with the selected item.
             *
             * @param parent   The AdapterView where the selection happened
             * @param view     The view within the AdapterView that was clicked
             * @param position The position of the view in the adapter
             * @param id       The row id of the item that is selected
             */
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Looks up the category by position in the same list the adapter was built from.
                final PatternCategory patternCategory = patternCategories.get(position);

                setSelectedPatternCategory(patternCategory);


            }

            /**
             * Callback method to be invoked when the selection disappears from this
             * view. The selection can disappear for instance when touch is activated
             * or when the adapter becomes empty.
             *
             * @param parent The AdapterView that now contains no selected item.
             */
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spSelectedPatternCategory.setAdapter(patternCategoriesArrayAdapter);

    }


    /**
     * Also public, but it relies on initializeMemeGridView having created patternItems and
     * patternItemAdapter.
     */
    public void setSelectedPatternCategory(PatternCategory patternCategory) {
        // Load pattern items into the GridView after selecting the category from the Spinner
        selectedPatternCategory = patternCategory;

        // IMPORTANT! Make sure to clear the GridView items before filling them with new data!
        patternItems.clear();
        // Copies the items into the existing list because the adapter keeps a reference to it; a
        // new list object would never reach the grid.
        patternItems.addAll(patternCategory.getPatternItems());

        // Tells the grid to redraw from the refilled shared list.
        patternItemAdapter.notifyDataSetChanged();

    }



    private void initializeMemeGridView() {
        gvItems = (GridView) rootView.findViewById(R.id.gvItems);

        patternItems = new ArrayList<>();

        // The adapter gets the initially selected pattern once, and uses it only for the
        // highlight.
        patternItemAdapter = new PatternItemAdapter(getActivity(), selectedPattern, patternItems);
        gvItems.setAdapter(patternItemAdapter);
        gvItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PatternItem selectedPatternItem = (PatternItem)patternItemAdapter.getItem(position);
                // Items that are not yet downloaded ignore taps.
                if (selectedPatternItem != null && selectedPatternItem.isDownloaded()) {
                    parentListener.onPatternSelected(selectedPatternItem);
                    // Closes the dialog right after the listener has received the pattern.
                    dismiss();
                }
            }
        });
    }


    static class PatternItemAdapter extends BaseAdapter {
        Context context;
        LayoutInflater layoutInflater;
        ArrayList<PatternItem> items;
        /**
         * Keyed by pattern id and kept across category switches, so a category shown again reuses
         * its views and starts no new image loads.
         */
        HashMap<Long,View> viewsCache = new HashMap<Long,View>();

        PatternItem selectedPatternItem;
        public PatternItemAdapter(Context context, PatternItem selectedPatternItem, ArrayList<PatternItem> items) {
            this.context = context;
            this.items = items;
            this.selectedPatternItem = selectedPatternItem;
            this.layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {


            final PatternItem patternItem = (PatternItem)getItem(i);

            FbbUtils.log("getView patternItem : " + patternItem);

            // On a cache hit the stored view is reused, but the highlight check below still runs.
            if (viewsCache.containsKey(patternItem.getId())) {
                view = viewsCache.get(patternItem.getId());
            } else {

                // Inflated with the grid as parent for layout params but not attached; the grid
                // adds it itself.
                view = layoutInflater.inflate(R.layout.item_fl_select_pattern, viewGroup, false);

                final View viewToReturn = view;
                // The image arrives through a callback and is set on the view captured in
                // viewToReturn.
                patternItem.getOriginalImageAsync(context, new FileIconLoader.OnFileIconLoaderListener() {
                                @Override
                                public void onFileIconLoadingComplete(Bitmap icon) {

                                    // Only set the icon if the view is still in the adapter's cache
                                    if (viewsCache.containsKey(patternItem.getId())) {
                                        ImageView imageView = (ImageView) viewToReturn.findViewById(R.id.imageView);
                                        imageView.setImageBitmap(icon);
                                    } else {
                                        FbbUtils.log("onFileIconLoadingComplete  patternItem view not in cache : " + patternItem);
                                    }

                                }

                                @Override
                                public void onFileIconLoadingError() {

                                }

                });

                // Cached under the pattern id.
                viewsCache.put(patternItem.getId(), view);
            }

            // Show highlight as Selected
            if (selectedPatternItem != null && patternItem.getId() == selectedPatternItem.getId()) {
                view.setBackgroundColor(context.getResources().getColor(R.color.recyclerViewSelectedItemOverlay));
            }


            return view;
        }

    }
}
