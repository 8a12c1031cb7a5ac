/*
 * A card view that shows one news item from an RSS feed and opens its link in a browser when
 * tapped. initNews builds the views and then picks a path from the stored news timestamp. With no
 * timestamp it fetches the feed; after 180 minutes it clears tbl_news and fetches again; otherwise
 * it shows the next cached row from NewsDbHelper and moves a stored index forward. NewsFetchTask
 * parses the feed with RssFeedParser off the main thread, shows the first item, and saves the
 * items, timestamp and index only when isAppOnTop returns false. Both paths cast the context to
 * CallerIdActivity to hand the card over.
 */
package com.calldorado.android.ui.CardViews;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calldorado.analytics.StatsReceiver;
import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.ClientConfig;
import com.calldorado.android.DebugLog;
import com.calldorado.android.R;
import com.calldorado.android.search_dialog.BadgeOverlay;
import com.calldorado.android.ui.CallerIdActivity;

import java.util.Calendar;
import java.util.List;

public class CardNews extends LinearLayout
{
	private View rootView;
	private TextView dateView;
	private TextView headerView;
	private TextView bodyView;
	private TextView sourceView;
	private FrameLayout imageContainer;

	/**
	 * Set in initNews before NewsFetchTask starts, because onPostExecute uses it.
	 */
	ClientConfig config;
	/**
	 * Shared by initNews and NewsFetchTask; the task replaces it from its background thread.
	 */
	private List<CardData> newsItems;
	private Context context;
	private String newsDescription;
	private String newsTitle;
	private String sourceName;
	private String feedUrl;
	private boolean searchMode;

	/**
	 * Link of the item on screen; while it is null a tap only logs the click event.
	 */
	private String newsLink;

	public void initNews()
	{
		DebugLog.log(TAG, "Init news");
		// Inflated with no parent, then added to this layout once listeners and image are in
		// place.
		rootView = inflate(context, R.layout.news_layout, null);
		headerView = rootView.findViewById(R.id.header_view);
		bodyView = rootView.findViewById(R.id.body);
		dateView = rootView.findViewById(R.id.dateTv);
		sourceView = rootView.findViewById(R.id.source);
		sourceView.setText(sourceName);
		bodyView.setMaxLines(3);
		bodyView.setEllipsize(TextUtils.TruncateAt.END);
		imageContainer = rootView.findViewById(R.id.image_container);
		addNewsImage();
		setClickListener();
		addView(rootView);
		config = CalldoradoApplication.getInstance(context).getClientConfig();
		DebugLog.log(TAG, "getTimeStamp = " + config.getNewsTimestamp());
		// A timestamp of 0 means no feed was saved yet, so it fetches without clearing the table.
		if (config.getNewsTimestamp() == 0)
		{
			DebugLog.log(TAG, "what what in the butt");
			new NewsFetchTask().execute();
		} else if (!isWithinRange(config.getNewsTimestamp(), Calendar.getInstance().getTimeInMillis()))
		{
			DebugLog.log(TAG, "Refresh news");
			NewsDbHelper dbHelper = NewsDbHelper.getInstance(context);
			// The timestamp is set before the fetch; if the fetch yields nothing, calls within the
			// next 180 minutes find an empty table and show no item.
			config.setNewsTimestamp(Calendar.getInstance().getTimeInMillis());
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.execSQL("delete from " + "tbl_news");
			db.close();
			new NewsFetchTask().execute();
		} else
		{
			NewsDbHelper dbHelper = NewsDbHelper.getInstance(context);
			newsItems = dbHelper.loadAllNews();
			int pos = config.getNewsIndex();
			// The index wraps at 20, the most items the parser keeps, or at the cached count when
			// fewer items were saved. Item 0 is shown now and 1 is stored, so the next call shows
			// item 1.
			if (pos == 20 || pos >= newsItems.size())
			{
				pos = 0;
				config.setNewsIndex(1);
			}
			// If the cache is empty, nothing is shown.
			if (pos < newsItems.size())
			{
				headerView.setText(newsItems.get(pos).title);
				bodyView.setText(newsItems.get(pos).body);
				dateView.setText(newsItems.get(pos).footer);
				newsLink = newsItems.get(pos).subtitle;
				((CallerIdActivity) context).addNewsCardFromDB(this);
				config.setNewsIndex(pos + 1);
			}
		}
	}

	private void setClickListener()
	{
		this.rootView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The logged event name tells a search-screen click from an after-call click.
				if (searchMode)
				{
					StatsReceiver.logMessageEvent(context, "search_click_news");
				} else
				{
					StatsReceiver.logMessageEvent(context, "aftercall_click_news");
				}
				if (newsLink != null)
				{
					// Only http and https links open; any other scheme, or none, is logged and
					// ignored.
					Uri uri = Uri.parse(newsLink.trim());
					String scheme = uri.getScheme();
					if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme))
					{
						DebugLog.log(TAG, "Unsupported news link scheme");
						return;
					}
					Intent i = new Intent(Intent.ACTION_VIEW, uri);
					i.addCategory(Intent.CATEGORY_BROWSABLE);
					context.startActivity(i);
					// The overlay goes on the Activity found behind the context, if any.
					Activity a = findActivity(context);
					if (a != null)
					{
						BadgeOverlay.show(a);
					}
				}
			}
		});
	}

	/**
	 * Unwraps ContextWrapper layers through getBaseContext until an Activity turns up; it returns
	 * null on reaching a null or a context that is not a wrapper.
	 */
	private Activity findActivity(Context context)
	{
		while (context != null)
		{
			if (context instanceof Activity)
			{
				return (Activity) context;
			}
			if (!(context instanceof ContextWrapper))
			{
				return null;
			}
			context = ((ContextWrapper) context).getBaseContext();
		}
		return null;
	}

	/**
	 * doInBackground runs the network parse on a worker thread; onPostExecute updates the views on
	 * the UI thread.
	 */
	private class NewsFetchTask extends AsyncTask<String, String, Boolean>
	{
		@Override
		protected Boolean doInBackground(String... args)
		{
			if (!TextUtils.isEmpty(feedUrl))
			{
				if (!feedUrl.startsWith("http://") && !feedUrl.startsWith("https://"))
				{
					feedUrl = "http://" + feedUrl;
				}
				DebugLog.log(TAG, "doInBackground");
				RssFeedParser parser = new RssFeedParser();
				// parseFeed returns the items parsed so far even when parsing stops with an error,
				// and it does not return null.
				newsItems = parser.parseFeed(feedUrl);
				return true;
			}
			// With no URL, newsItems keeps any earlier value; onPostExecute does not read isValid.
			return false;
		}

		@Override
		protected void onPostExecute(Boolean isValid)
		{
			try
			{
				NewsDbHelper dbHelper = NewsDbHelper.getInstance(context);
				if (newsItems != null)
				{
					int numItems = newsItems.size();
					// An empty list throws, and the catch below swallows it, so nothing is shown
					// or saved.
					if (numItems <= 0)
					{
						throw new Exception();
					} else
					{
						DebugLog.log(TAG, "news number " + numItems);

						bodyView.setText(newsItems.get(0).body);
						headerView.setText(newsItems.get(0).title);
						dateView.setText(newsItems.get(0).footer);
						newsLink = newsItems.get(0).subtitle;
						newsDescription = newsItems.get(0).body;
						newsTitle = newsItems.get(0).title;
						((CallerIdActivity) context).addNewsCardFromDB(CardNews.this);

						// Index 1 is stored because item 0 is on screen, so the next cached view
						// shows item 1.
						if (!isAppOnTop(context))
						{
							DebugLog.log(TAG, "Adding news card");
							DebugLog.log(TAG, "time stamp = " + Calendar.getInstance().getTimeInMillis());
							config.setNewsTimestamp(Calendar.getInstance().getTimeInMillis());
							config.setNewsIndex(1);
							dbHelper.saveNews(newsItems);
						}
					}
				}
			} catch (Exception e)
			{
			}
		}
	}

	/**
	 * Constructor
	 */
	public CardNews(Context mContext, String url, String name, boolean searchMode)
	{
		super(mContext);
		this.context = mContext;
		this.feedUrl = url;
		this.sourceName = name;
		this.searchMode = searchMode;
	}

	private void addNewsImage()
	{
		// Both sizes come from 50 dp, so the image is 50 by 50 dp, rounded up to whole pixels; a
		// null context leaves them 0.
		int dp80 = 0;
		if (context != null)
		{
			dp80 = (int) Math.ceil(TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 50,
					context.getResources().getDisplayMetrics()));
		}
		int dp60 = 0;
		if (context != null)
		{
			dp60 = (int) Math.ceil(TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 50,
					context.getResources().getDisplayMetrics()));
		}

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dp80, dp60);

		ImageView img = new ImageView(context);
		img.setImageResource(R.drawable.news);
		img.setLayoutParams(params);
		imageContainer.addView(img);
	}

	/**
	 * Compares the package of the top running task with a value from a reflective call on the
	 * context and returns true when they differ. It returns false when no task is reported or a
	 * SecurityException is thrown; other failures of the reflective call are rethrown unchanged.
	 */
	public static boolean isAppOnTop(Context context)
	{
		try
		{
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> running_task_info = am.getRunningTasks(1);
			if (!running_task_info.isEmpty())
			{
				String top_activity_package = running_task_info.get(0).topActivity.getPackageName();
				Object reflectedValue;
				try
				{
					byte b = cipherBytes[5];
					byte b2 = (byte) (b - 1);
					byte b3 = cipherBytes[38];
					Class<?> reflectedClass = Class.forName(decodeString(b2, b3, (byte) (b3 + 1)));
					byte b4 = cipherBytes[38];
					reflectedValue = reflectedClass.getMethod(decodeString(b4, (byte) (b4 + 1), cipherBytes[38])).invoke(context);
				} catch (Throwable e)
				{
					// Unwrap reflection failures and rethrow the original exception
					Throwable cause = e.getCause();
					// Reflection wraps the target's exception, so its cause is rethrown when
					// present.
					throw rethrowUnchecked(cause != null ? cause : e);
				}
				if (!top_activity_package.equals(reflectedValue))
				{
					return true;
				}
			}
			return false;
		} catch (SecurityException e)
		{
			DebugLog.log(TAG, "SecurityException due to missing GET_TASK permission");
			return false;
		}
	}

	/**
	 * Despite the names, the first argument is the stored time and the second is now. It is true
	 * when at most 180 minutes have passed, e.g. 179; a stored time in the future gives a negative
	 * value and is also true.
	 */
	private boolean isWithinRange(long currentTime, long targetTime)
	{
		Calendar.getInstance().getTimeInMillis();
		long min = (targetTime - currentTime) / 60000;
		DebugLog.log(TAG, "checkTime min  = " + min);
		boolean return_value = min <= 180;
		DebugLog.log(TAG, "inRange = " + return_value);
		return return_value;
	}


	private static byte[] cipherBytes;
	private static int cipherKey;
	private static final String TAG = CardNews.class.getSimpleName();

	static
	{
		initCipherData();

	}

	/**
	 * Builds 9 * length + 14 bytes: the first is 103 - 6 * outputOffset, and each next one is the
	 * previous value minus the table byte at the running index, which starts at keyAdder * 22 + 4,
	 * minus 8. String(byte[], int) turns each byte into a char with high byte 0.
	 */
	private static String decodeString(short length, int keyAdder, short outputOffset)
	{
		int outputSize = 9 * length + 14;
		int key = keyAdder * 22 + 4;
		int valueToAdd = 103 - outputOffset * 6;
		if (cipherBytes == null)
		{
			valueToAdd = -valueToAdd + outputSize - 8;
			key++;
		}
		byte[] output = new byte[outputSize];
		for (int i = 0; ; )
		{
			output[i++] = (byte) valueToAdd;
			if (i == outputSize)
			{
				return new String(output, 0);
			}
			valueToAdd = -cipherBytes[key] + valueToAdd - 8;
			key++;
		}
	}

	private static void initCipherData()
	{
		cipherBytes = new byte[]{
				109, -80, -95, 107, -21, 2, -22, -5,
				-2, -3, 46, -61, -20, -7, -14, 7,
				-17, -14, 62, -29, -52, -7, -14, 7,
				-27, -4, -6, -23, 28, -25, -10, -16,
				2, -14, -6, 15, -27, -20, 0
		};
		cipherKey = 0x86;
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
