package brinofen.stickermakerwhatsapp.boilerplate.widgets.zoomablelayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A FrameLayout whose first child can be zoomed with two fingers (1x to 4x) and, once zoomed,
 * moved with one finger. The child is drawn scaled; its own size and layout stay unchanged.
 * Touches that the children don't consume end in the motion-event-up listener, unless the gesture
 * was a pinch.
 */
public class ZoomLayout extends FrameLayout {

    private static final float MIN_ZOOM = 1f;
    private static final float MAX_ZOOM = 4f;

    private final ScaleGestureDetector scaleGestureDetector;

    private float scale = MIN_ZOOM;

    private boolean isPinchInCurrentGesture;

    private float lastTouchX;
    private float lastTouchY;

    private View.OnClickListener onMotionEventUpListener;

    public ZoomLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                isPinchInCurrentGesture = true;
                return getContent() != null;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                return zoomContent(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
            }
        });
        // Only a real pinch zooms; a double-tap-and-drag stays with the layer under the finger.
        scaleGestureDetector.setQuickScaleEnabled(false);
    }

    /**
     * Called with this layout when a touch that no child consumed is released.
     */
    public void setOnMotionEventUpListener(View.OnClickListener onMotionEventUpListener) {
        this.onMotionEventUpListener = onMotionEventUpListener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            isPinchInCurrentGesture = false;
        }
        scaleGestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * A second finger takes the gesture away from the children, for zooming.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return ev.getPointerCount() > 1 || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                rememberTouchPosition(event, 0);
                return true;

            case MotionEvent.ACTION_POINTER_UP:
                // Goes on from the finger that stays down.
                rememberTouchPosition(event, event.getActionIndex() == 0 ? 1 : 0);
                return true;

            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() == 1 && !scaleGestureDetector.isInProgress() && scale > MIN_ZOOM) {
                    moveContent(event.getX() - lastTouchX, event.getY() - lastTouchY);
                }
                rememberTouchPosition(event, 0);
                return true;

            case MotionEvent.ACTION_UP:
                if (!isPinchInCurrentGesture && onMotionEventUpListener != null) {
                    onMotionEventUpListener.onClick(this);
                }
                performClick();
                return true;

            default:
                return true;
        }
    }

    /**
     * Keeps the content point under the fingers' focus where it is while the scale changes.
     */
    private boolean zoomContent(float scaleFactor, float focusX, float focusY) {
        final View content = getContent();
        if (content == null) {
            return false;
        }

        final float newScale = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, scale * scaleFactor));

        final float contentX = (focusX - content.getLeft() - content.getTranslationX()) / scale;
        final float contentY = (focusY - content.getTop() - content.getTranslationY()) / scale;

        scale = newScale;
        content.setPivotX(0);
        content.setPivotY(0);
        content.setScaleX(scale);
        content.setScaleY(scale);
        setContentTranslation(focusX - content.getLeft() - contentX * scale,
                focusY - content.getTop() - contentY * scale);
        return true;
    }

    private View getContent() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    private void rememberTouchPosition(MotionEvent event, int pointerIndex) {
        if (pointerIndex < event.getPointerCount()) {
            lastTouchX = event.getX(pointerIndex);
            lastTouchY = event.getY(pointerIndex);
        }
    }

    private void moveContent(float dx, float dy) {
        final View content = getContent();
        if (content != null) {
            setContentTranslation(content.getTranslationX() + dx, content.getTranslationY() + dy);
        }
    }

    /**
     * The zoomed content always covers the space of the unzoomed content.
     */
    private void setContentTranslation(float translationX, float translationY) {
        final View content = getContent();
        final float minTranslationX = content.getWidth() * (1 - scale);
        final float minTranslationY = content.getHeight() * (1 - scale);
        content.setTranslationX(Math.max(minTranslationX, Math.min(0, translationX)));
        content.setTranslationY(Math.max(minTranslationY, Math.min(0, translationY)));
    }
}
