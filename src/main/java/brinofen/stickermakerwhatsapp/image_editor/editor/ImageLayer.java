/*
 * Shows one picture as an editor layer and gives the user tools to resize it, tint it, blur it,
 * crop it, erase its background and apply effect filters. Every constructor sets the shared
 * default size and then calls initialize, which builds the ImageView, reads saved-state or
 * template JSON, and, when no bitmap was passed in, starts an asynchronous load of the file at
 * filePath. Each editing tool opens as an EasyDialog popup or a dialog fragment. The tool hands
 * back a bitmap, which replaces the bitmap field and the ImageView's content. The four colour
 * adjustments live in int fields that the seek bars, the JSON parsers and toJsonObject all share.
 * They are stored as offsets from -50 to 50, and each bar shows them around a midpoint of 50.
 */
package brinofen.stickermakerwhatsapp.image_editor.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.support.annotation.CallSuper;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.michael.easydialog.EasyDialog;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;
import com.yalantis.ucrop.model.AspectRatio;

import brinofen.stickermakerwhatsapp.R;
import brinofen.stickermakerwhatsapp.boilerplate.base.FbbApplication;
import brinofen.stickermakerwhatsapp.boilerplate.media.FileIconLoader;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbFileSystem;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;
import brinofen.stickermakerwhatsapp.boilerplate.utils.Size;
import brinofen.stickermakerwhatsapp.image_editor.controllers.ExportedEditorImagesManager;
import brinofen.stickermakerwhatsapp.image_editor.fragments.BackgroundBlurFragment;
import brinofen.stickermakerwhatsapp.image_editor.fragments.BackgroundEraserFragment;
import brinofen.stickermakerwhatsapp.image_editor.fragments.ChooseEffectOfImageFragment;
import brinofen.stickermakerwhatsapp.image_editor.fragments.CropImageFragment;
import brinofen.stickermakerwhatsapp.image_editor.fragments.SimpleImageBlurFragment;
import brinofen.stickermakerwhatsapp.image_editor.models.EffectOfImageType;
import brinofen.stickermakerwhatsapp.image_editor.models.ExportedEditorImage;
import brinofen.stickermakerwhatsapp.image_editor.ucrops.UCropFragmentCallbackV2;
import brinofen.stickermakerwhatsapp.image_editor.ucrops.UCropFragmentV2;
import brinofen.stickermakerwhatsapp.image_editor.utils.ColorFilterGenerator;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The layer keeps two forms of its image: the source file path, which is what gets serialised, and
 * the in-memory bitmap, which every editing tool replaces. Colour adjustments are applied only as
 * a view colour filter and are saved as four numbers, while blur, crop, erase and effect results
 * change the bitmap itself.
 */
public class ImageLayer extends Layer {

    //region Variables
    static Size DEFAULT_SIZE;

    /**
     * FIT_XY scaling is set in initializeElementView, so the bitmap is stretched to whatever width
     * and height the layer is resized to.
     */
    protected ImageView elementView;
    protected String filePath;
    /**
     * This is null until a bitmap is passed to a constructor or loaded from the file. The blur,
     * crop, erase and effect callbacks replace it, and the advanced blur, crop, erase and draft
     * paths check it for null before using it.
     */
    protected Bitmap bitmap;
    /**
     * When this is false, crop results and reloaded crop files keep the current view size instead
     * of refitting the view to the new bitmap. Both parse methods clear it for instant templates.
     */
    protected boolean shallAutoResizeOnCropAndUpdateThumbnail = true;
    /**
     * getFile creates this cache once from filePath, and setFilePath is the only shown method that
     * replaces it. The parse methods assign filePath directly and leave this field as it is.
     */
    protected File file;
    protected Size imageOriginalSize;
    /**
     * This container is built once and holds the four colour-filter rows. Each popup takes it as
     * its layout, and the dismiss handler detaches it again so the next popup can adopt it.
     */
    protected LinearLayout llLayerImageOptionsDialogView = null;
    protected SeekBar sbColorFilterBrightness = null;
    ImageView imgInlineResizeHeightButton;
    ImageView imgInlineResizeWidthButton;
    /**
     * This is non-null only while the image options popup is showing, which lets
     * showChangeImageOptionsPopup ignore a second tap. The seek bars also pass it to the immersive
     * and normal mode helpers.
     */
    EasyDialog imageOptionsPopup;
    /**
     * Each of the four colour values is an offset from -50 to 50, where 0 means unchanged. Adding
     * 50 gives the matching seek bar progress.
     */
    protected int selectedColorFilterHue = 0;
    protected int selectedColorFilterBrightness = 0;
    protected int selectedColorFilterContrast = 0;
    protected int selectedColorFilterSaturation = 0;
    SeekBar sbColorFilterContrast;
    SeekBar sbColorFilterSaturation;
    SeekBar sbColorFilterHue;
    protected LinearLayout llLayerBlurOptionsDialogView = null;
    EasyDialog blurOptionsPopup;
    protected LinearLayout llLayerCropOptionsDialogView = null;
    EasyDialog cropOptionsPopup;
    protected View llButtonPanelChangeImageButton;
    protected View imgButtonPanelCropOptionsButton;
    /**
     * This is the last effect chosen in the effect dialog. updateThumbnailBasedOnCroppedImageFile
     * applies it again after an advanced crop, and toJsonObject writes it when it is set.
     */
    EffectOfImageType selectedEffectOfImageType;
    /**
     * This is the placeholder icon shown while no image is chosen. Holding it here keeps it to one
     * icon and lets removeImageIconIfNoImageIsSelected take it off rootView.
     */
    ImageView imgIconWhenNoItemSelected = null;
    TextView tvInlineChooseImageButton;

    /**
     * The fragment is kept in a field so that its own result callbacks can dismiss it once
     * cropping finishes, fails or is cancelled.
     */
    UCropFragmentV2 uCropFragmentV2;
    //endregion Variables

    //region Getters, Setters & Query Methods
    public String getFilePath() {
        return filePath;
    }

    /**
     * The File is built lazily from filePath on first use. It throws if filePath is still null at
     * that point.
     */
    public File getFile() {
        if (file == null) {
            file = new File(filePath);
        }
        return file;
    }

    /**
     * Updating the path and the cached File together keeps getFile consistent with filePath.
     */
    public void setFilePath(String filePath) {
        this.filePath = filePath;
        this.file = new File(filePath);
    }

    public Size getImageOriginalSize() {
        return imageOriginalSize;
    }

    public void setImageOriginalSize(Size imageOriginalSize) {
        this.imageOriginalSize = imageOriginalSize;
    }

    @Override
    public ImageView getElementView() {
        return elementView;
    }

    /**
     * The minimum is cached after the first call. The resize methods convert it to pixels before
     * comparing, so 26 dp becomes 78 px at a density of 3.
     */
    @Override
    protected Size getMinElementViewSizeInDp() {
        if (minElementViewSizeInDp == null) {
            minElementViewSizeInDp = new Size(26, 26);
        }
        return minElementViewSizeInDp;
    }

    /**
     * The maximum is recomputed on every call from the current editor size less the container
     * padding on both sides. For example, an editor of 1080 by 1920 with 24 padding gives 1032 by
     * 1872.
     */
    @Override
    protected Size getMaxElementViewSizeInDp() {
        maxElementViewSizeInDp = new Size(editor.getSize().getWidth() - (editor.getLayerContainerPaddingInPx() * 2),
                editor.getSize().getHeight() - (editor.getLayerContainerPaddingInPx() * 2));
        return maxElementViewSizeInDp;
    }

    //endregion Getters, Setters & Query Methods

    //region Logic Methods
    protected Size getDefaultBitmapSize() {
        return FileIconLoader.THUMBNAIL_SIZE.VERY_HIGH;
    }

    /**
     * This resize works in proportional steps: each event grows or shrinks both sides by about one
     * percent of their own length, so the aspect ratio stays roughly the same. round starts at 1
     * and is raised until one percent of the height, and then of the width, times round reaches at
     * least one pixel. For example, a 40 px height gives 0.4 per percent, so round becomes 3 and
     * the step is ceil(1.2) = 2 px. For a 300 by 200 view the step is 3 and 2 px.
     */
    @Override
    protected void doResizeByDelta(int deltaWidth) {
        int oldWidth = elementView.getWidth();
        int oldHeight = elementView.getHeight();
        int newWidth = elementView.getWidth();
        int newHeight = elementView.getHeight();
        int round = 1;
        float percentIncreaseHeight = (float) newHeight / 100;
        if (1 * percentIncreaseHeight < 1) {
            round = 1;
            while (round * percentIncreaseHeight < 1) {
                round++;
            }
        }
        float percentIncreaseWidth = (float) newWidth / 100;
        if (round * percentIncreaseWidth < 1) {
            while (round * percentIncreaseWidth < 1) {
                round++;
            }
        }
        // Only the sign of deltaWidth matters; its size does not. Values from -1 to 1 change
        // nothing, although the unchanged size is still passed on to updateElementViewSize below.
        if (deltaWidth > 1) {
            newHeight += Math.ceil(round * percentIncreaseHeight);
            newWidth += Math.ceil(round * percentIncreaseWidth);
        } else if (deltaWidth < -1) {
            newHeight -= Math.ceil(round * percentIncreaseHeight);
            newWidth -= Math.ceil(round * percentIncreaseWidth);
        }
        // A shrink that would go below the minimum is refused outright rather than clamped, so a
        // view that is already small stops responding to inward drags.
        if (newWidth < FbbUtils.convertDpToPixels(context, getMinElementViewSizeInDp().getWidth()) && oldWidth > newWidth) {
            return;
        }
        if (newHeight < FbbUtils.convertDpToPixels(context, getMinElementViewSizeInDp().getHeight()) && oldHeight > newHeight) {
            return;
        }
        // When the layer is confined, the room left is the editor size less padding on both sides
        // less the layer's top-left position. A step that would overflow either side is dropped
        // entirely, which differs from the clamping done by the two-argument overload.
        if (canGoOutsideEditor) {
            updateElementViewSize(new Size(newWidth, newHeight));
        } else {
            Size maxSize = new Size(
                    (editor.getSize().getWidth() - (editor.getLayerContainerPaddingInPx() * 2) - getPosition().x),
                    (editor.getSize().getHeight() - (editor.getLayerContainerPaddingInPx() * 2) - getPosition().y));
            if (newWidth <= maxSize.getWidth() && newHeight <= maxSize.getHeight()) {
                updateElementViewSize(new Size(newWidth, newHeight));
            }
        }
    }

    /**
     * Width and height change independently by the raw drag deltas. Each result is clamped to the
     * minimum size in pixels and, for a confined layer, to the space right of and below the
     * layer's position. For example, width 200 with a delta of -300 gives -100, which is raised to
     * the minimum width, and width 900 in a 1000 px editor with 20 px padding at x = 100 is cut to
     * 860.
     */
    @Override
    protected void doResizeByDelta(int deltaWidth, int deltaHeight) {
        int newWidth = getSize().getWidth() + deltaWidth;
        if (newWidth < FbbUtils.convertDpToPixels(context, getMinElementViewSizeInDp().getWidth())) {
            newWidth = FbbUtils.convertDpToPixels(context, getMinElementViewSizeInDp().getWidth());
        }
        int newHeight = getSize().getHeight() + deltaHeight;
        if (newHeight < FbbUtils.convertDpToPixels(context, getMinElementViewSizeInDp().getHeight())) {
            newHeight = FbbUtils.convertDpToPixels(context, getMinElementViewSizeInDp().getHeight());
        }
        if (canGoOutsideEditor) {
            updateElementViewSize(new Size(newWidth, newHeight));
        } else {
            Size maxSize = new Size(
                    (editor.getSize().getWidth() - (editor.getLayerContainerPaddingInPx() * 2) - getPosition().x),
                    (editor.getSize().getHeight() - (editor.getLayerContainerPaddingInPx() * 2) - getPosition().y));
            if (newWidth > maxSize.getWidth()) {
                newWidth = maxSize.getWidth();
            }
            if (newHeight > maxSize.getHeight()) {
                newHeight = maxSize.getHeight();
            }
            updateElementViewSize(new Size(newWidth, newHeight));
        }
    }

    //endregion Logic Methods

    //region Partial Rendering Methods
    @Override
    @CallSuper
    protected void initializeInlineControls() {
        // The resize and choose-image views are added after the base controls, so on the shared
        // rootView they are drawn above them.
        super.initializeInlineControls();
        initializeInlineControls_ResizeWidthAndHeightButtons();
        initializeInlineControls_ChooseImageButton();
    }

    @Override
    @CallSuper
    protected void showAllInlineButtons() {
        // Only the two resize handles are toggled here. The choose-image button stays hidden
        // unless something else shows it.
        super.showAllInlineButtons();
        imgInlineResizeHeightButton.setVisibility(View.VISIBLE);
        imgInlineResizeWidthButton.setVisibility(View.VISIBLE);
    }

    @Override
    @CallSuper
    protected void hideAllInlineButtons() {
        super.hideAllInlineButtons();
        imgInlineResizeHeightButton.setVisibility(View.GONE);
        imgInlineResizeWidthButton.setVisibility(View.GONE);
    }

    /**
     * The resize handles are inflated with no parent and then added to rootView before their
     * layout params are read. A view added without params receives defaults from its parent, and
     * the cast expects rootView to produce FrameLayout params.
     */
    @CallSuper
    protected void initializeInlineControls_ResizeWidthAndHeightButtons() {
        imgInlineResizeWidthButton = (ImageView) editor.parentActivity.getLayoutInflater().inflate(R.layout.partial_layer_inline_resize_width_button, null, false);
        rootView.addView(imgInlineResizeWidthButton);
        FrameLayout.LayoutParams inlineResizeWidthButtonLayoutParams = (FrameLayout.LayoutParams) imgInlineResizeWidthButton.getLayoutParams();
        inlineResizeWidthButtonLayoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        inlineResizeWidthButtonLayoutParams.width = DEFAULT_SIZE_OF_INLINE_BUTTON;
        inlineResizeWidthButtonLayoutParams.height = DEFAULT_SIZE_OF_INLINE_BUTTON;
        inlineResizeWidthButtonLayoutParams.rightMargin = FbbUtils.convertDpToPixels(context, 0);
        imgInlineResizeWidthButton.setLayoutParams(inlineResizeWidthButtonLayoutParams);
        // Raw screen coordinates are used because the handle moves with the layer's right edge
        // while it resizes. A view-relative X would then shift under the finger. lastTouchX is
        // updated after every move, so each event passes only the new distance; moving from 500 to
        // 512 widens the layer by 12 px.
        imgInlineResizeWidthButton.setOnTouchListener(new View.OnTouchListener() {
            private float lastTouchX;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        lastTouchX = event.getRawX();
                        return true;
                    case MotionEvent.ACTION_UP:
                        // When the finger lifts, the editor repositions its floating button panel
                        // so it follows the resized layer.
                        editor.updateFloatingOverlayButtonPanelBasedOnSelectedLayerPosition();
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        final float x = event.getRawX();
                        doResizeByDelta(((int) (x - lastTouchX)), 0);
                        lastTouchX = x;
                        return true;
                }
                return false;
            }
        });
        imgInlineResizeHeightButton = (ImageView) editor.parentActivity.getLayoutInflater().inflate(R.layout.partial_layer_inline_resize_height_button, null, false);
        rootView.addView(imgInlineResizeHeightButton);
        FrameLayout.LayoutParams inlineResizeHeightButtonLayoutParams = (FrameLayout.LayoutParams) imgInlineResizeHeightButton.getLayoutParams();
        inlineResizeHeightButtonLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        inlineResizeHeightButtonLayoutParams.width = DEFAULT_SIZE_OF_INLINE_BUTTON;
        inlineResizeHeightButtonLayoutParams.height = DEFAULT_SIZE_OF_INLINE_BUTTON;
        inlineResizeHeightButtonLayoutParams.bottomMargin = FbbUtils.convertDpToPixels(context, 0);
        imgInlineResizeHeightButton.setLayoutParams(inlineResizeHeightButtonLayoutParams);
        // This handle mirrors the width handle on the bottom edge. Vertical raw-Y distance feeds
        // the height argument of the two-argument resize, and width is left at 0 delta.
        imgInlineResizeHeightButton.setOnTouchListener(new View.OnTouchListener() {
            private float lastTouchY;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        lastTouchY = event.getRawY();
                        return true;
                    case MotionEvent.ACTION_UP:
                        editor.updateFloatingOverlayButtonPanelBasedOnSelectedLayerPosition();
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        final float y = event.getRawY();
                        doResizeByDelta(0, ((int) (y - lastTouchY)));
                        lastTouchY = y;
                        return true;
                }
                return false;
            }
        });
    }

    /**
     * The button starts hidden. A click goes through the same onDoubleTap callback as
     * double-tapping the layer, so choosing an image is handled by whoever owns
     * simpleLayerCallbacks.
     */
    @CallSuper
    protected void initializeInlineControls_ChooseImageButton() {
        tvInlineChooseImageButton = (TextView) editor.parentActivity.getLayoutInflater().inflate(R.layout.partial_layer_inline_choose_image_button, null, false);
        tvInlineChooseImageButton.setVisibility(View.GONE);
        rootView.addView(tvInlineChooseImageButton);
        tvInlineChooseImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                simpleLayerCallbacks.onDoubleTap(ImageLayer.this);
            }
        });
    }

    /**
     * All three popup containers and the change-image button are built at panel setup time. The
     * show methods can then reuse the prebuilt views instead of inflating new ones on every tap.
     */
    @Override
    protected void initializeButtonPanelControls() {
        super.initializeButtonPanelControls();
        initializeButtonPanelControls_ImageOptionItems();
        initializeButtonPanelControls_CropOptionItems();
        initializeButtonPanelControls_BlurOptionItems();
        initializeButtonPanelControls_ChangeImageButton();
    }

    /**
     * The popup is placed where there is room. If more than 180 dp of screen lies below the layer
     * it opens under the layer, otherwise if the layer's top is more than 180 dp from the top it
     * opens above the layer, and otherwise it hangs under the panel's manual-options button.
     */
    protected void showChangeImageOptionsPopup() {
        if (imageOptionsPopup == null) {
            Rect layerRectOnScreen = getRectPositionOnScreen();
            View attachedView;
            int gravity;
            if (FbbApplication.getDeviceScreenInfo().heightPixels - layerRectOnScreen.bottom > FbbUtils.convertDpToPixels(getParentActivity(), 180)) {
                attachedView = getElementView();
                gravity = EasyDialog.GRAVITY_BOTTOM;
            } else if (layerRectOnScreen.top > FbbUtils.convertDpToPixels(getParentActivity(), 180)) {
                attachedView = getElementView();
                gravity = EasyDialog.GRAVITY_TOP;
            } else {
                attachedView = editor.floatingOverlayLayerButtonPanel.findViewById(R.id.llLayerInlineCenteredButton_showImageManualOptions);
                gravity = EasyDialog.GRAVITY_BOTTOM;
            }
            imageOptionsPopup = new EasyDialog(editor.parentActivity).setLayout(llLayerImageOptionsDialogView).setBackgroundColor(context.getResources().getColor(R.color.blackWithOpacityDarkest)).setLocationByAttachedView(attachedView).setGravity(gravity).setAnimationAlphaShow(200, 0.3f, 1.0f).setAnimationAlphaDismiss(200, 1.0f, 0.0f).setTouchOutsideDismiss(true).setMatchParent(false).setOnEasyDialogShow(new EasyDialog.OnEasyDialogShow() {
                @Override
                public void onShow() {
                    onImageOptionsPopupShown();
                }
            }).setOnEasyDialogDismissed(new EasyDialog.OnEasyDialogDismissed() {
                @Override
                public void onDismissed() {
                    log("showChangeImageOptionsPopup : onDismissed");
                    ((ViewGroup) llLayerImageOptionsDialogView.getParent()).removeView(llLayerImageOptionsDialogView);
                    imageOptionsPopup = null;
                }
            }).setMarginLeftAndRight(24, 24).setOutsideColor(context.getResources().getColor(R.color.transparent));
            imageOptionsPopup.show();
        } else {
            log("Ignoring double click on show imageOptionsPopup popup ");
        }
    }

    /**
     * Progress is always the stored offset plus 50, so a brightness of -10 shows as 40.
     * setProgress reports fromUser as false, so the labels update but the filter is not
     * re-applied.
     */
    @CallSuper
    protected void onImageOptionsPopupShown() {
        sbColorFilterBrightness.setProgress(selectedColorFilterBrightness + 50);
        sbColorFilterContrast.setProgress(selectedColorFilterContrast + 50);
        sbColorFilterSaturation.setProgress(selectedColorFilterSaturation + 50);
        sbColorFilterHue.setProgress(selectedColorFilterHue + 50);
    }

    /**
     * The four rows are added in this order, which is the order they appear in the popup.
     */
    @CallSuper
    protected void initializeButtonPanelControls_ImageOptionItems() {
        llLayerImageOptionsDialogView = (LinearLayout) editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_image_options, null);
        initializeButtonPanelControls_ImageOptionItem_ColorFilterBrightness();
        initializeButtonPanelControls_ImageOptionItem_ColorFilterContrast();
        initializeButtonPanelControls_ImageOptionItem_ColorFilterSaturation();
        initializeButtonPanelControls_ImageOptionItem_ColorFilterHue();
    }

    /**
     * All four colour rows follow the same pattern. A seek bar from 0 to 100 maps to an offset of
     * progress minus 50, and each change rebuilds the filter from the three stored values plus the
     * one that changed. There is also a reset button and a pair of minus and plus buttons that
     * step by the bar's key increment.
     */
    protected void initializeButtonPanelControls_ImageOptionItem_ColorFilterBrightness() {
        final View llColorFilter = editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_image_option_color_filter_brightness, null);
        final TextView tvDisplayNameAndValueLabel = (TextView) llColorFilter.findViewById(R.id.tvDisplayNameAndValueLabel);
        if (tvDisplayNameAndValueLabel != null) {
            // The label's text as inflated is stored in its tag before any value is written into
            // the label.
            tvDisplayNameAndValueLabel.setTag(tvDisplayNameAndValueLabel.getText());
        }
        sbColorFilterBrightness = (SeekBar) llColorFilter.findViewById(R.id.sbColorFilter);
        sbColorFilterBrightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label shows the offset rather than the raw progress, so the midpoint reads
                // 0. Only drags by the user change the filter, because programmatic setProgress
                // calls have either applied the filter already or are restoring stored values.
                setTvDisplayNameAndValueLabelText(tvDisplayNameAndValueLabel, String.valueOf((progress - 50)));
                if (fromUser) {
                    setSelectedColorFilter((progress - 50), selectedColorFilterContrast, selectedColorFilterSaturation, selectedColorFilterHue);
                    editor.showResetDefaultValueOfLayerOptionTutorialIfRequired();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                setOptionsPopupToImmersiveMode(imageOptionsPopup, llColorFilter);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                setOptionsPopupToNormalMode(imageOptionsPopup, llColorFilter);
            }
        });
        sbColorFilterBrightness.setMax(100);
        // incrementProgressBy moves the current progress by 2. The step used by the minus and plus
        // buttons comes from getKeyProgressIncrement, which this call does not set.
        sbColorFilterBrightness.incrementProgressBy(2);
        final View imgResetToDefaultValueButton = llColorFilter.findViewById(R.id.imgResetToDefaultValueButton);
        imgResetToDefaultValueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset stores 0 first and then moves the bar to 50. The resulting progress
                // callback is not from the user, so the filter is applied only once.
                setSelectedColorFilter(0, selectedColorFilterContrast, selectedColorFilterSaturation, selectedColorFilterHue);
                sbColorFilterBrightness.setProgress(50);
            }
        });
        addPlusAndMinusButtonsToSeekBar(sbColorFilterBrightness, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentProgress = sbColorFilterBrightness.getProgress();
                // At progress 0 the minus button does nothing. Otherwise the filter is applied
                // here directly, because the setProgress call above reports fromUser as false and
                // the listener skips it.
                if (currentProgress == 0) {
                } else {
                    currentProgress = currentProgress - sbColorFilterBrightness.getKeyProgressIncrement();
                    sbColorFilterBrightness.setProgress(currentProgress);
                    setSelectedColorFilter(currentProgress - 50, selectedColorFilterContrast, selectedColorFilterSaturation, selectedColorFilterHue);
                }
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentProgress = sbColorFilterBrightness.getProgress();
                // At the bar's maximum the plus button does nothing; below it, the step up is
                // applied the same way as the minus step.
                if (currentProgress == sbColorFilterBrightness.getMax()) {

                } else {
                    currentProgress = currentProgress + sbColorFilterBrightness.getKeyProgressIncrement();
                    sbColorFilterBrightness.setProgress(currentProgress);
                    setSelectedColorFilter(currentProgress - 50, selectedColorFilterContrast, selectedColorFilterSaturation, selectedColorFilterHue);
                }
            }

        });
        llLayerImageOptionsDialogView.addView(llColorFilter);
    }

    /**
     * Contrast row: the changed offset is passed as the second argument to setSelectedColorFilter,
     * and brightness, saturation and hue are taken from the fields.
     */
    protected void initializeButtonPanelControls_ImageOptionItem_ColorFilterContrast() {
        final View llColorFilter = editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_image_option_color_filter_contrast, null);
        final TextView tvDisplayNameAndValueLabel = (TextView) llColorFilter.findViewById(R.id.tvDisplayNameAndValueLabel);
        if (tvDisplayNameAndValueLabel != null) {
            tvDisplayNameAndValueLabel.setTag(tvDisplayNameAndValueLabel.getText());
        }
        sbColorFilterContrast = (SeekBar) llColorFilter.findViewById(R.id.sbColorFilter);
        sbColorFilterContrast.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                setTvDisplayNameAndValueLabelText(tvDisplayNameAndValueLabel, String.valueOf((progress - 50)));
                if (fromUser) {
                    // A user drag replaces only the contrast value; the other three come from the
                    // fields as they stand.
                    setSelectedColorFilter(selectedColorFilterBrightness, (progress - 50), selectedColorFilterSaturation, selectedColorFilterHue);
                    editor.showResetDefaultValueOfLayerOptionTutorialIfRequired();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                setOptionsPopupToImmersiveMode(imageOptionsPopup, llColorFilter);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                setOptionsPopupToNormalMode(imageOptionsPopup, llColorFilter);
            }
        });
        sbColorFilterContrast.setMax(100);
        sbColorFilterContrast.incrementProgressBy(2);
        final View imgResetToDefaultValueButton = llColorFilter.findViewById(R.id.imgResetToDefaultValueButton);
        imgResetToDefaultValueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset puts contrast back to 0 and the bar back to its midpoint of 50.
                setSelectedColorFilter(selectedColorFilterBrightness, 0, selectedColorFilterSaturation, selectedColorFilterHue);
                sbColorFilterContrast.setProgress(50);
            }
        });
        addPlusAndMinusButtonsToSeekBar(sbColorFilterContrast, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentProgress = sbColorFilterContrast.getProgress();
                if (currentProgress == 0) {
                } else {
                    currentProgress = currentProgress - sbColorFilterContrast.getKeyProgressIncrement();
                    sbColorFilterContrast.setProgress(currentProgress);
                    setSelectedColorFilter(selectedColorFilterBrightness, currentProgress - 50, selectedColorFilterSaturation, selectedColorFilterHue);
                }
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentProgress = sbColorFilterContrast.getProgress();
                if (currentProgress == sbColorFilterContrast.getMax()) {

                } else {
                    currentProgress = currentProgress + sbColorFilterContrast.getKeyProgressIncrement();
                    sbColorFilterContrast.setProgress(currentProgress);
                    setSelectedColorFilter(selectedColorFilterBrightness, currentProgress - 50, selectedColorFilterSaturation, selectedColorFilterHue);
                }
            }

        });
        llLayerImageOptionsDialogView.addView(llColorFilter);
    }

    /**
     * Saturation row: the changed offset is passed as the third argument to
     * setSelectedColorFilter.
     */
    protected void initializeButtonPanelControls_ImageOptionItem_ColorFilterSaturation() {
        final View llColorFilter = editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_image_option_color_filter_saturation, null);
        final TextView tvDisplayNameAndValueLabel = (TextView) llColorFilter.findViewById(R.id.tvDisplayNameAndValueLabel);
        if (tvDisplayNameAndValueLabel != null) {
            tvDisplayNameAndValueLabel.setTag(tvDisplayNameAndValueLabel.getText());
        }
        sbColorFilterSaturation = (SeekBar) llColorFilter.findViewById(R.id.sbColorFilter);
        sbColorFilterSaturation.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                setTvDisplayNameAndValueLabelText(tvDisplayNameAndValueLabel, String.valueOf((progress - 50)));
                if (fromUser) {
                    // A user drag replaces only the saturation value; the other three come from
                    // the fields as they stand.
                    setSelectedColorFilter(selectedColorFilterBrightness, selectedColorFilterContrast, (progress - 50), selectedColorFilterHue);
                    editor.showResetDefaultValueOfLayerOptionTutorialIfRequired();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                setOptionsPopupToImmersiveMode(imageOptionsPopup, llColorFilter);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                setOptionsPopupToNormalMode(imageOptionsPopup, llColorFilter);
            }
        });
        sbColorFilterSaturation.setMax(100);
        sbColorFilterSaturation.incrementProgressBy(2);
        final View imgResetToDefaultValueButton = llColorFilter.findViewById(R.id.imgResetToDefaultValueButton);
        imgResetToDefaultValueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelectedColorFilter(selectedColorFilterBrightness, selectedColorFilterContrast, 0, selectedColorFilterHue);
                sbColorFilterSaturation.setProgress(50);
            }
        });
        addPlusAndMinusButtonsToSeekBar(sbColorFilterSaturation, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentProgress = sbColorFilterSaturation.getProgress();
                if (currentProgress == 0) {
                } else {
                    currentProgress = currentProgress - sbColorFilterSaturation.getKeyProgressIncrement();
                    sbColorFilterSaturation.setProgress(currentProgress);
                    setSelectedColorFilter(selectedColorFilterBrightness, selectedColorFilterContrast, currentProgress - 50, selectedColorFilterHue);
                }
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentProgress = sbColorFilterSaturation.getProgress();
                if (currentProgress == sbColorFilterSaturation.getMax()) {

                } else {
                    currentProgress = currentProgress + sbColorFilterSaturation.getKeyProgressIncrement();
                    sbColorFilterSaturation.setProgress(currentProgress);
                    setSelectedColorFilter(selectedColorFilterBrightness, selectedColorFilterContrast, currentProgress - 50, selectedColorFilterHue);
                }
            }

        });
        llLayerImageOptionsDialogView.addView(llColorFilter);
    }

    /**
     * Hue row: the changed offset is passed as the fourth and last argument to
     * setSelectedColorFilter.
     */
    protected void initializeButtonPanelControls_ImageOptionItem_ColorFilterHue() {
        final View llColorFilter = editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_image_option_color_filter_hue, null);
        final TextView tvDisplayNameAndValueLabel = (TextView) llColorFilter.findViewById(R.id.tvDisplayNameAndValueLabel);
        if (tvDisplayNameAndValueLabel != null) {
            tvDisplayNameAndValueLabel.setTag(tvDisplayNameAndValueLabel.getText());
        }
        sbColorFilterHue = (SeekBar) llColorFilter.findViewById(R.id.sbColorFilter);
        sbColorFilterHue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                setTvDisplayNameAndValueLabelText(tvDisplayNameAndValueLabel, String.valueOf((progress - 50)));
                if (fromUser) {
                    // A user drag replaces only the hue value; the other three come from the
                    // fields as they stand.
                    setSelectedColorFilter(selectedColorFilterBrightness, selectedColorFilterContrast, selectedColorFilterSaturation, (progress - 50));
                    editor.showResetDefaultValueOfLayerOptionTutorialIfRequired();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                setOptionsPopupToImmersiveMode(imageOptionsPopup, llColorFilter);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                setOptionsPopupToNormalMode(imageOptionsPopup, llColorFilter);
            }
        });
        sbColorFilterHue.setMax(100);
        sbColorFilterHue.incrementProgressBy(2);
        final View imgResetToDefaultValueButton = llColorFilter.findViewById(R.id.imgResetToDefaultValueButton);
        imgResetToDefaultValueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelectedColorFilter(selectedColorFilterBrightness, selectedColorFilterContrast, selectedColorFilterSaturation, 0);
                sbColorFilterHue.setProgress(50);
            }
        });
        addPlusAndMinusButtonsToSeekBar(sbColorFilterHue, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentProgress = sbColorFilterHue.getProgress();
                if (currentProgress == 0) {
                } else {
                    currentProgress = currentProgress - sbColorFilterHue.getKeyProgressIncrement();
                    sbColorFilterHue.setProgress(currentProgress);
                    setSelectedColorFilter(selectedColorFilterBrightness, selectedColorFilterContrast, selectedColorFilterSaturation, currentProgress - 50);
                }
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentProgress = sbColorFilterHue.getProgress();
                if (currentProgress == sbColorFilterHue.getMax()) {
                } else {
                    currentProgress = currentProgress + sbColorFilterHue.getKeyProgressIncrement();
                    sbColorFilterHue.setProgress(currentProgress);
                    setSelectedColorFilter(selectedColorFilterBrightness, selectedColorFilterContrast, selectedColorFilterSaturation, currentProgress - 50);
                }
            }

        });
        llLayerImageOptionsDialogView.addView(llColorFilter);
    }

    /**
     * All four values are stored and then combined into one filter from ColorFilterGenerator,
     * which is set on the ImageView. Only drawing is affected; the bitmap's pixels do not change.
     * The parse methods call this during initialize, so elementView must already exist by then.
     */
    protected void setSelectedColorFilter(int selectedColorFilterBrightness, int selectedColorFilterContrast, int selectedColorFilterSaturation, int selectedColorFilterHue) {
        this.selectedColorFilterBrightness = selectedColorFilterBrightness;
        this.selectedColorFilterContrast = selectedColorFilterContrast;
        this.selectedColorFilterSaturation = selectedColorFilterSaturation;
        this.selectedColorFilterHue = selectedColorFilterHue;
        getElementView().setColorFilter(ColorFilterGenerator.adjustColor(selectedColorFilterBrightness, selectedColorFilterContrast, selectedColorFilterSaturation, selectedColorFilterHue));
    }

    /**
     * Unlike the image and crop popups, this one is always anchored under the panel's blur button.
     * The same null check and detach-on-dismiss steps keep it to one popup at a time and let the
     * container be reused.
     */
    protected void showChangeBlurOptionsPopup() {
        if (blurOptionsPopup == null) {
            blurOptionsPopup = new EasyDialog(editor.parentActivity).setLayout(llLayerBlurOptionsDialogView).setBackgroundColor(context.getResources().getColor(R.color.blackWithOpacityDarkest)).setLocationByAttachedView(editor.floatingOverlayLayerButtonPanel.findViewById(R.id.llLayerInlineCenteredButton_blurImage)).setGravity(EasyDialog.GRAVITY_BOTTOM).setAnimationAlphaShow(200, 0.3f, 1.0f).setAnimationAlphaDismiss(200, 1.0f, 0.0f).setTouchOutsideDismiss(true).setMatchParent(false).setOnEasyDialogShow(new EasyDialog.OnEasyDialogShow() {
                @Override
                public void onShow() {
                    onBlurOptionsPopupShown();
                }
            }).setOnEasyDialogDismissed(new EasyDialog.OnEasyDialogDismissed() {
                @Override
                public void onDismissed() {
                    log("showChangeBlurOptionsPopup : onDismissed");
                    ((ViewGroup) llLayerBlurOptionsDialogView.getParent()).removeView(llLayerBlurOptionsDialogView);
                    blurOptionsPopup = null;
                }
            }).setMarginLeftAndRight(24, 24).setOutsideColor(context.getResources().getColor(R.color.transparent));
            blurOptionsPopup.show();

        } else {
            log("Ignoring double click on show blurOptionsPopup popup ");
        }
    }

    /**
     * This is an empty hook that runs each time the blur popup is shown. Subclasses that override
     * it must call super.
     */
    @CallSuper
    protected void onBlurOptionsPopupShown() {

    }

    @CallSuper
    protected void initializeButtonPanelControls_BlurOptionItems() {
        // The blur container is a separate instance of the same layout resource used for the image
        // options. This gives the blur popup its own view, which can have a parent independently
        // of the colour rows.
        llLayerBlurOptionsDialogView = (LinearLayout) editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_image_options, null);
        initializeButtonPanelControls_BlurOptionItem_SimpleBlur();
        initializeButtonPanelControls_BlurOptionItem_AdvancedBlur();
    }

    protected void initializeButtonPanelControls_BlurOptionItem_SimpleBlur() {
        View llShowBlurImageBackgroundDialogView = editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_blur_option_simple_blur, null);
        llShowBlurImageBackgroundDialogView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSimpleBackgroundBlurDialog();
            }
        });
        llLayerBlurOptionsDialogView.addView(llShowBlurImageBackgroundDialogView);
    }

    /**
     * The current bitmap goes to the blur fragment, and the blurred result replaces both the field
     * and the view's image. The view keeps its current size, because blurring does not change the
     * picture's dimensions.
     */
    protected void showSimpleBackgroundBlurDialog() {
        SimpleImageBlurFragment simpleImageBlurFragment = SimpleImageBlurFragment.newInstance(this.bitmap, new SimpleImageBlurFragment.SimpleImageBlurFragmentListener() {
            @Override
            public void onImageBlurred(Bitmap bitmap) {
                FbbUtils.log("onImageBlurred Simple : " + bitmap);
                ImageLayer.this.bitmap = bitmap;
                elementView.setImageBitmap(bitmap);
            }

            @Override
            public void onImageBlurringCancelled() {
                log("onImageBlurringCancelled Simple");
            }
        });
        simpleImageBlurFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.FbbApp);
        simpleImageBlurFragment.show(editor.parentActivity.getSupportFragmentManager(), "fragment_simple_image_blur");
    }

    protected void initializeButtonPanelControls_BlurOptionItem_AdvancedBlur() {
        View llShowAdvancedBlurImageBackgroundDialogView = editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_blur_option_advanced_blur, null);
        llShowAdvancedBlurImageBackgroundDialogView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAdvancedBlurImageBackgroundDialog();
            }
        });
        llLayerBlurOptionsDialogView.addView(llShowAdvancedBlurImageBackgroundDialogView);
    }

    /**
     * The advanced blur opens only after a bitmap is loaded. Its result replaces the field and the
     * image in the same way as the simple blur.
     */
    protected void showAdvancedBlurImageBackgroundDialog() {
        if (bitmap != null) {
            BackgroundBlurFragment backgroundBlurFragment = BackgroundBlurFragment.newInstance(bitmap, new BackgroundBlurFragment.BackgroundBlurFragmentListener() {
                @Override
                public void onImageBlurred(Bitmap bitmap) {
                    FbbUtils.log("onImageBlurred : " + bitmap);
                    ImageLayer.this.bitmap = bitmap;
                    elementView.setImageBitmap(bitmap);
                }

                @Override
                public void onBackgroundBlurFragmentCancelled() {
                    FbbUtils.log("onBackgroundBlurrFragmentCancelled");
                }
            });
            backgroundBlurFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.FbbApp);
            backgroundBlurFragment.show(editor.parentActivity.getSupportFragmentManager(), "fragment_blur_image");
        }
    }

    /**
     * The base class gets the first chance at every click. An id not listed here returns false, so
     * the caller knows the click was not handled by this layer.
     */
    @Override
    protected boolean handleFloatingOverlayLayerButtonPanelButtonClick(View view) {
        if (super.handleFloatingOverlayLayerButtonPanelButtonClick(view)) {
            return true;
        }
        switch (view.getId()) {
            case R.id.llLayerInlineCenteredButton_blurImage:
                showChangeBlurOptionsPopup();
                return true;
            case R.id.llLayerInlineCenteredButton_changeImage:
                simpleLayerCallbacks.onDoubleTap(this);
                return true;
            case R.id.llLayerInlineCenteredButton_cropImage:
                showChangeCropOptionsPopup();
                return true;
            case R.id.llLayerInlineCenteredButton_eraseBackground:
                showEraseImageBackgroundDialog();
                return true;
            case R.id.llLayerInlineCenteredButton_showImageFilters:
                showEffectOfImageChooserDialog();
                return true;
            case R.id.llLayerInlineCenteredButton_showImageManualOptions:
                showChangeImageOptionsPopup();
                return true;
            default:
                return false;
        }
    }

    /**
     * The base class sets up the duplicate controls, and image layers then make both duplicate
     * buttons visible.
     */
    @Override
    protected void initializeCommonOptionsPopupControls_DuplicateButton() {
        super.initializeCommonOptionsPopupControls_DuplicateButton();
        imgCommonOptionsPopupControlsDuplicateButton.setVisibility(View.VISIBLE);
        llDuplicateLayerButton.setVisibility(View.VISIBLE);
    }

    /**
     * Placement follows the same rules as the image options popup but with a 150 dp threshold. The
     * show callback is attached after the builder chain, and setEasyDialogGravityAndPosition is
     * given 140 dp in pixels before the popup is shown.
     */
    protected void showChangeCropOptionsPopup() {
        if (cropOptionsPopup == null) {
            Rect layerRectOnScreen = getRectPositionOnScreen();
            View attachedView;
            int gravity;
            if (FbbApplication.getDeviceScreenInfo().heightPixels - layerRectOnScreen.bottom > FbbUtils.convertDpToPixels(getParentActivity(), 150)) {
                attachedView = getElementView();
                gravity = EasyDialog.GRAVITY_BOTTOM;
            } else if (layerRectOnScreen.top > FbbUtils.convertDpToPixels(getParentActivity(), 150)) {
                attachedView = getElementView();
                gravity = EasyDialog.GRAVITY_TOP;
            } else {
                attachedView = editor.floatingOverlayLayerButtonPanel.findViewById(R.id.llLayerInlineCenteredButton_cropImage);
                gravity = EasyDialog.GRAVITY_BOTTOM;
            }
            cropOptionsPopup = new EasyDialog(editor.parentActivity).setLayout(llLayerCropOptionsDialogView).setBackgroundColor(context.getResources().getColor(R.color.blackWithOpacityDarkest)).setLocationByAttachedView(attachedView).setGravity(gravity).setAnimationAlphaShow(200, 0.3f, 1.0f).setAnimationAlphaDismiss(200, 1.0f, 0.0f).setTouchOutsideDismiss(true).setMatchParent(false).setOnEasyDialogDismissed(new EasyDialog.OnEasyDialogDismissed() {
                @Override
                public void onDismissed() {
                    log("showChangeOpacityPopup : onDismissed");
                    ((ViewGroup) llLayerCropOptionsDialogView.getParent()).removeView(llLayerCropOptionsDialogView);
                    cropOptionsPopup = null;
                }
            })
                    .setMarginLeftAndRight(24, 24).setOutsideColor(context.getResources().getColor(R.color.transparent));

            cropOptionsPopup.setOnEasyDialogShow(new EasyDialog.OnEasyDialogShow() {
                @Override
                public void onShow() {
                    onCropOptionsPopupShown();
                }
            });
            setEasyDialogGravityAndPosition(cropOptionsPopup, FbbUtils.convertDpToPixels(context, 140));
            cropOptionsPopup.show();
        } else {
            log("Ignoring double click on show common options popup ");
        }
    }

    /**
     * This is an empty hook that runs each time the crop popup is shown. Subclasses that override
     * it must call super.
     */
    @CallSuper
    protected void onCropOptionsPopupShown() {

    }

    @CallSuper
    protected void initializeButtonPanelControls_CropOptionItems() {
        // The crop popup offers two entries in this order: the simple in-app cropper and the
        // UCrop-based advanced cropper.
        llLayerCropOptionsDialogView = (LinearLayout) editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_crop_options, null);
        initializeButtonPanelControls_CropOptionItem_Cropper();
        initializeButtonPanelControls_CropOptionItem_UCrop();
    }

    @CallSuper
    protected void initializeButtonPanelControls_CropOptionItem_Cropper() {
        View simpleCrop = LayoutInflater.from(context).inflate(R.layout.dialog_ll_layer_crop_option_cropper, null);
        llLayerCropOptionsDialogView.addView(simpleCrop);
        simpleCrop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCropImageDialog_Simple();
            }
        });
    }

    @CallSuper
    protected void initializeButtonPanelControls_CropOptionItem_UCrop() {
        View uCrop = LayoutInflater.from(context).inflate(R.layout.dialog_ll_layer_crop_option_u_crop, null);
        llLayerCropOptionsDialogView.addView(uCrop);
        uCrop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCropImageDialog_Advanced();
            }
        });
    }

    /**
     * The simple cropper works on the current in-memory bitmap, so earlier blur, erase or effect
     * changes are kept in what gets cropped. The view is refitted to the result only when
     * auto-resize is enabled.
     */
    protected void showCropImageDialog_Simple() {
        if (bitmap != null) {
            CropImageFragment cropImageFragment = CropImageFragment.newInstance(bitmap, new CropImageFragment.CropImageFragmentListener() {
                @Override
                public void onImageCropped(Bitmap bitmap) {
                    ImageLayer.this.bitmap = bitmap;
                    elementView.setImageBitmap(bitmap);
                    if (shallAutoResizeOnCropAndUpdateThumbnail) {
                        updateElementViewSizeInAccordanceWithNewBitmap();
                    }
                }

                @Override
                public void onImageCroppingCancelled() {
                    log("onImageCroppingCancelled");
                }
            });
            cropImageFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.FbbApp);
            cropImageFragment.show(editor.parentActivity.getSupportFragmentManager(), "fragment_crop_image");
        }
    }

    /**
     * The name is fixed, so each advanced crop overwrites the previous output in the cache
     * directory. The reload after cropping reads this same path.
     */
    public static File getTempFileTargetForCroppedImage(Context context) {
        return new File(FbbFileSystem.getCacheDirectoryForFiles(context), "_" + "cropped.png");
    }

    /**
     * The advanced crop reads the image from the file at filePath, not from the in-memory bitmap,
     * so it needs both a bitmap and a path. Its PNG output goes to the fixed temporary file, and
     * the reload from that file runs once the crop succeeds.
     */
    public void showCropImageDialog_Advanced() {
        if (bitmap != null && !TextUtils.isEmpty(filePath)) {
            File destinationFile = getTempFileTargetForCroppedImage(getParentActivity());
            Uri sourceUri = Uri.fromFile(getFile());
            Uri destinationUri = Uri.fromFile(destinationFile);
            UCrop.Options options = new UCrop.Options();
            options.setCompressionFormat(Bitmap.CompressFormat.PNG);
            // The three arguments set the gestures allowed on UCrop's three tabs: scale, none and
            // scale.
            options.setAllowedGestures(UCropActivity.SCALE, UCropActivity.NONE, UCropActivity.SCALE);
            Size imageViewSize = getSize();
            float ratio = (float) imageViewSize.width / (float) imageViewSize.height;

            int defaultAspectRatioIndex;
            // The starting crop ratio is picked from the layer's current shape, and the index
            // points into the five ratios passed below. For example, 300 by 200 gives 1.5 and
            // picks 4:3; 400 by 200 gives 2.0 and picks 16:9; 200 by 300 gives about 0.667, which
            // is above 0.66 and picks 3:4; and 100 by 200 gives 0.5 and picks 2:3.
            if (ratio >= 0.85 && ratio <= 1.15) {
                //0 = 1:1
                defaultAspectRatioIndex = 0;
            } else if (imageViewSize.width > imageViewSize.height) {
                // Landscape
                if (ratio <= 1.5) {
                    defaultAspectRatioIndex = 3;
                } else {
                    defaultAspectRatioIndex = 4;
                }
            } else {
                if (ratio <= .66) {
                    defaultAspectRatioIndex = 1;
                } else {
                    defaultAspectRatioIndex = 2;
                }
            }
            log("defaultAspectRatioIndex : " + defaultAspectRatioIndex + " || for : " + ratio);
            options.setAspectRatioOptions(defaultAspectRatioIndex, new AspectRatio("1:1", 1, 1), new AspectRatio("2:3", 2, 3), new AspectRatio("3:4", 3, 4), new AspectRatio("4:3", 4, 3), new AspectRatio("16:9", 16, 9));
            // The UCrop builder is used only to produce an intent, and its extras configure the
            // embedded fragment. Every outcome dismisses the fragment through the stored field,
            // and only a result other than RESULT_ERROR reloads the cropped file and re-applies
            // the chosen effect.
            uCropFragmentV2 = UCropFragmentV2.newInstance(UCrop.of(sourceUri, destinationUri).withOptions(options).getIntent(getParentActivity()).getExtras(), null, new UCropFragmentCallbackV2() {
                @Override
                public void loadingProgress(boolean showLoader) {
                    log("onCropFinish loadingProgress : " + showLoader);
                }

                @Override
                public void onCropFinish(UCropFragmentV2.UCropResult result) {
                    if (result.mResultCode == UCrop.RESULT_ERROR) {
                        log("onCropFinish Error : " + result);
                        uCropFragmentV2.dismiss();
                    } else {
                        log("onCropFinish Success : " + result);
                        uCropFragmentV2.dismiss();
                        updateThumbnailBasedOnCroppedImageFile(true);
                    }
                }

                @Override
                public void onCroppingCancelled() {
                    log("onCroppingCancelled : ");
                    uCropFragmentV2.dismiss();
                }
            });
            uCropFragmentV2.show(getParentActivity().getSupportFragmentManager(), "fragment_u_crop");
        }
    }

    /**
     * The new bitmap is fitted into the layer's current size by
     * FileIconLoader.getScaledSizeForBitmap, and that result becomes the view's layout width and
     * height. For example, after cropping a square out of a wide picture the layer takes the
     * fitted square size. The cached size is then refreshed from the view.
     */
    public void updateElementViewSizeInAccordanceWithNewBitmap() {
        Size oldLayerSize = getSize();
        Size bitmapSize = Size.from(bitmap);
        int newWidth = bitmapSize.getWidth();
        int newHeight = bitmapSize.getHeight();
        log("oldLayerSize : " + oldLayerSize);
        log("New : " + newWidth + ", " + newHeight);
        Size scaledSize = FileIconLoader.getScaledSizeForBitmap(bitmap, oldLayerSize);
        newWidth = scaledSize.getWidth();
        newHeight = scaledSize.getHeight();
        log("Bigger than current view : " + newWidth + ", " + newHeight);
        log("scaledSize (" + scaledSize + ") oldLayerSize : " + oldLayerSize + ", newBitmapSize : " + bitmapSize);
        elementViewLayoutParams.width = newWidth;
        elementViewLayoutParams.height = newHeight;
        elementView.setLayoutParams(elementViewLayoutParams);
        updateSizeReferenceFromElementView();
    }

    /**
     * The change-image button is inserted at index 1 of the panel controls, not at the end. Its
     * click uses the same onDoubleTap route as the inline choose-image button.
     */
    @CallSuper
    protected void initializeButtonPanelControls_ChangeImageButton() {
        llButtonPanelChangeImageButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_layer_change_image_button, null);
        llLayerButtonPanelControls.addView(llButtonPanelChangeImageButton, 1);
        llButtonPanelChangeImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                simpleLayerCallbacks.onDoubleTap(ImageLayer.this);
            }
        });
    }

    /**
     * The eraser opens only after a bitmap is loaded, and the erased result replaces the field and
     * the view's image.
     */
    protected void showEraseImageBackgroundDialog() {
        if (bitmap != null) {
            BackgroundEraserFragment backgroundEraserFragment = BackgroundEraserFragment.newInstance(bitmap, new BackgroundEraserFragment.BackgroundEraserFragmentListener() {
                @Override
                public void onImageErased(Bitmap bitmap) {
                    FbbUtils.log("onImageErased : " + bitmap);
                    ImageLayer.this.bitmap = bitmap;
                    elementView.setImageBitmap(bitmap);
                }

                @Override
                public void onBackgroundEraserFragmentCancelled() {
                    FbbUtils.log("onBackgroundEraserFragmentCancelled");
                }
            });
            backgroundEraserFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.FbbApp);
            backgroundEraserFragment.show(editor.parentActivity.getSupportFragmentManager(), "fragment_erase_image");
        }
    }

    /**
     * The effect chooser opens only after its native library loads; if loading fails the user sees
     * a toast instead. When an effect is picked, it is stored and applied to the bitmap the layer
     * holds at that moment.
     */
    protected void showEffectOfImageChooserDialog() {
        if (ChooseEffectOfImageFragment.loadLibraryIfNecessary()) {
            ChooseEffectOfImageFragment chooseEffectOfImageFragment = ChooseEffectOfImageFragment.newInstance(bitmap, new ChooseEffectOfImageFragment.ChooseEffectOfImageFragmentListener() {
                @Override
                public void onEffectOfImageSelected(EffectOfImageType selectedEffectOfImageType) {
                    FbbUtils.log("onEffectOfImageSelected : " + selectedEffectOfImageType);
                    ImageLayer.this.selectedEffectOfImageType = selectedEffectOfImageType;
                    applyEffectOfImageToBitmap(bitmap);
                }

                @Override
                public void onEffectOfImageCancelled() {
                    FbbUtils.log("onEffectOfImageCancelled : ");
                }
            });
            chooseEffectOfImageFragment.show(getParentActivity().getSupportFragmentManager(), "fragment_choose_effect_of_image");
        } else {
            FbbUtils.showShortToast(getParentActivity(), "Failed to load Image Filters");
        }
    }

    /**
     * Nothing happens unless an effect is chosen, a bitmap is given and the library loads. The
     * bitmap passed in is recycled after filtering, so callers must not use it again, and the
     * field is reset to the filtered copy before that happens.
     */
    protected void applyEffectOfImageToBitmap(Bitmap bitmapToEdit) {
        if (selectedEffectOfImageType != null && bitmapToEdit != null && ChooseEffectOfImageFragment.loadLibraryIfNecessary()) {
            // The filter works on a mutable copy; the source bitmap is released afterwards
            Bitmap filteredBitmap = selectedEffectOfImageType.processFilter(getParentActivity(), bitmapToEdit.copy(Bitmap.Config.ARGB_8888, true));
            this.bitmap = filteredBitmap;
            elementView.setImageBitmap(filteredBitmap);
            try {
                bitmapToEdit.recycle();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    //endregion Partial Rendering Methods

    //region UI Rendering Methods

    protected void addImageIconIfNoImageIsSelected() {
        // The placeholder is added only while there is neither a bitmap nor a path. A template
        // whose className is not ImageLayer suppresses it. If reading className throws, the icon
        // is still added, and the null check keeps it to a single icon.
        if (bitmap == null && TextUtils.isEmpty(filePath)) {
            if (templateConfiguration != null) {
                try {
                    if (!templateConfiguration.getString("className").equals("ImageLayer")) {
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (imgIconWhenNoItemSelected == null) {
                log("addImageIconIfNoImageIsSelected");
                imgIconWhenNoItemSelected = new ImageView(context);
                imgIconWhenNoItemSelected.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imgIconWhenNoItemSelected.setImageResource(R.drawable.bg_image_black_small);
                FrameLayout.LayoutParams iconWhenNoItemSelectedLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                iconWhenNoItemSelectedLayoutParams.gravity = Gravity.CENTER;
                imgIconWhenNoItemSelected.setLayoutParams(iconWhenNoItemSelectedLayoutParams);
                rootView.addView(imgIconWhenNoItemSelected);
            }
        }
    }

    /**
     * The placeholder is removed at most once; clearing the field allows a later add to build a
     * new one.
     */
    protected void removeImageIconIfNoImageIsSelected() {
        if (imgIconWhenNoItemSelected != null) {
            rootView.removeView(imgIconWhenNoItemSelected);
            imgIconWhenNoItemSelected = null;
        }
    }

    /**
     * The new bitmap is fitted into the largest layer size the editor allows. ClipArtLayer
     * instances are fitted into half that size, so clip art starts smaller than photos. Only
     * layout params are set here, and the cached size is not refreshed.
     */
    protected void setElementViewSizeBasedOnBitmap(Bitmap newBitmap) {
        int oldWidth = elementView.getWidth();
        int oldHeight = elementView.getHeight();
        Size newSize;
        if (this instanceof ClipArtLayer) {
            newSize = FileIconLoader.getScaledSizeForBitmap(newBitmap, Size.asHalf(getMaxElementViewSizeInDp()));
        } else {
            newSize = FileIconLoader.getScaledSizeForBitmap(newBitmap, getMaxElementViewSizeInDp());
        }
        int newWidth = newSize.getWidth();
        int newHeight = newSize.getHeight();
        log("editor size : " + editor.getSize());
        log("getMaxElementViewSizeInDp: " + getMaxElementViewSizeInDp());
        log("setElementViewSizeBasedOnBitmap: " + newWidth + ", " + newHeight);
        elementViewLayoutParams.width = newWidth;
        elementViewLayoutParams.height = newHeight;
        elementView.setLayoutParams(elementViewLayoutParams);
    }

    //endregion UI Rendering Methods

    //region Data Methods
    public ImageLayer(Editor editor, String filePath, SimpleLayerCallbacks simpleLayerCallbacks) {
        // DEFAULT_SIZE must be set before initialize, because initializeElementView builds the
        // view's layout params from it. Passing a null bitmap makes initialize start loading the
        // file at filePath.
        super(editor, LayerType.IMAGE, simpleLayerCallbacks);
        DEFAULT_SIZE = new Size(FbbUtils.convertDpToPixels(context, 150), FbbUtils.convertDpToPixels(context, 150));
        this.filePath = filePath;
        this.bitmap = null;
        this.shallAutoResizeOnCropAndUpdateThumbnail = true;
        initialize();
    }

    public ImageLayer(Editor editor, String filePath, Bitmap bitmap, SimpleLayerCallbacks simpleLayerCallbacks) {
        super(editor, LayerType.IMAGE, simpleLayerCallbacks);
        DEFAULT_SIZE = new Size(FbbUtils.convertDpToPixels(context, 150), FbbUtils.convertDpToPixels(context, 150));
        this.filePath = filePath;
        // With a ready bitmap, initializeElementView shows it at once and initialize skips the
        // file load. filePath is still kept for serialisation and for the advanced crop.
        this.bitmap = bitmap;
        this.shallAutoResizeOnCropAndUpdateThumbnail = true;
        initialize();
    }

    public ImageLayer(Editor editor, JSONObject rawLayerAsJSONObject, JSONObject rawTemplateAsJSONObject, SimpleLayerCallbacks simpleLayerCallbacks) throws JSONException {
        // No path is given here, so filePath comes only from parsing the JSON inside initialize.
        super(editor, LayerType.IMAGE, rawLayerAsJSONObject, rawTemplateAsJSONObject, simpleLayerCallbacks);
        DEFAULT_SIZE = new Size(FbbUtils.convertDpToPixels(context, 150), FbbUtils.convertDpToPixels(context, 150));
        this.shallAutoResizeOnCropAndUpdateThumbnail = true;
        initialize();
    }

    public ImageLayer(Editor editor, JSONObject rawLayerAsJSONObject, JSONObject rawTemplateAsJSONObject, Bitmap bitmap, SimpleLayerCallbacks simpleLayerCallbacks) throws JSONException {
        super(editor, LayerType.IMAGE, rawLayerAsJSONObject, rawTemplateAsJSONObject, simpleLayerCallbacks);
        DEFAULT_SIZE = new Size(FbbUtils.convertDpToPixels(context, 150), FbbUtils.convertDpToPixels(context, 150));
        // The supplied bitmap is stored before initialize, so it is displayed at once and the file
        // load is skipped, while the JSON still supplies the path and colour values.
        this.bitmap = bitmap;
        this.shallAutoResizeOnCropAndUpdateThumbnail = true;
        initialize();
    }

    /**
     * The element view must exist before parsing, because parsing applies the colour filter to it.
     * Saved-state JSON takes priority over the template, a JSON error is logged and otherwise
     * ignored, and the file is loaded only when no bitmap was supplied.
     */
    @Override
    protected void initialize() {
        super.initialize();
        initializeElementView();
        try {
            if (savedInstanceStateConfiguration != null) {
                parseSavedInstanceStateConfiguration();
            } else {
                parseTemplateConfiguration();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (bitmap == null) {
            updateElementViewUi();
        }
    }

    /**
     * The placeholder icon is added to rootView before the ImageView, so it lies beneath it in
     * drawing order. The ImageView gets the default size with the standard margin on every side.
     */
    @Override
    protected void initializeElementView() {
        elementView = new ImageView(context);
        elementView.setScaleType(ImageView.ScaleType.FIT_XY);
        elementView.setAdjustViewBounds(false);
        addImageIconIfNoImageIsSelected();
        FrameLayout.LayoutParams imageViewParams = new FrameLayout.LayoutParams(DEFAULT_SIZE.width, DEFAULT_SIZE.height);
        imageViewParams.gravity = Gravity.TOP | Gravity.LEFT;
        imageViewParams.leftMargin = getDefaultMarginOfElementViewInPx();
        imageViewParams.topMargin = getDefaultMarginOfElementViewInPx();
        imageViewParams.rightMargin = getDefaultMarginOfElementViewInPx();
        imageViewParams.bottomMargin = getDefaultMarginOfElementViewInPx();
        elementViewLayoutParams = imageViewParams;
        elementView.setLayoutParams(imageViewParams);
        if (bitmap != null) {
            elementView.setImageBitmap(bitmap);
        }
        rootView.addView(elementView);
    }

    /**
     * The cropped file is reloaded asynchronously from the fixed temporary path. When an effect is
     * chosen and the flag allows it, the loaded bitmap goes through applyEffectOfImageToBitmap,
     * which displays a filtered copy and recycles the loaded one. Otherwise the loaded bitmap is
     * displayed as it is.
     */
    public void updateThumbnailBasedOnCroppedImageFile(final boolean shallProcessFilterForChosenEffectOfImageTypeIfAvailable) {
        new FileIconLoader(context, getTempFileTargetForCroppedImage(getParentActivity()), new FileIconLoader.OnFileIconLoaderListener() {
            @Override
            public void onFileIconLoadingComplete(Bitmap bitmap) {
                log("updateThumbnailBasedOnCroppedImageFile : new bitmap : " + Size.from(bitmap));
                ImageLayer.this.bitmap = bitmap;
                if (selectedEffectOfImageType != null && shallProcessFilterForChosenEffectOfImageTypeIfAvailable) {
                    applyEffectOfImageToBitmap(bitmap);
                } else {
                    elementView.setImageBitmap(bitmap);
                }
                if (shallAutoResizeOnCropAndUpdateThumbnail) {
                    updateElementViewSizeInAccordanceWithNewBitmap();
                }
            }

            @Override
            public void onFileIconLoadingError() {
                log("onFileIconLoadingError in updateThumbnailBasedOnCroppedImageFile : " + filePath);
            }
        }, true, getDefaultBitmapSize()).executeOnPreferredExecutor();
    }

    /**
     * An empty path skips loading, so a layer with no chosen image keeps its placeholder.
     */
    protected void updateThumbnail() {
        if (!TextUtils.isEmpty(filePath)) {
            log("updateThumbnail in ImageLayer : " + filePath);
            new FileIconLoader(context, getFile(), new FileIconLoader.OnFileIconLoaderListener() {
                @Override
                public void onFileIconLoadingComplete(Bitmap bitmap) {
                    // Only a view whose measured size still equals DEFAULT_SIZE gets EXIF rotation
                    // and a new size from the bitmap. A layer already resized or restored keeps
                    // its dimensions and just shows the new bitmap.
                    if (elementView.getHeight() == DEFAULT_SIZE.height && DEFAULT_SIZE.getWidth() == elementView.getWidth()) {
                        try {
                            File iconSrcFile = getFile();
                            log("Checking orientation : " + iconSrcFile.getAbsolutePath());
                            int rotation;
                            int rotationInDegrees;
                            // JPEG images may carry an EXIF rotation that has to be applied to the bitmap
                            if (FbbUtils.getFileExtension(iconSrcFile).equalsIgnoreCase("jpg") || FbbUtils.getFileExtension(iconSrcFile).equalsIgnoreCase("jpeg")) {
                                ExifInterface exif = new ExifInterface(iconSrcFile.getAbsolutePath());
                                rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                                rotationInDegrees = FileIconLoader.exifToDegrees(rotation);
                                log("rotation: " + rotation);
                                log("rotationInDegrees: " + rotationInDegrees);
                                if (rotationInDegrees != 0) {
                                    Bitmap rotatedBitmap = FileIconLoader.rotateBitmap(bitmap, rotationInDegrees);
                                    // The unrotated bitmap is recycled as soon as the rotated copy
                                    // exists, and the local variable then points to the copy that
                                    // is stored and shown below.
                                    bitmap.recycle();
                                    bitmap = rotatedBitmap;
                                }
                            }
                        } catch (Error e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        setElementViewSizeBasedOnBitmap(bitmap);
                    }
                    ImageLayer.this.bitmap = bitmap;
                    removeImageIconIfNoImageIsSelected();
                    elementView.setImageBitmap(bitmap);
                }

                @Override
                public void onFileIconLoadingError() {
                    // A failed load clears the ImageView's image, and the bitmap field keeps
                    // whatever value it had.
                    elementView.setImageBitmap(null);
                    log("onFileIconLoadingError in ImageLayer : " + filePath);
                }
            }, true, getDefaultBitmapSize()).executeOnPreferredExecutor();
        }
    }

    @Override
    @CallSuper
    protected void updateSizeReferenceFromElementView() {
        // The size is taken from the view's measured width and height, so it reflects the last
        // layout pass and not layout params that have been set but not yet laid out.
        size = new Size(elementView.getWidth(), elementView.getHeight());
    }

    @Override
    public void updateElementViewUi() {
        // The thumbnail load is asynchronous, so the size reference taken next is read before the
        // new bitmap has arrived or resized the view.
        super.updateElementViewUi();
        updateThumbnail();
        updateSizeReferenceFromElementView();
    }

    @Override
    public void showTutorialsIfNecessary() {

    }

    //endregion Data Methods

    //region Serializing Methods
    @Override
    protected JSONObject toTemplateJsonObject() throws JSONException {
        // Templates use exactly the same fields as toJsonObject.
        return toJsonObject();
    }

    @Override
    protected JSONObject toDraftJsonObject() {
        // The draft saves the current bitmap as a full-quality PNG next to the other draft files,
        // so blur, crop and erase results outlive the session. The JSON itself still records
        // filePath, and any exception makes the method return null.
        try {
            File draftDirectory = editor.getDraftDirectory();
            File draftFilename = new File(draftDirectory, getDraftPayloadFilename());
            if (bitmap != null && !bitmap.isRecycled()) {
                FbbUtils.saveBitmapToFile(draftFilename, bitmap, Bitmap.CompressFormat.PNG, 100);
            }
            return toJsonObject();
        } catch (Exception e) {
            log("Failed to toDraftJsonObject : " + e);
            e.printStackTrace();
        }
        return null;
    }

    @Override
    @CallSuper
    protected boolean parseSavedInstanceStateConfiguration() throws JSONException {
        // Nothing is read when the base parser rejects the saved state, and the false result is
        // passed on to the caller.
        if (!super.parseSavedInstanceStateConfiguration()) {
            return false;
        }
        final JSONObject savedInstanceState = savedInstanceStateConfiguration;
        if (savedInstanceState.has("filePath")) {
            this.filePath = savedInstanceState.getString("filePath");
        }
        // In the global version, a base draft always supplies the draft image path, whether or not
        // that file exists. In other versions the draft image is used only if it exists; failing
        // that, the original file of the exported sticker is used when a sticker id is set.
        if (FbbApplication.isGlobalVersion()) {
            // Always use the image stored with the base draft
            if (editor.hasBaseDraftTemplate()) {
                this.filePath = new File(editor.getDraftDirectoryFor(editor.baseDraftTemplateId), getDraftPayloadFilename()).getAbsolutePath();
            }
        } else {
            // Prefer the image stored with the base draft, otherwise fall back to the exported image's original file
            if (editor.hasBaseDraftTemplate()) {
                File sourceFile = new File(editor.getDraftDirectoryFor(editor.baseDraftTemplateId), getDraftPayloadFilename());
                if(sourceFile.exists()){
                    this.filePath = sourceFile.getAbsolutePath();
                } else if (editor.getStickerItemIdToEdit() != 0) {
                    ExportedEditorImage exportedEditorImage = ExportedEditorImagesManager.getInstance(getParentActivity()).getExportedEditorImageFromId(editor.getStickerItemIdToEdit());
                    if (exportedEditorImage != null) {
                        this.filePath = exportedEditorImage.getOriginalImageFile().getAbsolutePath();
                    }
                }
            }
        }
        // Instant-template layers keep their stored size when the image is reloaded or cropped.
        if (savedInstanceState.optBoolean("isFromInstantTemplate", false)) {
            shallAutoResizeOnCropAndUpdateThumbnail = false;
        }
        int selectedColorFilterBrightness = 0, selectedColorFilterContrast = 0, selectedColorFilterSaturation = 0, selectedColorFilterHue = 0;
        try {
            selectedColorFilterBrightness = savedInstanceState.has("colorFilterBrightness") ? savedInstanceState.getInt("colorFilterBrightness") : 0;
            selectedColorFilterContrast = savedInstanceState.has("colorFilterContrast") ? savedInstanceState.getInt("colorFilterContrast") : 0;
            selectedColorFilterSaturation = savedInstanceState.has("colorFilterSaturation") ? savedInstanceState.getInt("colorFilterSaturation") : 0;
            selectedColorFilterHue = savedInstanceState.has("colorFilterHue") ? savedInstanceState.getInt("colorFilterHue") : 0;
        } catch (Exception e) {
            // Values parsed so far are kept, the rest stay 0
        }
        // The four colour values are applied through setSelectedColorFilter, so the ImageView
        // shows the restored tint as soon as initialize finishes.
        setSelectedColorFilter(selectedColorFilterBrightness, selectedColorFilterContrast, selectedColorFilterSaturation, selectedColorFilterHue);
        if (savedInstanceState.has("imageOriginalSize")) {
            // This key is missing when the size was null at save time, and in that case the field
            // stays null.
            imageOriginalSize = Size.from(savedInstanceState.getJSONObject("imageOriginalSize"));
        }
        return true;
    }

    @Override
    protected boolean parseTemplateConfiguration() throws JSONException {
        if (!super.parseTemplateConfiguration()) {
            return false;
        }
        final JSONObject templateInfo = templateConfiguration;
        // A template reads filePath here only when its className names another class or it is an
        // instant template. A plain ImageLayer template that is not instant therefore leaves
        // filePath unset, and updateThumbnail then has nothing to load.
        if (!templateInfo.getString("className").equals("ImageLayer") && templateInfo.has("filePath")) {
            this.filePath = templateInfo.getString("filePath");
        }
        if (templateInfo.optBoolean("isFromInstantTemplate", false)) {
            shallAutoResizeOnCropAndUpdateThumbnail = false;
            if (templateInfo.has("filePath")) {
                this.filePath = templateInfo.getString("filePath");
            }
        }
        int selectedColorFilterBrightness = 0, selectedColorFilterContrast = 0, selectedColorFilterSaturation = 0, selectedColorFilterHue = 0;
        try {
            selectedColorFilterBrightness = templateInfo.has("colorFilterBrightness") ? templateInfo.getInt("colorFilterBrightness") : 0;
            selectedColorFilterContrast = templateInfo.has("colorFilterContrast") ? templateInfo.getInt("colorFilterContrast") : 0;
            selectedColorFilterSaturation = templateInfo.has("colorFilterSaturation") ? templateInfo.getInt("colorFilterSaturation") : 0;
            selectedColorFilterHue = templateInfo.has("colorFilterHue") ? templateInfo.getInt("colorFilterHue") : 0;
        } catch (Exception e) {
            // Values parsed so far are kept, the rest stay 0
        }
        // Template colour values go through setSelectedColorFilter as well, so the view is tinted
        // during initialize.
        setSelectedColorFilter(selectedColorFilterBrightness, selectedColorFilterContrast, selectedColorFilterSaturation, selectedColorFilterHue);
        if (templateInfo.has("imageOriginalSize")) {
            imageOriginalSize = Size.from(templateInfo.getJSONObject("imageOriginalSize"));
        }
        return true;
    }

    @Override
    protected JSONObject toJsonObject() throws JSONException {
        // The keys written here are the ones the two parse methods read back. Putting a null value
        // into org.json removes the key, so a missing original size is left out and the parsers'
        // has checks skip it.
        JSONObject jsonObject = super.toJsonObject();
        jsonObject.put("filePath", filePath);
        jsonObject.put("imageOriginalSize", imageOriginalSize == null ? null : imageOriginalSize.toJsonObject());
        jsonObject.put("colorFilterBrightness", selectedColorFilterBrightness);
        jsonObject.put("colorFilterContrast", selectedColorFilterContrast);
        jsonObject.put("colorFilterHue", selectedColorFilterHue);
        jsonObject.put("colorFilterSaturation", selectedColorFilterSaturation);
        // The effect is written only when one is chosen, so layers without an effect have no
        // effectOfImageType key.
        if (selectedEffectOfImageType != null) {
            jsonObject.put("effectOfImageType", selectedEffectOfImageType);
        }
        return jsonObject;
    }

    //endregion Serializing Methods

}
