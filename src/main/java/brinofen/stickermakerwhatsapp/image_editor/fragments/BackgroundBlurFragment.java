/*
 * Builds the editor in onCreateView: the root view is inflated, a mutable copy of the bitmap is
 * wrapped in the eraser fragment's BrushImageView, the brush-size and blur-radius seek bars are
 * wired to it, and a first blur at radius 25 starts. Each finished blur becomes the brush's
 * shader, so strokes copy blurred pixels over the sharp copy. The back key, the back icon and
 * Cancel all go through handleBackPressed, while OK passes the copy on. Both paths tell the
 * listener before dismissing.
 */
package brinofen.stickermakerwhatsapp.image_editor.fragments;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import brinofen.stickermakerwhatsapp.R;
import brinofen.stickermakerwhatsapp.boilerplate.base.FbbAppCompatActivity;
import brinofen.stickermakerwhatsapp.boilerplate.base.FbbDialogFragment;
import brinofen.stickermakerwhatsapp.boilerplate.utils.AsyncTaskV2;
import brinofen.stickermakerwhatsapp.image_editor.utils.BlurBuilder;

import java.util.concurrent.Executor;

/**
 * Full-screen dialog where the user brushes over the parts of the image to blur, usually the
 * background, leaving the subject sharp. The blur strength is chosen with a seek bar. OK hands
 * the brushed copy to the listener; the bitmap given to newInstance is not changed.
 */
public class BackgroundBlurFragment extends FbbDialogFragment {

    public interface BackgroundBlurFragmentListener {
        void onImageBlurred(Bitmap bitmap);

        void onBackgroundBlurFragmentCancelled();
    }

    private static final int DEFAULT_BLUR_RADIUS = 25;

    BackgroundBlurFragmentListener parentListener;
    Bitmap originalBitmap;
    Bitmap brushedBitmap;
    BackgroundEraserFragment.BrushImageView brushImageView;
    SeekBar sbBlurRadius;
    SeekBar sbBrushSize;

    public static BackgroundBlurFragment newInstance(Bitmap bitmap, BackgroundBlurFragmentListener listener) {
        BackgroundBlurFragment fragment = new BackgroundBlurFragment();
        fragment.originalBitmap = bitmap;
        fragment.parentListener = listener;
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                handleBackPressed();
            }
        };
        // Android requires window features to be requested before content is set, which is why
        // this comes before any view is attached.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflateRootView assigns rootView, which initialize reads, so this order must be kept.
        inflateRootView(inflater, container);
        initialize();
        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        return rootView = inflater.inflate(R.layout.fragment_background_blur, container, false);
    }

    @Override
    protected void initialize() {
        // The brush view must exist before the seek bars are wired to it, and the first blur
        // starts last, once the brush can take its paint.
        initializeVariables();
        initializeButtons();
        initializeSeekBars();
        setBlurRadius(DEFAULT_BLUR_RADIUS);
    }

    @Override
    protected void initializeVariables() {
        // The mutable copy is what the brush draws into, which keeps the caller's bitmap
        // unchanged.
        brushedBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
        // Until the first blur is ready the brush has no shader and paints nothing.
        Paint emptyPaint = new Paint();
        emptyPaint.setAlpha(0);
        brushImageView = new BackgroundEraserFragment.BrushImageView(getActivity(), brushedBitmap, emptyPaint);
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
                // The copy is handed over as is; nothing further is done to it here after
                // dismissing.
                parentListener.onImageBlurred(brushedBitmap);
                dismiss();
            }
        });
    }

    private void initializeSeekBars() {
        sbBrushSize = (SeekBar) rootView.findViewById(R.id.sbBrushSize);
        BackgroundEraserFragment.initializeBrushSizeSeekBar(sbBrushSize, brushImageView);

        sbBlurRadius = (SeekBar) rootView.findViewById(R.id.sbBlurRadius);
        // Radius 1..100 px; the blur is recomputed only when the finger lifts.
        sbBlurRadius.setMax(99);
        // The bar counts from 0, so the default radius of 25 sits at progress 24.
        sbBlurRadius.setProgress(DEFAULT_BLUR_RADIUS - 1);
        sbBlurRadius.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Progress 0 gives radius 1 and progress 99 gives radius 100, so a radius of 0 can
                // never be asked for.
                setBlurRadius(seekBar.getProgress() + 1);
            }
        });
    }

    /**
     * Blurs the original in the background; further strokes then paint that blur. Strokes already
     * made keep the blur they were painted with.
     */
    private void setBlurRadius(final int blurRadius) {
        // The host activity must be an FbbAppCompatActivity or this cast throws. It is captured
        // now so the callback closes the same progress dialog it opened.
        final FbbAppCompatActivity fbbAppCompatActivity = (FbbAppCompatActivity) getActivity();
        fbbAppCompatActivity.showProgressDialog("Blurring Image", "Please wait...");
        new AsyncTaskV2<String, Integer, Bitmap>() {
            @Override
            public void cancelAsyncTask(boolean allowInterrupt) {
            }

            @Override
            protected Executor getPreferredExecutor() {
                // One blur at a time, so the last radius chosen is the one that ends up applied.
                return AsyncTask.SERIAL_EXECUTOR;
            }

            @Override
            protected Bitmap doInBackground(String... params) {
                return BlurBuilder.blurFullImage(originalBitmap, blurRadius);
            }

            @Override
            protected void onPostExecute(Bitmap blurredBitmap) {
                // The progress dialog is closed before the null check, so it also goes away when
                // the blur fails.
                fbbAppCompatActivity.dismissProgressDialog();
                // On failure the brush keeps its previous paint, which is the transparent one
                // before any blur has succeeded.
                if (blurredBitmap == null) {
                    log("Blur failed for radius " + blurRadius);
                    return;
                }
                Paint blurPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                blurPaint.setShader(new BitmapShader(blurredBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
                // SRC copies the blurred pixels, alpha included, in place of the sharp ones.
                blurPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
                brushImageView.setBrushPaint(blurPaint);
            }
        }.executeOnPreferredExecutor(new String[0]);
    }

    private void handleBackPressed() {
        // Shared by the back key, the back icon and Cancel. The brushed copy is dropped, and the
        // listener is told before the dialog closes.
        parentListener.onBackgroundBlurFragmentCancelled();
        dismiss();
    }
}
