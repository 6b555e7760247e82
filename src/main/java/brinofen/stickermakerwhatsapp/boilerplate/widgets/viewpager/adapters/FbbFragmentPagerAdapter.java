/*
 * Keeps an array of FbbFragment objects indexed by page position and passes the pager's selection
 * events on to them. Subclasses store fragments with putFragmentToCache. Each notify method looks
 * up its position and calls the matching fragment callback, and does nothing for an empty slot or
 * an out-of-range position. The array is created lazily with getCount() slots and is dropped by
 * notifyDataSetChanged, so a changed page count gets a new array.
 */
package brinofen.stickermakerwhatsapp.boilerplate.widgets.viewpager.adapters;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import brinofen.stickermakerwhatsapp.boilerplate.base.FbbFragment;
import brinofen.stickermakerwhatsapp.boilerplate.widgets.viewpager.FbbViewPager;

@SuppressWarnings("unused")
public abstract class FbbFragmentPagerAdapter extends FragmentPagerAdapter
{
    /**
     * Null until the first get or put, then fixed at the getCount() taken at that moment.
     */
    protected FbbFragment[] fragments;
    /**
     * Set by FbbViewPager.setAdapter.
     */
    FbbViewPager viewPager;

    public FbbFragmentPagerAdapter(FragmentManager fm)
    {
        super(fm);
    }


    @Override
    public void notifyDataSetChanged()
    {
        // Dropping the array before the base notification makes the next access size it again from
        // the new getCount(). Fragments stored earlier are forgotten and must be put again.
        fragments = null;
        super.notifyDataSetChanged();

    }

    /**
     * Each notify method does the same thing: it makes a cache lookup and calls one fragment
     * callback if a fragment is found.
     */
    public void notifyFragmentSelected(int position)
    {
        FbbFragment fbbFragment = getFragmentFromCache(position);
        if (fbbFragment != null)
        {
            fbbFragment.onSelected();
        }
    }

    public void notifyFragmentNearByBefore(int position)
    {
        FbbFragment fbbFragment = getFragmentFromCache(position);
        if (fbbFragment != null)
        {
            fbbFragment.onNearByBefore();
        }
    }

    public void notifyFragmentNearByBeforeFirst(int position)
    {
        FbbFragment fbbFragment = getFragmentFromCache(position);
        if (fbbFragment != null)
        {
            fbbFragment.onNearByBeforeFirst();
        }
    }

    public void notifyFragmentNearByAfter(int position)
    {
        FbbFragment fbbFragment = getFragmentFromCache(position);
        if (fbbFragment != null)
        {
            fbbFragment.onNearByAfter();
        }
    }

    public void notifyFragmentNearByAfterFirst(int position)
    {
        FbbFragment fbbFragment = getFragmentFromCache(position);
        if (fbbFragment != null)
        {
            fbbFragment.onNearByAfterFirst();
        }
    }

    public void notifyFragmentUnselected(int position)
    {
        FbbFragment fbbFragment = getFragmentFromCache(position);
        if (fbbFragment != null)
        {
            fbbFragment.onUnselected();
        }
    }

    //===============================================================================================
    // Helper methods
    //===============================================================================================

    public void setViewPager( FbbViewPager viewPager )
    {
        this.viewPager = viewPager;
    }

    public FbbFragment getFragmentFromCache(int position)
    {
        // Creating the array here means a lookup made before any put still works and returns null.
        if (fragments == null)
        {
            fragments = new FbbFragment[getCount()];
        }
        // With 5 pages, valid indices are 0 to 4, so -1 or 5 returns null instead of throwing.
        if (position < 0 || position >= fragments.length)
        {
            return null;
        } else
        {
            return fragments[position];
        }
    }

    public void putFragmentToCache(int position, FbbFragment fbbFragment)
    {
        if (fragments == null)
        {
            // There is no range check here, so a position outside 0 to getCount()-1 throws
            // ArrayIndexOutOfBoundsException.
            fragments = new FbbFragment[getCount()];
        }
        fragments[position] = fbbFragment;
    }

}
