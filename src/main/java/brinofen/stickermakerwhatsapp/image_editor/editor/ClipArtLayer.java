/*
 * Displays a clip art picture as an image layer and saves or restores it under the "clipArt" JSON
 * key. The clip art comes from the first constructor or from either parse method, which rebuild it
 * from a filename and a category looked up through ClipArtsManager before calling updateThumbnail.
 * updateThumbnail decodes the file at 512 px and sizes a view still at its default size from the
 * bitmap. Template export is the same as the full JSON, so "clipArt" survives into templates.
 */
package brinofen.stickermakerwhatsapp.image_editor.editor;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.support.annotation.CallSuper;
import android.text.TextUtils;
import android.view.View;

import brinofen.stickermakerwhatsapp.boilerplate.media.FileIconLoader;
import brinofen.stickermakerwhatsapp.boilerplate.utils.Size;
import brinofen.stickermakerwhatsapp.image_editor.controllers.ClipArtsManager;
import brinofen.stickermakerwhatsapp.image_editor.models.ClipArt;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class ClipArtLayer extends ImageLayer {
    /**
     * Set by the first constructor or by a parse method; toJsonObject dereferences it when saving.
     */
    protected ClipArt clipArt;

    public ClipArtLayer(Editor caller, ClipArt clipArt, SimpleLayerCallbacks simpleLayerCallbacks) {
        super(caller, clipArt.getFile().getAbsolutePath(), simpleLayerCallbacks);
        this.clipArt = clipArt;
    }

    public ClipArtLayer(Editor editor, JSONObject layerConfiguration, JSONObject configuration,
                        SimpleLayerCallbacks simpleLayerCallbacks) throws JSONException {
        super(editor, layerConfiguration, configuration, simpleLayerCallbacks);
        log("New ClipArtLayer " + layerConfiguration);
    }

    @Override
    protected Size getDefaultBitmapSize() {
        return FileIconLoader.THUMBNAIL_SIZE.PX_512;
    }

    @Override
    protected void updateThumbnail() {
        File clipArtFile = null;

        // filePath takes priority because it may name a draft payload copy rather than the clip
        // art's own file.
        if (!TextUtils.isEmpty(filePath)) {
            clipArtFile = getFile();
        } else if (clipArt != null) {
            clipArtFile = clipArt.getFile();
        }

        if (clipArtFile != null) {
            // The anonymous listener can only capture a final variable, and this copy is taken
            // after the fallback so the error log shows the file actually loaded.
            final File finalClipArtFile;

            if (!clipArtFile.exists()) {
                // A missing file falls back to the clip art's own file, which needs clipArt to be
                // non-null.
                clipArtFile = clipArt.getFile();
            }

            finalClipArtFile = clipArtFile;

            new FileIconLoader(
                    context,
                    finalClipArtFile,
                    new FileIconLoader.OnFileIconLoaderListener() {
                        @Override
                        public void onFileIconLoadingComplete(Bitmap bitmap) {
                            // Only a view still at DEFAULT_SIZE takes its size from the bitmap, so
                            // a user-set or restored size is kept.
                            if (elementView.getHeight() == DEFAULT_SIZE.height && DEFAULT_SIZE.getWidth() == elementView.getWidth()) {
                                setElementViewSizeBasedOnBitmap(bitmap);
                            }

                            // The qualified this is needed because the callback parameter shadows
                            // the layer's bitmap field.
                            ClipArtLayer.this.bitmap  = bitmap;

                            removeImageIconIfNoImageIsSelected();
                            elementView.setImageBitmap(bitmap);
                        }

                        @Override
                        public void onFileIconLoadingError() {
                            elementView.setImageBitmap(null);
                            log("onFileIconLoadingError in clipArt : " + filePath + "," + finalClipArtFile);
                        }
                    },

                    true, getDefaultBitmapSize()).executeOnPreferredExecutor();
        }
    }

    @Override
    @SuppressLint("WrongConstant")
    protected void initializeInlineControls_ChooseImageButton() {
        super.initializeInlineControls_ChooseImageButton();
        tvInlineChooseImageButton.setVisibility(View.GONE);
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
        // Clip art layers can be duplicated, unlike background frame layers.
        imgCommonOptionsPopupControlsDuplicateButton.setVisibility(View.VISIBLE);
        llDuplicateLayerButton.setVisibility(View.VISIBLE);
    }

    @Override
    @CallSuper
    protected boolean parseSavedInstanceStateConfiguration() throws JSONException {
        if (!super.parseSavedInstanceStateConfiguration()) {
            return false;
        }

        JSONObject layerConfiguration = this.savedInstanceStateConfiguration;

        if (layerConfiguration.has("clipArt")) {
            JSONObject clipArtParameters = layerConfiguration.getJSONObject("clipArt");
            clipArt = new ClipArt(
                    clipArtParameters.getString("filename"),
                    ClipArtsManager.getInstance(editor.parentActivity).getClipArtCategory(clipArtParameters.getLong("clipArtCategoryId"))
            );
            filePath = clipArt.getFile().getAbsolutePath();

            // With a base draft template, the payload file in that draft's directory replaces the
            // clip art path; updateThumbnail falls back if it is missing.
            if (editor.hasBaseDraftTemplate()) {
                filePath = new File(editor.getDraftDirectoryFor(editor.baseDraftTemplateId), getDraftPayloadFilename()).getAbsolutePath();
            }

            log("layerConfiguration setting new clipArt file path : " + filePath);
            updateThumbnail();
        }

        return true;
    }

    @Override
    protected JSONObject toTemplateJsonObject() throws JSONException {
        // Reusing the full JSON keeps the "clipArt" entry that parseTemplateConfiguration reads
        // back.
        return toJsonObject();
    }

    @Override
    protected boolean parseTemplateConfiguration() throws JSONException {
        if (!super.parseTemplateConfiguration()) {
            return false;

        }

        JSONObject layerConfiguration = this.templateConfiguration;

        if (layerConfiguration.has("clipArt")) {
            JSONObject clipArtParameters = layerConfiguration.getJSONObject("clipArt");
            clipArt = new ClipArt(
                    clipArtParameters.getString("filename"),
                    ClipArtsManager.getInstance(editor.parentActivity).getClipArtCategory(clipArtParameters.getLong("clipArtCategoryId"))
            );
            filePath = clipArt.getFile().getAbsolutePath();
            log("layerConfiguration setting new clipArt file path : " + filePath);
            updateThumbnail();
        }

        return true;
    }

    @Override
    protected JSONObject toJsonObject() throws JSONException {
        JSONObject layerConfiguration = super.toJsonObject();

        // Both parse methods expect this nested object to hold "filename" and "clipArtCategoryId".
        layerConfiguration.put("clipArt", clipArt.toJsonObject());

        return layerConfiguration;
    }

}
