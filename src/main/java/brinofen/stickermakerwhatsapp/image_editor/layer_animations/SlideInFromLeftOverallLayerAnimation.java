/*
 * Entrance animation for one layer that moves rightward into place. doPreInitAnimation makes the
 * layer's root view invisible and shifts it 100 px left, with no vertical offset.
 * beginChildrenAnimations then animates alpha to 1 and both translations to 0 after a start delay
 * of i. stopChildrenAnimations cancels the animator and snaps the view to that end state.
 */
package brinofen.stickermakerwhatsapp.image_editor.layer_animations;

import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

import brinofen.stickermakerwhatsapp.image_editor.editor.Layer;

/**
 * Fades in while sliding from 100 px left back to its laid-out position. The overshoot interpolator
 * passes the target before settling.
 */
public class SlideInFromLeftOverallLayerAnimation extends OverallBasedLayerAnimation {

    public SlideInFromLeftOverallLayerAnimation(Layer layerToAnimate) {
        super(layerToAnimate, "Slide From Left");
    }

    @Override
    public int calculateNumberOfChildren() {
        // The layer moves as one unit, so it has one child.
        return 1;
    }

    @Override
    public void doPreInitAnimation() {
        View rootView = this.layerToAnimate.getRootView();
        rootView.setAlpha(0.0f);
        rootView.setTranslationX(-100.0f);
        rootView.setTranslationY(0.0f);
    }

    @Override
    public void beginChildrenAnimations(final int i) {
        // Resetting first makes every run start from the same hidden, offset state, even if an
        // earlier run left the view elsewhere.
        doPreInitAnimation();
        this.layerToAnimate.getRootView().animate().setInterpolator(getInterpolator()).setStartDelay(i).alpha(1.0f).translationX(0.0f).translationY(0.0f).setDuration(getAnimationStepToIncreaseInMilliSeconds());
        beginTextPatternAnimations(i);
    }

    @Override
    public void stopChildrenAnimations() {
        View rootView = layerToAnimate.getRootView();
        rootView.clearAnimation();
        // Cancelling alone would leave the view partly faded and shifted left, so the end values
        // are then set by hand.
        rootView.animate().cancel();
        rootView.setAlpha(1.0f);
        rootView.setTranslationX(0);
        rootView.setTranslationY(0);
        stopTextPatternAnimations();
    }

    @Override
    public long calculateTotalAnimationDuration() {
        // The total is the speed value times the step factor, e.g. 4 × 250 = 1000.
        return getSpeed().getIntValue() * getAnimationStepFactor();
    }

    @Override
    public Interpolator getPreferredInterpolator() {
        return new OvershootInterpolator();
    }
}
