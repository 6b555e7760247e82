/*
 * Leaves the layer's view untouched and only starts or stops text-pattern cycling. Its duration is
 * still speed × step factor, so it takes part in timing like the other animations.
 */
package brinofen.stickermakerwhatsapp.image_editor.layer_animations;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import brinofen.stickermakerwhatsapp.image_editor.editor.Layer;

public class NoneOverallLayerAnimation extends OverallBasedLayerAnimation {

    public NoneOverallLayerAnimation(Layer layerToAnimate) {
        super(layerToAnimate, "None");
    }

    @Override
    public void doPreInitAnimation() {
    }

    @Override
    public void beginChildrenAnimations(int i) {
        // The delay is applied only to the pattern cycling, since nothing else moves.
        beginTextPatternAnimations(i);
    }

    @Override
    public void stopChildrenAnimations() {
        stopTextPatternAnimations();
    }

    @Override
    public long calculateTotalAnimationDuration() {
        // For example, 300 × 1 = 300 ms at FAST in preview.
        return getSpeed().getIntValue() * getAnimationStepFactor();
    }

    @Override
    public Interpolator getPreferredInterpolator() {
        return new AccelerateDecelerateInterpolator();
    }

    @Override
    public int calculateNumberOfChildren() {
        return 1;
    }
}
