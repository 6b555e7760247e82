/*
 * Image layer whose picture comes from a TaggedImage. A new layer loads the tagged image's
 * available full-size file, while restored layers rebuild the TaggedImage from a "taggedImage"
 * JSON entry and take the file path from it. The tagged image is written back under the same key
 * when the layer is serialized. Duplicate controls are shown, and the change-image and
 * choose-image controls are hidden.
 */
package brinofen.stickermakerwhatsapp.image_editor.editor;

import android.graphics.Bitmap;
import android.support.annotation.CallSuper;
import android.view.View;

import brinofen.stickermakerwhatsapp.image_editor.models.TaggedImage;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Image layer backed by a tagged image
 **/
public class TaggedImageLayer extends ImageLayer {
    protected TaggedImage taggedImage;

    public TaggedImageLayer(Editor parentEditor, TaggedImage theTaggedImage, SimpleLayerCallbacks simpleLayerCallbacks) {
        // The path goes to super before taggedImage is assigned, so anything the base constructor
        // calls on this object sees taggedImage as null.
        super(parentEditor, theTaggedImage.getAvailableFullSizeImageFile().getAbsolutePath(), simpleLayerCallbacks);
        this.taggedImage = theTaggedImage;
    }

    /**
     * These constructors leave taggedImage unset; it is filled only by the parse overrides when
     * the configuration holds a "taggedImage" entry.
     */
    public TaggedImageLayer(Editor parentEditor, JSONObject savedInstanceStateConfiguration, JSONObject templateConfiguration, SimpleLayerCallbacks simpleLayerCallbacks) throws  JSONException {
        super(parentEditor, savedInstanceStateConfiguration, templateConfiguration, simpleLayerCallbacks);
    }

    public TaggedImageLayer(Editor parentEditor, JSONObject savedInstanceStateConfiguration, JSONObject templateConfiguration, Bitmap bmp, SimpleLayerCallbacks cb) throws  JSONException {
        super(parentEditor, savedInstanceStateConfiguration, templateConfiguration, bmp, cb);
    }

    @Override
    protected void initializeCommonOptionsPopupControls_DuplicateButton() {
        super.initializeCommonOptionsPopupControls_DuplicateButton();
        imgCommonOptionsPopupControlsDuplicateButton.setVisibility(View.VISIBLE);
        llDuplicateLayerButton.setVisibility(View.VISIBLE);
    }

    @Override
    @CallSuper
    protected void initializeButtonPanelControls() {
        super.initializeButtonPanelControls();
        llButtonPanelChangeImageButton.setVisibility(View.GONE);
    }

    @Override
    protected boolean parseSavedInstanceStateConfiguration() throws JSONException {
        // A false result from the base parse stops here, leaving taggedImage and filePath as they
        // were.
        if (!super.parseSavedInstanceStateConfiguration()) return false;
        JSONObject layerConfig = savedInstanceStateConfiguration;

        if (layerConfig.has("taggedImage")) {
            taggedImage = TaggedImage.from(layerConfig.getJSONObject("taggedImage"));
            // Saved state points at the original image file. If the editor has a base draft
            // template, the draft payload file in that template's draft directory is used instead.
            filePath = taggedImage.getOriginalImageFile().getAbsolutePath();

            if(editor.hasBaseDraftTemplate()){
                filePath = new File(editor.getDraftDirectoryFor( editor.baseDraftTemplateId),getDraftPayloadFilename()).getAbsolutePath();
            }

            log("layerConfiguration setting new taggedImage file path : " + filePath);
        }

        return true;
    }

    @Override
    protected boolean parseTemplateConfiguration() throws JSONException {
        if (!super.parseTemplateConfiguration()) return false;
        JSONObject layerConfig = templateConfiguration;

        if (layerConfig.has("taggedImage")) {
            taggedImage = TaggedImage.from(layerConfig.getJSONObject("taggedImage"));
            // Templates use the available full-size file and are never redirected to a draft
            // payload.
            filePath = taggedImage.getAvailableFullSizeImageFile().getAbsolutePath();
            log("layerConfiguration setting new taggedImage file path : " + filePath);
        }

        return true;
    }

    @Override
    protected void initializeInlineControls_ChooseImageButton() {
        super.initializeInlineControls_ChooseImageButton();
        tvInlineChooseImageButton.setVisibility(View.GONE);
    }

    @Override
    protected JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = super.toJsonObject();
        // taggedImage must be set by now, since its toJsonObject is called without a check.
        jsonObject.put("taggedImage", taggedImage.toJsonObject());
        return jsonObject;
    }
}
