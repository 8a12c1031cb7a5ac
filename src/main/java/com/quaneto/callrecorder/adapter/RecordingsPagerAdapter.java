/*
 * Supplies a ViewPager with two pages: the inbox list at position 0 and the saved recordings at
 * position 1. Each call to getItem stores the new fragment in a static field, so other classes can
 * reach the most recent instance of either page. The page count is fixed when the adapter is
 * constructed.
 */
package com.quaneto.callrecorder.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;

import com.quaneto.callrecorder.inbox.InboxFragment;
import com.quaneto.callrecorder.inbox.SavedRecordingsFragment;

/**
 * Pager whose pages are created fresh on each call to getItem.
 */
public class RecordingsPagerAdapter extends FragmentPagerAdapter {

    int pageCount;
    /**
     * Static and overwritten on every getItem call for its position, so it always points at the
     * latest fragment built for that page.
     */
    public static InboxFragment inboxFragment;
    public static SavedRecordingsFragment savedFragment;

    public RecordingsPagerAdapter(FragmentManager fm, int pageCount) {
        super(fm);
        this.pageCount = pageCount;
    }

    /**
     * Positions other than 0 and 1 return null.
     */
    @Override
    public Fragment getItem(int position) {

        Log.e("Fragment getItem", "Fragment getItem : POS" + position);

        Fragment fragment = null;

        switch (position) {

            case 0:
                inboxFragment = new InboxFragment();
                fragment = inboxFragment;
                break;
            case 1:
                savedFragment = new SavedRecordingsFragment();
                fragment = savedFragment;
                break;


        }

        return fragment;
    }

    @Override
    public int getCount() {
        return pageCount;
    }



}
