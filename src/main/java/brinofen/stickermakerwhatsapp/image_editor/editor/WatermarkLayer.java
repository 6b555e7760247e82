/*
 * Image layer for a watermark loaded from a file path. updateThumbnail sets the opacity, then
 * loads a 400 px thumbnail and sizes the view from the loaded bitmap while the view is still at
 * the default size. Restoring saved state reads "filePath", may swap it for a draft payload file,
 * and reloads the thumbnail. The change-image, choose-image and popup duplicate controls are
 * hidden, and the panel duplicate button is shown.
 */
package brinofen.stickermakerwhatsapp.image_editor.editor;

import android.graphics.Bitmap;
import android.support.annotation.CallSuper;
import android.text.TextUtils;
import android.view.View;

import brinofen.stickermakerwhatsapp.boilerplate.media.FileIconLoader;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Image layer showing a watermark picture
 **/
public class WatermarkLayer extends ImageLayer {

    public WatermarkLayer(Editor parentEditor, String filePath, SimpleLayerCallbacks simpleLayerCallbacks) {
        super(parentEditor, filePath, simpleLayerCallbacks);
    }

    public WatermarkLayer(Editor parentEditor, JSONObject savedInstanceStateConfiguration, JSONObject templateConfiguration, SimpleLayerCallbacks simpleLayerCallbacks) throws JSONException {
        super(parentEditor, savedInstanceStateConfiguration, templateConfiguration, simpleLayerCallbacks);
        log("New WatermarkLayer " + savedInstanceStateConfiguration);
    }

    @Override
    protected void updateThumbnail() {
        // An empty or null path leaves the view unchanged and skips loading.
        if (TextUtils.isEmpty(filePath)) return;

        // A new watermark starts at 0.9 opacity; a restored one keeps its saved opacity.
        if (savedInstanceStateConfiguration == null && templateConfiguration == null) selectedOpacity = 0.9f;
        // When parseSavedInstanceStateConfiguration calls this, savedInstanceStateConfiguration is
        // already set, so the restored selectedOpacity is kept.
        getElementView().setAlpha(selectedOpacity);


        // Results come through the listener: success stores the bitmap and shows it, failure
        // clears the image.
        new FileIconLoader(context, getFile(), new FileIconLoader.OnFileIconLoaderListener() {
            @Override
            public void onFileIconLoadingComplete(Bitmap bitmap) {
                // The first time it's set directly according to the thumbnail dimensions
                // but if the layer is edited its size is remembered
                if (elementView.getHeight() == ImageLayer.DEFAULT_SIZE.getHeight()
                        && elementView.getWidth() == ImageLayer.DEFAULT_SIZE.getWidth()) {
                    setElementViewSizeBasedOnBitmap(bitmap);
                }
                WatermarkLayer.this.bitmap = bitmap;
                removeImageIconIfNoImageIsSelected();
                elementView.setImageBitmap(bitmap);
            }

            @Override
            public void onFileIconLoadingError() {
                elementView.setImageBitmap(null);
                log("onFileIconLoadingError in WatermarkLayer");
            }
        }, true, FileIconLoader.THUMBNAIL_SIZE.PX_400).executeOnPreferredExecutor();
    }

    @Override
    @CallSuper
    protected void initializeButtonPanelControls() {
        super.initializeButtonPanelControls();
        llButtonPanelChangeImageButton.setVisibility(View.GONE);
        // The duplicate icon in the common options popup is hidden, while the panel's duplicate
        // button stays visible.
        imgCommonOptionsPopupControlsDuplicateButton.setVisibility(View.GONE);
        llDuplicateLayerButton.setVisibility(View.VISIBLE);
    }

    @Override
    @CallSuper
    protected boolean parseSavedInstanceStateConfiguration() throws JSONException {

        if (!super.parseSavedInstanceStateConfiguration()) return false;
        JSONObject layerConfig = savedInstanceStateConfiguration;

        if (layerConfig.has("filePath")) {

            filePath = layerConfig.getString("filePath");

            // With a base draft template, the saved path is replaced by the draft payload file in
            // that template's draft directory.
            if(editor.hasBaseDraftTemplate()){
                filePath = new File(editor.getDraftDirectoryFor( editor.baseDraftTemplateId),getDraftPayloadFilename()).getAbsolutePath();
            }


            // Reloads the image for the restored path; this runs only when "filePath" is present.
            updateThumbnail();
        }
        return true;
    }

    @Override
    protected void initializeInlineControls_ChooseImageButton() {
        super.initializeInlineControls_ChooseImageButton();
        tvInlineChooseImageButton.setVisibility(View.GONE);
    }
}
