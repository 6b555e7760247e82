/*
 * Base for editor-wide animation presets that order the editor's animatable layers, start and stop
 * each layer's animation, and supply timing values. Subclasses choose the default layer order,
 * which animations run and how they are chained. The base derives step length, loop sleep, frame
 * delay and frame skipping from the step factor. It stores the sleep settings in shared
 * preferences and writes presets to JSON and restores them from JSON by simple class name.
 */
package brinofen.stickermakerwhatsapp.image_editor.layer_animations;

import android.content.Context;

import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;
import brinofen.stickermakerwhatsapp.image_editor.editor.Editor;
import brinofen.stickermakerwhatsapp.image_editor.editor.Layer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class EditorAnimationPreset {

    /**
     * Shared-preference keys for the GIF and MP4 loop sleep. getSleepTimeoutForMainWhileLoop
     * multiplies the stored value by the step factor.
     */
    public static String SLEEP_TIMEOUT_FOR_MAIN_WHILE_LOOP_GIF = "SLEEP_TIMEOUT_FOR_MAIN_WHILE_LOOP_GIF";
    public static String SLEEP_TIMEOUT_FOR_MAIN_WHILE_LOOP_MP4 = "SLEEP_TIMEOUT_FOR_MAIN_WHILE_LOOP_MP4";

    /**
     * The default of 6 scales every derived timing below. For example,
     * getAnimationStepToIncreaseInMilliSeconds gives 600 * 6 = 3600.
     */
    protected int animationStepFactor = 6;
    Editor editor;
    protected String friendlyName;
    protected EditorAnimationOrderType orderType;

    public EditorAnimationPreset(Editor editor, String friendlyName) {
        log("EditorAnimationPreset : " + editor);
        this.editor = editor;
        this.friendlyName = friendlyName;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public int getAnimationStepFactor() {
        return animationStepFactor;
    }

    public void setAnimationStepFactor(int animationStepFactor) {
        this.animationStepFactor = animationStepFactor;
    }

    public long getAnimationStepToIncreaseInMilliSeconds() {
        return 600 * getAnimationStepFactor();
    }

    /**
     * Twice the step length, so with the default factor of 6 this is 7200.
     */
    public long getDelayToWaitOnAnimationEndForStopCachingBitmaps() {
        return 2 * getAnimationStepToIncreaseInMilliSeconds();
    }

    public static void setSleepTimeoutForMainWhileLoop_Gif(Context ctx, int value) {
        FbbUtils.saveToSharedPreferences(ctx, SLEEP_TIMEOUT_FOR_MAIN_WHILE_LOOP_GIF, value);
    }

    public static void setSleepTimeoutForMainWhileLoop_Mp4(Context ctx, int value) {
        FbbUtils.saveToSharedPreferences(ctx, SLEEP_TIMEOUT_FOR_MAIN_WHILE_LOOP_MP4, value);
    }

    /**
     * Example: with factor 6 and nothing stored, the GIF sleep is 6 * 50 = 300 and the MP4 sleep
     * is 6 * 40 = 240.
     */
    public int getSleepTimeoutForMainWhileLoop(Context ctx, boolean isGif) {
        if (isGif) {
            int defaultValueForGif = 50;
            return getAnimationStepFactor() * FbbUtils.getIntFromSharedPreferences(ctx, SLEEP_TIMEOUT_FOR_MAIN_WHILE_LOOP_GIF, defaultValueForGif);
        } else {
            int defaultValueForGif = 40;
            return getAnimationStepFactor() * FbbUtils.getIntFromSharedPreferences(ctx, SLEEP_TIMEOUT_FOR_MAIN_WHILE_LOOP_MP4, defaultValueForGif);
        }
    }

    public int getFrameDelay() {
        // 1000 / 33.3333 is just above 30 and is truncated to 30.
        int DEFAULT_FRAME_DELAY_MS = (int) (1000 / 33.3333f);
        return DEFAULT_FRAME_DELAY_MS;
    }

    /**
     * Keeps only indexes that are multiples of factor * 50 for GIF or factor * 40 for MP4. With
     * factor 6, a GIF keeps 0, 300, 600 and so on. A factor of 0 makes the modulus zero and throws
     * ArithmeticException.
     */
    public boolean shallSkipFrame(long index, boolean isGif) {
        boolean ret = false;
        if (isGif) {
            if (index % (getAnimationStepFactor() * 10 * 5) != 0) ret = true;
        } else if (index % (getAnimationStepFactor() * 8 * 5) != 0) ret = true;
        return ret;
    }

    public abstract long calculateTotalAnimationDuration();

    /**
     * Gives the layers indexes 0, 10, 20 and so on in the current order, keeping each layer's
     * timing mode. Under CUSTOM it returns at once, so existing indexes stay.
     */
    public void setAnimationOrderToAllLayers() {
        if (getOrderType() == EditorAnimationOrderType.CUSTOM) return;
        int i = -1;
        ArrayList<Layer> layers = getOrderType().getAnimatableLayersInOrder(editor);
        for (Layer layer : layers) {
            i++;
            layer.setAnimationIndexAndMode(i * 10, layer.getAnimationTimingMode());
        }
    }

    public void stopLayerTextPresetAnimations() {
        ArrayList<Layer> layers = getOrderType().getAnimatableLayersInOrder(editor);
        for (Layer layer : layers) {
            if (layer.getSelectedAnimation() != null) {
                layer.getSelectedAnimation().stopChildrenAnimations();
            }
        }
    }

    public void setOrderType(EditorAnimationOrderType orderType) {
        this.orderType = orderType;
    }

    /**
     * Falls back to the subclass default while no order type is set, so setOrderType(null) brings
     * the default back.
     */
    public EditorAnimationOrderType getOrderType() {
        if (orderType == null) return getDefaultOrderTypeToSet();
        return orderType;
    }

    public abstract void setAnimationToAllLayers(boolean isForPreview);

    protected abstract EditorAnimationOrderType getDefaultOrderTypeToSet();


    public static ArrayList<Integer> getAllAvailableEditorAnimationLastFrameDelays() {
        ArrayList<Integer> items = new ArrayList<>();
        items.add(0);
        items.add(1000);
        items.add(2000);
        items.add(3000);
        return items;
    }

    /**
     * Each call builds new preset instances bound to the given editor.
     */
    public static ArrayList<EditorAnimationPreset> getAllAvailableEditorAnimationPresets(Editor editor) {
        ArrayList<EditorAnimationPreset> items = new ArrayList<>();
        items.add(new FadeInAllLayersEditorAnimationPreset(editor));
        items.add(new CustomEditorAnimationPreset(editor));
        return items;
    }

    /**
     * Reads the className that toJsonObject writes. friendlyName is ignored because each subclass
     * sets its own. An unknown name returns null, and a missing className makes getString throw
     * JSONException.
     */
    public static EditorAnimationPreset from(Editor editor, JSONObject jsonObject) throws JSONException {
        String className = jsonObject.getString("className");
        switch (className) {
            case "CustomEditorAnimationPreset":
                return new CustomEditorAnimationPreset(editor);
            case "FadeInAllLayersEditorAnimationPreset":
                return new FadeInAllLayersEditorAnimationPreset(editor);
        }
        return null;
    }

    /**
     * Only the class name and friendly name are stored. The order type is not saved, so a restored
     * preset uses its default order.
     */
    public JSONObject toJsonObject() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("className", getClass().getSimpleName());
        object.put("friendlyName", getFriendlyName());
        return object;
    }

    /**
     * CUSTOM keeps the editor's list order, while TOP_TO_BOTTOM sorts layers by position y with
     * the smallest y first.
     */
    public enum EditorAnimationOrderType {
        CUSTOM,
        TOP_TO_BOTTOM;

        public ArrayList<Layer> getAnimatableLayersInOrder(Editor editor) {
            if (this == CUSTOM) {
                return editor.getAnimatableLayers();
            } else if (this == TOP_TO_BOTTOM) {
                ArrayList<Layer> layers = editor.getAnimatableLayers();
                // The list returned by getAnimatableLayers is sorted in place.
                Collections.sort(layers, new Comparator<Layer>() {
                    @Override
                    public int compare(Layer layer1, Layer layer2) {
                        log("Diff compare : " + layer2.getLayerType().name() + " | " + layer1.getLayerType().name()
                                + " || " + ((layer2.getPosition().y) - (layer1.getPosition().y)));
                        return layer1.getPosition().y - layer2.getPosition().y;
                    }
                });
                return layers;
            } else {
                return editor.getAnimatableLayers();
            }
        }

        public static void log(String message) {
            FbbUtils.log("EditorAnimationOrderType", message);
        }

        /**
         * This default is separate from each preset's getDefaultOrderTypeToSet.
         */
        public static EditorAnimationOrderType getDefault() {
            return TOP_TO_BOTTOM;
        }
    }

    @Override
    public String toString() {
        return super.toString();
    }

    public abstract void beginLayerAnimations(boolean isForPreview);

    public abstract void stopLayerAnimations();

    /**
     * Calls each selected animation's doPreInitAnimation. For the animations shown, that sets
     * alpha to 0 plus a starting rotation or scale.
     */
    public void setOpacityZeroToAllAnimatableLayers() {
        ArrayList<Layer> layers = getOrderType().getAnimatableLayersInOrder(editor);
        for (Layer layer : layers) {
            if (layer.getSelectedAnimation() != null) {
                layer.getSelectedAnimation().doPreInitAnimation();
            }
        }
    }

    /**
     * The fade-in preset is the one used when no preset is chosen.
     */
    public static EditorAnimationPreset getDefault(Editor editor) {
        return new FadeInAllLayersEditorAnimationPreset(editor);
    }

    public void log(String message) {
        FbbUtils.log(this.getClass().getSimpleName(), message);
    }
}
