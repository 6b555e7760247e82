/*
 * Wraps a ViewPager so that an FbbFragmentPagerAdapter learns which of its cached fragments are
 * selected, nearby or unselected. When such an adapter is set, the pager hands itself to the
 * adapter and registers a page-change listener. On each selection, that listener notifies
 * positions from two before to two after the new page, and then notifies the page that was
 * selected before it. Touch interception swallows an IllegalArgumentException from the base class.
 * Logging goes through FbbUtils, tagged with the runtime class name.
 */
package brinofen.stickermakerwhatsapp.boilerplate.widgets.viewpager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbLogger;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;
import brinofen.stickermakerwhatsapp.boilerplate.widgets.viewpager.adapters.FbbFragmentPagerAdapter;

@SuppressWarnings("unused")
public class FbbViewPager extends ViewPager implements FbbLogger
{

    public FbbViewPager(Context context)
    {
        super(context);
        initialize();
    }

    public FbbViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initialize();
    }

    public void initialize()
    {

    }

    @Override
    public void setAdapter(PagerAdapter adapter)
    {
        super.setAdapter(adapter);

        // Only this adapter type gets the link back to the pager and the selection listener; any
        // other adapter behaves as in a plain ViewPager.
        if (adapter instanceof FbbFragmentPagerAdapter)
        {
            FbbFragmentPagerAdapter fragmentPagerAdapter = ((FbbFragmentPagerAdapter) adapter);
            fragmentPagerAdapter.setViewPager(this);
            addOnPageChangeListener(new OnPageChangeListener()
            {
                // Starts at -1, meaning this listener has seen no selection yet, so the first
                // selection sends no unselected call.
                int currentItem = -1;

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
                {

                }

                @Override
                public void onPageSelected(int position)
                {
                    // The adapter is checked again at selection time because it may have been
                    // replaced since the listener was added.
                    if (getAdapter() instanceof FbbFragmentPagerAdapter)
                    {
                        FbbFragmentPagerAdapter adapter = ((FbbFragmentPagerAdapter) getAdapter());
                        // Positions outside the adapter's range are passed as they are and
                        // ignored, because getFragmentFromCache returns null for them. For
                        // example, selecting page 0 reaches only pages 0, 1 and 2.
                        adapter.notifyFragmentNearByBeforeFirst(position - 2);
                        adapter.notifyFragmentNearByBefore(position - 1);
                        adapter.notifyFragmentSelected(position);
                        adapter.notifyFragmentNearByAfter(position + 1);
                        adapter.notifyFragmentNearByAfterFirst(position + 2);
                        // The unselected call comes after the neighbour calls. Moving from page 3
                        // to 4 first tells page 3 it is nearby-before, and then tells it that it
                        // is unselected.
                        if (currentItem != -1)
                            if (position != currentItem)
                            {
                                adapter.notifyFragmentUnselected(currentItem);
                            }
                        currentItem = position;
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state)
                {

                }
            });
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        try
        {
            // If the base class throws IllegalArgumentException, the exception is printed and
            // false is returned, so the pager does not take the gesture.
            return super.onInterceptTouchEvent(event);
        }
        catch (IllegalArgumentException ex)
        {
            ex.printStackTrace();
        }
        return false;
    }

    //===============================================================================================
    // Logging related
    //===============================================================================================

    @Override
    public void log(String logMessage)
    {
        // The tag is the runtime class's simple name, so a subclass logs under its own name.
        FbbUtils.log(this.getClass().getSimpleName(), logMessage);
    }

    @Override
    public void logError(String errorLogMessage)
    {
        FbbUtils.logError(this.getClass().getSimpleName(), errorLogMessage);
    }

    @Override
    public void logWarning(String warningLogMessage)
    {
        FbbUtils.logWarning(this.getClass().getSimpleName(), warningLogMessage);
    }

}
