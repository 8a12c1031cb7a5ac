/*
 * Builds the block-from-call-log screen in code: a header whose back button closes the activity,
 * above a list filled from one read of the call log. The read happens once in onCreate, so calls
 * made while the screen is open do not appear until it is recreated.
 */
package com.calldorado.android.blocking;

import android.Manifest;
import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CallLog;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import app.callerid.LabelStrings;

import com.calldorado.android.XMLAttributes;
import com.calldorado.android.ui.HeaderView;
import com.calldorado.util.CalldoradoUtils;
import com.calldorado.util.PermissionUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Lists the numbers in the call log, newest first and each once, with a checkbox
 * (blocking.CallLogAdapter); ticking one blocks the number.
 */
public class BlockFromCallLogActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		LinearLayout wrapper = new LinearLayout(this);
		wrapper.setOrientation(LinearLayout.VERTICAL);
		wrapper.setBackgroundColor(XMLAttributes.getInstance(this).getBackgroundColor());

		HeaderView header = new HeaderView(this, null, true, false, false, false, new ImageView(this), false, true, "a",
				LabelStrings.getInstance(this).lastNumberBlockLabel, new HeaderView.IconBackListener()
		{
			@Override
			public void onBackClicked()
			{
				finish();
			}

			@Override
			public void onSecondaryClicked()
			{
			}
		});
		// The header is 56 dp high, converted to pixels for this display.
		header.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, CalldoradoUtils.dpToPx(56, this)));
		wrapper.addView(header);

		ListView listView = new ListView(this);
		listView.setAdapter(new CallLogAdapter(this, loadCallLog()));
		wrapper.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		setContentView(wrapper);
	}

	private List<CallLogObject> loadCallLog()
	{
		List<CallLogObject> calls = new ArrayList<>();
		// Without the call-log permission the list is simply empty; no permission is requested
		// here.
		if (!PermissionUtil.hasPermission(this, Manifest.permission.READ_CALL_LOG))
		{
			return calls;
		}
		Set<String> seen = new HashSet<>();
		// Reads only the cached name and number, newest first, so the dedupe below keeps each
		// number's latest name.
		Cursor cursor = getContentResolver().query(CallLog.Calls.CONTENT_URI,
				new String[]{CallLog.Calls.CACHED_NAME, CallLog.Calls.NUMBER}, null, null, CallLog.Calls.DATE + " DESC");
		if (cursor != null)
		{
			while (cursor.moveToNext())
			{
				String number = cursor.getString(1);
				// seen.add returns false for a repeat, so each number appears once, and empty or
				// null numbers are skipped. For example, rows 555 (newest), 555 (older) and a
				// blank row give one entry.
				if (!TextUtils.isEmpty(number) && seen.add(number))
				{
					calls.add(new CallLogObject(cursor.getString(0), number));
				}
			}
			cursor.close();
		}
		return calls;
	}
}
