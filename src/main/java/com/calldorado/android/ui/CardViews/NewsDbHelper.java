/*
 * Keeps fetched news items in one SQLite table, tbl_news, in the cdonewsdb database, through a
 * single shared helper. saveNews inserts a whole list in one transaction and loadAllNews reads
 * every row back into CardData objects. CardNews clears the table itself before fetching again.
 */
package com.calldorado.android.ui.CardViews;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calldorado.android.DebugLog;

import java.util.ArrayList;
import java.util.List;

public final class NewsDbHelper extends SQLiteOpenHelper
{
	/**
	 * The first context passed to getInstance is the one the helper keeps; later contexts are
	 * ignored.
	 */
	private static NewsDbHelper instance = null;

	/**
	 * Constructor
	 */
	private NewsDbHelper(final Context context)
	{
		super(context, "cdonewsdb", null, 1);
	}

	public static synchronized NewsDbHelper getInstance(final Context context)
	{
		if (instance == null)
		{
			instance = new NewsDbHelper(context);
		}
		return instance;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.
	 * sqlite.SQLiteDatabase)
	 */
	@Override
	public void onCreate(final SQLiteDatabase db)
	{
		// news_description is declared INTEGER; SQLite keeps text in such a column as text unless
		// it reads as a number.
		final String CALL_LOG_TABLE_CREATE = "CREATE TABLE " + "tbl_news"
				+ " (" + "news_title"
				+ " TEXT, " + "news_description"
				+ " INTEGER, " + "news_publisher"
				+ " TEXT, " + "news_date"
				+ " TEXT, " + "news_link"
				+ " TEXT" + ")";
		db.execSQL(CALL_LOG_TABLE_CREATE);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.
	 * sqlite.SQLiteDatabase, int, int)
	 */
	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion,
						  final int newVersion)
	{

	}

	/**
	 * Maps title, body, footer, subtitle and buttonLabel to the title, description, date, link and
	 * publisher columns. A thrown SQLException rolls back every insert and returns false; insert
	 * itself reports errors by returning -1, which is not checked here.
	 */
	public boolean saveNews(List<CardData> newNews)
	{
		boolean retVal = true;

		final SQLiteDatabase writableDB = this.getWritableDatabase();
		writableDB.beginTransaction();

		try
		{
			for (CardData item : newNews)
			{
				final ContentValues values = new ContentValues();
				values.put("news_title", item.title);
				values.put("news_description", item.body);
				values.put("news_date", item.footer);
				values.put("news_link", item.subtitle);
				values.put("news_publisher", item.buttonLabel);
				writableDB.insert("tbl_news", null, values);
			}
			writableDB.setTransactionSuccessful();
		} catch (final SQLException e)
		{
			retVal = false;
			DebugLog.log("NewsCardDBHelper", "sql ex " + e);
		} finally
		{
			writableDB.endTransaction();
		}
		// Closing here makes the next getWritableDatabase or getReadableDatabase call reopen the
		// database.
		writableDB.close();
		return retVal;
	}

	public List<CardData> loadAllNews()
	{
		List<CardData> newsItems = new ArrayList<>();
		SQLiteDatabase db = this.getReadableDatabase();

		// No ORDER BY, so rows come back in whatever order SQLite returns them.
		Cursor query = db.rawQuery("SELECT * FROM " + "tbl_news", null);

		final int titleIndex = query.getColumnIndex("news_title");
		// The variable names do not match their columns, but each value lands in the same CardData
		// field that saveNews read it from.
		final int publisherIndex = query.getColumnIndex("news_date");
		final int bodyIndex = query.getColumnIndex("news_description");
		final int linkIndex = query.getColumnIndex("news_link");
		final int imageIndex = query.getColumnIndex("news_publisher");

		if (query.moveToFirst())
		{
			do
			{
				String title = query.getString(titleIndex);
				DebugLog.log("NewsCardDBHelper", "title " + title);
				String date = query.getString(publisherIndex);
				String data = query.getString(bodyIndex);
				String link = query.getString(linkIndex);
				String publisher = query.getString(imageIndex);

				CardData c = new CardData();
				c.body = data;
				c.subtitle = link;
				c.footer = date;
				c.buttonLabel = publisher;
				c.title = title;

				newsItems.add(c);
			} while (query.moveToNext());
		}
		query.close();

		return newsItems;

	}
}
