/*
 * Displays one character as a text layer whose font is the default custom font for the character's
 * type. Dragging to resize changes only the text size, in 3 dp steps clamped between 40 and 280
 * dp. The view wraps its content, and the width, height and full-size controls are hidden. The
 * type is written under "characterLayerType" and read back by both parse methods; the template
 * path also resets the font to that type's default. The change-character button opens
 * SelectCharacterFragment, whose selection replaces the type, font and text together.
 */
package brinofen.stickermakerwhatsapp.image_editor.editor;

import android.annotation.SuppressLint;
import android.support.annotation.CallSuper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import brinofen.stickermakerwhatsapp.R;
import brinofen.stickermakerwhatsapp.image_editor.fragments.SelectCharacterFragment;
import brinofen.stickermakerwhatsapp.image_editor.utils.CustomFontLanguage;
import brinofen.stickermakerwhatsapp.image_editor.utils.CustomFontsManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A {@link TextLayer} showing a single character, whose font is
 * chosen by its {@link CharacterLayerType}.
 */
public class CharacterLayer extends TextLayer {

    public static final int DEFAULT_CHARACTER_TEXT_SIZE_IN_DP = 120;
    /**
     * getMinTextSizeInDp and getMaxTextSizeInDp return these two bounds, and doResizeByDelta
     * clamps every resize to them.
     */
    public static final int MIN_CHARACTER_TEXT_SIZE_IN_DP = 40;
    public static final int MAX_CHARACTER_TEXT_SIZE_IN_DP = 280;

    /**
     * Null when from() is given a name it does not know; package-private, so the character chooser
     * callback and the parse methods assign it directly.
     */
    CharacterLayerType characterLayerType;

    public enum CharacterLayerType {
        EMOTICON,
        MEME,
        VALENTINE,
        ANIMAL,
        ARROW,
        BUBBLE,
        GENERAL,
        HUMAN,
        SIGN;

        public String toString() {return name().toUpperCase();}

        public static CharacterLayerType from(String value) {
            // The match ignores case, so "animal" and "Animal" both give ANIMAL; a null string
            // throws in the switch, and any other unknown name returns null.
            switch (value.toUpperCase()) {
                case "ANIMAL": return ANIMAL;
                case "ARROW": return ARROW;
                case "BUBBLE": return BUBBLE;
                case "EMOTICON": return EMOTICON;
                case "GENERAL": return GENERAL;
                case "HUMAN": return HUMAN;
                case "MEME": return MEME;
                case "SIGN": return SIGN;
                case "VALENTINE": return VALENTINE;
                default: return null;
            }
        }

        /**
         * Each constant maps to the CustomFontLanguage of the same name; the default branch only
         * satisfies the compiler's need for a return value.
         */
        public CustomFontLanguage getCustomFontLanguage() {
            switch (this) {
                case ANIMAL: return CustomFontLanguage.ANIMAL;
                case ARROW: return CustomFontLanguage.ARROW;
                case BUBBLE: return CustomFontLanguage.BUBBLE;
                case EMOTICON: return CustomFontLanguage.EMOTICON;
                case GENERAL: return CustomFontLanguage.GENERAL;
                case HUMAN: return CustomFontLanguage.HUMAN;
                case MEME: return CustomFontLanguage.MEME;
                case SIGN: return CustomFontLanguage.SIGN;
                case VALENTINE: return CustomFontLanguage.VALENTINE;
                default: return null;
            }
        }
    }


    @Override
    protected int getMaxTextSizeInDp() {
        return MAX_CHARACTER_TEXT_SIZE_IN_DP;
    }

    @Override
    protected int getMinTextSizeInDp() {
        return MIN_CHARACTER_TEXT_SIZE_IN_DP;
    }

    @Override
    protected void initializeElementView() {
        super.initializeElementView();
    }

    @Override
    protected void doResizeByDelta(int deltaXFromStartPoint, int deltaYFromStartPoint) {
        // The step depends on which axis moved further from the start point; ties go to the Y
        // branch. Any move of more than 1 px changes the size by exactly 3, whatever the distance.
        // Example: textSize 120, dx 10, dy -4 takes the X branch and gives 123; dx 0, dy 1 leaves
        // it at 120.
        float deltaTextSize = textSize;

        if (Math.abs(deltaXFromStartPoint) > Math.abs(deltaYFromStartPoint)) {
            if (deltaXFromStartPoint > 1) {
                deltaTextSize += 3f;
            }
            else if (deltaXFromStartPoint < -1) {
                deltaTextSize -= 3f;
            }
        }
        else {
            if (deltaYFromStartPoint > 1) {
                deltaTextSize += 3f;
            }
            else if (deltaYFromStartPoint < -1) {
                deltaTextSize -= 3f;
            }
        }


        // Clamp here
        if (deltaTextSize < getMinTextSizeInDp()) {
            // Example: 279 + 3 = 282 is clamped to 280, and 41 - 3 = 38 is clamped to 40.
            deltaTextSize = getMinTextSizeInDp();
        }
        else if (deltaTextSize > getMaxTextSizeInDp()) {
            deltaTextSize = getMaxTextSizeInDp();
        }


        // The int field drops any fraction while the view gets the float value in dp; the size
        // reference is then refreshed from the resized view.
        textSize = (int) deltaTextSize;
        elementView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, deltaTextSize);

        updateSizeReferenceFromElementView();
    }

    //**** BUTTON PANEL buttons ****//

    @Override
    @SuppressLint("WrongConstant")
    protected void initializeButtonPanelControls() {
        super.initializeButtonPanelControls();
        // A character is changed through the character chooser, so the plain change-text button is
        // hidden.
        llButtonPanelChangeTextButton.setVisibility(View.GONE);
    }

    @Override
    @SuppressLint("WrongConstant")
    protected void initializeCommonOptionsPopupControls_DuplicateButton() {
        super.initializeCommonOptionsPopupControls_DuplicateButton();
        // Duplicating is allowed here, unlike a background frame layer.
        imgCommonOptionsPopupControlsDuplicateButton.setVisibility(View.VISIBLE);
        llDuplicateLayerButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected void initializeButtonPanelControls_AdvancedTextOptionItems() {
        super.initializeButtonPanelControls_AdvancedTextOptionItems();
    }

    @Override
    protected void initializeButtonPanelControls_TextOptionItems() {
        super.initializeButtonPanelControls_TextOptionItems();
    }

    @SuppressLint("WrongConstant")
    @Override
    protected void initializeButtonPanelControls_CommonOptionItems() {
        super.initializeButtonPanelControls_CommonOptionItems();

        llLayerCommonOptionUseFullWidthOrHeight.setVisibility(View.GONE);

        llLayerCommonOptionUseFullWidthOrHeight.setVisibility(View.GONE);
    }

    @Override
    @CallSuper
    protected void initializeInlineControls() {
        super.initializeInlineControls();

        // Wrap-content lets the view size itself to the glyph, which text-size resizing relies on
        // instead of fixed dimensions.
        elementViewLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        elementViewLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        getElementView().setLayoutParams(elementViewLayoutParams);
    }


    @Override
    @CallSuper
    @SuppressLint("WrongConstant")
    protected void showAllInlineButtons() {
        super.showAllInlineButtons();

        // Both show and hide force the width and height resize buttons off, so the superclass's
        // visibility changes never reveal them.
        imgInlineResizeHeightButton.setVisibility(View.GONE);
        imgInlineResizeWidthButton.setVisibility(View.GONE);
    }

    @Override
    @CallSuper
    @SuppressLint("WrongConstant")
    protected void hideAllInlineButtons() {
        super.hideAllInlineButtons();

        imgInlineResizeHeightButton.setVisibility(View.GONE);
        imgInlineResizeWidthButton.setVisibility(View.GONE);
    }


    //**** Parsing layers ****//
    @Override
    protected boolean parseTemplateConfiguration() throws JSONException {
        if (!super.parseTemplateConfiguration()) {
            return false;

        }

        JSONObject layerConfiguration = this.templateConfiguration;

        if (layerConfiguration.has("characterLayerType")) {
            // The type is read before the font because the default font is looked up by the type's
            // CustomFontLanguage.
            characterLayerType = CharacterLayerType.from(layerConfiguration.getString("characterLayerType"));

            CustomFontsManager customFontsManager = CustomFontsManager.getSharedInstance(this.context, characterLayerType.getCustomFontLanguage());
            customFont = customFontsManager.getDefaultCustomFont();
        }

        // Set here, after the layer is created, rather than in initializeElementView()
        elementViewLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        elementViewLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        getElementView().setLayoutParams(elementViewLayoutParams);

        return true;
    }

    /**
     * Drafts, recreation and duplicates come back through the saved-instance path, so the type is
     * read here too; the font was already restored from "customFont".
     */
    @Override
    protected boolean parseSavedInstanceStateConfiguration() throws JSONException {
        if (!super.parseSavedInstanceStateConfiguration()) {
            return false;
        }
        if (savedInstanceStateConfiguration.has("characterLayerType")) {
            characterLayerType = CharacterLayerType.from(savedInstanceStateConfiguration.getString("characterLayerType"));
        }
        return true;
    }

    @Override
    protected JSONObject toJsonObject() throws JSONException {
        JSONObject layerConfiguration = super.toJsonObject();
        // Stored under the same key that both parse methods read back.
        layerConfiguration.put("characterLayerType", characterLayerType);
        return layerConfiguration;
    }

    @Override
    protected boolean handleFloatingOverlayLayerButtonPanelButtonClick(View view) {
        if (super.handleFloatingOverlayLayerButtonPanelButtonClick(view)) {
            return true;
        }

        switch (view.getId()) {
            // Reached only when the superclass did not consume the click.
            case R.id.llLayerInlineCenteredButton_changeCharacter:
                showCharacterChooserDialog();
                return true;
        }

        return false;
    }

    private void showCharacterChooserDialog() {
        // The chooser opens on the current type and the first character of textContentInUnicode,
        // so the text must be non-empty here.
        SelectCharacterFragment.newInstance(characterLayerType, textContentInUnicode.charAt(0), new SelectCharacterFragment.SelectCharacterFragmentListener() {
                    @Override
                    public void onCharacterSelected(CharacterLayerType selectedCharacterLayerType, Character selectedCharacter) {
                        // A new selection always resets the font to the new type's default,
                        // replacing any font chosen before; the font is fetched before setTypeface
                        // uses it.
                        CharacterLayer.this.characterLayerType = selectedCharacterLayerType;

                        CustomFontsManager customFontsManager = CustomFontsManager.getSharedInstance(CharacterLayer.this.context, characterLayerType.getCustomFontLanguage());
                        customFont = customFontsManager.getDefaultCustomFont();

                        setTextContent(String.valueOf(selectedCharacter), String.valueOf(selectedCharacter));
                        elementView.setText(String.valueOf(selectedCharacter));
                        elementView.setTypeface(customFont.getTypeface(context));
                    }

                    @Override
                    public void onCharacterCancelled() {

                    }
                })
                .show(editor.parentActivity.getSupportFragmentManager(), "fragment_select_character");
    }

    public CharacterLayer(Editor caller, String characterInUnicode, int centerX, int centerY, CharacterLayerType characterLayerType, SimpleLayerCallbacks simpleLayerCallbacks) {
        // The font is worked out from the type argument in the super call, because the field is
        // not yet assigned; the character is passed as both text arguments.
        super(caller, characterInUnicode, characterInUnicode, centerX, centerY, CustomFontsManager.getSharedInstance(caller.context, characterLayerType.getCustomFontLanguage()).getDefaultCustomFont(), simpleLayerCallbacks);
        this.characterLayerType = characterLayerType;
    }

    public CharacterLayer(Editor editor, JSONObject layerConfiguration, JSONObject templateConfiguration,
                          SimpleLayerCallbacks simpleLayerCallbacks) throws JSONException {
        // The type is left to the parse methods to fill from the JSON.
        super(editor, layerConfiguration, templateConfiguration, simpleLayerCallbacks);
    }
}
