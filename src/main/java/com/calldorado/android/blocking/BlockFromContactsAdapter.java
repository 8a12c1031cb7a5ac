/*
 * Backs a list of phone contacts in which each row shows a name, a number and a checkbox, and
 * ticking or clearing the box adds or removes a block record through BlockDbHandler. Two lists are
 * shared: contacts is the full source, and displayedContacts is the filtered view that getCount
 * and getView read. Rows are built in code once, kept in a ViewHolder tag and rebound on reuse.
 * The Filter rebuilds displayedContacts from contacts by name prefix or by number prefix with
 * leading '+' and '0' removed.
 */
package com.calldorado.android.blocking;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.support.v4.widget.CompoundButtonCompat;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calldorado.analytics.StatsReceiver;
import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.DebugLog;
import com.calldorado.android.XMLAttributes;
import com.calldorado.util.CalldoradoUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class BlockFromContactsAdapter extends BaseAdapter implements Filterable
{

	private BlockDbHandler				dbHandler;
	private Context						context;
	/**
	 * Full unfiltered list; performFiltering always scans this one, so earlier filters never
	 * narrow later ones.
	 */
	private List<BlockContactObject>	contacts			= null;
	/**
	 * Starts as the same list as contacts and is replaced by each filter result; it is null after
	 * a filter run with a null constraint.
	 */
	private List<BlockContactObject>	displayedContacts	= null;
	
	public BlockFromContactsAdapter(Context context, List<BlockContactObject> contacts)
	{
		super();
		this.context = context;
		this.contacts = contacts;
		this.displayedContacts = contacts;
		// One handler per adapter, shared by every checkbox click.
		dbHandler = new BlockDbHandler(context);
	}
	
	
	
	@Override
	public int getCount()
	{
		// A null view list counts as empty, so a filter that published no values shows zero rows
		// instead of failing.
		return displayedContacts != null ? displayedContacts.size() : 0;
	}
	
	public BlockContactObject getContactAt(int position)
	{
		// Indexes the filtered view, so positions are only valid for the list that was last
		// published.
		return displayedContacts.get(position);
	}
	
	@Override
	public Object getItem(int position)
	{
		return getContactAt(position);
	}
	
	@Override
	public long getItemId(int position)
	{
		// Ids are positions, so a given contact's id changes whenever the filter changes.
		return position;
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		final BlockContactObject contact = getContactAt(position);
		ViewHolder holder;
		// A row is built only when no recycled view is given; the content column is added before
		// the checkbox so the box sits at the right end.
		if (convertView == null)
		{
			holder = new ViewHolder();
			convertView = createRowLayout();
			LinearLayout linearLayout = (LinearLayout) convertView;
			
			linearLayout.addView(createContentLayout(contact, holder));
			linearLayout.addView(createCheckBox(holder));
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();
		
		final ViewHolder clickHolder = holder;
		// The listener is set again on every bind because a recycled row may have shown another
		// contact; it captures the contact for this position. isChecked already reflects the
		// toggle when onClick runs.
		holder.checkBox.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				final boolean state = clickHolder.checkBox.isChecked();
				updateBlockState(contact, state);
			}
		});
		// setChecked inside bindHolder does not fire the OnClickListener, so binding a row never
		// writes to the database.
		bindHolder(holder, contact);
		return convertView;
	}
	
	
	/**
	 * There are many states to consider when updating the block DB: If the
	 * number has been saved/unsaved with a deleted/missing country code number
	 * etc which is why we need to check what information exists regarding the
	 * blocked number
	 */
	private void updateBlockState(BlockContactObject blockContactObject, boolean contactIsBlocked)
	{
		// Index 0 holds the number and index 1 the prefix, and the constructor takes them in the
		// order prefix, number. A null array or part means nothing is written.
		String[] numberParts = getNumberParts(blockContactObject);
		BlockObject blockObject = null;
		if (numberParts != null && numberParts[0] != null && numberParts[1] != null)
		{
			blockObject = new BlockObject(numberParts[1], numberParts[0], 1, blockContactObject.getName());
		} else
		{
			DebugLog.e("BlockFromContactsAdapt", "Blockobject is null");
		}
		
		if (blockObject != null)
		{
			// The DB is written only when the box differs from the contact's stored flag, and the
			// flag is updated after the write, so a repeated click with the same state does not
			// insert or delete twice.
			if (contactIsBlocked && !blockContactObject.isBlocked())
			{
				StatsReceiver.logEventIfEnabled(context, "call_blocking_contacts_save", null);
				DebugLog.d("BlockFromContactsAdapt", "Saving   fullNumber = " + numberParts[1] + numberParts[0]);
				dbHandler.insertBlock(blockObject);
				blockContactObject.setBlocked(true);
			} else if (!contactIsBlocked && blockContactObject.isBlocked())
			{
				StatsReceiver.logEventIfEnabled(context, "call_blocking_contacts_delete", null);
				DebugLog.d("BlockFromContactsAdapt", "Deleting   fullNumber = " + numberParts[1] + numberParts[0]);
				dbHandler.deleteBlock(blockObject);
				blockContactObject.setBlocked(false);
			}
		} else
		{
			DebugLog.e("BlockFromContactsAdapt", "No prefix or phone number  -Did not update DB");
		}
	}
	
	private void bindHolder(final ViewHolder holder, final BlockContactObject blockContactObject)
	{
		// Resets the box for recycled rows so it mirrors the contact's current flag.
		if (blockContactObject.isBlocked())
		{
			holder.checkBox.setChecked(true);
		} else
		{
			holder.checkBox.setChecked(false);
		}
		// The name styling from createContentLayout is applied again here because a recycled row
		// may have had its name hidden by an earlier contact.
		if (holder.nameView != null && blockContactObject.getName() != null && !blockContactObject.getName().isEmpty())
		{
			holder.nameView.setText(blockContactObject.getName());
			holder.nameView.setVisibility(View.VISIBLE);
			holder.nameView.setTextSize(18);
			holder.nameView.setTextColor(XMLAttributes.getInstance(context).getTextColor());
			holder.nameView.setTypeface(holder.nameView.getTypeface(), Typeface.BOLD);
		} else if (holder.nameView != null)
		{
			holder.nameView.setVisibility(View.GONE);
		}
		// The number text is set only when the number is non-empty.
		if (holder.numberView != null && blockContactObject.getNumber().length() > 0)
		{
			holder.numberView.setText(blockContactObject.getNumber());
		}
	}
	
	private LinearLayout createContentLayout(final BlockContactObject blockContactObject, ViewHolder holder)
	{
		
		// A zero width with weight 1 lets this column take all horizontal space left over by the
		// checkbox.
		final LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
		linearParams.weight = 1;
		LinearLayout linearLayout1 = new LinearLayout(context);
		linearLayout1.setOrientation(LinearLayout.VERTICAL);
		linearParams.setMargins(0, CalldoradoUtils.dpToPx(10, context), 0, CalldoradoUtils.dpToPx(10, context));
		linearLayout1.setLayoutParams(linearParams);
		
		final TextView nameView = new TextView(context);
		if (blockContactObject != null && blockContactObject.getName() != null && !blockContactObject.getName().isEmpty())
		{
			DebugLog.d("BlockFromContactsAdapt", "tt  blockContactObject.getName() = " + blockContactObject.getName());
			nameView.setText(blockContactObject.getName());
			nameView.setTextSize(18);
			nameView.setTextColor(XMLAttributes.getInstance(context).getTextColor());
			nameView.setTypeface(nameView.getTypeface(), Typeface.BOLD);
		} else
		{
			nameView.setVisibility(View.GONE);
		}
		
		TextView numberView = new TextView(context);
		if (blockContactObject != null)
		{
			numberView.setText(blockContactObject.getNumber());
		}
		
		numberView.setTextColor(XMLAttributes.getInstance(context).getTextColor());
		
		linearLayout1.addView(nameView);
		linearLayout1.addView(numberView);
		
		holder.nameView = nameView;
		holder.numberView = numberView;
		
		return linearLayout1;
	}
	
	private View createCheckBox(ViewHolder holder)
	{
		AppCompatCheckBox cb = new AppCompatCheckBox(context);
		// The unchecked state (negative attribute) and the checked state get the same colour, so
		// the tint stays the same whichever way the box is set.
		CompoundButtonCompat.setButtonTintList(cb, new ColorStateList(
				new int[][]{{-android.R.attr.state_checked}, {android.R.attr.state_checked}},
				new int[]{CalldoradoApplication.getInstance(context).getColorScheme().getCheckBoxColor(), CalldoradoApplication.getInstance(context).getColorScheme().getCheckBoxColor()}));
		
		holder.checkBox = cb;
		
		final LinearLayout.LayoutParams checkboxParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f);
		int px = 0;
		int margin = XMLAttributes.getInstance(context).getCheckBoxLeftMargin();
		if (context != null)
		{
			// Converts the dp margin to pixels, rounding up; for example, a margin of 10 at
			// density 1.5 gives 15 px. With a null context the margin stays 0.
			px = (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, margin, context.getResources().getDisplayMetrics()));
			
		}
		checkboxParams.leftMargin = px;
		checkboxParams.gravity = Gravity.CENTER_VERTICAL;
		cb.setLayoutParams(checkboxParams);
		holder.checkBox = cb;
		return cb;
	}
	
	//Returns a String [] containing the phone number at index 0
	// and the country prefix at index 1
	private String[] getNumberParts(BlockContactObject bloc)
	{
		String[] numberParts = new String[2];
		// A non-empty stored prefix is used as is; a null or empty prefix makes the number get
		// split into prefix and number.
		if (bloc.getPrefix() != null && !bloc.getPrefix().isEmpty())
		{
			numberParts[0] = bloc.getNumber();
			numberParts[1] = bloc.getPrefix();
		} else
		{
			numberParts = CalldoradoUtils.splitPhoneNumber(context, bloc.getNumber());
			
			// A missing result or an empty number part returns null, which makes updateBlockState
			// log and skip the database.
			if (numberParts == null || numberParts[0] == null || numberParts[0].isEmpty())
			{
				numberParts = null;
			} else
			{
				// Fall back to the default country prefix when none was found
				if (numberParts[1] == null || numberParts[1].isEmpty())
				{
					numberParts[1] = BlockFromContactsActivity.getCountryPrefix(context);
				}
			}
		}
		return numberParts;
	}
	
	private LinearLayout createRowLayout()
	{
		LinearLayout linearlayout = new LinearLayout(context);
		// Background and horizontal padding come from XMLAttributes; the padding is converted from
		// dp, and the vertical padding is zero.
		linearlayout.setBackgroundColor(XMLAttributes.getInstance(context).getBackgroundColor());
		linearlayout.setOrientation(LinearLayout.HORIZONTAL);
		
		linearlayout.setPadding(CalldoradoUtils.dpToPx(XMLAttributes.getInstance(context).getHorizontalPadding(), context), 0, CalldoradoUtils.dpToPx(XMLAttributes.getInstance(context).getHorizontalPadding(), context), 0);
		return linearlayout;
	}
	
	
	@Override
	public Filter getFilter()
	{
		// A new Filter object is created on each call.
		return new Filter()
		{
			
			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results)
			{
				// The cast relies on performFiltering storing an ArrayList; values stays null when
				// the constraint was null.
				displayedContacts = (ArrayList<BlockContactObject>) results.values;
				notifyDataSetChanged();
			}
			
			@Override
			protected FilterResults performFiltering(CharSequence constraint)
			{
				DebugLog.d("BlockFromContactsAdapt", "performFiltering()    constraint = " + constraint);
				boolean shouldStrip = false;
				// Strip leading '+' and '0' characters from the constraint
				do
				{
					shouldStrip = false;
					if (constraint == null || constraint.length() == 0)
					{
						break;
					}
					if (constraint.charAt(0) == '+' || constraint.charAt(0) == '0')
					{
						if (constraint.length() > 1)
						{
							constraint = constraint.subSequence(1, constraint.length());
							shouldStrip = true;
						} else
						{
							constraint = "";
						}
					}
				} while (shouldStrip == true);
				FilterResults contactResult = new FilterResults();
				final int count = contacts.size();
				// Sized to the full list, which is the most the result can hold.
				final ArrayList<BlockContactObject> filteredContacts = new ArrayList<BlockContactObject>(count);
				
				
				if (constraint != null)
				{
					Iterator<BlockContactObject> it = contacts.iterator();
					
					while (it.hasNext())
					{
						BlockContactObject blockContactObject = it.next();
						// Names match by prefix ignoring case; numbers are compared with leading
						// + and 0 removed from both the stored number and the constraint.
						if ((blockContactObject.getName() != null && blockContactObject.getName().toLowerCase(Locale.ENGLISH).startsWith(constraint.toString().toLowerCase(Locale.ENGLISH))) || blockContactObject.getNumber().replaceFirst("^[+0]+", "").startsWith(constraint.toString().toLowerCase(Locale.ENGLISH)))
						{
							filteredContacts.add(blockContactObject);
						}
					}
					
					// The result is published only for a non-null constraint; otherwise values and
					// count keep the defaults of a new FilterResults.
					contactResult.values = filteredContacts;
					contactResult.count = filteredContacts.size();
				}
				return contactResult;
			}
		};
	}
	
	/**
	 * Keeps one row's views so that rebinding a recycled row needs no view lookups; the private
	 * checkBox is still reachable from the outer adapter because the class is nested.
	 */
	public static class ViewHolder
	{
		public TextView	nameView;
		public TextView	numberView;
		private AppCompatCheckBox checkBox;
		
	}
	
}
