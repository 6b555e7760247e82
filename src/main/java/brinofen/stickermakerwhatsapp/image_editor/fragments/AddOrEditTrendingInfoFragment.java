/*
 * Shows a full-screen dialog where the user edits a caption, picks its language and chooses
 * hashtags, then hands the result to a listener. newInstance stores the inputs directly in fields,
 * and initialize() builds the views in a fixed order, because the language and caption steps
 * depend on views and fields set up by the earlier steps. Hashtags are entered as tokens whose
 * suggestions come from HashtagFilterAdapter, which searches every hashtag HashtagManager returns.
 * OK reports the tags, caption and language only when at least one tag is present; Cancel reports
 * nothing but the cancel itself.
 */
package brinofen.stickermakerwhatsapp.image_editor.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.text.TextUtils;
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
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.tokenautocomplete.TokenCompleteTextView;

import brinofen.stickermakerwhatsapp.R;
import brinofen.stickermakerwhatsapp.boilerplate.base.FbbDialogFragment;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;
import brinofen.stickermakerwhatsapp.image_editor.controllers.HashtagManager;
import brinofen.stickermakerwhatsapp.image_editor.models.Hashtag;
import brinofen.stickermakerwhatsapp.image_editor.utils.CustomFontLanguage;
import brinofen.stickermakerwhatsapp.image_editor.utils.LocaleTransliterator;
import brinofen.stickermakerwhatsapp.image_editor.widgets.HashtagCompletionView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AddOrEditTrendingInfoFragment extends FbbDialogFragment {

    /**
     * Receives the OK or Cancel result. It is set only by newInstance, and both button handlers
     * call it without a null check.
     */
    AddOrEditTrendingInfoFragmentListener parentListener;

    /// Data Members
    ArrayList<Hashtag> selectedHashtags;
    /**
     * Holds the language passed in until the spinner is built, and after that the language the
     * spinner currently shows.
     */
    CustomFontLanguage selectedCustomFontLanguage;
    ArrayAdapter<CustomFontLanguage> customFontLanguageArrayAdapter;
    HashtagManager hashtagManager;
    String caption;

    /// Views
    View llCancelButton,llOkButton;
    Spinner spLanguage;
    EditText etTextContent;
    LocaleTransliterator.LocaleTransliteratorListener localeTransliteratorListener;
    HashtagCompletionView hashtagCompletionView ;
    HashtagFilterAdapter hashtagFilterAdapter ;
    LinearLayout llTransliterationSuggestions;


    public interface AddOrEditTrendingInfoFragmentListener{
        void onTrendingInfoCancelClicked();
        void onTrendingInfoOkClicked(ArrayList<Hashtag> selectedHashtags, String caption, CustomFontLanguage customFontLanguage);
    }

    /**
     * The caller's hashtag list is copied into a new list, so the dialog's edits and the caller's
     * list do not change each other. The caption may be null; initialize() shows it as an empty
     * string.
     */
    public static AddOrEditTrendingInfoFragment newInstance(ArrayList<Hashtag> selectedHashtags, String caption, CustomFontLanguage selectedCustomFontLanguage,final AddOrEditTrendingInfoFragmentListener parentListener){
        final AddOrEditTrendingInfoFragment addOrEditTrendingInfoFragment = new AddOrEditTrendingInfoFragment();
        addOrEditTrendingInfoFragment.parentListener = parentListener;
        addOrEditTrendingInfoFragment.caption = caption;
        addOrEditTrendingInfoFragment.selectedCustomFontLanguage = selectedCustomFontLanguage;
        addOrEditTrendingInfoFragment.selectedHashtags = new ArrayList<Hashtag>();
        addOrEditTrendingInfoFragment.selectedHashtags.addAll(selectedHashtags);
        return addOrEditTrendingInfoFragment;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The title feature has to be requested before the dialog window shows content, so it is
        // done here, before the dialog is returned.
        final Dialog d = super.onCreateDialog(savedInstanceState);
        d.getWindow().requestFeature(
                Window.FEATURE_NO_TITLE);
        return d;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflater and container passed in are not used. The layout is inflated from the
        // activity with no parent, and initialize() then wires up the views.
        inflateRootView(LayoutInflater.from(getActivity()),null);
        initialize();
        return rootView;
    }



    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_add_or_edit_trending_info, container, false);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog d = getDialog();
        if (d != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            // The size is set in onStart because the dialog window exists by then. Stretching it
            // to match the parent makes the dialog fill the screen.
            d.getWindow().setLayout(width, height);
        }
    }

    @Override
    protected void initialize() {
        // Order matters here. HashtagManager must exist before the hashtag view builds its
        // adapter, and etTextContent must exist before any language is applied, since
        // setEtTextContentType writes to it.
        initializeVariables();
        initializeButtons();
        initializeHashtagCompletionView();
        initializeTextContentArea();
        // The passed language is saved first because initializeLanguageArea calls
        // setDefaultLanguage, which overwrites the field with HINDI. The saved value is then
        // selected in the spinner without animation and applied directly.
        CustomFontLanguage passedLanguage = selectedCustomFontLanguage;
        initializeLanguageArea();
        spLanguage.setSelection(customFontLanguageArrayAdapter.getPosition(passedLanguage), false);
        setSelectedLanguage(passedLanguage);
        String caption = (this.caption == null) ? "" : this.caption;
        etTextContent.setText(caption);
    }

    @Override
    protected void initializeVariables() {
        hashtagManager = HashtagManager.getInstance(getActivity());
    }

    protected void initializeLanguageArea(){
        spLanguage = (Spinner) rootView.findViewById(R.id.spLanguage);
        // The spinner lists every CustomFontLanguage value. getPosition later finds the passed
        // language in this adapter by equality.
        customFontLanguageArrayAdapter = new ArrayAdapter<CustomFontLanguage>( getActivity(), android.R.layout.simple_list_item_1, android.R.id.text1, CustomFontLanguage.getValuesAsList());
        spLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each user selection goes through setSelectedLanguage, which changes the hint,
                // the input type and the transliteration behaviour of the caption field.
                setSelectedLanguage((CustomFontLanguage) spLanguage.getAdapter().getItem(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        spLanguage.setAdapter(customFontLanguageArrayAdapter);
        setDefaultLanguage();;
    }

    private void setDefaultLanguage() {
        setSelectedLanguage(CustomFontLanguage.HINDI);
    }

    private void setSelectedLanguage(CustomFontLanguage customFontLanguage) {
        log("setSelectedLanguage : " + customFontLanguage);
        selectedCustomFontLanguage = customFontLanguage;
        setEtTextContentType();
    }

    protected void initializeTextContentArea(){
        etTextContent = (EditText) rootView.findViewById(R.id.etTextContent);
        llTransliterationSuggestions = (LinearLayout) rootView.findViewById(R.id.llTransliterationSuggestions);
        // The listener only logs transliteration events. Suggestions are shown in
        // llTransliterationSuggestions, which is passed to LocaleTransliterator separately.
        localeTransliteratorListener = new LocaleTransliterator.LocaleTransliteratorListener() {
            @Override
            public void onStartTransliterate(String query) {
                log("onStartTransliterate : " + query);
            }

            @Override
            public void onTransliterateError(String query, String message) {
                log("onTransliterateError : " + query + " , " + message);
            }

            @Override
            public void onTransliterateSuccessful(String query, String transliteratedText, ArrayList<String> suggestions) {
                log("onTransliterateSuccessful : " + query + "," + transliteratedText);
            }
        };
    }

    private void setEtTextContentType() {
        log("setEtTextContentType : " + selectedCustomFontLanguage);
        // The caret position is saved before the input type changes and restored at the end, so
        // switching language leaves the caret where the user had it.
        final int prevCaretPosition = etTextContent.getSelectionStart();
        etTextContent.setHint("Type " + selectedCustomFontLanguage.getPlusEnglishCallingName(getActivity()) +" Here");
        switch (selectedCustomFontLanguage){
            case ENGLISH:
                // ENGLISH stops the shared transliterator so typed text stays as it is.
                LocaleTransliterator.getSharedInstance(getActivity()).stopListening();
                etTextContent.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                break;
            case HINDI:
                etTextContent.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                // HINDI attaches the shared transliterator to the caption field and its suggestion
                // row, then asks it to transliterate right away if it needs to. Other languages
                // leave the current transliterator state unchanged.
                LocaleTransliterator.getSharedInstance(getActivity()).startListening(etTextContent, llTransliterationSuggestions, localeTransliteratorListener, CustomFontLanguage.getLocaleLanguage());
                LocaleTransliterator.getSharedInstance(getActivity()).doTransliterateRequestIfRequired(selectedCustomFontLanguage);
                break;
            default:
                break;
        }
        etTextContent.setSelection(prevCaretPosition);
    }

    private void setDefaultTextContent() {
        etTextContent.setText("");
    }

    protected void initializeHashtagCompletionView(){
        hashtagCompletionView = (HashtagCompletionView) rootView.findViewById(R.id.hashtagCompletionView);
        // With a threshold of 1, suggestions appear after the first character. A comma, semicolon
        // or space closes a token, clicking a token deletes it, and a tag already present cannot
        // be added again.
        hashtagCompletionView.allowDuplicates(false);
        hashtagCompletionView.setThreshold(1);
        hashtagCompletionView.setAllowCreateHashtags(true);
        hashtagCompletionView.setSplitChar(new char[]{',', ';', ' '});
        hashtagCompletionView.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Delete);
        // The adapter takes a snapshot of every hashtag when the view is built. Hashtags added to
        // the manager afterwards are not suggested until the dialog is created again.
        hashtagFilterAdapter = new HashtagFilterAdapter(hashtagManager.getAllHashtags());
        hashtagCompletionView.setAdapter(hashtagFilterAdapter);
        hashtagCompletionView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (actionId) {
                    // The search action only hides the keyboard and consumes the event. Any other
                    // action returns false and keeps its default handling.
                    case EditorInfo.IME_ACTION_SEARCH:
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(hashtagCompletionView.getWindowToken(), 0);
                        return true;
                }
                return false;
            }
        });
        // Tags passed in through newInstance are shown as existing tokens, so the user edits them
        // rather than starting from nothing.
        if(selectedHashtags.size()>0){
            for(Hashtag hashtag : selectedHashtags){
                hashtagCompletionView.addObject(hashtag);
            }
        }
    }

    @Override
    protected void initializeButtons() {
        llOkButton = rootView.findViewById(R.id.llOkButton);
        llCancelButton = rootView.findViewById(R.id.llCancelButton);
        llOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog stays open when validation fails, so the user can add a tag and press
                // OK again.
                if(returnValueToParent()) {
                    dismiss();
                }
            }
        });
        llCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parentListener.onTrendingInfoCancelClicked();
                dismiss();
            }
        });
    }

    /**
     * Returns true only after the listener has received the tokens, the caption and the current
     * language. An empty caption is allowed, but zero tokens shows a toast and returns false.
     */
    protected boolean returnValueToParent(){
        List<Hashtag> hashtags = hashtagCompletionView.getObjects();
        String caption = etTextContent.getText().toString();
        if(hashtags.size()==0){
            FbbUtils.showShortToast(getActivity(),"At least 1 tag is required");
            return false;
        }
        parentListener.onTrendingInfoOkClicked((ArrayList<Hashtag>)hashtags,caption, selectedCustomFontLanguage);
        return true;
    }


    /**
     * items is the list the dropdown shows and is replaced on every filter pass.
     * allItemsWithoutFilter keeps the full snapshot, so each search runs against every hashtag and
     * not the previous results.
     */
    class HashtagFilterAdapter extends BaseAdapter implements Filterable {

        ArrayList<Hashtag> items = new ArrayList<>();
        ArrayList<Hashtag> allItemsWithoutFilter ;
        HashtagFilter filter;
        LayoutInflater inflater;
        HashMap<String, View> viewsCache ;

        public HashtagFilterAdapter(ArrayList<Hashtag> hashtags) {
            super();
            items.addAll(hashtags);
            allItemsWithoutFilter = new ArrayList<>();
            allItemsWithoutFilter.addAll(hashtags);
            filter = new HashtagFilter();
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
            Object obj = getItem(position);
            // Views are cached by class name plus the item's toString text, and convertView is
            // ignored. Items with the same text therefore share one view, and the cache only
            // grows.
            if(viewsCache.containsKey(obj.getClass().getSimpleName() + "_" + obj.toString())){
                return viewsCache.get(obj.getClass().getSimpleName() + "_" + obj.toString());
            }
            View v = inflater.inflate(R.layout.item_hashtag_filter,parent,false);
            TextView tv ;
            tv = (TextView)v.findViewById(R.id.tvDisplayName);
            tv.setText(obj.toString());
            viewsCache.put(obj.getClass().getSimpleName() + "_" + obj.toString(),v);
            return v;
        }

        @Override
        public Filter getFilter() {
            return filter;
        }

        public class HashtagFilter extends Filter{
            @Override
            protected FilterResults performFiltering(CharSequence query) {
                log("performFiltering : " + query + " , ");
                FilterResults filterResults = new FilterResults();
                if(TextUtils.isEmpty(query)){
                    // copy, since publishResults clears items before adding the results
                    filterResults.values = new ArrayList<Hashtag>(items);
                    filterResults.count = items.size();
                } else {
                    query = query.toString().toLowerCase();
                    ArrayList<Hashtag> tempFilteredItems = new ArrayList<Hashtag>();
                    for(Hashtag item : allItemsWithoutFilter){
                        if(item.getName().contains(query)){
                            tempFilteredItems.add(item);
                        }
                    }
                    // With two or more characters the typed text is offered as a new tag at the
                    // end of the list, separators removed: "sun set" becomes "sunset", unless a
                    // listed tag already has that name.
                    if(query.length() >= 2){
                        // For example, a query of "sun set" gives "sunset". It is appended as a
                        // new Hashtag built with true only if no matched tag has that name,
                        // ignoring case.
                        String defaultObject = query.toString().replace(",","").replace(";","").replace(" ","");
                        boolean found = false;
                        if (tempFilteredItems.size() != 0) {
                            for(Hashtag item : tempFilteredItems){
                                if(item.getName().equalsIgnoreCase(defaultObject)){
                                    found = true;
                                    break;
                                }
                            }
                        }
                        log(" defaultObject : " + defaultObject);
                        if (!found) {
                            tempFilteredItems.add(new Hashtag(defaultObject,true));
                        }
                    }
                    filterResults.values = tempFilteredItems;
                    filterResults.count = tempFilteredItems.size();
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                log("publishResults : " + constraint + " , " + results);
                // This runs on the UI thread. When there are zero results, the list is left empty,
                // so the dropdown shows nothing until the next pass.
                items.clear();
                if(results.count == 0){
                }else{
                    items.addAll((ArrayList<Hashtag>) results.values);
                }
                notifyDataSetChanged();
            }
        }


    }

}
