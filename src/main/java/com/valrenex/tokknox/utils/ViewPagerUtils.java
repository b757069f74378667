package com.valrenex.tokknox.utils;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

/**
 * Finds the fragments that fragment pager adapters show.
 */
public class ViewPagerUtils {

    private ViewPagerUtils() {}

    /**
     * Returns the fragment at the position, or null when that page has not been created.
     */
    public static Fragment getFragment(ViewPager viewPager, FragmentManager fragmentManager, int position) {
        PagerAdapter adapter = viewPager.getAdapter();
        if (adapter instanceof FragmentPagerAdapter) {
            // FragmentPagerAdapter tags each fragment it adds with the pager and item IDs.
            long itemId = ((FragmentPagerAdapter) adapter).getItemId(position);
            return fragmentManager.findFragmentByTag("android:switcher:" + viewPager.getId() + ":" + itemId);
        }
        if (adapter instanceof FragmentStatePagerAdapter && viewPager.getChildCount() > 0
                && position >= 0 && position < adapter.getCount()
                && Math.abs(position - viewPager.getCurrentItem()) <= viewPager.getOffscreenPageLimit()) {
            // Pages within the offscreen limit of the current one are alive, and the adapter hands
            // back a live page without creating anything.
            return (Fragment) adapter.instantiateItem(viewPager, position);
        }
        return null;
    }
}
