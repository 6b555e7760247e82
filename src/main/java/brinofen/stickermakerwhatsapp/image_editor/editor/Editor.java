/*
 * Editor builds and runs a layered sticker canvas inside a zoomable root view. The constructor
 * stores its views and inputs, then initialize sizes the root, builds the bottom button panel and
 * the floating per-layer panel, and adds the default watermark. It then fills the canvas from
 * saved state, from a template, or from the size and layout types, in that order of priority. The
 * layers list and the children of layerContainer are kept in the same order, with the default
 * watermark last, and selection, duplication, export and JSON writing all work on that pair.
 * Rendering uses a view animation as a timer: its start launches a frame-capture loop, and its end
 * (or the last frame worker) hands a snapshot of the captured frames to a GIF or MP4 encoder
 * thread.
 */
package brinofen.stickermakerwhatsapp.image_editor.editor;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.michael.easydialog.EasyDialog;
import com.waynejo.androidndkgif.GifEncoder;

import brinofen.stickermakerwhatsapp.R;
import brinofen.stickermakerwhatsapp.boilerplate.base.FbbAppCompatActivity;
import brinofen.stickermakerwhatsapp.boilerplate.base.FbbApplication;
import brinofen.stickermakerwhatsapp.boilerplate.media.FileIconLoader;
import brinofen.stickermakerwhatsapp.boilerplate.utils.ExceptionManager;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbFileSystem;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;
import brinofen.stickermakerwhatsapp.boilerplate.utils.Size;
import brinofen.stickermakerwhatsapp.boilerplate.utils.UserRegistrationManager;
import brinofen.stickermakerwhatsapp.boilerplate.widgets.recyclerview.FbbRecyclerView;
import brinofen.stickermakerwhatsapp.boilerplate.widgets.zoomablelayout.ZoomLayout;
import brinofen.stickermakerwhatsapp.image_editor.activities.EditorActivity;
import brinofen.stickermakerwhatsapp.image_editor.adapters.AnimationOrderRecyclerAdapter;
import brinofen.stickermakerwhatsapp.image_editor.fragments.SelectOwnDraftsAndTemplatesFragment;
import brinofen.stickermakerwhatsapp.image_editor.layer_animations.BitmapForGif;
import brinofen.stickermakerwhatsapp.image_editor.layer_animations.CustomEditorAnimationPreset;
import brinofen.stickermakerwhatsapp.image_editor.layer_animations.EditorAnimationPreset;
import brinofen.stickermakerwhatsapp.image_editor.models.ExportedEditorImage;
import brinofen.stickermakerwhatsapp.image_editor.models.Template;
import brinofen.stickermakerwhatsapp.image_editor.utils.AESHelper;
import brinofen.stickermakerwhatsapp.image_editor.utils.Mp4Maker;
import brinofen.stickermakerwhatsapp.image_editor.widgets.colorpicker.AmbilWarnaDialogV2;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import yuku.ambilwarna.AmbilWarnaDialog;

/**
 * One Editor drives one canvas. It keeps references to the hosting activity, its views and the
 * callbacks listener, and publishes itself through the static sharedInstance as soon as it is
 * constructed.
 */
public class Editor {
    /**
     * Pixel margin used when choosing the root view's gravity. The root is centered only when its
     * height is more than this much below the maximum height. For example, with a max height of
     * 1500 a 1100-pixel root is centered (1100 < 1150), while a 1200-pixel root is pinned to the
     * top.
     */
    private static final int DIFFERENCE_TO_GRAVITY_CALCULATION = 350;
    /**
     * Points at the most recently constructed Editor. setWorkInProgress(true) sets it back to
     * null.
     */
    private static Editor sharedInstance;
    public static final String BASE_IMAGE_FILE_PATH = "BASE_IMAGE_FILE_PATH";
    /**
     * These keys name shared-preference entries. The static isX/setX and scaling helpers further
     * down read and write them, and each getter supplies its own default when an entry is absent.
     */
    public static final String IS_EXPORT_AS_GIF_ENABLED = "IS_EXPORT_AS_GIF_ENABLED";
    public static final String IS_EXPORT_AS_MP4_ENABLED = "IS_EXPORT_AS_MP4_ENABLED";
    public static final String IS_ANIMATION_REPEAT_COUNT_ENABLED = "IS_ANIMATION_REPEAT_COUNT_ENABLED";
    public static final String LAYER_CONTAINER_PADDING_PERCENTAGE_TO_USE = "LAYER_CONTAINER_PADDING_PERCENTAGE_TO_USE";
    public static final String EDITOR_CANVAS_SCALING_TO_USE = "EDITOR_CANVAS_SCALING_TO_USE";
    public static final String EDITOR_CANVAS_SCALING_TO_USE_FOR_GIF_CANVAS = "EDITOR_CANVAS_SCALING_TO_USE_FOR_GIF_CANVAS";
    public static final String IS_MEME_IMAGES_DISABLED_STR = "IS_MEME_IMAGES_DISABLED_STR";

    /**
     * Equal to Color.TRANSPARENT. initialize applies it to the container after any restore, and
     * updateBackgroundTypeHint then chooses the transparent-mode background for the root.
     */
    protected final static int DEFAULT_BACKGROUND_COLOR = Color.TRANSPARENT;
    /**
     * Taken from rootView in initializeRootView and changed in place for width, height and
     * gravity. initialize reads its width afterwards to compute the container padding, so the size
     * chosen during root setup drives the padding.
     */
    protected FrameLayout.LayoutParams rootViewLayoutParams;
    /**
     * Horizontal row of add, export and watermark buttons. setSelectedLayer makes it INVISIBLE so
     * it keeps its space, and clearSelectedLayer shows it again.
     */
    protected LinearLayout llButtonPanelControls;
    protected View llButtonPanelExportAsTemplateButton;
    protected View llButtonPanelExportButton;
    /**
     * Kept as a field so hideDefaultWatermarkLayerIfNecessary can hide it. initialize builds the
     * button panel before adding the watermark so that this view already exists when the hide
     * check runs.
     */
    protected View llButtonPanelRemoveDefaultWatermarkButton;
    /**
     * Keys for template extras. They are declared here for use by callers and are not read inside
     * this class.
     */
    public static final String TEMPLATE_FILENAME = "TEMPLATE_FILENAME";
    public static final String TEMPLATE_IS_INSTANT = "TEMPLATE_IS_INSTANT";
    public static final String TEMPLATE_CATEGORY_ID = "TEMPLATE_CATEGORY_ID";

    /**
     * Preference keys used only by the frame-capture and GIF helpers. Within this class
     * LAST_GIF_FRAME_DELAY is only written; the last-frame delay used for encoding comes from
     * selectedEditorAnimationLastFrameDelay.
     */
    private static class Constants {
        static final String THREAD_INDEX_LIMIT_FOR_CACHING_BITMAP_IN_MEMORY = "THREAD_INDEX_LIMIT_FOR_CACHING_BITMAP_IN_MEMORY";
        static final String NORMAL_GIF_FRAME_DELAY = "NORMAL_GIF_FRAME_DELAY";
        static final String LAST_GIF_FRAME_DELAY = "LAST_GIF_FRAME_DELAY";
    }

    /**
     * Every layer constructor here receives parentActivity cast to Layer.SimpleLayerCallbacks, so
     * the hosting activity must implement that interface or the cast throws ClassCastException.
     * context is the application context and is used for preferences, resources and inflation.
     */
    FbbAppCompatActivity parentActivity;
    Context context;

    /**
     * At most one of these seeds the layers. initialize prefers savedInstanceStateConfiguration
     * and uses template only when no saved configuration was given.
     */
    Template template;
    JSONObject savedInstanceStateConfiguration;

    /**
     * Receives button clicks and export results. The GIF done and failed callbacks and the MP4
     * done callback are invoked from worker threads, not from the UI thread.
     */
    EditorCallbacks parentListener;
    ZoomLayout rootView;
    FrameLayout buttonPanel;
    FrameLayout floatingOverlayLayerButtonPanel;
    /**
     * The first child of rootView. Its child views are the layer root views, in the same order as
     * the layers list, and it is the view drawn into bitmaps on every export.
     */
    FrameLayout layerContainer;
    /**
     * size is the current canvas size and maxSize is the area available to the editor. The
     * constructor sets both to maximumSize, and updateRootViewSize changes only size.
     */
    Size size;
    Size maxSize;
    int parentStickerPackId;
    long stickerItemIdToEdit;
    EditorSizeType editorSizeType;

    EditorLayoutType editorLayoutType;
    ArrayList<Layer> layers;
    Layer selectedLayer;

    /**
     * Adds the watermark with layers.add rather than addLayer: the list is empty at this point,
     * and addLayer would insert at size() - 1, which is -1. Because the watermark goes in first,
     * every later addLayer inserts before it, so it stays the last and topmost child.
     */
    protected void addDefaultWatermarkLayer() {
        defaultWatermarkLayer = new DefaultWatermarkLayer(this, (Layer.SimpleLayerCallbacks) parentActivity);
        layers.add(defaultWatermarkLayer);
        layerContainer.addView(defaultWatermarkLayer.getRootView());

        Size containerSize = getSize();
        Size defaultWatermarkSize = defaultWatermarkLayer.DEFAULT_SIZE;
        defaultWatermarkLayer.setSize(defaultWatermarkLayer.DEFAULT_SIZE);

        log(" addDefaultWatermarkLayer Size : " + containerSize.getWidth() + " - " + defaultWatermarkSize.getWidth()  + " ,,, " + containerSize.getHeight() + " - " + defaultWatermarkSize.getHeight());

        // Places the watermark near the bottom-right corner with fixed pixel insets. For example,
        // a 1080x1080 container and a 300x100 watermark give (1080-300-100, 1080-100-240) = (680,
        // 740).
        defaultWatermarkLayer.setPosition(new Point(containerSize.getWidth() - defaultWatermarkSize.getWidth() - 100, containerSize.getHeight() - defaultWatermarkSize.getHeight() - 240));
        hideDefaultWatermarkLayerIfNecessary();
    }

    protected int backgroundColor = DEFAULT_BACKGROUND_COLOR;
    protected String backgroundPattern = null;

    /**
     * Passed as the quality argument when frames are compressed, and embedded in exported GIF and
     * MP4 file names.
     */
    int compressionQuality = 100;
    /**
     * The order of calls matters. The root must be sized first because the padding reads
     * rootViewLayoutParams.width. The button panel must exist before addDefaultWatermarkLayer,
     * which may hide the remove-watermark button. The watermark must be in the list before any
     * addLayer call.
     */
    private void initialize() {
        layers = new ArrayList<>();

        initializeRootView();
        initializeButtonPanel();
        initializeFloatingOverlayLayerButtonPanel();

        // Assumes the layout gives rootView a FrameLayout as its first child. The cast fails
        // otherwise.
        layerContainer = (FrameLayout) rootView.getChildAt(0);
        // Turning clipping off lets layer views draw past the container's bounds and padding while
        // they are moved or scaled.
        layerContainer.setClipChildren(false);
        layerContainer.setClipToPadding(false);
        layerContainer.setBackgroundColor(DEFAULT_BACKGROUND_COLOR);

        // Padding is a fraction of the root width, with 0.05 as the default preference. For
        // example, a 1080-pixel-wide root gets (int)(1080 * 0.05) = 54 pixels of padding on all
        // four sides.
        int paddingInPx = (int) (rootViewLayoutParams.width * (float) getLayerContainerPaddingPercentageToUse(getParentActivity()));
        log("paddingInPx : " + paddingInPx + " | total : "+ rootViewLayoutParams.width + " | " + (float) getLayerContainerPaddingPercentageToUse(getParentActivity()));
        layerContainer.setPadding(paddingInPx, paddingInPx, paddingInPx, paddingInPx);

        addDefaultWatermarkLayer();

        // Saved state takes priority over a template. With neither, the canvas is built from the
        // base bitmap (custom size) and the collage layout type.
        if (savedInstanceStateConfiguration != null) {
            try {
                initializeFromSavedInstanceStateConfiguration();
            } catch (Exception e) {
                // A restore that fails partway may already have set the static ratios through
                // doInit. Resetting them here stops the scaling from leaking into later layer
                // creation.
                DraftTemplateHelper.widthRatio = DraftTemplateHelper.heightRatio = 1.;
                log("Error initialing editor from savedInstanceStateConfiguration " + e);
                e.printStackTrace();
            }
        } else if (template != null) {
            try {
                initializeFromTemplate();
            } catch (Exception e) {
                log("Error initialing editor from template " + e);
                e.printStackTrace();
            }
        } else {
            addBaseBitmapAsLayerIfRequired();
            addLayoutTypeLayersIfRequired();
        }
        // Runs after every restore path, so the container always starts with the default
        // transparent background. Neither restore path in this class sets backgroundColor.
        updateBackgroundColor(DEFAULT_BACKGROUND_COLOR);
        updateBackgroundTypeHint();
        // Resetting here lets the reset-default tutorial toast show once for each initialized
        // editor.
        isResetDefaultValueOfLayerOptionTutorialShown = false;
    }

    /**
     * The template is bound to this editor first, the root is then sized from the template's
     * editor size, and only after that are the layers built, so layer geometry is computed against
     * the final canvas.
     */
    protected void initializeFromTemplate() throws JSONException {
        template.setUpWithEditor(this);
        log("initializeFromTemplate : " + template.getConfiguration());
        updateRootViewSize(template.getEditorSize());

        try {
            updateBackgroundTypeHint();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // getLayerAt may return null for an entry. Such entries are skipped instead of being
        // added.
        for (int i = 0; i < template.getNumberOfLayers(); i++) {
            Layer newLayerFromTemplate = template.getLayerAt(i, (Layer.SimpleLayerCallbacks) parentActivity);
            if (newLayerFromTemplate != null) {
                addLayer(newLayerFromTemplate);
            }
        }

        // Presets other than custom reassign the animation order of every layer. A
        // CustomEditorAnimationPreset keeps the order stored with the layers.
        if (template.hasEditorAnimationPreset()) {
            selectedEditorAnimationPreset = EditorAnimationPreset.from(this, template.gasEditorAnimationPreset());
            if (!(selectedEditorAnimationPreset instanceof CustomEditorAnimationPreset)) {
                selectedEditorAnimationPreset.setAnimationOrderToAllLayers();
            }
        }
        if (template.hasAnimationLastFrameDelay()) {
            setSelectedEditorAnimationLastFrameDelay(template.getAnimationLastFrameDelay());
        }
        if (template.hasAnimationRepeatCount()) {
            setSelectedEditorAnimationRepeatCount(template.getAnimationRepeatCount());
        }
    }

    /**
     * Collage layout types add their placeholder image layers here. A null type adds nothing.
     */
    protected void addLayoutTypeLayersIfRequired() {
        if (editorLayoutType != null) {
            editorLayoutType.addLayoutTypeLayers(this);
        }
    }

    /**
     * Only the CUSTOM size type carries a base image. The path and bitmap live on the enum
     * constant itself, so they are shared state that the caller must set before constructing the
     * editor.
     */
    protected void addBaseBitmapAsLayerIfRequired() {
        if (editorSizeType == EditorSizeType.CUSTOM) {
            log("addBaseBitmapAsLayerIfRequired : " + editorSizeType.baseImageFilePath);
            ImageLayer imageLayer = new ImageLayer(this, editorSizeType.baseImageFilePath, editorSizeType.baseBitmap, (Layer.SimpleLayerCallbacks) parentActivity);
            addLayer(imageLayer);
            log("Setting size of base Layer : " + getSize());
            // The base image layer is stretched to the full editor size chosen in
            // initializeRootView, so it fills the canvas.
            imageLayer.updateElementViewSize(getSize());
        }
    }

    /**
     * Subclasses overriding this must call super, because it captures rootViewLayoutParams and
     * installs the tap-to-deselect listener.
     */
    @CallSuper
    protected void initializeRootView() {
        rootView.setClipChildren(true);
        rootView.setClipToPadding(true);
        rootViewLayoutParams = (FrameLayout.LayoutParams)rootView.getLayoutParams();

        // A layout preset, when given, decides the size on its own, and the size-type branches
        // below are skipped.
        if (editorLayoutPreset != null) {
            editorLayoutPreset.initEditor(this);
        } else if (editorSizeType == EditorSizeType.LANDSCAPE) {
            // Goes through setSelectedAspectRatio, which produces a square based on the shorter
            // side of the maximum size.
            setSelectedAspectRatio("4:3");
        } else if (editorSizeType == EditorSizeType.CUSTOM) {
            // The base bitmap is scaled to fit the root's current width and height. The same
            // gravity rule as updateRootViewSize is applied inline, but onRootViewSizeChanged is
            // not called here; the watermark does not exist yet at this stage.
            Size scaledBaseBitmapSize = FileIconLoader.getScaledSizeForBitmap(editorSizeType.baseBitmap, new Size(rootView.getWidth(), rootView.getHeight()));
            size = scaledBaseBitmapSize;
            if (scaledBaseBitmapSize.getHeight() < getMaxSize().getHeight() - DIFFERENCE_TO_GRAVITY_CALCULATION) {
                rootViewLayoutParams.gravity = Gravity.CENTER;
            } else {
                rootViewLayoutParams.gravity = Gravity.TOP| Gravity.CENTER_HORIZONTAL;
            }
            rootViewLayoutParams.width = scaledBaseBitmapSize.width;
            rootViewLayoutParams.height = scaledBaseBitmapSize.height;
            rootView.setLayoutParams(rootViewLayoutParams);

        } else if (editorSizeType == EditorSizeType.PORTRAIT) {
            // Portrait keeps whatever size the root view already has. Before layout that size can
            // be 0x0.
            updateRootViewSize(new Size(rootView.getWidth(), rootView.getHeight()));
        }

        // A finger lifted on an area without a layer clears the selection, which restores the
        // button panel and hides the floating panel.
        rootView.setOnMotionEventUpListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearSelectedLayer();
            }
        });
    }

    /**
     * Subclasses overriding this must call super. The order of the calls below is the
     * left-to-right order of the buttons in the panel.
     */
    @CallSuper
    protected void initializeButtonPanel() {
        llButtonPanelControls = new LinearLayout(parentActivity);
        llButtonPanelControls.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        initializeButtonPanelControls_AddLayerButtons();
        initializeButtonPanelControls_CommonOptionsButton();
        initializeButtonPanelControls_ExportButton();
        initializeButtonPanelControls_ExportAsTemplateButton();
        initializeButtonPanelControls_RemoveDefaultWatermarkButton();

        buttonPanel.addView(llButtonPanelControls);
        llButtonPanelControls.setVisibility(View.VISIBLE);
    }

    protected void initializeFloatingOverlayLayerButtonPanel() {
        floatingOverlayLayerButtonPanel.findViewById(R.id.imgCloseFloatingOverlayLayerButtonPanel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideFloatingOverlayLayerButtonPanel();
            }
        });
        // The view is disabled and shrunk first, and the real handling is posted so that the
        // pressed state can draw before the work runs. The view is restored afterwards. Disabling
        // it also drops repeat taps while a click is pending.
        final View.OnClickListener floatingButtonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                v.setClickable(false);
                v.setScaleX(0.9f);
                v.setScaleY(0.9f);

                v.post(new Runnable() {
                    @Override
                    public void run() {
                        handleFloatingOverlayLayerButtonPanelButtonClick(v);
                        v.setClickable(true);
                        v.setScaleX(1f);
                        v.setScaleY(1f);
                    }
                });

            }
        };

        // Only children carrying a tag get the listener. The tag is also what
        // updateFloatingOverlayButtonPanelBasedOnSelectedLayer matches against the selected
        // layer's class.
        LinearLayout llFloatingOverlayOptionsRow = (LinearLayout)floatingOverlayLayerButtonPanel.getChildAt(0);
        for (int i = 0; i < llFloatingOverlayOptionsRow.getChildCount(); i ++) {
            if (llFloatingOverlayOptionsRow.getChildAt(i).getTag() != null) {
                llFloatingOverlayOptionsRow.getChildAt(i).setOnClickListener(floatingButtonClickListener);
            }
        }

        // Dragging the header moves the floating panel by adding the finger's raw-screen delta to
        // the margins recorded on ACTION_DOWN.
        floatingOverlayLayerButtonPanel.findViewById(R.id.tvFloatingOverlayLayerButtonPanelHeader).setOnTouchListener(new View.OnTouchListener() {
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;
            FrameLayout.LayoutParams floatingPanelLayoutParams;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        floatingPanelLayoutParams = (FrameLayout.LayoutParams) floatingOverlayLayerButtonPanel.getLayoutParams();

                        initialX = floatingPanelLayoutParams.leftMargin;
                        initialY = floatingPanelLayoutParams.topMargin;

                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        return true;

                    case MotionEvent.ACTION_UP:
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        // For example, margins (100, 200) at the down event with the touch at
                        // (500, 800), followed by a move to (540, 760), give margins (140, 160).
                        floatingPanelLayoutParams.leftMargin = initialX + (int) (event.getRawX() - initialTouchX);
                        floatingPanelLayoutParams.topMargin = initialY + (int) (event.getRawY() - initialTouchY);
                        floatingOverlayLayerButtonPanel.setLayoutParams(floatingPanelLayoutParams);
                        return true;
                }
                // Other actions, such as cancel, are not consumed.
                return false;
            }
        });
    }

    /**
     * Panel buttons act on the selected layer. With nothing selected the click is ignored.
     */
    public void handleFloatingOverlayLayerButtonPanelButtonClick(View v) {
        if (selectedLayer != null) {
            selectedLayer.handleFloatingOverlayLayerButtonPanelButtonClick(v);
        }
    }

    @SuppressLint("WrongConstant")
    public void hideFloatingOverlayLayerButtonPanel() {
        floatingOverlayLayerButtonPanel.setVisibility(View.GONE);
    }

    @SuppressLint("WrongConstant")
    public void updateFloatingOverlayButtonPanelBasedOnSelectedLayer() {
        if (selectedLayer != null) {
            LinearLayout llFloatingOverlayOptionsRow = (LinearLayout)floatingOverlayLayerButtonPanel.getChildAt(0);
            boolean visibleItemFound = false;
            for (int i = 0; i < llFloatingOverlayOptionsRow.getChildCount(); i ++) {
                Object tagObj = llFloatingOverlayOptionsRow.getChildAt(i).getTag();
                if (tagObj != null) {
                    if (tagObj.toString().indexOf(selectedLayer.getClass().getSimpleName()) == -1) {
                        llFloatingOverlayOptionsRow.getChildAt(i).setVisibility(View.GONE);
                    } else {
                        llFloatingOverlayOptionsRow.getChildAt(i).setVisibility(View.VISIBLE);
                        visibleItemFound = true;
                    }
                }
            }

            if (visibleItemFound) {
                updateFloatingOverlayButtonPanelBasedOnSelectedLayerPosition();
            } else {
                floatingOverlayLayerButtonPanel.setVisibility(View.GONE);
            }
        }
    }

    public View getFloatingOverlayLayerButtonPanel() {
        return floatingOverlayLayerButtonPanel;
    }

    /**
     * Places the panel below the layer if it fits, above it if not, and otherwise at the top edge.
     * Any failure, including having no selected layer, is caught and leaves the panel where it
     * was.
     */
    public void updateFloatingOverlayButtonPanelBasedOnSelectedLayerPosition() {
        try {
            Rect selectedLayerVisibleRect = new Rect();
            // The vertical position uses the layer's on-screen rectangle, while the horizontal
            // position and free-space-right use the layer's own position and size.
            selectedLayer.getElementView().getGlobalVisibleRect(selectedLayerVisibleRect);
            int topMarginFromParent = selectedLayerVisibleRect.top;
            int freeSpaceRight = FbbApplication.getDeviceScreenInfo().widthPixels - (selectedLayer.getPosition().x + selectedLayer.getSize().width);
            int freeSpaceBottom = FbbApplication.getDeviceScreenInfo().heightPixels - (selectedLayer.getSize().height + topMarginFromParent);

            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) floatingOverlayLayerButtonPanel.getLayoutParams();
            layoutParams.gravity = Gravity.LEFT|Gravity.TOP;
            // The panel height is a dp estimate, slightly larger when a TextLayer is selected. It
            // is converted to pixels before comparing.
            int estimatedPanelHeight = 300;
            if (selectedLayer instanceof TextLayer) {
                estimatedPanelHeight = 310;
            }
            // Example: on a 2000-pixel-high screen, a layer with top 400 and height 500 leaves
            // 1100 pixels below it. At 3 pixels per dp, 300dp is 900 pixels, so the panel goes
            // directly under the layer.
            if (freeSpaceBottom > FbbUtils.convertDpToPixels(getContext(), estimatedPanelHeight)) {
                layoutParams.topMargin = topMarginFromParent + selectedLayer.getSize().height;
                layoutParams.leftMargin = selectedLayer.getPosition().x;

            } else if (topMarginFromParent > FbbUtils.convertDpToPixels(getContext(), estimatedPanelHeight)) {
                // The panel is placed above the layer with a 5-pixel gap, aligned to the layer's x
                // position.
                layoutParams.topMargin = topMarginFromParent - FbbUtils.convertDpToPixels(getContext(), estimatedPanelHeight) - 5;
                layoutParams.leftMargin = selectedLayer.getPosition().x;
            } else {
                // Neither side fits. The panel is pinned 5 pixels from the top and placed at the
                // right edge (a 120dp estimated width plus 20 pixels) when the layer leaves that
                // much room on its right, or at the left edge otherwise.
                layoutParams.topMargin = 5;
                int estimatedPanelWidth = (int) FbbUtils.convertDpToPixels(getContext(), 120);
                if (freeSpaceRight > estimatedPanelWidth) {
                    layoutParams.leftMargin = FbbApplication.getDeviceScreenInfo().widthPixels - estimatedPanelWidth - 20;
                } else {
                    layoutParams.leftMargin = 0;
                }
            }
            floatingOverlayLayerButtonPanel.setLayoutParams(layoutParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void initializeButtonPanelControls_AddLayerButtons() {
        initializeButtonPanelControls_AddLayerButton_Text();
        initializeButtonPanelControls_AddLayerButton_Image();
        initializeButtonPanelControls_AddLayerButton_Emoticon();
        initializeButtonPanelControls_AddLayerButton_ClipArt();
    }

    @CallSuper
    protected void initializeButtonPanelControls_AddLayerButton_Text() {
        // Each add-layer button is inflated without a parent, so the layout parameters of its root
        // are not applied and the LinearLayout's defaults are used. Clicks are forwarded to the
        // listener.
        View txtBtnLayout = LayoutInflater.from(context).inflate(R.layout.partial_ll_editor_add_layer_button_text, null);
        llButtonPanelControls.addView(txtBtnLayout);
        txtBtnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parentListener.onAddLayerButtonClicked_Text();
            }
        });
    }

    @CallSuper
    protected void initializeButtonPanelControls_AddLayerButton_Image() {
        View imgBtnLayout = LayoutInflater.from(context).inflate(R.layout.partial_ll_editor_add_layer_button_image, null);
        llButtonPanelControls.addView(imgBtnLayout);
        imgBtnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parentListener.onAddLayerButtonClicked_Image();
            }
        });
    }

    @CallSuper
    protected void initializeButtonPanelControls_AddLayerButton_Emoticon() {
        View emotBtnLayout = LayoutInflater.from(context).inflate(R.layout.partial_ll_editor_add_layer_button_emoticon, null);
        llButtonPanelControls.addView(emotBtnLayout);
        emotBtnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The emoticon button reports itself through the Character callback.
                parentListener.onAddLayerButtonClicked_Character();
            }
        });
    }

    @CallSuper
    protected void initializeButtonPanelControls_AddLayerButton_ClipArt() {
        View clipArtBtnLayout = LayoutInflater.from(context).inflate(R.layout.partial_ll_editor_add_layer_button_clip_art, null);
        llButtonPanelControls.addView(clipArtBtnLayout);
        clipArtBtnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parentListener.onAddLayerButtonClicked_ClipArt();
            }
        });
    }

    /**
     * Hook for subclasses. The base class adds no common-options button.
     */
    @CallSuper
    protected void initializeButtonPanelControls_CommonOptionsButton() {
    }

    @CallSuper
    protected void initializeButtonPanelControls_RemoveDefaultWatermarkButton() {
        llButtonPanelRemoveDefaultWatermarkButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_editor_remove_default_watermark_option, null);
        llButtonPanelControls.addView(llButtonPanelRemoveDefaultWatermarkButton);
        llButtonPanelRemoveDefaultWatermarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConfirmRemoveDefaultWatermarkDialog();
            }
        });
    }

    /**
     * The confirmation is left to the listener. This class only forwards the click.
     */
    protected void showConfirmRemoveDefaultWatermarkDialog() {
        parentListener.onRemoveDefaultWatermarkClicked();
    }

    @CallSuper
    protected void initializeButtonPanelControls_ExportButton() {
        llButtonPanelExportButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_editor_export_button, null);
        llButtonPanelControls.addView(llButtonPanelExportButton);
        llButtonPanelExportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConfirmExportDialog();
            }
        });
    }

    /**
     * Confirms a save. Accepting shows an interstitial through EditorActivity before asking the
     * listener to export to disk.
     */
    protected void showConfirmExportDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
        builder.setTitle(R.string.editorStringItem_SaveStickerTitle);
        builder.setMessage(R.string.editorStringItem_SaveStickerDescription);

        builder.setPositiveButton(
                R.string.editorStringItem_Save,
                new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        EditorActivity.showAdmobInterstitial();
                        parentListener.onExportToDiskButtonClicked();
                    }
                }
        );
        builder.setNegativeButton(
                R.string.editorStringItem_Cancel,
                new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        builder.show();
    }

    /**
     * A custom save dialog that offers normal and HD image sizes, GIF and MP4 (each shown only
     * when its preference allows), template and contact rows. Every row dismisses the dialog
     * before acting.
     */
    @SuppressLint("WrongConstant")
    protected void showConfirmExportDialog_Unused() {
        final Dialog dialog = new Dialog(getParentActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_ll_confirm_save_editor);

        Window dialogWindow = dialog.getWindow();
        if (dialogWindow != null) {
            dialogWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }


        View contactUsButton = dialog.findViewById(R.id.tvContactUsIfRequired);
        contactUsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               dialog.dismiss();
                ((EditorActivity)getParentActivity()).showContactUsToResolveIssuesDialog();
            }
        });

        // Captions show the expected pixel sizes: the container size for normal export, and the
        // container size times the required scaling factor for HD.
        View saveAsJpgOrPngImageButton = dialog.findViewById(R.id.llSaveEditor_saveAsJpgOrPngImage);
        ((TextView)saveAsJpgOrPngImageButton.findViewById(R.id.tvSaveEditor_saveAsJpgOrPngImageRightCaption)).setText(getExpectedImageSize().toWidthXHeightString());
        saveAsJpgOrPngImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                parentListener.onExportToDiskButtonClicked();
            }
        });

        View saveAsJpgOrPngImageHDButton = dialog.findViewById(R.id.llSaveEditor_saveAsJpgOrPngImageHD);
        ((TextView)saveAsJpgOrPngImageHDButton.findViewById(R.id.tvSaveEditor_saveAsJpgOrPngImageHDRightCaption)).setText(getExpectedHighDefinitionImageSize().toWidthXHeightString());
        saveAsJpgOrPngImageHDButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                parentListener.onExportToDiskHDButtonClicked();
            }
        });

        View saveAsGifButton = dialog.findViewById(R.id.llSaveEditor_saveAsGifImage);
        // isExportAsGifEnabled returns a Boolean, which is unboxed here. GIF defaults to enabled.
        if (isExportAsGifEnabled(context)) {
            saveAsGifButton.setVisibility(View.VISIBLE);
            saveAsGifButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    parentListener.onExportAsGifImageButtonClicked();
                }
            });
        } else {
            saveAsGifButton.setVisibility(View.GONE);
        }

        View saveAsMp4Button = dialog.findViewById(R.id.llSaveEditor_saveAsMp4Video);
        if (isExportAsMp4Enabled(context)) {
            saveAsMp4Button.setVisibility(View.VISIBLE);
            saveAsMp4Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    parentListener.onExportAsMp4VideoButtonClicked();
                }
            });
        } else {
            saveAsMp4Button.setVisibility(View.GONE);
        }

        View exportAsTemplateButton = dialog.findViewById(R.id.llSaveEditor_saveAsTemplate);
        exportAsTemplateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                parentListener.onExportAsDraftButtonClicked();
            }
        });

        View backButton = dialog.findViewById(R.id.tvBackButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }


    /**
     * Warns about overwriting when a draft folder for the current session already exists. Saving
     * goes through the listener's draft export.
     */
    protected void showConfirmExportAsDraftDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
        builder.setTitle("Save As Draft/Template?");

        String fullText = "You will be able to reuse the current editor as a template from New Editor Window.";
        // getDraftDirectory depends on isWorkInProgress and sessionId, so the warning refers to
        // this session's folder.
        if (getDraftDirectory().exists()) {
            fullText += "\n This will overwrite the last saved draft of the same session";//TODO i18n
        }
        builder.setMessage(fullText);

        builder.setPositiveButton(
                "Save",
                new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        parentListener.onExportAsDraftButtonClicked();
                    }
                }
        );

        builder.setNegativeButton(
                "Cancel",
                new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        builder.show();
    }

    /**
     * The button is always inflated but only added and wired for template admins, so the field is
     * non-null even when the button is not shown.
     */
    @CallSuper
    protected void initializeButtonPanelControls_ExportAsTemplateButton() {
        llButtonPanelExportAsTemplateButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_editor_export_as_template_button, null);
        if (UserRegistrationManager.getInstance(parentActivity).isTemplateAdmin()) {
            llButtonPanelControls.addView(llButtonPanelExportAsTemplateButton);
            llButtonPanelExportAsTemplateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showConfirmExportAsTemplateDialog();
                }
            });
        }
    }

    protected void showConfirmExportAsTemplateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
        builder.setTitle("Confirm Export As Template");//TODO i18n
        builder.setMessage("Export as Template..."); // TODO i18n

        builder.setPositiveButton(
                "Export",//TODO i18n
                new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        parentListener.onExportAsTemplateButtonClicked();
                    }
                }
        );
        builder.setNegativeButton(
                "Cancel",//TODO i18n
                new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        builder.show();
    }

    /**
     * Stores the padding fraction read by initialize. For example, 0.1 on a 1080-pixel root gives
     * 108 pixels of padding.
     */
    public static void setLayerContainerPaddingPercentageToUse(Context context, float percentage) {
        FbbUtils.saveToSharedPreferences(context, LAYER_CONTAINER_PADDING_PERCENTAGE_TO_USE, percentage);
    }


    /**
     * Defaults to 0.05, that is 5% of the root width on each side.
     */
    public static float getLayerContainerPaddingPercentageToUse(Context context) {
        return FbbUtils.getFloatFromSharedPreferences(context, LAYER_CONTAINER_PADDING_PERCENTAGE_TO_USE, 0.05f);
    }


    /**
     * Records the last ratio passed to setSelectedAspectRatio.
     */
    protected String selectedAspectRatio = null;


    /**
     * The resulting size does not depend on the ratio string. For example, a max size of 1080x1500
     * gives 1080x1080, and 1500x1080 also gives 1080x1080.
     */
    protected void setSelectedAspectRatio(String aspectRatio) {
        log("setSelectedAspectRatio : " + aspectRatio);
        this.selectedAspectRatio = aspectRatio;

        // The editor becomes a square that fits the shorter side of the max size
        Size maxSize = getMaxSize();
        double newWidth, newHeight;
        if (maxSize.getHeight() > maxSize.getWidth()) {
            newWidth = maxSize.getWidth();
            newHeight = maxSize.getWidth();
        } else {
            newWidth = maxSize.getHeight();
            newHeight = maxSize.getHeight();
        }

        Size scaledSize = new Size(newWidth, newHeight);
        // The square side never exceeds either maximum dimension, so for these inputs the scaled
        // size equals the square.
        if (newWidth > maxSize.getWidth() || newHeight > maxSize.getHeight()) {
            scaledSize = FileIconLoader.getScaledSizeForBitmap(new Size(newWidth, newHeight), maxSize);
        }
        updateRootViewSize(scaledSize);
    }

    /**
     * Opens the color picker on the current color. OK applies the chosen color, which also clears
     * any pattern, and refreshes the root's background hint.
     */
    protected void showBackgroundColorChooserDialog() {
        AmbilWarnaDialogV2 dialog = new AmbilWarnaDialogV2(this, backgroundColor, false, new AmbilWarnaDialog.OnAmbilWarnaListener() {
            @Override
            public void onCancel(AmbilWarnaDialog dialog) {
            }

            @Override
            public void onOk(AmbilWarnaDialog dialog, int color) {
                updateBackgroundColor(color);
                updateBackgroundTypeHint();
            }
        });
        dialog.show();
    }

    /**
     * Setting a color discards the background pattern, so a later isTransparentBackground depends
     * only on the color.
     */
    protected void updateBackgroundColor(int color) {
        backgroundColor = color;
        backgroundPattern = null;
        log("onOK : " + color);

        layerContainer.setBackgroundColor(backgroundColor);
    }

    @CallSuper
    protected void onBackgroundOptionsPopupShown() {
        updateBackgroundTypeHint();
    }

    /**
     * The root view gets the transparent-mode background when the color is transparent and the
     * card background otherwise, plus a 1dp padding so the frame stays visible around the
     * container. Failures are only logged.
     */
    protected void updateBackgroundTypeHint() {
        try {
            String color = backgroundColor == Color.TRANSPARENT ? "transparent" : (backgroundColor == DEFAULT_BACKGROUND_COLOR ? "default" : FbbUtils.getRgbaStringFromColor(new ColorDrawable(backgroundColor)));
            if (color == "transparent") {
                rootView.setBackgroundResource(R.drawable.bg_editor_in_transparent_mode);
            } else {
                rootView.setBackgroundResource(R.drawable.bg_card_material_normal);
            }
            int paddingInPx = FbbUtils.convertDpToPixels(parentActivity, 1);
            rootView.setPadding(paddingInPx, paddingInPx, paddingInPx, paddingInPx);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dims the options popup to half opacity and darkens the touched element. It expects the
     * popup's decor view to contain an llContent LinearLayout, and if that has a background it
     * must be a GradientDrawable.
     */
    protected void setOptionsPopupToImmersiveMode(EasyDialog dialog, View element) {
        if (dialog != null) {
            LinearLayout linearPopUpContainer = (LinearLayout) dialog.getDialog().getWindow().getDecorView().findViewById(R.id.llContent);
            GradientDrawable background = (GradientDrawable) linearPopUpContainer.getBackground();
            if (background != null) {
                background.setColor(context.getResources().getColor(R.color.blackWithOpacity));
            } else {
                linearPopUpContainer.setBackgroundColor(context.getResources().getColor(R.color.blackWithOpacity));
            }
            element.setBackgroundColor(context.getResources().getColor(R.color.blackWithOpacityDarkest));
            dialog.getDialog().getWindow().getDecorView().setAlpha(0.5f);
        }
    }

    /**
     * Reverses setOptionsPopupToImmersiveMode: full opacity, the darkest popup color, and a
     * transparent element background.
     */
    protected void setOptionsPopupToNormalMode(EasyDialog dialog, View element) {
        if (dialog != null) {
            LinearLayout linearPopUpContainer = (LinearLayout) dialog.getDialog().getWindow().getDecorView().findViewById(R.id.llContent);
            GradientDrawable background = (GradientDrawable) linearPopUpContainer.getBackground();
            if (background != null) {
                background.setColor(context.getResources().getColor(R.color.blackWithOpacityDarkest));
            } else {
                linearPopUpContainer.setBackgroundColor(context.getResources().getColor(R.color.blackWithOpacityDarkest));
            }
            element.setBackgroundColor(context.getResources().getColor(R.color.transparent));
            dialog.getDialog().getWindow().getDecorView().setAlpha(1.0f);
        }
    }

    protected void setTvDisplayNameAndValueLabelText(TextView textView, int value) {
        setTvDisplayNameAndValueLabelText(textView, String.valueOf(value));
    }

    /**
     * Float labels are cut to four characters. For example, 0.12345 shows as 0.12, 12.5 stays
     * 12.5, and 1234.5 shows as 1234.
     */
    protected void setTvDisplayNameAndValueLabelText(TextView textView, float value) {
        String finalString = String.valueOf(value);
        if (finalString.length() > 4) {
            finalString = finalString.substring(0, 4);
        }
        setTvDisplayNameAndValueLabelText(textView, finalString);
    }

    /**
     * Builds a label of the form "Name (value)". The name comes from the view's tag at 7dp and the
     * value at 6dp. A view without a tag shows the text null, because of string concatenation.
     */
    protected void setTvDisplayNameAndValueLabelText(TextView textView, String valueStr) {
        if (textView != null) {
            String name = "" + textView.getTag();
            SpannableString spannableName = new SpannableString(name);
            int textSize = FbbUtils.convertDpToPixels(context, 7);
            spannableName.setSpan(new AbsoluteSizeSpan(textSize), 0, name.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            String value = " (" + valueStr + ") ";
            SpannableString spannableValueStr = new SpannableString(value);
            int textSizeForValue = FbbUtils.convertDpToPixels(context, 6);
            spannableValueStr.setSpan(new AbsoluteSizeSpan(textSizeForValue), 0, value.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);


            textView.setText(
                    TextUtils.concat(
                            spannableName, " ", spannableValueStr));
        }
    }

    /**
     * State of the animation-order popup. These fields stay null until initAnimationOrderPopup
     * runs on the first showAnimationPreview... call to showAnimationOrderPopup.
     */
    View llAnimationOrderContainer;
    View llSetAnimationOrderCancelButton, llSetAnimationOrderDoneButton;
    ArrayList<EditorAnimationPreset> allEditorAnimationPresets;
    Spinner spEditorAnimationLastFrameDelay;
    Spinner spEditorAnimationRepeatCount;
    ArrayList<Integer> allEditorAnimationDelays;
    FbbRecyclerView rvAnimationOrder;
    ItemTouchHelper rvAnimationOrderItemTouchHelper;
    AnimationOrderRecyclerAdapter animationOrderRecyclerAdapter;
    ArrayList<Layer> layersToShowInAnimationOrderRecyclerView;
    EditorAnimationPreset selectedEditorAnimationPreset;
    /**
     * Time, in milliseconds, that the final frame is held in a GIF. Both JSON writers save it and
     * restore reads it back.
     */
    int selectedEditorAnimationLastFrameDelay = 2000;
    int selectedEditorAnimationRepeatCount = 0;// 0 means repeat forever


    /**
     * Wires the done and cancel buttons, the last-frame-delay and repeat-count spinners, and the
     * draggable layer list. It then applies either the current preset or the first available one.
     * showAnimationOrderPopup calls this only once, the first time the popup opens.
     */
    @SuppressLint("WrongConstant")
    public void initAnimationOrderPopup() {
            llAnimationOrderContainer = getParentActivity().findViewById(R.id.llAnimationOrderContainer);
            llAnimationOrderContainer.setVisibility(View.GONE);

            llSetAnimationOrderDoneButton = llAnimationOrderContainer.findViewById(R.id.llSetAnimationOrderDoneButton);
            llSetAnimationOrderDoneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideAnimationOrderPopup(true);
                }
            });

            llSetAnimationOrderCancelButton = llAnimationOrderContainer.findViewById(R.id.llSetAnimationOrderCancelButton);
            llSetAnimationOrderCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideAnimationOrderPopup(false);
                }
            });

            // The list is kept because onMoved switches to its last entry, and a first-time setup
            // uses its first entry.
            allEditorAnimationPresets = EditorAnimationPreset.getAllAvailableEditorAnimationPresets(this);

            spEditorAnimationLastFrameDelay = (Spinner) llAnimationOrderContainer.findViewById(R.id.spEditorAnimationLastFrameDelay);

            allEditorAnimationDelays = EditorAnimationPreset.getAllAvailableEditorAnimationLastFrameDelays();
            spEditorAnimationLastFrameDelay.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The spinner position indexes the same delay list the adapter shows, so the
                    // selected delay is the stored millisecond value.
                    setSelectedEditorAnimationLastFrameDelay(allEditorAnimationDelays.get(position));
                    log("selectedEditorAnimationLastFrameDelay set : " + selectedEditorAnimationLastFrameDelay);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            spEditorAnimationLastFrameDelay.setAdapter(new ArrayAdapter<Integer>(getParentActivity(), R.layout.simple_spinner_dropdown_item, allEditorAnimationDelays) {
                @Override
                public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                    View v = super.getDropDownView(position, convertView, parent);
                    ((TextView) v).setText((allEditorAnimationDelays.get(position) / 1000) + "s");
                    return v;
                }

                public
                @NonNull
                View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);
                    ((TextView) v).setText((allEditorAnimationDelays.get(position) / 1000) + "s");
                    v.setPadding(6, 6, 6, 6);
                    return v;
                }
            });

            spEditorAnimationRepeatCount = (Spinner) llAnimationOrderContainer.findViewById(R.id.spEditorAnimationRepeatCount);
            spEditorAnimationRepeatCount.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The position is used directly as the repeat count: Forever is position 0,
                    // which means repeat forever, and the entries 1 to 3 map to counts 1 to 3.
                    setSelectedEditorAnimationRepeatCount(position);
                    log("selectedEditorAnimationRepeatCount set : " + selectedEditorAnimationRepeatCount);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            String[] animationRepeatCounts = new String[]{"Forever", "1", "2", "3"};
            spEditorAnimationRepeatCount.setAdapter(new ArrayAdapter<String>(getParentActivity(), R.layout.simple_spinner_dropdown_item, animationRepeatCounts) {
                @Override
                public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                    View v = super.getDropDownView(position, convertView, parent);
                    ((TextView) v).setText(getItem(position));
                    return v;
                }

                public @NonNull View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);
                    ((TextView) v).setText(getItem(position));
                    v.setPadding(6, 6, 6, 6);
                    return v;
                }
            });

            log("selectedEditorAnimationLastFrameDelay is not null during init of order popup : " + selectedEditorAnimationLastFrameDelay);

            // Selects the spinner entry equal to the current delay. If none is equal, no selection
            // is set here.
            int delayExistingIndex = -1;
            for (Integer delay : allEditorAnimationDelays) {
                delayExistingIndex++;
                log("delay compare exist index : " + delay + " : " + selectedEditorAnimationLastFrameDelay + " = " + (delay.intValue() == selectedEditorAnimationLastFrameDelay));
                if (delay.intValue() == selectedEditorAnimationLastFrameDelay) {
                    log("delay Already exist index : " + delayExistingIndex);
                    spEditorAnimationLastFrameDelay.setSelection(delayExistingIndex);
                    break;
                }
            }
            // This works because the repeat count equals the spinner position, so only counts 0 to
            // 3 are valid.
            spEditorAnimationRepeatCount.setSelection(selectedEditorAnimationRepeatCount);


            // The repeat-count label and the spinner's parent are hidden unless the preference
            // enables them. The spinner is still wired either way.
            if (isAnimationRepeatCountEnabled(getParentActivity())) {
                llAnimationOrderContainer.findViewById(R.id.tvEditorAnimationRepeatCountLabel).setVisibility(View.VISIBLE);
                ((View)spEditorAnimationRepeatCount.getParent()).setVisibility(View.VISIBLE);
            } else {
                llAnimationOrderContainer.findViewById(R.id.tvEditorAnimationRepeatCountLabel).setVisibility(View.GONE);
                ((View)spEditorAnimationRepeatCount.getParent()).setVisibility(View.GONE);
            }

            // The adapter holds this list by reference. reloadAnimationOrderRecyclerView refills
            // it, and drag moves reorder it in place.
            layersToShowInAnimationOrderRecyclerView = new ArrayList<>();
            rvAnimationOrder = (FbbRecyclerView) llAnimationOrderContainer.findViewById(R.id.rvAnimationOrder);
            rvAnimationOrder.setHasFixedSize(true);

            rvAnimationOrder.setLayoutManager(new LinearLayoutManager(getParentActivity()));
            animationOrderRecyclerAdapter = new AnimationOrderRecyclerAdapter(
                    getParentActivity(),
                    layersToShowInAnimationOrderRecyclerView,
                    rvAnimationOrder,
                    100,
                    new AnimationOrderRecyclerAdapter.AnimationOrderRecyclerAdapterListener() {
                        @Override
                        public void onLayerSelected(Layer layer) {
                            log("onLayerSelected : " + layer);
                        }

                        @Override
                        public void doStartDrag(Layer layer, RecyclerView.ViewHolder holder) {
                            log("doStartDrag : " + layer);
                            // Dragging starts only through this callback, because long-press
                            // dragging is turned off in the touch helper.
                            rvAnimationOrderItemTouchHelper.startDrag(holder);
                        }
                    }
            );
            rvAnimationOrder.setAdapter(animationOrderRecyclerAdapter);

            // Allows vertical drag only. Each move swaps the two adjacent entries of the backing
            // list.
            rvAnimationOrderItemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
                @Override
                public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                    return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
                }

                @Override
                public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
                    log("onMove");
                    // ItemTouchHelper reports each single-step move, so repeated swaps of
                    // neighbours carry an item to its final place.
                    Collections.swap(layersToShowInAnimationOrderRecyclerView, source.getAdapterPosition(), target.getAdapterPosition());
                    animationOrderRecyclerAdapter.notifyItemMoved(source.getAdapterPosition(), target.getAdapterPosition());
                    return true;
                }

                @Override
                public boolean isItemViewSwipeEnabled() {
                    return false;
                }

                @Override
                public boolean isLongPressDragEnabled() {
                    return false;
                }

                @Override
                public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                    log("Swiped");
                }

                @Override
                public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int fromPos, RecyclerView.ViewHolder target, int toPos, int x, int y) {
                    super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y);
                    log("Moved");
                    // After a drag, the selected preset becomes the last preset in the list. If
                    // that entry is not a CustomEditorAnimationPreset,
                    // onSpEditorAnimationPresetChanged reorders all layers and reloads the list.
                    onSpEditorAnimationPresetChanged(allEditorAnimationPresets.get(allEditorAnimationPresets.size() - 1));
                }
            });
            rvAnimationOrderItemTouchHelper.attachToRecyclerView(rvAnimationOrder);

            // A fresh editor starts on the first preset. A restored editor keeps the preset
            // restored from JSON.
            if (selectedEditorAnimationPreset == null) {
                onSpEditorAnimationPresetChanged(allEditorAnimationPresets.get(0));
            } else {
                onSpEditorAnimationPresetChanged(selectedEditorAnimationPreset);
            }
    }

    /**
     * True once the popup has been created and is not GONE.
     */
    public boolean isAnimationOrderPopupVisible() {
        return llAnimationOrderContainer != null && llAnimationOrderContainer.getVisibility() != View.GONE;
    }

    /**
     * Returns whether a visible popup was closed. With shouldApplyOrder, each listed layer gets an
     * animation index of ten times its list position.
     */
    public boolean hideAnimationOrderPopup(boolean shouldApplyOrder) {
        log("hideAnimationOrderPopup : " + shouldApplyOrder);
        if (llAnimationOrderContainer != null && llAnimationOrderContainer.getVisibility() != View.GONE) {
            if (shouldApplyOrder) {
                int layerIndex = -1;
                for (Layer layer : layersToShowInAnimationOrderRecyclerView) {
                    layerIndex++;
                    // For example, the third layer in the list gets index 20, and its timing mode
                    // is kept.
                    layer.setAnimationIndexAndMode(layerIndex * 10, layer.getAnimationTimingMode());
                }
            }
            llAnimationOrderContainer.setVisibility(View.GONE);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Creates the popup lazily on first use and refreshes the list from the current animation
     * indices each time it is shown.
     */
    public void showAnimationOrderPopup() {
        if (llAnimationOrderContainer == null) {
            initAnimationOrderPopup();
        }
        llAnimationOrderContainer.setVisibility(View.VISIBLE);
        reloadAnimationOrderRecyclerView();
    }

    /**
     * The list is refilled from getAnimatableLayers, which excludes the default watermark and
     * sorts by animation index.
     */
    public void reloadAnimationOrderRecyclerView() {
        layersToShowInAnimationOrderRecyclerView.clear();
        layersToShowInAnimationOrderRecyclerView.addAll(getAnimatableLayers());
        animationOrderRecyclerAdapter.notifyDataSetChanged();
    }

    /**
     * Stores the preset. Presets other than custom also rewrite each layer's order and animation,
     * and the list is then reloaded to show the new order.
     */
    private void onSpEditorAnimationPresetChanged(EditorAnimationPreset selected) {
        this.selectedEditorAnimationPreset = selected;
        log("onSpEditorAnimationPresetChanged : " + this.selectedEditorAnimationPreset.getFriendlyName());

        if (!(this.selectedEditorAnimationPreset instanceof CustomEditorAnimationPreset)) {
            this.selectedEditorAnimationPreset.setAnimationOrderToAllLayers();
            this.selectedEditorAnimationPreset.setAnimationToAllLayers(true);
            reloadAnimationOrderRecyclerView();
        }
    }

    public int getSelectedEditorAnimationRepeatCount() {
        return selectedEditorAnimationRepeatCount;
    }

    public void setSelectedEditorAnimationRepeatCount(int selectedEditorAnimationRepeatCount) {
        this.selectedEditorAnimationRepeatCount = selectedEditorAnimationRepeatCount;
    }

    public int getSelectedEditorAnimationLastFrameDelay() {
        return selectedEditorAnimationLastFrameDelay;
    }

    public void setSelectedEditorAnimationLastFrameDelay(int selectedEditorAnimationLastFrameDelay) {
        this.selectedEditorAnimationLastFrameDelay = selectedEditorAnimationLastFrameDelay;
    }

    public EditorAnimationPreset getSelectedEditorAnimationPreset() {
        return selectedEditorAnimationPreset;
    }

    /**
     * With no preset yet, the default preset is first applied to all layers. The selection is then
     * replaced by a new custom preset, so the layers keep those animations under custom ordering.
     */
    public void setSelectedEditorAnimationPresetToCustom() {
        if (selectedEditorAnimationPreset == null) {
            selectedEditorAnimationPreset = EditorAnimationPreset.getDefault(this);
            selectedEditorAnimationPreset.setAnimationToAllLayers(true);
        }
        selectedEditorAnimationPreset = new CustomEditorAnimationPreset(this);
    }


    /**
     * Overlay made visible during a preview. While it is not GONE, touches are blocked and
     * handleBackPressed consumes back presses.
     */
    View flViewForBlockingAllTouchesInEditorAndButtonsWhenShowingAnimations;
    public boolean isTouchBlockedForAnimationPreview() {
        return flViewForBlockingAllTouchesInEditorAndButtonsWhenShowingAnimations != null && flViewForBlockingAllTouchesInEditorAndButtonsWhenShowingAnimations.getVisibility() != View.GONE;
    }
    boolean isAnimationPreviewRunning = false;
    boolean isRendingForGif = false;
    boolean isResetDefaultValueOfLayerOptionTutorialShown = false;
    /**
     * While this is false, preview and render switch the preset's order type to CUSTOM before
     * starting.
     */
    boolean isSetAnimationIndexDoneAtLeaseOnce = false;

    /**
     * Plays all layer animations once while the overlay blocks touches. The root-view animation
     * below only measures the total duration.
     */
    public void showAnimationPreview() {
        log("showAnimationPreview");
        if (flViewForBlockingAllTouchesInEditorAndButtonsWhenShowingAnimations == null) {
            flViewForBlockingAllTouchesInEditorAndButtonsWhenShowingAnimations = getParentActivity().findViewById(R.id.flViewForBlockingAllTouchesInEditorAndButtonsWhenShowingAnimations);
        }

        if (selectedEditorAnimationPreset == null) {
            selectedEditorAnimationPreset = EditorAnimationPreset.getDefault(this);
        }
        isAnimationPreviewRunning = true;
        // Until the animation index has been set at least once, the preset is put into CUSTOM
        // order before playing.
        if (!isSetAnimationIndexDoneAtLeaseOnce) {
            selectedEditorAnimationPreset.setOrderType(EditorAnimationPreset.EditorAnimationOrderType.CUSTOM);
        }
        flViewForBlockingAllTouchesInEditorAndButtonsWhenShowingAnimations.setVisibility(View.VISIBLE);
        // Preview passes true here; rendering passes false. The flag's effect lies inside the
        // preset.
        selectedEditorAnimationPreset.beginLayerAnimations(true);

        totalAnimationDuration = selectedEditorAnimationPreset.calculateTotalAnimationDuration();

        log("totalAnimationDuration : " + totalAnimationDuration);
        // Near-invisible view animation that only serves as a timer for the total duration
        rootView.setAlpha(0.999f);

        rootView.animate()
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .alpha(1.0f)
                .translationX(0f)
                .setDuration(totalAnimationDuration)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        log("onAnimationStart");
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // At the normal end only the text-preset animations are stopped. A cancel
                        // stops every layer animation. Both hide the blocking overlay.
                        log("onAnimationEnd");
                        flViewForBlockingAllTouchesInEditorAndButtonsWhenShowingAnimations.setVisibility(View.GONE);
                        selectedEditorAnimationPreset.stopLayerTextPresetAnimations();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        log("onAnimationCancel");
                        flViewForBlockingAllTouchesInEditorAndButtonsWhenShowingAnimations.setVisibility(View.GONE);
                        selectedEditorAnimationPreset.stopLayerAnimations();
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                        log("onAnimationRepeat");
                    }
                });
    }

    /**
     * The duration is shared by preview, render, and the GIF scaling choice.
     * continueBitmapRecording keeps the capture loop running, and currentThreadIndex counts the
     * frames drawn on the UI thread.
     */
    long totalAnimationDuration;
    boolean continueBitmapRecording = false;
    int currentThreadIndex = 0;

    /**
     * Overlay shown while a render runs. Tapping it hides it, and stopCachingBitmaps hides it 2
     * seconds after encoding starts.
     */
    View flViewForBlockingAllTouchesInEditorAndButtonsWhenRenderingAnimations;

    /**
     * Starts a render for GIF (true) or MP4 (false). A view animation sets the capture window, the
     * capture loop runs on its own thread, and stopCachingBitmaps is reached either from the
     * animation's end or from the last frame worker.
     */
    public void doRenderAnimation(boolean isRendingForGif) {
        log("doRenderAnimation starting (" + isRendingForGif + ") \n\n\n\n --- ");
        this.isRendingForGif = isRendingForGif;
        if (selectedEditorAnimationPreset == null) {
            selectedEditorAnimationPreset = EditorAnimationPreset.getDefault(this);
        }
        flViewForBlockingAllTouchesInEditorAndButtonsWhenRenderingAnimations = getParentActivity().findViewById(R.id.flViewForBlockingAllTouchesInEditorAndButtonsWhenRenderingAnimations);
        flViewForBlockingAllTouchesInEditorAndButtonsWhenRenderingAnimations.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flViewForBlockingAllTouchesInEditorAndButtonsWhenRenderingAnimations.setVisibility(View.GONE);
            }
        });
        flViewForBlockingAllTouchesInEditorAndButtonsWhenRenderingAnimations.setVisibility(View.VISIBLE);
        isAnimationPreviewRunning = true;
        if (!isSetAnimationIndexDoneAtLeaseOnce) {
            selectedEditorAnimationPreset.setOrderType(EditorAnimationPreset.EditorAnimationOrderType.CUSTOM);
        }


        FbbAppCompatActivity parentActivity = getParentActivity();
        selectedEditorAnimationPreset.beginLayerAnimations(false);

        totalAnimationDuration = selectedEditorAnimationPreset.calculateTotalAnimationDuration();
        // A preset with no measurable duration still gets a 3-second capture window, so at least
        // some frames are recorded.
        if (totalAnimationDuration == 0) {
            log("totalAnimationDuration is 0  || Need to use a temp holder ");
            totalAnimationDuration = 3000L;
        }

        // The estimate is twice the duration in seconds plus 10. For example, 3000 ms gives 16
        // seconds, while 30000 ms gives 70, which is over 60 and so shows the one-minute message.
        int maxSeconds = (int) ((totalAnimationDuration / 1000) * 2 + 10);
        if (maxSeconds > 60) {
            parentActivity.showIncrementableProgressDialog("Rendering Animation", "It may take up to 1 minute. Please do not press back/home button");
        } else {
            parentActivity.showIncrementableProgressDialog("Rendering Animation", "It may take up to " + maxSeconds + " seconds. Please do not press back/home button");
        }

        log("totalAnimationDuration : " + totalAnimationDuration);
        log("maxSeconds : " + maxSeconds);


        // Near-invisible view animation that only serves as a timer for the total duration
        rootView.setAlpha(0.999f);

        rootView.animate()
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .alpha(1.0f)
                .translationX(0f)
                .setDuration(totalAnimationDuration)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // The capture loop sleeps between frames, so it runs on its own thread and
                        // posts each frame's drawing to the UI thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                startCachingBitmapsSync();
                            }
                        }).start();
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Stopping the flag ends the capture loop. The delayed stop is a fallback
                        // in case the last frame worker never triggers stopCachingBitmaps;
                        // isStopCachingDone makes the second caller a no-op.
                        continueBitmapRecording = false;
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!isStopCachingDone) {
                                    stopCachingBitmaps(bitmapsForGifs);
                                }
                            }
                        }, selectedEditorAnimationPreset.getDelayToWaitOnAnimationEndForStopCachingBitmaps());
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        log("onAnimationCancel");
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                        log("onAnimationRepeat");
                    }
                });
    }

    /**
     * Guards stopCachingBitmaps so the animation-end fallback and the last worker cannot both
     * encode. startCachingBitmapsSync resets it.
     */
    boolean isStopCachingDone = false;

    /**
     * Runs once per render. It stops the text-preset animations, snapshots the frames, hands them
     * to the GIF or MP4 encoder thread, and hides the render overlay after 2 seconds.
     */
    private void stopCachingBitmaps(final ArrayList<BitmapForGif> bitmapsForGifs) {
        if (isStopCachingDone) {
            log("isStopCachingDone is true. So skipping");
            return;
        }
        selectedEditorAnimationPreset.stopLayerTextPresetAnimations();

        isStopCachingDone = true;
        final ArrayList<BitmapForGif> framesToExport;
        // Copying under the same lock the workers use lets late workers keep appending to the live
        // list while the encoder walks a fixed snapshot.
        synchronized (bitmapsForGifs) {
            framesToExport = new ArrayList<>(bitmapsForGifs);
        }
        if (isRendingForGif) {
            stopCachingBitmaps_Gif(framesToExport);
        } else {
            stopCachingBitmaps_Mp4(framesToExport);
        }

        try {
            flViewForBlockingAllTouchesInEditorAndButtonsWhenRenderingAnimations.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        flViewForBlockingAllTouchesInEditorAndButtonsWhenRenderingAnimations.setVisibility(View.GONE);
                    } catch (Exception e) {
                    }
                }
            }, 2000);
        } catch (Exception e) {
        }
    }

    /**
     * Encodes the snapshot into an MP4 in the cache directory on a new thread. The frame size
     * comes from the first frame, and the listener is told through onFinished.
     */
    private void stopCachingBitmaps_Mp4(final ArrayList<BitmapForGif> bitmapsForGifs) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final File mp4VideoFile = new File(
                        FbbFileSystem.getCacheDirectoryForFiles(getParentActivity()),
                        FbbUtils.replaceIllegalCharsInFileName("editor_" + compressionQuality + "_") + "_" + FbbUtils.getCurrentTimestamp() + ".mp4");
                log("Mp4 File save path : " + mp4VideoFile.getAbsolutePath());

                getParentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getParentActivity().updateProgressDialogContent("Saving Mp4 File", "Almost done", 75);
                    }
                });
                // Frames stored on disk are loaded first. This needs at least one frame; an empty
                // snapshot throws here on the worker thread.
                bitmapsForGifs.get(0).loadBitmapFromFileIfNecessary();
                final Size desiredSize = Size.from(bitmapsForGifs.get(0).bitmap);

                Mp4Maker mp4Maker = new Mp4Maker();
                // Every frame but the last is added with arguments 1 and false, and the last with
                // 50 and true. CreateVideo then writes the file.
                mp4Maker.Init(desiredSize.width, desiredSize.height, mp4VideoFile.getAbsolutePath(), new Mp4Maker.Mp4MakerListener() {
                    @Override
                    public void onStarted() {
                        log("mp4 Video onStarted");

                    }

                    @Override
                    public void onFinished() {
                        log("mp4 Video onFinished");
                        parentListener.onExportAsMp4VideoDone(mp4VideoFile, desiredSize);
                    }
                });

                int bitmapIndex = -1;
                for (BitmapForGif bitmapForGif : bitmapsForGifs) {
                    bitmapIndex ++;
                    bitmapForGif.loadBitmapFromFileIfNecessary();
                    if (bitmapIndex != bitmapsForGifs.size() - 1) {
                        mp4Maker.AddFrame(bitmapForGif.bitmap, 1, false);
                    } else {
                        mp4Maker.AddFrame(bitmapForGif.bitmap, 50, true);
                    }
                }

                log("Added all frames");

                getParentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getParentActivity().updateProgressDialogContent("Saving Mp4 File", "Almost done", 85);
                    }
                });
                mp4Maker.CreateVideo();

            }
        }).start();
    }

    /**
     * Holds the final frame after GIF encoding. saveGifToTempFolder leaves it unrecycled so it can
     * be passed to onExportAsGifImageDone.
     */
    Bitmap lastGifFrameBitmap = null;

    /**
     * Encodes the snapshot on a new thread. A null file reports failure. Exceptions and Errors
     * (such as running out of memory) are reported to the listener, and only the Error path also
     * dismisses the progress dialog.
     */
    private void stopCachingBitmaps_Gif(final ArrayList<BitmapForGif> bitmapsForGifs) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                GifEncoder gifEncoder = new GifEncoder();
                try {
                    getParentActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getParentActivity().updateProgressDialogContent("Saving Gif File", "Almost done", 75);
                        }
                    });

                    bitmapsForGifs.get(0).loadBitmapFromFileIfNecessary();
                    final Size desiredSize = Size.from(bitmapsForGifs.get(0).bitmap);

                    // The encoder writes frames at the first frame's size. The loop count is
                    // patched afterwards, because the encoder is used without a repeat-count
                    // setting.
                    File gifFile = saveGifToTempFolder(bitmapsForGifs, desiredSize, gifEncoder, selectedEditorAnimationPreset);

                    if (gifFile != null) {
                        tryChangeLoopCountOfGifFile(gifFile);

                        parentListener.onExportAsGifImageDone(gifFile, lastGifFrameBitmap, desiredSize);
                    } else {
                        parentListener.onExportAsGifImageFailed("Failed to generate gif : File not generated");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ExceptionManager.processCaughtException(context, e, "Gif Export Failed");
                    parentListener.onExportAsGifImageFailed("Failed to generate gif : " + e.toString());
                } catch (Error e) {
                    e.printStackTrace();
                    getParentActivity().dismissProgressDialog();
                    ExceptionManager.processCaughtException(context, e, "Gif Export Failed");
                    parentListener.onExportAsGifImageFailed("Failed to generate gif : " + e.toString());
                }
            }
        }).start();
    }

    /**
     * Overwrites one byte of the finished GIF with the repeat count. RandomAccessFile.write keeps
     * only the low 8 bits, so the spinner's counts 1 to 3 are written as bytes 1 to 3. Errors are
     * only logged.
     */
    private void tryChangeLoopCountOfGifFile(File baseFile) {
        log("baseFile ( " + selectedEditorAnimationRepeatCount + ") : " + baseFile.getName());
        // A count of 0 leaves the file as the encoder wrote it.
        if (selectedEditorAnimationRepeatCount == 0) {
            log("selectedEditorAnimationRepeatCount is already zero. No need to edit file");
        } else {
            try {
                // The repeat count byte is patched at a fixed offset of the written gif
                int position = 797;

                RandomAccessFile file = new RandomAccessFile(baseFile, "rw");
                file.seek(position);
                file.write(selectedEditorAnimationRepeatCount);
                file.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Captured frames, appended by worker threads under a lock on the list itself.
     * maxNumberOfThreads counts frames requested by the capture loop.
     */
    ArrayList<BitmapForGif> bitmapsForGifs;
    int maxNumberOfThreads = 0;

    /**
     * Runs on a background thread. Each pass sleeps, asks the UI thread to draw the container into
     * a scaled bitmap, and lets a worker thread keep that bitmap in memory or write it to the
     * cache directory.
     */
    private void startCachingBitmapsSync() {
        log(" startCachingBitmapsSync  ");
        continueBitmapRecording = true;
        isStopCachingDone = false;
        maxNumberOfThreads = 0;
        currentThreadIndex = 0;
        bitmapsForGifs = new ArrayList<>();
        // The drawing cache is enabled and built at low quality before the loop. Frames themselves
        // are drawn through a Canvas.
        layerContainer.setDrawingCacheEnabled(true);
        layerContainer.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
        layerContainer.buildDrawingCache();

        final Size layerContainerSize = Size.from(layerContainer);
        final int originalCanvasWidth = layerContainerSize.width;
        final int originalCanvasHeight = layerContainerSize.height;
        // The GIF scale depends on both the container size and the animation length. Longer
        // animations are capped to smaller canvases.
        final float scalingFactorForGifCanvas = getScalingFactorForGifCanvas(new Size(originalCanvasWidth, originalCanvasHeight), totalAnimationDuration);
        int canvasWidthToUse = (int) (originalCanvasWidth * scalingFactorForGifCanvas);
        int canvasHeightToUse = (int) (originalCanvasHeight * scalingFactorForGifCanvas);
        // Odd dimensions are rounded up to even. For example, a scaled width of 1081 becomes 1082,
        // and the extra column stays transparent.
        canvasWidthToUse = canvasWidthToUse % 2 == 0 ? canvasWidthToUse : (canvasWidthToUse + 1);
        canvasHeightToUse = canvasHeightToUse % 2 == 0 ? canvasHeightToUse : (canvasHeightToUse + 1);


        final int scaledWidthToUse = canvasWidthToUse;
        final int scaledHeightToUse = canvasHeightToUse;

        // Frames whose index exceeds this limit go to disk. With the default of 0, every frame
        // (index 1 and up) is written to disk.
        final int threadIndexLimitForCachingBitmapInMemory = getThreadIndexLimitForCachingBitmapInMemory();

        log(" startCachingBitmapsSync : " + scalingFactorForGifCanvas);
        log(" threadIndexLimitForCachingBitmapInMemory : " + threadIndexLimitForCachingBitmapInMemory);
        log(" scaledWidthToUse : " + scaledWidthToUse);
        log(" scaledHeightToUse : " + scaledHeightToUse);

        final String gifFileName = "anim_" + FbbUtils.getCurrentTimestamp();
        int sleepTimeoutForMultiThreading = selectedEditorAnimationPreset.getSleepTimeoutForMainWhileLoop(getParentActivity(), isRendingForGif);

        // The loop only checks the flag between frames, so one more frame may be requested after
        // the animation ends.
        while (continueBitmapRecording) {
            try {
                Thread.sleep(sleepTimeoutForMultiThreading);
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }

            // The frame number is taken on this thread before posting. The UI-thread counter may
            // lag behind it while posts are pending.
            final int currentThreadIndexForOuterThread = maxNumberOfThreads;
            maxNumberOfThreads++;
            log(" creating bitmap  : " + maxNumberOfThreads);
            getParentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Each frame is a new ARGB_8888 bitmap. The container is laid out at its
                    // original size and drawn through a scaled canvas, so all child layers shrink
                    // together.
                    final Bitmap baseBitmap = Bitmap.createBitmap(scaledWidthToUse, scaledHeightToUse, Bitmap.Config.ARGB_8888);
                    if (baseBitmap == null) {
                        log("Bitmap is null . skipping main while loop");
                        return;
                    }
                    currentThreadIndex++;

                    final int currentThreadIndexForInnerThread = currentThreadIndex;

                    Canvas cacheCanvas = new Canvas(baseBitmap);
                    layerContainer.layout(0, 0, originalCanvasWidth, originalCanvasHeight);

                    cacheCanvas.scale(scalingFactorForGifCanvas, scalingFactorForGifCanvas);
                    layerContainer.draw(cacheCanvas);


                    log(" starting thread : " + currentThreadIndexForInnerThread + " / " + maxNumberOfThreads);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            // For example, with a limit of 30, frames 1 to 30 stay in memory and
                            // frame 31 onward are written to disk. The in-memory copy is then
                            // recycled.
                            if (currentThreadIndexForInnerThread > threadIndexLimitForCachingBitmapInMemory) {
                                File bitmapFile = saveGifPartToTempFolder(baseBitmap, "editor_" + currentThreadIndexForInnerThread + "_" + FbbUtils.getRandomNumber(10, 50000));

                                BitmapForGif bitmapForGif = new BitmapForGif(bitmapFile, FbbUtils.getCurrentTimestamp());
                                synchronized (bitmapsForGifs) {
                                    bitmapsForGifs.add(bitmapForGif);
                                }

                                baseBitmap.recycle();
                            } else {
                                synchronized (bitmapsForGifs) {
                                    bitmapsForGifs.add(new BitmapForGif(baseBitmap, FbbUtils.getCurrentTimestamp()));
                                }
                            }

                            log(" done thread using canvas draw : " + currentThreadIndexForInnerThread + " / " + maxNumberOfThreads);
                            // The worker for the newest requested frame, once recording has
                            // stopped, waits one animation step and then triggers
                            // stopCachingBitmaps on the UI thread.
                            if (currentThreadIndexForInnerThread == maxNumberOfThreads && !continueBitmapRecording) {
                                try {
                                    Thread.sleep(selectedEditorAnimationPreset.getAnimationStepToIncreaseInMilliSeconds());
                                } catch (InterruptedException ie) {
                                    ie.printStackTrace();
                                }
                                getParentActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        stopCachingBitmaps(bitmapsForGifs);
                                    }
                                });
                            }


                        }
                    }).start();

                    // Progress moves to 20, 50 and 65 when the frame counter reaches 20, 50 and
                    // 80.
                    if (currentThreadIndex == 20) {
                        getParentActivity().updateProgressDialogContent(null, null, 20);
                    }
                    if (currentThreadIndex == 50) {
                        getParentActivity().updateProgressDialogContent(null, null, 50);
                    }
                    if (currentThreadIndex == 80) {
                        getParentActivity().updateProgressDialogContent(null, null, 65);
                    }
                }
            });


        }
    }

    /**
     * Compresses the bitmap as PNG at compressionQuality into a timestamped cache file. It returns
     * null if the file cannot be opened, and the stream is closed in every case.
     */
    public File saveGifPartToTempFolder(Bitmap bitmap, String filename) {
        File bitmapFile = new File(
                FbbFileSystem.getCacheDirectoryForFiles(getParentActivity()),
                FbbUtils.replaceIllegalCharsInFileName(filename) + "_" + FbbUtils.getCurrentTimestamp() + ".jpg");

        FileOutputStream bos = null;
        try {
            bos = new FileOutputStream(bitmapFile.getAbsolutePath());
            log("Saving bitmap to temp cache : " + bitmapFile.getName());
            bitmap.compress(Bitmap.CompressFormat.PNG, compressionQuality, bos);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return bitmapFile;
    }

    /**
     * Encodes every frame with the normal delay, then repeats the last frame to hold it. It
     * returns null on any exception and the file on success.
     */
    public File saveGifToTempFolder(ArrayList<BitmapForGif> bitmapsForGifs, final Size desiredSize, GifEncoder gifEncoder, EditorAnimationPreset selectedEditorAnimationPreset) {
        File basePath;
        try {
            basePath = new File(
                    FbbFileSystem.getCacheDirectoryForFiles(getParentActivity()),
                    FbbUtils.replaceIllegalCharsInFileName("editor_" + compressionQuality + "_") + "_" + FbbUtils.getCurrentTimestamp() + ".gif");
            log("Gif File save path : " + basePath.getAbsolutePath());
            gifEncoder.init(desiredSize.getWidth(), desiredSize.getHeight(), basePath.getAbsolutePath(), GifEncoder.EncodingType.ENCODING_TYPE_SIMPLE_FAST);
            int progressCount = 0;

            int normalGifFrameDelay = getNormalGifFrameDelay();

            for (BitmapForGif bitmapForGif : bitmapsForGifs) {
                try {
                    // Null frames, and frames whose bitmap cannot be loaded, are skipped but still
                    // counted, so the progress checks and the last-frame check stay aligned with
                    // list positions.
                    if (bitmapForGif == null) {
                        progressCount++;
                        continue;
                    }
                    bitmapForGif.loadBitmapFromFileIfNecessary();
                    if (bitmapForGif.bitmap == null) {
                        progressCount++;
                        continue;
                    }


                    gifEncoder.encodeFrame(bitmapForGif.bitmap, normalGifFrameDelay);
                    // Progress moves to 85 at the midpoint. The second check compares with size
                    // divided by 1.5 as a double, so it only matches when that result is a whole
                    // number. For example, 30 frames give 20.0 and match at frame 20, while 10
                    // frames give 6.67 and never match.
                    if (progressCount == bitmapsForGifs.size() / 2) {
                        getParentActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                getParentActivity().updateProgressDialogContent("Saving Gif File", "Almost done", 85);
                            }
                        });

                    } else if (progressCount == bitmapsForGifs.size() / 1.5) {
                        getParentActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                getParentActivity().updateProgressDialogContent("Saving Gif File", "Almost done", 95);
                            }
                        });
                    }
                    progressCount++;
                    // Each encoded bitmap is recycled except the last one, which is needed for the
                    // hold frames and for lastGifFrameBitmap.
                    if (progressCount != bitmapsForGifs.size()) {
                        bitmapForGif.bitmap.recycle();
                    }
                } catch (Exception e) {
                    ExceptionManager.processCaughtException(context, e, "Gif Export Failed During Encode");
                    return null;
                }
            }

            int selectedEditorAnimationLastFrameDelay = getSelectedEditorAnimationLastFrameDelay();
            // The hold is built from repeated 400 ms frames. For example, 2000 ms gives 5 frames,
            // while 1000 ms gives 2 frames (800 ms) because integer division drops the rest.
            for (int delayIndex = 0; delayIndex < selectedEditorAnimationLastFrameDelay / 400; delayIndex++) {
                log("Encoding last frame : " + delayIndex);
                gifEncoder.encodeFrame(bitmapsForGifs.get(bitmapsForGifs.size() - 1).bitmap, 400);
            }

            lastGifFrameBitmap = bitmapsForGifs.get(bitmapsForGifs.size() - 1).bitmap;

            gifEncoder.close();
        } catch (Exception e) {
            ExceptionManager.processCaughtException(context, e, "Gif Export Failed During Encode");
            return null;
        }

        log("created gif : " + basePath.getAbsolutePath());
        return basePath;
    }

    /**
     * Delay in milliseconds for each captured frame, 40 by default.
     */
    public int getNormalGifFrameDelay() {
        return FbbUtils.getIntFromSharedPreferences(getParentActivity(), Constants.NORMAL_GIF_FRAME_DELAY, 40);
    }

    public static void setNormalGifFrameDelay(Context context, int normalGifFrameDelay) {
        FbbUtils.saveToSharedPreferences(context, Constants.NORMAL_GIF_FRAME_DELAY, normalGifFrameDelay);
    }

    /**
     * Returns the stored limit, or 0 when none is stored. Both paths give the stored value,
     * because the preference default is 0.
     */
    public int getThreadIndexLimitForCachingBitmapInMemory() {
        int thresholdLimit = FbbUtils.getIntFromSharedPreferences(getParentActivity(), Constants.THREAD_INDEX_LIMIT_FOR_CACHING_BITMAP_IN_MEMORY, 0);
        if (thresholdLimit != 0) {
            return thresholdLimit;
        }

        return 0;
    }

    public static void setThreadIndexLimitForCachingBitmapInMemory(Context context, int threadIndexLimitForCachingBitmapInMemory) {
        FbbUtils.saveToSharedPreferences(context, Constants.THREAD_INDEX_LIMIT_FOR_CACHING_BITMAP_IN_MEMORY, threadIndexLimitForCachingBitmapInMemory);
    }


    public static void setLastGifFrameDelay(Context context, int lastGifFrameDelay) {
        FbbUtils.saveToSharedPreferences(context, Constants.LAST_GIF_FRAME_DELAY, lastGifFrameDelay);
    }

    /**
     * Copies a layer through its template JSON. Watermark, default watermark, frame and sketch
     * layers return null. Subclasses are tested before their parents: CharacterLayer before
     * TextLayer, and TaggedImageLayer before ImageLayer. The copy is not added to the editor; the
     * caller must add it.
     */
    public Layer duplicateLayer(Layer existingLayer) {
        try {
            Layer newLayer = null;
            if (existingLayer instanceof WatermarkLayer) {
                // Can't be duplicated
            } else if (existingLayer instanceof DefaultWatermarkLayer) {
                // Can't be duplicated
            } else if (existingLayer instanceof BackgroundFrameLayer) {
                // Can't be duplicated
            } else if (existingLayer instanceof PencilSketchLayer) {
                // Can't be duplicated
            } else if (existingLayer instanceof CharacterLayer) {
                newLayer = duplicateLayer((CharacterLayer) existingLayer);
            } else if (existingLayer instanceof TextLayer) {
                newLayer = duplicateLayer((TextLayer) existingLayer);
            } else if (existingLayer instanceof TaggedImageLayer) {
                newLayer = duplicateLayer((TaggedImageLayer) existingLayer);
            } else if (existingLayer instanceof ClipArtLayer) {
                newLayer = duplicateLayer((ClipArtLayer) existingLayer);
            } else if (existingLayer instanceof ImageLayer) {
                newLayer = duplicateLayer((ImageLayer) existingLayer);
            }

            // The copy is moved 50 pixels up and left, clamped at 0. For example, (30, 200)
            // becomes (0, 150). Coordinates that are already 0 or negative are left unchanged.
            if (newLayer != null) {
                Point basePosition = newLayer.getPosition();
                int xShift = basePosition.x;
                if (xShift > 0) {
                    xShift = xShift - 50;
                    if (xShift < 0) {
                        xShift = 0;
                    }
                }

                int yShift = basePosition.y;
                if (yShift > 0) {
                    yShift = yShift - 50;
                    if (yShift < 0) {
                        yShift = 0;
                    }
                }
                newLayer.setPosition(new Point(xShift, yShift));
            }

            return newLayer;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The bitmap is copied as a mutable bitmap, so the two layers share no pixels and recycling
     * one leaves the other intact. generateNewId keeps the copy from reusing the original's id.
     */
    public ClipArtLayer duplicateLayer(ClipArtLayer existingLayer) throws JSONException {
        ClipArtLayer newLayer = new ClipArtLayer(this, null, existingLayer.toTemplateJsonObject(), (Layer.SimpleLayerCallbacks) parentActivity);
        newLayer.generateNewId();
        newLayer.bitmap = existingLayer.bitmap.copy(existingLayer.bitmap.getConfig(), true);
        newLayer.getElementView().setImageBitmap(newLayer.bitmap);
        return newLayer;
    }

    /**
     * Built as a TaggedImageLayer but returned as an ImageLayer. The copied bitmap is passed to
     * the constructor, and the element view is set from the new layer's bitmap.
     */
    public ImageLayer duplicateLayer(TaggedImageLayer existingLayer) throws JSONException {
        TaggedImageLayer newLayer = new TaggedImageLayer(this, null, existingLayer.toTemplateJsonObject(), existingLayer.bitmap.copy(existingLayer.bitmap.getConfig(), true), (Layer.SimpleLayerCallbacks) parentActivity);
        newLayer.generateNewId();
        newLayer.getElementView().setImageBitmap(newLayer.bitmap);
        return newLayer;
    }

    public ImageLayer duplicateLayer(ImageLayer existingLayer) throws JSONException {
        ImageLayer newLayer = new ImageLayer(this, null, existingLayer.toTemplateJsonObject(), existingLayer.bitmap.copy(existingLayer.bitmap.getConfig(), true), (Layer.SimpleLayerCallbacks) parentActivity);
        newLayer.generateNewId();
        newLayer.getElementView().setImageBitmap(newLayer.bitmap);
        return newLayer;
    }

    /**
     * Returned as a TextLayer. The copy carries only what the template JSON holds, plus a new id.
     */
    public TextLayer duplicateLayer(CharacterLayer existingLayer) throws JSONException {
        CharacterLayer newLayer = new CharacterLayer(this, null, existingLayer.toTemplateJsonObject(), (Layer.SimpleLayerCallbacks) parentActivity);
        newLayer.generateNewId();
        return newLayer;
    }

    public TextLayer duplicateLayer(TextLayer existingLayer) throws JSONException {
        TextLayer newLayer = new TextLayer(this, null, existingLayer.toTemplateJsonObject(), (Layer.SimpleLayerCallbacks) parentActivity);
        newLayer.generateNewId();
        return newLayer;
    }

    /**
     * Inserts just before the last layer, so the default watermark stays on top. Example: [W] plus
     * A gives [A, W], and adding B then gives [A, B, W]. On an empty list the index would be -1
     * and the insert would throw.
     */
    public void addLayer(Layer layer) {
        int insertPosition = layers.size() - 1;
        addLayer(layer, insertPosition);
    }

    /**
     * The list and the container's children are inserted at the same index, which keeps their
     * orders identical.
     */
    public void addLayer(Layer layer, int insertPosition) {
        log("addLayer (" + insertPosition + ") : (" + layers.size() + ") " + (layers.size() - insertPosition));
        layers.add(insertPosition, layer);
        layerContainer.addView(layer.getRootView(), insertPosition);
    }

    public int getIndexOfLayer(Layer layer) {
        return layers.indexOf(layer);
    }

    /**
     * Removes from both the list and the container. A layer that is not present leaves both
     * unchanged.
     */
    public void removeLayer(Layer layer) {
        layers.remove(layer);
        layerContainer.removeView(layer.getRootView());
    }

    /**
     * Returns the live list, so callers that modify it bypass the container view updates.
     */
    public ArrayList<Layer> getLayers() {
        return layers;
    }

    /**
     * A new list without the default watermark, sorted by animation index in ascending order. The
     * sort is stable, so layers with equal indices keep their stacking order.
     */
    public ArrayList<Layer> getAnimatableLayers() {
        ArrayList<Layer> layersToReturn = new ArrayList<>();
        for (Layer layer : layers) {
            if (!(layer instanceof DefaultWatermarkLayer)) {
                layersToReturn.add(layer);
            }
        }

        Collections.sort(layersToReturn, new Comparator<Layer>() {
            @Override
            public int compare(Layer o1, Layer o2) {
                return o1.getAnimationIndex() - o2.getAnimationIndex();
            }
        });
        return layersToReturn;
    }

    /**
     * Returns the first layer with that id, or null.
     */
    public Layer getLayerById(int id) {
        for (Layer layer : layers) {
            if (layer.getId() == id) {
                return layer;
            }
        }
        return null;
    }

    public FbbAppCompatActivity getParentActivity() {
        return parentActivity;
    }

    public Context getContext() {
        return context;
    }

    public Size getSize() {
        return size;
    }

    public Size getMaxSize() {
        return maxSize;
    }

    /**
     * Sets the logical size and the root's layout size. It centers the root when it is more than
     * 350 pixels shorter than the max height, and pins it to the top otherwise, then lets the
     * watermark adjust.
     */
    protected void updateRootViewSize(Size size) {
        this.size = size;

        rootViewLayoutParams.width = size.getWidth();
        rootViewLayoutParams.height = size.getHeight();

        log("updateRootViewSize " + size.getHeight() + "," + getMaxSize().getHeight() + " ,, " + (size.getHeight() < getMaxSize().getHeight() - 200));
        if (size.getHeight() < getMaxSize().getHeight() - DIFFERENCE_TO_GRAVITY_CALCULATION) {
            log("Setting to CENTER ");
            rootViewLayoutParams.gravity = Gravity.CENTER;
        } else {
            log("Setting to CENTER Gravity.TOP|Gravity.CENTER_HORIZONTAL");
            rootViewLayoutParams.gravity = Gravity.TOP| Gravity.CENTER_HORIZONTAL;
        }
        rootView.setLayoutParams(rootViewLayoutParams);
        onRootViewSizeChanged();
    }

    /**
     * Moves the default watermark back inside only when it is shown and no longer fully within the
     * new bounds.
     */
    protected void onRootViewSizeChanged() {
        if (defaultWatermarkLayer != null && !defaultWatermarkLayer.isHidden() && !defaultWatermarkLayer.isCompletelyInsideEditor()) {
            defaultWatermarkLayer.adjustPositionToFitInsideEditor();
        }
    }

    /**
     * The previous selection is cleared first. Every layer is then dimmed to half opacity and made
     * non-clickable, and only the new layer is restored. The argument must not be null.
     */
    public void setSelectedLayer(final Layer selectedLayer) {
        clearSelectedLayer();
        this.selectedLayer = selectedLayer;
        this.selectedLayer.setSelected(true);
        llButtonPanelControls.setVisibility(View.INVISIBLE);
        for (Layer layer : layers) {
            if (layer != null) {
                layer.getRootView().setClickable(false);
                layer.getRootView().setAlpha(0.5f);
            }
        }

        selectedLayer.getRootView().setClickable(true);
        selectedLayer.getRootView().setAlpha(1f);

        // The tutorial is shown after 100 ms, and only if the layer is still selected by then.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (selectedLayer != null && selectedLayer.isSelected) {
                        selectedLayer.showTutorialsIfNecessary();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 100);

        floatingOverlayLayerButtonPanel.setVisibility(View.VISIBLE);
        updateFloatingOverlayButtonPanelBasedOnSelectedLayer();
    }

    public boolean hasSelectedLayer() {
        return selectedLayer != null;
    }

    /**
     * Restores the opacity and clickability of every layer, deselects the current layer, shows the
     * button panel and hides the floating panel.
     */
    public void clearSelectedLayer() {
        for (Layer layer : layers) {
            if (layer != null) {
                layer.getRootView().setClickable(true);
                layer.getRootView().setAlpha(1f);
            }
        }

        if (selectedLayer != null) {
            selectedLayer.setSelected(false);
            selectedLayer = null;
        }

        llButtonPanelControls.setVisibility(View.VISIBLE);
        hideFloatingOverlayLayerButtonPanel();
    }

    public Layer getSelectedLayer() {
        return selectedLayer;
    }

    /**
     * GIF export is on unless turned off.
     */
    public static Boolean isExportAsGifEnabled(Context context) {
        return FbbUtils.getBooleanFromSharedPreferences(context, IS_EXPORT_AS_GIF_ENABLED, true);
    }

    public static void setIsExportAsGifEnabled(Context context, boolean isEnabled) {
        FbbUtils.saveToSharedPreferences(context, IS_EXPORT_AS_GIF_ENABLED, isEnabled);
    }

    /**
     * The repeat-count option is hidden unless turned on.
     */
    public static Boolean isAnimationRepeatCountEnabled(Context context) {
        return FbbUtils.getBooleanFromSharedPreferences(context, IS_ANIMATION_REPEAT_COUNT_ENABLED, false);
    }

    public static void setAnimationRepeatCountEnabled(Context context, boolean isEnabled) {
        FbbUtils.saveToSharedPreferences(context, IS_ANIMATION_REPEAT_COUNT_ENABLED, isEnabled);
    }

    /**
     * MP4 export needs Lollipop or newer and is off by default even there.
     */
    public static Boolean isExportAsMp4Enabled(Context context) {
        if (FbbApplication.isAndroidLollipop5_0OrGreater) {
            return FbbUtils.getBooleanFromSharedPreferences(context, IS_EXPORT_AS_MP4_ENABLED, false);
        } else {
            return false;
        }
    }

    public static void setIsExportAsMp4Enabled(Context context, boolean isEnabled) {
        FbbUtils.saveToSharedPreferences(context, IS_EXPORT_AS_MP4_ENABLED, isEnabled);
    }


    /**
     * Fallback export. It copies the container's drawing cache into a new bitmap and then disables
     * the cache.
     */
    private Bitmap exportAsBitmapUsingDrawingCache() {
        layerContainer.setDrawingCacheEnabled(true);
        Bitmap bitmapToReturn = Bitmap.createBitmap(layerContainer.getDrawingCache());
        layerContainer.setDrawingCacheEnabled(false);
        log("exportAsBitmapUsingDrawingCache using drawing cache : " + bitmapToReturn + " || " + bitmapToReturn.getByteCount());
        return bitmapToReturn;
    }

    /**
     * Renders the container into a bitmap scaled by the given factor. For example, 0.5 on a
     * 1000x800 container gives 500x400. Dimensions are truncated, not rounded to even.
     */
    public Bitmap exportAsBitmapForTemporaryUse(float requiredScalingFactorForGifCanvas) {
        final int originalCanvasWidth = layerContainer.getWidth();
        final int originalCanvasHeight = layerContainer.getHeight();
        int canvasWidthToUse = (int) (originalCanvasWidth * requiredScalingFactorForGifCanvas);
        int canvasHeightToUse = (int) (originalCanvasHeight * requiredScalingFactorForGifCanvas);

        Bitmap baseBitmap = Bitmap.createBitmap(canvasWidthToUse, canvasHeightToUse, Bitmap.Config.ARGB_8888);

        Canvas cacheCanvas = new Canvas(baseBitmap);
        layerContainer.layout(0, 0, originalCanvasWidth, originalCanvasHeight);

        cacheCanvas.scale(requiredScalingFactorForGifCanvas, requiredScalingFactorForGifCanvas);
        layerContainer.draw(cacheCanvas);

        return baseBitmap;
    }

    /**
     * Draws the container at its current size. On an exception or Error (such as out of memory) it
     * runs the garbage collector and falls back to the drawing cache.
     */
    public Bitmap exportAsBitmap() {

        try {
            Bitmap bitmapToReturn = Bitmap.createBitmap(layerContainer.getWidth(), layerContainer.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas cacheCanvas = new Canvas(bitmapToReturn);
            layerContainer.layout(0, 0, layerContainer.getWidth(), layerContainer.getHeight());
            layerContainer.draw(cacheCanvas);
            return bitmapToReturn;
        } catch (Exception e) {
            FbbUtils.triggerGarbageCollector();
            e.printStackTrace();
            return exportAsBitmapUsingDrawingCache();
        } catch (Error e) {
            FbbUtils.triggerGarbageCollector();
            e.printStackTrace();
            return exportAsBitmapUsingDrawingCache();
        }
    }


    /**
     * initialize gives all four sides the same padding, so the left value stands for every side.
     */
    public int getLayerContainerPaddingInPx() {
        return layerContainer.getPaddingLeft();
    }

    public Size getExpectedImageSize() {
        return Size.from(layerContainer);
    }
    
    /**
     * Scales the container size by getRequiredScalingFactor. For example, a 900x900 container gets
     * 2.25 and yields about 2025x2025.
     */
    public Size getExpectedHighDefinitionImageSize() {
        Size baseSize = Size.from(layerContainer);
        float requiredScalingFactor = getRequiredScalingFactor(baseSize);
        
        return Size.multiplyBy(baseSize, requiredScalingFactor);
    }
    
    
    public static void setRequiredScalingFactor(Context context, float scalingFactor) {
        FbbUtils.saveToSharedPreferences(context, EDITOR_CANVAS_SCALING_TO_USE, scalingFactor);
    }

    /**
     * A stored non-zero factor overrides everything. Otherwise larger canvases get smaller
     * factors: over 1800 gives 1.25, over 1500 gives 1.5, over 1000 gives 2, over 800 gives 2.25,
     * over 550 gives 2.5, and anything smaller gives 3. The test uses whichever side is larger.
     */
    public float getRequiredScalingFactor(Size baseSize) {
        float storedCanvasScaling = FbbUtils.getFloatFromSharedPreferences(context, EDITOR_CANVAS_SCALING_TO_USE, 0f);

        if (storedCanvasScaling != 0f) {
            return storedCanvasScaling;
        }

        float requiredScalingFactor = 1f;
        if (baseSize.width > 1800 || baseSize.height > 1800) {
            requiredScalingFactor = 1.25f;
        } else if (baseSize.width > 1500 || baseSize.height > 1500) {
            requiredScalingFactor = 1.5f;
        } else if (baseSize.width > 1000 || baseSize.height > 1000) {
            requiredScalingFactor = 2f;
        } else if (baseSize.width > 800 || baseSize.height > 800) {
            requiredScalingFactor = 2.25f;
        } else if (baseSize.width > 550 || baseSize.height > 550) {
            requiredScalingFactor = 2.5f;
        } else {
            requiredScalingFactor = 3.0f;
        }

        log("Using Scaling Factor : " + requiredScalingFactor + " for - " + baseSize + " to reach : " + Size.multiplyBy(baseSize, requiredScalingFactor));
        return requiredScalingFactor;
    }

    public static void setRequiredScalingFactorForGifCanvas(Context context, float scalingFactor) {
        FbbUtils.saveToSharedPreferences(context, EDITOR_CANVAS_SCALING_TO_USE_FOR_GIF_CANVAS, scalingFactor);
    }

    /**
     * A stored non-zero factor wins. Otherwise the size cap depends on duration: 1400 under 5 s,
     * 900 over 15 s, 1000 in between. A factor is computed only when a side exceeds the cap, and 1
     * is kept otherwise.
     */
    public float getScalingFactorForGifCanvas(Size baseSize, long animationDuration) {
        float storedCanvasScaling = FbbUtils.getFloatFromSharedPreferences(context, EDITOR_CANVAS_SCALING_TO_USE_FOR_GIF_CANVAS, 0f);

        if (storedCanvasScaling != 0f) {
            return storedCanvasScaling;
        }

        float requiredScalingFactor = 1f;
        if (animationDuration < 5000) {
            if (baseSize.width > 1400 || baseSize.height > 1400) {
                requiredScalingFactor = (float) FileIconLoader.getScaleFactorForDesiredSize(baseSize.getWidth(), baseSize.getHeight(), new Size(1400, 1400));
            }
        } else if (animationDuration > 15000) {
            if (baseSize.width > 900 || baseSize.height > 900) {
                requiredScalingFactor = (float) FileIconLoader.getScaleFactorForDesiredSize(baseSize.getWidth(), baseSize.getHeight(), new Size(900, 900));
            }
        } else {
            if (baseSize.width > 1000 || baseSize.height > 1000) {
                requiredScalingFactor = (float) FileIconLoader.getScaleFactorForDesiredSize(baseSize.getWidth(), baseSize.getHeight(), new Size(1000, 1000));
            }
        }


        log("Using Scaling Factor : " + requiredScalingFactor + " for - " + baseSize + " to reach : " + Size.multiplyBy(baseSize, requiredScalingFactor));


        return requiredScalingFactor;
    }

    /**
     * Draws the container through a factor computed for fitting it into its own size, falling back
     * to exportAsBitmap on failure. The result is then reduced to sticker size and passed to the
     * listener synchronously on the calling thread.
     */
    public void exportAsBitmapWithScale(FileIconLoader.OnFileIconLoaderListener listener) {
        Bitmap baseBitmap = null;
        try {
            final int originalCanvasWidth = layerContainer.getWidth();
            final int originalCanvasHeight = layerContainer.getHeight();

            float requiredScalingFactor = (float) FileIconLoader.getScaleFactorForDesiredSize(originalCanvasWidth, originalCanvasHeight, new Size(originalCanvasWidth, originalCanvasHeight));
            final float scaledWidthToUse = originalCanvasWidth * requiredScalingFactor;
            final float scaledHeightToUse = originalCanvasHeight * requiredScalingFactor;

            baseBitmap = Bitmap.createBitmap((int) scaledWidthToUse, (int) scaledHeightToUse, Bitmap.Config.ARGB_8888);
            Canvas cacheCanvas = new Canvas(baseBitmap);
            layerContainer.layout(0, 0, originalCanvasWidth, originalCanvasHeight);

            cacheCanvas.scale(requiredScalingFactor, requiredScalingFactor);
            layerContainer.draw(cacheCanvas);

            log(" ~~~~~~~~~~\n - scalingFactor : " + requiredScalingFactor);
            log("original Size : " + originalCanvasWidth + ", " + originalCanvasHeight);
            log("scaled Size : " + scaledWidthToUse + ", " + scaledHeightToUse);
            log(" ~~~~~~~~~~\n\n exportWithScale - done : ");
        } catch (Error e) {
            log("using backup exportAsBitmap due to Error : " + e);
            e.printStackTrace();
            baseBitmap = null;
        } catch (Exception e) {
            log("using backup exportAsBitmap due to Exception : " + e);
            e.printStackTrace();
            baseBitmap = null;
        }

        if (baseBitmap == null) {
            baseBitmap = exportAsBitmap();
        }
        Bitmap scaledBitmap = FileIconLoader.scaleBitmapToStickerSize(baseBitmap);

        log("export and resize : " + Size.from(baseBitmap) + " to " + Size.from(scaledBitmap));
        listener.onFileIconLoadingComplete(scaledBitmap);

    }

    /**
     * With shouldScale, it draws using the HD scaling factor and falls back to exportAsBitmap on
     * any failure. Otherwise it returns the plain export.
     */
    private void exportAsBitmapWithScale_Ununsed(boolean shouldScale, FileIconLoader.OnFileIconLoaderListener listener) {
        if (shouldScale) {
            try {
                final int originalCanvasWidth = layerContainer.getWidth();
                final int originalCanvasHeight = layerContainer.getHeight();
                float requiredScalingFactor = getRequiredScalingFactor(new Size(originalCanvasWidth, originalCanvasHeight));
                final float scaledWidthToUse = originalCanvasWidth * requiredScalingFactor;
                final float scaledHeightToUse = originalCanvasHeight * requiredScalingFactor;

                Bitmap baseBitmap = Bitmap.createBitmap((int) scaledWidthToUse, (int) scaledHeightToUse, Bitmap.Config.ARGB_8888);
                Canvas cacheCanvas = new Canvas(baseBitmap);
                layerContainer.layout(0, 0, originalCanvasWidth, originalCanvasHeight);

                cacheCanvas.scale(requiredScalingFactor, requiredScalingFactor);
                layerContainer.draw(cacheCanvas);

                log(" ~~~~~~~~~~\n - scalingFactor : " + requiredScalingFactor);
                log("original Size : " + originalCanvasWidth + ", " + originalCanvasHeight);
                log("scaled Size : " + scaledWidthToUse + ", " + scaledHeightToUse);
                log(" ~~~~~~~~~~\n\n exportWithScale - done : ");
                listener.onFileIconLoadingComplete(baseBitmap);
                return;
            } catch (Error e) {
                log("using backup exportAsBitmap due to Error : " + e);
                e.printStackTrace();
                listener.onFileIconLoadingComplete(exportAsBitmap());
                return;
            } catch (Exception e) {
                log("using backup exportAsBitmap due to Exception : " + e);
                e.printStackTrace();
                listener.onFileIconLoadingComplete(exportAsBitmap());
                return;
            }

        }

        log("Scale factor is 1, not using scaling in view");
        listener.onFileIconLoadingComplete(exportAsBitmap());
    }

    /**
     * True while a draft JSON is built and encrypted. It is cleared before the file write and on
     * any exception.
     */
    public boolean isSavingDraftInProgress = false;

    /**
     * Creates the session's draft folder, writes an editor preview image, then encrypts the draft
     * JSON into config.dat. It returns the write result, and on any exception shows a toast and
     * returns false.
     */
    public boolean saveAsDraft() throws Exception {
        log("saveAsDraft : " + isSavingDraftInProgress);
        boolean fileCreated = false;
        try {
            isSavingDraftInProgress = true;
            File templateFolder = getDraftDirectory();
            templateFolder.mkdirs();
            JSONObject templateConfiguration = toDraftJsonObject();
            FbbUtils.saveBitmapToFile(new File(templateFolder, FileIconLoader.changeFileExtensionToEditorAsset("editor.png")), exportAsBitmap(), Bitmap.CompressFormat.PNG, 100);

            File templateFile = new File(templateFolder, "config.dat");
            String secureTemplateConfiguration = AESHelper.doEncryption(templateConfiguration.toString());
            isSavingDraftInProgress = false;

            // Set before writing so the drafts list reloads the next time it is shown.
            SelectOwnDraftsAndTemplatesFragment.reloadOwnTemplatesOnShow = true;
            fileCreated = FbbUtils.createAndSaveFile(templateFile.getAbsolutePath(), secureTemplateConfiguration);
        } catch (Exception e) {
            isSavingDraftInProgress = false;
            FbbUtils.showShortToast(parentActivity, "Failed to save as template");
            fileCreated = false;
        }
        return fileCreated;
    }

    /**
     * Reuses the exported image's id as the session, so the folder is that image's folder. The
     * folder's existing contents are deleted first, then uniqueId.dat and the encrypted config.dat
     * are written. No preview image is written here.
     */
    public boolean saveAsEditableExportedEditorImage(ExportedEditorImage editableExportedEditorImage) throws Exception {
        log("saveAsEditableExportedEditorImage : " + isSavingDraftInProgress);
        try {
            isSavingDraftInProgress = true;
            sessionId = editableExportedEditorImage.getId();

            File templateFolder = getDraftDirectory();
            if (templateFolder.exists()) {
                FbbFileSystem.deleteRecursive(templateFolder, false);
            } else {
                templateFolder.mkdirs();
            }

            JSONObject templateConfiguration = toDraftJsonObject();
            log("saveAsEditableExportedEditorImage config : " + templateConfiguration.toString(2));

            File templateFile = new File(templateFolder, "config.dat");
            String secureTemplateConfiguration = AESHelper.doEncryption(templateConfiguration.toString());
            isSavingDraftInProgress = false;

            FbbUtils.createAndSaveFile(new File(templateFolder, "uniqueId.dat").getAbsolutePath(), editableExportedEditorImage.getUniqueId());

            return FbbUtils.createAndSaveFile(templateFile.getAbsolutePath(), secureTemplateConfiguration);
        } catch (Exception e) {
            isSavingDraftInProgress = false;
            return false;
        }
    }

    /**
     * Like toJsonObject, but it also records the session id and the work-in-progress flag, and it
     * writes each layer with its draft form. Sketch and default watermark layers are left out.
     */
    @CallSuper
    protected JSONObject toDraftJsonObject() throws JSONException {
        JSONObject templateConfiguration = new JSONObject();
        templateConfiguration.put("sessionId", sessionId);
        templateConfiguration.put("isWorkInProgress", isWorkInProgress);
        templateConfiguration.put("maxSize", getMaxSize().toJsonObject());
        templateConfiguration.put("size", getSize().toJsonObject());
        templateConfiguration.put("editorSizeType", editorSizeType.toString());
        templateConfiguration.put("editorLayoutType", editorLayoutType != null ? editorLayoutType.toString() : null);

        templateConfiguration.put("backgroundColor", backgroundColor);
        templateConfiguration.put("backgroundPattern", backgroundPattern);

        if (selectedEditorAnimationPreset != null) {
            templateConfiguration.put("selectedEditorAnimationPreset", selectedEditorAnimationPreset.toJsonObject());
        }
        templateConfiguration.put("selectedEditorAnimationLastFrameDelay", selectedEditorAnimationLastFrameDelay);
        templateConfiguration.put("selectedEditorAnimationRepeatCount", selectedEditorAnimationRepeatCount);

        JSONArray layersConfiguration = new JSONArray();
        // A separate counter keeps the JSON array free of gaps where layers are skipped.
        int layerConfigurationIndex = 0;
        for (Layer layer : getLayers()) {
            if (layer instanceof PencilSketchLayer) {
                continue;
            } else if (layer instanceof DefaultWatermarkLayer) {
                continue;
            } else {
                layersConfiguration.put(layerConfigurationIndex, layer.toDraftJsonObject());
                layerConfigurationIndex++;
            }
        }
        templateConfiguration.put("layers", layersConfiguration);
        return templateConfiguration;
    }

    /**
     * Work in progress is stored under the drafts directory and everything else under the
     * exported-images directory, in a folder named after the session id.
     */
    public File getDraftDirectory() {
        if (isWorkInProgress) {
            return new File(FbbFileSystem.getDraftWorksDirectory(), sessionId + "");
        } else {
            return new File(FbbFileSystem.getExportedImagesDirectory(), sessionId + "");
        }
    }

    /**
     * Unlike getDraftDirectory, this chooses the folder by whether the editor was opened from a
     * draft template, and names it after the given id.
     */
    public File getDraftDirectoryFor(long id) {
        if (isFromDraftTemplate) {
            return new File(FbbFileSystem.getDraftWorksDirectory(), id + "");
        } else {
            return new File(FbbFileSystem.getExportedImagesDirectory(), id + "");
        }
    }


    /**
     * Narrows the seek bar by 48dp and surrounds it with a 24dp minus button on the left and a
     * 24dp plus button on the right. The seek bar must have a fixed pixel width.
     */
    protected void addPlusAndMinusButtonsToSeekBar(SeekBar seekBar, View.OnClickListener minusClickListener, View.OnClickListener plusClickListener) {
        ViewGroup layout = (ViewGroup) seekBar.getParent();

        int position = layout.indexOfChild(seekBar);

        ViewGroup.LayoutParams layoutParams = seekBar.getLayoutParams();
        layoutParams.width = layoutParams.width - FbbUtils.convertDpToPixels(context, 48);
        seekBar.setLayoutParams(layoutParams);

        View plusButtonLayout = LayoutInflater.from(context).inflate(R.layout.partial_popup_seekbar_plus_button, null, false);

        plusButtonLayout.setOnClickListener(plusClickListener);
        // Plus is inserted after the seek bar before minus is inserted at the seek bar's old
        // index. Inserting minus first would shift the seek bar and put plus between them.
        layout.addView(plusButtonLayout, position + 1);
        ViewGroup.LayoutParams plusButtonLayoutParams = plusButtonLayout.getLayoutParams();

        plusButtonLayoutParams.width = FbbUtils.convertDpToPixels(context, 24);
        plusButtonLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        plusButtonLayout.setLayoutParams(plusButtonLayoutParams);

        View minusButtonLayout = LayoutInflater.from(context).inflate(R.layout.partial_popup_seekbar_minus_button, null, false);

        minusButtonLayout.setOnClickListener(minusClickListener);
        layout.addView(minusButtonLayout, position);

        ViewGroup.LayoutParams minusButtonLayoutParams = minusButtonLayout.getLayoutParams();
        minusButtonLayoutParams.width = FbbUtils.convertDpToPixels(context, 24);
        minusButtonLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        minusButtonLayout.setLayoutParams(minusButtonLayoutParams);

    }

    /**
     * True only for a transparent color with no pattern.
     */
    public boolean isTransparentBackground() {
        return backgroundColor == Color.TRANSPARENT && backgroundPattern == null;
    }

    /**
     * Tags are the runtime class's simple name, so subclasses log under their own names.
     */
    public void log(String message) {
        FbbUtils.log(getClass().getSimpleName(), message);
    }

    public void logError(String message) {
        FbbUtils.logError(getClass().getSimpleName(), message);
    }

    public void logWarning(String message) {
        FbbUtils.logWarning(getClass().getSimpleName(), message);
    }

    /**
     * Back is consumed, in this order, to clear a selection, while a preview blocks touches, or
     * while the order popup is open. The popup stays open in that last case.
     */
    public boolean handleBackPressed() {
        if (getSelectedLayer() != null) {
            clearSelectedLayer();
            return true;
        } else if (isTouchBlockedForAnimationPreview()) {
            log("isTouchBlockedForAnimationPreview is true");
            return true;
        } else if (isAnimationOrderPopupVisible()) {
            return true;
        }
        return false;
    }

    /**
     * Every field must be set before initialize runs, because it reads them all. The session id
     * starts as the current time in milliseconds, and both size and maxSize start at maximumSize.
     */
    public Editor(Activity parentActivity, ZoomLayout rootView, Template template, JSONObject editorConfiguration, EditorSizeType editorSizeType, EditorLayoutType editorLayoutType, EditorLayoutPreset editorLayoutPreset, int parentStickerPackId, long stickerItemIdToEdit, FrameLayout buttonPanel, FrameLayout floatingOverlayLayerButtonPanel, Size maximumSize, EditorCallbacks listener) {
        sharedInstance = this;
        this.parentActivity = (FbbAppCompatActivity) parentActivity;
        this.context = parentActivity.getApplicationContext();
        this.template = template;
        this.savedInstanceStateConfiguration = editorConfiguration;
        this.rootView = rootView;
        this.editorSizeType = editorSizeType;
        this.editorLayoutType = editorLayoutType;
        this.editorLayoutPreset = editorLayoutPreset;
        this.buttonPanel = buttonPanel;
        this.floatingOverlayLayerButtonPanel = floatingOverlayLayerButtonPanel;
        this.size = maximumSize;
        this.maxSize = maximumSize;

        this.parentStickerPackId = parentStickerPackId;
        this.stickerItemIdToEdit = stickerItemIdToEdit;

        this.parentListener = listener;

        this.isFromDraftTemplate = false;
        this.isFromExporedEditorImageTemplate = false;
        this.isWorkInProgress = true;
        this.sessionId = new Date().getTime();

        initialize();
    }

    /**
     * The last constructed editor, or null after setWorkInProgress(true).
     */
    public static Editor getSharedInstance() {
        return sharedInstance;
    }

    public int getParentStickerPackId() {
        return parentStickerPackId;
    }

    public long getStickerItemIdToEdit() {
        return stickerItemIdToEdit;
    }

    /**
     * Scales saved-state geometry to the current editor size while layers are rebuilt from JSON.
     */
    public static class DraftTemplateHelper {
        /**
         * The ratios are static. doInit sets them for one saved-state restore, which puts them
         * back to 1 once its layers are read.
         */
        static double widthRatio = 1., heightRatio = 1.;

        /**
         * Both ratios become the smaller of the width and height ratios, so proportions are kept.
         * For example, a 1000x1200 draft restored into 800x1500 gives min(0.8, 1.25) = 0.8, and
         * the draft size then becomes 800x960.
         */
        private static void doInit(Editor editor, Size baseDraftSize) {
            Size newSize = editor.getMaxSize();
            widthRatio = (newSize.getWidth() * 1.0) / baseDraftSize.getWidth();
            heightRatio = (newSize.getHeight() * 1.0) / baseDraftSize.getHeight();
            widthRatio = Math.min(widthRatio, heightRatio);
            heightRatio = widthRatio;
        }

        /**
         * Truncates toward zero. For example, 333 at 0.8 gives 266.
         */
        public static int convertWidthUsingRatio(int width) {
            return (int) (width * widthRatio);
        }

        public static int convertHeightUsingRatio(int height) {
            return (int) (height * heightRatio);
        }

        public static Size convertSizeUsingRatio(Size size) {
            return new Size(convertWidthUsingRatio(size.getWidth()), convertHeightUsingRatio(size.getHeight()));
        }
    }

    /**
     * Collage layout types. The names are stored in JSON through toString and read back through
     * from.
     */
    public enum EditorLayoutType {
        P,
        P_1X_1X, P_1X_1X_1X,
        L, L_2X;

        /**
         * The constant names are already upper case, so this returns the name unchanged.
         */
        public String toString() {
            return this.name().toUpperCase();
        }

        /**
         * Returns null for a null or unrecognized string, which addLayoutTypeLayersIfRequired
         * treats as having no layout.
         */
        public static EditorLayoutType from(String editorLayoutTypeStr) {
            EditorLayoutType editorLayoutType = null;

            if (editorLayoutTypeStr == null) {
                editorLayoutType = null;
            } else {
                switch (editorLayoutTypeStr) {
                    case "P":
                        editorLayoutType = P;
                        break;
                    case "P_1X_1X":
                        editorLayoutType = P_1X_1X;
                        break;
                    case "P_1X_1X_1X":
                        editorLayoutType = P_1X_1X_1X;
                        break;
                    case "L":
                        editorLayoutType = L;
                        break;
                    case "L_2X":
                        editorLayoutType = L_2X;
                        break;
                    default:
                        editorLayoutType = null;
                }
            }

            return editorLayoutType;
        }

        /**
         * Every constant currently maps to PORTRAIT.
         */
        public EditorSizeType getEditorSizeType() {
            EditorSizeType baseSize = EditorSizeType.PORTRAIT;
            switch (this) {
                case P:
                case P_1X_1X:
                case P_1X_1X_1X:
                    baseSize = EditorSizeType.PORTRAIT;
                    break;
            default:
                baseSize = EditorSizeType.PORTRAIT;
                break;
            }

            return baseSize;
        }

        /**
         * Loads a preview image named after the constant from the collage assets. It returns null
         * if the asset is missing or cannot be decoded. The stream is closed by
         * try-with-resources.
         */
        public Bitmap getPreviewImage(Context context) {
            Bitmap baseBitmap = null;
            try (InputStream is = context.getAssets().open("editor/layoutTypes/collages/" + name() + ".png")) {
                baseBitmap = BitmapFactory.decodeStream(is);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return baseBitmap;
        }
        /**
         * Collage cells start without a bitmap, since this returns null for every editor.
         */
        public static Bitmap getDefaultBitmapForImageLayer(Editor editor) {
            return null;
        }

        /**
         * P and L add nothing. The other types split the canvas into equal cells, size each image
         * layer from the first cell's computed size, and stack the cells along the split axis.
         */
        public void addLayoutTypeLayers(Editor editor) {
            Layer.SimpleLayerCallbacks callbacks = (Layer.SimpleLayerCallbacks) editor.parentActivity;
            ImageLayer imageLayer1, imageLayer2, imageLayer3;
            Size baseSize = editor.getSize();

            switch (this) {
                case P:
                    break;
                case P_1X_1X:
                    // For example, a 1080x1600 canvas gives 1080x800 cells, with the second layer
                    // at y = 800.
                    baseSize = new Size(baseSize.getWidth(), baseSize.getHeight() / 2);
                    imageLayer1 = new ImageLayer(editor, null, getDefaultBitmapForImageLayer(editor), callbacks);
                    Size elementViewSize = imageLayer1.calculateMaxSizeForElementView(baseSize);
                    imageLayer1.updateElementViewSize(elementViewSize);
                    imageLayer1.setPosition(new Point(0, 0));


                    imageLayer2 = new ImageLayer(editor, null, getDefaultBitmapForImageLayer(editor), callbacks);
                    imageLayer2.updateElementViewSize(elementViewSize);
                    imageLayer2.setPosition(new Point(0, baseSize.getHeight()));

                    editor.addLayer(imageLayer1);
                    editor.addLayer(imageLayer2);
                    break;
                case P_1X_1X_1X:
                    // Thirds use integer division. For example, a height of 1600 gives 533-pixel
                    // cells at y = 0, 533 and 1066.
                    baseSize = new Size(baseSize.getWidth(), baseSize.getHeight() / 3);

                    imageLayer1 = new ImageLayer(editor, null, getDefaultBitmapForImageLayer(editor), callbacks);
                    elementViewSize = imageLayer1.calculateMaxSizeForElementView(baseSize);
                    imageLayer1.updateElementViewSize(elementViewSize);
                    imageLayer1.setPosition(new Point(0, 0));

                    imageLayer2 = new ImageLayer(editor, null, getDefaultBitmapForImageLayer(editor), callbacks);
                    imageLayer2.updateElementViewSize(elementViewSize);
                    imageLayer2.setPosition(new Point(0, baseSize.getHeight()));

                    imageLayer3 = new ImageLayer(editor, null, getDefaultBitmapForImageLayer(editor), callbacks);
                    imageLayer3.updateElementViewSize(elementViewSize);
                    imageLayer3.setPosition(new Point(0, baseSize.getHeight() * 2));

                    editor.addLayer(imageLayer1);
                    editor.addLayer(imageLayer2);
                    editor.addLayer(imageLayer3);
                    break;
                case L:
                    break;
                case L_2X:
                    // Splits the width instead. For example, 1080 wide gives 540-pixel cells at x
                    // = 0 and x = 540.
                    baseSize = new Size(baseSize.getWidth() / 2, baseSize.getHeight());
                    imageLayer1 = new ImageLayer(editor, null, getDefaultBitmapForImageLayer(editor), callbacks);
                    elementViewSize = imageLayer1.calculateMaxSizeForElementView(baseSize);

                    imageLayer1.updateElementViewSize(elementViewSize);
                    imageLayer1.setPosition(new Point(0, 0));

                    imageLayer2 = new ImageLayer(editor, null, getDefaultBitmapForImageLayer(editor), callbacks);
                    imageLayer2.updateElementViewSize(elementViewSize);
                    imageLayer2.setPosition(new Point(baseSize.getWidth(), 0));


                    editor.addLayer(imageLayer1);
                    editor.addLayer(imageLayer2);
                    break;
            }
        }
    }

    /**
     * The fields below belong to each enum constant and are shared by every editor. CUSTOM's base
     * image must be set on the constant before an editor uses it.
     */
    public enum EditorSizeType {
        PORTRAIT, LANDSCAPE, CUSTOM;

        public String baseImageFilePath;
        public Bitmap baseBitmap;

        public String toString() {
            return this.name().toUpperCase();
        }

        /**
         * The argument must not be null, because a switch on a null String throws
         * NullPointerException. Unknown names return null.
         */
        public static EditorSizeType from(String editorSizeTypeStr) {
            switch (editorSizeTypeStr) {
                case "PORTRAIT":
                    return PORTRAIT;
                case "LANDSCAPE":
                    return LANDSCAPE;
                case "CUSTOM":
                    return CUSTOM;
                default:
                    return null;
            }
        }
    }

    /**
     * Implemented by the hosting activity. The click callbacks arrive on the UI thread; the GIF
     * results and the MP4 result come from worker threads.
     */
    public interface EditorCallbacks {
        void onAddLayerButtonClicked_Image();
        void onAddLayerButtonClicked_Text();
        void onAddLayerButtonClicked_Character();
        void onAddLayerButtonClicked_ClipArt();
        void onRemoveDefaultWatermarkClicked();

        void onExportToDiskButtonClicked();
        void onExportToDiskHDButtonClicked();
        void onExportAsGifImageButtonClicked();
        void onExportAsMp4VideoButtonClicked();
        void onExportAsDraftButtonClicked();

        void onExportAsGifImageDone(File gifFile, Bitmap lastFrameBitmap, Size averageSize);
        void onExportAsGifImageFailed(String message);
        void onExportAsMp4VideoDone(File mp4File, Size averageSize);

        void onExportAsTemplateButtonClicked();
    }

    /**
     * Restores from saved JSON. It records the source draft or exported image, scales the saved
     * size to this screen, rebuilds layers by class name, and then restores the animation
     * settings.
     */
    public void initializeFromSavedInstanceStateConfiguration() throws JSONException {

        // The source's session id is kept as baseDraftTemplateId, so hasBaseDraftTemplate becomes
        // true for restored drafts with a positive id.
        if (savedInstanceStateConfiguration.optBoolean("isFromDraftTemplate", false)) {
            baseDraftTemplateId = savedInstanceStateConfiguration.getLong("sessionId");
            isFromDraftTemplate = true;
            isFromExporedEditorImageTemplate = false;

        } else if (savedInstanceStateConfiguration.optBoolean("isFromExportedEditorImageTemplate", false)) {
            baseDraftTemplateId = savedInstanceStateConfiguration.getLong("sessionId");
            isFromExporedEditorImageTemplate = true;
            isFromDraftTemplate = false;
        }

        // The ratios must be set before any layer is built, because layer constructors read them
        // while the array is being parsed.
        DraftTemplateHelper.doInit(this, Size.from(savedInstanceStateConfiguration.getJSONObject("size")));
        updateRootViewSize(DraftTemplateHelper.convertSizeUsingRatio(Size.from(savedInstanceStateConfiguration.getJSONObject("size"))));

        try {
            updateBackgroundTypeHint();
        } catch (Exception e) {
            e.printStackTrace();
        }
        JSONArray layersConfiguration = savedInstanceStateConfiguration.getJSONArray("layers");
        Layer.SimpleLayerCallbacks parentActivityAsLayerCallbacks = (Layer.SimpleLayerCallbacks) parentActivity;
        Layer layerToAdd;
        for (int i = 0; i < layersConfiguration.length(); i++) {

            layerToAdd = null;
            JSONObject layerConfiguration = layersConfiguration.getJSONObject(i);
            log("layerConfiguration : " + layerConfiguration);
            // Entries without a className are skipped.
            if (layerConfiguration.has("className")) {
                String layerClassName = layerConfiguration.getString("className");

                // Unknown class names are loaded as clip art layers
                switch (layerClassName) {
                    case "CharacterLayer":
                        layerToAdd = new CharacterLayer(this, null, layerConfiguration, parentActivityAsLayerCallbacks);
                        break;
                    case "TextLayer":
                        layerToAdd = new TextLayer(this, null, layerConfiguration, parentActivityAsLayerCallbacks);
                        break;
                    case "TaggedImageLayer":
                        layerToAdd = new TaggedImageLayer(this, null, layerConfiguration, parentActivityAsLayerCallbacks);
                        break;
                    case "ImageLayer":
                        layerToAdd = new ImageLayer(this, null, layerConfiguration, parentActivityAsLayerCallbacks);
                        break;
                    case "WatermarkLayer":
                        layerToAdd = new WatermarkLayer(this, null, layerConfiguration, parentActivityAsLayerCallbacks);
                        break;
                    case "BackgroundFrameLayer":
                        layerToAdd = new BackgroundFrameLayer(this, null, layerConfiguration, parentActivityAsLayerCallbacks);
                        break;
                    case "ClipArtLayer":
                    default:
                        layerToAdd = new ClipArtLayer(this, null, layerConfiguration, parentActivityAsLayerCallbacks);
                        break;
                }
                log("Added layer " + layerToAdd);
                if (layerToAdd != null) {
                    addLayer(layerToAdd);
                }
            }
        }
        // The ratios apply to this restore only; duplicates and later restores must not be rescaled.
        DraftTemplateHelper.widthRatio = DraftTemplateHelper.heightRatio = 1.;

        // Animation settings are restored after the layers, so a preset other than custom can
        // reassign the order of layers that already exist.
        if (savedInstanceStateConfiguration.has("selectedEditorAnimationPreset")) {
            selectedEditorAnimationPreset = EditorAnimationPreset.from(this, savedInstanceStateConfiguration.getJSONObject("selectedEditorAnimationPreset"));
            if (!(selectedEditorAnimationPreset instanceof CustomEditorAnimationPreset)) {
                selectedEditorAnimationPreset.setAnimationOrderToAllLayers();
            }
        }
        if (savedInstanceStateConfiguration.has("selectedEditorAnimationLastFrameDelay")) {
            setSelectedEditorAnimationLastFrameDelay(savedInstanceStateConfiguration.optInt("selectedEditorAnimationLastFrameDelay", 2000));
        }
        if (savedInstanceStateConfiguration.has("selectedEditorAnimationRepeatCount")) {
            setSelectedEditorAnimationRepeatCount(savedInstanceStateConfiguration.optInt("selectedEditorAnimationRepeatCount", 0));
        }
    }

    /**
     * Saves the template form under "editorConfiguration". A JSON failure leaves the bundle
     * unchanged.
     */
    public void onSaveInstanceState(Bundle outState) {
        try {

            JSONObject editorConfiguration = toJsonObject();
            outState.putString("editorConfiguration", editorConfiguration.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONObject toTemplate() throws JSONException {
        return toJsonObject();
    }

    /**
     * The template form of the editor. It differs from toDraftJsonObject in having no session
     * fields and in writing layers with toTemplateJsonObject. Subclasses extending it must call
     * super.
     */
    @CallSuper
    protected JSONObject toJsonObject() throws JSONException {
        JSONObject templateConfiguration = new JSONObject();
        templateConfiguration.put("maxSize", getMaxSize().toJsonObject());
        templateConfiguration.put("size", getSize().toJsonObject());

        templateConfiguration.put("editorSizeType", editorSizeType.toString());
        templateConfiguration.put("editorLayoutType", editorLayoutType != null ? editorLayoutType.toString() : null);

        templateConfiguration.put("backgroundColor", backgroundColor);
        templateConfiguration.put("backgroundPattern", backgroundPattern);

        if (selectedEditorAnimationPreset != null) {
            templateConfiguration.put("selectedEditorAnimationPreset", selectedEditorAnimationPreset.toJsonObject());
        }
        templateConfiguration.put("selectedEditorAnimationLastFrameDelay", selectedEditorAnimationLastFrameDelay);
        templateConfiguration.put("selectedEditorAnimationRepeatCount", selectedEditorAnimationRepeatCount);

        JSONArray layersConfiguration = new JSONArray();
        int layerConfigurationIndex = 0;
        for (Layer layer : getLayers()) {
            if (layer instanceof DefaultWatermarkLayer) {
                continue;
            } else if (layer instanceof PencilSketchLayer) {
                continue;
            } else {
                layersConfiguration.put(layerConfigurationIndex, layer.toTemplateJsonObject());
                layerConfigurationIndex++;
            }
        }
        templateConfiguration.put("layers", layersConfiguration);
        return templateConfiguration;
    }

    /**
     * When set, initializeRootView lets it size the editor instead of the size type.
     */
    EditorLayoutPreset editorLayoutPreset;

    /**
     * Shows the toast at most once until initialize runs again.
     */
    public void showResetDefaultValueOfLayerOptionTutorialIfRequired() {
        if (!isResetDefaultValueOfLayerOptionTutorialShown) {
            isResetDefaultValueOfLayerOptionTutorialShown = true;
            FbbUtils.showLongToast(parentActivity, parentActivity.getResources().getString(R.string.resetDefaultValueOfLayerOptionTutorialTitle));
        }
    }

    public static Boolean isMemeImagesDisabled(Context context) {
        return FbbUtils.getBooleanFromSharedPreferences(context, IS_MEME_IMAGES_DISABLED_STR, false);
    }

    public static void setIsMemeImagesDisabled(Context context, boolean isDisabled) {
        FbbUtils.saveToSharedPreferences(context, IS_MEME_IMAGES_DISABLED_STR, isDisabled);
    }

    /**
     * sessionId names the draft folder. baseDraftTemplateId is set only when restoring a draft or
     * exported image. The two source flags are mutually exclusive and start false.
     */
    protected long sessionId;
    protected long baseDraftTemplateId;
    protected boolean isWorkInProgress;
    protected boolean isFromDraftTemplate;
    protected boolean isFromExporedEditorImageTemplate;

    DefaultWatermarkLayer defaultWatermarkLayer;

    /**
     * Switching back to work in progress clears the shared instance. An exported image, when
     * given, also becomes the session, which moves getDraftDirectory to its id.
     */
    public void setWorkInProgress(boolean isWorkInProgress, ExportedEditorImage editableExportedImage) {
        this.isWorkInProgress = isWorkInProgress;
        if (this.isWorkInProgress) {
            sharedInstance = null;
        }
        if (editableExportedImage != null) {
            sessionId = editableExportedImage.getId();
        }
    }

    public boolean isWorkInProgress() {
        return isWorkInProgress;
    }

    public boolean hasBaseDraftTemplate() {
        return baseDraftTemplateId > 0;
    }

    /**
     * Returns 2000 whatever the context is.
     */
    public static int getCustomDelayWhenMakingShapeOfLayerFromConfiguration(Context context) {
        return 2000;
    }

    /**
     * The watermark layer and the remove button must already exist. initialize guarantees both
     * before this runs.
     */
    public void hideDefaultWatermarkLayerIfNecessary() {
        if (UserRegistrationManager.getInstance(context).isWatermarkHiddenForDevice()) {
            log("Hiding default watermark layer");
            defaultWatermarkLayer.hideFromEditor();
            llButtonPanelRemoveDefaultWatermarkButton.setVisibility(View.GONE);
        }
    }
}
