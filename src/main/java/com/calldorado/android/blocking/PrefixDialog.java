/*
 * Builds a title-less dialog in code with a title, a tappable country line, a phone-number field
 * and Cancel/OK buttons. On OK it stores one block row through BlockDbHandler, holding the
 * country's dial code, the typed digits and the block type. The type passed to the constructor
 * also picks the title: 3 gets the prefix label and any other value gets the user-block label. The
 * country field is shared by onCreate, the picker callback and showCountry, so OK stores whichever
 * country was picked last.
 */
package com.calldorado.android.blocking;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.callerid.LabelStrings;

import com.calldorado.android.XMLAttributes;
import com.calldorado.util.CalldoradoUtils;
import com.calldorado.util.Country;

/**
 * Blocks every number that starts with the digits entered, in the chosen country (type 3). The
 * country starts as the device's; tapping it opens BlockSelectCountryDialog.
 */
public class PrefixDialog extends Dialog
{
	/**
	 * Stored in every BlockObject this dialog saves; the public constructor gives 3, and a
	 * subclass in this package passes its own value, such as 4.
	 */
	private final int blockType;
	/**
	 * Starts as the device's country and may be null; both showCountry and the OK handler check
	 * for that.
	 */
	private Country country;
	private TextView countryView;

	public PrefixDialog(Context context)
	{
		this(context, 3);
	}

	/**
	 * Package-private, so only classes in this package can choose a block type other than 3.
	 */
	PrefixDialog(Context context, int blockType)
	{
		super(context);
		this.blockType = blockType;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		final Context context = getContext();
		XMLAttributes attributes = XMLAttributes.getInstance(context);
		// 16dp converted to pixels, used for the layout's padding and for the space above and
		// below the country line.
		int padding = CalldoradoUtils.dpToPx(16, context);

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(padding, padding, padding, padding);
		layout.setBackgroundColor(attributes.getBackgroundColor());

		TextView title = new TextView(context);
		// Only type 3 gets the prefix label; 4 or any other value falls to the user-block label.
		title.setText(blockType == 3 ? LabelStrings.getInstance(context).prefixBlockLabel : LabelStrings.getInstance(context).userBlockLabel);
		title.setTextSize(attributes.getPrimaryTextSize());
		title.setTextColor(attributes.getTextColor());
		title.setTypeface(null, Typeface.BOLD);
		layout.addView(title);

		country = CalldoradoUtils.getCountryInfo(context);
		countryView = new TextView(context);
		countryView.setTextColor(attributes.getTextColor());
		countryView.setPadding(0, padding, 0, padding);
		// Must run after countryView is created, since showCountry writes into it.
		showCountry();
		countryView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				new BlockSelectCountryDialog(context, new BlockSelectCountryDialog.CountrySelectedCallback()
				{
					@Override
					public void onCountrySelected(Country selected)
					{
						// Replaces the shared field and refreshes the label; OK reads the field
						// when it is tapped, not when the dialog was built.
						country = selected;
						showCountry();
					}
				}).show();
			}
		});
		layout.addView(countryView);

		final EditText numberInput = new EditText(context);
		numberInput.setInputType(InputType.TYPE_CLASS_PHONE);
		numberInput.setTextColor(attributes.getTextColor());
		layout.addView(numberInput);

		LinearLayout buttons = new LinearLayout(context);
		Button cancel = new Button(context);
		cancel.setText(android.R.string.cancel);
		cancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
			}
		});
		buttons.addView(cancel);
		Button ok = new Button(context);
		ok.setText(android.R.string.ok);
		ok.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Nothing is stored without a country or digits; the dialog closes either way.
				if (country != null && numberInput.length() > 0)
				{
					// The digits are stored exactly as typed, with no trimming. For example, a
					// country with dial code 45, digits "70" and type 3 become one prefix row.
					new BlockDbHandler(context).insertBlock(new BlockObject(country.dialCode, numberInput.getText().toString(), blockType, null));
				}
				dismiss();
			}
		});
		buttons.addView(ok);
		layout.addView(buttons);

		setContentView(layout);
	}

	private void showCountry()
	{
		// With a country set, the line reads "name (+dialCode)", for example "… (+44)" for dial
		// code 44; with none it shows the select-country prompt.
		countryView.setText(country == null ? LabelStrings.getInstance(getContext()).selectCountryTitle : country.name + " (+" + country.dialCode + ")");
	}
}
