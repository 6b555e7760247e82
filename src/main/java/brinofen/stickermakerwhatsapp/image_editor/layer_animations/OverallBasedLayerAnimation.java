/*
 * Base for animations that move the layer as one whole, not letter by letter or word by word; it
 * sets the timing type and a denser frame-skip rule.
 */
package brinofen.stickermakerwhatsapp.image_editor.layer_animations;

import brinofen.stickermakerwhatsapp.image_editor.editor.Layer;

public abstract class OverallBasedLayerAnimation extends LayerAnimation {
    public OverallBasedLayerAnimation(Layer layerToAnimate, String friendlyName) {
        super(layerToAnimate, friendlyName);
    }

    public LayerAnimationTimingType getTimingType() {
        return LayerAnimationTimingType.OVERALL_BASED;
    }

    public boolean shallSkipFrame(long j) {
        // Keeps frames whose index is a multiple of factor × 30, e.g. every 180th frame at factor
        // 6 instead of every 300th under the base rule.
        return j % ((long) ((getAnimationStepFactor() * 10) * 3)) != 0;
    }
}
