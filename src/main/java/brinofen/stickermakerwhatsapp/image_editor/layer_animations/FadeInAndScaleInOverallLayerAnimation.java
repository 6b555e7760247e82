/*
 * Layer animation that fades a layer's root view in while shrinking it from 1.2 times to normal
 * size with an overshooting interpolator. It starts and stops the base class's text pattern
 * animations alongside the view animation. The reported total duration is speed times step factor.
 */
package brinofen.stickermakerwhatsapp.image_editor.layer_animations;

import android.view.View;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.Interpolator;

import brinofen.stickermakerwhatsapp.image_editor.editor.Layer;

public class FadeInAndScaleInOverallLayerAnimation extends OverallBasedLayerAnimation {

    public FadeInAndScaleInOverallLayerAnimation(Layer layer) {
        super(layer, "Scale In");
    }

    @Override
    public Interpolator getPreferredInterpolator() {
        return new AnticipateOvershootInterpolator();
    }

    @Override
    public int calculateNumberOfChildren() {
        return 1;
    }

    @Override
    public void doPreInitAnimation() {
        final View innerLinearLayout = layerToAnimate.getRootView();
        innerLinearLayout.setAlpha(0);
        innerLinearLayout.setScaleX(1.2f);
        innerLinearLayout.setScaleY(1.2f);
    }

    @Override
    public void beginChildrenAnimations(final int startDelay) {
        // Resets alpha to 0 and scale to 1.2 before each run. The view then animates to alpha 1
        // and scale 1 after startDelay, over getAnimationStepToIncreaseInMilliSeconds.
        doPreInitAnimation();

        final View innerLinearLayout = layerToAnimate.getRootView();
        innerLinearLayout.animate().setInterpolator(getInterpolator())
                .setStartDelay(startDelay)
                .alpha(1)
                .scaleX(1)
                .scaleY(1)
                .setDuration(getAnimationStepToIncreaseInMilliSeconds());

        // The text pattern animations get the same start delay as the view.
        beginTextPatternAnimations(startDelay);
    }

    @Override
    public void stopChildrenAnimations() {
        View innerLinearLayout = layerToAnimate.getRootView();
        // Cancels both kinds of view animation and snaps to the final pose, so a stopped layer is
        // fully visible at normal scale.
        innerLinearLayout.clearAnimation();
        innerLinearLayout.animate().cancel();
        innerLinearLayout.setAlpha(1);
        innerLinearLayout.setScaleX(1);
        innerLinearLayout.setScaleY(1);
        innerLinearLayout.setTranslationX(0);
        innerLinearLayout.setTranslationY(0);
        stopTextPatternAnimations();
    }

    @Override
    public long calculateTotalAnimationDuration() {
        // Example: a speed value of 100 with step factor 6 gives 600.
        return getSpeed().getIntValue() * getAnimationStepFactor();
    }

}
