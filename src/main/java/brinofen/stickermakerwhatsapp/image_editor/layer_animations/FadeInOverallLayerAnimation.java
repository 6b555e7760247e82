/*
 * Fades the layer's root view from fully transparent to opaque over one animation step after the
 * given start delay. The AccelerateDecelerate curve is used unless another interpolator was set.
 * It is also the default animation returned by LayerAnimation.createDefault.
 */
package brinofen.stickermakerwhatsapp.image_editor.layer_animations;

import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import brinofen.stickermakerwhatsapp.image_editor.editor.Layer;

public class FadeInOverallLayerAnimation extends OverallBasedLayerAnimation {

    public FadeInOverallLayerAnimation(Layer layerToAnimate) {
        super(layerToAnimate, "Fade In");
    }

    @Override
    public int calculateNumberOfChildren() {
        return 1;
    }

    @Override
    public void doPreInitAnimation() {
        this.layerToAnimate.getRootView().setAlpha(0.0f);
    }

    @Override
    public void beginChildrenAnimations(final int i) {
        // Forces alpha back to 0 before animating, so a repeated start always fades from
        // invisible.
        doPreInitAnimation();
        // Starts automatically on the next frame; at FAST speed with factor 1 the fade lasts 300
        // ms.
        this.layerToAnimate.getRootView().animate().setInterpolator(getInterpolator()).setStartDelay(i).alpha(1.0f).setDuration(getAnimationStepToIncreaseInMilliSeconds());
        beginTextPatternAnimations(i);
    }

    @Override
    public void stopChildrenAnimations() {
        View rootView = layerToAnimate.getRootView();
        rootView.clearAnimation();
        // After cancelling, the view is set to full opacity and zero translation so it stays
        // visible once stopped mid-fade.
        rootView.animate().cancel();
        rootView.setAlpha(1.0f);
        rootView.setTranslationX(0);
        rootView.setTranslationY(0);
        stopTextPatternAnimations();
    }

    @Override
    public long calculateTotalAnimationDuration() {
        // Same product as getAnimationStepToIncreaseInMilliSeconds, computed in int and widened,
        // e.g. 900 × 6 = 5400 ms at SLOW.
        return getSpeed().getIntValue() * getAnimationStepFactor();
    }

    @Override
    public Interpolator getPreferredInterpolator() {
        return new AccelerateDecelerateInterpolator();
    }
}
