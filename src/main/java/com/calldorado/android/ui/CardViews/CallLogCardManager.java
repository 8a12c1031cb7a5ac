/*
 * Decides whether to show a call-log card for one phone number, judged from the last seven days of
 * calls to and from that number, and keeps the chosen entry for getCard. shouldShowCard first
 * enforces a 300-minute cooldown after the last card stored in ClientConfig. It then queries the
 * system call log newest-first and splits the rows into incomingCalls and outgoingCalls, with
 * missed and rejected calls counted as outgoing. A shown-count and timeout flag in ClientConfig
 * skip the next calls after two impressions. Otherwise evaluateCallHistory looks for a number that
 * repeats five times in both lists; getCard returns null until it has picked one.
 */
package com.calldorado.android.ui.CardViews;

import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.ClientConfig;
import com.calldorado.android.DebugLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class CallLogCardManager
{
	private static final String TAG = CallLogCardManager.class.getSimpleName();
	private ClientConfig config;
	/**
	 * The incoming entry picked by evaluateCallHistory; it stays null until a call there returns
	 * true.
	 */
	private CardCallLogHolder pendingCard;
	/**
	 * Both lists are refilled by each shouldShowCard call; evaluateCallHistory reads them
	 * afterwards.
	 */
	private ArrayList<CardCallLogHolder> outgoingCalls = new ArrayList<>();
	private ArrayList<CardCallLogHolder> incomingCalls = new ArrayList<>();
	/**
	 * Working copy of the stored impression count, loaded in shouldShowCard and written back by
	 * both methods.
	 */
	private int shownCount;

	private String phoneNumber = "";
	private Context context;

	private boolean searchMode;

	public CallLogCardManager(Context mContext, String phoneNumber, boolean search)
	{
		this.context = mContext;
		this.phoneNumber = phoneNumber;
		this.searchMode = search;
		config = CalldoradoApplication.getInstance(context).getClientConfig();
	}

	public CardCallLogHolder getCard()
	{
		return pendingCard;
	}

	public boolean shouldShowCard()
	{
		// A stored timestamp of 0 or less skips the cooldown. Example: a card shown 200 minutes
		// ago gives min = 200, which is at most 300, so the method returns false without reading
		// the call log.
		long timeStamp = config.getCallLogCardTimestamp();
		if (timeStamp > 0)
		{
			long currentTime = Calendar.getInstance().getTimeInMillis();
			long min = (currentTime - timeStamp) / 60000;
			if (min <= 300)
			{
				return false;
			}
		}

		// Clearing first keeps rows from an earlier call on the same manager from being counted
		// twice.
		if (outgoingCalls != null)
		{
			outgoingCalls.clear();
		}

		if (incomingCalls != null)
		{
			incomingCalls.clear();
		}

		// Run query

		String[] projection = new String[]{
				CallLog.Calls._ID,
				CallLog.Calls.CACHED_NAME,
				CallLog.Calls.DATE,
				CallLog.Calls.TYPE,
		};

		String selection;
		String[] selectionArgs;

		// fromDate is now and toDate is seven days earlier, so toDate is the lower bound and goes
		// first into BETWEEN.
		Calendar cal = Calendar.getInstance();
		String fromDate = String.valueOf(cal.getTimeInMillis());
		cal.add(Calendar.DAY_OF_YEAR, -7);
		String toDate = String.valueOf(cal.getTimeInMillis());
		DebugLog.log(TAG, "fromDate = " + fromDate + "toDate = " + toDate);

		// NUMBER must equal phoneNumber exactly, so the same line stored in another format does
		// not match.
		selection = CallLog.Calls.DATE + " BETWEEN ? AND ? AND " + CallLog.Calls.NUMBER + " = ?";
		selectionArgs = new String[]{toDate, fromDate, phoneNumber};
		Cursor queryCursor =
				context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
						projection,
						selection,
						selectionArgs,
						CallLog.Calls.DATE + " DESC");

		// With a null cursor both lists stay empty and evaluateCallHistory later returns false.
		if (queryCursor != null)
		{
			DebugLog.log(TAG, "Cursor not null");
			final int dateIndex = queryCursor.getColumnIndex(CallLog.Calls.DATE);
			final int nameIndex =
					queryCursor.getColumnIndex(CallLog.Calls.CACHED_NAME);
			final int typeIndex =
					queryCursor.getColumnIndex(CallLog.Calls.TYPE);
			if (queryCursor.moveToFirst())
			{
				do
				{
					// Types outside the four cases keep 0; such rows are built but added to
					// neither list.
					int callType = 0;

					switch (queryCursor.getInt(typeIndex))
					{
						case CallLog.Calls.INCOMING_TYPE:
							callType = 1;
							break;
						case CallLog.Calls.OUTGOING_TYPE:
							callType = 2;
							break;
						case CallLog.Calls.MISSED_TYPE:
							callType = 3;
							break;
						case CallLog.Calls.REJECTED_TYPE:
							callType = 3;
							break;
					}

					String callerName = queryCursor.getString(nameIndex);

					// CACHED_NAME is null when the log holds no cached name; an empty string is
					// stored instead.
					if (callerName == null)
					{
						callerName = "";
					}
					CardCallLogHolder cardCallLogHolder = new CardCallLogHolder();
					cardCallLogHolder.setName(callerName);
					// Every holder gets the queried phoneNumber rather than a per-row number, so
					// all entries share one key in evaluateCallHistory.
					cardCallLogHolder.setNumber(phoneNumber);
					cardCallLogHolder.setDate(queryCursor.getLong(dateIndex));
					DebugLog.debug(TAG, "cardCallLogHolder=" + cardCallLogHolder.toString());
					if (callType == 2 || callType == 3)
					{
						outgoingCalls.add(cardCallLogHolder);
					} else if (callType == 1)
					{
						incomingCalls.add(cardCallLogHolder);
					}
				} while (queryCursor.moveToNext());
			}
			queryCursor.close();

		}

		DebugLog.log(TAG, "outgoingCalls size = " + outgoingCalls.size());
		DebugLog.log(TAG, "incomingCalls size = " + incomingCalls.size());
		//Check if the card has reached maximum of impressions

		shownCount = config.getCallLogCardShownCount();
		DebugLog.log(TAG, "shownCount = " + shownCount);
		// Two or more impressions switch on the timeout.
		if (shownCount >= 2)
		{
			config.setCallLogCardTimeout(true);
		}

		// While timed out, each call lowers the count and returns false. Example: count 2 sets the
		// flag and is stored as 1; the next call lowers it to 0, clears the flag and stores 0; the
		// call after that evaluates the history again.
		if (config.isCallLogCardTimeout())
		{
			DebugLog.log(TAG, "Timeout ");
			shownCount--;
			DebugLog.log(TAG, "shownCount in timeout = " + shownCount);
			if (shownCount == 0)
			{
				config.setCallLogCardTimeout(false);
			}
			config.setCallLogCardShownCount(shownCount);
			return false;
		} else
		{
			return evaluateCallHistory();
		}
	}

	/**
	 * Counts outgoing rows per number, puts a number on watchList at its fifth outgoing row, then
	 * picks the fifth incoming row of a watched number as pendingCard. Example: six outgoing rows
	 * older than an hour and five incoming rows for one number give true, with the fifth most
	 * recent incoming row chosen.
	 */
	private boolean evaluateCallHistory()
	{
		boolean isFound = false;
		HashMap<String, Integer> occurMapOut = new HashMap<>();
		HashMap<String, Integer> occurMapIn = new HashMap<>();
		List<String> bannedList = new ArrayList<>();
		List<String> watchList = new ArrayList<>();

		// Too few rows in either list also resets the stored impression count to 0.
		if (incomingCalls.size() < 5 || outgoingCalls.size() < 5)
		{
			config.setCallLogCardShownCount(0);
			return false;
		}

		for (CardCallLogHolder c : outgoingCalls)
		{
			if (c.getDate() > 0)
			{
				long currentTime = Calendar.getInstance().getTimeInMillis();
				long targetTime = c.getDate();
				int currentInt = (int) currentTime;
				int targetInt = (int) targetTime;
				int diff = currentInt - targetInt;
				long min = diff / 60000;
				// A call no more than 60 minutes old bans the number: it leaves watchList and
				// occurMapOut and later rows for it are not counted. The list runs newest-first,
				// so a recent call bans the number before older rows are counted.
				if (min <= 60)
				{
					// This number has been called in the last 60 minutes by the user
					DebugLog.log(TAG, " Banned = " + c.getNumber());
					if(!bannedList.contains(c.getNumber()))
					{
						if(watchList.contains(c.getNumber()))
						{
							watchList.remove(c.getNumber());
						}
						if(occurMapOut.containsKey(c.getNumber()))
						{
							occurMapOut.remove(c.getNumber());
						}
						bannedList.add(c.getNumber());
					}
				} else
				{
					// Outbound call is more than 60 minutes old
					if (c.getNumber() != null && !c.getNumber().isEmpty())
					{
						if(!bannedList.contains(c.getNumber()))
						{
							if (occurMapOut.containsKey(c.getNumber()))
							{
								int count = occurMapOut.get(c.getNumber()) + 1;
								occurMapOut.put(c.getNumber(), count);
								// Testing for exactly 5 adds a number to watchList once, even when
								// it appears more often.
								if (count == 5)
								{
									//FOUND! Put in watchlist
									watchList.add(c.getNumber());
								}
							} else
							{
								occurMapOut.put(c.getNumber(), 1);
							}
						}
					}
				}
			} else
			{
				// Outbound call without a date
				if (c.getNumber() != null && !c.getNumber().isEmpty())
				{
					if(!bannedList.contains(c.getNumber()))
					{
						if (occurMapOut.containsKey(c.getNumber()))
						{
							int count = occurMapOut.get(c.getNumber()) + 1;
							occurMapOut.put(c.getNumber(), count);
							if (count == 5)
							{
								//FOUND! Put in watchlist
								watchList.add(c.getNumber());
							}
						} else
						{
							occurMapOut.put(c.getNumber(), 1);
						}
					}
				}
			}
		}


		// The incoming scan runs only when some number reached five outgoing rows.
		if (watchList.size() > 0)
			for (CardCallLogHolder c : incomingCalls)
			{
				if (c.getNumber() != null && !c.getNumber().isEmpty())
				{
					if (watchList.contains(c.getNumber()))
					{
						if(occurMapIn.containsKey(c.getNumber()))
						{
							int count = occurMapIn.get(c.getNumber()) + 1;
							occurMapIn.put(c.getNumber(), count);
							// isFound keeps later matches from replacing the first pick.
							if(!isFound)
							{
								if(count == 5)
								{
									// num is found 5x times return true
									isFound = true;
									pendingCard = c;
									// Storing now starts the 300-minute cooldown checked at the
									// top of shouldShowCard, and the count feeds the
									// two-impression timeout.
									config.setCallLogCardTimestamp(Calendar.getInstance().getTimeInMillis());
									shownCount++;
									config.setCallLogCardShownCount(shownCount);
								}
							}
						}else
						{
							occurMapIn.put(c.getNumber(), 1);
						}
					}
				}
			}

		return isFound;
	}
}
