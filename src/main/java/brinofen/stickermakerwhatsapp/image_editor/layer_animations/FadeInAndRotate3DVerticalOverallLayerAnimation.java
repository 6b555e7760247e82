/*
 * Layer animation that fades a layer's root view in while tipping it about the horizontal axis
 * from -70 degrees to flat, with an overshooting interpolator. doPreInitAnimation sets the start
 * pose, saves the current camera distance and moves the camera farther away for the tilt. The end,
 * cancel or stop restores the saved distance. The reported total duration is speed times step
 * factor, while the view animation runs for getAnimationStepToIncreaseInMilliSeconds.
 */
package brinofen.stickermakerwhatsapp.image_editor.layer_animations;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.Interpolator;

import brinofen.stickermakerwhatsapp.image_editor.editor.Layer;

public class FadeInAndRotate3DVerticalOverallLayerAnimation extends OverallBasedLayerAnimation {

    /**
     * -1 means no distance has been saved yet, so stopChildrenAnimations leaves the camera
     * distance alone.
     */
    float previousCameraDistanceOfView = -1;

    public FadeInAndRotate3DVerticalOverallLayerAnimation(Layer layer) {
        super(layer, "Rotate 3D Vertical");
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
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void doPreInitAnimation() {
        final View innerLinearLayout = layerToAnimate.getRootView();
        innerLinearLayout.setAlpha(0);
        innerLinearLayout.setRotationX(-70);

        // Saved before it is overwritten so the listener and stopChildrenAnimations can put it
        // back.
        previousCameraDistanceOfView = innerLinearLayout.getCameraDistance();
        log("previousCameraDistanceOfView : " + previousCameraDistanceOfView);
        // changing camera distance
        float distance = 600;
        // Scaled by screen density, so a density of 3 gives a camera distance of 1800.
        float scale = innerLinearLayout.getContext().getResources().getDisplayMetrics().density * distance;
        innerLinearLayout.setCameraDistance(scale);

        log("newCameraDistanceOfView : " + innerLinearLayout.getCameraDistance());

    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void beginChildrenAnimations(final int startDelay) {
        // Sets the start pose again so each run begins from alpha 0 and -70 degrees.
        doPreInitAnimation();

        final View innerLinearLayout = layerToAnimate.getRootView();
        // After startDelay, which the preset uses to chain layers, animates alpha to 1, z to 1 and
        // rotationX to 0.
        innerLinearLayout.animate().setInterpolator(getInterpolator())
                .setStartDelay(startDelay)
                .alpha(1)
                .z(1)
                .rotationX(0)
                .setDuration(getAnimationStepToIncreaseInMilliSeconds())
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    // Restores the saved camera distance when the tilt finishes, as it also does
                    // on cancel.
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        innerLinearLayout.setCameraDistance(previousCameraDistanceOfView);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        innerLinearLayout.setCameraDistance(previousCameraDistanceOfView);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
    }

    @Override
    public void stopChildrenAnimations() {
        View innerLinearLayout = layerToAnimate.getRootView();
        // Cancels both kinds of view animation, then forces the finished pose so a stopped layer
        // is fully visible and flat.
        innerLinearLayout.clearAnimation();
        innerLinearLayout.animate().cancel();
        innerLinearLayout.setAlpha(1);
        innerLinearLayout.setTranslationX(0);
        innerLinearLayout.setTranslationY(0);
        innerLinearLayout.setRotationX(0);
        // Skipped while no distance has been saved.
        if (previousCameraDistanceOfView != -1)
            innerLinearLayout.setCameraDistance(previousCameraDistanceOfView);
    }

    @Override
    public long calculateTotalAnimationDuration() {
        // Example: a speed value of 100 with step factor 6 gives 600.
        return getSpeed().getIntValue() * getAnimationStepFactor();
    }

}
