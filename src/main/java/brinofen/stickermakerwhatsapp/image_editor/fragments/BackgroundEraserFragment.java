/*
 * Runs an eraser dialog over a mutable ARGB_8888 copy of the source bitmap. newInstance stores the
 * bitmap and the listener in fields. onCreateView inflates the layout, and initialize then builds
 * the copy, wraps it in a BrushImageView with a CLEAR-mode paint, and wires the buttons and the
 * seek bar. Touches on the view are mapped from screen to bitmap coordinates and drawn straight
 * into the copy, so the copy is the edit state shared by the view and the OK handler. Back, the
 * back arrow and Cancel report cancellation, OK reports the copy, and each then dismisses the
 * dialog.
 */
package brinofen.stickermakerwhatsapp.image_editor.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import brinofen.stickermakerwhatsapp.R;
import brinofen.stickermakerwhatsapp.boilerplate.base.FbbDialogFragment;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;

/**
 * Full-screen dialog where the user rubs out parts of the image (usually its background): the
 * touched pixels become transparent. OK hands the erased copy to the listener; the bitmap given
 * to newInstance is not changed.
 */
public class BackgroundEraserFragment extends FbbDialogFragment {

    /**
     * Each of the dialog's own close paths calls one of these two methods right before dismiss.
     */
    public interface BackgroundEraserFragmentListener {
        void onImageErased(Bitmap bitmap);

        void onBackgroundEraserFragmentCancelled();
    }

    /**
     * Starting brush width in dp. The seek bar starts at this value minus the 5dp least size, so
     * 30dp shows as progress 25.
     */
    private static final int DEFAULT_BRUSH_SIZE_DP = 30;

    BackgroundEraserFragmentListener parentListener;
    /**
     * Must be set before the view is created, since initializeVariables copies it.
     */
    Bitmap originalBitmap;
    /**
     * The working copy that strokes are drawn into and that OK hands to the listener.
     */
    Bitmap erasedBitmap;
    BrushImageView brushImageView;
    SeekBar sbBrushSize;

    /**
     * The fields are set directly rather than through arguments, so this is the only way to supply
     * the bitmap and the listener.
     */
    public static BackgroundEraserFragment newInstance(Bitmap bitmap, BackgroundEraserFragmentListener listener) {
        BackgroundEraserFragment fragment = new BackgroundEraserFragment();
        fragment.originalBitmap = bitmap;
        fragment.parentListener = listener;
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Done in onStart, when the dialog's window exists, so the dialog fills the screen.
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // An anonymous Dialog, so the system back key goes through handleBackPressed and informs
        // the listener instead of only dismissing.
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                handleBackPressed();
            }
        };
        // Window features must be requested before content is added, which is why this happens
        // while the dialog is created.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflateRootView stores rootView, which initialize and its helpers read, so it must come
        // first.
        inflateRootView(inflater, container);
        initialize();
        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        return rootView = inflater.inflate(R.layout.fragment_background_eraser, container, false);
    }

    @Override
    protected void initialize() {
        // initializeVariables must run first because it creates brushImageView, which the seek bar
        // setup then sizes.
        initializeVariables();
        initializeButtons();
        initializeBrushSizeSeekBar();
    }

    @Override
    protected void initializeVariables() {
        // A mutable copy gives a bitmap that a Canvas can draw into and that keeps alpha, so
        // cleared pixels become transparent.
        erasedBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
        Paint eraserPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // CLEAR mode makes every pixel the paint touches fully transparent, whatever the paint's
        // color.
        eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        // The view draws into erasedBitmap directly, so there is no separate result to collect
        // when OK is pressed.
        brushImageView = new BrushImageView(getActivity(), erasedBitmap, eraserPaint);
        ((FrameLayout) rootView.findViewById(R.id.flBrushImageContainer)).addView(brushImageView,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void initializeButtons() {
        rootView.findViewById(R.id.imgBackButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBackPressed();
            }
        });
        rootView.findViewById(R.id.llCancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBackPressed();
            }
        });
        rootView.findViewById(R.id.llOkButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the working copy itself, holding every stroke drawn so far.
                parentListener.onImageErased(erasedBitmap);
                dismiss();
            }
        });
    }

    private void initializeBrushSizeSeekBar() {
        sbBrushSize = (SeekBar) rootView.findViewById(R.id.sbBrushSize);
        initializeBrushSizeSeekBar(sbBrushSize, brushImageView);
    }

    /**
     * The brush is 5..100dp wide on screen; the seek bar is 0..95 above the least size.
     */
    static void initializeBrushSizeSeekBar(SeekBar seekBar, final BrushImageView brushImageView) {
        // A max of 95 plus the 5dp offset gives the top size of 100dp.
        seekBar.setMax(95);
        seekBar.setProgress(DEFAULT_BRUSH_SIZE_DP - 5);
        // The listener is registered only below, so setProgress above does not reach it, and the
        // starting size is applied here directly.
        brushImageView.setBrushSizePx(FbbUtils.convertDpToPixels(brushImageView.getContext(), DEFAULT_BRUSH_SIZE_DP));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0..95 maps to 5..100dp, e.g. progress 25 gives 30dp, which is converted
                // to pixels for the screen density.
                brushImageView.setBrushSizePx(FbbUtils.convertDpToPixels(brushImageView.getContext(), progress + 5));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Shared by the system back key, the back arrow and the Cancel button.
     */
    private void handleBackPressed() {
        parentListener.onBackgroundEraserFragmentCancelled();
        dismiss();
    }

    /**
     * Shows a bitmap fitted in the view and paints touch strokes into that bitmap with the given
     * paint, at the brush size as it looks on screen.
     */
    public static class BrushImageView extends ImageView {
        /**
         * Draws into the same bitmap the view displays, so a stroke changes both the picture on
         * screen and the result.
         */
        private final Canvas bitmapCanvas;
        /**
         * Used for moves: a round-capped line whose width is the brush size in bitmap pixels.
         */
        private final Paint strokePaint;
        /**
         * Used on touch-down: a filled circle, so a single tap also erases.
         */
        private final Paint dotPaint;
        /**
         * Reused on every event; it maps view coordinates to bitmap coordinates.
         */
        private final Matrix inverseImageMatrix = new Matrix();
        /**
         * Brush width in view pixels; it stays 0 until setBrushSizePx is called.
         */
        private float brushSizePx;
        /**
         * Last touch point in bitmap coordinates, where the next line segment starts.
         */
        private float lastX;
        private float lastY;

        public BrushImageView(Context context, Bitmap bitmap, Paint brushPaint) {
            super(context);
            this.bitmapCanvas = new Canvas(bitmap);
            // Paint's copy constructor keeps later changes to the caller's paint away from the
            // brush; the style, cap and join are then forced.
            strokePaint = new Paint(brushPaint);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeCap(Paint.Cap.ROUND);
            strokePaint.setStrokeJoin(Paint.Join.ROUND);
            dotPaint = new Paint(brushPaint);
            dotPaint.setStyle(Paint.Style.FILL);
            // FIT_CENTER scales the bitmap uniformly into the view, so the image matrix is a scale
            // plus a translation that onTouchEvent can invert.
            setScaleType(ScaleType.FIT_CENTER);
            setImageBitmap(bitmap);
        }

        public void setBrushSizePx(float brushSizePx) {
            this.brushSizePx = brushSizePx;
        }

        /**
         * The same brush with another paint, e.g. a new shader.
         */
        public void setBrushPaint(Paint brushPaint) {
            // Paint.set replaces every attribute, so the style, cap and join that make the brush
            // round must be applied again.
            strokePaint.set(brushPaint);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeCap(Paint.Cap.ROUND);
            strokePaint.setStrokeJoin(Paint.Join.ROUND);
            dotPaint.set(brushPaint);
            dotPaint.setStyle(Paint.Style.FILL);
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // The image matrix follows the view's size, so it is inverted again on each event.
            getImageMatrix().invert(inverseImageMatrix);
            float[] point = new float[]{event.getX(), event.getY()};
            inverseImageMatrix.mapPoints(point);
            // mapRadius applies the inverse scale, e.g. a 90px brush on a bitmap shown at 3x
            // covers 30 bitmap pixels.
            float brushSizeInBitmap = inverseImageMatrix.mapRadius(brushSizePx);
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // The radius is half the width, so the dot matches the stroke width of later
                    // moves.
                    bitmapCanvas.drawCircle(point[0], point[1], brushSizeInBitmap / 2, dotPaint);
                    break;
                case MotionEvent.ACTION_MOVE:
                    strokePaint.setStrokeWidth(brushSizeInBitmap);
                    // Joins the previous point to this one; with round caps and joins, consecutive
                    // segments form one continuous stroke.
                    bitmapCanvas.drawLine(lastX, lastY, point[0], point[1], strokePaint);
                    break;
                default:
                    // Up, cancel and other actions draw nothing and leave lastX/lastY unchanged,
                    // but the event is still consumed.
                    return true;
            }
            // Stored only after drawing, so the next segment starts from this point.
            lastX = point[0];
            lastY = point[1];
            // The bitmap changed in place, so the view must redraw to show it.
            invalidate();
            return true;
        }
    }
}
