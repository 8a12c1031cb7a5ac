/*
 * Builds the block-from-contacts screen in code: a header whose back button closes it, a search
 * field and a list. onCreate reads every contact phone number once and marks each as blocked by
 * looking it up in the block database. The search field then narrows that list through the
 * adapter's filter on each edit.
 */
package com.calldorado.android.blocking;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import app.callerid.LabelStrings;

import com.calldorado.android.XMLAttributes;
import com.calldorado.android.ui.HeaderView;
import com.calldorado.util.CalldoradoUtils;
import com.calldorado.util.Country;
import com.calldorado.util.PermissionUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the phone's contact numbers, each with a checkbox (BlockFromContactsAdapter); ticking one
 * blocks the number as a contact entry. The search field filters by name or number.
 */
public class BlockFromContactsActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		LinearLayout wrapper = new LinearLayout(this);
		wrapper.setOrientation(LinearLayout.VERTICAL);
		wrapper.setBackgroundColor(XMLAttributes.getInstance(this).getBackgroundColor());

		HeaderView header = new HeaderView(this, null, true, false, false, false, new ImageView(this), false, true, "a",
				LabelStrings.getInstance(this).contactBlockLabel, new HeaderView.IconBackListener()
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
		// 56 dp header height, converted to pixels for this display.
		header.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, CalldoradoUtils.dpToPx(56, this)));
		wrapper.addView(header);

		// Created before the search field so its watcher can capture the adapter and filter it.
		final BlockFromContactsAdapter adapter = new BlockFromContactsAdapter(this, loadContacts());

		EditText search = new EditText(this);
		search.setHint(LabelStrings.getInstance(this).searchHint);
		search.setTextColor(XMLAttributes.getInstance(this).getTextColor());
		search.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// Runs after every edit, including clearing the field, which hands the filter an
				// empty string.
				adapter.getFilter().filter(s);
			}
		});
		wrapper.addView(search);

		ListView listView = new ListView(this);
		listView.setAdapter(adapter);
		wrapper.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		setContentView(wrapper);
	}

	/**
	 * Every contact number, by name. A number counts as blocked when its split form is stored.
	 * Contacts keep their numbers whole, so the prefix is left null.
	 */
	private List<BlockContactObject> loadContacts()
	{
		List<BlockContactObject> contacts = new ArrayList<>();
		// Without the contacts permission an empty list is shown; no permission is requested here.
		if (!PermissionUtil.hasPermission(this, Manifest.permission.READ_CONTACTS))
		{
			return contacts;
		}
		// One handler serves every lookup in the loop below.
		BlockDbHandler dbHandler = new BlockDbHandler(this);
		Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
				null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
		if (cursor != null)
		{
			while (cursor.moveToNext())
			{
				String number = cursor.getString(1);
				// Rows without a number are skipped rather than listed.
				if (TextUtils.isEmpty(number))
				{
					continue;
				}
				// parts is {national number, country code} as read in the device's country, or
				// null when the number cannot be split.
				String[] parts = CalldoradoUtils.splitPhoneNumber(this, number);
				// Looked up with the country code as prefix and type 1, the contact type. For
				// example, parts {"12345678", "45"} checks prefix "45" with number "12345678". A
				// number that cannot be split is shown as not blocked.
				boolean blocked = parts != null && dbHandler.isAlreadyInDb(new BlockObject(parts[1], parts[0], 1, null));
				// The number is shown as stored in the contact, not in its split form.
				contacts.add(new BlockContactObject(cursor.getString(0), number, null, blocked));
			}
			cursor.close();
		}
		return contacts;
	}

	/**
	 * The dial code of the device's country, for numbers written without one. Null when the
	 * country is unknown.
	 */
	public static String getCountryPrefix(Context context)
	{
		Country country = CalldoradoUtils.getCountryInfo(context);
		return country != null ? country.dialCode : null;
	}
}
