/*
 * Fades the layer's root view in from invisible while growing it from a quarter of its size to
 * full size, over one animation step (speed value times step factor) after the given start delay.
 * It uses the AnticipateOvershoot curve unless another interpolator was set. Text-pattern cycling
 * starts and stops alongside the view animation.
 */
package brinofen.stickermakerwhatsapp.image_editor.layer_animations;

import android.view.View;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.Interpolator;

import brinofen.stickermakerwhatsapp.image_editor.editor.Layer;

public class FadeInAndScaleOutOverallLayerAnimation extends OverallBasedLayerAnimation {

    public FadeInAndScaleOutOverallLayerAnimation(Layer layerToAnimate) {
        super(layerToAnimate, "Scale Out");
    }

    @Override
    public int calculateNumberOfChildren() {
        return 1;
    }

    @Override
    public void doPreInitAnimation() {
        View rootView = this.layerToAnimate.getRootView();
        // Both alpha and scale begin from these values, so the view starts hidden at 25% size and
        // the animator below brings it to 1.0.
        rootView.setAlpha(0.0f);
        rootView.setScaleX(0.25f);
        rootView.setScaleY(0.25f);
    }

    @Override
    public void beginChildrenAnimations(final int i) {
        // Resetting first makes every restart begin from the hidden, small state, even if a
        // previous run left the view partly animated.
        doPreInitAnimation();
        // ViewPropertyAnimator starts on its own without start(); the delay is i milliseconds, and
        // the duration is, for example, 600 × 6 = 3600 ms at NORMAL speed with the rendering
        // factor.
        this.layerToAnimate.getRootView().animate().setInterpolator(getInterpolator()).setStartDelay(i).alpha(1.0f).scaleX(1.0f).scaleY(1.0f).setDuration(getAnimationStepToIncreaseInMilliSeconds());
        beginTextPatternAnimations(i);
    }

    @Override
    public void stopChildrenAnimations() {
        // Cancelling and then forcing full opacity, normal scale and zero translation leaves a
        // stopped layer visible and at rest, however far the animation had got.
        View rootView = layerToAnimate.getRootView();
        rootView.clearAnimation();
        rootView.animate().cancel();
        rootView.setAlpha(1.0f);
        rootView.setScaleX(1.0f);
        rootView.setScaleY(1.0f);
        rootView.setTranslationX(0);
        rootView.setTranslationY(0);
        stopTextPatternAnimations();
    }

    @Override
    public long calculateTotalAnimationDuration() {
        return getSpeed().getIntValue() * getAnimationStepFactor();
    }

    @Override
    public Interpolator getPreferredInterpolator() {
        return new AnticipateOvershootInterpolator();
    }
}
