/*
 * Shows a bitmap as a resizable editor layer. The constructor records the bitmap's pixel size,
 * then initialize() builds a stretched ImageView at that size and adds it to rootView, while the
 * base-class hooks add a width handle on the right, a height handle at the bottom and an edit
 * button in the button panel. Dragging a handle feeds pixel deltas into doResizeByDelta, which
 * keeps the minimum size and, unless canGoOutsideEditor is set, rejects any size that would run
 * past the editor's edge from the layer's position. The edit button hands the layer to
 * simpleLayerCallbacks.onDoubleTap.
 */
package brinofen.stickermakerwhatsapp.image_editor.editor;

import android.graphics.Bitmap;
import android.support.annotation.CallSuper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import brinofen.stickermakerwhatsapp.R;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;
import brinofen.stickermakerwhatsapp.boilerplate.utils.Size;

public class PencilSketchLayer extends Layer {


    /**
     * Image shown in the element view; setBitmap only replaces the field, so the view shows the
     * new bitmap once updateThumbnail or updateElementViewUi runs.
     */
    protected Bitmap bitmap;
    public Bitmap getBitmap() {
        return bitmap;
    }
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }


    /**
     * Pixel size of the bitmap given to the constructor, used by initializeElementView as the
     * view's starting layout size.
     */
    protected Size imageOriginalSize;
    public Size getImageOriginalSize() {
        return imageOriginalSize;
    }
    public void setImageOriginalSize(Size imageOriginalSize) {
        this.imageOriginalSize = imageOriginalSize;
    }


    protected ImageView elementView;
    @Override
    public ImageView getElementView() {
        return elementView;
    }


    @Override
    protected Size getMinElementViewSizeInDp() {
        // Filled once and cached; the resize code converts these dp values to pixels with
        // FbbUtils.convertDpToPixels before comparing them with view sizes.
        if (minElementViewSizeInDp == null) {
            minElementViewSizeInDp = new Size(40, 40);
        }
        return minElementViewSizeInDp;
    }

    @Override
    protected Size getMaxElementViewSizeInDp() {
        // Copied from the editor's max size on first use only, so later changes to that size are
        // not picked up here.
        if (maxElementViewSizeInDp == null) {
            maxElementViewSizeInDp = new Size(
                    editor.getMaxSize().getWidth(),
                    editor.getMaxSize().getHeight());
        }
        return maxElementViewSizeInDp;
    }

    /**
     * Proportional resize in fixed steps: only the sign of deltaWidth matters, values from -1 to 1
     * change nothing, and any other value moves both sides by the same percentage of their current
     * pixel size.
     */
    @Override
    protected void doResizeByDelta(int deltaWidth) {
        int currentWidth = elementView.getWidth();
        int currentHeight = elementView.getHeight();

        /**
         * this is to handle aspect ratio
         */
        float heightPercentageUnit = currentHeight / 100f;


        // Smallest whole number of percent that moves the height by at least one pixel; a 50 px
        // height gives a unit of 0.5, so the loop stops at 2.
        int multiplierForHeightPercentAge = 1;
        if (1f * heightPercentageUnit < 1)
        {
            while (true)
            {

                if (1f * multiplierForHeightPercentAge * heightPercentageUnit < 1)
                {
                    multiplierForHeightPercentAge++;
                }
                else
                {
                    break;
                }
            }
        }
        else
        {
            multiplierForHeightPercentAge = 1;
        }

        float widthPercentageUnit = (currentWidth / 100f);
        // Raised further until the width step also reaches a pixel: a 40 px width gives 0.4, so 2
        // becomes 3 (1.2 px), and the step is ceil(1.5)=2 px in height and ceil(1.2)=2 px in
        // width.
        if (1f * multiplierForHeightPercentAge * widthPercentageUnit < 1)
        {
            while (true)
            {

                if (1f * multiplierForHeightPercentAge * widthPercentageUnit < 1)
                {
                    multiplierForHeightPercentAge++;
                }
                else
                {
                    break;
                }
            }
        }
        /**
         * end
         */
        if (deltaWidth > 1) {
            // Steps round up to whole pixels; a 200 by 100 view with multiplier 1 grows to 202 by
            // 101.
            currentHeight += Math.ceil(multiplierForHeightPercentAge * heightPercentageUnit);
            currentWidth += Math.ceil(multiplierForHeightPercentAge * widthPercentageUnit);
        } else if (deltaWidth < -1) {
            currentHeight -= Math.ceil(multiplierForHeightPercentAge * heightPercentageUnit);
            currentWidth -= Math.ceil(multiplierForHeightPercentAge * widthPercentageUnit);
        }

        // A step that would take either side below the minimum is skipped, not clamped, so the
        // view keeps its size.
        if (currentWidth < FbbUtils.convertDpToPixels(context, getMinElementViewSizeInDp().getWidth()) ||
                currentHeight < FbbUtils.convertDpToPixels(context, getMinElementViewSizeInDp().getHeight())) {
            return;
        }

        if (canGoOutsideEditor) {
            updateElementViewSize(new Size(currentWidth, currentHeight));
        } else {
            // Space left between the layer's position and the editor's right and bottom edges; a
            // step exceeding it on either axis is ignored rather than trimmed.
            Size maxPossibleSize = new Size(
                    editor.getSize().getWidth() - getPosition().x,
                    editor.getSize().getHeight() - getPosition().y);
            if (currentWidth <= maxPossibleSize.getWidth() &&
                    currentHeight <= maxPossibleSize.getHeight()) {
                updateElementViewSize(new Size(currentWidth, currentHeight));
            }
        }
    }


    /**
     * Free resize used by the drag handles: deltas are added to the cached size from getSize() and
     * no aspect ratio is kept. Each side below the minimum is raised to it; if the minimum
     * converts to 80 px, a 100 px width with delta -30 gives 70, raised to 80.
     */
    @Override
    protected void doResizeByDelta(int deltaWidth,int deltaHeight) {
        int currentWidth = getSize().getWidth()+deltaWidth;
        int currentHeight = getSize().getHeight()+deltaHeight;

        if (currentWidth < FbbUtils.convertDpToPixels(context, getMinElementViewSizeInDp().getWidth())){
            currentWidth = FbbUtils.convertDpToPixels(context, getMinElementViewSizeInDp().getWidth());
        }

        if (currentHeight < FbbUtils.convertDpToPixels(context, getMinElementViewSizeInDp().getHeight())){


            currentHeight = FbbUtils.convertDpToPixels(context, getMinElementViewSizeInDp().getHeight());

        }

        if (canGoOutsideEditor) {
            updateElementViewSize(new Size(currentWidth, currentHeight));
        } else {
            // If the new size overruns the remaining space on either axis, nothing is applied for
            // this move event.
            Size maxPossibleSize = new Size(editor.getSize().getWidth() - getPosition().x, editor.getSize().getHeight() - getPosition().y);
            if (currentWidth <= maxPossibleSize.getWidth() && currentHeight <= maxPossibleSize.getHeight()) {
                updateElementViewSize(new Size(currentWidth, currentHeight));
            }
        }
    }



    protected void doResizeByDelta_Old(int deltaWidth,int deltaHeight) {
        int currentWidth = elementView.getWidth();
        int currentHeight = elementView.getHeight();

        /** changes for resize fast **/
        int speedFactor = 6;
        if (deltaWidth > 1) {
            currentWidth += speedFactor;
        } else if (deltaWidth < -1) {
            currentWidth -= speedFactor;
        }


        if (deltaHeight > 1) {
            currentHeight += speedFactor;
        } else if (deltaHeight < -1) {
            currentHeight -= speedFactor;
        }
        if (currentWidth < FbbUtils.convertDpToPixels(context, getMinElementViewSizeInDp().getWidth())){
            currentWidth = FbbUtils.convertDpToPixels(context, getMinElementViewSizeInDp().getWidth());
        }

        if (currentHeight < FbbUtils.convertDpToPixels(context, getMinElementViewSizeInDp().getHeight())){
            currentHeight = FbbUtils.convertDpToPixels(context, getMinElementViewSizeInDp().getHeight());

        }


        if (canGoOutsideEditor) {
            updateElementViewSize(new Size(currentWidth, currentHeight));
        } else {
            Size maxPossibleSize = new Size(editor.getSize().getWidth() - getPosition().x, editor.getSize().getHeight() - getPosition().y);
            if (currentWidth <= maxPossibleSize.getWidth() && currentHeight <= maxPossibleSize.getHeight()) {
                updateElementViewSize(new Size(currentWidth, currentHeight));
            }
        }
    }

    protected View llButtonPanelEditPencilSketchButton;
    /**
     * Drag handles created in initializeInlineControls_ResizeWidthAndHeightButtons; the show and
     * hide methods need that method to have run first.
     */
    ImageView imgInlineResizeWidthButton,imgInlineResizeHeightButton;

    @Override
    protected void initializeInlineControls() {
        super.initializeInlineControls();
        initializeInlineControls_ResizeWidthAndHeightButtons();
    }

    @CallSuper
    protected void initializeInlineControls_ResizeWidthAndHeightButtons() {



        // Inflated without a parent, so the view has no layout params until addView gives it
        // default ones; the cast below needs those to be FrameLayout.LayoutParams.
        imgInlineResizeWidthButton = (ImageView)editor.parentActivity.getLayoutInflater().inflate(R.layout.partial_layer_inline_resize_width_button, null, false);

        rootView.addView(imgInlineResizeWidthButton);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) imgInlineResizeWidthButton.getLayoutParams();
        params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        params.width = DEFAULT_SIZE_OF_INLINE_BUTTON;
        params.height = DEFAULT_SIZE_OF_INLINE_BUTTON;
        params.rightMargin = FbbUtils.convertDpToPixels(context, 0);
        imgInlineResizeWidthButton.setLayoutParams(params);
        imgInlineResizeWidthButton.setOnTouchListener(new View.OnTouchListener() {
            private float lastTouchX;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Returning true on ACTION_DOWN keeps this view receiving the gesture's
                        // MOVE and UP events.
                        lastTouchX = event.getRawX();
                        return true;
                    case MotionEvent.ACTION_UP:
                        editor.updateFloatingOverlayButtonPanelBasedOnSelectedLayerPosition();
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // Raw screen coordinates are used because the handle itself moves as the
                        // layer resizes. The last X is stored after each move, so every event
                        // passes only the change since the previous one, truncated to whole
                        // pixels.
                        int delta = (int) (event.getRawX() - lastTouchX);
                        doResizeByDelta(delta,0);
                        lastTouchX = event.getRawX();
                        return true;
                }
                return false;
            }
        });

        /**resize height**/

        imgInlineResizeHeightButton = (ImageView)editor.parentActivity.getLayoutInflater().inflate(R.layout.partial_layer_inline_resize_height_button, null, false);

        // Mirrors the width handle, pinned to the bottom centre and feeding vertical deltas into
        // doResizeByDelta(0, delta).
        rootView.addView(imgInlineResizeHeightButton);
        FrameLayout.LayoutParams params1  = (FrameLayout.LayoutParams) imgInlineResizeHeightButton.getLayoutParams();
        params1.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        params1.width = DEFAULT_SIZE_OF_INLINE_BUTTON;
        params1.height = DEFAULT_SIZE_OF_INLINE_BUTTON;
        params1.bottomMargin = FbbUtils.convertDpToPixels(context, 0);
        imgInlineResizeHeightButton.setLayoutParams(params1);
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
                        int delta = (int) (event.getRawY() - lastTouchY);
                        doResizeByDelta(0,delta);
                        lastTouchY = event.getRawY();
                        return true;
                }
                return false;
            }
        });
/**resize height ends**/

    }

    @Override
    protected void showAllInlineButtons() {
        super.showAllInlineButtons();
        imgInlineResizeHeightButton.setVisibility(View.VISIBLE);
        imgInlineResizeWidthButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected void hideAllInlineButtons() {
        super.hideAllInlineButtons();
        imgInlineResizeHeightButton.setVisibility(View.GONE);
        imgInlineResizeWidthButton.setVisibility(View.GONE);
    }

    @Override
    protected void initializeButtonPanelControls() {
        super.initializeButtonPanelControls();
        initializeButtonPanelControls_EditPencilSketchButton();
    }

    @CallSuper
    protected void initializeButtonPanelControls_EditPencilSketchButton() {
        llButtonPanelEditPencilSketchButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_layer_edit_pencil_sketch_button, null);
        llLayerButtonPanelControls.addView(llButtonPanelEditPencilSketchButton);
        llButtonPanelEditPencilSketchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Editing goes through the same onDoubleTap callback as a double tap.
                simpleLayerCallbacks.onDoubleTap(PencilSketchLayer.this);
            }
        });
    }


    /**
     * bitmap must be non-null, since its size is read right away. Both fields are set before
     * initialize() because initializeElementView sizes the view from imageOriginalSize.
     */
    public PencilSketchLayer(Editor editor, Bitmap bitmap, SimpleLayerCallbacks simpleLayerCallbacks) {
        super(editor, LayerType.TEXT, simpleLayerCallbacks);
        this.bitmap = bitmap;
        this.imageOriginalSize = new Size(bitmap.getWidth(), bitmap.getHeight());
        initialize();
    }

    @Override
    protected void initialize() {
        // updateElementViewUi reads elementView, so it runs only after initializeElementView has
        // created it.
        super.initialize();
        initializeElementView();
        updateElementViewUi();
    }

    @Override
    protected void initializeElementView() {
        elementView = new ImageView(context);
        // FIT_XY with adjustViewBounds off stretches the bitmap to whatever size the handles set,
        // ignoring its aspect ratio.
        elementView.setScaleType(ImageView.ScaleType.FIT_XY);
        elementView.setAdjustViewBounds(false);

        updateThumbnail();

        // Starts at the bitmap's pixel size, anchored top-left with the default margin on all four
        // sides; the params are also kept in elementViewLayoutParams.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(imageOriginalSize.width,imageOriginalSize.height);
        params.gravity = Gravity.LEFT|Gravity.TOP;
        params.leftMargin = getDefaultMarginOfElementViewInPx();
        params.topMargin = getDefaultMarginOfElementViewInPx();
        params.rightMargin = getDefaultMarginOfElementViewInPx();
        params.bottomMargin = getDefaultMarginOfElementViewInPx();
        elementViewLayoutParams = params;
        elementView.setLayoutParams(params);

        rootView.addView(elementView);
    }

    protected void updateThumbnail() {
        elementView.setImageBitmap(bitmap);

    }
    @Override
    @CallSuper
    protected void updateSizeReferenceFromElementView() {
        // getWidth and getHeight report 0 before the view is laid out, so a call made during
        // construction leaves size at 0 by 0.
        size = new Size(elementView.getWidth(), elementView.getHeight());
    }

    @Override
    public void updateElementViewUi() {
        super.updateElementViewUi();
        updateThumbnail();
        updateSizeReferenceFromElementView();
    }
}
