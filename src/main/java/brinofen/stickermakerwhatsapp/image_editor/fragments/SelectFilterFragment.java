/*
 * Shows a full-screen dialog where the user picks hashtags, a date range, a sort order and a
 * verified-only flag, then returns them to a listener. newInstance seeds the starting selections
 * and the listener. onCreateView inflates the layout and runs initialize, which wires each area of
 * the form in turn. The hashtag field suggests entries from HashtagManager's full list through an
 * inner adapter whose filter does case-insensitive substring matching. OK sends the current chips
 * and selections to the listener and dismisses; Cancel only notifies the listener and dismisses.
 */
package brinofen.stickermakerwhatsapp.image_editor.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.tokenautocomplete.TokenCompleteTextView;

import brinofen.stickermakerwhatsapp.R;
import brinofen.stickermakerwhatsapp.boilerplate.base.FbbDialogFragment;
import brinofen.stickermakerwhatsapp.image_editor.controllers.HashtagManager;
import brinofen.stickermakerwhatsapp.image_editor.controllers.TrendingWorksManager;
import brinofen.stickermakerwhatsapp.image_editor.models.Hashtag;
import brinofen.stickermakerwhatsapp.image_editor.widgets.HashtagCompletionView;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Always use newInstance method to create this fragment.
 */
public class SelectFilterFragment extends FbbDialogFragment {

    CheckBox chkShowOnlyVerifiedPosts;
    View llCancelButton;
    View llOkButton;
    /**
     * Hold the current order and date range; they start as the values given to newInstance and are
     * overwritten by the radio group listeners whenever a button is checked.
     */
    TrendingWorksManager.OrderByType selectedOrderByType;
    TrendingWorksManager.FilterDateRange selectedFilterDateRange;
    boolean selectedShowOnlyVerifiedPosts;
    /**
     * A private copy of the caller's hashtags, used only to prefill the chips; later edits live in
     * the completion view, and OK reads them from there.
     */
    ArrayList<Hashtag> selectedHashtags;
    SegmentedGroup sgOrderBy;
    SegmentedGroup sgDateRange;
    HashtagCompletionView hashtagCompletionView;
    HashtagFilterAdapter hashtagFilterAdapter;
    HashtagManager hashtagManager;
    /**
     * Set only in newInstance; the empty constructor leaves this and the selection fields unset,
     * and initialize dereferences them.
     */
    SelectFiltersFragmentListener parentListener;

    public SelectFilterFragment() {

    }

    /**
     * The hashtags are copied into a new list, so changes the dialog makes are not written back
     * into the caller's list; addAll throws if the list passed in is null.
     */
    public static SelectFilterFragment newInstance(ArrayList<Hashtag> selectedHashtags,
                                                   TrendingWorksManager.FilterDateRange selectedFilterDateRange,
                                                   TrendingWorksManager.OrderByType orderByType,
                                                   boolean showOnlyVerifiedPosts,
                                                   SelectFiltersFragmentListener parentListener) {
        SelectFilterFragment f = new SelectFilterFragment();
        f.parentListener = parentListener;
        f.selectedFilterDateRange = selectedFilterDateRange;
        f.selectedOrderByType = orderByType;
        f.selectedShowOnlyVerifiedPosts = showOnlyVerifiedPosts;
        f.selectedHashtags = new ArrayList<>();
        f.selectedHashtags.addAll(selectedHashtags);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature must run before the dialog gets its content, so the title bar is removed
        // right after the dialog is built and before onCreateView's view is attached.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates with the activity's inflater and no parent, ignoring the arguments passed in;
        // this must come before initialize, because every init step looks up views in rootView.
        inflateRootView(LayoutInflater.from(getActivity()), null);
        initialize();
        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_select_filter, container, false);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            // Stretches the dialog window to fill the screen in both directions.
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    protected void initialize() {
        // initializeVariables comes first because initializeHashtagCompletionView builds its
        // adapter from hashtagManager.
        initializeVariables();
        initializeButtons();
        initializeSortByArea();
        initializeAdvancedFiltersArea();
        initializeFilterDateRangeArea();
        initializeHashtagCompletionView();
    }

    @Override
    protected void initializeVariables() {
        hashtagManager = HashtagManager.getInstance(getActivity());
    }

    protected void initializeHashtagCompletionView() {

        hashtagCompletionView = (HashtagCompletionView) rootView.findViewById(R.id.hashtagCompletionView);
        // No duplicate chips; a threshold of 1 shows suggestions after the first typed character,
        // and tapping a chip removes it.
        hashtagCompletionView.allowDuplicates(false);
        hashtagCompletionView.setThreshold(1);
        hashtagCompletionView.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Delete);

        hashtagFilterAdapter = new HashtagFilterAdapter(hashtagManager.getAllHashtags());
        hashtagCompletionView.setAdapter(hashtagFilterAdapter);


        hashtagCompletionView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is consumed, just to hide the keyboard; returning false
                // for any other action leaves it to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // hide the keyboard
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(hashtagCompletionView.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });

        // Restores the starting hashtags as chips, in the order they were passed to newInstance.
        if (selectedHashtags.size() > 0) {
            for (Hashtag h : selectedHashtags) {
                hashtagCompletionView.addObject(h);
            }
        }
    }

    protected void initializeFilterDateRangeArea() {
        sgDateRange = (SegmentedGroup) rootView.findViewById(R.id.sgDateRange);
        sgDateRange.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @SuppressLint("ResourceType")
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // clearCheck reports -1; skipping it keeps the last chosen range instead of
                // clearing it.
                if (checkedId > -1) {
                    RadioButton tempRadioButton = (RadioButton) group.findViewById(checkedId);
                    if (tempRadioButton != null) {
                        String tag = tempRadioButton.getTag().toString();
                        selectedFilterDateRange = TrendingWorksManager.FilterDateRange.from(tag);
                    }
                }
            }
        });
        // clearCheck fires the listener with -1, which is ignored; then the button whose tag
        // equals selectedFilterDateRange.toString() is checked, and the listener stores the same
        // range again. If no button carries that tag, findViewWithTag returns null and setChecked
        // throws.
        sgDateRange.clearCheck();
        RadioButton defaultRadioButton = (RadioButton) sgDateRange.findViewWithTag(selectedFilterDateRange.toString());
        defaultRadioButton.setChecked(true);
    }

    protected void initializeSortByArea() {
        sgOrderBy = (SegmentedGroup) rootView.findViewById(R.id.sgOrderBy);
        sgOrderBy.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @SuppressLint("ResourceType")
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId > -1) {
                    RadioButton tempRadioButton = (RadioButton) group.findViewById(checkedId);
                    if (tempRadioButton != null) {
                        String tag = tempRadioButton.getTag().toString();
                        selectedOrderByType = TrendingWorksManager.OrderByType.from(tag);
                    }
                }
            }
        });
        // Same sequence as the date range area: clear, then check the button tagged with
        // selectedOrderByType.toString(), which also needs a matching tag.
        sgOrderBy.clearCheck();
        RadioButton defaultRadioButton = (RadioButton) sgOrderBy.findViewWithTag(selectedOrderByType.toString());
        defaultRadioButton.setChecked(true);
    }

    protected void initializeAdvancedFiltersArea() {
        chkShowOnlyVerifiedPosts = (CheckBox) rootView.findViewById(R.id.chkShowOnlyVerifiedPosts);
        // The checkbox is not tracked by a field; returnValueToParent reads its checked state
        // directly when OK is pressed.
        chkShowOnlyVerifiedPosts.setChecked(selectedShowOnlyVerifiedPosts);
    }

    @Override
    protected void initializeButtons() {
        llOkButton = rootView.findViewById(R.id.llOkButton);
        llCancelButton = rootView.findViewById(R.id.llCancelButton);

        llOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses only if returnValueToParent reports success; as written, it always
                // returns true.
                if (returnValueToParent()) {
                    dismiss();
                }
            }
        });

        llCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is told before the dialog closes; no selection is sent back on
                // cancel.
                parentListener.onFilterDialogCancelClicked();
                dismiss();
            }
        });
    }

    protected boolean returnValueToParent() {
        // The cast needs getObjects to return an ArrayList; the chips are passed in their current
        // order.
        parentListener.onFilterDialogOkClicked((ArrayList<Hashtag>) hashtagCompletionView.getObjects(),
                selectedFilterDateRange,
                selectedOrderByType,
                chkShowOnlyVerifiedPosts.isChecked());
        return true;
    }

    public interface SelectFiltersFragmentListener {
        void onFilterDialogOkClicked(ArrayList<Hashtag> selectedHashtags,
                                     TrendingWorksManager.FilterDateRange selectedFilterDateRange,
                                     TrendingWorksManager.OrderByType selectedOrderByType,
                                     boolean selectedShowOnlyVerifiedPosts);
        void onFilterDialogCancelClicked();
    }

    /**
     * Feeds suggestions to the completion view, keeping the full list apart from the list
     * currently shown, which the filter replaces on each query.
     */
    class HashtagFilterAdapter extends BaseAdapter implements Filterable {

        /**
         * items is what the dropdown shows right now; allItemsWithoutFilter is the full list and
         * is never changed after construction.
         */
        ArrayList<Hashtag> items = new ArrayList<>();
        ArrayList<Hashtag> allItemsWithoutFilter;
        LayoutInflater inflater;
        HashtagFilter filter;
        /**
         * Views are cached by the item's simple class name plus "_" plus its toString, so for a
         * Hashtag whose toString is "cat" the key is "Hashtag_cat"; each distinct text is inflated
         * once, and items with the same text share one view.
         */
        HashMap<String, View> viewsCache;

        public HashtagFilterAdapter(ArrayList<Hashtag> allItems) {
            items.addAll(allItems);
            allItemsWithoutFilter = new ArrayList<>();
            allItemsWithoutFilter.addAll(allItems);
            filter = new HashtagFilter();
            inflater = SelectFilterFragment.this.getActivity().getLayoutInflater();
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
            // Every row reports id 0; rows are told apart only by position.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            Object object = getItem(position);

            // convertView is ignored; a cached view is returned whenever one exists for this key.
            if (viewsCache.containsKey(object.getClass().getSimpleName() + "_" + object.toString())) {
                return viewsCache.get(object.getClass().getSimpleName() + "_" + object.toString());
            }

            View conView = inflater.inflate(R.layout.item_hashtag_filter, parent, false);
            TextView displayNameTv = (TextView) conView.findViewById(R.id.tvDisplayName);
            displayNameTv.setText(object.toString());

            viewsCache.put(object.getClass().getSimpleName() + "_" + object.toString(), conView);

            return conView;
        }

        @Override
        public Filter getFilter() {
            return filter;
        }

        public class HashtagFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults result = new FilterResults();
                // An empty query shows the whole list; the master list itself is returned, and
                // publishResults copies its elements into items.
                if (TextUtils.isEmpty(constraint)) {
                    result.values = allItemsWithoutFilter;
                    result.count = allItemsWithoutFilter.size();
                } else {
                    // Each lowercased name is matched by substring against the lowercased key.
                    String lowerCaseSearchKey = constraint.toString().toLowerCase();
                    ArrayList<Hashtag> filteredItems = new ArrayList<>();
                    int count = 0;
                    for (Hashtag h : allItemsWithoutFilter) {
                        if (h.getName().toLowerCase().contains(lowerCaseSearchKey)) {
                            filteredItems.add(h);
                            count++;
                            // The limit is checked after the add, so the loop stops on the 11th
                            // match: count becomes 11, 11 > 10 breaks, and at most 11 suggestions
                            // are returned.
                            if (count > 10) {
                                break;
                            }
                        }
                    }
                    result.values = filteredItems;
                    result.count = filteredItems.size();
                }
                return result;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                log("publishResults : " + constraint + " , " + results);
                // items is cleared first, so a query with no matches leaves the dropdown empty.
                items.clear();
                if (results.count != 0) {
                    items.addAll((List<Hashtag>) results.values);
                }
                HashtagFilterAdapter.this.notifyDataSetChanged();
            }
        }
    }
}
