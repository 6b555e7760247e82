/*
 * Shows a full-screen, untitled dialog where the user picks a quote category from a spinner and
 * then a quote from a grid; tapping a quote hands it to the listener given to newInstance and
 * closes the dialog. Categories come from QuotesManager, and a refresh request to the server runs
 * on open and again on each tap of the refresh button. The spinner's selection listener replaces
 * the grid's backing list, so the grid list and its adapter must exist before a selection is
 * delivered. Setup runs in a fixed order: manager and progress views, then spinner, then grid,
 * then the default selection and the first load.
 */
package brinofen.stickermakerwhatsapp.image_editor.fragments;

import android.app.Dialog;
import android.content.Context;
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
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import brinofen.stickermakerwhatsapp.R;
import brinofen.stickermakerwhatsapp.boilerplate.base.FbbDialogFragment;
import brinofen.stickermakerwhatsapp.image_editor.controllers.QuotesManager;
import brinofen.stickermakerwhatsapp.image_editor.models.QuoteCategory;
import brinofen.stickermakerwhatsapp.image_editor.models.QuoteItem;
import brinofen.stickermakerwhatsapp.image_editor.utils.CustomFont;
import brinofen.stickermakerwhatsapp.image_editor.utils.CustomFontLanguage;
import brinofen.stickermakerwhatsapp.image_editor.utils.CustomFontsManager;

import java.util.ArrayList;

public class SelectQuoteFragment extends FbbDialogFragment {
    /**
     * Set only through newInstance; receives the chosen quote from the grid click handler.
     */
    SelectQuoteFragmentListener parentListener;

    GridView gvItems;
    QuoteItemAdapter quoteItemAdapter;

    QuotesManager quotesManager;

    Spinner spSelectedQuoteCategory;
    ProgressBar pbLoading;
    /**
     * The category whose quotes fill the grid; also used to highlight the matching row in the open
     * drop-down.
     */
    QuoteCategory selectedQuoteCategory;

    /**
     * Category to preselect when the dialog opens; if it is not in the list, the first category is
     * chosen instead.
     */
    QuoteCategory defaultSelectedQuoteCategory;

    ArrayAdapter<QuoteCategory> quoteCategoriesArrayAdapter;

    ArrayList<QuoteCategory> quoteCategories;
    /**
     * Backing list of the grid adapter; it is cleared and refilled in place on each category
     * change, so the adapter always holds the same list object.
     */
    ArrayList<QuoteItem> quoteItems;
    View imgRefreshButton;

    public static SelectQuoteFragment newInstance(QuoteCategory defaultSelectedQuoteCategory, SelectQuoteFragmentListener objRef) {
        SelectQuoteFragment f = new SelectQuoteFragment();
        f.defaultSelectedQuoteCategory = defaultSelectedQuoteCategory;
        f.parentListener = objRef;
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature has to be requested before the dialog gets content, which is why it
        // happens here, right after the dialog is built.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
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
        rootView = inflater.inflate(R.layout.fragment_select_quote, container, false);
        return rootView;
    }

    @Override
    protected void initialize() {
        initializeVariables();
        initializeQuoteCategoriesSpinner();
        initializeMemeGridView();

        // indexOf matches with QuoteCategory.equals and gives -1 when the default is null or
        // absent. Example: default found at index 3 selects row 3; absent from a list of 5 selects
        // row 0; an empty list selects nothing and the grid stays empty.
        int indexOfDefaultSelectedQuoteCategory = quoteCategories.indexOf(defaultSelectedQuoteCategory);
        if(indexOfDefaultSelectedQuoteCategory != -1) {
            spSelectedQuoteCategory.setSelection(indexOfDefaultSelectedQuoteCategory);
        } else if(quoteCategories.size() > 0) {
            spSelectedQuoteCategory.setSelection(0);
        }

        // false lets the manager rely on its cache timestamp and skip the server call; the refresh
        // button passes true to force a fetch.
        loadQuoteDataFromServerAndShow(false);
    }

    @Override
    protected void initializeVariables() {
        quotesManager = QuotesManager.getInstance(getActivity());
        pbLoading = (ProgressBar)rootView.findViewById(R.id.pbLoading);
        pbLoading.setVisibility(View.GONE);

        imgRefreshButton = rootView.findViewById(R.id.imgRefreshButton);
        imgRefreshButton.setVisibility(View.VISIBLE);
        imgRefreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadQuoteDataFromServerAndShow(true);
            }
        });
    }

    protected void loadQuoteDataFromServerAndShow(boolean ignoreLastCacheTimestamp) {
        // The refresh button is hidden while a request runs, so it cannot be tapped to start
        // another until the callback restores it.
        pbLoading.setVisibility(View.VISIBLE);
        imgRefreshButton.setVisibility(View.GONE);

        // Size captured before the request, so the callback can tell whether the category count
        // changed. Example: 4 before and 6 after triggers notifyDataSetChanged; 4 and 4 does not.
        final int oldUpdatedSize = quotesManager.getQuoteCategories().size();

        quotesManager.getLatestQuoteCategoriesFromServerIfRequired(ignoreLastCacheTimestamp, new QuotesManager.GetAllQuoteCategoriesListener() {
            @Override
            public void onGetAllQuoteCategoriesSuccessful(final ArrayList<QuoteCategory> quoteCategoriesCache) {
                if(!isActivityFinished()) {
                    // View changes are posted to the UI thread with runOnUiThread, and only while
                    // the activity is still alive.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pbLoading.setVisibility(View.GONE);
                            imgRefreshButton.setVisibility(View.VISIBLE);
                            log("loadQuoteDataFromServerAndShow Successful ("+quoteCategoriesCache+") : "+quoteCategoriesCache + " : " + quoteCategoriesCache.size());
                            if(quoteCategoriesCache.size() != oldUpdatedSize) {
                                quoteCategoriesArrayAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
            }

            @Override
            public void onGetAllQuoteCategoriesError(String errorCode) {
                log("loadQuoteDataFromServerAndShow Error : "+errorCode);
                if(!isActivityFinished()) {
                    pbLoading.setVisibility(View.GONE);
                    imgRefreshButton.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    protected void initializeQuoteCategoriesSpinner() {
        spSelectedQuoteCategory = (Spinner) rootView.findViewById(R.id.spSelectedQuoteCategory);

        quoteCategories = quotesManager.getQuoteCategories();
        // Resource id 0 is passed because getView and getDropDownView inflate their own layout, so
        // ArrayAdapter's default row rendering is never used.
        quoteCategoriesArrayAdapter = new ArrayAdapter<QuoteCategory>(getActivity(), 0, quoteCategories) {

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {

                QuoteCategory item = quoteCategories.get(position);

                View resultView = getActivity().getLayoutInflater().inflate(R.layout.item_quote_category, parent, false);
                TextView tvText = (TextView)resultView.findViewById(R.id.textView);

                // Drop-down rows show name and quote count, for example a category with 12 items
                // shows its name followed by "( 12 )".
                tvText.setText(item.getDisplayName() + " ( "+item.getNumberOfItems()+" )");

                if(selectedQuoteCategory != null && selectedQuoteCategory.equals(item)) {
                    resultView.setBackgroundColor(
                            getActivity().getResources().getColor(R.color.recyclerViewSelectedItemOverlay)
                    );
                }

                return resultView;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                QuoteCategory item = quoteCategories.get(position);

                View resultView = getActivity().getLayoutInflater().inflate(R.layout.item_quote_category, parent, false);
                TextView tvText = (TextView)resultView.findViewById(R.id.textView);

                // The closed spinner shows only the category name, without the count.
                tvText.setText(item.getDisplayName());

                return resultView;
            }
        };
        spSelectedQuoteCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                setSelectedQuoteCategory(quoteCategories.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        spSelectedQuoteCategory.setAdapter(quoteCategoriesArrayAdapter);
    }

    /**
     * Needs initializeMemeGridView to have run first and a non-null category; the grid redraws
     * from the refilled list.
     */
    public void setSelectedQuoteCategory(QuoteCategory selectedQuoteCategory){
        this.selectedQuoteCategory = selectedQuoteCategory;
        quoteItems.clear();
        quoteItems.addAll(selectedQuoteCategory.getQuoteItems());
        quoteItemAdapter.notifyDataSetChanged();
    }

    private void initializeMemeGridView(){
        gvItems = (GridView)rootView.findViewById(R.id.gvItems);

        quoteItems = new ArrayList<>();
        quoteItemAdapter = new QuoteItemAdapter(getActivity(), quoteItems);
        gvItems.setAdapter(quoteItemAdapter);

        gvItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter position indexes quoteItems, so the item passed on is the one
                // currently shown in that cell; the dialog is dismissed right after the listener
                // returns.
                parentListener.onQuoteSelected((QuoteItem)quoteItemAdapter.getItem(position));
                dismiss();
            }
        });
    }

    public interface SelectQuoteFragmentListener {
        public void onQuoteSelected(QuoteItem selectedQuoteItem);
        public void onQuoteCancelled();
    }

    /**
     * Grid adapter over the caller's quote list; the Hindi default font is looked up once in the
     * constructor and applied to every cell.
     */
    static class QuoteItemAdapter extends BaseAdapter {

        Context context;
        ArrayList<QuoteItem> items;
        LayoutInflater layoutInflater;
        CustomFont customFont;

        public QuoteItemAdapter(Context context, ArrayList<QuoteItem> items) {
            this.context = context;
            this.items = items;
            this.layoutInflater = LayoutInflater.from(context);
            this.customFont = CustomFontsManager.getSharedInstance(context, CustomFontLanguage.HINDI).getDefaultCustomFont();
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
            // Every id is 0; the click handler works from the position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View resultView = null;
            QuoteItem item = (QuoteItem) getItem(position);
            resultView = layoutInflater.inflate(R.layout.item_tv_select_quote, parent, false);
            TextView tvText = (TextView)resultView.findViewById(R.id.textView);
            tvText.setTypeface(customFont.getTypeface(context));
            // The Unicode form of the quote text is shown in the Hindi default font.
            tvText.setText(item.getTextContentInUnicode());

            return resultView;
        }
    }
}
