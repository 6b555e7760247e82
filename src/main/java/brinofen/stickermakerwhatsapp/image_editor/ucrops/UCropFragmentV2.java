/*
 * Shows a full-screen dialog that loads an image from an input uri into a gesture crop view, lets
 * the user pick an aspect ratio, and writes the crop to an output uri. onCreateView inflates the
 * layout, finds the views and wires the buttons before initializeCropView reads the arguments
 * Bundle, because that setup uses those views. Outcomes leave only through the callback: cancel
 * and back report onCroppingCancelled, a saved crop reports RESULT_OK with the output uri and
 * size, and a load or save failure reports RESULT_ERROR with the throwable. The OK button is
 * disabled while an image loads or a crop is being saved.
 */
package brinofen.stickermakerwhatsapp.image_editor.ucrops;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;
import com.yalantis.ucrop.callback.BitmapCropCallback;
import com.yalantis.ucrop.model.AspectRatio;
import com.yalantis.ucrop.view.CropImageView;
import com.yalantis.ucrop.view.GestureCropImageView;
import com.yalantis.ucrop.view.TransformImageView;
import com.yalantis.ucrop.view.UCropView;

import brinofen.stickermakerwhatsapp.R;
import brinofen.stickermakerwhatsapp.boilerplate.base.FbbDialogFragment;

import java.util.ArrayList;

/**
 * Full-screen crop dialog built on uCrop's crop view. It takes the arguments uCrop puts in its
 * own intent (UCrop.of(...).withOptions(...).getIntent(context).getExtras()): the input and output
 * uris, the compression format, the allowed gestures and the aspect ratio choices. OK saves the
 * crop to the output uri and reports it through the callback.
 */
public class UCropFragmentV2 extends FbbDialogFragment {

    /**
     * A crop outcome in the form of an activity result.
     */
    public static class UCropResult {
        /**
         * Activity.RESULT_OK after a saved crop, UCrop.RESULT_ERROR after a failure, as set in
         * this class.
         */
        public int mResultCode;
        /**
         * On success it holds the output uri, aspect ratio and size extras; on failure it holds
         * UCrop.EXTRA_ERROR with the throwable.
         */
        public Intent mResultData;

        public UCropResult(int resultCode, Intent resultData) {
            mResultCode = resultCode;
            mResultData = resultData;
        }

        @Override
        public String toString() {
            return "UCropResult{" + mResultCode + ", " + mResultData + "}";
        }
    }

    /**
     * Used when the arguments carry no compression quality.
     */
    private static final int DEFAULT_COMPRESS_QUALITY = 90;

    /**
     * Set only through newInstance; cancel, progress, results and errors all go through it.
     */
    private UCropFragmentCallbackV2 callback;
    private String title;

    private GestureCropImageView gestureCropImageView;
    private LinearLayout llAspectRatios;
    private View llOkButton;

    /**
     * Kept unless the arguments name a format; initializeCropView replaces both values before any
     * crop can run.
     */
    private Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
    private int compressQuality = DEFAULT_COMPRESS_QUALITY;

    /**
     * The title is shown in the header; null shows "Crop".
     */
    public static UCropFragmentV2 newInstance(Bundle uCropArguments, String title, UCropFragmentCallbackV2 callback) {
        UCropFragmentV2 fragment = new UCropFragmentV2();
        fragment.setArguments(uCropArguments);
        fragment.title = title;
        fragment.callback = callback;
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // The size is set here, once the dialog exists, so the window fills the screen instead
            // of wrapping its content.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                // super is not called, so Back does not close the dialog itself; the callback
                // decides.
                callback.onCroppingCancelled();
            }
        };
        // requestFeature has to run before any content is added to the window, which is why it
        // happens here.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflateRootView assigns rootView, which initialize and every later step read.
        inflateRootView(inflater, container);
        initialize();
        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        return rootView = inflater.inflate(R.layout.fragment_u_crop, container, false);
    }

    @Override
    protected void initialize() {
        // Order matters: initializeCropView uses gestureCropImageView and llAspectRatios from the
        // first step and llOkButton from the second.
        initializeVariables();
        initializeButtons();
        initializeCropView();
    }

    @Override
    protected void initializeVariables() {
        UCropView ucropView = (UCropView) rootView.findViewById(R.id.ucropView);
        gestureCropImageView = ucropView.getCropImageView();
        llAspectRatios = (LinearLayout) rootView.findViewById(R.id.llAspectRatios);
        ((TextView) rootView.findViewById(R.id.tvHeaderDisplayName)).setText(title != null ? title : "Crop");
    }

    @Override
    protected void initializeButtons() {
        View.OnClickListener cancelListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onCroppingCancelled();
            }
        };
        rootView.findViewById(R.id.imgBackButton).setOnClickListener(cancelListener);
        rootView.findViewById(R.id.llCancelButton).setOnClickListener(cancelListener);
        llOkButton = rootView.findViewById(R.id.llOkButton);
        llOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cropAndSaveImage();
            }
        });
    }

    private void initializeCropView() {
        // Missing arguments act as an empty Bundle, which then ends in the missing-uri error
        // below.
        Bundle arguments = getArguments() != null ? getArguments() : new Bundle();

        String compressFormatName = arguments.getString(UCrop.Options.EXTRA_COMPRESSION_FORMAT_NAME);
        if (compressFormatName != null) {
            // valueOf throws IllegalArgumentException for a name that is not a CompressFormat
            // constant.
            compressFormat = Bitmap.CompressFormat.valueOf(compressFormatName);
        }
        compressQuality = arguments.getInt(UCrop.Options.EXTRA_COMPRESSION_QUALITY, DEFAULT_COMPRESS_QUALITY);

        // One gesture setting per tab of uCrop's own screen (scale, rotate, aspect ratio). This
        // dialog shows the aspect ratio choices, so that tab's setting applies.
        int[] allowedGestures = arguments.getIntArray(UCrop.Options.EXTRA_ALLOWED_GESTURES);
        // The third entry is used only when exactly three are given; e.g. {ALL, ALL, SCALE} uses
        // SCALE. Any other array, or none, gives ALL.
        int gestures = allowedGestures != null && allowedGestures.length == 3 ? allowedGestures[2] : UCropActivity.ALL;
        // ALL enables scaling and rotation, SCALE only scaling, ROTATE only rotation; any other
        // value disables both.
        gestureCropImageView.setScaleEnabled(gestures == UCropActivity.ALL || gestures == UCropActivity.SCALE);
        gestureCropImageView.setRotateEnabled(gestures == UCropActivity.ALL || gestures == UCropActivity.ROTATE);

        initializeAspectRatios(arguments);

        gestureCropImageView.setTransformImageListener(new TransformImageView.TransformImageListener() {
            @Override
            public void onLoadComplete() {
                // A successful load is the only thing that re-enables OK after it is disabled
                // before loading.
                llOkButton.setEnabled(true);
            }

            @Override
            public void onLoadFailure(Exception e) {
                finishWithError(e);
            }

            @Override
            public void onRotate(float currentAngle) {
            }

            @Override
            public void onScale(float currentScale) {
            }
        });

        Uri inputUri = arguments.getParcelable(UCrop.EXTRA_INPUT_URI);
        Uri outputUri = arguments.getParcelable(UCrop.EXTRA_OUTPUT_URI);
        // finishWithError posts to rootView, so this error reaches the callback after the view has
        // been set up.
        if (inputUri == null || outputUri == null) {
            finishWithError(new NullPointerException("Both input and output uri are needed"));
            return;
        }
        // Keeps OK unusable until onLoadComplete, so no crop starts on an image that is still
        // loading.
        llOkButton.setEnabled(false);
        try {
            // Load errors reported by the view arrive in onLoadFailure; this catch covers only
            // exceptions thrown by the call itself.
            gestureCropImageView.setImageUri(inputUri, outputUri);
        } catch (Exception e) {
            finishWithError(e);
        }
    }

    /**
     * One button per aspect ratio choice; the default one is applied first. Without choices the
     * frame follows the image's own ratio.
     */
    private void initializeAspectRatios(Bundle arguments) {
        final ArrayList<AspectRatio> aspectRatios = arguments.getParcelableArrayList(UCrop.Options.EXTRA_ASPECT_RATIO_OPTIONS);
        if (aspectRatios == null || aspectRatios.isEmpty()) {
            llAspectRatios.setVisibility(View.GONE);
            gestureCropImageView.setTargetAspectRatio(CropImageView.SOURCE_IMAGE_ASPECT_RATIO);
            return;
        }
        // An out-of-range default falls back to the first choice; e.g. index 5 with three choices
        // selects index 0.
        int selectedIndex = arguments.getInt(UCrop.Options.EXTRA_ASPECT_RATIO_SELECTED_BY_DEFAULT, 0);
        if (selectedIndex < 0 || selectedIndex >= aspectRatios.size()) {
            selectedIndex = 0;
        }
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (int i = 0; i < aspectRatios.size(); i++) {
            final AspectRatio aspectRatio = aspectRatios.get(i);
            // Not attached on inflation; the button is added to the row explicitly after its
            // listener is set.
            TextView tvAspectRatio = (TextView) inflater.inflate(R.layout.item_tv_u_crop_aspect_ratio, llAspectRatios, false);
            tvAspectRatio.setText(aspectRatio.getAspectRatioTitle());
            tvAspectRatio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelectedAspectRatio(v, aspectRatio);
                }
            });
            llAspectRatios.addView(tvAspectRatio);
        }
        // Buttons were added in list order, so the child at selectedIndex is the button for that
        // ratio.
        setSelectedAspectRatio(llAspectRatios.getChildAt(selectedIndex), aspectRatios.get(selectedIndex));
    }

    private void setSelectedAspectRatio(View selectedView, AspectRatio aspectRatio) {
        // The chosen ratio is shown fully opaque, the others faded.
        for (int i = 0; i < llAspectRatios.getChildCount(); i++) {
            llAspectRatios.getChildAt(i).setAlpha(llAspectRatios.getChildAt(i) == selectedView ? 1f : 0.5f);
        }
        // For example, X 16 and Y 9 give about 1.78. X and Y both zero give 0/0, which is NaN, and
        // that selects the image's own ratio.
        float targetAspectRatio = aspectRatio.getAspectRatioX() / aspectRatio.getAspectRatioY();
        gestureCropImageView.setTargetAspectRatio(Float.isNaN(targetAspectRatio) ? CropImageView.SOURCE_IMAGE_ASPECT_RATIO : targetAspectRatio);
        // Moves and scales the image back over the crop frame after the frame changes shape for
        // the new ratio.
        gestureCropImageView.setImageToWrapCropBounds();
    }

    private void cropAndSaveImage() {
        // Blocks a second crop while this one is saving; it is enabled again only if the save
        // fails.
        llOkButton.setEnabled(false);
        callback.loadingProgress(true);
        gestureCropImageView.cropAndSaveImage(compressFormat, compressQuality, new BitmapCropCallback() {
            @Override
            public void onBitmapCropped(Uri resultUri, int imageWidth, int imageHeight) {
                callback.loadingProgress(false);
                // The reported aspect ratio is the target ratio set on the view, not one measured
                // from the saved width and height.
                Intent resultData = new Intent()
                        .putExtra(UCrop.EXTRA_OUTPUT_URI, resultUri)
                        .putExtra(UCrop.EXTRA_OUTPUT_CROP_ASPECT_RATIO, gestureCropImageView.getTargetAspectRatio())
                        .putExtra(UCrop.EXTRA_OUTPUT_IMAGE_WIDTH, imageWidth)
                        .putExtra(UCrop.EXTRA_OUTPUT_IMAGE_HEIGHT, imageHeight);
                // After success OK stays disabled; closing the dialog is left to the callback.
                callback.onCropFinish(new UCropResult(Activity.RESULT_OK, resultData));
            }

            @Override
            public void onCropFailure(Throwable t) {
                callback.loadingProgress(false);
                // OK is usable again after a failure, and the error is still reported to the
                // callback.
                llOkButton.setEnabled(true);
                finishWithError(t);
            }
        });
    }

    /**
     * Posted, so a failure found while the view is being built reaches the callback (which
     * dismisses this dialog) only once the dialog is up.
     */
    private void finishWithError(final Throwable throwable) {
        log("Crop failed : " + throwable);
        // Every error goes through this post, so the callback always receives it on the view's
        // message queue, after any setup that is still running.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                callback.onCropFinish(new UCropResult(UCrop.RESULT_ERROR, new Intent().putExtra(UCrop.EXTRA_ERROR, throwable)));
            }
        });
    }
}
