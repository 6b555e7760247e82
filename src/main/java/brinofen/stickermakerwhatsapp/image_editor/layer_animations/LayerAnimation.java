/*
 * Base for per-layer entrance animations. Each animation holds a speed, a step factor and an
 * interpolator, and it derives its durations, frame-skip rule and JSON form from these. Subclasses
 * animate the layer's view in beginChildrenAnimations and reset it in stopChildrenAnimations. Both
 * methods also call the shared text-pattern routines here, which cycle a text layer's pattern
 * through rotated copies on a background thread. The static helpers build the list of choices,
 * rebuild an animation from JSON by class name, and map interpolators to and from names.
 */
package brinofen.stickermakerwhatsapp.image_editor.layer_animations;

import android.graphics.Bitmap;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.support.v4.view.animation.FastOutLinearInInterpolator;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.text.TextUtils;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;

import brinofen.stickermakerwhatsapp.boilerplate.media.FileIconLoader;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;
import brinofen.stickermakerwhatsapp.boilerplate.widgets.textview.MagicTextView;
import brinofen.stickermakerwhatsapp.image_editor.editor.Layer;
import brinofen.stickermakerwhatsapp.image_editor.editor.TextLayer;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class LayerAnimation {
    public static final int ANIMATION_TIMING_MODE_AFTER = 0;
    public static final int ANIMATION_TIMING_MODE_TOGETHER = 1;
    /**
     * Multiplier on the speed value for every duration; 6 matches the rendering default, while
     * getAllAvailableLayerAnimations lowers it to 1 for preview.
     */
    protected int animationStepFactor = 6;
    /**
     * Read by the background cycling thread on every pass; clearing it makes the thread exit after
     * its current sleep.
     */
    protected boolean continueRunningTextPatternAnimation;
    protected int currentTextPatternDrawablesIndex;
    protected String friendlyName;
    private Interpolator interpolatorToUse;
    protected Layer layerToAnimate;
    private LayerAnimationSpeed layerAnimationSpeed;
    /**
     * One integer per cycling frame; each is handed with the pattern bitmap to
     * FileIconLoader.rotateBitmap. Null turns the text-pattern routines into no-ops.
     */
    protected ArrayList<Integer> textPattenAnimationSettings;
    protected Handler textPatternAnimationHandler;
    protected BitmapDrawable[] textPatternDrawables;

    public enum LayerAnimationTimingType {
        LETTER_BASED,
        WORD_BASED,
        OVERALL_BASED
    }

    public enum LayerAnimationSpeed {
        SLOW,
        NORMAL,
        FAST;

        /**
         * Milliseconds per step: SLOW 900, NORMAL 600, FAST 300.
         */
        public int getIntValue() {
            switch (this) {
                case SLOW:
                    return 900;
                case NORMAL:
                    return 600;
                case FAST:
                    return 300;
                default:
                    return 300;
            }
        }

        /**
         * Inverse of getIntValue. Any value other than 300 or 900, including the 0 that optInt
         * gives for a missing key, maps to NORMAL.
         */
        public static LayerAnimationSpeed fromIntValue(int i) {
            if (i == 300) {
                return FAST;
            }
            switch (i) {
                case 900:
                    return SLOW;
                default:
                    return NORMAL;
            }
        }

        public static LayerAnimationSpeed getDefault() {
            return NORMAL;
        }
    }

    /**
     * The argument is the start delay in milliseconds, passed through to setStartDelay and to
     * beginTextPatternAnimations.
     */
    public abstract void beginChildrenAnimations(int i);

    public abstract int calculateNumberOfChildren();

    public abstract long calculateTotalAnimationDuration();

    public abstract void doPreInitAnimation();

    public abstract Interpolator getPreferredInterpolator();

    public abstract LayerAnimationTimingType getTimingType();

    public abstract void stopChildrenAnimations();

    public LayerAnimation(Layer layerToAnimate, String friendlyName) {
        this.layerToAnimate = layerToAnimate;
        this.friendlyName = friendlyName;
    }

    public String getFriendlyName() {
        return this.friendlyName;
    }

    public int getAnimationStepFactor() {
        return this.animationStepFactor;
    }

    public void setAnimationStepFactor(int i) {
        this.animationStepFactor = i;
    }

    /**
     * Longs are used so the product cannot overflow int; NORMAL with factor 6 gives 3600 ms, and
     * with factor 1 gives 600 ms.
     */
    public long getAnimationStepToIncreaseInMilliSeconds() {
        return ((long) getSpeed().getIntValue()) * ((long) getAnimationStepFactor());
    }

    public long getDelayToWaitOnAnimationEndForStopCachingBitmaps() {
        // Twice the step, e.g. 7200 ms at NORMAL with factor 6.
        return getAnimationStepToIncreaseInMilliSeconds() * 2;
    }

    public int getDefaultAnimationStepFactorForPreview() {
        return 1;
    }

    public int getDefaultAnimationStepFactorForRendering() {
        return 6;
    }

    public int getFrameDelay() {
        return 30;
    }

    /**
     * Keeps only frames whose index is a multiple of factor × 50, e.g. every 300th frame at factor
     * 6 and every 50th at factor 1.
     */
    public boolean shallSkipFrame(long j) {
        return j % ((long) ((getAnimationStepFactor() * 10) * 5)) != 0;
    }

    public void setInterpolator(Interpolator interpolator) {
        this.interpolatorToUse = interpolator;
    }

    /**
     * Lazily falls back to the subclass's preferred curve and caches it, so later calls return the
     * same instance unless setInterpolator replaces it.
     */
    public Interpolator getInterpolator() {
        if (this.interpolatorToUse == null) {
            this.interpolatorToUse = getPreferredInterpolator();
        }
        return this.interpolatorToUse;
    }

    /**
     * Only runs for a TextLayer with pattern settings and a non-empty selected pattern; otherwise
     * it just logs or returns.
     */
    public void beginTextPatternAnimations(final int delay) {
        if (!(this.layerToAnimate instanceof TextLayer)) {
            log("beginTextPatternAnimations skipping since not text layer");
        } else if (this.textPattenAnimationSettings == null) {
            log("beginTextPatternAnimations skipping since textPattenAnimationSettings is null");
        } else {
            final TextLayer textLayer = (TextLayer) this.layerToAnimate;
            if (!TextUtils.isEmpty(textLayer.getSelectedTextPattern())) {
                Bitmap selectedTextPatternBitmap = textLayer.getSelectedTextPatternBitmap();
                int i = 0;
                // Drawables and index are rebuilt on each start, so cycling always begins from the
                // first entry.
                this.textPatternDrawables = new BitmapDrawable[this.textPattenAnimationSettings.size()];
                this.currentTextPatternDrawablesIndex = 0;
                // Base sleep per cycle in milliseconds, 50 when the preference is unset.
                int intFromSharedPreferences = FbbUtils.getIntFromSharedPreferences(textLayer.getParentActivity(), EditorAnimationPreset.SLEEP_TIMEOUT_FOR_MAIN_WHILE_LOOP_GIF, 50);
                int additionalFactor = 2;
                // FAST is not listed, so it keeps the factor 2; NORMAL uses 4 and SLOW 8.
                switch (getSpeed()) {
                    case NORMAL:
                        additionalFactor = 4;
                        break;
                    case SLOW:
                        additionalFactor = 8;
                        break;
                }
                // For example, with the default 50, factor 6 and NORMAL speed: 50 × 6 × 4 = 1200
                // ms between pattern changes; with factor 1 and FAST it is 100 ms.
                final int sleepTimeout = ((intFromSharedPreferences * getAnimationStepFactor()) * additionalFactor);
                final int finalAdditionalFactor = additionalFactor;
                log("beginTextPatternAnimations beginning rotation : " + delay);
                for (Integer next : this.textPattenAnimationSettings) {
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(textLayer.getParentActivity().getResources(), FileIconLoader.rotateBitmap(selectedTextPatternBitmap, next.intValue()));
                    // Repeat tiling in both directions lets the rotated pattern fill text larger
                    // than the bitmap.
                    bitmapDrawable.setTileModeX(Shader.TileMode.REPEAT);
                    bitmapDrawable.setTileModeY(Shader.TileMode.REPEAT);
                    log("beginTextPatternAnimations rotating : " + next + " | " + bitmapDrawable);
                    this.textPatternDrawables[i] = bitmapDrawable;
                    i++;
                }
                // new Handler() binds to the calling thread's Looper, so this must be called from
                // a thread that has one, such as the UI thread.
                this.textPatternAnimationHandler = new Handler();
                this.continueRunningTextPatternAnimation = true;
                // The delay matches the view animation's start delay, so cycling begins with it;
                // the sleeping loop then runs on its own thread to keep the Handler's thread free.
                this.textPatternAnimationHandler.postDelayed(new Runnable() {
                    public void run() {
                        new Thread(new Runnable() {
                            public void run() {
                                LayerAnimation.this.log(" ``` beginTextPatternAnimations inside thread sleepTimeout : (" + sleepTimeout + " : " + finalAdditionalFactor + ") : " + LayerAnimation.this.continueRunningTextPatternAnimation);
                                // Runs at most 1000 changes; the flag is checked again after each
                                // sleep so a stop that arrives during the sleep takes effect
                                // before any further change.
                                for (int i = 0; i < 1000 && LayerAnimation.this.continueRunningTextPatternAnimation; i++) {
                                    try {
                                        Thread.sleep((long) sleepTimeout);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    if (!LayerAnimation.this.continueRunningTextPatternAnimation) {
                                        break;
                                    }
                                    LayerAnimation.this.log("beginTextPatternAnimations inside thread : " + LayerAnimation.this.currentTextPatternDrawablesIndex);
                                    // Advances cyclically; with three settings the index goes 1,
                                    // 2, 0, 1, so the first change shows the second drawable.
                                    LayerAnimation.this.currentTextPatternDrawablesIndex = LayerAnimation.this.currentTextPatternDrawablesIndex + 1;
                                    if (LayerAnimation.this.currentTextPatternDrawablesIndex >= LayerAnimation.this.textPattenAnimationSettings.size()) {
                                        LayerAnimation.this.currentTextPatternDrawablesIndex = 0;
                                    }
                                    // The index is copied to a final local so the posted Runnable
                                    // uses the value chosen now, not one changed by a later pass.
                                    final int tempCurrentTextPatternDrawablesIndex = LayerAnimation.this.currentTextPatternDrawablesIndex;
                                    // The drawable is applied through post because views may only
                                    // be changed on the UI thread; errors are caught and printed
                                    // so one bad frame does not crash the app.
                                    textLayer.getElementView().post(new Runnable() {
                                        public void run() {
                                            try {
                                                LayerAnimation.this.log("tempCurrentTextPatternDrawablesIndex : " + tempCurrentTextPatternDrawablesIndex + " || " + LayerAnimation.this.textPatternDrawables[tempCurrentTextPatternDrawablesIndex]);
                                                ((MagicTextView) textLayer.getElementView()).setForegroundDrawable(LayerAnimation.this.textPatternDrawables[tempCurrentTextPatternDrawablesIndex]);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }
                            }
                        }).start();
                    }
                }, (long) delay);
            }
        }
    }

    public void stopTextPatternAnimations() {
        // Cleared before the type checks, so any running cycling thread is told to stop in every
        // case.
        this.continueRunningTextPatternAnimation = false;
        log("stopTextPatternAnimations called");
        if (!(this.layerToAnimate instanceof TextLayer)) {
            log("stopTextPatternAnimations skipping since not text layer");
        } else if (this.textPattenAnimationSettings == null) {
            log("stopTextPatternAnimations skipping since textPattenAnimationSettings is null");
        } else {
            final TextLayer textLayer = (TextLayer) this.layerToAnimate;
            if (!TextUtils.isEmpty(textLayer.getSelectedTextPattern())) {
                this.currentTextPatternDrawablesIndex = 0;
                // Reloads the selected pattern by filename on the UI thread, replacing whichever
                // rotated drawable was last shown.
                textLayer.getElementView().post(new Runnable() {
                    public void run() {
                        textLayer.updateTextPatternUsingFilename(textLayer.getSelectedTextPattern());
                    }
                });
            }
        }
    }

    public void setSpeed(LayerAnimationSpeed layerAnimationSpeed) {
        this.layerAnimationSpeed = layerAnimationSpeed;
    }

    /**
     * Lazily defaults to NORMAL, so durations are always computable even if setSpeed was never
     * called.
     */
    public LayerAnimationSpeed getSpeed() {
        if (this.layerAnimationSpeed == null) {
            this.layerAnimationSpeed = LayerAnimationSpeed.getDefault();
        }
        return this.layerAnimationSpeed;
    }

    public void setTextPattenAnimationSettings(ArrayList<Integer> arrayList) {
        this.textPattenAnimationSettings = arrayList;
    }

    public ArrayList<Integer> getTextPattenAnimationSettings() {
        return this.textPattenAnimationSettings;
    }

    /**
     * Builds one instance of each animation for the same layer, in display order.
     */
    public static ArrayList<LayerAnimation> getAllAvailableLayerAnimations(Layer layer) {
        ArrayList<LayerAnimation> arrayList = new ArrayList<>();
        arrayList.add(new NoneOverallLayerAnimation(layer));
        arrayList.add(new FadeInAndScaleInOverallLayerAnimation(layer));
        arrayList.add(new FadeInAndScaleOutOverallLayerAnimation(layer));
        arrayList.add(new FadeInOverallLayerAnimation(layer));
        arrayList.add(new SlideInFromLeftOverallLayerAnimation(layer));
        arrayList.add(new SlideInFromRightOverallLayerAnimation(layer));
        arrayList.add(new SlideInFromTopOverallLayerAnimation(layer));
        arrayList.add(new SlideInFromBottomOverallLayerAnimation(layer));
        arrayList.add(new SlideInFromTopLeftOverallLayerAnimation(layer));
        arrayList.add(new SlideInFromTopRightOverallLayerAnimation(layer));
        arrayList.add(new SlideInFromBottomLeftOverallLayerAnimation(layer));
        arrayList.add(new SlideInFromBottomRightOverallLayerAnimation(layer));
        Iterator<LayerAnimation> it = arrayList.iterator();
        // Factor 1 gives short preview durations, e.g. 600 ms at NORMAL instead of 3600 ms.
        while (it.hasNext()) {
            it.next().setAnimationStepFactor(1);
        }
        return arrayList;
    }

    public static LayerAnimation createDefault(Layer layer) {
        FbbUtils.log("createDefault animation for : " + layer.getClass().getSimpleName());
        return new FadeInOverallLayerAnimation(layer);
    }

    /**
     * Rebuilds an animation from the form written by toJsonObject; "friendlyName" is ignored here,
     * since each constructor sets its own.
     */
    public static LayerAnimation from(Layer layer, JSONObject jSONObject) throws JSONException {
        LayerAnimation layerAnimation;
        // getString throws JSONException when "className" or "interpolatorName" is absent; an
        // unknown class name yields null.
        String string = jSONObject.getString("className");
        switch (string) {
            case "NoneOverallLayerAnimation":
                layerAnimation = new NoneOverallLayerAnimation(layer);
                break;
            case "FadeInAndScaleInOverallLayerAnimation":
                layerAnimation = new FadeInAndScaleInOverallLayerAnimation(layer);
                break;
            case "FadeInAndScaleOutOverallLayerAnimation":
                layerAnimation = new FadeInAndScaleOutOverallLayerAnimation(layer);
                break;
            case "FadeInOverallLayerAnimation":
                layerAnimation = new FadeInOverallLayerAnimation(layer);
                break;
            case "SlideInFromLeftOverallLayerAnimation":
                layerAnimation = new SlideInFromLeftOverallLayerAnimation(layer);
                break;
            case "SlideInFromRightOverallLayerAnimation":
                layerAnimation = new SlideInFromRightOverallLayerAnimation(layer);
                break;
            case "SlideInFromTopOverallLayerAnimation":
                layerAnimation = new SlideInFromTopOverallLayerAnimation(layer);
                break;
            case "SlideInFromBottomOverallLayerAnimation":
                layerAnimation = new SlideInFromBottomOverallLayerAnimation(layer);
                break;
            case "SlideInFromTopLeftOverallLayerAnimation":
                layerAnimation = new SlideInFromTopLeftOverallLayerAnimation(layer);
                break;
            case "SlideInFromTopRightOverallLayerAnimation":
                layerAnimation = new SlideInFromTopRightOverallLayerAnimation(layer);
                break;
            case "SlideInFromBottomLeftOverallLayerAnimation":
                layerAnimation = new SlideInFromBottomLeftOverallLayerAnimation(layer);
                break;
            case "SlideInFromBottomRightOverallLayerAnimation":
                layerAnimation = new SlideInFromBottomRightOverallLayerAnimation(layer);
                break;
            default:
                layerAnimation = null;
                break;
        }
        Interpolator interpolatorForName = getInterpolatorForName(jSONObject.getString("interpolatorName"));
        // An unknown interpolator name leaves the interpolator unset, so getInterpolator later
        // falls back to the subclass's preferred one.
        if (!(interpolatorForName == null || layerAnimation == null)) {
            layerAnimation.setInterpolator(interpolatorForName);
        }
        if (layerAnimation != null) {
            // A missing or unknown speed becomes NORMAL through fromIntValue.
            layerAnimation.setSpeed(LayerAnimationSpeed.fromIntValue(jSONObject.optInt("speed")));
        }
        return layerAnimation;
    }

    public JSONObject toJsonObject() throws JSONException {
        JSONObject jSONObject = new JSONObject();
        jSONObject.put("className", getClass().getSimpleName());
        jSONObject.put("friendlyName", getFriendlyName());
        jSONObject.put("speed", getSpeed().getIntValue());
        // Stores the interpolator's simple class name, which getInterpolatorForName accepts for
        // each class it lists.
        jSONObject.put("interpolatorName", getInterpolator().getClass().getSimpleName());
        return jSONObject;
    }

    /**
     * Maps four interpolator classes to the short labels "Accelerate", "Decelerate", "Bounce" and
     * "Overshoot"; any other class returns null.
     */
    public static String getFriendlyNameForInterpolator(Interpolator interpolator) {
        String simpleName = interpolator.getClass().getSimpleName();
        char c = 65535;
        // Switches on the string hash and then confirms with equals, so two names with the same
        // hash still resolve correctly.
        switch (simpleName.hashCode()) {
            case -1539081405:
                if (simpleName.equals("DecelerateInterpolator")) {
                    c = 1;
                    break;
                }
                break;
            case -1275674606:
                if (simpleName.equals("OvershootInterpolator")) {
                    c = 3;
                    break;
                }
                break;
            case 1416217487:
                if (simpleName.equals("BounceInterpolator")) {
                    c = 2;
                    break;
                }
                break;
            case 1918486144:
                if (simpleName.equals("AccelerateDecelerateInterpolator")) {
                    c = 0;
                    break;
                }
                break;
        }
        switch (c) {
            case 0:
                return "Accelerate";
            case 1:
                return "Decelerate";
            case 2:
                return "Bounce";
            case 3:
                return "Overshoot";
            default:
                return null;
        }
    }

    /**
     * Accepts both simple class names and the short labels from getFriendlyNameForInterpolator.
     * Null or empty gives AccelerateDecelerate, and any other unknown name gives null.
     */
    public static Interpolator getInterpolatorForName(String name) {
        if (TextUtils.isEmpty(name)) {
            return new AccelerateDecelerateInterpolator();
        }
        switch (name) {
            case "AccelerateDecelerateInterpolator":
            case "Accelerate":
                return new AccelerateDecelerateInterpolator();
            case "DecelerateInterpolator":
            case "Decelerate":
                return new DecelerateInterpolator();
            case "BounceInterpolator":
            case "Bounce":
                return new BounceInterpolator();
            case "OvershootInterpolator":
            case "Overshoot":
                return new OvershootInterpolator();
            case "AnticipateOvershootInterpolator":
                return new AnticipateOvershootInterpolator();
            case "LinearInterpolator":
                return new LinearInterpolator();
            case "LinearOutSlowInInterpolator":
                return new LinearOutSlowInInterpolator();
            case "FastOutLinearInInterpolator":
                return new FastOutLinearInInterpolator();
            case "FastOutSlowInInterpolator":
                return new FastOutSlowInInterpolator();
            default:
                return null;
        }
    }

    public String toString() {
        // Reads the raw speed field, so it prints null if neither setSpeed nor getSpeed has run
        // yet; getInterpolator, by contrast, fills in the preferred curve.
        return this.friendlyName + " -  : " + this.layerAnimationSpeed + " : " + getInterpolator() + " | " + this.textPattenAnimationSettings;
    }

    public void log(String message) {
        FbbUtils.log(getClass().getSimpleName(), message);
    }
}
