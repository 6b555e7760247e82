/*
 * Provides the text-entry panel of the image editor, used both to add a new text layer and to edit
 * an existing one. The host calls setMode with INSERT or UPDATE, a layer and a listener. That
 * fills the field, selects the spinner language and shows the matching action button. A language
 * choice goes through setSelectedLanguage into setEtTextContentType, which switches the input type
 * and starts or stops the shared LocaleTransliterator on the field. Done, insert, update, delete,
 * cancel and back each report to the listener, then call onAddOrEditTextFragmentAlways, then set
 * the mode back to NONE.
 */
package brinofen.stickermakerwhatsapp.image_editor.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import brinofen.stickermakerwhatsapp.R;
import brinofen.stickermakerwhatsapp.boilerplate.base.FbbAppCompatActivity;
import brinofen.stickermakerwhatsapp.boilerplate.base.FbbFragment;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;
import brinofen.stickermakerwhatsapp.image_editor.controllers.QuotesManager;
import brinofen.stickermakerwhatsapp.image_editor.editor.TextLayer;
import brinofen.stickermakerwhatsapp.image_editor.models.QuoteItem;
import brinofen.stickermakerwhatsapp.image_editor.utils.CustomFont;
import brinofen.stickermakerwhatsapp.image_editor.utils.CustomFontLanguage;
import brinofen.stickermakerwhatsapp.image_editor.utils.CustomFontsManager;
import brinofen.stickermakerwhatsapp.image_editor.utils.LocaleTransliterator;

import java.util.ArrayList;

/**
 * Fragment that holds the editing state between setMode and the final callback: the mode, the
 * layer being edited, the chosen language and the font picked in the font dialog.
 */
public class AddOrEditTextFragment extends FbbFragment {

    /**
     * Text put into the field by setToInsertMode, so each insert session starts with an empty
     * field.
     */
    public final static String DEFAULT_TEXT_CONTENT ="";
    public final static int DEFAULT_TEXT_SIZE = 44 ;

    /**
     * Mirrors the transliteration checkbox and starts true to match its setChecked(true). Only
     * non-English languages read it, in setEtTextContentType.
     */
    protected boolean isTransliterationEnabled = true;
    public EditText etTextContent;
    CheckBox chkEnableTransliteration;
    ArrayAdapter<CustomFontLanguage> customFontLanguageArrayAdapter;
    LinearLayout llTransliterationSuggestions;
    /**
     * NONE means no edit session is open. In that mode back presses fall through to the host and
     * the done button does nothing.
     */
    Mode mode;
    CustomFontLanguage selectedCustomFontLanguage;
    /**
     * Font returned by the font-family dialog during this session. doInsert and doUpdate use it if
     * it is set, then reset it to null.
     */
    CustomFont selectedCustomFontToUse;
    /**
     * Layer under edit in UPDATE mode. setToInsertMode sets it to null, so only doUpdate and
     * doDelete dereference or pass it.
     */
    private TextLayer selectedTextLayer;
    /**
     * Set by setMode. Every do* method calls it, so setMode must run before any action button can
     * be used.
     */
    AddOrEditTextFragmentListener parentListener;
    TextView tvHeaderDisplayName;
    private View imgBackButton;
    private View imgDoneButton;
    private View llInsertButton;
    private View llUpdateButton;
    private View llDeleteButton;
    private View llCancelButton;
    private View llChooseFontFamily;
    private View llChooseTextFromQuotes;
    Spinner spLanguage;
    LocaleTransliterator.LocaleTransliteratorListener localeTransliteratorListener;
    View llMoveCursorToLeftButton, llMoveCursorToRightButton ;
    View llTransliterationOptions ;
    /**
     * Static, so it is shared by every instance of this fragment. It is non-null while a font
     * dialog opened here is pending, which stops a second dialog from being opened, and the select
     * and cancel callbacks set it back to null.
     */
    static SelectFontFamilyFragment selectFontFamilyFragment;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflateRootView(inflater, container);
        initialize();
        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_add_or_edit_text, container, false);
    }

    @Override
    protected void initialize() {
        initializeVariables();
    }

    @Override
    protected void initializeVariables() {
        // The order below matters. initializeLanguageArea ends in setEtTextContentType, which uses
        // etTextContent, llTransliterationOptions and llChooseTextFromQuotes, so the buttons and
        // text area must be bound first.
        mode = Mode.NONE;
        initializeTextViews();
        initializeButtons() ;
        initializeTextContentArea();
        initializeLanguageArea();
    }

    @Override
    protected void initializeTextViews() {
        tvHeaderDisplayName = (TextView) rootView.findViewById(R.id.tvHeaderDisplayName);
    }

    protected void initializeLanguageArea() {
        spLanguage = (Spinner) rootView.findViewById(R.id.spLanguage);
        // Fills the spinner from CustomFontLanguage.getValuesAsList(). Other code turns a language
        // into a spinner position with indexOf on that same list, so the adapter order and those
        // lookups stay in step.
        customFontLanguageArrayAdapter = new ArrayAdapter<>(getActivity(),R.layout
                .item_custom_font_language,R.id
                .textView, CustomFontLanguage.getValuesAsList());
        // The listener is attached before the adapter is set, so a selection made by the spinner
        // after the adapter is in place still goes through setSelectedLanguage.
        spLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
              // Reads the language object from the spinner's adapter at the chosen position and
              // applies it. This updates the field's input type and transliteration.
              setSelectedLanguage((CustomFontLanguage)spLanguage.getAdapter().getItem(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        spLanguage.setAdapter(customFontLanguageArrayAdapter);
        setDefaultLanguage();
    }

    private void setDefaultLanguage(){
        // Uses the language reported by CustomFontLanguage.getLocaleLanguage() as the starting
        // choice. Note that this does not move the spinner itself.
        setSelectedLanguage(CustomFontLanguage.getLocaleLanguage());
    }

    private void setSelectedLanguage(CustomFontLanguage customFontLanguage){
        log("setSelectedLanguage : "+customFontLanguage);
        this.selectedCustomFontLanguage = customFontLanguage;
        // Each language change reapplies the field type, so the hint, input flags and
        // transliterator always follow the current language.
        setEtTextContentType();
    }
    private void showChooseFontFamilyDialog() {
        // Opens the font dialog only when none is pending. The dialog is given the current
        // language and that language's default sample texts to preview fonts with.
        if (selectFontFamilyFragment == null) {

            selectFontFamilyFragment = SelectFontFamilyFragment.newInstance(selectedCustomFontLanguage,selectedCustomFontLanguage.getDefaultDisplayText(),selectedCustomFontLanguage.getDefaultDisplayTextInAscii(),new SelectFontFamilyFragment
                    .SelectFontFamilyFragmentListener() {
                @Override
                public void onFontFamilySelected(CustomFont selectedCustomFont) {
                    selectedCustomFontToUse = selectedCustomFont;
                    selectFontFamilyFragment = null;
                }

                @Override
                public void onGetMoreFontsClicked() {
                    // Opens the font browser on top of the font dialog, which stays pending so it
                    // can reload its list afterwards.
                    showDownloadedFontsManagerDialog();
                }

                @Override
                public void onFontFamilyCancelled() {
                    selectFontFamilyFragment = null;
                }

            });
            selectFontFamilyFragment.show(getActivity().getSupportFragmentManager(), "fragment_select_font_family_direct");
        }
    }

    protected void showDownloadedFontsManagerDialog() {
        BrowseNewFontsFragment browseNewFontsFragment = BrowseNewFontsFragment.newInstance(new BrowseNewFontsFragment
                .BrowseNewFontsFragmentListener() {
            @Override
            public void onBrowseNewFontsFragmentDone() {

                // Refreshes the font list only if the font dialog is still on screen, so fonts
                // just downloaded show up without reopening it.
                if (selectFontFamilyFragment != null && selectFontFamilyFragment.isVisible()) {
                    selectFontFamilyFragment.reloadDownloadedFonts();
                }
            }
        });
        // The browser can't be dismissed by tapping outside or pressing back. It closes through
        // its own flow, which ends in onBrowseNewFontsFragmentDone.
        browseNewFontsFragment.setCancelable(false);
        browseNewFontsFragment.setStyle(0, R.style.FbbApp);
        browseNewFontsFragment.show(getFragmentManager(),"fragment_browse_new_fonts");



    }

    protected void initializeTextContentArea() {
        etTextContent = (EditText) rootView.findViewById(R.id.etTextContent);
        llTransliterationSuggestions = (LinearLayout) rootView.findViewById(R.id.llTransliterationSuggestions);
        // These callbacks only log. The suggestions themselves are shown by LocaleTransliterator
        // in llTransliterationSuggestions, which is passed to it in setEtTextContentType.
        localeTransliteratorListener = new LocaleTransliterator.LocaleTransliteratorListener() {
            @Override
            public void onStartTransliterate(String typedText) {
                log("onStartTransliterate : "+typedText);
            }

            @Override
            public void onTransliterateError(String typedText, String errorString) {
                log("onTransliterateError : "+typedText+" , "+errorString);

            }

            @Override
            public void onTransliterateSuccessful(String typedText, String transliteratedTextInUnicode, ArrayList<String>
                    suggestionsList) {
                log("onTransliterateSuccessful : "+typedText+","+transliteratedTextInUnicode);
            }
        };
        llTransliterationOptions = rootView.findViewById(R.id.llTransliterationOptions);
        llMoveCursorToLeftButton = (View)rootView.findViewById(R.id.llMoveCursorToLeftButton);
        llMoveCursorToRightButton = (View)rootView.findViewById(R.id.llMoveCursorToRightButton );
        chkEnableTransliteration = (CheckBox)rootView.findViewById(R.id
                .chkEnableTransliteration) ;
        chkEnableTransliteration.setChecked(true);

        // Both ACTION_DOWN and every ACTION_MOVE step the cursor once, so holding and sliding
        // keeps moving it. For example, from position 3, a press and two move events reach 0,
        // after which further steps return false. Returning true consumes the gesture so the later
        // move events keep coming.
        llMoveCursorToLeftButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        moveEditTextCursorToLeft();
                        break;

                    case MotionEvent.ACTION_MOVE:
                        moveEditTextCursorToLeft();
                        break;

                }
                return true;
            }
        });

        llMoveCursorToRightButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        moveEditTextCursorToRight();
                        break;

                    case MotionEvent.ACTION_MOVE:
                        moveEditTextCursorToRight();
                        break;

                }
                return true;
            }
        });

        chkEnableTransliteration.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
               // Rebuilds the field setup at once, so unchecking stops the transliterator and
               // checking starts it for the current language.
               isTransliterationEnabled = isChecked ;
               setEtTextContentType();
            }
        });
    }


    /**
     * Steps the caret one character left from the selection start. It returns false at position 0
     * and leaves the caret unchanged.
     */
    protected boolean moveEditTextCursorToLeft(){
        int currentCursor = etTextContent.getSelectionStart();
        if(currentCursor<=0){
            return false;
        }

        etTextContent.setSelection(currentCursor-1);
        return true;

    }

    /**
     * Bounded by the text length. With "abc" and the caret at 3 it returns false. With the caret
     * at 2 it moves to 3.
     */
    protected boolean moveEditTextCursorToRight(){
        int currentCursor = etTextContent.getSelectionStart();
        if(currentCursor>=etTextContent.getText().length()){
            return false;
        }
        etTextContent.setSelection(currentCursor+1);
        return true;

    }
    public void setEtTextContentType() {
        log("setEtTextContentType : "+selectedCustomFontLanguage);
        // The caret is saved before setInputType and put back afterwards, so switching languages
        // doesn't move it for the user.
        int currentCursor = etTextContent.getSelectionStart();
        // Builds the hint from the language's calling name, in the form "Type <name> Here".
        etTextContent.setHint("Type "+selectedCustomFontLanguage.getPlusEnglishCallingName(getActivity())+" Here");
        switch (selectedCustomFontLanguage) {
            case ENGLISH:
                // English uses normal keyboard input with suggestions, and transliteration is
                // turned off completely.
                LocaleTransliterator.getSharedInstance(getActivity()).stopListening();
                etTextContent.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                llChooseTextFromQuotes.setVisibility(View.GONE);
                llTransliterationOptions.setVisibility(View.GONE);
                break;
            default:
                // Keyboard suggestions are turned off for other languages, so they don't compete
                // with the transliteration suggestions shown by LocaleTransliterator.
                etTextContent.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType
                        .TYPE_TEXT_FLAG_NO_SUGGESTIONS);

                if(isTransliterationEnabled){
                    LocaleTransliterator.getSharedInstance(getActivity())
                            .startListening(etTextContent,
                                    llTransliterationSuggestions,
                                    localeTransliteratorListener,
                                    selectedCustomFontLanguage
                            );
                    // Right after attaching, asks the transliterator to process the current text
                    // for this language if it needs to.
                    LocaleTransliterator.getSharedInstance(getActivity()).doTransliterateRequestIfRequired
                            (selectedCustomFontLanguage);
                }else{
                    LocaleTransliterator.getSharedInstance(getActivity()).stopListening();
                }
                // In both branches the quotes entry stays hidden. Only the transliteration options
                // row depends on the language.
                llChooseTextFromQuotes.setVisibility(View.GONE);
                llTransliterationOptions.setVisibility(View.VISIBLE);
                break;
        }
        // setSelection throws if the saved position is past the end of the current text. This
        // catch keeps that from stopping the rest of the setup.
        try {
            etTextContent.setSelection(currentCursor);
        }catch (Exception e){
            e.printStackTrace();

        }

        // Brings up the keyboard only while an edit session is open. During initialize the mode is
        // still NONE, so building the view never opens it.
        if (mode != Mode.NONE) {
            requestFocusIfRequired();
        }

    }

    private void setDefaultTextContent() {
        etTextContent.setText(DEFAULT_TEXT_CONTENT);
    }



    @Override
    protected void initializeButtons() {
        imgBackButton = rootView.findViewById(R.id.imgBackButton);
        imgBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doCancel() ;

            }
        });
        imgDoneButton = rootView.findViewById(R.id.imgDoneButton) ;
        // Dispatches by mode. In NONE neither action runs. doInsert and doUpdate each check for
        // empty text themselves.
        imgDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mode == Mode.INSERT) {
                    doInsert();
                } else if (mode == Mode.UPDATE) {
                    doUpdate();
                }
            }
        });

        llInsertButton = rootView.findViewById(R.id.llInsertButton);
        llInsertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks for empty text before calling doInsert, which checks again, so the toast
                // shows on either path.
                if(TextUtils.isEmpty(etTextContent.getText())){
                    FbbUtils.showShortToast(getActivity(),"Text can't be empty"); ;
                }else{
                    doInsert();
                }

            }
        });

        llUpdateButton = rootView.findViewById(R.id.llUpdateButton);
        llUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doUpdate();

            }
        });

        llCancelButton = rootView.findViewById(R.id.llCancelButton);
        llCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doCancel();

            }
        });

        llDeleteButton = rootView.findViewById(R.id.llDeleteButton);
        llDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doDelete() ;

            }
        });
        llChooseTextFromQuotes =  rootView.findViewById(R.id.llChooseTextFromQuotes);
        llChooseTextFromQuotes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChooseTextFromQuotesDialog();
            }
        });

        llChooseFontFamily = rootView.findViewById(R.id.llChooseFontFamily);
        llChooseFontFamily.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showChooseFontFamilyDialog();
            }
        });

    }

    private void showChooseTextFromQuotesDialog() {
        // If the quotes store is ready, shows the quote picker at once. A chosen quote replaces
        // the whole field with its Unicode text.
        if(QuotesManager.hasSharedInstance()){
            log("showChooseTextFromQuotesDialog already has quotes instance");
            SelectQuoteFragment selectQuoteFragment = SelectQuoteFragment.newInstance(null, new
                    SelectQuoteFragment.SelectQuoteFragmentListener() {
                @Override
                public void onQuoteCancelled() {

                }

                @Override
                public void onQuoteSelected(QuoteItem quoteItem) {
                    try {
                        etTextContent.setText(quoteItem.getTextContentInUnicode());
                    }catch (Exception e){
                        e.printStackTrace();

                    }
                }
            });

            selectQuoteFragment.show(getActivity().getSupportFragmentManager(),"fragment_select_quote_in_add_or_edit_text_fragment");
            return;
        }


        log("Loading Quotes Manager instance");
        ((FbbAppCompatActivity)getActivity()).showProgressDialog("Loading Quotes","Just a moment");
        QuotesManager.initSharedInstanceAsync(getActivity().getApplicationContext(), new QuotesManager
                .InitSingletonAsyncListener() {
            @Override
            public void onInitialized() {
                log("onInitialized");
                ((FbbAppCompatActivity) getActivity()).dismissProgressDialog();
                // Dismisses the progress dialog, then calls this method again so that, with the
                // instance now available, the first branch opens the picker.
                showChooseTextFromQuotesDialog();
            }
        });
    }

    @Override
    public boolean handleBackPressed() {
        if (mode == Mode.NONE) {
            return false;
        } else {
            doCancel();
            return true;
        }
    }

    private void doCancel() {
        log("doCancel");
        // Saves the transliterator's cached words to shared preferences before the session ends,
        // so words learned so far are kept even on cancel.
        LocaleTransliterator.getSharedInstance(getActivity()).doSaveCurrentCachedWordsToSharedPrefs();
        // Callbacks run in the order cancelled, then always, and the mode is reset only after both
        // have run.
        parentListener.onAddOrEditTextFragmentCancelled();
        parentListener.onAddOrEditTextFragmentAlways();
        mode = Mode.NONE;
    }

    private void doInsert() {
        String textContent = etTextContent.getText().toString();
        log("doInsert  : "+textContent+" , "+selectedCustomFontLanguage);
        if (TextUtils.isEmpty(textContent)) {
            FbbUtils.showShortToast(getActivity(),"Text can't be empty");
            return;
        }

        // Trims only when something other than whitespace remains. For example, "  hi \n" becomes
        // "hi", while "   " passes the empty check and is sent unchanged.
        if (textContent.trim().length() != 0) {
            textContent = textContent.trim();
            log("Trimming text Content on Insert");

        }
        // Stores the chosen font in TextLayer's static latest-font field for its language, English
        // or locale. The inserted text is passed on with only the language, not the font.
        if(selectedCustomFontToUse!=null){
            if(selectedCustomFontToUse.getLanguage()==CustomFontLanguage.ENGLISH){
                TextLayer.LATEST_CUSTOM_FONT_ENGLISH = selectedCustomFontToUse ;
            }else{
                TextLayer.LATEST_CUSTOM_FONT_LOCALE = selectedCustomFontToUse ;
            }
        }
        // Cleared so a font picked in this session doesn't carry over into the next one.
        selectedCustomFontToUse = null ;
        LocaleTransliterator.getSharedInstance(getActivity()).doSaveCurrentCachedWordsToSharedPrefs();
        parentListener.onAddOrEditTextFragmentInserted(textContent,selectedCustomFontLanguage);
        parentListener.onAddOrEditTextFragmentAlways();
        mode = Mode.NONE;
    }

    private void doUpdate() {
        log("doUpdate");
        if(TextUtils.isEmpty(etTextContent.getText())) {
            FbbUtils.showShortToast(getActivity(),"Text can't be empty"); ;
            return ;
        }
        String textContent = etTextContent.getText().toString();
        if (textContent.trim().length() != 0) {
            textContent = textContent.trim();
            log("Trimming text Content on Update");
        }
        // The two branches differ only in their side steps. Non-English clears the picked font.
        // English saves the transliterator's cached words. Both apply the same text and font rules
        // to the layer.
        if(selectedCustomFontLanguage!=CustomFontLanguage.ENGLISH){
            selectedTextLayer.setTextContent(textContent,textContent);
            // A picked font is used only if it matches the selected language. If there is none,
            // and the layer's current font is in another language, that language's default font
            // from CustomFontsManager is applied. For example, switching an English layer to
            // another language with no font picked gives it that language's default font.
            if(selectedCustomFontToUse!=null&& selectedCustomFontToUse.getLanguage()==selectedCustomFontLanguage){
                selectedTextLayer.setCustomFont(selectedCustomFontToUse);
            }else if(selectedTextLayer.getCustomFont().getLanguage()!=selectedCustomFontLanguage){
                selectedTextLayer.setCustomFont(CustomFontsManager.getSharedInstance(getActivity(),selectedCustomFontLanguage)
                        .getDefaultCustomFont());
            }
            selectedCustomFontToUse = null ;
            parentListener.onAddOrEditTextFragmentUpdated(selectedTextLayer);
            parentListener.onAddOrEditTextFragmentAlways();
            mode = Mode.NONE;

        }else{
            selectedTextLayer.setTextContent(textContent,textContent);
            if(selectedCustomFontToUse!=null&& selectedCustomFontToUse.getLanguage()==selectedCustomFontLanguage){
                selectedTextLayer.setCustomFont(selectedCustomFontToUse);
            }else if(selectedTextLayer.getCustomFont().getLanguage()!=selectedCustomFontLanguage){
                selectedTextLayer.setCustomFont(CustomFontsManager.getSharedInstance(getActivity(),selectedCustomFontLanguage)
                        .getDefaultCustomFont());
            }
            LocaleTransliterator.getSharedInstance(getActivity()).doSaveCurrentCachedWordsToSharedPrefs();
            parentListener.onAddOrEditTextFragmentUpdated(selectedTextLayer);
            parentListener.onAddOrEditTextFragmentAlways();
            mode = Mode.NONE;

        }



    }

    private void doDelete() {
        log("doDelete");
        // Passes the layer set by setToUpdateMode. In INSERT mode this would be null.
        parentListener.onAddOrEditTextFragmentDeleted(selectedTextLayer);
        parentListener.onAddOrEditTextFragmentAlways();
        mode = Mode.NONE;
    }

    /**
     * Drops focus and hides the soft keyboard, but only if the field currently has focus, so a
     * call with no focus does nothing.
     */
    public void clearFocusIfRequired(){
        if(etTextContent!=null){
            if(etTextContent.hasFocus()){
                etTextContent.clearFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(
                        etTextContent.getWindowToken(), 0);
            }

        }

    }

    public void requestFocusIfRequired() {

        if (etTextContent != null) {
            etTextContent.requestFocus();
            // Showing the keyboard waits 100 ms after requestFocus. The activity check stops the
            // delayed call from reaching a finished activity.
            etTextContent.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isActivityFinished()) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(etTextContent, 0);
                    }
                }
            }, 100);
        }
    }

    /**
     * Entry point for the host. It stores the mode and listener first, since resetUi and later
     * button actions depend on both.
     */
    public void setMode(Mode mode, TextLayer textLayer, AddOrEditTextFragmentListener parentListener) {
        this.mode = mode;
        this.parentListener = parentListener;
        resetUi(textLayer);

    }

    private void resetUi(TextLayer textLayer) {
        // Hides every action button first, so each mode shows only its own. NONE leaves them all
        // hidden.
        llInsertButton.setVisibility(View.GONE);
        llUpdateButton.setVisibility(View.GONE);
        llDeleteButton.setVisibility(View.GONE);
        llChooseTextFromQuotes.setVisibility(View.GONE);

        switch (mode) {
            case INSERT:
                setToInsertMode();
                break;

            case UPDATE:
                setToUpdateMode(textLayer);
                break;
            default:
                break;
        }
    }


    private void setToInsertMode() {
        selectedTextLayer = null;
        tvHeaderDisplayName.setText("Add New Text");
        llInsertButton.setVisibility(View.VISIBLE);
        setDefaultTextContent();
        setDefaultLanguage();
        // Moves the spinner to the index of the locale language in the same list that backs the
        // adapter, so the spinner agrees with setDefaultLanguage.
        spLanguage.setSelection(CustomFontLanguage.getValuesAsList().indexOf(CustomFontLanguage.getLocaleLanguage()));

    }

    private void setToUpdateMode(TextLayer textLayer) {
        selectedTextLayer = textLayer;
        tvHeaderDisplayName.setText("Update Text");
        llUpdateButton.setVisibility(View.VISIBLE);
        // Keeps delete hidden in update mode as well, so of the action buttons only update is
        // visible.
        llDeleteButton.setVisibility(View.GONE);
        // Shows the layer's Unicode text so it can be edited.
        etTextContent.setText(selectedTextLayer.getTextContentInUnicode());
        spLanguage.setSelection(CustomFontLanguage.getValuesAsList().indexOf(selectedTextLayer.getCustomFont()
                .getLanguage()));
        // Sets the language straight from the layer's font, so the field type is correct at once
        // instead of waiting for the spinner callback.
        setSelectedLanguage(selectedTextLayer.getCustomFont().getLanguage());
        log("setToUpdateMode ("+textLayer.getCustomFont()+") : "+CustomFontsManager.getSharedInstance(getActivity(),selectedCustomFontLanguage).getInbuiltCustomFonts()
                .indexOf(selectedTextLayer.getCustomFont()));

    }

    /**
     * Current session kind. INSERT and UPDATE open a session, and every action returns to NONE.
     */
    public enum Mode {
        INSERT, UPDATE, NONE
    }

    public static AddOrEditTextFragment newInstance() {
        AddOrEditTextFragment fragment = new AddOrEditTextFragment();
        return fragment;
    }

    /**
     * Callbacks to the host. Each of the first four is followed by onAddOrEditTextFragmentAlways,
     * which is always called last.
     */
    public interface AddOrEditTextFragmentListener {
        void onAddOrEditTextFragmentInserted(String newText,CustomFontLanguage customFontLanguage);

        void onAddOrEditTextFragmentUpdated(TextLayer textLayer);
        void onAddOrEditTextFragmentDeleted(TextLayer textLayer);

        void onAddOrEditTextFragmentCancelled();
        void onAddOrEditTextFragmentAlways();
    }
}
