/*
 * Shows a full-screen dialog where the user crops a bitmap in a CropImageView and returns the
 * result through CropImageFragmentListener. initialize wires the buttons, sets up the crop view,
 * enlarges small bitmaps and then hands the bitmap to the view. OK passes the cropped bitmap to
 * the listener, while the back key, back arrow and Cancel report cancellation; each path then
 * dismisses the dialog.
 */
package brinofen.stickermakerwhatsapp.image_editor.fragments;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.edmodo.cropper.CropImageView;

import brinofen.stickermakerwhatsapp.R;
import brinofen.stickermakerwhatsapp.boilerplate.base.FbbDialogFragment;
import brinofen.stickermakerwhatsapp.boilerplate.media.FileIconLoader;
import brinofen.stickermakerwhatsapp.boilerplate.utils.Size;

public class CropImageFragment extends FbbDialogFragment {
    CropImageFragmentListener parentListener;

    CropImageView cropImageView;
    Bitmap bitmap;


    public static CropImageFragment newInstance(Bitmap bitmap, CropImageFragmentListener listener) {
        CropImageFragment fragment = new CropImageFragment();
        fragment.parentListener = listener;
        fragment.bitmap = bitmap;
        return fragment;
    }


    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // -1 is ViewGroup.LayoutParams.MATCH_PARENT for both sides, so the dialog fills the
            // screen once it is shown.
            dialog.getWindow().setLayout(-1, -1);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The back key is routed to the cancellation callback instead of only closing the dialog.
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                handleBackPressed();
            }
        };
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView must be set before initialize looks up views in it.
        inflateRootView(inflater, container);
        initialize();
        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        return rootView = inflater.inflate(R.layout.fragment_crop_image, container, false);
    }

    @Override
    protected void initialize() {
        initializeVariables();
        initializeButtons();

        // The crop view has to be looked up before the bitmap is given to it below.
        initializeCropImageView();
        // The image is enlarged to PX_768 only when both sides are below PX_512; an image with
        // either side at or above PX_512 is shown as it is.
        if (bitmap.getWidth() < FileIconLoader.THUMBNAIL_SIZE.PX_512.getWidth() && bitmap.getHeight() < FileIconLoader.THUMBNAIL_SIZE.PX_512.getHeight()) {
            log(" scaling image" + Size.from(bitmap));
            bitmap = FileIconLoader.resizeBitmapToPreferredSize(bitmap, FileIconLoader.THUMBNAIL_SIZE.PX_768);
            log(" scaled image" + Size.from(bitmap));
        } else {
            log("Not scaling image" + Size.from(bitmap));
        }
        cropImageView.setImageBitmap(bitmap);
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
                // The listener receives whatever area the crop view currently selects.
                parentListener.onImageCropped(cropImageView.getCroppedImage());
                dismiss();
            }
        });

    }

    /**
     * Shared by the back key, back arrow and Cancel, so the listener must be non-null for all
     * three.
     */
    private void handleBackPressed() {
        parentListener.onImageCroppingCancelled();
        dismiss();
    }


    @Override
    protected void initializeVariables() {
    }

    private void initializeCropImageView() {
        cropImageView = (CropImageView) rootView.findViewById(R.id.cropImageView);
        cropImageView.setGuidelines(1);
    }


    public interface CropImageFragmentListener {
        public void onImageCropped(Bitmap bitmap);

        public void onImageCroppingCancelled();
    }

}
