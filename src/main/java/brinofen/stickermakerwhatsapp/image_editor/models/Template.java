/*
 * Wraps a template's JSON configuration and category, offering typed accessors and building editor
 * Layers from the entries of the "layers" array. setUpWithEditor has to run before the scaling
 * methods give real results or layers are built: it stores the editor and computes one uniform
 * scale factor that fits the template's stored size inside the editor's maximum size. Until then
 * both ratios are 1.0 and the editor is null, so getEditorSize returns the unscaled size and
 * layers receive a null editor. Thumbnails are read from a ".mtmi" file in the category's working
 * folder, either synchronously or on the thread pool with a listener callback.
 */
package brinofen.stickermakerwhatsapp.image_editor.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import brinofen.stickermakerwhatsapp.boilerplate.media.FileIconLoader;
import brinofen.stickermakerwhatsapp.boilerplate.utils.AsyncTaskV2;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;
import brinofen.stickermakerwhatsapp.boilerplate.utils.Size;
import brinofen.stickermakerwhatsapp.image_editor.controllers.ClipArtsManager;
import brinofen.stickermakerwhatsapp.image_editor.editor.BackgroundFrameLayer;
import brinofen.stickermakerwhatsapp.image_editor.editor.CharacterLayer;
import brinofen.stickermakerwhatsapp.image_editor.editor.ClipArtLayer;
import brinofen.stickermakerwhatsapp.image_editor.editor.Editor;
import brinofen.stickermakerwhatsapp.image_editor.editor.ImageLayer;
import brinofen.stickermakerwhatsapp.image_editor.editor.Layer;
import brinofen.stickermakerwhatsapp.image_editor.editor.TaggedImageLayer;
import brinofen.stickermakerwhatsapp.image_editor.editor.TextLayer;

import java.io.File;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Template {
    String filename;
    /**
     * Read by every accessor; initializeLayerFromConfiguration also writes into the layer objects
     * it is given.
     */
    JSONObject configuration;
    TemplateCategory templateCategory;

    /**
     * A starting value of 1.0 leaves sizes unchanged until initializeRatios runs.
     */
    double widthRatio = 1.0;
    double heightRatio = 1.0;

    Editor editor;

    public Template(String filename,
                    JSONObject configuration,
                    TemplateCategory templateCategory) {
        this.filename = filename;
        this.configuration = configuration;
        this.templateCategory = templateCategory;
    }

    public String getFilename() {
        return filename;
    }

    public JSONObject getConfiguration() {
        return configuration;
    }

    public TemplateCategory getTemplateCategory() {
        return templateCategory;
    }

    public File getThumbnailFile() {
        // The thumbnail is the filename plus ".mtmi" inside the category's working folder.
        return new File(templateCategory.getWorkingFolder(), filename + ".mtmi");
    }

    public Bitmap getThumbnailSync(final Context context, final Size size) {
        return FileIconLoader.getBitmapIcon(context, getThumbnailFile(), true, size);
    }

    public void getThumbnailAsync(final Context context, final Size size, final FileIconLoader.OnFileIconLoaderListener listener) {
        AsyncTaskV2<String, String, Bitmap> asyncTask = new AsyncTaskV2<String, String, Bitmap>() {
            @Override
            protected Bitmap doInBackground(String... strings) {
                return getThumbnailSync(context, size);
            }

            @Override
            protected Executor getPreferredExecutor() {
                return AsyncTask.THREAD_POOL_EXECUTOR;
            }

            @Override
            public void cancelAsyncTask(boolean mayInterruptIfRunning) {
                // Passes mayInterruptIfRunning through unchanged. A cancelled task calls neither
                // listener method.
                cancel(mayInterruptIfRunning);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (!isCancelled()) {
                    if (bitmap != null) {
                        listener.onFileIconLoadingComplete(bitmap);
                    } else {
                        listener.onFileIconLoadingError();
                    }
                }
            }
        };

        asyncTask.executeOnPreferredExecutor();
    }

    /**
     * Only the filename and the category id are written; the configuration is not.
     */
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("filename", filename);
        jsonObject.put("templateCategoryId", templateCategory.getId());

        return jsonObject;
    }

    /**
     * CUSTOM is reported as PORTRAIT, and a missing or unreadable "editorSizeType" also falls back
     * to PORTRAIT.
     */
    public Editor.EditorSizeType getEditorSizeType() {
        try {
            Editor.EditorSizeType type = Editor.EditorSizeType.from(configuration.getString("editorSizeType"));

            if (type == Editor.EditorSizeType.CUSTOM) {
                type = Editor.EditorSizeType.PORTRAIT;
            }

            return type;
        } catch (JSONException e) {
            e.printStackTrace();
            return Editor.EditorSizeType.PORTRAIT;
        }
    }

    public void setUpWithEditor(Editor editor) throws JSONException {
        this.editor = editor;
        initializeRatios();
    }

    /**
     * The smaller ratio is used for both axes to keep the aspect ratio. For example, a max of
     * 1080x1080 and a stored size of 540x720 give 2.0 and 1.5, so both become 1.5 and the template
     * scales to 810x1080. A zero stored dimension gives an infinite ratio instead of an exception,
     * which min discards unless both are zero.
     */
    private void initializeRatios() throws JSONException {
        Size maxSize = editor.getMaxSize();
        Size currentSize = Size.from(configuration.getJSONObject("size"));

        widthRatio = maxSize.getWidth() * 1.0 / currentSize.getWidth();
        heightRatio = maxSize.getHeight() * 1.0 / currentSize.getHeight();

        widthRatio = Math.min(widthRatio, heightRatio);
        heightRatio = widthRatio;
    }

    public int convertWidthUsingRatio(int width) {
        // The cast truncates toward zero: 101 at ratio 1.5 gives 151.5, stored as 151.
        return (int) (width * widthRatio);
    }

    public int convertHeightUsingRatio(int height) {
        return (int) (height * heightRatio);
    }

    public Size convertSizeUsingRatio(Size size) {
        return new Size(convertWidthUsingRatio(size.getWidth()), convertHeightUsingRatio(size.getHeight()));
    }

    // Accessors

    public Size getEditorSize() throws JSONException {
        // Re-reads "size" on each call; before setUpWithEditor this is the raw stored size.
        return convertSizeUsingRatio(Size.from(configuration.getJSONObject("size")));
    }

    public boolean hasEditorBackgroundPattern() {
        return configuration.has("backgroundPattern");
    }

    public String getEditorBackgroundPattern() throws JSONException {
        return configuration.getString("backgroundPattern");
    }

    public boolean hasEditorBackgroundColor() throws JSONException {
        return configuration.has("backgroundColor");
    }

    public int getEditorBackgroundColor() throws JSONException {
        return configuration.getInt("backgroundColor");
    }

    public boolean hasAnimationRepeatCount() throws JSONException {
        return configuration.has("selectedEditorAnimationRepeatCount");
    }

    public int getAnimationRepeatCount() throws JSONException {
        // optInt returns 0 when the key is missing or not numeric; use hasAnimationRepeatCount to
        // tell absence apart.
        return configuration.optInt("selectedEditorAnimationRepeatCount", 0);
    }

    public boolean hasAnimationLastFrameDelay() throws JSONException {
        return configuration.has("selectedEditorAnimationLastFrameDelay");
    }

    public int getAnimationLastFrameDelay() throws JSONException {
        // Defaults to 2000 when the key is missing or not numeric.
        return configuration.optInt("selectedEditorAnimationLastFrameDelay", 2000);
    }

    public boolean hasEditorAnimationPreset() throws JSONException {
        return configuration.has("selectedEditorAnimationPreset");
    }

    public JSONObject gasEditorAnimationPreset() throws JSONException {
        // Throws when the key is absent, so check hasEditorAnimationPreset first.
        return configuration.getJSONObject("selectedEditorAnimationPreset");
    }

    public int getNumberOfLayers() throws JSONException {
        return configuration.getJSONArray("layers").length();
    }

    /**
     * The position must be between 0 and getNumberOfLayers() - 1, or JSONException is thrown. The
     * result can be null, as for initializeLayerFromConfiguration.
     */
    public Layer getLayerAt(int position, Layer.SimpleLayerCallbacks callbacks) throws JSONException {
        JSONArray layers = configuration.getJSONArray("layers");
        JSONObject layerConfig = layers.getJSONObject(position);

        return initializeLayerFromConfiguration(layerConfig, callbacks);
    }

    /**
     * Returns null when the entry has no "className" or a class name that no case matches. Every
     * call writes "isFromInstantTemplate" into the passed object before building the layer.
     */
    public Layer initializeLayerFromConfiguration(JSONObject layerConfig, Layer.SimpleLayerCallbacks callbacks) throws JSONException {
        if (!layerConfig.has("className")) {
            return null;
        }

        layerConfig.put("isFromInstantTemplate", getTemplateCategory().isInstantTemplate());

        Layer layer = null;
        switch (layerConfig.getString("className")) {
            case "TextLayer": {
                layer = new TextLayer(editor, layerConfig, null, callbacks);
            }
            break;
            case "CharacterLayer": {
                layer = new CharacterLayer(editor, layerConfig, null, callbacks);
            }
            break;
            case "ClipArtLayer": {
                // For instant templates a clip art entry is rewritten as an ImageLayer pointing at
                // the clip art file. These puts change layerConfig itself, so anyone reusing that
                // object later sees className "ImageLayer" and the added "filePath".
                if (!getTemplateCategory().isInstantTemplate()) {
                    layer = new ClipArtLayer(editor, layerConfig, null, callbacks);
                } else {
                    layerConfig.put("className", "ImageLayer");

                    JSONObject clipArtObject = layerConfig.getJSONObject("clipArt");
                    // The category lookup goes through editor.getParentActivity(), so a null
                    // editor throws NullPointerException here.
                    ClipArt clipArt = new ClipArt(clipArtObject.getString("filename"),
                            ClipArtsManager.getInstance(editor.getParentActivity())
                                    .getClipArtCategory(clipArtObject.getLong("clipArtCategoryId")));
                    layerConfig.put("filePath", clipArt.getFile().getAbsolutePath());
                    log("filePath of clipArt : " + clipArt.getFile().getAbsolutePath());
                    layer = new ImageLayer(editor, layerConfig, null, callbacks);
                }
            }
            break;
            case "BackgroundFrameLayer": {
                layer = new BackgroundFrameLayer(editor, layerConfig, null, callbacks);
            }
            break;
            case "ImageLayer": {
                layer = new ImageLayer(editor, layerConfig, null, callbacks);
            }
            break;
            case "TaggedImageLayer": {
                layer = new TaggedImageLayer(editor, layerConfig, null, callbacks);
            }
            break;
        }

        return layer;
    }

    public void log(String message) {
        // The tag is the runtime class's simple name, so a subclass logs under its own name.
        FbbUtils.log(this.getClass().getSimpleName(), message);
    }
}
