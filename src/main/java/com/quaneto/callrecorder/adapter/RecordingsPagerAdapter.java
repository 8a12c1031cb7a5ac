package com.quaneto.callrecorder.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.q;
import android.util.Log;

import com.quaneto.callrecorder.inbox.InboxFragment;
import com.quaneto.callrecorder.inbox.SavedRecordingsFragment;

/**
 * Pager whose pages are created fresh on each call to a.
 */
public class RecordingsPagerAdapter extends q {

    int pageCount;
    public static InboxFragment savedFragment;
    public static SavedRecordingsFragment inboxFragment;

    public RecordingsPagerAdapter(FragmentManager fm, int pageCount) {
        super(fm);
        this.pageCount = pageCount;
    }

    @Override
    public Fragment a(int position) {

        Log.e("Fragment getItem", "Fragment getItem : POS" + position);

        Fragment fragment = null;

        switch (position) {

            case 0:
                savedFragment = new InboxFragment();
                fragment = savedFragment;
                break;
            case 1:
                inboxFragment = new SavedRecordingsFragment();
                fragment = inboxFragment;
                break;


        }

        return fragment;
    }

    @Override
    public int getCount() {
        // The count comes from the constructor as given.
        return pageCount;
    }



}
