/*
 * Defines the abstract base for one editor layer. A FrameLayout root view is placed inside the
 * editor by its left and top margins. It holds a subclass-supplied element view, inline handles, a
 * button panel attached to the editor, and popups for opacity, rotation, border, background,
 * position and shape. Subclasses provide the element view and the sizing and resize logic.
 * initialize builds the root view and the button panel, and the inline handles are created the
 * first time the layer is selected. User input from touch listeners, seek bars and pickers goes
 * through setters that store a field and then restyle a view; updateBackgroundAndBorder rebuilds
 * the element background from the colour, pattern and border fields. State is written to JSON by
 * toJsonObject and read back by setCurrentPreset, parseTemplateConfiguration and
 * parseSavedInstanceStateConfiguration, which scale size and position by ratios.
 */
package brinofen.stickermakerwhatsapp.image_editor.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.support.annotation.CallSuper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.michael.easydialog.EasyDialog;

import brinofen.stickermakerwhatsapp.R;
import brinofen.stickermakerwhatsapp.Sub.ArcViewV2;
import brinofen.stickermakerwhatsapp.Sub.CircleViewV2;
import brinofen.stickermakerwhatsapp.Sub.DiagonalViewV2;
import brinofen.stickermakerwhatsapp.Sub.PolygonViewV2;
import brinofen.stickermakerwhatsapp.Sub.ShapeOfViewV2;
import brinofen.stickermakerwhatsapp.Sub.StarViewV2;
import brinofen.stickermakerwhatsapp.boilerplate.base.FbbAppCompatActivity;
import brinofen.stickermakerwhatsapp.boilerplate.base.FbbApplication;
import brinofen.stickermakerwhatsapp.boilerplate.media.FileIconLoader;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbFileSystem;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbLogger;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;
import brinofen.stickermakerwhatsapp.boilerplate.utils.Size;
import brinofen.stickermakerwhatsapp.image_editor.fragments.ChooseShapeOfLayerFragment;
import brinofen.stickermakerwhatsapp.image_editor.fragments.SelectPatternFragment;
import brinofen.stickermakerwhatsapp.image_editor.layer_animations.LayerAnimation;
import brinofen.stickermakerwhatsapp.image_editor.models.PatternItem;
import brinofen.stickermakerwhatsapp.image_editor.models.ShapeOfLayerType;
import brinofen.stickermakerwhatsapp.image_editor.widgets.colorpicker.AmbilWarnaDialogV2;

import java.io.File;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import yuku.ambilwarna.AmbilWarnaDialog;

/**
 * Abstract base that every concrete layer extends. It implements FbbLogger, and the log methods at
 * the end tag each message with the runtime subclass name, not with Layer.
 */
public abstract class Layer implements FbbLogger {

    /**
     * Marker colour for a background the user has not picked yet. showBackgroundColorChooserDialog
     * replaces it with a fixed starting colour before opening the picker.
     */
    protected static final int DEFAULT_BACKGROUND_COLOR = 0x591818;
    /**
     * Static, so it is shared by every layer. setSelectedBorderColor writes it, and each new
     * layer's selectedBorderColor initialiser reads it, so a new layer starts with the border
     * colour picked most recently on any layer.
     */
    public static int LATEST_BORDER_COLOR = 0xFF000000;
    /**
     * Static, and every constructor reassigns it to 30 dp in pixels. It stays zero until the first
     * layer is constructed. The rotate and resize handles and the popup fallback positions use it.
     */
    protected static int DEFAULT_SIZE_OF_INLINE_BUTTON = 0;
    /**
     * Read only by parseTemplateConfiguration, and also inside the delayed shape runnable, so it
     * must stay set until that runnable has run.
     */
    protected JSONObject templateConfiguration;
    protected JSONObject savedInstanceStateConfiguration;
    /**
     * Ordering value stored with the layer and written to JSON. The constructor sets it to 1000,
     * and setAnimationIndexAndMode or a parsed configuration overwrite it.
     */
    protected int animationIndex;
    protected int animationTimingMode;
    /**
     * When true, doMovePositionTo skips the clamp to maxPosition. setPosition still raises
     * negative coordinates to zero, so only the right and bottom edges can be passed.
     */
    protected boolean canGoOutsideEditor = false;
    /**
     * When false, the root touch listener consumes every event and does nothing, so the layer
     * cannot be dragged or tapped.
     */
    boolean isSelectable = true;

    /**
     * Largest allowed left and top margins, from updateMaxPosition. It is null until first
     * computed, and doMovePositionTo fills it lazily.
     */
    Point maxPosition = null;

    /**
     * Degrees applied to the whole root view, so the handles rotate too. The X and Y rotations are
     * applied to the element view only.
     */
    float selectedRotation = 0;
    protected String selectedBackgroundPattern = null;
    protected LinearLayout llLayerCommonOptionsDialogView = null;
    protected SeekBar sbOpacity = null;
    /**
     * Alpha from 0 to 1, applied to the element view. The opacity seek bar maps 0 to 100 onto this
     * range.
     */
    protected float selectedOpacity = 1;
    protected SeekBar sbRotation = null;
    protected int selectedRotationX = 0;
    protected SeekBar sbRotationX = null;
    protected int selectedRotationY = 0;
    protected SeekBar sbRotationY = null;
    /**
     * Starts at the marker colour. setSelectedBackgroundColor replaces it and also clears any
     * pattern.
     */
    protected int selectedBackgroundColor = DEFAULT_BACKGROUND_COLOR;

    protected LinearLayout llLayerBorderOptionsDialogView = null;
    protected SeekBar sbBorderWidth = null;
    /**
     * Border stroke width in pixels. updateBackgroundAndBorder uses it both as the stroke and as
     * the padding on all four sides of the element view.
     */
    protected int selectedBorderWidth = 0;
    protected SeekBar sbBorderCornerRadius = null;
    protected int selectedBorderCornerRadius = 0;
    protected int selectedBorderColor = LATEST_BORDER_COLOR;
    protected LinearLayout llLayerBackgroundOptionsDialogView = null;
    protected LinearLayout llLayerRotationOptionsDialogView = null;
    protected LinearLayout llLayerPositionOptionsDialogView = null;
    /**
     * Repeating move task of the position popup. It is rebuilt on every press of an arrow button
     * and reposts itself every 10 ms until it is removed.
     */
    Runnable moveLongClickRunnable;
    Handler moveLongClickHandler;
    /**
     * True while moveLongClickRunnable is scheduled. Release and popup dismissal check it before
     * removing callbacks.
     */
    boolean isLongClickRunnableOngoing = false;
    /**
     * Null means the element view is a direct child of rootView. Otherwise the element view is
     * wrapped in shapeOfViewInstance.
     */
    public ShapeOfLayerType selectedShapeOfLayerType = null;
    protected String selectedShapeOfView = null;
    LayerAnimation selectedAnimation = null;
    FrameLayout rootView;
    FrameLayout.LayoutParams rootViewLayoutParams;
    protected FrameLayout.LayoutParams elementViewLayoutParams;
    View.OnTouchListener rootViewOnTouchListener;
    protected ImageView imgInlineRotateButton;
    protected ImageView imgInlineCommonOptionsButton;
    protected ImageView imgInlineResizeButton;
    /**
     * Each popup field is non-null only while its dialog exists. The show methods ignore calls
     * while it is set, and the dismiss callbacks reset it to null.
     */
    EasyDialog commonOptionsPopup;
    EasyDialog borderOptionsPopup;
    EasyDialog backgroundOptionsPopup;
    EasyDialog rotationOptionsPopup;
    EasyDialog positionOptionsPopup;
    /**
     * Inflated once, hidden, and added to editor.buttonPanel. updateViewSelectionControls makes it
     * visible only while this layer is selected.
     */
    protected View llLayerButtonPanel;
    protected LinearLayout llLayerButtonPanelControls;
    protected LayerType layerType;
    protected JSONObject selectedPreset;
    protected Context context;
    Editor editor;

    View imgButtonPanelDeleteButton;

    protected View llDuplicateLayerButton;

    View imgButtonPanelShapeOfLayerButton;

    View imgButtonPanelAnimationSettingsButton;
    protected LinearLayout llLayerCommonOptionPopupControls;
    /**
     * The duplicate button inside the common options popup starts hidden (GONE).
     */
    protected View imgCommonOptionsPopupControlsDuplicateButton;
    protected View imgCommonOptionsPopupControlsDeleteButton;
    protected View imgButtonPanelCommonOptionsButton;
    protected View imgButtonPanelBorderOptionsButton;
    protected View imgButtonPanelBackgroundOptionsButton;
    protected View imgButtonPanelRotationOptionsButton;
    View llLayerCommonOptionRotationX;
    View llLayerCommonOptionRotationY;
    View llLayerCommonOptionUseFullWidthOrHeight;
    protected View imgButtonPanelPositionOptionsButton;
    SimpleLayerCallbacks simpleLayerCallbacks;
    /**
     * Cached element size. updateSizeReferenceFromElementView refreshes it and
     * updateElementViewSize sets it. updateMaxPosition, serialisation and the full width and full
     * height actions all read it.
     */
    protected Size size;

    protected Size minElementViewSizeInDp;

    protected Size maxElementViewSizeInDp;
    /**
     * When non-null, this shape view wraps the element view and sits at child index 0 of rootView.
     */
    ShapeOfViewV2 shapeOfViewInstance;
    /**
     * -1 means not yet resolved. getDefaultMarginOfElementViewInPx turns it into 0 on first read
     * unless a subclass has stored a value first.
     */
    protected int defaultMarginOfElementViewInPx = -1;
    /**
     * Random value from generateNewId, or restored from JSON. equals compares layers by this value
     * alone.
     */
    protected int id;

    /**
     * Stores the editor, callbacks and type, and draws an id before context is assigned;
     * generateNewId needs only editor. No views are built here; initialize does that later.
     */
    public Layer(Editor editor, LayerType layerType, SimpleLayerCallbacks simpleLayerCallbacks) {
        this.editor = editor;
        generateNewId();
        this.context = editor.getContext();
        this.layerType = layerType;
        this.simpleLayerCallbacks = simpleLayerCallbacks;
        canGoOutsideEditor = false;
        animationIndex = 1000;
        animationTimingMode = 0;
        DEFAULT_SIZE_OF_INLINE_BUTTON = FbbUtils.convertDpToPixels(context, 30);
    }

    /**
     * Draws an id in FbbUtils.getRandomNumber(100, 10000) and asks the editor whether a layer
     * already uses it. On a match it draws one more time.
     */
    public void generateNewId() {
        id = FbbUtils.getRandomNumber(100, 10000);
        Layer layerWithSameId = editor.getLayerById(id);
        if (layerWithSameId != null) {
            id = FbbUtils.getRandomNumber(100, 10000);
        }
    }

    /**
     * Chains to the basic constructor, then keeps both JSON configurations for the parse methods
     * to read later.
     */
    public Layer(Editor editor, LayerType layerType, JSONObject templateConfiguration, JSONObject savedInstanceStateConfiguration, SimpleLayerCallbacks simpleLayerCallbacks) {
        this(editor, layerType, simpleLayerCallbacks);
        this.templateConfiguration = templateConfiguration;
        this.savedInstanceStateConfiguration = savedInstanceStateConfiguration;
    }

    /**
     * Builds the root view first, then the button panel. The panel code reads rootView and editor
     * state, so this order must be kept. The element view and the inline handles are not created
     * here.
     */
    @CallSuper
    protected void initialize() {
        initializeRootView();

        initializeButtonPanelControls();
    }

    public boolean isSelectable() {
        return isSelectable;
    }

    public void setIsSelectable(boolean isSelectable) {
        this.isSelectable = isSelectable;
    }

    protected boolean isSelected;

    /**
     * Creates the root FrameLayout with wrap-content size. Its left and top margins are the
     * layer's position inside the editor. The drag listener is built here but attached only while
     * the layer is selected.
     */
    @CallSuper
    protected void initializeRootView() {
        rootView = new FrameLayout(context);

        rootViewLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        rootView.setLayoutParams(rootViewLayoutParams);
        rootView.setClipChildren(true);
        rootView.setClipToPadding(true);

        ////////////////////////////////////////////
        //              Touch Handler             //
        ////////////////////////////////////////////
        rootViewOnTouchListener = new View.OnTouchListener() {
            // Margins and raw touch coordinates captured on ACTION_DOWN. Each move is computed
            // from these absolute starting values, so rounding does not build up across events.
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A non-selectable layer swallows every gesture. Returning true also keeps the
                // event from reaching the click listener.
                if (!isSelectable) {
                    return true;
                }

                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        initialX = rootViewLayoutParams.leftMargin;
                        initialY = rootViewLayoutParams.topMargin;

                        // The size is refreshed before maxPosition because the maximum margins are
                        // derived from the current size.
                        updateSizeReferenceFromElementView();

                        updateMaxPosition();
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();

                        lastTouchDown = new Date().getTime();
                        return true;

                    case MotionEvent.ACTION_UP:
                        // A release less than 200 ms after the press counts as a tap and is
                        // reported through onClick. For example, 150 ms is a tap, while 350 ms
                        // ends a drag and realigns the floating panel to the new position.
                        long timeSinceLasTouch = new Date().getTime() - lastTouchDown;

                        if (timeSinceLasTouch < 200)
                            simpleLayerCallbacks.onClick(Layer.this);
                        else {
                            editor.updateFloatingOverlayButtonPanelBasedOnSelectedLayerPosition();
                        }
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        // The new margin is the starting margin plus the raw finger travel. For
                        // example, initialX 100 with a finger moving from 500 to 540 asks for x
                        // 140, which doMovePositionTo may then clamp.
                        doMovePositionTo(initialX + (int) (event.getRawX() - initialTouchX), initialY + (int) (event.getRawY() - initialTouchY));
                        return true;

                }
                // Actions not handled above, such as ACTION_CANCEL, return false and are not
                // consumed.
                return false;
            }

            long lastTouchDown = -1;
        };
        // While the drag listener is attached it returns true for down and up, so Android does not
        // deliver this click; the tap is detected in ACTION_UP instead. This listener serves the
        // unselected state, when no touch listener is attached.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                simpleLayerCallbacks.onClick(Layer.this);
            }
        });
    }

    /**
     * Editor size minus layer size, minus the container padding on both sides, minus the element
     * margin on both sides. For example, an editor 1080 wide, a layer 300 wide, padding 16 and
     * margin 0 give a maximum x of 1080 - 300 - 32 = 748.
     */
    protected void updateMaxPosition() {
        maxPosition = new Point(
                editor.getSize().getWidth() - getSize().getWidth() - (editor.getLayerContainerPaddingInPx() * 2) - (getDefaultMarginOfElementViewInPx() * 2),
                editor.getSize().getHeight() - getSize().getHeight() - (editor.getLayerContainerPaddingInPx() * 2) - (getDefaultMarginOfElementViewInPx() * 2)
        );
    }

    /**
     * Clamps the requested margins into 0..maxPosition unless canGoOutsideEditor is set. Move
     * events and the arrow buttons both go through here.
     */
    protected void doMovePositionTo(int newX, int newY) {
        if (maxPosition == null) {
            updateMaxPosition();
        }
        if (canGoOutsideEditor) {
            setPosition(new Point(newX, newY));
            return;
        }
        // For example, with maxPosition.x 748, a request for x 800 becomes 748 and a request for
        // -20 becomes 0.
        if (newX > maxPosition.x) {
            newX = maxPosition.x;
        } else if (newX < 0) {
            newX = 0;
        }
        if (newY > maxPosition.y) {
            newY = maxPosition.y;
        } else if (newY < 0) {
            newY = 0;
        }
        setPosition(new Point(newX, newY));
    }

    public FbbAppCompatActivity getParentActivity() {
        return editor.getParentActivity();
    }

    /**
     * Deselects first so the handles, button panel and touch listener are removed. It then drops
     * the click listener and zeroes the element margins so the element fills the root view.
     * Nothing sets isSelectable here; the clickable flags are what stop taps.
     */
    protected void setAsNonSelectable() {
        if (isSelected) {
            setSelected(false);
        }
        rootView.setOnClickListener(null);
        View elementView = getElementView();

        elementViewLayoutParams.leftMargin = 0;
        elementViewLayoutParams.topMargin = 0;
        elementViewLayoutParams.rightMargin = 0;
        elementViewLayoutParams.bottomMargin = 0;
        elementView.setLayoutParams(elementViewLayoutParams);

        rootView.setClickable(false);
        elementView.setClickable(false);
    }

    /**
     * Returns a new Point on every call, so callers can change it freely before passing it to
     * setPosition.
     */
    @CallSuper
    public Point getPosition() {
        return new Point(rootViewLayoutParams.leftMargin, rootViewLayoutParams.topMargin);
    }

    /**
     * Measured on the element view, not the root view. getGlobalVisibleRect covers only the
     * visible on-screen part.
     */
    @CallSuper
    Rect getRectPositionOnScreen() {
        Rect rect = new Rect();
        getElementView().getGlobalVisibleRect(rect);
        return rect;
    }

    /**
     * Negative coordinates are raised to zero in the caller's own Point object before they become
     * the root view margins. Setting the layout params again makes the parent lay the root view
     * out at the new margins.
     */
    @CallSuper
    public void setPosition(Point position) {
        if (position.x < 0) {
            position.x = 0;
        }
        if (position.y < 0) {
            position.y = 0;
        }
        rootViewLayoutParams.leftMargin = position.x;
        rootViewLayoutParams.topMargin = position.y;
        rootView.setLayoutParams(rootViewLayoutParams);
    }

    /**
     * Each handle is added to rootView in this order, after the element view, so the handles draw
     * above the content.
     */
    @CallSuper
    protected void initializeInlineControls() {
        initializeInlineControls_CommonOptionsButton();
        initializeInlineControls_RotateButton();
        initializeInlineControls_ResizeButton();
    }

    /**
     * The rotate handle is set to GONE here as well, so selection shows only the resize and
     * options handles.
     */
    @CallSuper
    protected void showAllInlineButtons() {
        imgInlineRotateButton.setVisibility(View.GONE);
        imgInlineResizeButton.setVisibility(View.VISIBLE);
        imgInlineCommonOptionsButton.setVisibility(View.VISIBLE);
    }

    @CallSuper
    protected void hideAllInlineButtons() {
        imgInlineRotateButton.setVisibility(View.GONE);
        imgInlineResizeButton.setVisibility(View.GONE);
        imgInlineCommonOptionsButton.setVisibility(View.GONE);
    }

    @CallSuper
    protected void initializeInlineControls_RotateButton() {
        // Square handle of the inline button size, pinned to the root view's top right corner.
        imgInlineRotateButton = new ImageView(context);
        FrameLayout.LayoutParams imgInlineRotateButtonLayoutParams = new FrameLayout.LayoutParams(DEFAULT_SIZE_OF_INLINE_BUTTON, DEFAULT_SIZE_OF_INLINE_BUTTON);
        imgInlineRotateButtonLayoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
        imgInlineRotateButton.setLayoutParams(imgInlineRotateButtonLayoutParams);
        imgInlineRotateButton.setBackgroundResource(R.drawable.ic_rotate_black);
        rootView.addView(imgInlineRotateButton);
        // Rotation is stepped, not tracked by angle. Each move event whose larger-axis travel is
        // beyond 1 px changes the angle by 3 degrees: right or down adds, left or up subtracts.
        imgInlineRotateButton.setOnTouchListener(new View.OnTouchListener() {
            private float lastTouchX;
            private float lastTouchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        lastTouchX = event.getRawX();
                        lastTouchY = event.getRawY();
                        return true;

                    case MotionEvent.ACTION_UP:
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        // Starts from the view's current rotation, so setSelectedRotation and this
                        // drag act on the same value.
                        float degrees = rootView.getRotation();

                        int dx = (int) (event.getRawX() - lastTouchX);
                        int dy = (int) (event.getRawY() - lastTouchY);
                        // The larger axis decides the direction. For example, dx 6 and dy -2 add 3
                        // degrees; dx 1 and dy 0 change nothing because 1 is not beyond the
                        // threshold.
                        if (Math.abs(dx) > Math.abs(dy)) {
                            if (dx > 1) {
                                degrees = degrees + 3;
                            } else if (dx < -1) {
                                degrees = degrees - 3;
                            }
                        } else {
                            if (dy > 1) {
                                degrees = degrees + 3;
                            } else if (dy < -1) {
                                degrees = degrees - 3;
                            }
                        }
                        log("ACTION_MOVE : " + degrees + " => " + dx + "," + dy);
                        // Angles with magnitude 360 or more fall back to 0, and negatives are
                        // shifted into the positive range. For example, 1 degree minus 3 gives -2,
                        // which becomes 358.
                        if (degrees >= 360 || degrees <= -360) {
                            degrees = 0;
                        }
                        if (degrees < 0) {
                            degrees = 360 + degrees;
                        }
                        rootView.setRotation(degrees);
                        // Reading the stored value back from the view keeps selectedRotation equal
                        // to what the view holds.
                        selectedRotation = rootView.getRotation();

                        // Updating the reference point after each event makes the next delta
                        // incremental. Without it, every later event would keep adding 3 degrees
                        // for the whole distance travelled.
                        lastTouchX = event.getRawX();
                        lastTouchY = event.getRawY();
                        return true;
                }
                return false;
            }
        });
    }

    @CallSuper
    protected void initializeInlineControls_CommonOptionsButton() {
        // The view is inflated without a parent, so it has no layout params until addView on the
        // next line gives it FrameLayout defaults. The cast to FrameLayout.LayoutParams below
        // depends on that order.
        imgInlineCommonOptionsButton = (ImageView) editor.parentActivity.getLayoutInflater().inflate(R.layout.partial_layer_inline_common_options_button, null, false);
        rootView.addView(imgInlineCommonOptionsButton);
        FrameLayout.LayoutParams imgInlineCommonOptionsButtonLayoutParams = (FrameLayout.LayoutParams) imgInlineCommonOptionsButton.getLayoutParams();
        // A 24 dp button in the root view's top left corner that opens the common options popup.
        imgInlineCommonOptionsButtonLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        imgInlineCommonOptionsButtonLayoutParams.width = FbbUtils.convertDpToPixels(context, 24);
        imgInlineCommonOptionsButtonLayoutParams.height = FbbUtils.convertDpToPixels(context, 24);
        imgInlineCommonOptionsButtonLayoutParams.leftMargin = 0;
        imgInlineCommonOptionsButtonLayoutParams.topMargin = 0;
        imgInlineCommonOptionsButton.setLayoutParams(imgInlineCommonOptionsButtonLayoutParams);
        imgInlineCommonOptionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChangeCommonOptionsPopup();
            }
        });
    }

    @CallSuper
    protected void initializeInlineControls_ResizeButton() {
        // The same inflate, add, then cast order as the options button: getLayoutParams is only
        // available after addView.
        imgInlineResizeButton = (ImageView) editor.parentActivity.getLayoutInflater().inflate(R.layout.partial_layer_inline_resize_button, null, false);
        rootView.addView(imgInlineResizeButton);
        FrameLayout.LayoutParams imgInlineRotateButtonLayoutParams = (FrameLayout.LayoutParams) imgInlineResizeButton.getLayoutParams();
        // Pinned to the bottom right corner at the shared inline button size, with zero margins.
        imgInlineRotateButtonLayoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        imgInlineRotateButtonLayoutParams.width = DEFAULT_SIZE_OF_INLINE_BUTTON;
        imgInlineRotateButtonLayoutParams.height = DEFAULT_SIZE_OF_INLINE_BUTTON;
        imgInlineRotateButtonLayoutParams.rightMargin = FbbUtils.convertDpToPixels(context, 0);
        imgInlineRotateButtonLayoutParams.bottomMargin = FbbUtils.convertDpToPixels(context, 0);
        imgInlineResizeButton.setLayoutParams(imgInlineRotateButtonLayoutParams);
        imgInlineResizeButton.setOnTouchListener(new View.OnTouchListener() {
            private float lastTouchX;
            private float lastTouchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        lastTouchX = event.getRawX();
                        lastTouchY = event.getRawY();
                        return true;

                    case MotionEvent.ACTION_UP:
                        // Only image layers realign the floating overlay panel when the resize
                        // ends.
                        if (Layer.this instanceof ImageLayer) {
                            editor.updateFloatingOverlayButtonPanelBasedOnSelectedLayerPosition();
                        }
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        int dx = (int) (event.getRawX() - lastTouchX);
                        int dy = (int) (event.getRawY() - lastTouchY);
                        int valueToUse;
                        // Only the axis with the larger travel is passed on, with its sign. For
                        // example, dx 8 and dy -3 pass 8, while dx 2 and dy -6 pass -6. How the
                        // value changes size is up to the subclass.
                        if (Math.abs(dx) > Math.abs(dy)) {
                            valueToUse = dx;
                        } else {
                            valueToUse = dy;
                        }

                        doResizeByDelta(valueToUse);

                        // Moving the reference point after each step keeps the deltas incremental,
                        // as in the rotate handle.
                        lastTouchX = event.getRawX();
                        lastTouchY = event.getRawY();
                        return true;
                }
                return false;
            }
        });

    }

    /**
     * Resizes by one signed amount taken from the resize handle drag.
     */
    protected abstract void doResizeByDelta(int delta);

    /**
     * Two-axis variant with separate horizontal and vertical amounts; the subclass decides how
     * they apply.
     */
    protected abstract void doResizeByDelta(int dx, int dy);

    /**
     * The popup controls row is inflated before any builder runs because three of them need it.
     * The common options builder places the row into its dialog, and the rotation, position,
     * duplicate and delete builders add buttons into the row's child at index 1. The finished
     * panel is attached to the editor's shared button panel.
     */
    @CallSuper
    protected void initializeButtonPanelControls() {
        llLayerButtonPanel = LayoutInflater.from(context).inflate(R.layout.partial_ll_layer_button_panel, null);
        // Starts hidden; showButtonPanel reveals it when the layer is selected.
        llLayerButtonPanel.setVisibility(View.GONE);
        llLayerButtonPanelControls = llLayerButtonPanel.findViewById(R.id.llLayerButtonPanelControls);

        llLayerCommonOptionPopupControls = (LinearLayout) (editor.parentActivity).getLayoutInflater().inflate(R.layout.partial_layer_common_option_popup_controls_, null, false);

        initializeButtonPanelControls_DeleteButton();
        initializeButtonPanelControls_DuplicateButton();
        initializeButtonPanelControls_CommonOptionsButton();
        initializeButtonPanelControls_BorderOptionsButton();
        initializeButtonPanelControls_ShapeOfLayerButton();
        initializeButtonPanelControls_AnimationSettingsButton();

        initializeButtonPanelControls_BackgroundOptionItems();

        initializeCommonOptionsPopupControls_RotationOptionsButton();
        initializeCommonOptionsPopupControls_PositionOptionsButton();
        initializeCommonOptionsPopupControls_DuplicateButton();
        initializeCommonOptionsPopupControls_DeleteButton();
        editor.buttonPanel.addView(llLayerButtonPanel);
    }

    /**
     * Adds a delete button to the common options popup row with weight 0.25 and zero width, so it
     * takes a quarter of the row.
     */
    @CallSuper
    protected void initializeCommonOptionsPopupControls_DeleteButton() {
        imgCommonOptionsPopupControlsDeleteButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_layer_delete_button_inside_popup, null);

        LinearLayout.LayoutParams deleteButtonLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.25F);
        imgCommonOptionsPopupControlsDeleteButton.setLayoutParams(deleteButtonLayoutParams);
        LinearLayout ll = (LinearLayout) llLayerCommonOptionPopupControls.getChildAt(1);
        ll.addView(imgCommonOptionsPopupControlsDeleteButton);
        imgCommonOptionsPopupControlsDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is dismissed before the callback, so a removed layer does not leave
                // its popup open.
                hideChangeCommonOptionsPopupIfVisible();
                simpleLayerCallbacks.onDeleteButtonClicked(Layer.this);
            }
        });
    }

    @CallSuper
    protected void initializeCommonOptionsPopupControls_DuplicateButton() {
        // The duplicate button inside the popup starts GONE, so it does not show unless visibility
        // is changed elsewhere.
        imgCommonOptionsPopupControlsDuplicateButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_layer_duplicate_button_inside_popup, null);
        imgCommonOptionsPopupControlsDuplicateButton.setVisibility(View.GONE);
        LinearLayout.LayoutParams duplicateButtonLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.25F);
        // A 5 dp right margin separates this button from its neighbour in the weighted row.
        duplicateButtonLayoutParams.rightMargin = FbbUtils.convertDpToPixels(context, 5);
        imgCommonOptionsPopupControlsDuplicateButton.setLayoutParams(duplicateButtonLayoutParams);
        LinearLayout ll = (LinearLayout) llLayerCommonOptionPopupControls.getChildAt(1);
        ll.addView(imgCommonOptionsPopupControlsDuplicateButton);
        imgCommonOptionsPopupControlsDuplicateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideChangeCommonOptionsPopupIfVisible();
                simpleLayerCallbacks.onDuplicateButtonClicked(Layer.this);
            }
        });
    }

    /**
     * Opens the pattern picker with the current pattern preselected when one is set, otherwise
     * with none. A chosen pattern is stored by the file name of its original image, which is the
     * key updateBackgroundAndBorder later resolves in the patterns folder. Cancelling changes
     * nothing.
     */
    public static void showBackgroundPatternChooserDialog(final Layer layer) {
        SelectPatternFragment.newInstance(
                !TextUtils.isEmpty(layer.selectedBackgroundPattern) ? PatternItem.fromFileName(layer.context, layer.selectedBackgroundPattern) : null,
                new SelectPatternFragment.SelectPatternFragmentListener() {

                    @Override
                    public void onPatternSelected(PatternItem pattern) {
                        layer.setSelectedBackgroundPattern(pattern.getOriginalImageFile().getName());
                    }

                    @Override
                    public void onPatternCancelled() {

                    }
                }).show(layer.getParentActivity().getSupportFragmentManager(), "fragment_select_pattern");
    }

    /**
     * Unlike setSelectedBackgroundColor, this keeps the background colour; while a pattern is set
     * the pattern takes priority when the background is drawn.
     */
    protected void setSelectedBackgroundPattern(String newPatternFilename) {
        selectedBackgroundPattern = newPatternFilename;
        updateBackgroundAndBorder();
    }

    @CallSuper
    protected void initializeButtonPanelControls_CommonOptionsButton() {
        // Opacity is reset to fully opaque each time the panel is built.
        selectedOpacity = 1;

        imgButtonPanelCommonOptionsButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_layer_common_options_button, null);
        llLayerButtonPanelControls.addView(imgButtonPanelCommonOptionsButton);
        imgButtonPanelCommonOptionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                log("imgButtonPanelOpacityButtonClicked : " + Layer.this);
                showChangeCommonOptionsPopup();
            }
        });
        // The popup content is built together with the button, so it exists before the first
        // click.
        initializeButtonPanelControls_CommonOptionItems();
    }

    @CallSuper
    protected void initializeButtonPanelControls_CommonOptionItems() {
        // Rows are added in order: opacity, bring to front and send to back, full width and full
        // height, then the shared controls row last so its buttons sit at the bottom of the popup.
        llLayerCommonOptionsDialogView = (LinearLayout) editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_common_options, null);

        initializeButtonPanelControls_CommonOptionItem_Opacity();
        initializeButtonPanelControls_CommonOptionItem_BringToFrontAndSendToBack();

        initializeButtonPanelControls_CommonOptionItem_UseFullWidthOrHeight();

        llLayerCommonOptionsDialogView.addView(llLayerCommonOptionPopupControls);
    }

    /**
     * Two text actions that move this layer one step in the editor's layer order.
     */
    protected void initializeButtonPanelControls_CommonOptionItem_BringToFrontAndSendToBack() {
        View bringToFrontAndSendToBackView = editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_common_option_bring_to_front_and_send_to_back, null);
        bringToFrontAndSendToBackView.findViewById(R.id.tvLayerOptionItemBringToFront).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bringToFront();
            }
        });
        bringToFrontAndSendToBackView.findViewById(R.id.tvLayerOptionItemSendToBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendToBack();
            }
        });

        llLayerCommonOptionsDialogView.addView(bringToFrontAndSendToBackView);
    }

    public int getAnimationIndex() {
        return animationIndex;
    }

    public int getAnimationTimingMode() {
        return animationTimingMode;
    }

    /**
     * Stores both values and sets an editor flag recording that an animation index has been set at
     * least once.
     */
    public void setAnimationIndexAndMode(int animationIndex, int animationTimingMode) {
        this.animationIndex = animationIndex;
        this.animationTimingMode = animationTimingMode;
        editor.isSetAnimationIndexDoneAtLeaseOnce = true;
    }

    public int getIndex() {
        return editor.getIndexOfLayer(this);
    }

    /**
     * Moves the layer up one position by removing it and re-adding it at index + 1, then reselects
     * it so its panel and handles stay active. Nothing changes when the index equals layers.size()
     * - 2.
     */
    public void bringToFront() {
        int index = editor.getIndexOfLayer(this);
        if (index == editor.layers.size() - 2) {
            // that means this is the first layer from the top.
            return;
        }
        editor.removeLayer(this);
        // The pre-increment is used because the index is read before removal, so after removal
        // index + 1 is one slot above the old position.
        editor.addLayer(this, ++index);
        editor.setSelectedLayer(this);
    }

    /**
     * Moves the layer down one position the same way. Nothing changes at index 0.
     */
    public void sendToBack() {
        int index = editor.getIndexOfLayer(this);
        if (index == 0) {
            // that means this is the last layer from the top.
            return;
        }
        editor.removeLayer(this);
        editor.addLayer(this, --index);
        editor.setSelectedLayer(this);
    }

    /**
     * Builds the opacity row: a seek bar from 0 to 100 mapped to alpha from 0 to 1, a reset button
     * and minus and plus buttons.
     */
    protected void initializeButtonPanelControls_CommonOptionItem_Opacity() {
        View opacityView = editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_common_option_opacity, null);
        final TextView tvDisplayNameAndValueLabel = opacityView.findViewById(R.id.tvDisplayNameAndValueLabel);
        // The original label text is kept in the tag so setTvDisplayNameAndValueLabelText can
        // rebuild "name (value)" on every change without the value piling up.
        if (tvDisplayNameAndValueLabel != null) {
            tvDisplayNameAndValueLabel.setTag(tvDisplayNameAndValueLabel.getText());
        }
        sbOpacity = opacityView.findViewById(R.id.sbOpacity);
        sbOpacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean isUserChange) {
                // For example, progress 45 shows "0.45" and, when the user moved the bar, sets
                // alpha 0.45. Programmatic changes, such as the sync when the popup opens, only
                // update the label.
                setTvDisplayNameAndValueLabelText(tvDisplayNameAndValueLabel, String.valueOf(progress / 100f));
                if (isUserChange) {
                    setSelectedOpacity(progress / 100f);
                    editor.showResetDefaultValueOfLayerOptionTutorialIfRequired();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // While the bar is dragged the popup is dimmed and this row highlighted, so the
                // layer behind can be seen. Normal mode restores both when the finger lifts.
                setOptionsPopupToImmersiveMode(commonOptionsPopup, opacityView);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                setOptionsPopupToNormalMode(commonOptionsPopup, opacityView);
            }
        });
        sbOpacity.setMax(100);
        sbOpacity.incrementProgressBy(5);

        opacityView.findViewById(R.id.imgResetToDefaultValueButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset moves the bar to 100 and sets alpha 1. setProgress here counts as a
                // non-user change, so the listener only updates the label.
                sbOpacity.setProgress(100);
                setSelectedOpacity(1);
            }
        });

        addPlusAndMinusButtonsToSeekBar(sbOpacity, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps by the seek bar's key increment, then reads the progress back. Reading it
                // back makes the stored alpha match the value after SeekBar has clamped it to its
                // range.
                int currentValue = sbOpacity.getProgress();
                if (currentValue == 0) {
                    return;
                }
                currentValue -= sbOpacity.getKeyProgressIncrement();
                sbOpacity.setProgress(currentValue);
                setSelectedOpacity(sbOpacity.getProgress() / 100f);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The plus button does nothing at the maximum. Otherwise it adds one key increment
                // and stores the clamped result divided by 100.
                int currentValue = sbOpacity.getProgress();
                if (currentValue == sbOpacity.getMax()) {
                    return;
                }
                currentValue += sbOpacity.getKeyProgressIncrement();
                sbOpacity.setProgress(currentValue);
                setSelectedOpacity(sbOpacity.getProgress() / 100f);
            }
        });

        llLayerCommonOptionsDialogView.addView(opacityView);
    }

    /**
     * Stores the alpha and applies it to the element view only, so the handles and selection frame
     * stay fully visible.
     */
    protected void setSelectedOpacity(float opacity) {
        this.selectedOpacity = opacity;
        log("Setting new alpha (" + opacity + ") : " + this.selectedOpacity);
        getElementView().setAlpha(this.selectedOpacity);
    }

    /**
     * The seek bar runs from 0 to 360 with 180 meaning no rotation, which maps to -180 to +180
     * degrees.
     */
    protected void initializeButtonPanelControls_RotationOptionItem_Rotation() {
        View rotationView = editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_common_option_rotation, null);
        final TextView tvDisplayNameAndValueLabel = rotationView.findViewById(R.id.tvDisplayNameAndValueLabel);
        if (tvDisplayNameAndValueLabel != null) {
            tvDisplayNameAndValueLabel.setTag(tvDisplayNameAndValueLabel.getText());
        }
        sbRotation = rotationView.findViewById(R.id.sbRotation);
        sbRotation.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean isUserChange) {
                // Removes the offset so the label and the setter use signed degrees. For example,
                // progress 200 shows "20" and rotates by 20 degrees, and progress 90 gives -90.
                progress -= 180;
                setTvDisplayNameAndValueLabelText(tvDisplayNameAndValueLabel, String.valueOf(progress));
                if (isUserChange) {
                    setSelectedRotation(progress);
                    editor.showResetDefaultValueOfLayerOptionTutorialIfRequired();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                setOptionsPopupToImmersiveMode(rotationOptionsPopup, rotationView);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                setOptionsPopupToNormalMode(rotationOptionsPopup, rotationView);
            }
        });
        sbRotation.setMax(360);
        sbRotation.incrementProgressBy(2);

        rotationView.findViewById(R.id.imgResetToDefaultValueButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Progress 180 is the zero point of the offset scale.
                sbRotation.setProgress(180);
                setSelectedRotation(0);
            }
        });
        addPlusAndMinusButtonsToSeekBar(sbRotation, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentValue = sbRotation.getProgress();
                if (currentValue == 0) {
                    return;
                }
                currentValue -= sbRotation.getKeyProgressIncrement();
                sbRotation.setProgress(currentValue);
                // Minus and plus step the bar and convert back to degrees by subtracting 180 from
                // the clamped progress.
                setSelectedRotation(sbRotation.getProgress() - 180);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentValue = sbRotation.getProgress();
                if (currentValue == sbRotation.getMax()) {
                    return;
                }
                currentValue += sbRotation.getKeyProgressIncrement();
                sbRotation.setProgress(currentValue);
                setSelectedRotation(sbRotation.getProgress() - 180);
            }
        });

        llLayerRotationOptionsDialogView.addView(rotationView);
    }

    /**
     * Rotates the whole root view, handles included. The inline rotate handle acts on the same
     * view property.
     */
    protected void setSelectedRotation(int rotation) {
        this.selectedRotation = rotation;
        log("Setting new rotation (" + rotation + ") : " + rotation);
        rootView.setRotation(selectedRotation);
    }

    /**
     * Same offset scale as rotation (progress 180 is zero), but applied as a tilt around the X
     * axis of the element view only.
     */
    protected void initializeButtonPanelControls_RotationOptionItem_RotationX() {
        llLayerCommonOptionRotationX = editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_common_option_rotation_x, null);
        final TextView tvDisplayNameAndValueLabel = llLayerCommonOptionRotationX.findViewById(R.id.tvDisplayNameAndValueLabel);
        if (tvDisplayNameAndValueLabel != null) {
            tvDisplayNameAndValueLabel.setTag(tvDisplayNameAndValueLabel.getText());
        }
        sbRotationX = llLayerCommonOptionRotationX.findViewById(R.id.sbRotationX);
        sbRotationX.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean isUserChange) {
                progress -= 180;
                setTvDisplayNameAndValueLabelText(tvDisplayNameAndValueLabel, String.valueOf(progress));
                if (isUserChange) {
                    setSelectedRotationX(progress);
                    editor.showResetDefaultValueOfLayerOptionTutorialIfRequired();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Dims the rotation popup, which holds this row, while the tilt bar is dragged.
                setOptionsPopupToImmersiveMode(rotationOptionsPopup, llLayerCommonOptionRotationX);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                setOptionsPopupToNormalMode(rotationOptionsPopup, llLayerCommonOptionRotationX);
            }
        });
        sbRotationX.setMax(360);
        sbRotationX.incrementProgressBy(2);

        llLayerCommonOptionRotationX.findViewById(R.id.imgResetToDefaultValueButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sbRotationX.setProgress(180);
                setSelectedRotationX(0);
            }
        });
        addPlusAndMinusButtonsToSeekBar(sbRotationX, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentValue = sbRotationX.getProgress();
                if (currentValue == 0) {
                    return;
                }
                currentValue -= sbRotationX.getKeyProgressIncrement();
                sbRotationX.setProgress(currentValue);
                setSelectedRotationX(sbRotationX.getProgress() - 180);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentValue = sbRotationX.getProgress();
                if (currentValue == sbRotationX.getMax()) {
                    return;
                }
                currentValue += sbRotationX.getKeyProgressIncrement();
                sbRotationX.setProgress(currentValue);
                setSelectedRotationX(sbRotationX.getProgress() - 180);
            }
        });

        llLayerRotationOptionsDialogView.addView(llLayerCommonOptionRotationX);
    }

    /**
     * Applies the tilt to the element view, so the handles and frame stay flat.
     */
    protected void setSelectedRotationX(int newRotationX) {
        this.selectedRotationX = newRotationX;
        log("Setting new newRotationX (" + newRotationX + ") : " + this.selectedRotationX);
        getElementView().setRotationX(this.selectedRotationX);
    }

    /**
     * Mirror of the X row for tilt around the Y axis, with the same 180 offset and step buttons.
     */
    protected void initializeButtonPanelControls_RotationOptionItem_RotationY() {
        llLayerCommonOptionRotationY = editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_common_option_rotation_y, null);
        final TextView tvDisplayNameAndValueLabel = llLayerCommonOptionRotationY.findViewById(R.id.tvDisplayNameAndValueLabel);
        if (tvDisplayNameAndValueLabel != null) {
            tvDisplayNameAndValueLabel.setTag(tvDisplayNameAndValueLabel.getText());
        }
        sbRotationY = llLayerCommonOptionRotationY.findViewById(R.id.sbRotationY);
        sbRotationY.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean isUserChange) {
                progress -= 180;
                setTvDisplayNameAndValueLabelText(tvDisplayNameAndValueLabel, String.valueOf(progress));
                if (isUserChange) {
                    setSelectedRotationY(progress);
                    editor.showResetDefaultValueOfLayerOptionTutorialIfRequired();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                setOptionsPopupToImmersiveMode(rotationOptionsPopup, llLayerCommonOptionRotationY);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                setOptionsPopupToNormalMode(rotationOptionsPopup, llLayerCommonOptionRotationY);
            }
        });
        sbRotationY.setMax(360);
        sbRotationY.incrementProgressBy(2);

        llLayerCommonOptionRotationY.findViewById(R.id.imgResetToDefaultValueButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sbRotationY.setProgress(180);
                setSelectedRotationY(0);
            }
        });
        addPlusAndMinusButtonsToSeekBar(sbRotationY, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentValue = sbRotationY.getProgress();
                if (currentValue == 0) {
                    return;
                }
                currentValue -= sbRotationY.getKeyProgressIncrement();
                sbRotationY.setProgress(currentValue);
                setSelectedRotationY(sbRotationY.getProgress() - 180);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentValue = sbRotationY.getProgress();
                if (currentValue == sbRotationY.getMax()) {
                    return;
                }
                currentValue += sbRotationY.getKeyProgressIncrement();
                sbRotationY.setProgress(currentValue);
                setSelectedRotationY(sbRotationY.getProgress() - 180);
            }
        });

        llLayerRotationOptionsDialogView.addView(llLayerCommonOptionRotationY);
    }

    /**
     * Applies the Y tilt to the element view only.
     */
    protected void setSelectedRotationY(int newRotationY) {
        this.selectedRotationY = newRotationY;
        log("Setting new newRotationX (" + newRotationY + ") : " + this.selectedRotationY);
        getElementView().setRotationY(this.selectedRotationY);
    }


    /**
     * Two actions that stretch the layer across the editor in one direction.
     */
    protected void initializeButtonPanelControls_CommonOptionItem_UseFullWidthOrHeight() {
        llLayerCommonOptionUseFullWidthOrHeight = editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_common_option_use_full_width_or_height, null);

        llLayerCommonOptionUseFullWidthOrHeight.findViewById(R.id.tvLayerOptionItemUseFullWidth).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPositionAndSizeToUseFullWidth();
            }
        });

        llLayerCommonOptionUseFullWidthOrHeight.findViewById(R.id.tvLayerOptionItemUseFullHeight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPositionAndSizeToUseFullHeight();
            }
        });
        llLayerCommonOptionsDialogView.addView(llLayerCommonOptionUseFullWidthOrHeight);
    }

    /**
     * Moves the layer to x 0 and sets the width to the editor width minus the container padding on
     * both sides, keeping the current height and y. For example, an editor 1080 wide with padding
     * 16 gives a width of 1048.
     */
    public void setPositionAndSizeToUseFullWidth() {
        // Refreshes the size first so the kept height is current.
        updateSizeReferenceFromElementView();
        Point layerPosition = getPosition();
        layerPosition.x = 0;
        setPosition(layerPosition);
        Size newSize = new Size(editor.getSize().getWidth() - (editor.getLayerContainerPaddingInPx() * 2), getSize().getHeight());
        updateElementViewSize(newSize);
    }

    /**
     * Vertical counterpart: y becomes 0 and the height becomes the editor height minus twice the
     * padding, keeping the width and x.
     */
    public void setPositionAndSizeToUseFullHeight() {
        updateSizeReferenceFromElementView();
        Point layerPosition = getPosition();
        layerPosition.y = 0;
        setPosition(layerPosition);
        Size newSize = new Size(getSize().getWidth(), editor.getSize().getHeight() - (editor.getLayerContainerPaddingInPx() * 2));
        updateElementViewSize(newSize);
    }

    /**
     * While the background still holds the unset marker, the picker opens on a fixed starting
     * colour. Confirming exactly that starting colour is treated as no choice and leaves the
     * background unchanged.
     */
    public void showBackgroundColorChooserDialog() {
        int currentRealColor = selectedBackgroundColor;
        if (currentRealColor == DEFAULT_BACKGROUND_COLOR) {
            currentRealColor = 0xFF2E94B8;
        }
        AmbilWarnaDialogV2 dialog = new AmbilWarnaDialogV2(editor, currentRealColor, true, new AmbilWarnaDialog.OnAmbilWarnaListener() {
            @Override
            public void onCancel(AmbilWarnaDialog dialog) {

            }

            @Override
            public void onOk(AmbilWarnaDialog dialog, int newColor) {
                // Any other colour is added to the picker's recent colours and applied.
                if (newColor != 0xFF2E94B8) {
                    AmbilWarnaDialogV2.addRecentlySelectedColorsWithTransparency(newColor);
                    setSelectedBackgroundColor(newColor);
                }
            }
        });
        dialog.show();
    }

    /**
     * Clearing the pattern is needed because updateBackgroundAndBorder draws a set pattern in
     * preference to the colour.
     */
    protected void setSelectedBackgroundColor(int backgroundColor) {
        selectedBackgroundColor = backgroundColor;
        selectedBackgroundPattern = null;
        updateBackgroundAndBorder();
    }

    /**
     * Returns whether a popup existed. Dismissing it eventually runs onDismissed, which clears the
     * field.
     */
    protected boolean hideChangeCommonOptionsPopupIfVisible() {
        if (commonOptionsPopup == null) {
            return false;
        }
        commonOptionsPopup.dismiss();
        return true;
    }

    /**
     * Builds a new dialog around the shared common options view on each open, and ignores repeat
     * calls while one is showing. The floating overlay panel is hidden first so the two do not
     * overlap.
     */
    protected void showChangeCommonOptionsPopup() {
        if (commonOptionsPopup == null) {

            editor.hideFloatingOverlayLayerButtonPanel();
            commonOptionsPopup = new EasyDialog(editor.parentActivity)
                    .setLayout(llLayerCommonOptionsDialogView)
                    .setBackgroundColor(context.getResources().getColor(R.color.blackWithOpacityDarkest))
                    .setAnimationAlphaShow(200, 0.3f, 1.0f)
                    .setAnimationAlphaDismiss(200, 1.0f, 0.0f)
                    .setTouchOutsideDismiss(true)
                    .setMatchParent(false)
                    .setOnEasyDialogShow(new EasyDialog.OnEasyDialogShow() {
                        @Override
                        public void onShow() {
                            // Syncs the seek bars from the stored values each time the popup
                            // appears.
                            onCommonOptionsPopupShown();
                        }
                    })
                    .setOnEasyDialogDismissed(new EasyDialog.OnEasyDialogDismissed() {

                        @Override
                        public void onDismissed() {
                            log("showChangeOpacityPopup : onDismissed");
                            ((ViewGroup) llLayerCommonOptionsDialogView.getParent()).removeView(llLayerCommonOptionsDialogView);
                            // The content view is detached from the dialog's container in the line
                            // above before the field is cleared. A view can have only one parent,
                            // so without that the next dialog could not take the same view.
                            commonOptionsPopup = null;
                        }
                    })
                    .setMarginLeftAndRight(0, 0)
                    .setMarginTopAndBottom(0, 0)
                    .setOutsideColor(context.getResources().getColor(R.color.transparent));
            // The popup needs 240 dp of room to open below or above the layer.
            setEasyDialogGravityAndPosition(commonOptionsPopup, FbbUtils.convertDpToPixels(context, 240));
            commonOptionsPopup.show();
        } else {
            log("Ignoring double click on show common options popup ");
        }
    }

    /**
     * Places the popup below the layer if the space under it exceeds minimumSpace, else above if
     * the space over it does, else at a fixed point. For example, screen height 2000, rect
     * 1200..1600 and minimum 480: the 400 below is not enough, but the 1200 above is, so the popup
     * opens above.
     */
    protected void setEasyDialogGravityAndPosition(EasyDialog easyDialog, int minimumSpace) {
        Rect rect = new Rect();
        rootView.getGlobalVisibleRect(rect);

        int spaceAtBottom = FbbApplication.getDeviceScreenInfo().heightPixels - rect.bottom;
        if (spaceAtBottom > minimumSpace) {
            easyDialog.setGravity(EasyDialog.GRAVITY_BOTTOM);
            easyDialog.setLocationByAttachedView(getElementView());
        } else {
            if ((rect.top) > minimumSpace) {
                easyDialog.setGravity(EasyDialog.GRAVITY_TOP);
                easyDialog.setLocationByAttachedView(getElementView());
            } else {
                easyDialog.setGravity(EasyDialog.GRAVITY_BOTTOM);
                // Fallback when neither side has room: opens downward at two handle widths right
                // of the layer's x, at a y of one handle size plus minimumSpace.
                easyDialog.setLocation(new int[]{getPosition().x + (DEFAULT_SIZE_OF_INLINE_BUTTON * 2), DEFAULT_SIZE_OF_INLINE_BUTTON + minimumSpace});
            }
        }
    }

    /**
     * Alternative placement by screen half. Above the layer when it starts in the lower half,
     * below when it ends in the upper half. When it straddles the middle, the popup opens downward
     * from the screen middle.
     */
    protected void setEasyDialogGravityAndPositionUsingScreenSize(EasyDialog easyDialog) {
        Rect rect = new Rect();
        rootView.getGlobalVisibleRect(rect);

        int screenMiddle = FbbApplication.getDeviceScreenInfo().heightPixels / 2;
        if (rect.top >= screenMiddle) {
            easyDialog.setGravity(EasyDialog.GRAVITY_TOP);
            easyDialog.setLocationByAttachedView(getElementView());
        } else if (rect.bottom <= screenMiddle) {
            easyDialog.setGravity(EasyDialog.GRAVITY_BOTTOM);
            easyDialog.setLocationByAttachedView(getElementView());
        } else {
            easyDialog.setGravity(EasyDialog.GRAVITY_BOTTOM);
            easyDialog.setLocation(new int[]{getPosition().x + (DEFAULT_SIZE_OF_INLINE_BUTTON * 2), screenMiddle});
        }
    }

    /**
     * The stored alpha is multiplied by 100 and truncated to an int, so 0.45 sets progress 45.
     */
    @CallSuper
    protected void onCommonOptionsPopupShown() {
        log("sbOpacity : onShow : " + (int) (selectedOpacity * 100));
        sbOpacity.setProgress((int) (selectedOpacity * 100));
    }

    /**
     * The border popup button and its content are built together, like the common options.
     */
    @CallSuper
    protected void initializeButtonPanelControls_BorderOptionsButton() {
        imgButtonPanelBorderOptionsButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_layer_border_options_button, null);
        llLayerButtonPanelControls.addView(imgButtonPanelBorderOptionsButton);
        imgButtonPanelBorderOptionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                log("showChangeBorderOptionsPopup : " + Layer.this);
                showChangeBorderOptionsPopup();
            }
        });
        initializeButtonPanelControls_BorderOptionItems();
    }

    @CallSuper
    protected void initializeButtonPanelControls_BorderOptionItems() {
        // Rows are built in order: width, corner radius, colour.
        llLayerBorderOptionsDialogView = (LinearLayout) editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_border_options, null);
        initializeButtonPanelControls_BorderOptionItem_Width();
        initializeButtonPanelControls_BorderOptionItem_CornerRadius();
        initializeButtonPanelControls_BorderOptionItem_Color();
    }

    protected void initializeButtonPanelControls_BorderOptionItem_Width() {
        View borderWidthView = editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_border_option_width, null);
        final TextView tvDisplayNameAndValueLabel = borderWidthView.findViewById(R.id.tvDisplayNameAndValueLabel);
        if (tvDisplayNameAndValueLabel != null) {
            tvDisplayNameAndValueLabel.setTag(tvDisplayNameAndValueLabel.getText());
        }
        sbBorderWidth = borderWidthView.findViewById(R.id.sbBorderWidth);
        sbBorderWidth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean isUserChange) {
                setTvDisplayNameAndValueLabelText(tvDisplayNameAndValueLabel, progress);
                if (isUserChange) {
                    setSelectedBorderWidth(progress);
                    editor.showResetDefaultValueOfLayerOptionTutorialIfRequired();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                setOptionsPopupToImmersiveMode(borderOptionsPopup, borderWidthView);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                setOptionsPopupToNormalMode(borderOptionsPopup, borderWidthView);
            }
        });
        // Border width ranges from 0 to 24 pixels and is used directly as pixels, not dp.
        sbBorderWidth.setMax(24);
        sbBorderWidth.incrementProgressBy(2);

        borderWidthView.findViewById(R.id.imgResetToDefaultValueButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset to 0 means no border. updateBackgroundAndBorder then falls back to a plain
                // colour or pattern background.
                sbBorderWidth.setProgress(0);
                setSelectedBorderWidth(0);
            }
        });

        addPlusAndMinusButtonsToSeekBar(sbBorderWidth, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentValue = sbBorderWidth.getProgress();
                if (currentValue == 0) {
                    return;
                }
                currentValue -= sbBorderWidth.getKeyProgressIncrement();
                sbBorderWidth.setProgress(currentValue);
                // Unlike the opacity buttons, this stores the computed value before SeekBar clamps
                // it. Stepping beyond the range can store a width outside 0..24 while the bar
                // shows the clamped value.
                setSelectedBorderWidth(currentValue);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentValue = sbBorderWidth.getProgress();
                if (currentValue == sbBorderWidth.getMax()) {
                    return;
                }
                currentValue += sbBorderWidth.getKeyProgressIncrement();
                sbBorderWidth.setProgress(currentValue);
                setSelectedBorderWidth(currentValue);
            }
        });

        llLayerBorderOptionsDialogView.addView(borderWidthView);
    }

    /**
     * Restyles the background and padding at once, because the width feeds both.
     */
    protected void setSelectedBorderWidth(int newBorderWidth) {
        this.selectedBorderWidth = newBorderWidth;
        log("Setting newBorderWidth (" + newBorderWidth + ") : " + this.selectedBorderWidth);
        updateBackgroundAndBorder();
    }

    /**
     * Same structure as the width row, with a corner radius range of 0 to 16 pixels.
     */
    protected void initializeButtonPanelControls_BorderOptionItem_CornerRadius() {
        View borderWidthView = editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_border_option_corner_radius, null);

        final TextView tvDisplayNameAndValueLabel = borderWidthView.findViewById(R.id.tvDisplayNameAndValueLabel);
        if (tvDisplayNameAndValueLabel != null) {
            tvDisplayNameAndValueLabel.setTag(tvDisplayNameAndValueLabel.getText());
        }
        sbBorderCornerRadius = borderWidthView.findViewById(R.id.sbBorderCornerRadius);
        sbBorderCornerRadius.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean isUserChange) {
                setTvDisplayNameAndValueLabelText(tvDisplayNameAndValueLabel, progress);
                if (isUserChange) {
                    setSelectedBorderCornerRadius(progress);
                    editor.showResetDefaultValueOfLayerOptionTutorialIfRequired();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                setOptionsPopupToImmersiveMode(borderOptionsPopup, borderWidthView);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                setOptionsPopupToNormalMode(borderOptionsPopup, borderWidthView);
            }
        });
        sbBorderCornerRadius.setMax(16);
        sbBorderCornerRadius.incrementProgressBy(2);

        borderWidthView.findViewById(R.id.imgResetToDefaultValueButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sbBorderCornerRadius.setProgress(0);
                setSelectedBorderCornerRadius(0);
            }
        });

        addPlusAndMinusButtonsToSeekBar(sbBorderCornerRadius, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentValue = sbBorderCornerRadius.getProgress();
                if (currentValue == 0) {
                    return;
                }
                currentValue -= sbBorderCornerRadius.getKeyProgressIncrement();
                sbBorderCornerRadius.setProgress(currentValue);
                setSelectedBorderCornerRadius(currentValue);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentValue = sbBorderCornerRadius.getProgress();
                if (currentValue == sbBorderCornerRadius.getMax()) {
                    return;
                }
                currentValue += sbBorderCornerRadius.getKeyProgressIncrement();
                sbBorderCornerRadius.setProgress(currentValue);
                setSelectedBorderCornerRadius(currentValue);
            }
        });
        llLayerBorderOptionsDialogView.addView(borderWidthView);
    }

    /**
     * Restyles at once. The radius only has an effect when the border width is non-zero, because
     * only the border branches use a GradientDrawable.
     */
    protected void setSelectedBorderCornerRadius(int newCornerRadius) {
        this.selectedBorderCornerRadius = newCornerRadius;
        log("Setting newBorderWidth (" + newCornerRadius + ") : ");
        updateBackgroundAndBorder();

    }

    /**
     * Stores the value and restyles; updateBackgroundAndBorder itself does not read this field.
     */
    protected void setSelectedShapeOfView(String rightPath) {
        selectedShapeOfView = rightPath;
        updateBackgroundAndBorder();
    }

    /**
     * Chooses one of four backgrounds from two checks: whether a pattern name is set and whether
     * the border width is zero. Patterns take priority over the colour. Any border is drawn as a
     * rectangular stroke with the chosen colour and corner radius. The padding always equals the
     * border width, so content sits inside the stroke.
     */
    private void updateBackgroundAndBorder() {
        if (!TextUtils.isEmpty(selectedBackgroundPattern)) {
            File patternFile = new File(FbbFileSystem.BACKGROUND_PATTERNS, selectedBackgroundPattern);
            // If the pattern file is missing, all bundled patterns are extracted from assets once,
            // and the path is built again.
            if (!patternFile.exists()) {
                FbbFileSystem.extractBackgroundPatternsFromAssets(getParentActivity());
                patternFile = new File(FbbFileSystem.BACKGROUND_PATTERNS, selectedBackgroundPattern);
            }
            BitmapDrawable fileAsDrawable = new BitmapDrawable(context.getResources(), FileIconLoader.getBitmapIcon(context, patternFile, true));
            // Repeat tiling on both axes lets a small pattern fill a layer of any size.
            fileAsDrawable.setTileModeX(Shader.TileMode.REPEAT);
            fileAsDrawable.setTileModeY(Shader.TileMode.REPEAT);

            if (selectedBorderWidth == 0) {
                getElementView().setBackground(fileAsDrawable);
            } else {
                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                gradientDrawable.setStroke(selectedBorderWidth, selectedBorderColor);
                gradientDrawable.setCornerRadius(selectedBorderCornerRadius);
                gradientDrawable.setColor(Color.TRANSPARENT);

                // The pattern is drawn first and the border drawable, which has a transparent
                // fill, on top of it, so the stroke frames the tiles without hiding them.
                LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{fileAsDrawable, gradientDrawable});
                getElementView().setBackground(layerDrawable);
            }
        } else {
            if (selectedBorderWidth == 0) {
                // Without a border, a plain colour fill is enough. The marker colour is applied
                // here like any other value.
                getElementView().setBackgroundColor(selectedBackgroundColor);
            } else {
                GradientDrawable borderDrawable = new GradientDrawable();
                borderDrawable.setShape(GradientDrawable.RECTANGLE);
                borderDrawable.setStroke(selectedBorderWidth, selectedBorderColor);
                borderDrawable.setCornerRadius(selectedBorderCornerRadius);
                // With a border, the fill colour goes into the same GradientDrawable, so the
                // corners are rounded together with the stroke.
                borderDrawable.setColor(selectedBackgroundColor);
                getElementView().setBackground(borderDrawable);
            }
        }

        // Padding by the stroke width keeps the element's content from drawing over the border.
        getElementView().setPadding(selectedBorderWidth, selectedBorderWidth, selectedBorderWidth, selectedBorderWidth);
    }

    @CallSuper
    protected void initializeButtonPanelControls_BorderOptionItem_Color() {
        View borderColorView = LayoutInflater.from(context).inflate(R.layout.dialog_ll_layer_border_option_color, null);
        llLayerBorderOptionsDialogView.addView(borderColorView);

        // Tapping the colour row opens the border colour picker.
        borderColorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBorderColorChooserDialog();
            }
        });
    }

    protected void showBorderColorChooserDialog() {
        int currentColor = selectedBorderColor;
        // Opens the picker on the current border colour. Confirming any colour adds it to recent
        // colours and applies it; cancelling does nothing.
        new AmbilWarnaDialogV2(editor, currentColor, true, new AmbilWarnaDialog.OnAmbilWarnaListener() {
            @Override
            public void onCancel(AmbilWarnaDialog dialog) {

            }

            @Override
            public void onOk(AmbilWarnaDialog dialog, int newColor) {
                AmbilWarnaDialogV2.addRecentlySelectedColorsWithTransparency(newColor);
                setSelectedBorderColor(newColor);
            }
        }).show();
    }

    /**
     * Writes the layer field and the shared static one, so later layers start with this border
     * colour.
     */
    protected void setSelectedBorderColor(int selectedBorderColor) {
        this.selectedBorderColor = selectedBorderColor;
        LATEST_BORDER_COLOR = selectedBorderColor;
        updateBackgroundAndBorder();
    }

    /**
     * Built on every open like the common options popup, with 24 px side margins, and placed when
     * 140 dp is free.
     */
    protected void showChangeBorderOptionsPopup() {
        if (borderOptionsPopup == null) {
            borderOptionsPopup = new EasyDialog(editor.parentActivity)
                    .setLayout(llLayerBorderOptionsDialogView)
                    .setBackgroundColor(context.getResources().getColor(R.color.blackWithOpacityDarkest))
                    .setAnimationAlphaShow(200, 0.3f, 1.0f)
                    .setAnimationAlphaDismiss(200, 1.0f, 0.0f)
                    .setTouchOutsideDismiss(true)
                    .setMatchParent(false)
                    .setOnEasyDialogDismissed(new EasyDialog.OnEasyDialogDismissed() {

                        @Override
                        public void onDismissed() {
                            log("showChangeOpacityPopup : onDismissed");
                            ((ViewGroup) llLayerBorderOptionsDialogView.getParent()).removeView(llLayerBorderOptionsDialogView);
                            borderOptionsPopup = null;
                        }
                    })
                    .setMarginLeftAndRight(24, 24)
                    .setOutsideColor(context.getResources().getColor(R.color.transparent));
            // The show listener is attached after the builder chain, before
            // setEasyDialogGravityAndPosition and show.
            borderOptionsPopup.setOnEasyDialogShow(new EasyDialog.OnEasyDialogShow() {
                @Override
                public void onShow() {
                    onBorderOptionsPopupShown();
                }
            });

            setEasyDialogGravityAndPosition(borderOptionsPopup, FbbUtils.convertDpToPixels(context, 140));
            borderOptionsPopup.show();
        } else {
            log("Ignoring double click on show common options popup ");
        }
    }

    /**
     * Pushes the stored width and radius into their seek bars when the popup appears. These
     * programmatic changes only refresh the labels.
     */
    @CallSuper
    protected void onBorderOptionsPopupShown() {
        log("sbOpacity : onShow : " + selectedBorderWidth);
        sbBorderWidth.setProgress(selectedBorderWidth);

        log("sbRotation : onShow : " + selectedBorderCornerRadius);
        sbBorderCornerRadius.setProgress(selectedBorderCornerRadius);
    }

    @CallSuper
    protected void initializeButtonPanelControls_BackgroundOptionItems() {
        // Offers three background choices in order: colour picker, pattern picker, and
        // transparent.
        llLayerBackgroundOptionsDialogView = (LinearLayout) editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_background_options, null);
        initializeButtonPanelControls_BackgroundOptionItem_Color();
        initializeButtonPanelControls_BackgroundOptionItem_Pattern();
        initializeButtonPanelControls_BackgroundOptionItem_Transparent();
    }

    @CallSuper
    protected void initializeButtonPanelControls_BackgroundOptionItem_Transparent() {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_ll_layer_background_option_transparent, null);
        llLayerBackgroundOptionsDialogView.addView(view);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Transparent goes through setSelectedBackgroundColor, so any pattern is cleared
                // as well.
                setSelectedBackgroundColor(Color.TRANSPARENT);
            }
        });
    }

    @CallSuper
    protected void initializeButtonPanelControls_BackgroundOptionItem_Color() {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_ll_layer_background_option_color, null);
        llLayerBackgroundOptionsDialogView.addView(view);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBackgroundColorChooserDialog();
            }
        });
    }

    @CallSuper
    protected void initializeButtonPanelControls_BackgroundOptionItem_Pattern() {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_ll_layer_background_option_pattern, null);
        llLayerBackgroundOptionsDialogView.addView(view);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBackgroundPatternChooserDialog(Layer.this);
            }
        });
    }

    /**
     * Chooses a gravity and anchor with a fixed 150 dp threshold. When neither side has room it
     * anchors to the background button in the editor's floating overlay panel.
     * setEasyDialogGravityAndPosition is then called with 140 dp and sets the gravity and location
     * again.
     */
    protected void showChangeBackgroundOptionsPopup() {
        if (backgroundOptionsPopup == null) {
            Rect rect = getRectPositionOnScreen();
            View attachingView = null;
            int gravity = 0;
            int spaceAtBottom = FbbApplication.getDeviceScreenInfo().heightPixels - rect.bottom;
            if (spaceAtBottom > FbbUtils.convertDpToPixels(getParentActivity(), 150)) {
                gravity = EasyDialog.GRAVITY_BOTTOM;
                attachingView = getElementView();
            } else {
                if (rect.top > FbbUtils.convertDpToPixels(getParentActivity(), 150)) {
                    gravity = EasyDialog.GRAVITY_TOP;
                    attachingView = getElementView();
                } else {
                    gravity = EasyDialog.GRAVITY_BOTTOM;
                    attachingView = editor.floatingOverlayLayerButtonPanel.findViewById(R.id.llLayerInlineCenteredButton_showBackgroundOptions);
                }
            }

            backgroundOptionsPopup = new EasyDialog(editor.parentActivity)
                    .setLayout(llLayerBackgroundOptionsDialogView)
                    .setBackgroundColor(context.getResources().getColor(R.color.blackWithOpacityDarkest))
                    .setLocationByAttachedView(attachingView)
                    .setGravity(gravity)
                    .setAnimationAlphaShow(200, 0.3f, 1.0f)
                    .setAnimationAlphaDismiss(200, 1.0f, 0.0f)
                    .setTouchOutsideDismiss(true)
                    .setMatchParent(false)
                    .setOnEasyDialogDismissed(new EasyDialog.OnEasyDialogDismissed() {

                        @Override
                        public void onDismissed() {
                            log("showChangeOpacityPopup : onDismissed");
                            ((ViewGroup) llLayerBackgroundOptionsDialogView.getParent()).removeView(llLayerBackgroundOptionsDialogView);
                            backgroundOptionsPopup = null;
                        }
                    })
                    .setMarginLeftAndRight(24, 24)
                    .setOutsideColor(context.getResources().getColor(R.color.transparent));
            backgroundOptionsPopup.setOnEasyDialogShow(new EasyDialog.OnEasyDialogShow() {
                @Override
                public void onShow() {
                    onBackgroundOptionsPopupShown();
                }
            });

            // This second placement call runs after the builder's gravity and anchor were applied.
            setEasyDialogGravityAndPosition(backgroundOptionsPopup, FbbUtils.convertDpToPixels(context, 140));
            backgroundOptionsPopup.show();
        } else {
            log("Ignoring double click on show common options popup ");
        }
    }

    /**
     * Hook for subclasses; the base popup has no state to sync.
     */
    @CallSuper
    protected void onBackgroundOptionsPopupShown() {
    }


    /**
     * The rotation button lives in the common options popup row. Clicking it closes that popup
     * first, then opens the rotation popup, so only one is shown at a time.
     */
    @CallSuper
    protected void initializeCommonOptionsPopupControls_RotationOptionsButton() {
        imgButtonPanelRotationOptionsButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_layer_rotation_options_button, null);
        LinearLayout.LayoutParams rotationButtonLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.25F);
        rotationButtonLayoutParams.rightMargin = FbbUtils.convertDpToPixels(context, 5);
        imgButtonPanelRotationOptionsButton.setLayoutParams(rotationButtonLayoutParams);
        LinearLayout ll = (LinearLayout) llLayerCommonOptionPopupControls.getChildAt(1);
        ll.addView(imgButtonPanelRotationOptionsButton);
        imgButtonPanelRotationOptionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideChangeCommonOptionsPopupIfVisible();
                showChangeRotationOptionsPopup();
            }
        });
        initializeButtonPanelControls_RotationOptionItems();
    }

    @CallSuper
    protected void initializeButtonPanelControls_RotationOptionItems() {
        // The rotation popup holds three rows in order: rotation, X tilt, Y tilt. Each row adds
        // itself to this container.
        llLayerRotationOptionsDialogView = (LinearLayout) editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_rotation_options, null);
        initializeButtonPanelControls_RotationOptionItem_Rotation();

        initializeButtonPanelControls_RotationOptionItem_RotationX();
        initializeButtonPanelControls_RotationOptionItem_RotationY();
    }

    /**
     * Built on every open, with 180 dp needed to open above or below the layer.
     */
    protected void showChangeRotationOptionsPopup() {
        if (rotationOptionsPopup == null) {
            rotationOptionsPopup = new EasyDialog(editor.parentActivity)
                    .setLayout(llLayerRotationOptionsDialogView)
                    .setBackgroundColor(context.getResources().getColor(R.color.blackWithOpacityDarkest))
                    .setAnimationAlphaShow(200, 0.3f, 1.0f)
                    .setAnimationAlphaDismiss(200, 1.0f, 0.0f)
                    .setTouchOutsideDismiss(true)
                    .setMatchParent(false)
                    .setOnEasyDialogDismissed(new EasyDialog.OnEasyDialogDismissed() {

                        @Override
                        public void onDismissed() {
                            log("showChangeOpacityPopup : onDismissed");
                            ((ViewGroup) llLayerRotationOptionsDialogView.getParent()).removeView(llLayerRotationOptionsDialogView);
                            rotationOptionsPopup = null;
                        }
                    })
                    .setMarginLeftAndRight(24, 24)
                    .setOutsideColor(context.getResources().getColor(R.color.transparent));
            rotationOptionsPopup.setOnEasyDialogShow(new EasyDialog.OnEasyDialogShow() {
                @Override
                public void onShow() {
                    onRotationOptionsPopupShown();
                }
            });

            setEasyDialogGravityAndPosition(rotationOptionsPopup, FbbUtils.convertDpToPixels(context, 180));
            rotationOptionsPopup.show();
        } else {
            log("Ignoring double click on show rotation options popup ");
        }
    }

    /**
     * Converts stored degrees back to the offset scale. For example, a rotation of 20 sets
     * progress 200 and an X tilt of -90 sets progress 90.
     */
    @CallSuper
    protected void onRotationOptionsPopupShown() {
        sbRotation.setProgress((int) (selectedRotation + 180));
        sbRotationX.setProgress(selectedRotationX + 180);
        sbRotationY.setProgress(selectedRotationY + 180);
    }

    /**
     * The position button also sits in the popup row. It closes the common popup and the floating
     * panel before opening the move popup.
     */
    @CallSuper
    protected void initializeCommonOptionsPopupControls_PositionOptionsButton() {
        imgButtonPanelPositionOptionsButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_layer_position_options_button, null);
        LinearLayout.LayoutParams rotationButtonLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.25F);
        rotationButtonLayoutParams.rightMargin = FbbUtils.convertDpToPixels(context, 5);
        imgButtonPanelPositionOptionsButton.setLayoutParams(rotationButtonLayoutParams);
        LinearLayout ll = (LinearLayout) llLayerCommonOptionPopupControls.getChildAt(1);
        ll.addView(imgButtonPanelPositionOptionsButton);
        imgButtonPanelPositionOptionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideChangeCommonOptionsPopupIfVisible();
                editor.hideFloatingOverlayLayerButtonPanel();
                showChangePositionOptionsPopup();
            }
        });
        initializeButtonPanelControls_PositionOptionItems();
    }

    @CallSuper
    protected void initializeButtonPanelControls_PositionOptionItems() {
        llLayerPositionOptionsDialogView = (LinearLayout) editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_position_options, null);
        // One Handler serves all four arrow buttons; only one repeating move runs at a time.
        moveLongClickHandler = new Handler();
        View.OnTouchListener onTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // The runnable is rebuilt on each press for the pressed arrow, which makes
                        // the direction decided per press.
                        moveLongClickRunnable = null;
                        switch (v.getId()) {
                            case R.id.imgMoveButton_Up:
                                moveLongClickRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        // Each tick reposts itself 10 ms ahead before moving one
                                        // pixel, so a held arrow keeps moving until the callbacks
                                        // are removed. Moves go through doMovePositionTo and stop
                                        // at the same bounds as a drag.
                                        Point dx0 = getPosition();
                                        dx0.y--;
                                        moveLongClickHandler.postDelayed(moveLongClickRunnable, 10);
                                        doMovePositionTo(dx0.x, dx0.y);
                                    }
                                };
                                break;

                            case R.id.imgMoveButton_Down:
                                moveLongClickRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        Point dx0 = getPosition();
                                        dx0.y++;
                                        moveLongClickHandler.postDelayed(moveLongClickRunnable, 10);
                                        doMovePositionTo(dx0.x, dx0.y);
                                    }
                                };
                                break;

                            case R.id.imgMoveButton_Left:
                                moveLongClickRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        Point dx0 = getPosition();
                                        dx0.x--;
                                        moveLongClickHandler.postDelayed(moveLongClickRunnable, 10);
                                        doMovePositionTo(dx0.x, dx0.y);
                                    }
                                };
                                break;

                            case R.id.imgMoveButton_Right:
                                moveLongClickRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        Point dx0 = getPosition();
                                        dx0.x++;
                                        moveLongClickHandler.postDelayed(moveLongClickRunnable, 10);
                                        doMovePositionTo(dx0.x, dx0.y);
                                    }
                                };
                                break;
                        }
                        // The first move runs right away through post, so a short tap still moves
                        // one pixel.
                        isLongClickRunnableOngoing = true;
                        moveLongClickHandler.post(moveLongClickRunnable);
                        break;

                    // Releasing removes the pending repeat. Without this the layer would keep
                    // moving after the finger lifts.
                    case MotionEvent.ACTION_UP:
                        if (isLongClickRunnableOngoing) {
                            log("isLongClickRunnableOngoing is true : removing callbacks " + moveLongClickRunnable);
                            isLongClickRunnableOngoing = false;
                            moveLongClickHandler.removeCallbacks(moveLongClickRunnable);
                            moveLongClickRunnable = null;
                        }
                        break;
                }
                // Every event is consumed, so the arrow buttons never fire a normal click.
                return true;
            }
        };
        llLayerPositionOptionsDialogView.findViewById(R.id.imgMoveButton_Up).setOnTouchListener(onTouchListener);
        llLayerPositionOptionsDialogView.findViewById(R.id.imgMoveButton_Down).setOnTouchListener(onTouchListener);
        llLayerPositionOptionsDialogView.findViewById(R.id.imgMoveButton_Left).setOnTouchListener(onTouchListener);
        llLayerPositionOptionsDialogView.findViewById(R.id.imgMoveButton_Right).setOnTouchListener(onTouchListener);
    }

    /**
     * Anchored above the position button with gravity top. It is then placed again by
     * setEasyDialogGravityAndPosition with 140 dp before showing.
     */
    protected void showChangePositionOptionsPopup() {
        if (positionOptionsPopup == null) {
            positionOptionsPopup = new EasyDialog(editor.parentActivity)
                    .setLayout(llLayerPositionOptionsDialogView)
                    .setBackgroundColor(context.getResources().getColor(R.color.blackWithOpacityDarkest))
                    .setLocationByAttachedView(imgButtonPanelPositionOptionsButton)
                    .setGravity(EasyDialog.GRAVITY_TOP)
                    .setAnimationAlphaShow(200, 0.3f, 1.0f)
                    .setAnimationAlphaDismiss(200, 1.0f, 0.0f)
                    .setTouchOutsideDismiss(true)
                    .setMatchParent(false)
                    .setOnEasyDialogDismissed(new EasyDialog.OnEasyDialogDismissed() {

                        @Override
                        public void onDismissed() {
                            log("showChangePositionOptionsPopup (move) : onDismissed");
                            ((ViewGroup) llLayerPositionOptionsDialogView.getParent()).removeView(llLayerPositionOptionsDialogView);
                            positionOptionsPopup = null;
                            // Dismissing while an arrow is held also stops the repeat, so the
                            // layer cannot keep moving with the popup closed.
                            if (isLongClickRunnableOngoing) {
                                log("isLongClickRunnableOngoing is true : removing callbacks " + moveLongClickRunnable);
                                isLongClickRunnableOngoing = false;
                                moveLongClickHandler.removeCallbacks(moveLongClickRunnable);
                            }
                        }
                    })
                    .setMarginLeftAndRight(24, 24)
                    .setOutsideColor(context.getResources().getColor(R.color.transparent));
            positionOptionsPopup.setOnEasyDialogShow(new EasyDialog.OnEasyDialogShow() {
                @Override
                public void onShow() {
                    onPositionOptionsPopupShown();
                }
            });
            setEasyDialogGravityAndPosition(positionOptionsPopup, FbbUtils.convertDpToPixels(context, 140));
            positionOptionsPopup.show();
        } else {
            log("Ignoring double click on show position (move) options popup ");
        }
    }

    /**
     * Recomputes the bounds when the popup opens, so arrow moves are clamped against the current
     * size.
     */
    @CallSuper
    protected void onPositionOptionsPopupShown() {
        log("onPositionOptionsPopupShown (move) : onShow : ");

        updateMaxPosition();
    }

    @CallSuper
    protected void initializeButtonPanelControls_DeleteButton() {
        // Deletion is left to the callback, which receives this layer.
        imgButtonPanelDeleteButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_layer_delete_button, null);
        llLayerButtonPanelControls.addView(imgButtonPanelDeleteButton);
        imgButtonPanelDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                simpleLayerCallbacks.onDeleteButtonClicked(Layer.this);
            }
        });
    }

    @CallSuper
    protected void initializeButtonPanelControls_DuplicateButton() {
        // Starts hidden, like the duplicate button in the popup.
        llDuplicateLayerButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_layer_duplicate_button, null);
        llDuplicateLayerButton.setVisibility(View.GONE);
        llLayerButtonPanelControls.addView(llDuplicateLayerButton);
        llDuplicateLayerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                simpleLayerCallbacks.onDuplicateButtonClicked(Layer.this);
            }
        });
    }

    @CallSuper
    protected void initializeButtonPanelControls_ShapeOfLayerButton() {
        imgButtonPanelShapeOfLayerButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_layer_shape_of_layer_button, null);
        llLayerButtonPanelControls.addView(imgButtonPanelShapeOfLayerButton);
        imgButtonPanelShapeOfLayerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled while the dialog opens and re-enabled on the next
                // message-loop pass, which blocks a quick second tap from opening a second
                // chooser.
                imgButtonPanelShapeOfLayerButton.setEnabled(false);
                showShapeOfLayerChooserDialog(Layer.this);
                imgButtonPanelShapeOfLayerButton.post(new Runnable() {
                    @Override
                    public void run() {
                        imgButtonPanelShapeOfLayerButton.setEnabled(true);
                    }
                });
            }
        });
    }

    public ShapeOfLayerType getSelectedShapeOfLayerType() {
        return selectedShapeOfLayerType;
    }

    public ShapeOfViewV2 getShapeOfViewInstance() {
        return shapeOfViewInstance;
    }

    /**
     * Uses a shape view that was already built. Any previous shape view is removed from its parent
     * first. A null type moves the element view back into rootView at index 0 and drops the
     * wrapper. Otherwise the new shape view goes to index 0 of rootView, so the handles stay above
     * it, and the element view is moved into it.
     */
    public void setSelectedShapeOfLayer(final ShapeOfLayerType type, final ShapeOfViewV2 newShapeOfViewInstance) {
        selectedShapeOfLayerType = type;
        if (shapeOfViewInstance != null) {
            ((ViewGroup) shapeOfViewInstance.getParent()).removeView(shapeOfViewInstance);
        }
        if (type == null) {
            if (shapeOfViewInstance != null) {
                if(getElementView().getParent() != null) {
                    ((ViewGroup) getElementView().getParent()).removeView(getElementView());
                }
                // Index 0 keeps the element view below the inline handles that were added after
                // it.
                rootView.addView(getElementView(), 0);
                shapeOfViewInstance = null;
            }
            selectedShapeOfLayerType = null;
            return;
        }
        shapeOfViewInstance = newShapeOfViewInstance;
        rootView.addView(shapeOfViewInstance, 0);
        FrameLayout.LayoutParams tempLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        tempLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        // The shape view takes the element's default margin on all sides, the same value
        // updateMaxPosition subtracts.
        tempLayoutParams.leftMargin = getDefaultMarginOfElementViewInPx();
        tempLayoutParams.topMargin = getDefaultMarginOfElementViewInPx();
        tempLayoutParams.rightMargin = getDefaultMarginOfElementViewInPx();
        tempLayoutParams.bottomMargin = getDefaultMarginOfElementViewInPx();
        shapeOfViewInstance.setLayoutParams(tempLayoutParams);

        if(getElementView().getParent() != null) {
            ((ViewGroup) getElementView().getParent()).removeView(getElementView());
        }
        // A view can have only one parent, so the element view was detached from its old parent
        // just above.
        shapeOfViewInstance.addView(getElementView());
    }

    /**
     * Builds the shape from its type, then lets the new shape view read its stored settings. The
     * delayed template and draft restore paths use it.
     */
    public void setSelectedShapeOfLayerWithConfiguration(final ShapeOfLayerType type, final JSONObject configuration) {
        setSelectedShapeOfLayer(type);
        shapeOfViewInstance.parseConfiguration(configuration);
    }

    /**
     * Same re-parenting rules as the overload above, but the shape view is created here from the
     * type with fixed starting settings.
     */
    public void setSelectedShapeOfLayer(final ShapeOfLayerType type) {
        selectedShapeOfLayerType = type;
        if (shapeOfViewInstance != null) {
            ((ViewGroup) shapeOfViewInstance.getParent()).removeView(shapeOfViewInstance);
        }
        if (type == null) {
            if (shapeOfViewInstance != null) {
                if(getElementView().getParent() != null) {
                    ((ViewGroup) getElementView().getParent()).removeView(getElementView());
                }
                rootView.addView(getElementView(), 0);
                shapeOfViewInstance = null;
            }
            selectedShapeOfLayerType = null;
            return;
        }
        if(getElementView().getParent() != null) {
            ((ViewGroup) getElementView().getParent()).removeView(getElementView());
        }
        // Each case builds a shape view with fixed starting values: arc height 40, diagonal angle
        // 20, four polygon sides and five star points.
        switch (type) {
            case ARC:
                ArcViewV2 arcView = new ArcViewV2(context);
                arcView.setArcHeight(40);
                arcView.setCropDirection(2);
                arcView.setArcPosition(1);
                shapeOfViewInstance = arcView;
                break;
            case CIRCLE:
                CircleViewV2 circleView = new CircleViewV2(context);
                // The circle is the only shape that copies the layer's border width and colour.
                circleView.setBorderWidthPx(selectedBorderWidth);
                circleView.setBorderColor(selectedBorderColor);
                shapeOfViewInstance = circleView;
                break;
            case DIAGONAL:
                DiagonalViewV2 diagonalView = new DiagonalViewV2(context);
                diagonalView.setDiagonalAngle(20);
                diagonalView.setDiagonalDirection(1);
                diagonalView.setDiagonalPosition(1);
                shapeOfViewInstance = diagonalView;
                break;
            case POLYGON:
                PolygonViewV2 polygonView = new PolygonViewV2(context);
                polygonView.setNoOfSides(4);
                shapeOfViewInstance = polygonView;
                break;
            case STAR:
                StarViewV2 starView = new StarViewV2(context);
                starView.setNoOfPoints(5);
                shapeOfViewInstance = starView;
                break;
        }
        // Index 0 keeps the shape and the wrapped element below the inline handles.
        rootView.addView(shapeOfViewInstance, 0);
        FrameLayout.LayoutParams tempLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        tempLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        tempLayoutParams.leftMargin = getDefaultMarginOfElementViewInPx();
        tempLayoutParams.topMargin = getDefaultMarginOfElementViewInPx();
        tempLayoutParams.rightMargin = getDefaultMarginOfElementViewInPx();
        tempLayoutParams.bottomMargin = getDefaultMarginOfElementViewInPx();
        shapeOfViewInstance.setLayoutParams(tempLayoutParams);

        shapeOfViewInstance.addView(getElementView());
    }

    /**
     * Opens the shape chooser for this layer. Both listener callbacks only log, so the chooser
     * itself is expected to apply the choice.
     */
    protected static void showShapeOfLayerChooserDialog(final Layer layer) {
        ChooseShapeOfLayerFragment.newInstance(
                layer,
                new ChooseShapeOfLayerFragment.ChooseShapeLayerFragmentListener() {

                    @Override
                    public void onShapeOfLayerSelected() {
                        FbbUtils.log("onShapeOfLayerSelected : " + layer);
                    }

                    @Override
                    public void onShapeOfLayerCancelled() {
                        FbbUtils.log("onShapeOfLayerCancelled : " + layer);
                    }
                }).show(layer.getParentActivity().getSupportFragmentManager(), "fragment_choose_shape_of_layer");
    }

    @CallSuper
    protected void initializeButtonPanelControls_AnimationSettingsButton() {
        imgButtonPanelAnimationSettingsButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_layer_animation_settings_button, null);
        llLayerButtonPanelControls.addView(imgButtonPanelAnimationSettingsButton);
        imgButtonPanelAnimationSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled then re-enabled on the next pass, as with the shape button, to absorb
                // double taps.
                imgButtonPanelAnimationSettingsButton.setEnabled(false);
                simpleLayerCallbacks.onAnimationSettingsButtonClicked(Layer.this);

                imgButtonPanelAnimationSettingsButton.post(new Runnable() {
                    @Override
                    public void run() {
                        imgButtonPanelAnimationSettingsButton.setEnabled(true);
                    }
                });
            }
        });
        // Starts hidden, so subclasses or the editor must make it visible.
        imgButtonPanelAnimationSettingsButton.setVisibility(View.GONE);
    }

    /**
     * Creates a default animation on first access, so callers never get null. toJsonObject reads
     * the field directly and writes an animation only after one exists.
     */
    public LayerAnimation getSelectedAnimation() {
        if (selectedAnimation == null) {
            selectedAnimation = LayerAnimation.createDefault(this);
        }
        return selectedAnimation;
    }

    public void setSelectedAnimation(LayerAnimation newAnimation) {
        selectedAnimation = newAnimation;
    }

    /**
     * Integer values go straight to the String overload.
     */
    protected void setTvDisplayNameAndValueLabelText(TextView tvDisplayNameAndValueLabel, int progress) {
        setTvDisplayNameAndValueLabelText(tvDisplayNameAndValueLabel, String.valueOf(progress));
    }

    /**
     * Cuts the text to at most four characters. For example, 0.333333 becomes "0.33" and 12.5
     * stays "12.5". The opacity row passes a String, so it does not use this overload.
     */
    protected void setTvDisplayNameAndValueLabelText(TextView tvDisplayNameAndValueLabel, float progress) {
        String textToDisplay = String.valueOf(progress);
        if (textToDisplay.length() > 4) {
            textToDisplay = textToDisplay.substring(0, 4);
        }
        setTvDisplayNameAndValueLabelText(tvDisplayNameAndValueLabel, textToDisplay);
    }

    /**
     * Rebuilds the label from the original name kept in the tag plus the value in brackets. For
     * example, a tag "Opacity" and value "0.45" give "Opacity  (0.45) ". A null label is skipped,
     * matching the null checks where the tags are stored.
     */
    protected void setTvDisplayNameAndValueLabelText(TextView tvDisplayNameAndValueLabel, String displayH) {
        if (tvDisplayNameAndValueLabel == null) {
            return;
        }
        String strDisplayName = tvDisplayNameAndValueLabel.getTag() + "";
        Spannable wordDisplayName = new SpannableString(strDisplayName);
        wordDisplayName.setSpan(new AbsoluteSizeSpan(FbbUtils.convertDpToPixels(context, 7)), 0, strDisplayName.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        String strDisplayValue = " (" + displayH + ") ";
        Spannable wordDisplayValue = new SpannableString(strDisplayValue);
        wordDisplayValue.setSpan(new AbsoluteSizeSpan(FbbUtils.convertDpToPixels(context, 6)), 0, strDisplayValue.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        // The label is set from the plain strings; the spans above are not applied.
        tvDisplayNameAndValueLabel.setText(TextUtils.concat(strDisplayName, " ", strDisplayValue));
    }

    /**
     * Shows or hides this layer's panel inside the editor's shared button panel.
     */
    protected void showButtonPanel() {
        llLayerButtonPanel.setVisibility(View.VISIBLE);
    }


    protected void hideButtonPanel() {
        llLayerButtonPanel.setVisibility(View.GONE);
    }

    /**
     * Routes clicks from the editor's floating overlay panel. It returns true when this class
     * handled the click, so an overriding subclass can fall back to its own cases when this
     * returns false.
     */
    @CallSuper
    protected boolean handleFloatingOverlayLayerButtonPanelButtonClick(View v) {
        switch (v.getId()) {
            case R.id.llLayerInlineCenteredButton_showCommonOptions:
                showChangeCommonOptionsPopup();
                return true;

            case R.id.llLayerInlineCenteredButton_showBackgroundOptions:
                showChangeBackgroundOptionsPopup();
                return true;

            default:
                return false;
        }
    }

    public Size getSize() {
        return size;
    }

    /**
     * Only stores the value. updateElementViewSize also applies it to the element view's layout.
     */
    @CallSuper
    protected void setSize(Size size) {
        this.size = size;
    }

    /**
     * Stores the size and writes it into the element view's layout params, which triggers a new
     * layout at that size.
     */
    @CallSuper
    public void updateElementViewSize(Size size) {
        this.size = size;

        elementViewLayoutParams.width = size.getWidth();
        elementViewLayoutParams.height = size.getHeight();

        getElementView().setLayoutParams(elementViewLayoutParams);
    }

    protected abstract View getElementView();

    /**
     * The layer's right and bottom edges, margins included, must be strictly less than the
     * editor's size. For example, x 700, width 300 and margin 0 reach 1000, which fails for an
     * editor 1000 wide.
     */
    protected boolean isCompletelyInsideEditor() {
        Size editorSize = editor.getSize();
        Size layerSize = getSize();
        Point layerPosition = getPosition();
        int x = layerPosition.x + layerSize.getWidth() + (getDefaultMarginOfElementViewInPx() * 2);
        int y = layerPosition.y + layerSize.getHeight() + (getDefaultMarginOfElementViewInPx() * 2);
        return x < editorSize.getWidth() && y < editorSize.getHeight();
    }

    /**
     * Pulls the layer back so its far edges fit inside the editor, then raises negative results to
     * zero. For example, an editor 1000 wide, a layer 400 wide at x 700 and margin 0 give 1100 >
     * 1000, so x becomes 600. Axes that already fit keep their position.
     */
    protected void adjustPositionToFitInsideEditor() {
        Size editorSize = editor.getSize();
        Size layerSize = getSize();
        Point layerPosition = getPosition();
        Point newLayerPosition = new Point();
        int maxX = layerPosition.x + layerSize.getWidth() + (getDefaultMarginOfElementViewInPx() * 2);
        int maxY = layerPosition.y + layerSize.getHeight() + (getDefaultMarginOfElementViewInPx() * 2);
        newLayerPosition.x = layerPosition.x;
        newLayerPosition.y = layerPosition.y;
        log(" \n\n================================ ");
        log("editor size : " + editorSize + ", Layer size : " + layerSize);
        if (maxX > editorSize.getWidth()) {
            newLayerPosition.x = editorSize.getWidth() - layerSize.getWidth() - (getDefaultMarginOfElementViewInPx() * 2);
            if (newLayerPosition.x < 0) {
                newLayerPosition.x = 0;
            }
            log(" new X : " + maxX + " , " + editorSize.getWidth() + " -- " + newLayerPosition.x);
        } else {
            log(" old X : " + maxX);
        }
        if (maxY > editorSize.getHeight()) {
            newLayerPosition.y = editorSize.getHeight() - layerSize.getHeight() - (getDefaultMarginOfElementViewInPx() * 2);
            if (newLayerPosition.y < 0) {
                newLayerPosition.y = 0;
            }
            log(" new Y : " + maxY + " , " + editorSize.getHeight() + " -- " + newLayerPosition.y);
        } else {
            log(" old Y : " + maxY);
        }
        setPosition(newLayerPosition);
    }

    public LayerType getLayerType() {
        return layerType;
    }

    public void setLayerType(LayerType layerType) {
        this.layerType = layerType;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public SimpleLayerCallbacks getSimpleLayerCallbacks() {
        return simpleLayerCallbacks;
    }

    public void setSimpleLayerCallbacks(SimpleLayerCallbacks simpleLayerCallbacks) {
        this.simpleLayerCallbacks = simpleLayerCallbacks;
    }

    /**
     * Equality is by id alone, so two layer objects with the same id count as equal regardless of
     * their state.
     */
    @Override
    public boolean equals(Object obj) {
        return id == ((Layer) obj).getId();
    }

    /**
     * Produces text like "---TEXT (523) ---TextLayer": type, id, then the runtime class name.
     */
    @Override
    public String toString() {
        String str = "---" + layerType + " (" + id + ") ---";
        str += getClass().getSimpleName();
        return "" + str;
    }

    public FrameLayout getRootView() {
        return rootView;
    }

    /**
     * Detaches every child of the root view, including the element view, shape wrapper and
     * handles. The root view itself is not removed from the editor.
     */
    public void destroy() {
        rootView.removeAllViews();
    }

    /**
     * Events a layer reports to its owner. Taps, deletes, duplicates and animation-settings clicks
     * are forwarded from the listeners above.
     */
    public interface SimpleLayerCallbacks {

        void onClick(Layer layer);

        void onDoubleTap(Layer layer);

        void onDeleteButtonClicked(Layer layer);

        void onDuplicateButtonClicked(Layer layer);

        void onAnimationSettingsButtonClicked(Layer layer);
    }

    /**
     * Refreshes the cached size when selecting. Inline handles are built on the first call,
     * selected or not, because the show and hide methods use them. The flag is then stored and the
     * controls updated to match it.
     */
    @CallSuper
    public void setSelected(boolean selected) {
        if (selected) {
            updateSizeReferenceFromElementView();
        }

        // Inline controls are created lazily on first selection.
        if (imgInlineResizeButton == null) {
            initializeInlineControls();
        }

        isSelected = selected;
        updateViewSelectionControls();
    }

    /**
     * Selection attaches the drag listener, frame, handles and panel; deselection removes them. A
     * layer can therefore only be dragged while selected.
     */
    @CallSuper
    protected void updateViewSelectionControls() {
        if (isSelected) {
            setRootViewBackgroundForSelection(true);
            rootView.setOnTouchListener(rootViewOnTouchListener);
            showAllInlineButtons();

            showButtonPanel();

        } else {
            setRootViewBackgroundForSelection(false);
            rootView.setOnTouchListener(null);
            hideAllInlineButtons();

            hideButtonPanel();
        }
    }

    /**
     * A 500 ms fade-in of the whole root view with ease-in-out timing.
     */
    public void showOnAddedAnimation() {
        AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setInterpolator(new AccelerateDecelerateInterpolator());
        fadeIn.setDuration(500);

        rootView.startAnimation(fadeIn);

    }

    /**
     * The subclass must create the element view and its layout params. Several methods here
     * dereference elementViewLayoutParams and getElementView().
     */
    protected abstract void initializeElementView();

    /**
     * Resource id 0 removes the background drawable, so no frame is shown when the layer is not
     * selected.
     */
    public void setRootViewBackgroundForSelection(boolean isSelected) {
        if (isSelected) {
            rootView.setBackgroundResource(R.drawable.bg_selection_layer);
        } else {
            rootView.setBackgroundResource(0);
        }

    }

    /**
     * Must copy the element view's current measurements into size. Drag start, selection and
     * serialisation call it so later maths uses fresh values.
     */
    protected abstract void updateSizeReferenceFromElementView();

    /**
     * Lazily turns the unset marker -1 into 0. A subclass that assigns the field before the first
     * read keeps its own margin.
     */
    protected int getDefaultMarginOfElementViewInPx() {
        if (defaultMarginOfElementViewInPx == -1) {
            defaultMarginOfElementViewInPx = 0;
        }
        return defaultMarginOfElementViewInPx;
    }

    /**
     * Hook for re-applying the visual state; the base class re-applies the background and border.
     */
    @CallSuper
    public void updateElementViewUi() {
        updateBackgroundAndBorder();
    }

    /**
     * Subtracts the margin on both sides of each axis. For example, a layer of 500 x 400 with
     * margin 10 allows an element of 480 x 380.
     */
    public Size calculateMaxSizeForElementView(Size layerSize) {
        return new Size(layerSize.getWidth() - getDefaultMarginOfElementViewInPx() - getDefaultMarginOfElementViewInPx(), layerSize.getHeight() - getDefaultMarginOfElementViewInPx() - getDefaultMarginOfElementViewInPx());
    }

    protected abstract Size getMinElementViewSizeInDp();

    protected abstract Size getMaxElementViewSizeInDp();

    /**
     * Template and draft exports both default to the full JSON; subclasses can override either
     * one.
     */
    protected JSONObject toTemplateJsonObject() throws JSONException {
        return toJsonObject();
    }

    protected JSONObject toDraftJsonObject() throws JSONException {
        return toJsonObject();
    }

    /**
     * Derived from the id, so each layer's draft file name differs as long as ids differ. The
     * extension is changed by FileIconLoader.
     */
    protected String getDraftPayloadFilename() throws JSONException {
        return FileIconLoader.changeFileExtensionToEditorAsset(id + ".png");
    }

    public JSONObject getSelectedPreset() {
        return selectedPreset;
    }

    /**
     * Applies the style keys present in a preset and keeps the preset object. Missing keys leave
     * the current values as they are. It returns false only for a null preset.
     */
    @CallSuper
    protected boolean setCurrentPreset(JSONObject preset) throws JSONException {
        log("setCurrentPreset : " + preset);
        if (preset == null) {
            return false;
        }
        selectedPreset = preset;

        if (preset.has("selectedBackgroundColor")) {
            selectedBackgroundColor = preset.getInt("selectedBackgroundColor");
        }
        if (preset.has("selectedBackgroundPattern")) {
            selectedBackgroundPattern = preset.getString("selectedBackgroundPattern");
        }
        if (preset.has("selectedBorderCornerRadius")) {
            selectedBorderCornerRadius = preset.getInt("selectedBorderCornerRadius");
        }
        if (preset.has("selectedBorderColor")) {
            selectedBorderColor = preset.getInt("selectedBorderColor");
        }
        if (preset.has("selectedBorderWidth")) {
            selectedBorderWidth = preset.getInt("selectedBorderWidth");
        }
        // The background is rebuilt once, after all four background and border fields are set,
        // instead of once per field. Opacity and rotations then go through their setters so the
        // views update.
        updateBackgroundAndBorder();

        if (preset.has("selectedOpacity")) {
            setSelectedOpacity((float) preset.getDouble("selectedOpacity"));
        }
        if (preset.has("selectedRotation")) {
            setSelectedRotation(preset.getInt("selectedRotation"));
        }
        if (preset.has("selectedRotationX")) {
            setSelectedRotationX(preset.getInt("selectedRotationX"));
        }
        if (preset.has("selectedRotationY")) {
            setSelectedRotationY(preset.getInt("selectedRotationY"));
        }
        return true;
    }

    /**
     * Dims the popup: the content background gets a lighter colour, the row being adjusted gets
     * the darker one, and the whole dialog window drops to half alpha. It is skipped when the
     * popup is not open.
     */
    protected void setOptionsPopupToImmersiveMode(EasyDialog easyDialog, View selectedOptionItem) {
        if (easyDialog != null) {
            LinearLayout llContent = easyDialog.getDialog().getWindow().getDecorView().findViewById(R.id.llContent);
            GradientDrawable bgShape = (GradientDrawable) llContent.getBackground();
            if (bgShape != null) {
                // Recolouring the existing shape keeps its rounded corners; the plain colour call
                // below covers content that has no background drawable.
                bgShape.setColor(context.getResources().getColor(R.color.blackWithOpacity));  //the desired color inside.
            } else {
                llContent.setBackgroundColor(context.getResources().getColor(R.color.blackWithOpacity));
            }


            selectedOptionItem.setBackgroundColor(context.getResources().getColor(R.color.blackWithOpacityDarkest));

            easyDialog.getDialog().getWindow().getDecorView().setAlpha(0.5f);
        }
    }

    /**
     * Reverses immersive mode: restores the dark content colour, clears the row highlight and sets
     * the window back to full alpha.
     */
    protected void setOptionsPopupToNormalMode(EasyDialog easyDialog, View selectedOptionItem) {
        if (easyDialog != null) {

            LinearLayout llContent = easyDialog.getDialog().getWindow().getDecorView().findViewById(R.id.llContent);

            GradientDrawable bgShape = (GradientDrawable) llContent.getBackground();
            if (bgShape != null) {
                bgShape.setColor(context.getResources().getColor(R.color.blackWithOpacityDarkest));  //the desired color inside.
            } else {
                llContent.setBackgroundColor(context.getResources().getColor(R.color.blackWithOpacityDarkest));
            }
            selectedOptionItem.setBackgroundColor(context.getResources().getColor(R.color.transparent));

            easyDialog.getDialog().getWindow().getDecorView().setAlpha(1f);
        }
    }

    /**
     * Shrinks the seek bar by 48 dp, then puts 24 dp wide minus and plus buttons on either side of
     * it in the same parent. Plus is added at index + 1 first; minus is then added at the original
     * index, which pushes the bar one slot right. The result is minus, bar, plus.
     */
    protected void addPlusAndMinusButtonsToSeekBar(SeekBar seekBar, View.OnClickListener minusClickListener, View.OnClickListener plusClickListener) {
        ViewGroup parent = (ViewGroup) seekBar.getParent();
        int seekBarIndex = parent.indexOfChild(seekBar);

        ViewGroup.LayoutParams seekBarLayoutParams = seekBar.getLayoutParams();
        seekBarLayoutParams.width -= FbbUtils.convertDpToPixels(context, 48);
        seekBar.setLayoutParams(seekBarLayoutParams);

        View plusButton = LayoutInflater.from(context).inflate(R.layout.partial_popup_seekbar_plus_button, null, false);
        plusButton.setOnClickListener(plusClickListener);
        parent.addView(plusButton, seekBarIndex + 1);
        ViewGroup.LayoutParams plusButtonLayoutParams = plusButton.getLayoutParams();
        plusButtonLayoutParams.width = FbbUtils.convertDpToPixels(context, 24);
        plusButtonLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        plusButton.setLayoutParams(plusButtonLayoutParams);

        View minusButton = LayoutInflater.from(context).inflate(R.layout.partial_popup_seekbar_minus_button, null, false);
        minusButton.setOnClickListener(minusClickListener);
        parent.addView(minusButton, seekBarIndex);
        ViewGroup.LayoutParams minusButtonLayoutParams = minusButton.getLayoutParams();
        minusButtonLayoutParams.width = FbbUtils.convertDpToPixels(context, 24);
        minusButtonLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        minusButton.setLayoutParams(minusButtonLayoutParams);
    }

    /**
     * Draws the root view, handles and frame included, at its current on-screen size. The view
     * must already have been laid out with a non-zero width and height, because
     * Bitmap.createBitmap rejects zero dimensions.
     */
    public Bitmap exportAsBitmap() {
        Bitmap b = Bitmap.createBitmap(rootView.getWidth(), rootView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        rootView.layout(0, 0, rootView.getWidth(), rootView.getHeight());
        rootView.draw(c);
        return b;
    }

    /**
     * Draws only the element view into a bitmap scaled from the root view's size. For example, a
     * 400 x 300 root with scale 2.5 gives a 1000 x 750 bitmap. Any exception, such as a zero size,
     * returns null, so callers must handle null.
     */
    public Bitmap exportAsBitmap(float scalingRequired) {
        try {
            int originalWidth = rootView.getWidth();
            int originalHeight = rootView.getHeight();
            int widthForExportedBitmap = (int) (originalWidth * scalingRequired);
            int heightForExportedBitmap = (int) (originalHeight * scalingRequired);
            Bitmap b = Bitmap.createBitmap(widthForExportedBitmap, heightForExportedBitmap, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            getElementView().layout(0, 0, originalWidth, originalHeight);
            // The canvas is scaled, not the view, so the element is drawn at its normal size and
            // enlarged onto the larger bitmap.
            c.scale(scalingRequired, scalingRequired);
            getElementView().draw(c);
            return b;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Broad category stored with each layer and written to JSON by name. Several concrete classes
     * can share one category.
     */
    public enum LayerType {
        IMAGE,
        TEXT,
        SMILEY,
        MEME
    }

    /**
     * Picks a display name by checking the runtime class against the listed layer classes in this
     * order. The first match wins, so the order matters if one listed class extends another.
     * Unlisted classes get "Layer".
     */
    public String getFriendlyName() {
        String name = "Layer";
        if (this instanceof ClipArtLayer) {
            name = "Clip Art Layer";
        } else if (this instanceof WatermarkLayer) {
            name = "Watermark Layer";
        } else if (this instanceof BackgroundFrameLayer) {
            name = "Background Layer";
        } else if (this instanceof ImageLayer) {
            name = "Image Layer";
        } else if (this instanceof CharacterLayer) {
            name = "Icon Layer";
        } else if (this instanceof PencilSketchLayer) {
            name = "Sketch Layer";
        } else if (this instanceof TextLayer) {
            name = "Text Layer";
        }
        return name;
    }

    /**
     * Empty hook that subclasses can override to show their own tutorials.
     */
    public void showTutorialsIfNecessary() {

    }

    //#############################################################################################//
    //###################################### JSON Export ##########################################//
    //#############################################################################################//
    @CallSuper
    protected JSONObject toJsonObject() throws JSONException {
        // The size is refreshed first so the written size matches the view. The output holds
        // everything the two parse methods read back: id, style fields, size, position, the
        // outside-editor flag, the shape type and settings, and the animation fields.
        updateSizeReferenceFromElementView();
        JSONObject retVal = new JSONObject();
        retVal.put("id", id);
        retVal.put("layerType", layerType);
        retVal.put("selectedBackgroundColor", selectedBackgroundColor);
        retVal.put("selectedBackgroundPattern", selectedBackgroundPattern);
        retVal.put("selectedBorderCornerRadius", selectedBorderCornerRadius);
        retVal.put("selectedBorderColor", selectedBorderColor);
        retVal.put("selectedBorderWidth", selectedBorderWidth);
        retVal.put("selectedOpacity", selectedOpacity);
        retVal.put("selectedRotation", selectedRotation);
        retVal.put("selectedRotationX", selectedRotationX);
        retVal.put("selectedRotationY", selectedRotationY);
        retVal.put("size", getSize().toJsonObject());
        retVal.put("canGoOutsideEditor", canGoOutsideEditor);
        retVal.put("className", getClass().getSimpleName());
        JSONObject positionJsonObject = new JSONObject();
        positionJsonObject.put("x", getPosition().x);
        positionJsonObject.put("y", getPosition().y);
        retVal.put("position", positionJsonObject);

        // The shape is written only when both the type and the view exist, because its settings
        // come from the view.
        if (selectedShapeOfLayerType != null && shapeOfViewInstance != null) {
            retVal.put("selectedShapeOfLayerType", selectedShapeOfLayerType.toString());
            retVal.put("selectedShapeOfLayerConfiguration", shapeOfViewInstance.toJsonObject());
        }
        retVal.put("animationIndex", animationIndex);
        retVal.put("animationTimingMode", animationTimingMode);
        // Written only when an animation object already exists; this method does not create a
        // default one.
        if (selectedAnimation != null) {
            retVal.put("selectedAnimation", selectedAnimation.toJsonObject());
        }
        return retVal;
    }

    /**
     * Only the style fields of a preset, plus the type and a creation timestamp. setCurrentPreset
     * can apply the result to another layer.
     */
    @CallSuper
    protected JSONObject toStyleJsonObject() throws JSONException {
        updateSizeReferenceFromElementView();
        JSONObject retVal = new JSONObject();
        retVal.put("selectedBackgroundColor", selectedBackgroundColor);
        retVal.put("selectedBackgroundPattern", selectedBackgroundPattern);
        retVal.put("selectedBorderCornerRadius", selectedBorderCornerRadius);
        retVal.put("selectedBorderColor", selectedBorderColor);
        retVal.put("selectedBorderWidth", selectedBorderWidth);
        retVal.put("selectedOpacity", selectedOpacity);
        retVal.put("selectedRotation", selectedRotation);
        retVal.put("selectedRotationX", selectedRotationX);
        retVal.put("selectedRotationY", selectedRotationY);
        retVal.put("timestamp", (new Date()).getTime());
        retVal.put("layerType", layerType);

        return retVal;
    }

    /**
     * Restores a layer from template JSON, scaling size and position by the editor template's
     * ratios. It returns false when there is no configuration or the editor has no template. The
     * keys id, size and position are required, and getInt or getJSONObject throw JSONException if
     * they are absent. Unlike the saved-state path, it does not read a background pattern.
     */
    @CallSuper
    protected boolean parseTemplateConfiguration() throws JSONException {
        if (templateConfiguration == null || editor.template == null) {
            return false;
        }

        // Overwrites the random id from the constructor, so restored layers keep their saved ids.
        id = templateConfiguration.getInt("id");

        if (templateConfiguration.has("selectedBackgroundColor")) {
            selectedBackgroundColor = templateConfiguration.getInt("selectedBackgroundColor");
        }
        if (templateConfiguration.has("selectedBorderCornerRadius")) {
            selectedBorderCornerRadius = templateConfiguration.getInt("selectedBorderCornerRadius");
        }
        if (templateConfiguration.has("selectedBorderColor")) {
            selectedBorderColor = templateConfiguration.getInt("selectedBorderColor");
        }
        if (templateConfiguration.has("selectedBorderWidth")) {
            selectedBorderWidth = templateConfiguration.getInt("selectedBorderWidth");
        }
        // The background is rebuilt once after the colour and border fields are set, and before
        // opacity and rotations are applied through their setters.
        updateBackgroundAndBorder();

        if (templateConfiguration.has("selectedOpacity")) {
            setSelectedOpacity((float) templateConfiguration.getDouble("selectedOpacity"));
        }
        if (templateConfiguration.has("selectedRotation")) {
            setSelectedRotation(templateConfiguration.getInt("selectedRotation"));
        }
        if (templateConfiguration.has("selectedRotationX")) {
            setSelectedRotationX(templateConfiguration.getInt("selectedRotationX"));
        }
        if (templateConfiguration.has("selectedRotationY")) {
            setSelectedRotationY(templateConfiguration.getInt("selectedRotationY"));
        }

        if (templateConfiguration.has("canGoOutsideEditor")) {
            canGoOutsideEditor = templateConfiguration.getBoolean("canGoOutsideEditor");
        }

        if (templateConfiguration.has("animationIndex")) {
            animationIndex = templateConfiguration.getInt("animationIndex");
        }
        if (templateConfiguration.has("animationTimingMode")) {
            animationTimingMode = templateConfiguration.getInt("animationTimingMode");
        }

        if (templateConfiguration.has("selectedAnimation")) {
            selectedAnimation = LayerAnimation.from(this, templateConfiguration.getJSONObject("selectedAnimation"));
        }

        // The stored size and position are converted with the template's ratios, so a template
        // built for one editor size fits the current one. The position is then set directly and is
        // not clamped to maxPosition.
        Size size = Size.from(templateConfiguration.getJSONObject("size"));
        size = editor.template.convertSizeUsingRatio(size);
        updateElementViewSize(size);

        JSONObject positionJsonObject = templateConfiguration.getJSONObject("position");
        setPosition(new Point(editor.template.convertWidthUsingRatio(positionJsonObject.getInt("x")), editor.template.convertHeightUsingRatio(positionJsonObject.getInt("y"))));


        // The shape is applied after a delay from Editor, not immediately. The runnable reads
        // templateConfiguration when it runs, and a JSON error there is only printed.
        if (templateConfiguration.has("selectedShapeOfLayerType")) {
            getElementView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        setSelectedShapeOfLayerWithConfiguration(ShapeOfLayerType.from(templateConfiguration.getString("selectedShapeOfLayerType")), templateConfiguration.optJSONObject("selectedShapeOfLayerConfiguration"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, Editor.getCustomDelayWhenMakingShapeOfLayerFromConfiguration(getParentActivity()));

        }
        return true;
    }



    /**
     * Draft restore that mirrors parseTemplateConfiguration but also reads the background pattern.
     * It scales with the static ratios of Editor.DraftTemplateHelper instead of the editor's
     * template. It returns false when no saved configuration exists, and id, size and position are
     * required here too.
     */
    @CallSuper
    protected boolean parseSavedInstanceStateConfiguration() throws JSONException {
        log("parseSavedInstanceStateConfiguration : " + savedInstanceStateConfiguration);
        if (savedInstanceStateConfiguration == null) {
            return false;
        }
        id = savedInstanceStateConfiguration.getInt("id");

        if (savedInstanceStateConfiguration.has("selectedBackgroundColor")) {
            selectedBackgroundColor = savedInstanceStateConfiguration.getInt("selectedBackgroundColor");
        }
        if (savedInstanceStateConfiguration.has("selectedBackgroundPattern")) {
            selectedBackgroundPattern = savedInstanceStateConfiguration.getString("selectedBackgroundPattern");
        }
        if (savedInstanceStateConfiguration.has("selectedBorderCornerRadius")) {
            selectedBorderCornerRadius = savedInstanceStateConfiguration.getInt("selectedBorderCornerRadius");
        }
        if (savedInstanceStateConfiguration.has("selectedBorderColor")) {
            selectedBorderColor = savedInstanceStateConfiguration.getInt("selectedBorderColor");
        }
        if (savedInstanceStateConfiguration.has("selectedBorderWidth")) {
            selectedBorderWidth = savedInstanceStateConfiguration.getInt("selectedBorderWidth");
        }
        // Background and border are rebuilt once after their five fields, including the pattern,
        // have been restored.
        updateBackgroundAndBorder();

        if (savedInstanceStateConfiguration.has("selectedOpacity")) {
            setSelectedOpacity((float) savedInstanceStateConfiguration.getDouble("selectedOpacity"));
        }
        if (savedInstanceStateConfiguration.has("selectedRotation")) {
            setSelectedRotation(savedInstanceStateConfiguration.getInt("selectedRotation"));
        }
        if (savedInstanceStateConfiguration.has("selectedRotationX")) {
            setSelectedRotationX(savedInstanceStateConfiguration.getInt("selectedRotationX"));
        }
        if (savedInstanceStateConfiguration.has("selectedRotationY")) {
            setSelectedRotationY(savedInstanceStateConfiguration.getInt("selectedRotationY"));
        }

        if (savedInstanceStateConfiguration.has("canGoOutsideEditor")) {
            canGoOutsideEditor = savedInstanceStateConfiguration.getBoolean("canGoOutsideEditor");
        }

        if (savedInstanceStateConfiguration.has("animationIndex")) {
            animationIndex = savedInstanceStateConfiguration.getInt("animationIndex");
        }
        if (savedInstanceStateConfiguration.has("animationTimingMode")) {
            animationTimingMode = savedInstanceStateConfiguration.getInt("animationTimingMode");
        }

        if (savedInstanceStateConfiguration.has("selectedAnimation")) {
            selectedAnimation = LayerAnimation.from(this, savedInstanceStateConfiguration.getJSONObject("selectedAnimation"));
        }

        // The ratio conversion adjusts the saved size and position to the current editor size
        // before they are applied.
        Size size = Size.from(savedInstanceStateConfiguration.getJSONObject("size"));
        size = Editor.DraftTemplateHelper.convertSizeUsingRatio(size);
        updateElementViewSize(size);

        JSONObject positionJsonObject = savedInstanceStateConfiguration.getJSONObject("position");
        setPosition(new Point(Editor.DraftTemplateHelper.convertWidthUsingRatio(positionJsonObject.getInt("x")), Editor.DraftTemplateHelper.convertHeightUsingRatio(positionJsonObject.getInt("y"))));


        // As in the template path, the shape is rebuilt after the editor's custom delay, reading
        // the saved configuration when the runnable fires.
        if (savedInstanceStateConfiguration.has("selectedShapeOfLayerType")) {
            getElementView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        setSelectedShapeOfLayerWithConfiguration(ShapeOfLayerType.from(savedInstanceStateConfiguration.getString("selectedShapeOfLayerType")), savedInstanceStateConfiguration.optJSONObject("selectedShapeOfLayerConfiguration"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, Editor.getCustomDelayWhenMakingShapeOfLayerFromConfiguration(getParentActivity()));

        }
        return true;
    }

    //***********************************************************************************************//
    //******************************************** Logging ******************************************//
    //***********************************************************************************************//
    @Override
    public void log(String message) {
        // Tags log output with the runtime subclass name, so messages from different layer types
        // can be told apart.
        FbbUtils.log(getClass().getSimpleName(), message);
    }

    @Override
    public void logError(String message) {
        FbbUtils.logError(getClass().getSimpleName(), message);
    }

    @Override
    public void logWarning(String message) {
        FbbUtils.logWarning(getClass().getSimpleName(), message);
    }
}
