/*
 * Displays a background frame picture as an image layer and saves or restores it under the
 * "backgroundFrame" JSON key. The frame comes either from the first constructor or from one of the
 * two parse methods. Those methods rebuild a BackgroundFrame from its filename and a category
 * looked up through BackgroundFramesManager, set filePath, and call updateThumbnail.
 * updateThumbnail decodes the image off the UI path through FileIconLoader at the HIGH thumbnail
 * size. While the view is still at its default size, it also schedules a full-width fit and then a
 * full-height fit.
 */
package brinofen.stickermakerwhatsapp.image_editor.editor;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.annotation.CallSuper;
import android.text.TextUtils;
import android.view.View;

import brinofen.stickermakerwhatsapp.boilerplate.media.FileIconLoader;
import brinofen.stickermakerwhatsapp.boilerplate.utils.Size;
import brinofen.stickermakerwhatsapp.image_editor.controllers.BackgroundFramesManager;
import brinofen.stickermakerwhatsapp.image_editor.models.BackgroundFrame;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An {@link ImageLayer} showing a background frame.
 * The change-image, choose-image and duplicate buttons are hidden.
 */
public class BackgroundFrameLayer extends ImageLayer {
    /**
     * Set by the first constructor or by a parse method that finds a "backgroundFrame" entry;
     * toJsonObject dereferences it, so it must be set before the layer is saved.
     */
    protected BackgroundFrame backgroundFrame;

    public BackgroundFrameLayer(Editor caller, BackgroundFrame backgroundFrame, SimpleLayerCallbacks simpleLayerCallbacks) {
        // The frame's absolute path becomes the layer's filePath; the field below is assigned only
        // after super returns, so anything the super constructor runs sees backgroundFrame as
        // null.
        super(caller, backgroundFrame.getFile().getAbsolutePath(), simpleLayerCallbacks);
        this.backgroundFrame = backgroundFrame;
    }

    public BackgroundFrameLayer(Editor editor, JSONObject layerConfiguration, JSONObject templateConfiguration,
                                SimpleLayerCallbacks simpleLayerCallbacks) throws JSONException {
        super(editor, layerConfiguration, templateConfiguration, simpleLayerCallbacks);
    }

    @Override
    @SuppressLint("WrongConstant")
    protected void initializeButtonPanelControls() {
        super.initializeButtonPanelControls();
        llButtonPanelChangeImageButton.setVisibility(View.GONE);
    }

    @Override
    @SuppressLint("WrongConstant")
    protected void initializeCommonOptionsPopupControls_DuplicateButton() {
        super.initializeCommonOptionsPopupControls_DuplicateButton();
        imgCommonOptionsPopupControlsDuplicateButton.setVisibility(View.GONE);
        llDuplicateLayerButton.setVisibility(View.GONE);
    }

    @Override
    @SuppressLint("WrongConstant")
    protected void initializeInlineControls_ChooseImageButton() {
        super.initializeInlineControls_ChooseImageButton();
        tvInlineChooseImageButton.setVisibility(View.GONE);
    }

    @Override
    protected Size getDefaultBitmapSize() {
        // updateThumbnail passes this size to FileIconLoader as the decode target.
        return FileIconLoader.THUMBNAIL_SIZE.HIGH;
    }

    @Override
    protected void updateThumbnail() {
        File backgroundFrameFile = null;

        // filePath takes priority because it can point at a draft payload copy rather than the
        // frame's own file.
        if (!TextUtils.isEmpty(filePath)) {
            backgroundFrameFile = getFile();
        } else if (backgroundFrame != null) {
            backgroundFrameFile = backgroundFrame.getFile();
        }

        log("updateThumbnail in BgFrameLayer : " + backgroundFrameFile);

        if (backgroundFrameFile != null) {
            // A missing file, such as an absent draft payload, falls back to the frame's own file;
            // this step needs backgroundFrame to be non-null.
            if (!backgroundFrameFile.exists()) {
                backgroundFrameFile = backgroundFrame.getFile();
            }

            new FileIconLoader(
                    context,
                    backgroundFrameFile,
                    new FileIconLoader.OnFileIconLoaderListener() {
                        @Override
                        public void onFileIconLoadingComplete(Bitmap bitmap) {
                            // Only a view still at DEFAULT_SIZE is refitted, so a size the user
                            // set or a restored configuration is kept.
                            if (elementView.getHeight() == DEFAULT_SIZE.height && elementView.getWidth() == DEFAULT_SIZE.getWidth()) {
                                // Still at the default size, so stretch the frame to fill the canvas
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        setPositionAndSizeToUseFullWidth();
                                    }
                                }, 500);

                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        setPositionAndSizeToUseFullHeight();
                                    }
                                }, 525);
                            }

                            // The qualified this is needed because the callback parameter shadows
                            // the layer's bitmap field.
                            BackgroundFrameLayer.this.bitmap  = bitmap;

                            removeImageIconIfNoImageIsSelected();
                            elementView.setImageBitmap(bitmap);
                        }

                        @Override
                        public void onFileIconLoadingError() {
                            // On failure only the view is cleared; the bitmap field keeps whatever
                            // it held before.
                            elementView.setImageBitmap(null);
                            log("onFileIconLoadingError in BackgroundFrameLayer");
                        }
                    },
                    true, getDefaultBitmapSize()
            ).executeOnPreferredExecutor();
        }
    }

    @Override
    @CallSuper
    protected boolean parseSavedInstanceStateConfiguration() throws JSONException {
        if (!super.parseSavedInstanceStateConfiguration()) {
            return false;
        }

        JSONObject layerConfiguration = this.savedInstanceStateConfiguration;

        if (layerConfiguration.has("backgroundFrame")) {
            JSONObject backgroundFrameParameters = layerConfiguration.getJSONObject("backgroundFrame");
            backgroundFrame = new BackgroundFrame(
                    backgroundFrameParameters.getString("filename"),
                    BackgroundFramesManager.getInstance(editor.parentActivity).getBackgroundFrameCategory(backgroundFrameParameters.getLong("backgroundFrameCategoryId")));
            filePath = backgroundFrame.getFile().getAbsolutePath();

            // With a base draft template, the layer loads its payload file from that draft's
            // directory; updateThumbnail falls back to the frame file if that payload is missing.
            if (editor.hasBaseDraftTemplate()) {
                filePath = new File(editor.getDraftDirectoryFor(editor.baseDraftTemplateId), getDraftPayloadFilename()).getAbsolutePath();
            }

            updateThumbnail();
        }

        return true;
    }

    @Override
    protected boolean parseTemplateConfiguration() throws JSONException {
        if (!super.parseTemplateConfiguration()) {
            return false;

        }

        JSONObject layerConfiguration = this.templateConfiguration;

        if (layerConfiguration.has("backgroundFrame")) {
            JSONObject backgroundFrameParameters = layerConfiguration.getJSONObject("backgroundFrame");
            backgroundFrame = new BackgroundFrame(
                    backgroundFrameParameters.getString("filename"),
                    BackgroundFramesManager.getInstance(editor.parentActivity).getBackgroundFrameCategory(backgroundFrameParameters.getLong("backgroundFrameCategoryId")));
            filePath = backgroundFrame.getFile().getAbsolutePath();

            updateThumbnail();
        }

        return true;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject layerConfiguration = super.toJsonObject();

        // Both parse methods expect this nested object to carry "filename" and
        // "backgroundFrameCategoryId".
        layerConfiguration.put("backgroundFrame", backgroundFrame.toJsonObject());

        return layerConfiguration;
    }
}
