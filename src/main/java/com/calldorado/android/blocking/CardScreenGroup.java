package com.calldorado.android.blocking;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.calldorado.android.DebugLog;

/**
 * Opens the block database, which holds tbl_block, for BlockDbHandler. One helper serves the
 * process; db stays null when the database can't be opened.
 */
public class CardScreenGroup {

    private static BlockDatabaseHelper helper;
    private static Context helperContext;

    protected SQLiteDatabase db;

    public CardScreenGroup(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        synchronized (CardScreenGroup.class) {
            if (helper == null || helperContext != appContext) {
                helper = new BlockDatabaseHelper(appContext);
                helperContext = appContext;
            }
        }
        try {
            db = helper.getWritableDatabase();
        } catch (SQLiteException e) {
            DebugLog.e("CardScreenGroup", "Could not open the block database", e);
        }
    }

    private static class BlockDatabaseHelper extends SQLiteOpenHelper {

        BlockDatabaseHelper(Context context) {
            super(context, "cdoblockdb", null, 1);
        }

        /**
         * Prefix and number are numeric columns: BlockDbHandler compares them with unquoted
         * digits, so a stored "0123" must read as the number 123 to match.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE tbl_block (block_prefix INTEGER, block_phoneno INTEGER, block_type INTEGER, contact_name TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
