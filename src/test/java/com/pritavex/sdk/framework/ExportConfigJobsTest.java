package com.pritavex.sdk.framework;

import static com.pritavex.sdk.framework.CollectionJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import server.MeasurementServer;

/**
 * Export, remote configuration and the database size watch of a started collection, which begins
 * behind the deployment-key check as in {@link CollectionJobsTest}.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportConfigJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final CollectionJobsTest collection = new CollectionJobsTest();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            synchronized (broadcasts) {
                broadcasts.add(intent);
            }
        }
    };
    private MeasurementServer server;

    @Before
    public void setUp() throws Exception {
        collection.startBehindTheKey();
        server = MeasurementServer.start(0);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString(UpdaterConfigImpl.SERVER_URL_KEY, server.url());
        Field settings = SettingsProvider.class.getDeclaredField("instance");
        settings.setAccessible(true);
        settings.set(null, null);
    }

    @After
    public void tearDown() throws Exception {
        LocalBroadcaster.getInstance(app).unregisterReceiver(receiver);
        server.stop();
        collection.stop();
    }

    @Test
    public void anExportReachesTheUploadServerAsAZipOfTheDatabaseAndEmptiesTheTables() throws Exception {
        LocalBroadcaster.getInstance(app).registerReceiver(receiver, new IntentFilter(IntentActions.getExportComplete()));
        insertQosRow("exported");
        assertTrue(AutomatedCollectionManager.exportDb2(true, false, false));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return received(IntentActions.getExportComplete()) != null;
            }
        });
        assertTrue(received(IntentActions.getExportComplete()).getBooleanExtra(IntentActions.getExportSuccess(), false));
        assertEquals(1, server.uploads().size());
        MeasurementServer.Upload upload = server.uploads().get(0);
        assertTrue(upload.query, upload.query.contains("type=data"));
        assertTrue(qosValues(unzipDatabase(upload.body)).contains("exported"));
        assertFalse(qosValues(FrameworkState.getDatabase()).contains("exported"));
    }

    private void insertQosRow(String marker) {
        Bundle qos = new Bundle();
        qos.putString("Function", "QoSData");
        qos.putInt("CID", 1);
        qos.putLong("Q0", Math.max(ConditionChecker.getCurrentConnectionStart(), QoSTable.getLastTestStart()));
        qos.putInt("TQ27", EventType.OnManualRequest.getCode());
        qos.putString("Q6", marker);
        new DbInsertRunnable(qos).run();
    }

    private Intent received(String action) {
        synchronized (broadcasts) {
            for (Intent intent : broadcasts) {
                if (action.equals(intent.getAction())) return intent;
            }
        }
        return null;
    }

    /** The one database file in an uploaded zip, opened. */
    private SQLiteDatabase unzipDatabase(byte[] zip) throws Exception {
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
        ZipEntry entry = in.getNextEntry();
        assertNotNull(entry);
        assertTrue(entry.getName(), entry.getName().matches("TNData_\\d+\\.sqlite"));
        File file = new File(app.getCacheDir(), entry.getName());
        FileOutputStream out = new FileOutputStream(file);
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        out.close();
        return SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
    }

    private static List<String> qosValues(SQLiteDatabase db) {
        List<String> values = new ArrayList<>();
        Cursor cursor = db.query(DbTables.QOS_TABLE, new String[]{"Q6"}, null, null, null, null, null);
        while (cursor.moveToNext()) {
            values.add(cursor.getString(0));
        }
        cursor.close();
        return values;
    }
}
