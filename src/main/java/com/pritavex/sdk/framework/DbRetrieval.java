package com.pritavex.sdk.framework;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Read access to the SDK tables. Most entry points throw TUException unless
 * FrameworkState.isSyncing() is true. The load*Page and count* helpers skip that check.
 */
class DbRetrieval
{
    private static final String LOG_TAG = "TNAT_DB_Retrieval";

    /**
     * Returns a Cursor to the connection DB table
     *
     * @return Cursor if success, null otherwise
     *
     * @throws TUException if SDK is not initialized
     */
    static Cursor getConnectionCursor()
        throws TUException
    {
        // Initialization gate shared by the public read methods.
        if (!FrameworkState.isSyncing())
        {
            throw new TUException("Initialization Exception. Please initialize the SDK.");
        }
        Cursor csr;
        // Query failures are logged and turned into a null cursor instead of being thrown.
        try
        {
            SQLiteDatabase db = FrameworkState.getDatabase();
            csr = DatabaseUtils.getAllTableData(db, DbTables.CONNECTION_TABLE);
        }
        catch (Exception e)
        {
            SdkLogController.logException(LOG_TAG, " get connection data error  ", e);
            csr = null;
        }

        return csr;
    }

    /**
     * Returns all of the connection table data as a 2D String array
     *
     * @return String[][] if a cursor is available, null otherwise
     *
     * @throws TUException if SDK is not initialized
     */
    static String[][] getConnectionDataAsStringArray()
        throws TUException
    {
        if (!FrameworkState.isSyncing())
        {
            throw new TUException("Initialization Exception. Please initialize the SDK.");
        }
        String[][] output;
        // Repeats the initialization check internally. A null here means the query failed.
        Cursor csr = getConnectionCursor();
        if (csr == null)
        {
            output = null;
        }
        else
        {
            // The cursor is opened and closed here, so callers only ever see the copied rows.
            output = DatabaseUtils.readAllRows(csr);
            if (!csr.isClosed())
            {
                csr.close();
            }
        }

        return output;
    }

    /**
     * @return String[]
     * @throws TUException if SDK is not initialized
     */
    static String[] getConnectionColumnNames()
        throws TUException
    {
        if (!FrameworkState.isSyncing())
        {
            throw new TUException("Initialization Exception. Please initialize the SDK.");
        }

        SQLiteDatabase db = FrameworkState.getDatabase();
        return DatabaseUtils.getColumnNames(db, DbTables.CONNECTION_TABLE);
    }

    /**
     * Returns Cursor to Device table DB table
     *
     * @return Cursor if success, null otherwise
     *
     * @throws TUException if SDK is not initialized
     */
    static Cursor getDeviceCursor()
        throws TUException
    {
        if (!FrameworkState.isSyncing())
        {
            throw new TUException("Initialization Exception. Please initialize the SDK.");
        }
        Cursor csr;
        try
        {
            SQLiteDatabase db = FrameworkState.getDatabase();
            csr = DatabaseUtils.getAllTableData(db, DbTables.DEVICE_TABLE);
        }
        catch (Exception e)
        {
            SdkLogController.logException(LOG_TAG, " get device  data error  ", e);
            csr = null;
        }
        return csr;
    }

    /**
     * Returns Device DB table data as a 2D String array
     *
     * @return String 2D array
     *
     * @throws TUException if SDK is not initialized
     */
    static String[][] getDeviceDataAsStringArray()
        throws TUException
    {
        if (!FrameworkState.isSyncing())
        {
            throw new TUException("Initialization Exception. Please initialize the SDK.");
        }
        Cursor csr = getDeviceCursor();
        // getDeviceCursor returns null on a query failure, and that null is passed on as is.
        String[][] output = DatabaseUtils.readAllRows(csr);
        if (csr != null && !csr.isClosed())
        {
            csr.close();
        }
        return output;
    }

    /**
     * @return String[]
     * @throws TUException if SDK is not initialized
     */
    static String[] getDeviceColumnNames()
        throws TUException
    {
        if (!FrameworkState.isSyncing())
        {
            throw new TUException("Initialization Exception. Please initialize the SDK.");
        }
        return DatabaseUtils.getColumnNames(FrameworkState.getDatabase(), DbTables.DEVICE_TABLE);
    }

    /**
     * Returns QOS DB table cursor
     *
     * @return Cursor
     *
     * @throws TUException if SDK is not initialized
     */
    static Cursor getDataCursor()
        throws TUException
    {
        if (!FrameworkState.isSyncing())
        {
            throw new TUException("Initialization Exception. Please initialize the SDK.");
        }
        SQLiteDatabase db = FrameworkState.getDatabase();
        // Unlike the connection and device cursors, query exceptions here reach the caller. The
        // caller owns the returned cursor and must close it.
        return DatabaseUtils.getAllTableData(db, DbTables.QOS_TABLE);
    }

    /**
     * Returns QOS DB table data as a 2D String array
     *
     * @return QOS DB table data
     *
     * @throws TUException if SDK is not initialized
     */
    static String[][] getDataAsStringArray()
        throws TUException
    {
        if (!FrameworkState.isSyncing())
        {
            throw new TUException("Initialization Exception. Please initialize the SDK.");
        }
        // Closed only after all rows have been copied out.
        Cursor csr = getDataCursor();
        String[][] ret = DatabaseUtils.readAllRows(csr);
        if (csr != null && !csr.isClosed())
        {
            csr.close();
        }
        return ret;
    }

    /**
     * Returns the column names of the QOS table
     *
     * @return String[]
     * @throws TUException if SDK is not initialized
     */
    static String[] getDataColumnNames()
        throws TUException
    {
        if (!FrameworkState.isSyncing())
        {
            throw new TUException("Initialization Exception. Please initialize the SDK.");
        }

        return DatabaseUtils.getColumnNames(FrameworkState.getDatabase(), DbTables.QOS_TABLE);

    }

    /**
     * Returns Wifi visibility DB table cursor
     *
     * @return Cursor
     *
     * @throws TUException if SDK is not initialized
     */
    static Cursor getQosCursor()
        throws TUException
    {
        if (!FrameworkState.isSyncing())
        {
            throw new TUException("Initialization Exception. Please initialize the SDK.");
        }
        SQLiteDatabase db = FrameworkState.getDatabase();
        // The caller owns the returned cursor and must close it.
        return DatabaseUtils.getAllTableData(db, DbTables.WIFI_VISIBILITY_TABLE);
    }

    /**
     * Helper function to load an ID range of connection rows from the db
     *
     * @param minId
     * @param maxId
     *
     * @return Cursor
     */
    static Cursor loadConnectionPage(int minId, int maxId)
    {

        // No initialization check. The caller owns the returned cursor and must close it.
        SQLiteDatabase db = FrameworkState.getDatabase();
        Cursor returnCursor =
            DatabaseUtils.getCursorForIdRange(db, DbTables.CONNECTION_TABLE, minId,
                maxId);

        return returnCursor;
    }

    /**
     * Helper function to load an ID range of data rows from the db
     *
     * @param minId
     * @param maxId
     *
     * @return Cursor
     */
    static Cursor loadDataPage(int minId, int maxId)
    {

        SQLiteDatabase db = FrameworkState.getDatabase();
        Cursor returnCursor = DatabaseUtils.getCursorForIdRange(db, DbTables.QOS_TABLE,
            minId, maxId);

        return returnCursor;
    }

    /**
     * Helper function to load an ID range of wifi visibility rows from the db
     *
     * @param minId
     * @param maxId
     *
     * @return Cursor
     */
    static Cursor loadQosPage(int minId, int maxId)
    {
        SQLiteDatabase db = FrameworkState.getDatabase();
        Cursor returnCursor =
            DatabaseUtils.getCursorForIdRange(db, DbTables.WIFI_VISIBILITY_TABLE, minId, maxId);
        return returnCursor;
    }

    /**
     * Helper function to load an ID range of application data rows from the db
     *
     * @param minId
     * @param maxId
     *
     * @return Cursor
     */
    static Cursor loadApplicationDataPage(int minId, int maxId)
    {
        SQLiteDatabase db = FrameworkState.getDatabase();
        Cursor returnCursor =
            DatabaseUtils.getCursorForIdRange(db, DbTables.APP_DATA_USAGE_TABLE, minId, maxId);
        return returnCursor;
    }

    /**
     * Helper function to get the total number of connection rows.
     *
     * @return total connection rows
     */
    static int countConnections()
    {
        // Returns the highest id, which equals the row count only while ids run from 1 to n
        // without gaps.
        return DatabaseUtils.getMaxId(FrameworkState.getDatabase(), DbTables.CONNECTION_TABLE);
    }

    /**
     * Helper function to get the total number of qos rows.
     *
     * @return total qos rows
     */
    static int countData()
    {
        return DatabaseUtils.getMaxId(FrameworkState.getDatabase(), DbTables.QOS_TABLE);
    }

    /**
     * Helper function to get the total number of wifi visibility rows.
     *
     * @return total wifi visibility rows
     */
    static int countWifiVisibility()
    {
        // Same highest-id rule as countConnections.
        return DatabaseUtils.getMaxId(FrameworkState.getDatabase(), DbTables.WIFI_VISIBILITY_TABLE);
    }

    /**
     * Helper function to get the total number of application data rows.
     *
     * @return total app data rows
     */
    static int countApplicationData()
    {
        return DatabaseUtils.getMaxId(FrameworkState.getDatabase(), DbTables.APP_DATA_USAGE_TABLE);
    }

    /**
     * Returns Wifi visibility DB table data as a 2D String array
     *
     * @return Wifi visibility DB table data
     *
     * @throws TUException if SDK is not initialized
     */
    static String[][] getQosAsStringArray()
        throws TUException
    {
        if (!FrameworkState.isSyncing())
        {
            throw new TUException("Initialization Exception. Please initialize the SDK.");
        }
        Cursor csr = getQosCursor();
        String[][] ret = DatabaseUtils.readAllRows(csr);
        if (csr != null && !csr.isClosed())
        {
            csr.close();
        }
        return ret;
    }

    /**
     * Returns the column names of the Wifi visibility table
     *
     * @return String[]
     * @throws TUException if SDK is not initialized
     */
    static String[] getQosColumnNames()
        throws TUException
    {
        if (!FrameworkState.isSyncing())
        {
            throw new TUException("Initialization Exception. Please initialize the SDK.");
        }

        return DatabaseUtils.getColumnNames(FrameworkState.getDatabase(),
            DbTables.WIFI_VISIBILITY_TABLE);
    }

    /**
     * Returns a Cursor to the application data usage DB table
     *
     * @return Cursor if success, null otherwise
     *
     * @throws TUException if SDK is not initialized
     */
    static Cursor getApplicationDataUsageCursor()
        throws TUException
    {
        if (!FrameworkState.isSyncing())
        {
            throw new TUException("Initialization Exception. Please initialize the SDK.");
        }
        Cursor csr;
        try
        {
            SQLiteDatabase db = FrameworkState.getDatabase();
            csr = DatabaseUtils.getAllTableData(db, DbTables.APP_DATA_USAGE_TABLE);
        }
        catch (Exception e)
        {
            SdkLogController.logException(LOG_TAG, " get connection data error  ", e);
            csr = null;
        }

        return csr;
    }

    /**
     * Returns all of the application data usage table data as a 2D String array
     *
     * @return String[][], or null if reading failed
     *
     * @throws TUException if SDK is not initialized
     */
    static String[][] getApplicationDataUsageAsStringArray()
        throws TUException
    {
        if (!FrameworkState.isSyncing())
        {
            throw new TUException("Initialization Exception. Please initialize the SDK.");
        }
        // Stays null if opening or reading the cursor throws. The error is logged instead of
        // propagated.
        String[][] output = null;
        Cursor csr = null;
        try
        {
            csr = getApplicationDataUsageCursor();
            output = DatabaseUtils.readAllRows(csr);
        }
        catch (Exception e)
        {
            SdkLogController.logError(LOG_TAG, "getApplicationDataUsageAsStringArray error: " + e.getMessage());
        }
        finally
        {
            // The finally block closes the cursor even when reading fails partway.
            if (csr != null && !csr.isClosed())
            {
                csr.close();
            }
        }

        return output;
    }

    /**
     * @return String[]
     * @throws TUException if SDK is not initialized
     */
    static String[] getApplicationDataUsageColumnNames()
        throws TUException
    {
        if (!FrameworkState.isSyncing())
        {
            throw new TUException("Initialization Exception. Please initialize the SDK.");
        }
        return DatabaseUtils.getColumnNames(FrameworkState.getDatabase(),
            DbTables.APP_DATA_USAGE_TABLE);
    }
}
