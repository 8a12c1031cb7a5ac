/*
 * Keeps one SQLite table of blocked numbers, opened through an inner SQLiteOpenHelper, and finds
 * the id of the first stored number that matches a given phone number. getInstance must run first.
 * It rebuilds a class name and a method name with unscramble from the static byte table, calls
 * that method by reflection on the application context, and builds the instance only when
 * callerid.StringChecks.isCiaActivated accepts the returned string. Every call to getInstance
 * replaces the shared instance, so a failed check leaves it null. findBlockId then reads through
 * the database that the constructor opened.
 */
package app.callerid;

import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.calldorado.android.DebugLog;

import java.lang.reflect.Method;
import java.util.HashMap;

public final class BlockListDatabase
{
    /**
     * Byte table that unscramble reads. initScrambleTable fills it from the static initializer,
     * and its entry at index 38 is the key for both names that getInstance rebuilds.
     */
    private static byte[] scrambledKeys;
    /**
     * Set together with the table; getInstance uses only its low two bits, as the start argument
     * for the class name.
     */
    private static int scrambleKey;
    /**
     * Result of the most recent getInstance call, or null when that call's check failed.
     */
    private static BlockListDatabase instance;
    /**
     * Maps content URIs under the com.calldorado authority to codes: the whole table is 1, one
     * numeric row id is 2, and filter text is 3.
     */
    private static final UriMatcher uriMatcher;
    /**
     * Maps each column name of the block table to itself.
     */
    private static HashMap<String, String> projectionMap;
    /**
     * Stays null when opening fails in the constructor; findBlockId checks for that and returns 0.
     */
    private SQLiteDatabase database = null;
    private BlockDatabaseHelper helper;


    /**
     * Constructor for BlockListDatabase
     */

    private BlockListDatabase(Context context)
    {
        // The helper gets the application context, so it never holds on to a short-lived context
        // such as an activity.
        this.helper = new BlockDatabaseHelper(context.getApplicationContext());

        try
        {
            // The first open creates the table through onCreate. A failure here is only logged, so
            // construction still succeeds with database left null.
            this.database = this.helper.getWritableDatabase();

        } catch (SQLiteException e)
        {
            StringBuilder message = (new StringBuilder("Block exception. e = ")).append(e.getMessage());
            DebugLog.error("CIA_Blocking", message.toString());

        }

    }

    /**
     * Creates the singleton instance when the value read by reflection from the application context
     * passes the check; otherwise the instance is null.
     * @param context
     * @return
     */

    public static BlockListDatabase getInstance(Context context)
    {
        try
        {
            Context appContext = context.getApplicationContext();
            String className;
            byte offset;

            try
            {
                offset = (byte) (scrambleKey & 3);
                byte key = (byte) scrambledKeys[38];

                className = unscramble(offset, key, (byte) key);

                // Retrieve class using reflection

                Class classObj = (Class) Class.forName(className);
                // The method name is decoded with the same key as its first argument and key plus
                // one as the other two.
                key = (byte) scrambledKeys[38];
                offset = (byte) (key + 1);

                Method methodObj = (Method) classObj.getMethod(unscramble(key, offset, (byte) offset), new Class[0]);
                // The application context is the receiver, so the class found above must be one
                // the context is an instance of; the String result replaces className before the
                // check.
                className = (String) methodObj.invoke(appContext, new Object[0]);


            } catch (Throwable e)
            {
                // Reflection wraps an error from the invoked method in an exception whose cause is
                // the real error, so the cause is rethrown when there is one.
                Throwable cause = e.getCause();
                if (cause != null)
                {
                    throw cause;
                }
                throw e;
            }

            // The instance is rebuilt on every call rather than reused, so the check runs again
            // each time and each caller gets a new object.
            if (callerid.StringChecks.isCiaActivated(className))
            {
                // Create static instance class object
                instance = new BlockListDatabase(context.getApplicationContext());
            } else
            {
                instance = null;
            }

            return instance;
        } catch (Throwable undeclared)
        {
            // rethrow lets checked reflection exceptions leave a method that declares none.
            throw rethrow(undeclared);
        }
    }

    @Override
    protected final void finalize() throws Throwable
    {
        // Closing the helper also closes the database it opened.
        this.helper.close();
        super.finalize();
    }

    /**
     * Scans every row in order and returns the _id of the first number that PhoneUtil.comparePhones
     * accepts for pattern. Returns 0 when nothing matches, the database is not open or the query yields no cursor;
     * AUTOINCREMENT ids start at 1, so 0 is never a real id.
     */
    public final int findBlockId(String pattern)
    {
        int blockId = 0;
        String[] columns = new String[]{"_id", "number"};

        if (this.database == null)
        {
            return blockId;
        }

        // With no selection or sort order, rows come back in SQLite's own order, and the first
        // match in that order wins.
        Cursor cursor = this.database.query("block", columns, null, null, null, null, (String) null);

        if (cursor != null)
        {

            if (cursor.moveToFirst())
            {
                boolean matched;
                do
                {
                    String number = cursor.getString(cursor.getColumnIndex("number"));

                    matched = com.calldorado.util.PhoneUtil.comparePhones(pattern, number);
                    if (matched)
                    {
                        int idIndex = cursor.getColumnIndex("_id");
                        blockId = cursor.getInt(idIndex);
                    }

                    // Stops after the last row even when nothing matched; otherwise the loop
                    // condition ends the scan right after the first match, so blockId keeps that
                    // match.
                    if (!cursor.moveToNext())
                    {
                        break;
                    }
                } while (!matched);
            }

            // The cursor is closed on both paths, whether a match was found or not.
            cursor.close();
        }

        return blockId;
    }

    /**
     * Decodes a string from the scrambled byte table.
     */
    private static String unscramble(byte start, int first, int lengthKey)
    {
        // The output length drops by 9 for each unit of lengthKey, and the first byte is 97 plus 6
        // per unit of first. Reading starts just after index 25 minus 22 times start, and each
        // later byte is the previous byte minus the table byte minus 8.
        int length = 23 - (lengthKey * 9);
        int current = (first * 6) + 97;
        int index = 25 - (start * 22);
        byte[] table = scrambledKeys;
        byte[] result = new byte[length];
        int last = length - 1;
        int pos;
        if (table == null)
        {
            pos = 0;
            current = -index + current - 8;
        } else
        {
            pos = 0;
        }

        while (true)
        {
            index++;
            result[pos] = (byte) current;
            if (pos == last)
            {
                // The String(byte[], int) constructor puts 0 in the high byte of each char, so a
                // negative byte becomes a char from 128 to 255.
                return new String(result, 0);
            }

            ++pos;
            current = -table[index] + current - 8;
        }
    }

    private static void initScrambleTable()
    {
        scrambledKeys = new byte[]{(byte) 15, (byte) -34, (byte) 101, (byte) 82, (byte) -21, (byte) 2, (byte) -22, (byte) -5, (byte) -2, (byte) -3, (byte) 46, (byte) -61, (byte) -20, (byte) -7, (byte) -14, (byte) 7, (byte) -17, (byte) -14, (byte) 62, (byte) -29, (byte) -52, (byte) -7, (byte) -14, (byte) 7, (byte) -27, (byte) -4, (byte) -6, (byte) -23, (byte) 28, (byte) -25, (byte) -10, (byte) -16, (byte) 2, (byte) -14, (byte) -6, (byte) 15, (byte) -27, (byte) -20, (byte) 0};
        scrambleKey = 69;
    }

    /**
     * Throws any throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // The cast to T is unchecked and erased, so the original throwable escapes unchanged. The
        // RuntimeException return type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }

    static {
        // Runs before anything else in the static block, so scrambledKeys is filled before
        // getInstance can read it.
        initScrambleTable();
        instance = null;
        uriMatcher = new UriMatcher(-1);
        uriMatcher.addURI("com.calldorado", "block", 1);
        uriMatcher.addURI("com.calldorado", "block/#", 2);
        uriMatcher.addURI("com.calldorado", "block/filter/*", 3);
        projectionMap = new HashMap<>();
        projectionMap.put("_id", "_id");
        projectionMap.put("name", "name");
        projectionMap.put("number", "number");
        projectionMap.put("dateCreated", "dateCreated");
        projectionMap.put("dateLast", "dateLast");
        projectionMap.put("count", "count");
    }

    private final class BlockDatabaseHelper extends SQLiteOpenHelper
    {
        BlockDatabaseHelper(Context context)
        {

            // Version 1. Raising this number sends existing databases through onUpgrade, which
            // removes all rows.
            super(context, "block.db", (SQLiteDatabase.CursorFactory) null, 1);
        }

        @Override
        public final void onCreate(SQLiteDatabase database)
        {
            database.execSQL("CREATE TABLE block (_id INTEGER PRIMARY KEY AUTOINCREMENT,name VARCHAR(255),number VARCHAR(255),dateCreated LONG,dateLast LONG,count LONG);");
        }

        @Override
        public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
        {
            StringBuilder message = (new StringBuilder("Upgrading database from version ")).append(oldVersion).append(" to ");
            message.append(newVersion).append(", which will destroy all old data");
            DebugLog.d("CIA_Blocking", message.toString());
            // Dropping and recreating the table discards every stored number on any version
            // change.
            database.execSQL("DROP TABLE IF EXISTS block");
            this.onCreate(database);
        }
    }
}
