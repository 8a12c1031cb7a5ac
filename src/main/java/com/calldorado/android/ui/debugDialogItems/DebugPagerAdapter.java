/*
 * Supplies the four debug fragments to the pager by position and records the last one built in a
 * static field that DebugMain.showAd reads.
 */
package com.calldorado.android.ui.debugDialogItems;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.calldorado.android.DebugLog;
import com.calldorado.android.ui.debugDialogItems.debugFragments.AdsCalldoradoFragment;
import com.calldorado.android.ui.debugDialogItems.debugFragments.PremiumSettingsFragment;
import com.calldorado.android.ui.debugDialogItems.debugFragments.ServerCalldoradoFragment;
import com.calldorado.android.ui.debugDialogItems.debugFragments.StatsDebugFragment;

public class DebugPagerAdapter extends FragmentStatePagerAdapter {
	private static final String TAG = DebugPagerAdapter.class.getSimpleName();
	/**
	 * Overwritten by every getItem call, including calls made only to read a page title.
	 */
	public static Fragment currentFragment = null;

	public DebugPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int i) {
		DebugLog.d(TAG, "Item=" + String.valueOf(i));
		switch (i) {
			case 0:
				currentFragment = AdsCalldoradoFragment.newInstance();
				break;
			case 1:
				currentFragment = ServerCalldoradoFragment.newInstance();
				break;
			case 2:
				currentFragment = StatsDebugFragment.newInstance();
				break;
			case 3:
				currentFragment = PremiumSettingsFragment.newInstance();
				break;
			// Positions outside 0 to 3 return the previously built fragment unchanged, or null if
			// none has been built yet.
			default:
				break;
		}
		return currentFragment;
	}

	public static Fragment getCurrentFragment() {
		return currentFragment;
	}

	@Override
	public int getCount() {
		// Must match the cases in getItem(int) and the tab loop in DebugMain.
		return 4;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// Generate title based on item position
		String title = getItem(position).getArguments().getString("PAGE_NAME_KEY");
		return title;
	}
}
