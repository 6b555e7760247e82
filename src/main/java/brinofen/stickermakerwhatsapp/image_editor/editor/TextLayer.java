/*
 * Builds and drives one editable text element on the editor canvas: a MagicTextView that shows the
 * text, two drag handles that resize it, and three popup panels (text options, outer shadow,
 * advanced text) whose seek bars, check boxes and segmented groups write into this layer's style
 * fields. Setters for outline, shadow, spacing, alignment, underline, strike-through and curving
 * store the value and then either change that one property on the view or call
 * updateElementViewUi, which re-applies every style field to the view. Construction runs
 * initialize, which creates the view, fills the fields from a saved-state or template JSON object,
 * and then applies them. toJsonObject writes the keys that the parse methods read back, and
 * toStyleJsonObject writes the same style keys without the pattern animation ones. Static LATEST_*
 * fields are shared by all text layers: several setters write them, and the content constructor
 * copies the outline and shadow ones into each new layer.
 */
package brinofen.stickermakerwhatsapp.image_editor.editor;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.CallSuper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.michael.easydialog.EasyDialog;

import brinofen.stickermakerwhatsapp.R;
import brinofen.stickermakerwhatsapp.boilerplate.base.FbbApplication;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;
import brinofen.stickermakerwhatsapp.boilerplate.utils.Size;
import brinofen.stickermakerwhatsapp.boilerplate.widgets.textview.MagicTextView;
import brinofen.stickermakerwhatsapp.image_editor.fragments.BrowseNewFontsFragment;
import brinofen.stickermakerwhatsapp.image_editor.fragments.SelectFontFamilyFragment;
import brinofen.stickermakerwhatsapp.image_editor.fragments.SelectPatternFragment;
import brinofen.stickermakerwhatsapp.image_editor.models.PatternItem;
import brinofen.stickermakerwhatsapp.image_editor.utils.CustomFont;
import brinofen.stickermakerwhatsapp.image_editor.utils.CustomFontLanguage;
import brinofen.stickermakerwhatsapp.image_editor.utils.CustomFontsManager;
import brinofen.stickermakerwhatsapp.image_editor.widgets.colorpicker.AmbilWarnaDialogV2;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import yuku.ambilwarna.AmbilWarnaDialog;

/**
 * A Layer of type TEXT whose element view is a MagicTextView; the base Layer supplies rootView,
 * the editor, inline buttons, the button panel and the JSON plumbing that this class extends with
 * text-specific keys.
 */
public class TextLayer extends Layer {

    /**
     * Shared-preferences key under which the whole list of text presets is stored as one JSON
     * array string; saveListOfPresetsToDisk writes it and getListOfPresets reads it.
     */
    public static final String LIST_OF_TEXTVIEW_PRESETS = "LIST_OF_TEXTVIEW_PRESETS_V1";
    /**
     * Bounds in dp for the text size; getMinTextSizeInDp and getMaxTextSizeInDp return the same
     * numbers, 14 and 160, and those methods are what the resize and seek bar code actually calls.
     */
    public static final int MIN_TEXT_SIZE_IN_DP = 14;
    public static final int MAX_TEXT_SIZE_IN_DP = 160;

    /**
     * Last font picked in the font chooser, kept separately for fonts whose language is HINDI and
     * for all others; written only by the chooser's selection callback.
     */
    public static CustomFont LATEST_CUSTOM_FONT_ENGLISH;
    public static CustomFont LATEST_CUSTOM_FONT_LOCALE;

    /**
     * Shared across every TextLayer; setTextColor writes it. Both constructors first give
     * outlineColor this value, and the content constructor then replaces it with
     * LATEST_OUTLINE_COLOR.
     */
    public static int LATEST_TEXT_COLOR = 0xffc80b0b;
    /**
     * Last outline colour, stroke width and shadow settings chosen in any text layer; their
     * setters update them and the content constructor seeds a new layer's outline and shadow from
     * them.
     */
    public static int LATEST_OUTLINE_COLOR = Color.WHITE;
    public static int LATEST_STROKE_WIDTH = 20;
    public static int LATEST_OUTER_SHADOW_COLOR = Color.BLACK;
    public static int LATEST_OUTER_SHADOW_RADIUS = 0;
    public static int LATEST_OUTER_SHADOW_X = 0;
    public static int LATEST_OUTER_SHADOW_Y = 0;
    /**
     * Text as typed, in Unicode; updateElementViewUi shows this one when the current font supports
     * Unicode and textContentInAscii otherwise.
     */
    protected String textContentInUnicode;
    protected int textColor;
    protected CheckBox cbSetStrikeThrough;
    protected CheckBox cbSetUnderline;
    /**
     * Underline and strike-through switches; they are turned into paint flags on the element view,
     * not into spans.
     */
    public boolean isStrikeThrough = false;
    public boolean isUnderline = false;
    /**
     * Root containers of the three popups, each inflated once by its
     * initializeButtonPanelControls_* method and then filled with option rows; a popup shows the
     * container and detaches it again when dismissed.
     */
    protected LinearLayout llLayerAdvancedTextOptionsDialogView;
    protected LinearLayout llLayerOuterShadowOptionsDialogView;
    protected LinearLayout llLayerTextOptionsDialogView;
    /**
     * Shadow colour, blur radius (0..20 from its bar) and X/Y offsets (-20..20 from their bars); a
     * radius of 0 means no shadow is drawn at all.
     */
    int outerShadowColor;
    int outerShadowRadius;
    protected int outerShadowX;
    int outerShadowY;
    int outlineColor;
    /**
     * Non-null only while the text options popup is open; it doubles as the guard that ignores a
     * second tap on the open button.
     */
    EasyDialog textOptionsPopup;
    SegmentedGroup sgTextAlignmentHorizontal;
    SegmentedGroup sgTextAlignmentVertical;
    ImageView imgInlineResizeWidthButton;
    ImageView imgInlineResizeHeightButton;
    MagicTextView elementView;
    View llLayerTextOption_LineSpacing;
    View llLayerTextOption_SetStrikeThrough;
    View llLayerTextOption_SetUnderline;
    protected SeekBar sbLineSpacing;
    View llLayerTextOption_LetterSpacing;
    protected SeekBar sbLetterSpacing;
    View llLayerTextOption_CurvingAngle;
    protected SeekBar sbCurvingAngle;
    /**
     * Curving angle in degrees, -360..360 when set from its bar, passed to the element view's
     * setCurvingAngle.
     */
    protected int selectedCurvingAngle;
    protected View llButtonPanelChangeTextButton;
    protected SeekBar sbOuterShadowRadius;
    protected SeekBar sbOuterShadowX;
    protected SeekBar sbOuterShadowY;
    protected SeekBar sbOutlineWidth;
    protected SeekBar sbTextSize;
    /**
     * Alignment words: "left", "center" or "right" horizontally and "top", "center" or "bottom"
     * vertically; updateElementViewUi maps each pair to a gravity.
     */
    protected String selectedTextAlignmentHorizontal;
    protected String selectedTextAlignmentVertical;
    View llLayerTextOption_OutlineWidth;
    View llLayerTextOption_SetTextAlignmentHorizontal;
    View llLayerTextOption_SetTextAlignmentVertical;
    protected String textContentInAscii;
    /**
     * Letter spacing in em (-0.10..0.10 from the bar) and line spacing multiplier (0.1..2.0 from
     * the bar); 0 and 1.0 are the neutral values.
     */
    protected float selectedLetterSpacing;
    protected float selectedLineSpacing;
    /**
     * Outline stroke width, 0..30 from its bar; 0 makes updateElementViewUi draw a hairline stroke
     * in the text colour instead of an outline.
     */
    protected int selectedOutlineWidth;
    /**
     * Text size in dp, normally kept within getMinTextSizeInDp..getMaxTextSizeInDp by the resize
     * and seek bar code.
     */
    protected int textSize;
    protected CustomFont customFont;
    /**
     * File name of the pattern image tiled over the text, or null when no pattern is set; it is
     * what gets serialized, while textPatternDrawable holds the loaded image.
     */
    protected String textPattern;

    /**
     * Creates a brand-new text layer from the given content, colour, size and font, with outline
     * and shadow taken from the shared LATEST_* values.
     */
    public TextLayer(Editor editor, String textContentInUnicode, String textContentInAscii, int textColor, int textSize, CustomFont customFont, Layer.SimpleLayerCallbacks simpleLayerCallbacks) {
        super(editor, Layer.LayerType.TEXT, simpleLayerCallbacks);
        // These defaults run after the Layer constructor returns; some are overwritten a few steps
        // below by the shared latest values.
        this.cbSetStrikeThrough = null;
        this.cbSetUnderline = null;
        this.isStrikeThrough = false;
        this.isUnderline = false;
        this.llLayerAdvancedTextOptionsDialogView = null;
        this.llLayerOuterShadowOptionsDialogView = null;
        this.llLayerTextOptionsDialogView = null;
        this.outerShadowColor = Color.BLACK;
        this.outerShadowRadius = 0;
        this.outerShadowX = 0;
        this.outerShadowY = 0;
        this.outlineColor = LATEST_TEXT_COLOR;
        this.sbCurvingAngle = null;
        this.sbLetterSpacing = null;
        this.sbLineSpacing = null;
        this.sbOuterShadowRadius = null;
        this.sbOuterShadowX = null;
        this.sbOuterShadowY = null;
        this.sbOutlineWidth = null;
        this.sbTextSize = null;
        this.selectedCurvingAngle = 0;
        this.selectedLetterSpacing = 0.0f;
        this.selectedLineSpacing = 1.0f;
        this.selectedOutlineWidth = 0;
        this.selectedTextAlignmentHorizontal = "center";
        this.selectedTextAlignmentVertical = "center";
        this.textPattern = null;
        this.textColor = textColor;
        this.textSize = textSize;
        this.textContentInUnicode = textContentInUnicode;
        this.textContentInAscii = textContentInAscii;
        this.customFont = customFont;
        log("TextLayer textSize : " + textSize + " ,, " + textContentInAscii + " ,, " + textContentInUnicode);
        // Replaces the outline and shadow defaults set above with the latest ones chosen in any
        // layer, so a new layer starts looking like the last one edited.
        this.outlineColor = LATEST_OUTLINE_COLOR;
        this.selectedOutlineWidth = LATEST_STROKE_WIDTH;
        this.outerShadowRadius = LATEST_OUTER_SHADOW_RADIUS;
        this.outerShadowColor = LATEST_OUTER_SHADOW_COLOR;
        this.outerShadowX = LATEST_OUTER_SHADOW_X;
        this.outerShadowY = LATEST_OUTER_SHADOW_Y;
        // Must come last: initialize builds the element view and calls updateElementViewUi, which
        // reads every field assigned above.
        initialize();
    }

    /**
     * Rebuilds a text layer from JSON; both objects go to the Layer constructor, and the text,
     * font and style are filled in later by the parse step inside initialize.
     */
    public TextLayer(Editor editor, JSONObject jSONObject, JSONObject jSONObject2, Layer.SimpleLayerCallbacks simpleLayerCallbacks) throws JSONException {
        super(editor, Layer.LayerType.TEXT, jSONObject, jSONObject2, simpleLayerCallbacks);
        // These assignments reset the fields to plain defaults after the Layer constructor
        // returns; values from JSON arrive afterwards, inside initialize.
        this.cbSetStrikeThrough = null;
        this.cbSetUnderline = null;
        this.isStrikeThrough = false;
        this.isUnderline = false;
        this.llLayerAdvancedTextOptionsDialogView = null;
        this.llLayerOuterShadowOptionsDialogView = null;
        this.llLayerTextOptionsDialogView = null;
        this.outerShadowColor = Color.BLACK;
        this.outerShadowRadius = 0;
        this.outerShadowX = 0;
        this.outerShadowY = 0;
        this.outlineColor = LATEST_TEXT_COLOR;
        this.sbCurvingAngle = null;
        this.sbLetterSpacing = null;
        this.sbLineSpacing = null;
        this.sbOuterShadowRadius = null;
        this.sbOuterShadowX = null;
        this.sbOuterShadowY = null;
        this.sbOutlineWidth = null;
        this.sbTextSize = null;
        this.selectedCurvingAngle = 0;
        this.selectedLetterSpacing = 0.0f;
        this.selectedLineSpacing = 1.0f;
        this.selectedOutlineWidth = 0;
        this.selectedTextAlignmentHorizontal = "center";
        this.selectedTextAlignmentVertical = "center";
        this.textPattern = null;
        // initialize parses the saved-state configuration if the base class holds one, otherwise
        // the template configuration, and only then applies the fields to the view.
        initialize();
    }

    public String getTextContentInUnicode() {
        return this.textContentInUnicode;
    }

    /**
     * Only stores the two strings; the view shows them after the next updateElementViewUi. The
     * ASCII text is trimmed, so it must not be null, while the Unicode text is kept exactly as
     * given.
     */
    public void setTextContent(String textContentInUnicode, String textContentInAscii) {
        this.textContentInUnicode = textContentInUnicode;
        this.textContentInAscii = textContentInAscii.trim();
        StringBuilder append = new StringBuilder().append("setTextContent : ");
        append.append(textContentInUnicode);
        append.append(", -- ; (");
        append.append(textContentInAscii);
        append.append(") ");
        log(append.toString());
    }

    public CustomFont getCustomFont() {
        return this.customFont;
    }

    /**
     * Stores the font without touching the view; callers refresh with updateElementViewUi, as the
     * font chooser callback does.
     */
    public void setCustomFont(CustomFont customFont) {
        this.customFont = customFont;
    }

    public int getTextSize() {
        return this.textSize;
    }

    /**
     * Stores the size in dp only; the view picks it up on the next updateElementViewUi.
     */
    public void setTextSize(int i) {
        this.textSize = i;
    }

    public int getTextColor() {
        return this.textColor;
    }

    /**
     * Also records the colour as the shared latest text colour, and does not redraw; the colour
     * dialog calls updateElementViewUi right after this.
     */
    public void setTextColor(int i) {
        LATEST_TEXT_COLOR = i;
        this.textColor = i;
    }

    public TextView getElementView() {
        return this.elementView;
    }

    /**
     * Copies the element view's measured width and height into the layer size; before the view has
     * been laid out Android reports 0 for both.
     */
    @CallSuper
    protected void updateSizeReferenceFromElementView() {
        this.size = new Size(this.elementView.getWidth(), this.elementView.getHeight());
    }

    /**
     * Lets the base class build its inline buttons, sizes the element view to the current layer
     * size, and then adds the two text-specific resize handles.
     */
    @CallSuper
    protected void initializeInlineControls() {
        super.initializeInlineControls();
        updateElementViewSize(getSize());
        initializeInlineControls_ResizeWidthAndHeightButtons();
    }

    /**
     * Keeps the two resize handles in step with the base class's inline buttons.
     */
    @CallSuper
    protected void showAllInlineButtons() {
        super.showAllInlineButtons();
        this.imgInlineResizeHeightButton.setVisibility(View.VISIBLE);
        this.imgInlineResizeWidthButton.setVisibility(View.VISIBLE);
    }

    /**
     * GONE rather than INVISIBLE, so hidden handles take no space in rootView's layout.
     */
    @CallSuper
    protected void hideAllInlineButtons() {
        super.hideAllInlineButtons();
        this.imgInlineResizeHeightButton.setVisibility(View.GONE);
        this.imgInlineResizeWidthButton.setVisibility(View.GONE);
    }

    /**
     * Inflates the width handle on the right edge and the height handle on the bottom edge of
     * rootView; dragging either one changes the layer size by the pointer's movement in pixels
     * through doResizeByDelta(int, int).
     */
    @CallSuper
    protected void initializeInlineControls_ResizeWidthAndHeightButtons() {
        this.imgInlineResizeWidthButton = (ImageView) this.editor.parentActivity.getLayoutInflater().inflate(R.layout.partial_layer_inline_resize_width_button, (ViewGroup) null, false);
        this.rootView.addView(this.imgInlineResizeWidthButton);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.imgInlineResizeWidthButton.getLayoutParams();
        // 21 is Gravity.RIGHT | Gravity.CENTER_VERTICAL, so the handle sits halfway down the right
        // edge.
        layoutParams.gravity = 21;
        layoutParams.width = DEFAULT_SIZE_OF_INLINE_BUTTON;
        layoutParams.height = DEFAULT_SIZE_OF_INLINE_BUTTON;
        layoutParams.rightMargin = FbbUtils.convertDpToPixels(this.context, 0.0f);
        this.imgInlineResizeWidthButton.setLayoutParams(layoutParams);
        this.imgInlineResizeWidthButton.setOnTouchListener(new View.OnTouchListener() {
            // Raw screen X of the previous touch event; raw coordinates are used because the
            // handle itself moves as the layer widens, which would shift coordinates local to the
            // handle.
            private float lastTouchX;

            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Actions 0, 1 and 2 are ACTION_DOWN, ACTION_UP and ACTION_MOVE; other actions
                // such as cancel return false. Example: down at raw X 500, move to 512, so the
                // width grows by 12 px and 512 becomes the new reference.
                switch (motionEvent.getAction()) {
                    case 0:
                        this.lastTouchX = motionEvent.getRawX();
                        return true;
                    case 1:
                        // Once the finger lifts, the editor repositions its floating button panel
                        // to match the layer's new bounds.
                        TextLayer.this.editor.updateFloatingOverlayButtonPanelBasedOnSelectedLayerPosition();
                        return true;
                    case 2:
                        TextLayer.this.doResizeByDelta((int) (motionEvent.getRawX() - this.lastTouchX), 0);
                        this.lastTouchX = motionEvent.getRawX();
                        return true;
                    default:
                        return false;
                }
            }
        });
        // Same handle pattern as the width handle, but tracking raw Y and resizing only the
        // height.
        this.imgInlineResizeHeightButton = (ImageView) this.editor.parentActivity.getLayoutInflater().inflate(R.layout.partial_layer_inline_resize_height_button, (ViewGroup) null, false);
        this.rootView.addView(this.imgInlineResizeHeightButton);
        FrameLayout.LayoutParams layoutParams2 = (FrameLayout.LayoutParams) this.imgInlineResizeHeightButton.getLayoutParams();
        // 81 is Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, centring the handle on the bottom
        // edge.
        layoutParams2.gravity = 81;
        layoutParams2.width = DEFAULT_SIZE_OF_INLINE_BUTTON;
        layoutParams2.height = DEFAULT_SIZE_OF_INLINE_BUTTON;
        layoutParams2.bottomMargin = FbbUtils.convertDpToPixels(this.context, 0.0f);
        this.imgInlineResizeHeightButton.setLayoutParams(layoutParams2);
        this.imgInlineResizeHeightButton.setOnTouchListener(new View.OnTouchListener() {
            private float lastTouchY;

            public boolean onTouch(View view, MotionEvent motionEvent) {
                 switch (motionEvent.getAction()) {
                    case 0:
                         this.lastTouchY = motionEvent.getRawY();
                        return true;
                    case 1:
                        TextLayer.this.editor.updateFloatingOverlayButtonPanelBasedOnSelectedLayerPosition();
                        return true;
                    case 2:
                        // Example: down at raw Y 900, move to 880, so the height shrinks by 20 px
                        // before the minimum-size check in doResizeByDelta.
                        TextLayer.this.doResizeByDelta(0, (int) (motionEvent.getRawY() - this.lastTouchY));
                        this.lastTouchY = motionEvent.getRawY();
                        return true;
                    default:
                        return false;
                }
            }
        });
    }

    /**
     * Lazily creates and caches the 40 x 40 dp minimum; doResizeByDelta converts it to pixels
     * before comparing.
     */
    protected Size getMinElementViewSizeInDp() {
        if (this.minElementViewSizeInDp == null) {
            this.minElementViewSizeInDp = new Size(40, 40);
        }
        return this.minElementViewSizeInDp;
    }

    /**
     * Computed once and cached: the editor's maximum size less the layer container padding on both
     * sides, for example 1000 x 800 with padding 16 gives 968 x 768; later changes to the editor
     * size are not picked up.
     */
    protected Size getMaxElementViewSizeInDp() {
        if (this.maxElementViewSizeInDp == null) {
            this.maxElementViewSizeInDp = new Size(this.editor.getMaxSize().getWidth() - (this.editor.getLayerContainerPaddingInPx() * 2), this.editor.getMaxSize().getHeight() - (this.editor.getLayerContainerPaddingInPx() * 2));
        }
        return this.maxElementViewSizeInDp;
    }

    /**
     * Changes the text size in fixed 2 dp steps, whatever the size of the delta: above 1 grows,
     * below -1 shrinks, and -1..1 leaves it. Example: 20 with delta 7 gives 22; 15 with delta -5
     * gives 13, clamped up to 14; 159 with delta 3 gives 161, clamped to 160.
     */
    protected void doResizeByDelta(int delta) {
        float newTextSize = (float) this.textSize;

        if (delta > 1) {
            newTextSize = ((float) this.textSize) + 2.0f;
        } else if (delta < -1) {
            newTextSize = ((float) this.textSize) - 2.0f;
        }
        if (newTextSize < ((float) getMinTextSizeInDp())) {
            newTextSize = (float) getMinTextSizeInDp();
        } else if (newTextSize > ((float) getMaxTextSizeInDp())) {
            newTextSize = (float) getMaxTextSizeInDp();
        }
        this.textSize = (int) newTextSize;
        // Applies the size in dp units directly, matching how updateElementViewUi sets it.
        elementView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) this.textSize);
    }
    /**
     * Resizes the element view box (not the font) by pixel deltas. Both sides are first raised to
     * the 40 dp minimum; unless the layer may leave the editor, each side is then capped by the
     * room to the right of and below the layer's position.
     */
    protected void doResizeByDelta(int deltaW, int deltaH) {
        int newW = getSize().getWidth() + deltaW;
        int newH = getSize().getHeight() + deltaH;
        if (((float) newW) < FbbUtils.convertDpToPixels(this.context, (float) getMinElementViewSizeInDp().getWidth())) {
            newW = (int) FbbUtils.convertDpToPixels(this.context, (float) getMinElementViewSizeInDp().getWidth());
        }
        if (((float) newH) < FbbUtils.convertDpToPixels(this.context, (float) getMinElementViewSizeInDp().getHeight())) {
            newH = (int) FbbUtils.convertDpToPixels(this.context, (float) getMinElementViewSizeInDp().getHeight());
        }
        // Layers allowed outside the editor get only the minimum-size check.
        if (this.canGoOutsideEditor) {
            updateElementViewSize(new Size(newW, newH));
            return ;
        }
        // Space left between the layer's position and the editor's padded edge
        Size availableSizeForLayer = new Size(this.editor.getSize().getWidth() - (this.editor.getLayerContainerPaddingInPx() * 2) - getPosition().x, this.editor.getSize().getHeight() - (this.editor.getLayerContainerPaddingInPx() * 2) - getPosition().y);
        // Example: editor width 1080, padding 24 and x 200 leave 1080 - 48 - 200 = 832, so a
        // requested width of 900 becomes 832; a position near the edge can leave less than the
        // minimum.
        if (newW > availableSizeForLayer.getWidth()) {
            newW = availableSizeForLayer.getWidth();
        }

        if (newH > availableSizeForLayer.getHeight()) {
            newH = availableSizeForLayer.getHeight();
        }
        updateElementViewSize(new Size(newW, newH));
    }

    /**
     * Each builder inflates its popup container before adding its rows, so the order matters only
     * in that rows always go into a container built by the same call; the presets builder is an
     * empty hook here and the change-text button is inserted into the panel after the base class's
     * buttons.
     */
    protected void initializeButtonPanelControls() {
        super.initializeButtonPanelControls();
        initializeButtonPanelControls_OuterShadowOptionItems();
        initializeButtonPanelControls_AdvancedTextOptionItems();
        initializeButtonPanelControls_TextOptionItems();
        initializeButtonPanelControls_TextPresetsButton();
        initializeButtonPanelControls_ChangeTextButton();
    }

    /**
     * Text layers always offer duplication, so both duplicate buttons the base class set up are
     * made visible.
     */
    protected void initializeCommonOptionsPopupControls_DuplicateButton() {
        super.initializeCommonOptionsPopupControls_DuplicateButton();
        this.imgCommonOptionsPopupControlsDuplicateButton.setVisibility(View.VISIBLE);
        this.llDuplicateLayerButton.setVisibility(View.VISIBLE);
    }

    /**
     * The base class gets the click first and a true from it ends the handling; otherwise the id
     * picks a text action, and false tells the caller the view was not one of these. The
     * change-text id fires the same onDoubleTap callback as the panel's change-text button.
     */
    protected boolean handleFloatingOverlayLayerButtonPanelButtonClick(View view) {
        if (super.handleFloatingOverlayLayerButtonPanelButtonClick(view)) {
            return true;
        }
        switch (view.getId()) {
            case  R.id.llLayerInlineCenteredButton_changeFontColor:
                showTextColorChooserDialog();
                return true;
            case R.id.llLayerInlineCenteredButton_changeFontFamily:
                showFontFamilyChooserDialog(this);
                return true;
            case R.id.llLayerInlineCenteredButton_changeText:
                this.simpleLayerCallbacks.onDoubleTap(this);
                return true;
            case R.id.llLayerInlineCenteredButton_showAdvancedTextOptions:
                showChangeAdvancedTextOptionsPopup();
                return true;
            case R.id.llLayerInlineCenteredButton_showChangeTextOptions:
                showChangeTextOptionsPopup();
                return true;
            case R.id.llLayerInlineCenteredButton_showTextOuterShadowOptions:
                showChangeOuterShadowOptionsPopup();
                return true;
            default:
                return false;
        }
    }

    /**
     * Replaces the whole stored preset list with the given objects, in list order, as one JSON
     * array string.
     */
    protected static void saveListOfPresetsToDisk(Context context, ArrayList<JSONObject> arrayList) {
        JSONArray jSONArray = new JSONArray();
        for (JSONObject json : arrayList) {
            jSONArray.put(json);
        }
        FbbUtils.saveToSharedPreferences(context, LIST_OF_TEXTVIEW_PRESETS, jSONArray.toString());
    }

    /**
     * Returns the stored presets, seeding storage from the bundled asset file on first use; each
     * preset object is returned as parsed, with a timestamp added where missing.
     */
    protected static ArrayList<JSONObject> getListOfPresets(Context context) {
        ArrayList<JSONObject> arrayList = new ArrayList<>();
        try {
            String stringFromSharedPreferences = FbbUtils.getStringFromSharedPreferences(context, LIST_OF_TEXTVIEW_PRESETS, null);
            // Nothing stored yet (or an empty string), so the presets come from the bundled
            // editor/textPresets/configuration.json asset.
            if (TextUtils.isEmpty(stringFromSharedPreferences)) {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("editor");
                stringBuilder.append(File.separator);
                stringBuilder.append("textPresets");
                stringBuilder.append(File.separator);
                stringBuilder.append("configuration.json");
                stringFromSharedPreferences = FbbUtils.getJsonFromAssets(context, stringBuilder.toString());
                // The asset text is written back before timestamps are added, so entries without
                // one get a fresh random timestamp on every read until the list is saved again.
                FbbUtils.saveToSharedPreferences(context, LIST_OF_TEXTVIEW_PRESETS, stringFromSharedPreferences);
            }
            JSONArray jSONArray = new JSONArray(stringFromSharedPreferences);
            for (int i = 0; i < jSONArray.length(); i++) {
                JSONObject jSONObject = jSONArray.getJSONObject(i);
                // A random number between 100 and 100000 stands in as the timestamp for entries
                // that lack one.
                if (!jSONObject.has("timestamp")) {
                    jSONObject.put("timestamp", FbbUtils.getRandomNumber(100, 100000));
                }
                arrayList.add(jSONObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return arrayList;
    }

    /**
     * Opens the text options popup once; while it is open, further calls only log.
     */
    protected void showChangeTextOptionsPopup() {
        if (this.textOptionsPopup == null) {
            Rect rectPositionOnScreen = getRectPositionOnScreen();
            View attachedView;
            int gravity;
            // Chooses the popup anchor: with more than 180 dp below the layer's screen rectangle
            // it anchors to the text with gravity 1; else with more than 180 dp above it uses
            // gravity 0; else it anchors to the panel's own button. Example at density 3: 180 dp
            // is 540 px, a 1920 px screen with bottom 1600 leaves 320 below, and top 900 exceeds
            // 540, so gravity 0 is used.
            if (FbbApplication.getDeviceScreenInfo().heightPixels - rectPositionOnScreen.bottom > ((int) FbbUtils.convertDpToPixels(getParentActivity(), 180.0f))) {
                attachedView = getElementView();
                gravity = 1;
            } else if (rectPositionOnScreen.top > ((int) FbbUtils.convertDpToPixels(getParentActivity(), 180.0f))) {
                attachedView = getElementView();
                gravity = 0;
            } else {
                attachedView = this.editor.floatingOverlayLayerButtonPanel.findViewById(R.id.llLayerInlineCenteredButton_showChangeTextOptions);
                gravity = 1;
            }
            // The popup fades in over 200 ms from 0.3 to full opacity and out to 0, closes on an
            // outside touch and leaves the area outside it transparent.
            this.textOptionsPopup = new EasyDialog(this.editor.parentActivity).setLayout(this.llLayerTextOptionsDialogView).setBackgroundColor(this.context.getResources().getColor(R.color.blackWithOpacityDarkest)).setLocationByAttachedView(attachedView).setGravity(gravity).setAnimationAlphaShow(200, 0.3f, 1.0f).setAnimationAlphaDismiss(200, 1.0f, 0.0f).setTouchOutsideDismiss(true).setMatchParent(false).setOnEasyDialogShow(new EasyDialog.OnEasyDialogShow() {
                public void onShow() {
                    // Runs once the popup is showing so the controls reflect this layer's current
                    // values.
                    TextLayer.this.onTextOptionsPopupShown();
                }
            }).setOnEasyDialogDismissed(new EasyDialog.OnEasyDialogDismissed() {
                public void onDismissed() {
                    // The container must be detached from the dialog's view tree, since an Android
                    // view can have only one parent and adding it again on the next show would
                    // throw; clearing the field lets the next tap open a new popup.
                    TextLayer.this.log("showChangeTextOptionsPopup : onDismissed");
                    ((ViewGroup) TextLayer.this.llLayerTextOptionsDialogView.getParent()).removeView(TextLayer.this.llLayerTextOptionsDialogView);
                    TextLayer.this.textOptionsPopup = null;
                }
            }).setMarginLeftAndRight(24, 24).setOutsideColor(this.context.getResources().getColor(R.color.transparent)).show();
            return;
        }
        log("Ignoring double click on show textOptionsPopup  popup ");
    }

    /**
     * Moves the bars to the stored values; these setProgress calls are not from the user, so the
     * listeners refresh only their labels. The remove-pattern button is shown only when a pattern
     * is set.
     */
    @CallSuper
    protected void onTextOptionsPopupShown() {
        log("onTextOptionsPopupShown textSize : " + this.textSize);
        this.sbOutlineWidth.setProgress(this.selectedOutlineWidth);
        this.sbTextSize.setProgress(this.textSize);
        if (this.textPattern == null) {
            this.llLayerTextOptionsDialogView.findViewById(R.id.tvRemoveSelectedTextPatternButton).setVisibility(View.GONE);
        } else {
            this.llLayerTextOptionsDialogView.findViewById(R.id.tvRemoveSelectedTextPatternButton).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Inflates the text options container and adds its rows in display order: pattern, outline
     * colour, outline width, text size.
     */
    @CallSuper
    protected void initializeButtonPanelControls_TextOptionItems() {
        this.llLayerTextOptionsDialogView = (LinearLayout) this.editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_text_options, (ViewGroup) null);
        initializeButtonPanelControls_TextOptionItem_TextPattern();
        initializeButtonPanelControls_TextOptionItem_OutlineColor();
        initializeButtonPanelControls_TextOptionItem_SetOutlineWidth();
        initializeButtonPanelControls_TextOptionItem_TextSize();
    }

    /**
     * On OK the colour joins the recent-colours list, becomes the text colour and shared latest
     * text colour, and the view is fully redrawn; cancelling changes nothing.
     */
    protected void showTextColorChooserDialog() {
         new AmbilWarnaDialogV2(this.editor, this.textColor, true, new AmbilWarnaDialog.OnAmbilWarnaListener() {
            public void onOk(AmbilWarnaDialog dialog, int i) {
                AmbilWarnaDialogV2.addRecentlySelectedColorsWithTransparency(i);
                TextLayer.this.setTextColor(i);
                TextLayer.this.updateElementViewUi();
            }

            public void onCancel(AmbilWarnaDialog dialog) {
            }
        }).show();
    }

    /**
     * Static so it can be called with any layer; it passes the current pattern item, or null when
     * textPattern is null or empty, and applies the chosen pattern through updateTextPattern.
     */
    protected static void showTextPatternChooserDialog(final TextLayer textLayer) {
        SelectPatternFragment.newInstance(TextUtils.isEmpty(textLayer.textPattern) ? null : PatternItem.fromFileName(textLayer.getParentActivity(), textLayer.textPattern), new SelectPatternFragment.SelectPatternFragmentListener() {
            public void onPatternSelected(PatternItem patternItem) {
                textLayer.updateTextPattern(patternItem);
            }

            public void onPatternCancelled() {
            }
        }).show(textLayer.getParentActivity().getSupportFragmentManager(), "fragment_select_pattern");
    }
    /**
     * Tiled drawable of the current pattern image set as the element view's foreground; null
     * whenever textPattern is null.
     */
    protected BitmapDrawable textPatternDrawable;
    /**
     * Builds the pattern row: tapping the row opens the pattern chooser, and the remove button
     * inside it clears the pattern.
     */
    protected void initializeButtonPanelControls_TextOptionItem_TextPattern() {
        View inflate = this.editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_text_option_text_pattern, (ViewGroup) null);
        inflate.findViewById(R.id.tvRemoveSelectedTextPatternButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Re-applies the current text colour, which also stores it as the shared latest
                // text colour, then drops the pattern and its foreground and hides this button.
                TextLayer.this.setTextColor(TextLayer.this.getTextColor());
                TextLayer.this.updateTextPattern(null);
                view.setVisibility(View.GONE);
            }
        });
        inflate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showTextPatternChooserDialog(TextLayer.this);
            }
        });
        this.llLayerTextOptionsDialogView.addView(inflate);
    }


    /**
     * Whether the text pattern is animated; restored by the parse methods and always written by
     * toJsonObject.
     */
    protected boolean isTextPatternAnimationEnabled;
    /**
     * Four integer settings for the pattern animation, created lazily; setters pad the list to at
     * least four entries.
     */
    protected ArrayList<Integer> textPatternAnimationSettings;

    public void setTextPatternAnimationEnabled(boolean isTextPatternAnimationEnabled) {
        this.isTextPatternAnimationEnabled = isTextPatternAnimationEnabled;
    }

    public boolean isTextPatternAnimationEnabled() {
        return this.isTextPatternAnimationEnabled;
    }

    /**
     * Converts the JSON array to integers, using 0 for entries that are not numbers; a null array
     * gives an empty list, which the next overload pads to four zeros.
     */
    public void setTextPatternAnimationSettings(JSONArray jSONArray) {
        ArrayList<Integer> arrayList = new ArrayList<>();
        if (jSONArray != null) {
            for (int i = 0; i < jSONArray.length(); i++) {
                arrayList.add(Integer.valueOf(jSONArray.optInt(i, 0)));
            }
        }
        setTextPatternAnimationSettings(arrayList);
    }

    /**
     * Copies the given values into this layer's own list and pads it with zeros up to four
     * entries. Example: [45] becomes [45, 0, 0, 0]; lists longer than four are kept whole.
     */
    public void setTextPatternAnimationSettings(ArrayList<Integer> arrayList) {
        if (this.textPatternAnimationSettings == null) {
            this.textPatternAnimationSettings = new ArrayList<>();
        }
        this.textPatternAnimationSettings.clear();
        this.textPatternAnimationSettings.addAll(arrayList);
        while (this.textPatternAnimationSettings.size() < 4) {
            this.textPatternAnimationSettings.add(Integer.valueOf(0));
        }
    }

    /**
     * Only when nothing was ever set, creates the default 0, 90, 180, 270; the live list is
     * returned, so changes to it affect this layer.
     */
    public ArrayList<Integer> getTextPatternAnimationSettings() {
        if (this.textPatternAnimationSettings == null) {
            this.textPatternAnimationSettings = new ArrayList<>();
            this.textPatternAnimationSettings.add(Integer.valueOf(0));
            this.textPatternAnimationSettings.add(Integer.valueOf(90));
            this.textPatternAnimationSettings.add(Integer.valueOf(180));
            this.textPatternAnimationSettings.add(Integer.valueOf(270));
        }
        return this.textPatternAnimationSettings;
    }

    public BitmapDrawable getTextPatternDrawable() {
        return this.textPatternDrawable;
    }

    public String getSelectedTextPattern() {
        return this.textPattern;
    }

    /**
     * Uses the already loaded pattern bitmap when there is one; otherwise loads the image for the
     * stored file name synchronously.
     */
    public Bitmap getSelectedTextPatternBitmap() {
        if (this.textPatternDrawable != null) {
            return this.textPatternDrawable.getBitmap();
        }
        return PatternItem.fromFileName(getParentActivity(), getSelectedTextPattern()).getOriginalImageSync(getParentActivity());
    }

    /**
     * A null or empty name clears the pattern; any other name is resolved to a pattern item first.
     */
    public void updateTextPatternUsingFilename(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            updateTextPattern(null);
        } else {
            updateTextPattern(PatternItem.fromFileName(this.context, fileName));
        }
    }

    /**
     * Sets or clears the tiled pattern drawn over the text; null clears the name, the drawable and
     * the view's foreground together.
     */
    public void updateTextPattern(PatternItem item) {
        if (item == null) {
            this.textPattern = null;
            this.textPatternDrawable = null;
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("removed textPattern : ");
            stringBuilder.append(item);
            log(stringBuilder.toString());
            this.elementView.setForegroundDrawable(null);
            return;
        }
        // Only the file name is kept, which is what toJsonObject writes and what
        // PatternItem.fromFileName resolves again on load.
        this.textPattern = item.getOriginalImageFile().getName();
        // The image is loaded synchronously on the calling thread.
        this.textPatternDrawable = new BitmapDrawable(getParentActivity().getResources(), item.getOriginalImageSync(getParentActivity()));
        // REPEAT on both axes tiles the image across the whole view instead of stretching a single
        // copy.
        this.textPatternDrawable.setTileModeX(Shader.TileMode.REPEAT);
        this.textPatternDrawable.setTileModeY(Shader.TileMode.REPEAT);
        StringBuilder stringBuilder2 = new StringBuilder();
        stringBuilder2.append("updateTextPattern textPattern : ");
        stringBuilder2.append(item);
        log(stringBuilder2.toString());
        this.elementView.setForegroundDrawable(this.textPatternDrawable);
    }
    /**
     * Static so the static fonts-browser callback can reach the picker that is open; the picker's
     * cancel callback clears it.
     */
    static SelectFontFamilyFragment selectFontFamilyFragment;
    /**
     * Opens the font picker for the layer's current font language, with short previews of both
     * forms of the text, and applies the chosen font.
     */
    protected static void showFontFamilyChooserDialog(final TextLayer textLayer) {
        // The layer must already have a font, since the picker is limited to that font's language.
        final CustomFontLanguage customFontLanguage = textLayer.customFont.getLanguage();

        String charSequence = textLayer.textContentInUnicode;
        String charSequence2 = textLayer.textContentInAscii;
        String charSequence3 = charSequence.toString();
        // Previews are cut to 40 characters plus "..": a 55-character text shows its first 40
        // characters followed by "..", while 40 or fewer are shown whole.
        String substring = charSequence3.length() > 40 ? charSequence3.substring(0, 40) + ".." : charSequence3;
        String charSequence4 = charSequence2.toString();
        String substring2 = charSequence4.length() > 40 ? charSequence4.substring(0, 40) + ".." : charSequence4;
        
        selectFontFamilyFragment = SelectFontFamilyFragment.newInstance(customFontLanguage, substring, substring2,  new SelectFontFamilyFragment.SelectFontFamilyFragmentListener() {
            // Applies the font, remembers it as the latest font for its language group, and
            // redraws; the text size is left as it is.
            public void onFontFamilySelected(CustomFont customFont) {
                textLayer.setCustomFont(customFont);
                if (customFont.getLanguage() == CustomFontLanguage.HINDI) {
                    TextLayer.LATEST_CUSTOM_FONT_LOCALE = customFont;
                } else {
                    TextLayer.LATEST_CUSTOM_FONT_ENGLISH = customFont;
                }
                textLayer.updateElementViewUi();
            }

            // Opens the font browser, which reloads this picker's fonts once it is done.
            public void onGetMoreFontsClicked() {
                showDownloadedFontsManagerDialog(textLayer);
            }

            public void onFontFamilyCancelled() {
                selectFontFamilyFragment = null;
            }
        });
        selectFontFamilyFragment.show(textLayer.getParentActivity().getSupportFragmentManager(), "fragment_select_font_family");
    }

    /**
     * Builds the text size row: a bar in dp from 0 to getMaxTextSizeInDp, a reset button and
     * minus/plus buttons, each of which stores textSize and sets the view's size in pixels.
     */
    protected void initializeButtonPanelControls_TextOptionItem_TextSize() {
        final View inflate = this.editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_text_option_text_size, (ViewGroup) null);
        final TextView textView = (TextView) inflate.findViewById(R.id.tvDisplayNameAndValueLabel);
        if (textView != null) {
            // The label's initial text is kept in its tag before any value is shown on it.
            textView.setTag(textView.getText());
        }
        this.sbTextSize = (SeekBar) inflate.findViewById(R.id.sbTextSize);
        this.sbTextSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Dragging below 14 snaps the bar back to 14; that setProgress call is not from the
            // user, so it does not loop. Otherwise the size is stored in dp and applied in pixels
            // (unit 0): at density 2, 30 dp becomes 60 px.
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                TextLayer.this.setTvDisplayNameAndValueLabelText(textView, i);
                if (fromUser) {
                    if (i < TextLayer.this.getMinTextSizeInDp()) {
                        TextLayer.this.sbTextSize.setProgress(TextLayer.this.getMinTextSizeInDp());
                    } else {
                        int convertDpToPixels = FbbUtils.convertDpToPixels(TextLayer.this.context, i);
                        TextLayer.this.textSize = i;
                        TextLayer.this.elementView.setTextSize(0, (float) convertDpToPixels);
                    }
                    // Only user changes may trigger the editor's reset-to-default tutorial.
                    TextLayer.this.editor.showResetDefaultValueOfLayerOptionTutorialIfRequired();
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                // While the thumb is dragged the popup switches to immersive mode for this row and
                // back to normal mode when released.
                TextLayer.this.setOptionsPopupToImmersiveMode(TextLayer.this.textOptionsPopup, inflate);
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                TextLayer.this.setOptionsPopupToNormalMode(TextLayer.this.textOptionsPopup, inflate);
            }
        });
        // The bar starts at 0, so the minimum size is kept only by the listener's snap and the
        // minus button's check.
        this.sbTextSize.setMax(getMaxTextSizeInDp());
        this.sbTextSize.incrementProgressBy(2);
        inflate.findViewById(R.id.imgResetToDefaultValueButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Reset uses the current font's default size in dp, sets the view in pixels, then
                // moves the bar so its label matches.
                int convertDpToPixels = FbbUtils.convertDpToPixels(TextLayer.this.context, TextLayer.this.getCustomFont().getDefaultFontSize());
                TextLayer.this.textSize = TextLayer.this.getCustomFont().getDefaultFontSize();
                TextLayer.this.elementView.setTextSize(0, (float) convertDpToPixels);
                TextLayer.this.sbTextSize.setProgress(TextLayer.this.textSize);
            }
        });
        // Minus steps down by the bar's key increment only while the bar is above 14; plus steps
        // up unless the bar is already at its maximum. Both write textSize and the view size
        // directly, since setProgress here does not count as a user change.
        addPlusAndMinusButtonsToSeekBar(this.sbTextSize, new View.OnClickListener() {
            public void onClick(View view) {
                int progress = TextLayer.this.sbTextSize.getProgress();
                if (progress > TextLayer.this.getMinTextSizeInDp()) {
                    int keyProgressIncrement = progress - TextLayer.this.sbTextSize.getKeyProgressIncrement();
                    TextLayer.this.sbTextSize.setProgress(keyProgressIncrement);
                    TextLayer.this.textSize = keyProgressIncrement;
                    TextLayer.this.elementView.setTextSize(0, (float) FbbUtils.convertDpToPixels(TextLayer.this.context, keyProgressIncrement));
                }
            }
        }, new View.OnClickListener() {
            public void onClick(View view) {
                int progress = TextLayer.this.sbTextSize.getProgress();
                if (progress != TextLayer.this.sbTextSize.getMax()) {
                    int keyProgressIncrement = progress + TextLayer.this.sbTextSize.getKeyProgressIncrement();
                    TextLayer.this.sbTextSize.setProgress(keyProgressIncrement);
                    TextLayer.this.textSize = keyProgressIncrement;
                    TextLayer.this.elementView.setTextSize(0, (float) FbbUtils.convertDpToPixels(TextLayer.this.context, keyProgressIncrement));
                }
            }
        });
        this.llLayerTextOptionsDialogView.addView(inflate);
    }

    /**
     * Shows the font browser as a non-cancelable dialog in the app style; when it reports done,
     * the font picker, if still visible, reloads its downloaded fonts.
     */
    protected static void showDownloadedFontsManagerDialog(final TextLayer textLayer) {
        BrowseNewFontsFragment newInstance = BrowseNewFontsFragment.newInstance(new BrowseNewFontsFragment.BrowseNewFontsFragmentListener() {
            public void onBrowseNewFontsFragmentDone() {
                if (selectFontFamilyFragment != null && selectFontFamilyFragment.isVisible()) {
                    selectFontFamilyFragment.reloadDownloadedFonts();
                }
            }
        });
        newInstance.setCancelable(false);
        newInstance.setStyle(0, R.style.FbbApp);
        newInstance.show(textLayer.getParentActivity().getSupportFragmentManager(), "fragment_browse_new_fonts");
    }

    /**
     * Builds the horizontal alignment row; each segment's tag is the alignment word that gets
     * stored.
     */
    protected void initializeButtonPanelControls_TextOptionItem_SetTextAlignmentHorizontal() {
        this.llLayerTextOption_SetTextAlignmentHorizontal = this.editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_text_option_set_text_alignment_horizontal, (ViewGroup) null);
        this.sgTextAlignmentHorizontal = (SegmentedGroup) this.llLayerTextOption_SetTextAlignmentHorizontal.findViewById(R.id.sgTextAlignment);
        this.sgTextAlignmentHorizontal.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @SuppressLint({"ResourceType"})
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // A checked id of -1 arrives when clearCheck empties the group, as
                // onAdvancedTextOptionsPopupShown does, so it is ignored.
                if (i > -1) {
                    RadioButton findViewById = (RadioButton) radioGroup.findViewById(i);
                    if (findViewById != null) {
                        TextLayer.this.setSelectedTextAlignmentHorizontal(findViewById.getTag().toString());
                    }
                }
            }
        });
        this.llLayerAdvancedTextOptionsDialogView.addView(this.llLayerTextOption_SetTextAlignmentHorizontal);
    }

    /**
     * Stores the word and redraws; a word other than "left", "center" or "right" leaves the view's
     * gravity unchanged.
     */
    protected void setSelectedTextAlignmentHorizontal(String selectedTextAlignmentHorizontal) {
        this.selectedTextAlignmentHorizontal = selectedTextAlignmentHorizontal;
        updateElementViewUi();
    }

    /**
     * Same pattern as the horizontal row, with tags "top", "center" and "bottom".
     */
    protected void initializeButtonPanelControls_TextOptionItem_SetTextAlignmentVertical() {
        this.llLayerTextOption_SetTextAlignmentVertical = this.editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_text_option_set_text_alignment_vertical, (ViewGroup) null);
        this.sgTextAlignmentVertical = (SegmentedGroup) this.llLayerTextOption_SetTextAlignmentVertical.findViewById(R.id.sgTextAlignment);
        this.sgTextAlignmentVertical.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @SuppressLint({"ResourceType"})
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                if (i > -1) {
                    RadioButton findViewById = (RadioButton) radioGroup.findViewById(i);
                    if (findViewById != null) {
                        TextLayer.this.setSelectedTextAlignmentVertical(findViewById.getTag().toString());
                    }
                }
            }
        });
        this.llLayerAdvancedTextOptionsDialogView.addView(this.llLayerTextOption_SetTextAlignmentVertical);
    }

    /**
     * Stores the word and redraws; an unknown word leaves the gravity as it was.
     */
    protected void setSelectedTextAlignmentVertical(String selectedTextAlignmentVertical) {
        this.selectedTextAlignmentVertical = selectedTextAlignmentVertical;
        updateElementViewUi();
    }

    /**
     * Non-null only while the shadow popup is open, and used as its double-open guard.
     */
    EasyDialog outerShadowOptionsPopup;

    /**
     * Same placement and lifecycle as the text options popup, with 180 dp as the space needed
     * above or below the layer.
     */
    protected void showChangeOuterShadowOptionsPopup() {
        if (this.outerShadowOptionsPopup == null) {
            Rect rectPositionOnScreen = getRectPositionOnScreen();
            View attachedView;
            int gravity;
            if (FbbApplication.getDeviceScreenInfo().heightPixels - rectPositionOnScreen.bottom > ((int) FbbUtils.convertDpToPixels(getParentActivity(), 180.0f))) {
                attachedView = getElementView();
                gravity = 1;
            } else if (rectPositionOnScreen.top > ((int) FbbUtils.convertDpToPixels(getParentActivity(), 180.0f))) {
                attachedView = getElementView();
                gravity = 0;
            } else {
                attachedView = this.editor.floatingOverlayLayerButtonPanel.findViewById(R.id.llLayerInlineCenteredButton_showTextOuterShadowOptions);
                gravity = 1;
            }
            this.outerShadowOptionsPopup = new EasyDialog(this.editor.parentActivity).setLayout(this.llLayerOuterShadowOptionsDialogView).setBackgroundColor(this.context.getResources().getColor(R.color.blackWithOpacityDarkest)).setLocationByAttachedView(attachedView).setGravity(gravity).setAnimationAlphaShow(200, 0.3f, 1.0f).setAnimationAlphaDismiss(200, 1.0f, 0.0f).setTouchOutsideDismiss(true).setMatchParent(false).setOnEasyDialogShow(new EasyDialog.OnEasyDialogShow() {
                public void onShow() {
                    TextLayer.this.initializeButtonPanelControls_OuterShadowOptionsPopupShown();
                }
            }).setOnEasyDialogDismissed(new EasyDialog.OnEasyDialogDismissed() {
                public void onDismissed() {
                    TextLayer.this.log("outerShadowOptionsPopup : onDismissed");
                    ((ViewGroup) TextLayer.this.llLayerOuterShadowOptionsDialogView.getParent()).removeView(TextLayer.this.llLayerOuterShadowOptionsDialogView);
                    TextLayer.this.outerShadowOptionsPopup = null;
                }
            }).setMarginLeftAndRight(24, 24).setOutsideColor(this.context.getResources().getColor(R.color.transparent)).show();
            return;
        }
        log("Ignoring double click on show outerShadowOptionsPopup  popup ");
    }

    /**
     * Moves the three bars to the stored shadow values; for example an X offset of -5 puts its bar
     * at 15.
     */
    @CallSuper
    protected void initializeButtonPanelControls_OuterShadowOptionsPopupShown() {
        log("outerShadowOptionsPopup textSize : " + this.outerShadowRadius);
        this.sbOuterShadowRadius.setProgress(this.outerShadowRadius);
        // The offset bars are shifted by 20 so they cover -20..20
        this.sbOuterShadowX.setProgress(this.outerShadowX + 20);
        this.sbOuterShadowY.setProgress(this.outerShadowY + 20);
    }

    /**
     * Inflates the shadow container and adds colour, radius, X and Y rows in that order.
     */
    @CallSuper
    protected void initializeButtonPanelControls_OuterShadowOptionItems() {
        this.llLayerOuterShadowOptionsDialogView = (LinearLayout) this.editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_outer_storke_options, (ViewGroup) null);
        initializeButtonPanelControls_OuterShadowOptionItem_ShadowColor();
        initializeButtonPanelControls_OuterShadowOptionItem_ShadowRadius();
        initializeButtonPanelControls_OuterShadowOptionItem_ShadowX();
        initializeButtonPanelControls_OuterShadowOptionItem_ShadowY();
    }

    /**
     * Stores the colour for this layer and as the shared latest, then rebuilds only the shadow.
     */
    protected void setSelectedOuterShadowColor(int i) {
        this.outerShadowColor = i;
        LATEST_OUTER_SHADOW_COLOR = i;
        updateShadowOfElement();
    }

    protected void initializeButtonPanelControls_OuterShadowOptionItem_ShadowColor() {
        View inflate = this.editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_outer_shadow_option_shadow_color, (ViewGroup) null);
        inflate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                TextLayer.this.showOuterShadowColorChooserDialog();
            }
        });
        this.llLayerOuterShadowOptionsDialogView.addView(inflate);
    }

    /**
     * On OK the colour is added to the recent colours and becomes the shadow colour; cancelling
     * changes nothing.
     */
    protected void showOuterShadowColorChooserDialog() {
        new AmbilWarnaDialogV2(this.editor, this.outerShadowColor, true, new AmbilWarnaDialog.OnAmbilWarnaListener() {
            public void onOk(AmbilWarnaDialog dialog, int i) {
                AmbilWarnaDialogV2.addRecentlySelectedColorsWithTransparency(i);
                TextLayer.this.setSelectedOuterShadowColor(i);
            }

            public void onCancel(AmbilWarnaDialog dialog) {
            }
        }).show();
    }

    /**
     * Stores the radius for this layer and as the shared latest, then redraws everything; 0
     * removes the shadow.
     */
    protected void setSelectedOuterShadowRadius(int i) {
        this.outerShadowRadius = i;
        LATEST_OUTER_SHADOW_RADIUS = i;
        updateElementViewUi();
    }

    /**
     * Builds the radius row: bar 0..20, reset to 0 and minus/plus buttons that stop at the bar's
     * ends.
     */
    protected void initializeButtonPanelControls_OuterShadowOptionItem_ShadowRadius() {
        final View inflate = this.editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_outer_shadow_option_shadow_radius, (ViewGroup) null);
        final TextView textView = (TextView) inflate.findViewById(R.id.tvDisplayNameAndValueLabel);
        if (textView != null) {
            textView.setTag(textView.getText());
        }
        this.sbOuterShadowRadius = (SeekBar) inflate.findViewById(R.id.sbRadius);
        this.sbOuterShadowRadius.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                TextLayer.this.setTvDisplayNameAndValueLabelText(textView, i);
                if (fromUser) {
                    TextLayer.this.setSelectedOuterShadowRadius(i);
                    TextLayer.this.editor.showResetDefaultValueOfLayerOptionTutorialIfRequired();
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                TextLayer.this.setOptionsPopupToImmersiveMode(TextLayer.this.outerShadowOptionsPopup, inflate);
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                TextLayer.this.setOptionsPopupToNormalMode(TextLayer.this.outerShadowOptionsPopup, inflate);
            }
        });
        // The 20 px cap here is the only range check on the radius set from this row.
        this.sbOuterShadowRadius.setMax(20);
        this.sbOuterShadowRadius.incrementProgressBy(1);
        inflate.findViewById(R.id.imgResetToDefaultValueButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Reset stores 0, which removes the shadow, then moves the bar to match.
                TextLayer.this.setSelectedOuterShadowRadius(0);
                TextLayer.this.sbOuterShadowRadius.setProgress(TextLayer.this.outerShadowRadius);
            }
        });
        addPlusAndMinusButtonsToSeekBar(this.sbOuterShadowRadius, new View.OnClickListener() {
            public void onClick(View view) {
                int progress = TextLayer.this.sbOuterShadowRadius.getProgress();
                if (progress != 0) {
                    int keyProgressIncrement = progress - TextLayer.this.sbOuterShadowRadius.getKeyProgressIncrement();
                    TextLayer.this.sbOuterShadowRadius.setProgress(keyProgressIncrement);
                    TextLayer.this.setSelectedOuterShadowRadius(keyProgressIncrement);
                }
            }
        }, new View.OnClickListener() {
            public void onClick(View view) {
                int progress = TextLayer.this.sbOuterShadowRadius.getProgress();
                if (progress != TextLayer.this.sbOuterShadowRadius.getMax()) {
                    int keyProgressIncrement = progress + TextLayer.this.sbOuterShadowRadius.getKeyProgressIncrement();
                    TextLayer.this.sbOuterShadowRadius.setProgress(keyProgressIncrement);
                    TextLayer.this.setSelectedOuterShadowRadius(keyProgressIncrement);
                }
            }
        });
        this.llLayerOuterShadowOptionsDialogView.addView(inflate);
    }

    /**
     * Stores the X offset for this layer and as the shared latest, then rebuilds only the shadow.
     */
    protected void setSelectedOuterShadowX(int i) {
        this.outerShadowX = i;
        LATEST_OUTER_SHADOW_X = i;
        updateShadowOfElement();
    }

    /**
     * Builds the X offset row; bar progress 0..40 maps to offsets -20..20 by subtracting 20, so
     * progress 30 gives an offset of 10.
     */
    protected void initializeButtonPanelControls_OuterShadowOptionItem_ShadowX() {
        final View inflate = this.editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_outer_shadow_option_shadow_x, (ViewGroup) null);
        final TextView textView = (TextView) inflate.findViewById(R.id.tvDisplayNameAndValueLabel);
        if (textView != null) {
            textView.setTag(textView.getText());
        }
        this.sbOuterShadowX = (SeekBar) inflate.findViewById(R.id.sbValue);
        this.sbOuterShadowX.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                // The label shows the offset, not the raw progress, so the middle of the bar reads
                // 0.
                TextLayer.this.setTvDisplayNameAndValueLabelText(textView, i - 20);
                TextLayer textLayer = TextLayer.this;
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("sbOuterShadowX onProgressChanged : ");
                stringBuilder.append(i);
                stringBuilder.append(" , ");
                stringBuilder.append(fromUser);
                textLayer.log(stringBuilder.toString());
                if (fromUser) {
                    TextLayer.this.setSelectedOuterShadowX(i - 20);
                    TextLayer.this.editor.showResetDefaultValueOfLayerOptionTutorialIfRequired();
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                TextLayer.this.setOptionsPopupToImmersiveMode(TextLayer.this.outerShadowOptionsPopup, inflate);
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                TextLayer.this.setOptionsPopupToNormalMode(TextLayer.this.outerShadowOptionsPopup, inflate);
            }
        });
        this.sbOuterShadowX.setMax(40);
        this.sbOuterShadowX.incrementProgressBy(1);
        inflate.findViewById(R.id.imgResetToDefaultValueButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Reset puts the offset at 0, which is the bar's middle, progress 20.
                TextLayer.this.setSelectedOuterShadowX(0);
                TextLayer.this.sbOuterShadowX.setProgress(20);
            }
        });
        addPlusAndMinusButtonsToSeekBar(this.sbOuterShadowX, new View.OnClickListener() {
            public void onClick(View view) {
                int progress = TextLayer.this.sbOuterShadowX.getProgress();
                if (progress != 0) {
                    int keyProgressIncrement = progress - TextLayer.this.sbOuterShadowX.getKeyProgressIncrement();
                    TextLayer.this.sbOuterShadowX.setProgress(keyProgressIncrement);
                    // Progress after stepping is mapped back by subtracting 20; for example
                    // stepping from 20 by an increment of 1 gives 19, an offset of -1.
                    TextLayer.this.setSelectedOuterShadowX(keyProgressIncrement - 20);
                }
            }
        }, new View.OnClickListener() {
            public void onClick(View view) {
                int progress = TextLayer.this.sbOuterShadowX.getProgress();
                if (progress != TextLayer.this.sbOuterShadowX.getMax()) {
                    int keyProgressIncrement = progress + TextLayer.this.sbOuterShadowX.getKeyProgressIncrement();
                    TextLayer.this.sbOuterShadowX.setProgress(keyProgressIncrement);
                    TextLayer.this.setSelectedOuterShadowX(keyProgressIncrement - 20);
                }
            }
        });
        this.llLayerOuterShadowOptionsDialogView.addView(inflate);
    }

    /**
     * Stores the Y offset for this layer and as the shared latest, then rebuilds only the shadow.
     */
    protected void setSelectedOuterShadowY(int i) {
        this.outerShadowY = i;
        LATEST_OUTER_SHADOW_Y = i;
        updateShadowOfElement();
    }

    /**
     * Builds the Y offset row with the same 0..40 to -20..20 mapping as the X row.
     */
    protected void initializeButtonPanelControls_OuterShadowOptionItem_ShadowY() {
        final View inflate = this.editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_outer_shadow_option_shadow_y, (ViewGroup) null);
        final TextView textView = (TextView) inflate.findViewById(R.id.tvDisplayNameAndValueLabel);
        if (textView != null) {
            textView.setTag(textView.getText());
        }
        this.sbOuterShadowY = (SeekBar) inflate.findViewById(R.id.sbValue);
        this.sbOuterShadowY.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                TextLayer.this.setTvDisplayNameAndValueLabelText(textView, i - 20);
                TextLayer textLayer = TextLayer.this;
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("sbOuterShadowY onProgressChanged : ");
                stringBuilder.append(i);
                stringBuilder.append(" , ");
                stringBuilder.append(fromUser);
                textLayer.log(stringBuilder.toString());
                if (fromUser) {
                    TextLayer.this.setSelectedOuterShadowY(i - 20);
                    TextLayer.this.editor.showResetDefaultValueOfLayerOptionTutorialIfRequired();
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                TextLayer.this.setOptionsPopupToImmersiveMode(TextLayer.this.outerShadowOptionsPopup, inflate);
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                TextLayer.this.setOptionsPopupToNormalMode(TextLayer.this.outerShadowOptionsPopup, inflate);
            }
        });
        this.sbOuterShadowY.setMax(40);
        this.sbOuterShadowY.incrementProgressBy(1);
        inflate.findViewById(R.id.imgResetToDefaultValueButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                TextLayer.this.setSelectedOuterShadowY(0);
                TextLayer.this.sbOuterShadowY.setProgress(20);
            }
        });
        addPlusAndMinusButtonsToSeekBar(this.sbOuterShadowY, new View.OnClickListener() {
            public void onClick(View view) {
                int progress = TextLayer.this.sbOuterShadowY.getProgress();
                if (progress != 0) {
                    int keyProgressIncrement = progress - TextLayer.this.sbOuterShadowY.getKeyProgressIncrement();
                    TextLayer.this.sbOuterShadowY.setProgress(keyProgressIncrement);
                    TextLayer.this.setSelectedOuterShadowY(keyProgressIncrement - 20);
                }
            }
        }, new View.OnClickListener() {
            public void onClick(View view) {
                int progress = TextLayer.this.sbOuterShadowY.getProgress();
                if (progress != TextLayer.this.sbOuterShadowY.getMax()) {
                    int keyProgressIncrement = progress + TextLayer.this.sbOuterShadowY.getKeyProgressIncrement();
                    TextLayer.this.sbOuterShadowY.setProgress(keyProgressIncrement);
                    TextLayer.this.setSelectedOuterShadowY(keyProgressIncrement - 20);
                }
            }
        });
        this.llLayerOuterShadowOptionsDialogView.addView(inflate);
    }

    /**
     * Removes every outer shadow and adds one back only when the radius is above 0, so a 0 radius
     * leaves the text without a shadow.
     */
    protected void updateShadowOfElement() {
        this.elementView.clearOuterShadows();
        if (this.outerShadowRadius > 0) {
            this.elementView.addOuterShadow(this.outerShadowRadius, (float) this.outerShadowX, (float) this.outerShadowY, this.outerShadowColor);
            this.elementView.invalidate();
        }
    }

    EasyDialog advancedTextOptionsPopup;

    /**
     * Same placement and lifecycle as the other popups, but it needs 260 dp of room because this
     * panel is taller.
     */
    protected void showChangeAdvancedTextOptionsPopup() {
        if (this.advancedTextOptionsPopup == null) {
            Rect rectPositionOnScreen = getRectPositionOnScreen();
            View attachedView;
            int gravity;
            if (FbbApplication.getDeviceScreenInfo().heightPixels - rectPositionOnScreen.bottom > ((int) FbbUtils.convertDpToPixels(getParentActivity(), 260.0f))) {
                attachedView = getElementView();
                gravity = 1;
            } else if (rectPositionOnScreen.top > ((int) FbbUtils.convertDpToPixels(getParentActivity(), 260.0f))) {
                attachedView = getElementView();
                gravity = 0;
            } else {
                attachedView = this.editor.floatingOverlayLayerButtonPanel.findViewById(R.id.llLayerInlineCenteredButton_showAdvancedTextOptions);
                gravity = 1;
            }
            this.advancedTextOptionsPopup = new EasyDialog(this.editor.parentActivity).setLayout(this.llLayerAdvancedTextOptionsDialogView).setBackgroundColor(this.context.getResources().getColor(R.color.blackWithOpacityDarkest)).setLocationByAttachedView(attachedView).setGravity(gravity).setAnimationAlphaShow(200, 0.3f, 1.0f).setAnimationAlphaDismiss(200, 1.0f, 0.0f).setTouchOutsideDismiss(true).setMatchParent(false).setOnEasyDialogShow(new EasyDialog.OnEasyDialogShow() {
                public void onShow() {
                    TextLayer.this.onAdvancedTextOptionsPopupShown();
                }
            }).setOnEasyDialogDismissed(new EasyDialog.OnEasyDialogDismissed() {
                public void onDismissed() {
                    TextLayer.this.log("showChangeAdvancedTextOptionsPopup : onDismissed");
                    ((ViewGroup) TextLayer.this.llLayerAdvancedTextOptionsDialogView.getParent()).removeView(TextLayer.this.llLayerAdvancedTextOptionsDialogView);
                    TextLayer.this.advancedTextOptionsPopup = null;
                }
            }).setMarginLeftAndRight(24, 24).setOutsideColor(this.context.getResources().getColor(R.color.transparent)).show();
            return;
        }
        log("Ignoring double click on show advancedTextOptionsPopup  popup ");
    }

    /**
     * Syncs every control with the stored values. Each segmented group is cleared and then the
     * segment whose tag equals the stored word is checked, so the tags must match those words
     * exactly or the lookup finds no button.
     */
    @CallSuper
    protected void onAdvancedTextOptionsPopupShown() {
        log("onAdvancedTextOptionsPopupShown textSize : " + this.textSize);
        this.sgTextAlignmentHorizontal.clearCheck();
        ((RadioButton) this.sgTextAlignmentHorizontal.findViewWithTag(this.selectedTextAlignmentHorizontal)).setChecked(true);
        this.sgTextAlignmentVertical.clearCheck();
        ((RadioButton) this.sgTextAlignmentVertical.findViewWithTag(this.selectedTextAlignmentVertical)).setChecked(true);
        this.cbSetStrikeThrough.setChecked(this.isStrikeThrough);
        this.cbSetUnderline.setChecked(this.isUnderline);
        // Inverse of the bar mappings: line spacing 1.5 gives (0.5 * 10) + 10 = 15, and letter
        // spacing 0.05 gives 5 + 10 = 15.
        this.sbLineSpacing.setProgress((int) (((this.selectedLineSpacing - 1.0f) * 10.0f) + 10.0f));
        this.sbLetterSpacing.setProgress((int) ((this.selectedLetterSpacing * 100.0f) + 10.0f));
    }

    /**
     * Inflates the advanced container and adds rows for underline and strike-through, both
     * alignments, line spacing, letter spacing and curving, in that order.
     */
    @CallSuper
    protected void initializeButtonPanelControls_AdvancedTextOptionItems() {
        this.llLayerAdvancedTextOptionsDialogView = (LinearLayout) this.editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_advanced_text_options, (ViewGroup) null);
        initializeButtonPanelControls_TextOptionItem_SetUnderlinePlusStrikeThrough();
        initializeButtonPanelControls_TextOptionItem_SetTextAlignmentHorizontal();
        initializeButtonPanelControls_TextOptionItem_SetTextAlignmentVertical();
        initializeButtonPanelControls_TextOptionItem_SetLineSpacing();
        initializeButtonPanelControls_TextOptionItem_SetLetterSpacing();
        initializeButtonPanelControls_TextOptionItem_SetCurvingAngle();
        // The letter spacing row is hidden below Android 5.0 because TextView.setLetterSpacing
        // exists only from API 21; the row must be built before it can be hidden.
        if (!FbbApplication.isAndroidLollipop5_0OrGreater) {
            this.llLayerTextOption_LetterSpacing.setVisibility(View.GONE);
        }
    }

    /**
     * Builds one row holding the underline and strike-through toggles; tapping a toggle's
     * container flips the stored flag and its check box.
     */
    protected void initializeButtonPanelControls_TextOptionItem_SetUnderlinePlusStrikeThrough() {
        View inflate = this.editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_text_option_set_underline_plus_strike_through, (ViewGroup) null);
        this.llLayerTextOption_SetUnderline = inflate.findViewById(R.id.llLayerTextOption_SetUnderline);
        this.cbSetUnderline = (CheckBox) this.llLayerTextOption_SetUnderline.findViewById(R.id.cbSetUnderline);
        this.llLayerTextOption_SetUnderline.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                TextLayer.this.setIsUnderline(!TextLayer.this.isUnderline);
            }
        });
        TextView textView = (TextView) this.llLayerTextOption_SetUnderline.findViewById(R.id.tvSampleUnderlined);
        // Flag 8 is Paint.UNDERLINE_TEXT_FLAG, so the sample text previews the effect.
        textView.setPaintFlags(textView.getPaintFlags() | 8);
        this.llLayerTextOption_SetStrikeThrough = inflate.findViewById(R.id.llLayerTextOption_SetStrikeThrough);
        this.cbSetStrikeThrough = (CheckBox) this.llLayerTextOption_SetStrikeThrough.findViewById(R.id.cbSetStrikeThrough);
        this.llLayerTextOption_SetStrikeThrough.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                TextLayer.this.setIsStrikeThrough(!TextLayer.this.isStrikeThrough);
            }
        });
        TextView textView2 = (TextView) this.llLayerTextOption_SetStrikeThrough.findViewById(R.id.tvSampleStrikeThrough);
        // Flag 16 is Paint.STRIKE_THRU_TEXT_FLAG.
        textView2.setPaintFlags(textView2.getPaintFlags() | 16);
        this.llLayerAdvancedTextOptionsDialogView.addView(inflate);
    }

    /**
     * Sets or clears only the underline bit (8; AND with -9 removes it) on the element view, then
     * syncs the check box.
     */
    protected void setIsUnderline(boolean isUnderline) {
        this.isUnderline = isUnderline;
        if (this.isUnderline) {
            this.elementView.setPaintFlags(this.elementView.getPaintFlags() | 8);
        } else {
            this.elementView.setPaintFlags(this.elementView.getPaintFlags() & -9);
        }
        this.cbSetUnderline.setChecked(this.isUnderline);
    }

    /**
     * Sets or clears only the strike-through bit (16; AND with -17 removes it), then syncs the
     * check box.
     */
    protected void setIsStrikeThrough(boolean isStrikeThrough) {
        this.isStrikeThrough = isStrikeThrough;
        if (this.isStrikeThrough) {
            this.elementView.setPaintFlags(this.elementView.getPaintFlags() | 16);
        } else {
            this.elementView.setPaintFlags(this.elementView.getPaintFlags() & -17);
        }
        this.cbSetStrikeThrough.setChecked(this.isStrikeThrough);
    }

    /**
     * Builds the outline colour row; tapping it opens the colour dialog.
     */
    protected void initializeButtonPanelControls_TextOptionItem_OutlineColor() {
        View inflate = this.editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_text_option_outline_color, (ViewGroup) null);
        inflate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                TextLayer.this.showOutlineColorChooserDialog();
            }
        });
        this.llLayerTextOptionsDialogView.addView(inflate);
    }

    /**
     * On OK the colour is added to the recent colours and becomes the outline colour; cancelling
     * changes nothing.
     */
    protected void showOutlineColorChooserDialog() {
         new AmbilWarnaDialogV2(this.editor, this.outlineColor, true, new AmbilWarnaDialog.OnAmbilWarnaListener() {
            public void onOk(AmbilWarnaDialog dialog, int i) {
                AmbilWarnaDialogV2.addRecentlySelectedColorsWithTransparency(i);
                TextLayer.this.setSelectedOutlineColor(i);
            }

            public void onCancel(AmbilWarnaDialog dialog) {
            }
        }).show();
    }

    /**
     * Stores the colour for this layer and as the shared latest, then redraws; it only shows while
     * the outline width is above 0.
     */
    public void setSelectedOutlineColor(int i) {
        LATEST_OUTLINE_COLOR = i;
        this.outlineColor = i;
        updateElementViewUi();
    }

    /**
     * Builds the outline width row: bar 0..30, reset to 0 and minus/plus buttons that stop at the
     * bar's ends.
     */
    protected void initializeButtonPanelControls_TextOptionItem_SetOutlineWidth() {
        this.llLayerTextOption_OutlineWidth = this.editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_text_option_set_outline_width, (ViewGroup) null);
        final TextView textView = (TextView) this.llLayerTextOption_OutlineWidth.findViewById(R.id.tvDisplayNameAndValueLabel);
        if (textView != null) {
            textView.setTag(textView.getText());
        }
        this.sbOutlineWidth = (SeekBar) this.llLayerTextOption_OutlineWidth.findViewById(R.id.sbOutlineWidth);
        this.sbOutlineWidth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                // Negative progress is neither shown on the label nor stored; a user change below
                // 0 puts the bar back at 0.
                if (i >= 0) {
                    TextLayer.this.setTvDisplayNameAndValueLabelText(textView, i);
                }
                if (fromUser) {
                    if (i < 0) {
                        TextLayer.this.sbOutlineWidth.setProgress(0);
                    } else {
                        TextLayer.this.setSelectedOutlineWidth(i);
                    }
                    TextLayer.this.editor.showResetDefaultValueOfLayerOptionTutorialIfRequired();
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                TextLayer.this.setOptionsPopupToImmersiveMode(TextLayer.this.textOptionsPopup, TextLayer.this.llLayerTextOption_OutlineWidth);
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                TextLayer.this.setOptionsPopupToNormalMode(TextLayer.this.textOptionsPopup, TextLayer.this.llLayerTextOption_OutlineWidth);
            }
        });
        this.sbOutlineWidth.setMax(30);
        this.sbOutlineWidth.incrementProgressBy(1);
        // Starts at 0; the layer's real width is loaded into the bar when the popup is shown.
        this.sbOutlineWidth.setProgress(0);
        this.llLayerTextOption_OutlineWidth.findViewById(R.id.imgResetToDefaultValueButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Reset moves the bar first and then stores 0, which also resets the shared latest
                // stroke width.
                TextLayer.this.sbOutlineWidth.setProgress(0);
                TextLayer.this.setSelectedOutlineWidth(0);
            }
        });
        addPlusAndMinusButtonsToSeekBar(this.sbOutlineWidth, new View.OnClickListener() {
            public void onClick(View view) {
                int progress = TextLayer.this.sbOutlineWidth.getProgress();
                if (progress != 0) {
                    int keyProgressIncrement = progress - TextLayer.this.sbOutlineWidth.getKeyProgressIncrement();
                    TextLayer.this.sbOutlineWidth.setProgress(keyProgressIncrement);
                    TextLayer.this.setSelectedOutlineWidth(keyProgressIncrement);
                }
            }
        }, new View.OnClickListener() {
            public void onClick(View view) {
                int progress = TextLayer.this.sbOutlineWidth.getProgress();
                if (progress != TextLayer.this.sbOutlineWidth.getMax()) {
                    int keyProgressIncrement = progress + TextLayer.this.sbOutlineWidth.getKeyProgressIncrement();
                    TextLayer.this.sbOutlineWidth.setProgress(keyProgressIncrement);
                    TextLayer.this.setSelectedOutlineWidth(keyProgressIncrement);
                }
            }
        });
        this.llLayerTextOptionsDialogView.addView(this.llLayerTextOption_OutlineWidth);
    }

    /**
     * Stores the width for this layer and as the shared latest, then redraws.
     */
    public void setSelectedOutlineWidth(int i) {
        LATEST_STROKE_WIDTH = i;
        this.selectedOutlineWidth = i;
        updateElementViewUi();
    }

    /**
     * Builds the line spacing row: progress 0..20 maps to a multiplier by (p - 10) / 10 + 1, so 10
     * gives 1.0, 15 gives 1.5 and 1 gives 0.1.
     */
    protected void initializeButtonPanelControls_TextOptionItem_SetLineSpacing() {
        this.llLayerTextOption_LineSpacing = this.editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_text_option_set_line_spacing, (ViewGroup) null);
        final TextView textView = (TextView) this.llLayerTextOption_LineSpacing.findViewById(R.id.tvDisplayNameAndValueLabel);
        if (textView != null) {
            textView.setTag(textView.getText());
        }
        this.sbLineSpacing = (SeekBar) this.llLayerTextOption_LineSpacing.findViewById(R.id.sbLineSpacing);
        this.sbLineSpacing.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                if (i >= 1) {
                    // Example: progress 12 shows 1.2 on the label.
                    TextLayer.this.setTvDisplayNameAndValueLabelText(textView, (((float) (i - 10)) / 10.0f) + 1.0f);
                }
                if (fromUser) {
                    // Progress 0 would give a zero multiplier, so a user change to 0 is pushed
                    // back to 1, a multiplier of 0.1.
                    if (i < 1) {
                        TextLayer.this.sbLineSpacing.setProgress(1);
                    } else {
                        TextLayer.this.setSelectedLineSpacing((((float) (i - 10)) / 10.0f) + 1.0f);
                    }
                    TextLayer.this.editor.showResetDefaultValueOfLayerOptionTutorialIfRequired();
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                TextLayer.this.setOptionsPopupToImmersiveMode(TextLayer.this.advancedTextOptionsPopup, TextLayer.this.llLayerTextOption_LineSpacing);
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                TextLayer.this.setOptionsPopupToNormalMode(TextLayer.this.advancedTextOptionsPopup, TextLayer.this.llLayerTextOption_LineSpacing);
            }
        });
        this.sbLineSpacing.setMax(20);
        this.sbLineSpacing.incrementProgressBy(1);
        // Starts in the middle, 1.0; the popup's show callback sets the real value.
        this.sbLineSpacing.setProgress(10);
        this.llLayerTextOption_LineSpacing.findViewById(R.id.imgResetToDefaultValueButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                TextLayer.this.sbLineSpacing.setProgress(10);
                TextLayer.this.setSelectedLineSpacing(1.0f);
            }
        });
        // Minus stops at progress 1 and plus at the maximum; each reads the progress back from the
        // bar after setProgress and converts that value.
        addPlusAndMinusButtonsToSeekBar(this.sbLineSpacing, new View.OnClickListener() {
            public void onClick(View view) {
                int progress = TextLayer.this.sbLineSpacing.getProgress();
                if (progress != 1) {
                    TextLayer.this.sbLineSpacing.setProgress(progress - TextLayer.this.sbLineSpacing.getKeyProgressIncrement());
                    TextLayer.this.setSelectedLineSpacing((((float) (TextLayer.this.sbLineSpacing.getProgress() - 10)) / 10.0f) + 1.0f);
                }
            }
        }, new View.OnClickListener() {
            public void onClick(View view) {
                int progress = TextLayer.this.sbLineSpacing.getProgress();
                if (progress != TextLayer.this.sbLineSpacing.getMax()) {
                    TextLayer.this.sbLineSpacing.setProgress(TextLayer.this.sbLineSpacing.getKeyProgressIncrement() + progress);
                    TextLayer.this.setSelectedLineSpacing((((float) (TextLayer.this.sbLineSpacing.getProgress() - 10)) / 10.0f) + 1.0f);
                }
            }
        });
        this.llLayerAdvancedTextOptionsDialogView.addView(this.llLayerTextOption_LineSpacing);
    }

    /**
     * Extra spacing is 0 and only the multiplier is applied.
     */
    protected void setSelectedLineSpacing(float f) {
        this.selectedLineSpacing = f;
        this.elementView.setLineSpacing(0.0f, this.selectedLineSpacing);
    }

    /**
     * Builds the letter spacing row: progress 0..20 maps to (p - 10) / 100 em, so 10 gives 0, 15
     * gives 0.05 and 0 gives -0.10.
     */
    protected void initializeButtonPanelControls_TextOptionItem_SetLetterSpacing() {
        this.llLayerTextOption_LetterSpacing = this.editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_text_option_set_letter_spacing, (ViewGroup) null);
        final TextView textView = (TextView) this.llLayerTextOption_LetterSpacing.findViewById(R.id.tvDisplayNameAndValueLabel);
        if (textView != null) {
            textView.setTag(textView.getText());
        }
        this.sbLetterSpacing = (SeekBar) this.llLayerTextOption_LetterSpacing.findViewById(R.id.sbLetterSpacing);
        this.sbLetterSpacing.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                // Example: progress 13 shows 0.03 on the label.
                TextLayer.this.setTvDisplayNameAndValueLabelText(textView, (((float) (i - 10)) / 100.0f));
                if (fromUser) {
                    // A user change to 0 is pushed back to 1, so the smallest letter spacing
                    // reached by dragging is -0.09.
                    if (i < 1) {
                        TextLayer.this.sbLetterSpacing.setProgress(1);
                    } else {
                        TextLayer.this.setSelectedLetterSpacing((((float) (i - 10)) / 100.0f));
                    }
                    TextLayer.this.editor.showResetDefaultValueOfLayerOptionTutorialIfRequired();
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                TextLayer.this.setOptionsPopupToImmersiveMode(TextLayer.this.advancedTextOptionsPopup, TextLayer.this.llLayerTextOption_LetterSpacing);
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                TextLayer.this.setOptionsPopupToNormalMode(TextLayer.this.advancedTextOptionsPopup, TextLayer.this.llLayerTextOption_LetterSpacing);
            }
        });
        this.sbLetterSpacing.setMax(20);
        this.sbLetterSpacing.incrementProgressBy(1);
        this.sbLetterSpacing.setProgress(10);
        this.llLayerTextOption_LetterSpacing.findViewById(R.id.imgResetToDefaultValueButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                TextLayer.this.sbLetterSpacing.setProgress(10);
                TextLayer.this.setSelectedLetterSpacing(0.0f);
            }
        });
        addPlusAndMinusButtonsToSeekBar(this.sbLetterSpacing, new View.OnClickListener() {
            public void onClick(View view) {
                int progress = TextLayer.this.sbLetterSpacing.getProgress();
                if (progress != 1) {
                    // Minus stops at progress 1 and plus at the maximum; the value stored is
                    // computed from the bar's progress after the step.
                    TextLayer.this.sbLetterSpacing.setProgress(progress - TextLayer.this.sbLetterSpacing.getKeyProgressIncrement());
                    TextLayer.this.setSelectedLetterSpacing((((float) (TextLayer.this.sbLetterSpacing.getProgress() - 10)) / 100.0f));
                }
            }
        }, new View.OnClickListener() {
            public void onClick(View view) {
                int progress = TextLayer.this.sbLetterSpacing.getProgress();
                if (progress != TextLayer.this.sbLetterSpacing.getMax()) {
                    TextLayer.this.sbLetterSpacing.setProgress(TextLayer.this.sbLetterSpacing.getKeyProgressIncrement() + progress);
                    TextLayer.this.setSelectedLetterSpacing((((float) (TextLayer.this.sbLetterSpacing.getProgress() - 10)) / 100.0f));
                }
            }
        });
        this.llLayerAdvancedTextOptionsDialogView.addView(this.llLayerTextOption_LetterSpacing);
    }

    /**
     * The value is always stored, and so is saved with the layer, but is applied to the view only
     * on Android 5.0 or later.
     */
    @TargetApi(21)
    protected void setSelectedLetterSpacing(float f) {
        this.selectedLetterSpacing = f;
        if (FbbApplication.isAndroidLollipop5_0OrGreater) {
            this.elementView.setLetterSpacing(this.selectedLetterSpacing);
        }
    }

    /**
     * Builds the curving row: progress 0..720 maps to -360..360 degrees, and the bar starts at
     * 360, an angle of 0.
     */
    protected void initializeButtonPanelControls_TextOptionItem_SetCurvingAngle() {
        this.llLayerTextOption_CurvingAngle = this.editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_text_option_set_curving_angle, (ViewGroup) null);
        final TextView textView = (TextView) this.llLayerTextOption_CurvingAngle.findViewById(R.id.tvDisplayNameAndValueLabel);
        if (textView != null) {
            textView.setTag(textView.getText());
        }
        this.sbCurvingAngle = (SeekBar) this.llLayerTextOption_CurvingAngle.findViewById(R.id.sbCurvingAngle);
        this.sbCurvingAngle.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                // Progress is shifted by 360 so the bar covers -360..360 degrees
                int curvingAngle = i - 360;
                TextLayer.this.setTvDisplayNameAndValueLabelText(textView, curvingAngle);
                if (fromUser) {
                    TextLayer.this.setSelectedCurvingAngle(curvingAngle);
                    TextLayer.this.editor.showResetDefaultValueOfLayerOptionTutorialIfRequired();
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                TextLayer.this.setOptionsPopupToImmersiveMode(TextLayer.this.advancedTextOptionsPopup, TextLayer.this.llLayerTextOption_CurvingAngle);
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                TextLayer.this.setOptionsPopupToNormalMode(TextLayer.this.advancedTextOptionsPopup, TextLayer.this.llLayerTextOption_CurvingAngle);
            }
        });
        this.sbCurvingAngle.setMax(720);
        this.sbCurvingAngle.incrementProgressBy(10);
        this.sbCurvingAngle.setProgress(360);
        this.llLayerTextOption_CurvingAngle.findViewById(R.id.imgResetToDefaultValueButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Reset centres the bar at 360 and stores an angle of 0.
                TextLayer.this.sbCurvingAngle.setProgress(360);
                TextLayer.this.setSelectedCurvingAngle(0);
            }
        });
        // Both buttons step by the bar's key increment and then read the progress back, so the
        // bar's own limits keep the stored angle within -360..360.
        addPlusAndMinusButtonsToSeekBar(this.sbCurvingAngle, new View.OnClickListener() {
            public void onClick(View view) {
                int progress = TextLayer.this.sbCurvingAngle.getProgress();
                if (progress >= 0) {
                    TextLayer.this.sbCurvingAngle.setProgress(progress - TextLayer.this.sbCurvingAngle.getKeyProgressIncrement());
                    TextLayer.this.setSelectedCurvingAngle(TextLayer.this.sbCurvingAngle.getProgress() - 360);
                }
            }
        }, new View.OnClickListener() {
            public void onClick(View view) {
                int progress = TextLayer.this.sbCurvingAngle.getProgress();
                if (progress <= TextLayer.this.sbCurvingAngle.getMax()) {
                    TextLayer.this.sbCurvingAngle.setProgress(TextLayer.this.sbCurvingAngle.getKeyProgressIncrement() + progress);
                    TextLayer.this.setSelectedCurvingAngle(TextLayer.this.sbCurvingAngle.getProgress() - 360);
                }
            }
        });
        this.llLayerAdvancedTextOptionsDialogView.addView(this.llLayerTextOption_CurvingAngle);
    }

    /**
     * Sets the angle on the view, then redraws everything, which applies the angle a second time
     * along with all other fields.
     */
    protected void setSelectedCurvingAngle(int i) {
        this.selectedCurvingAngle = i;
        this.elementView.setCurvingAngle(this.selectedCurvingAngle);
        updateElementViewUi();
    }

    /**
     * Adds the change-text button at index 1 of the panel; tapping it fires onDoubleTap, the same
     * as the inline change-text button.
     */
    @CallSuper
    protected void initializeButtonPanelControls_ChangeTextButton() {
        this.llButtonPanelChangeTextButton = LayoutInflater.from(this.context).inflate(R.layout.partial_ll_layer_change_text_button, null);
        this.llLayerButtonPanelControls.addView(this.llButtonPanelChangeTextButton, 1);
        this.llButtonPanelChangeTextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                TextLayer.this.simpleLayerCallbacks.onDoubleTap(TextLayer.this);
            }
        });
    }

    /**
     * Empty hook for subclasses that add a presets button to the panel.
     */
    @CallSuper
    protected void initializeButtonPanelControls_TextPresetsButton() {
    }

    /**
     * Text layers show no tutorials here.
     */
    public void showTutorialsIfNecessary() {
    }

    /**
     * Order matters: the base setup first, then the element view that the parse setters touch,
     * then the parse, and finally a full redraw from the resulting fields.
     */
    protected void initialize() {
        super.initialize();
        initializeElementView();
        try {
            if (this.savedInstanceStateConfiguration != null) {
                parseSavedInstanceStateConfiguration();
            } else {
                parseTemplateConfiguration();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        updateElementViewUi();
    }

    /**
     * Creates the MagicTextView with this layer, wrapping its content (-2 is WRAP_CONTENT) at
     * gravity 51, Gravity.TOP | Gravity.LEFT, with the default margin on all sides, and adds it to
     * rootView.
     */
    protected void initializeElementView() {
        this.elementView = new MagicTextView(this.context, this);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-2, -2);
        layoutParams.gravity = 51;
        layoutParams.leftMargin = getDefaultMarginOfElementViewInPx();
        layoutParams.topMargin = getDefaultMarginOfElementViewInPx();
        layoutParams.rightMargin = getDefaultMarginOfElementViewInPx();
        layoutParams.bottomMargin = getDefaultMarginOfElementViewInPx();
        this.elementViewLayoutParams = layoutParams;
        this.elementView.setLayoutParams(this.elementViewLayoutParams);
        this.rootView.addView(this.elementView);
    }

    /**
     * Re-applies every stored style field to the element view: text, font, size, spacing, shadow,
     * stroke, colour, paint flags, gravity and curving angle.
     */
    @TargetApi(21)
    public void updateElementViewUi() {
        super.updateElementViewUi();
        // Fonts without Unicode support show the ASCII text; the others show the Unicode text,
        // with HINDI fonts checked before the upper-case-only case.
        if (!this.customFont.isUnicodeSupported()) {
            this.elementView.setText(this.textContentInAscii);
        } else if (this.customFont.getLanguage() == CustomFontLanguage.HINDI) {
            // For HINDI fonts the Unicode text goes through three chained replacements, each
            // applied to the previous result, before display.
            this.elementView.setText(this.textContentInUnicode.replace("\u0d7b\u0d31\u0d46", "\u0d28\u0d4d\u200d\u0d31\u0d46").replace("\u0d28\u0d4d\u0d31\u0d46", "\u0d28\u0d4d\u200d\u0d31\u0d46").replace("\u0d28\u0d4d\u200d\u0d31\u0d46", "\u0d28\u0d4d\u0d31\u0d46"));
        } else if (this.customFont.isUpperCaseOnly()) {
            // Upper-casing uses the English locale so the result does not depend on the device's
            // locale rules.
            this.elementView.setText(this.textContentInUnicode.toUpperCase(FbbUtils.getEnglishLocale()));
        } else {
            this.elementView.setText(this.textContentInUnicode);
        }
        this.elementView.setTypeface(this.customFont.getTypeface(this.context));
        // Unit 1 is COMPLEX_UNIT_DIP, so textSize is read as dp.
        this.elementView.setTextSize(1, (float) this.textSize);
        this.elementView.setLineSpacing(0.0f, this.selectedLineSpacing);
        if (FbbApplication.isAndroidLollipop5_0OrGreater) {
            this.elementView.setLetterSpacing(this.selectedLetterSpacing);
        }
        updateShadowOfElement();
        // With width 0 a 0.1 stroke in the text colour is drawn, which blends into the glyphs;
        // otherwise the outline uses the chosen width and colour.
        if (this.selectedOutlineWidth == 0) {
            this.elementView.setStroke(0.1f, this.textColor);
        } else {
            this.elementView.setStroke((float) this.selectedOutlineWidth, this.outlineColor);
        }
        this.elementView.setTextColor(this.textColor);
        // Each flag is set or cleared explicitly so the view's paint matches the stored switches
        // whatever it held before.
        if (this.isUnderline) {
            this.elementView.setPaintFlags(this.elementView.getPaintFlags() | 8);
        } else {
            this.elementView.setPaintFlags(this.elementView.getPaintFlags() & -9);
        }
        if (this.isStrikeThrough) {
            this.elementView.setPaintFlags(this.elementView.getPaintFlags() | 16);
        } else {
            this.elementView.setPaintFlags(this.elementView.getPaintFlags() & -17);
        }
        // Gravity per pair: left gives 51/19/83 (TOP, CENTER_VERTICAL or BOTTOM with LEFT), center
        // gives 49/17/81 (with CENTER_HORIZONTAL) and right gives 53/21/85 (with RIGHT); a word
        // outside these leaves the gravity as it was.
        switch (this.selectedTextAlignmentHorizontal) {
            case "left":
                switch (this.selectedTextAlignmentVertical) {
                    case "top":
                        this.elementView.setGravity(51);
                        break;
                    case "center":
                        this.elementView.setGravity(19);
                        break;
                    case "bottom":
                        this.elementView.setGravity(83);
                        break;
                }
                break;
            case "center":
                switch (this.selectedTextAlignmentVertical) {
                    case "top":
                        this.elementView.setGravity(49);
                        break;
                    case "center":
                        this.elementView.setGravity(17);
                        break;
                    case "bottom":
                        this.elementView.setGravity(81);
                        break;
                }
                break;
            case "right":
                switch (this.selectedTextAlignmentVertical) {
                    case "top":
                        this.elementView.setGravity(53);
                        break;
                    case "center":
                        this.elementView.setGravity(21);
                        break;
                    case "bottom":
                        this.elementView.setGravity(85);
                        break;
                }
                break;
        }
        this.elementView.setCurvingAngle(this.selectedCurvingAngle);
    }

    /**
     * -1 marks the margin as not yet set; text layers resolve it to 0.
     */
    protected int getDefaultMarginOfElementViewInPx() {
        if (this.defaultMarginOfElementViewInPx == -1) {
            this.defaultMarginOfElementViewInPx = 0;
        }
        return this.defaultMarginOfElementViewInPx;
    }


    /**
     * Restores text, font and style from the saved-state JSON; returns false without reading
     * anything when the base class declines. The text keys and the font object are required and
     * throw JSONException when missing, while the other style keys are optional.
     */
    @CallSuper
    protected boolean parseSavedInstanceStateConfiguration() throws JSONException {
        int i = -1;
        if (!super.parseSavedInstanceStateConfiguration()) {
            return false;
        }
        JSONObject jSONObject = this.savedInstanceStateConfiguration;
        setTextContent(jSONObject.getString("textContentInUnicode"), jSONObject.getString("textContentInAscii"));
        JSONObject jSONObject2 = jSONObject.getJSONObject("customFont");
        CustomFontLanguage customFontLanguage = CustomFontLanguage.from(jSONObject2.getString("language"));
        CustomFontsManager customFontsManager = CustomFontsManager.getSharedInstance(this.editor.parentActivity, customFontLanguage);
        // The font is looked up by id within its language, and the language's default font is used
        // when the id is unknown, for example after a downloaded font was removed.
        CustomFont customFont = customFontsManager.getCustomFontFromId(jSONObject2.getString("id"));
        if (customFont == null) {
            customFont = CustomFontsManager.getSharedInstance(this.editor.parentActivity, customFontLanguage).getDefaultCustomFont();
        }
        setCustomFont(customFont);
        // Optional keys go through the setters, so restoring a layer also updates the shared
        // latest text colour, outline colour and stroke width used by the next new layer.
        if (jSONObject.has("textSize")) {
            setTextSize(jSONObject.getInt("textSize"));
        }
        if (jSONObject.has("selectedLineSpacing")) {
            setSelectedLineSpacing((float) jSONObject.getDouble("selectedLineSpacing"));
        }
        if (jSONObject.has("selectedLetterSpacing")) {
            setSelectedLetterSpacing((float) jSONObject.getDouble("selectedLetterSpacing"));
        }
        if (jSONObject.has("textColor")) {
            setTextColor(jSONObject.getInt("textColor"));
        }
        // The shadow values are assigned directly, so the shared latest shadow values are
        // untouched; a radius key requires all three other shadow keys, or getInt throws.
        if (jSONObject.has("outerShadowRadius")) {
            this.outerShadowRadius = jSONObject.getInt("outerShadowRadius");
            this.outerShadowY = jSONObject.getInt("outerShadowY");
            this.outerShadowX =jSONObject.getInt("outerShadowX");
            this.outerShadowColor = jSONObject.getInt("outerShadowColor");
            updateShadowOfElement();
        }
        if (jSONObject.has("outlineColor")) {
            setSelectedOutlineColor(jSONObject.getInt("outlineColor"));
        }
        if (jSONObject.has("isUnderline")) {
            setIsUnderline(jSONObject.getBoolean("isUnderline"));
        }
        if (jSONObject.has("isStrikeThrough")) {
            setIsStrikeThrough(jSONObject.getBoolean("isStrikeThrough"));
        }

        // Accepts the words "none", "thin" and "thick" (0, 3 and 6) or a number; getString also
        // returns the int that toJsonObject writes as text. Examples: "thin" gives 3, 12 gives 12,
        // and "wide" fails to parse and gives 0.
        if (jSONObject.has("selectedOutlineWidth")) {
            String string = jSONObject.getString("selectedOutlineWidth");
            int value = 0;
            // The hash codes only pre-select a case; equals confirms the word, so any other string
            // leaves i at -1 and falls to the numeric parse.
            switch (string.hashCode()) {
                case 3387192:
                    if (string.equals("none")) {
                        i = 0;
                        break;
                    }
                    break;
                case 3559065:
                    if (string.equals("thin")) {
                        i = 1;
                        break;
                    }
                    break;
                case 110330781:
                    if (string.equals("thick")) {
                        i = 2;
                        break;
                    }
                    break;
            }
            switch (i) {
                case 0:
                    value = 0;
                    break;
                case 1:
                    value = 3;
                    break;
                case 2:
                    value = 6;
                    break;
                default:
                    try {
                        value = Integer.parseInt(string);
                        break;
                    } catch (Exception e) {
                        log("Error parsing newOutlineWidthParsed " + string);
                        e.printStackTrace();
                        value = 0;
                        break;
                    }
            }
            setSelectedOutlineWidth(value);
        }
        if (jSONObject.has("selectedTextAlignmentHorizontal")) {
            setSelectedTextAlignmentHorizontal(jSONObject.getString("selectedTextAlignmentHorizontal"));
        }
        if (jSONObject.has("selectedTextAlignmentVertical")) {
            setSelectedTextAlignmentVertical(jSONObject.getString("selectedTextAlignmentVertical"));
        }
        // A missing angle resets curving to 0.
        setSelectedCurvingAngle(jSONObject.optInt("selectedCurvingAngle", 0));
        if (jSONObject.has("textPattern")) {
            updateTextPattern(PatternItem.fromFileName(this.context, jSONObject.getString("textPattern")));
        }
        if (jSONObject.has("isTextPatternAnimationEnabled")) {
            this.isTextPatternAnimationEnabled = jSONObject.getBoolean("isTextPatternAnimationEnabled");
        }
        // The settings are pushed to the selected animation only when pattern animation is enabled
        // and an animation exists.
        if (!jSONObject.has("textPatternAnimationSettings")) {
            return true;
        }
        setTextPatternAnimationSettings(jSONObject.getJSONArray("textPatternAnimationSettings"));
        if (!this.isTextPatternAnimationEnabled || this.selectedAnimation == null) {
            return true;
        }
        this.selectedAnimation.setTextPattenAnimationSettings(getTextPatternAnimationSettings());
        return true;
    }

    /**
     * Upper bound for the text size in dp, used by the resize code and as the size bar's maximum.
     */
    protected int getMaxTextSizeInDp() {
        return 160;
    }

    /**
     * Lower bound for the text size in dp, enforced by the resize code, the size bar listener and
     * its minus button.
     */
    protected int getMinTextSizeInDp() {
        return 14;
    }

    /**
     * Adds this layer's text, font and style to the base JSON under the keys the parse methods
     * read; textPattern is written only when set, and the animation settings only once their list
     * exists.
     */
    @CallSuper
    protected JSONObject toJsonObject() throws JSONException {
        JSONObject json = super.toJsonObject();
        json.put("textSize", this.textSize);
        json.put("textColor", this.textColor);
        json.put("outlineColor", this.outlineColor);
        json.put("isUnderline", this.isUnderline);
        json.put("isStrikeThrough", this.isStrikeThrough);
        json.put("selectedOutlineWidth", this.selectedOutlineWidth);
        json.put("selectedLineSpacing", (double) this.selectedLineSpacing);
        json.put("selectedLetterSpacing", (double) this.selectedLetterSpacing);
        json.put("outerShadowX", this.outerShadowX);
        json.put("outerShadowY", this.outerShadowY);
        json.put("outerShadowColor", this.outerShadowColor);
        json.put("outerShadowRadius", this.outerShadowRadius);
        json.put("selectedTextAlignmentHorizontal", this.selectedTextAlignmentHorizontal);
        json.put("selectedTextAlignmentVertical", this.selectedTextAlignmentVertical);
        json.put("textContentInUnicode", this.textContentInUnicode);
        json.put("textContentInAscii", this.textContentInAscii);
        json.put("customFont", this.customFont.toJsonObject());
        json.put("selectedCurvingAngle", this.selectedCurvingAngle);
        if (this.textPattern != null) {
            json.put("textPattern", this.textPattern);
        }
        if (this.textPatternAnimationSettings != null) {
            JSONArray jSONArray = new JSONArray();
            for (Integer setting : this.textPatternAnimationSettings) {
                jSONArray.put(setting);
            }
            json.put("textPatternAnimationSettings", jSONArray);
        }
        json.put("isTextPatternAnimationEnabled", this.isTextPatternAnimationEnabled);
        return json;
    }

    /**
     * Templates use exactly the same JSON as saved state.
     */
    protected JSONObject toTemplateJsonObject() throws JSONException {
        return toJsonObject();
    }

    /**
     * Same style keys as toJsonObject, including the text and font, but without the pattern
     * animation keys.
     */
    @CallSuper
    protected JSONObject toStyleJsonObject() throws JSONException {
        JSONObject styleJsonObject = super.toStyleJsonObject();
        styleJsonObject.put("textSize", this.textSize);
        styleJsonObject.put("textColor", this.textColor);
        styleJsonObject.put("outlineColor", this.outlineColor);
        styleJsonObject.put("isUnderline", this.isUnderline);
        styleJsonObject.put("isStrikeThrough", this.isStrikeThrough);
        styleJsonObject.put("selectedOutlineWidth", this.selectedOutlineWidth);
        styleJsonObject.put("selectedLineSpacing", (double) this.selectedLineSpacing);
        styleJsonObject.put("selectedLetterSpacing", (double) this.selectedLetterSpacing);
        styleJsonObject.put("outerShadowX", this.outerShadowX);
        styleJsonObject.put("outerShadowY", this.outerShadowY);
        styleJsonObject.put("outerShadowColor", this.outerShadowColor);
        styleJsonObject.put("outerShadowRadius", this.outerShadowRadius);
        styleJsonObject.put("selectedTextAlignmentHorizontal", this.selectedTextAlignmentHorizontal);
        styleJsonObject.put("selectedTextAlignmentVertical", this.selectedTextAlignmentVertical);
        styleJsonObject.put("textContentInUnicode", this.textContentInUnicode);
        styleJsonObject.put("textContentInAscii", this.textContentInAscii);
        styleJsonObject.put("customFont", this.customFont.toJsonObject());
        styleJsonObject.put("selectedCurvingAngle", this.selectedCurvingAngle);
        if (this.textPattern != null) {
            styleJsonObject.put("textPattern", this.textPattern);
        }
        return styleJsonObject;
    }

    /**
     * Mirrors parseSavedInstanceStateConfiguration with the template JSON: the same required and
     * optional keys, the same font fallback, and the same updates to the shared latest values.
     */
    @CallSuper
    protected boolean parseTemplateConfiguration() throws JSONException {
        int i = -1;
        if (!super.parseTemplateConfiguration()) {
            return false;
        }
        JSONObject jSONObject = this.templateConfiguration;
        setTextContent(jSONObject.getString("textContentInUnicode"), jSONObject.getString("textContentInAscii"));
        JSONObject jSONObject2 = jSONObject.getJSONObject("customFont");
        CustomFontLanguage customFontLanguage = CustomFontLanguage.from(jSONObject2.getString("language"));
        CustomFontsManager customFontsManager = CustomFontsManager.getSharedInstance(this.editor.parentActivity, customFontLanguage);
        CustomFont customFont = customFontsManager.getCustomFontFromId(jSONObject2.getString("id"));
        if (customFont == null) {
            customFont = CustomFontsManager.getSharedInstance(this.editor.parentActivity, customFontLanguage).getDefaultCustomFont();
        }
        setCustomFont(customFont);
        if (jSONObject.has("textSize")) {
            setTextSize(jSONObject.getInt("textSize"));
        }
        if (jSONObject.has("selectedLineSpacing")) {
            setSelectedLineSpacing((float) jSONObject.getDouble("selectedLineSpacing"));
        }
        if (jSONObject.has("selectedLetterSpacing")) {
            setSelectedLetterSpacing((float) jSONObject.getDouble("selectedLetterSpacing"));
        }
        if (jSONObject.has("textColor")) {
            setTextColor(jSONObject.getInt("textColor"));
        }
        if (jSONObject.has("outerShadowRadius")) {
            this.outerShadowRadius = jSONObject.getInt("outerShadowRadius");
            this.outerShadowY = jSONObject.getInt("outerShadowY");
            this.outerShadowX =jSONObject.getInt("outerShadowX");
            this.outerShadowColor = jSONObject.getInt("outerShadowColor");

            updateShadowOfElement();
        }
        if (jSONObject.has("outlineColor")) {
            setSelectedOutlineColor(jSONObject.getInt("outlineColor"));
        }
        if (jSONObject.has("isUnderline")) {
            setIsUnderline(jSONObject.getBoolean("isUnderline"));
        }
        if (jSONObject.has("isStrikeThrough")) {
            setIsStrikeThrough(jSONObject.getBoolean("isStrikeThrough"));
        }
        if (jSONObject.has("selectedOutlineWidth")) {
            String string = jSONObject.getString("selectedOutlineWidth");
            int value = 0;
            switch (string.hashCode()) {
                case 3387192:
                    if (string.equals("none")) {
                        i = 0;
                        break;
                    }
                    break;
                case 3559065:
                    if (string.equals("thin")) {
                        i = 1;
                        break;
                    }
                    break;
                case 110330781:
                    if (string.equals("thick")) {
                        i = 2;
                        break;
                    }
                    break;
            }
            switch (i) {
                case 0:
                    value = 0;
                    break;
                case 1:
                    value = 3;
                    break;
                case 2:
                    value = 6;
                    break;
                default:
                    try {
                        value = Integer.parseInt(string);
                        break;
                    } catch (Exception e) {
                        log("Error parsing newOutlineWidthParsed " + string);
                        e.printStackTrace();
                        value = 0;
                        break;
                    }
            }
            setSelectedOutlineWidth(value);
        }
        if (jSONObject.has("selectedTextAlignmentHorizontal")) {
            setSelectedTextAlignmentHorizontal(jSONObject.getString("selectedTextAlignmentHorizontal"));
        }
        if (jSONObject.has("selectedTextAlignmentVertical")) {
            setSelectedTextAlignmentVertical(jSONObject.getString("selectedTextAlignmentVertical"));
        }
        setSelectedCurvingAngle(jSONObject.optInt("selectedCurvingAngle", 0));
        if (jSONObject.has("textPattern")) {
            updateTextPattern(PatternItem.fromFileName(this.context, jSONObject.getString("textPattern")));
        }
        if (jSONObject.has("isTextPatternAnimationEnabled")) {
            this.isTextPatternAnimationEnabled = jSONObject.getBoolean("isTextPatternAnimationEnabled");
        }
        if (!jSONObject.has("textPatternAnimationSettings")) {
            return true;
        }
        setTextPatternAnimationSettings(jSONObject.getJSONArray("textPatternAnimationSettings"));
        if (!this.isTextPatternAnimationEnabled || this.selectedAnimation == null) {
            return true;
        }
        this.selectedAnimation.setTextPattenAnimationSettings(getTextPatternAnimationSettings());
        return true;
    }

    /**
     * Applies a preset's font and style to this layer while keeping its current text; the pattern
     * animation keys are not read, and false means the base class declined the preset.
     */
    @CallSuper
    public boolean setCurrentPreset(JSONObject jSONObject) throws JSONException {
        int i =-1;
        if (!super.setCurrentPreset(jSONObject)) {
            return false;
        }
        // The preset must contain a customFont object with language and id, or JSONException is
        // thrown before any style is applied.
        JSONObject jSONObject2 = jSONObject.getJSONObject("customFont");
        CustomFontLanguage customFontLanguage = CustomFontLanguage.from(jSONObject2.getString("language"));
        CustomFontsManager customFontsManager = CustomFontsManager.getSharedInstance(this.editor.parentActivity, customFontLanguage);
        CustomFont customFont = customFontsManager.getCustomFontFromId(jSONObject2.getString("id"));
        if (customFont == null) {
            customFont = CustomFontsManager.getSharedInstance(this.editor.parentActivity, customFontLanguage).getDefaultCustomFont();
        }
        setCustomFont(customFont);
        if (jSONObject.has("textSize")) {
            setTextSize(jSONObject.getInt("textSize"));
        }
        if (jSONObject.has("selectedLineSpacing")) {
            setSelectedLineSpacing((float) jSONObject.getDouble("selectedLineSpacing"));
        }
        if (jSONObject.has("selectedLetterSpacing")) {
            setSelectedLetterSpacing((float) jSONObject.getDouble("selectedLetterSpacing"));
        }
        if (jSONObject.has("textColor")) {
            setTextColor(jSONObject.getInt("textColor"));
        }
        if (jSONObject.has("outerShadowRadius")) {
            this.outerShadowRadius = jSONObject.getInt("outerShadowRadius");
            this.outerShadowY = jSONObject.getInt("outerShadowY");
            this.outerShadowX = jSONObject.getInt("outerShadowX");
            this.outerShadowColor = jSONObject.getInt("outerShadowColor");
            updateShadowOfElement();
        }
        if (jSONObject.has("outlineColor")) {
            setSelectedOutlineColor(jSONObject.getInt("outlineColor"));
        }
        if (jSONObject.has("isUnderline")) {
            setIsUnderline(jSONObject.getBoolean("isUnderline"));
        }
        if (jSONObject.has("isStrikeThrough")) {
            setIsStrikeThrough(jSONObject.getBoolean("isStrikeThrough"));
        }
        // Same outline width rules as the parse methods: "none", "thin" and "thick" give 0, 3 and
        // 6, other text is parsed as a number, and failures give 0.
        if (jSONObject.has("selectedOutlineWidth")) {
            String string = jSONObject.getString("selectedOutlineWidth");
            int value = 0;
            switch (string.hashCode()) {
                case 3387192:
                    if (string.equals("none")) {
                        i = 0;
                        break;
                    }
                    break;
                case 3559065:
                    if (string.equals("thin")) {
                        i = 1;
                        break;
                    }
                    break;
                case 110330781:
                    if (string.equals("thick")) {
                        i = 2;
                        break;
                    }
                    break;
            }
            switch (i) {
                case 0:
                    value = 0;
                    break;
                case 1:
                    value = 3;
                    break;
                case 2:
                    value = 6;
                    break;
                default:
                    try {
                        value = Integer.parseInt(string);
                        break;
                    } catch (Exception e) {
                        log("Error parsing newOutlineWidthParsed " + string);
                        e.printStackTrace();
                        value = 0;
                        break;
                    }
            }
            setSelectedOutlineWidth(value);
        }
        if (jSONObject.has("selectedTextAlignmentHorizontal")) {
            setSelectedTextAlignmentHorizontal(jSONObject.getString("selectedTextAlignmentHorizontal"));
        }
        if (jSONObject.has("selectedTextAlignmentVertical")) {
            setSelectedTextAlignmentVertical(jSONObject.getString("selectedTextAlignmentVertical"));
        }
        setSelectedCurvingAngle(jSONObject.optInt("selectedCurvingAngle", 0));
        if (jSONObject.has("textPattern")) {
            updateTextPattern(PatternItem.fromFileName(this.context, jSONObject.getString("textPattern")));
        }
        return true;
    }
}
