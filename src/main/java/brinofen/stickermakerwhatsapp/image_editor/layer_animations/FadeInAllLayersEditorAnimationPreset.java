/*
 * Preset that gives every animatable layer a new fade-in animation and chains the layers top to
 * bottom by default. Each layer starts when the previous one ends unless its timing mode is 1,
 * which makes it start together with the previous layer. Stopping resets the layers through the
 * shared base routine.
 */
package brinofen.stickermakerwhatsapp.image_editor.layer_animations;

import brinofen.stickermakerwhatsapp.image_editor.editor.Editor;
import brinofen.stickermakerwhatsapp.image_editor.editor.Layer;

import java.util.ArrayList;

public class FadeInAllLayersEditorAnimationPreset extends EditorAnimationPreset {

    public FadeInAllLayersEditorAnimationPreset(Editor editor) {
        super(editor, "Fade In");
    }

    /**
     * Same as the custom preset: mode 1 layers start together with the layer before them, so the
     * total is the latest end time of any layer.
     */
    @Override
    public long calculateTotalAnimationDuration() {
        long totalDuration = 0;
        long startDelay = 0;
        long previousDuration = 0;
        ArrayList<Layer> layers = getOrderType().getAnimatableLayersInOrder(editor);
        for (Layer layer : layers) {
            LayerAnimation a = layer.getSelectedAnimation();
            if (a != null) {
                // Example: two layers of 3600 each, the second in mode 1. Both start at 0, so the
                // total is 3600, not 7200.
                if (layer.getAnimationTimingMode() != 1) startDelay += previousDuration;
                previousDuration = a.calculateTotalAnimationDuration();
                totalDuration = Math.max(totalDuration, startDelay + previousDuration);
            }
        }
        return totalDuration;
    }

    @Override
    public void setAnimationToAllLayers(boolean isForPreview) {
        // Replaces any earlier selection with a new FadeInOverallLayerAnimation for every layer.
        // beginLayerAnimations relies on this when it uses getSelectedAnimation without a null
        // check.
        ArrayList<Layer> layers = getOrderType().getAnimatableLayersInOrder(editor);
        for (Layer layer : layers) {
            LayerAnimation a = new FadeInOverallLayerAnimation(layer);
            layer.setSelectedAnimation(a);
            if (isForPreview) {
                a.setAnimationStepFactor(a.getDefaultAnimationStepFactorForPreview());
            } else {
                a.setAnimationStepFactor(a.getDefaultAnimationStepFactorForRendering());
            }
        }
    }

    @Override
    protected EditorAnimationOrderType getDefaultOrderTypeToSet() {
        return EditorAnimationOrderType.TOP_TO_BOTTOM;
    }

    @Override
    public void beginLayerAnimations(final boolean isForPreview) {
        log("beginLayerAnimations : " + isForPreview);
        // Must run first, because it installs the animations that the loop below uses.
        setAnimationToAllLayers(isForPreview);
        setOpacityZeroToAllAnimatableLayers();

        int totalAnimationDelay = 0;
        int i = -1;
        ArrayList<Layer> layers = getOrderType().getAnimatableLayersInOrder(editor);
        for (Layer layer : layers) {
            i++;
            Layer nextLayerInOrder = null;
            if (i + 1 < layers.size()) nextLayerInOrder = layers.get(i + 1);

            layer.getSelectedAnimation().beginChildrenAnimations(totalAnimationDelay);
            // Only the next layer's timing mode is checked, since every layer here has just been
            // given an animation.
            if (nextLayerInOrder != null
                    && nextLayerInOrder.getAnimationTimingMode() != 1) {
                totalAnimationDelay += layer.getSelectedAnimation().calculateTotalAnimationDuration();
            }

            log("animation (" + i + ") : " + totalAnimationDelay);
        }
    }

    @Override
    public void stopLayerAnimations() {
        stopLayerTextPresetAnimations();
    }

}
