package brinofen.stickermakerwhatsapp.image_editor.ucrops;

/**
 * Reports the progress and the outcome of a UCropFragmentV2 to the screen that opened it.
 */
public interface UCropFragmentCallbackV2 {

    /**
     * True while the cropped image is being saved, false once that is over.
     */
    void loadingProgress(boolean showLoader);

    /**
     * The crop ended: Activity.RESULT_OK with the output in the result's data, or
     * UCrop.RESULT_ERROR with the error.
     */
    void onCropFinish(UCropFragmentV2.UCropResult result);

    void onCroppingCancelled();
}
