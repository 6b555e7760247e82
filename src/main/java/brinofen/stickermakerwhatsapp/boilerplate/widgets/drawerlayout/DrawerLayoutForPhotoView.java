package brinofen.stickermakerwhatsapp.boilerplate.widgets.drawerlayout;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;

/**
 * A DrawerLayout that hosts zoomable photo views. Multi-touch zooming in such a view can hand the
 * drawer's drag helper a pointer index that no longer exists, which throws
 * IllegalArgumentException ("pointerIndex out of range"); the event is then simply not handled.
 */
public class DrawerLayoutForPhotoView extends DrawerLayout {

    public DrawerLayoutForPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            FbbUtils.logWarning(getClass().getSimpleName(), "onInterceptTouchEvent : " + e);
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            FbbUtils.logWarning(getClass().getSimpleName(), "onTouchEvent : " + e);
            return false;
        }
    }
}
