/*
 * Animation preset that keeps each layer's own selected animation and chains the layers in the
 * editor's list order. A layer starts when the previous animated layer ends, unless its timing
 * mode is 1, in which case it starts together with that layer. Layers without a selected animation
 * are skipped both when timing and when starting.
 */
package brinofen.stickermakerwhatsapp.image_editor.layer_animations;

import brinofen.stickermakerwhatsapp.image_editor.editor.Editor;
import brinofen.stickermakerwhatsapp.image_editor.editor.Layer;

import java.util.ArrayList;

public class CustomEditorAnimationPreset extends EditorAnimationPreset {

    public CustomEditorAnimationPreset(Editor editor) {
        super(editor, "Custom");
    }

    /**
     * Mode 1 layers start together with the layer before them (see beginLayerAnimations), so the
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
                log("Animation calc : (" + totalDuration + ") : " + a.calculateTotalAnimationDuration());
                // Example: durations 600, 400 and 300, with the third layer in mode 1. Start
                // delays are 0, 600 and 600, so the layers end at 600, 1000 and 900, and the
                // result is 1000.
                if (layer.getAnimationTimingMode() != 1) startDelay += previousDuration;
                previousDuration = a.calculateTotalAnimationDuration();
                totalDuration = Math.max(totalDuration, startDelay + previousDuration);
            }
        }
        return totalDuration;
    }

    @Override
    public void setAnimationToAllLayers(boolean isForPreview) {
        ArrayList<Layer> layers = getOrderType().getAnimatableLayersInOrder(editor);
        for (Layer layer : layers) {
            LayerAnimation a = layer.getSelectedAnimation();
            if (a != null) {
                if (isForPreview) {
                    // Preview and rendering use different step factors, and the layer animations
                    // shown multiply their speed by this factor to get their duration.
                    a.setAnimationStepFactor(a.getDefaultAnimationStepFactorForPreview());
                } else {
                    a.setAnimationStepFactor(a.getDefaultAnimationStepFactorForRendering());
                }
            }
        }
    }

    @Override
    protected EditorAnimationOrderType getDefaultOrderTypeToSet() {
        // CUSTOM keeps the editor's layer order as it is. It also makes
        // setAnimationOrderToAllLayers return without renumbering unless another order type is
        // set.
        return EditorAnimationOrderType.CUSTOM;
    }

    @Override
    public void beginLayerAnimations(final boolean isForPreview) {
        log("beginLayerAnimations : " + isForPreview);
        // The step factors must be set before the loop below reads durations. Every animation is
        // then put into its start pose before any of them begins.
        setAnimationToAllLayers(isForPreview);
        setOpacityZeroToAllAnimatableLayers();

        int totalAnimationDelay = 0;
        int i = -1;
        ArrayList<Layer> layers = getOrderType().getAnimatableLayersInOrder(editor);
        for (Layer layer : layers) {
            i++;
            Layer nextLayerInOrder = null;
            if (i + 1 < layers.size()) nextLayerInOrder = layers.get(i + 1);

            if (layer.getSelectedAnimation() != null) {
                layer.getSelectedAnimation().beginChildrenAnimations(totalAnimationDelay);
                // The delay grows by this layer's duration only when the next layer also has an
                // animation and is not in mode 1. A mode-1 next layer therefore starts at the same
                // delay as this one.
                if (nextLayerInOrder != null
                        && nextLayerInOrder.getSelectedAnimation() != null
                        && nextLayerInOrder.getAnimationTimingMode() != 1) {
                    totalAnimationDelay += layer.getSelectedAnimation().calculateTotalAnimationDuration();
                }

                log("animation (" + i + ") : " + totalAnimationDelay);
            }
        }
    }

    @Override
    public void stopLayerAnimations() {
        // Uses the shared base routine that stops every layer's selected animation.
        stopLayerTextPresetAnimations();
    }
}
