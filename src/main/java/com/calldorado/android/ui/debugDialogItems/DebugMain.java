/*
 * Hosts the debug screens as four swipeable pages kept in step with action-bar tabs. onCreate
 * builds a ViewPager backed by DebugPagerAdapter, wraps it in a full-screen layout, and setupTabs
 * adds one tab per page titled by the adapter. Swipes select the matching tab and tab taps move
 * the pager, so either input updates both. The pager's id is saved in onSaveInstanceState and
 * reused when the activity is recreated. showAd pushes an ad description to the adapter's most
 * recently built fragment when that fragment is the ads page.
 */
package com.calldorado.android.ui.debugDialogItems;

import android.app.ActionBar;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.calldorado.android.DebugLog;
import com.calldorado.android.ad.AdBufferItem;
import com.calldorado.android.ui.debugDialogItems.debugFragments.AdsCalldoradoFragment;

/**
 * Debug activity that shows its debug pages in tabs
 */
public class DebugMain extends FragmentActivity {

	private DebugPagerAdapter pagerAdapter;
	private ViewPager viewPager;
	private static final String TAG = AdsCalldoradoFragment.class.getSimpleName();

	public static boolean isActive = false;
	/**
	 * isVisible is true from onResume until onStop, and being public and static it can be read
	 * without a reference to this activity.
	 */
	public static boolean isVisible = false;

	@Override
	protected void onResume() {
		super.onResume();
		isVisible = true;
	}

	@Override
	protected void onStop() {
		super.onStop();
		isVisible = false;
	}



	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		viewPager = new ViewPager(this);
		// View.generateViewId exists only from API 17, so older devices use DebugHelper's counter.
		// The pager needs an id so the fragment adapter can attach its pages.
		// A recreated activity keeps the pager's id, so the pages restored with it find their container.
		if (savedInstanceState != null) {
			viewPager.setId(savedInstanceState.getInt("pagerId"));
		} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			viewPager.setId(DebugHelper.generateId());
		} else {
			viewPager.setId(View.generateViewId());
		}
		pagerAdapter = new DebugPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(pagerAdapter);
		// Keeps the selected tab matching the page after a swipe.
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override public final void onPageSelected(int position) {
				getActionBar().setSelectedNavigationItem(position);
			}
		});
		setupTabs();
		RelativeLayout pagerLayout = new RelativeLayout(this);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		pagerLayout.setLayoutParams(params);
		pagerLayout.addView(viewPager);
		setContentView(pagerLayout);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	@Override protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("pagerId", viewPager.getId());
	}

	private void setupTabs() {
		final ActionBar actionbar = getActionBar();
		actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionbar.setDisplayShowHomeEnabled(false);

		// Selecting a tab moves the pager to that tab's position, while unselect and reselect need
		// no action.
		ActionBar.TabListener tabListener = new ActionBar.TabListener() {
			@Override
			public final void onTabSelected(ActionBar.Tab tab, android.app.FragmentTransaction fragmentTransaction) {
				viewPager.setCurrentItem(tab.getPosition());
			}

			@Override
			public final void onTabUnselected(ActionBar.Tab tab, android.app.FragmentTransaction fragmentTransaction) {
			}

			@Override
			public final void onTabReselected(ActionBar.Tab tab, android.app.FragmentTransaction fragmentTransaction) {
			}
		};
		// The count of four must match DebugPagerAdapter.getCount, and each getPageTitle call
		// builds a new fragment through getItem.
		for (int i = 0; i < 4; i++) {
			actionbar.addTab(actionbar.newTab().setText(pagerAdapter.getPageTitle(i)).setTabListener(tabListener));
		}
	}

	/**
	 * Shows the ad result in the debug activity
	 * @param adBufferItem
	 */
	public final void showAd(AdBufferItem adBufferItem) {
		String adString;
		// A null item still produces text, so the ads page shows No ad rather than nothing.
		if (adBufferItem == null) {
			adString = "No ad";
		} else {
			adString = adBufferItem.toDisplayString(DebugMain.this);
		}
		DebugLog.d(TAG, "adString = " + adString);

		if(pagerAdapter != null){
			DebugLog.d(TAG, "collectionPagerAdapter is not null");
			// The adapter's static field holds the last fragment its getItem built, which may not
			// be the page on screen, and a fragment of any other type is skipped.
			Fragment fragment = DebugPagerAdapter.getCurrentFragment();
			if (fragment instanceof AdsCalldoradoFragment) {
				DebugLog.d(TAG, "Is instance of AdsCalldoradoFragment");
				AdsCalldoradoFragment adsCalldoradoFragment = ((AdsCalldoradoFragment) fragment);
				adsCalldoradoFragment.updateAdResult(adString);
			}
		}
	}
}
