/*
 * Sends SDK broadcasts to the app and checks what each handler leaves behind: settings,
 * preferences, database rows, and started services or activities. Before each test the client
 * config is taken and TestReplies.activate is run. send pins the intent to the app's package and
 * idles the main looper, so the receivers have run before the asserts. Started services and
 * activities are not run, only read back in start order. Two tests call ActionReceiver.onReceive
 * directly: one to pass a context whose startService throws, and one to deliver a package
 * broadcast that carries data.
 */
package com.calldorado.android.actionreceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import app.callerid.TestReplies;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.ClientConfig;
import com.calldorado.android.GoogleSyncService;
import com.calldorado.android.db.dao.ReEngagementDao;
import com.calldorado.android.service.CalldoradoCommunicationService;
import com.calldorado.data.ClientRegistry;
import com.calldorado.data.Search;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/** Broadcasts sent to the app reach their handler through ActionReceiver and the intent chain. */
@RunWith(RobolectricTestRunner.class)
public class ActionReceiverTest {

    /**
     * Robolectric's application for the running test, used by send, nextService and the asserts.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The client config of that application, from which the asserts read settings, counters and
     * the stored search.
     */
    private ClientConfig config;

    @Before
    public void activateChain() {
        config = CalldoradoApplication.get(app).getClientConfig();
        TestReplies.activate(app);
    }

    private void send(Intent intent) {
        // Setting the package keeps delivery to this app's own receivers.
        intent.setPackage(app.getPackageName());
        app.sendBroadcast(intent);
        // Receivers run on the main looper, so idling it runs them before send returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextService() {
        // Returns null once every recorded start has been taken, which the last test relies on to
        // show that nothing was started.
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void initSdkStoresTheManifestAccountAndMarksInitDone() {
        try {
            send(new Intent("com.calldorado.android.intent.INITSDK").putExtra("from", "test"));
        } catch (ArrayIndexOutOfBoundsException withoutHost) {
            // with no host activity the init ends in BroadcastSender, whose key table is empty
        }
        // Whether or not the exception was thrown, the SDK is expected to be marked initialized
        // with the manifest's account id in the client preferences.
        assertTrue(config.isSdkInitialized());
        assertEquals("quaneto-callrecorder",
                app.getSharedPreferences(ClientConfig.PREFS_NAME, Context.MODE_PRIVATE).getString("accountId", null));
    }

    @Test
    public void priorityFromOwnPackageStoresTheSettingAndAsksForAnUpdate() {
        // Only wic and tutorials_enabled are sent, so missed-call keeps its true value and the
        // change counter is expected to reach 1.
        send(new Intent("com.calldorado.android.intent.PRIORITY").putExtra("wic", false).putExtra("tutorials_enabled", false));
        assertFalse(config.getSetting().isWic());
        assertFalse(config.getSetting().isTutorialsEnabled());
        assertTrue(config.getSetting().isMissedCall());
        assertEquals(1, config.getSettingsChangeCount());
        // The setting change is followed by a config request whose from names
        // PriorityIntentHandler.
        Intent request = nextService();
        assertEquals("config", request.getStringExtra("request"));
        assertEquals("PriorityIntentHandler", request.getStringExtra("from"));
    }

    @Test
    public void commandsStartTheCommunicationServiceWithTheirRequest() {
        send(new Intent("com.calldorado.android.intent.TRIGGER_SEND").putExtra("from", "host"));
        send(new Intent("com.calldorado.android.intent.SEND_RATING_REQ"));
        send(new Intent("com.calldorado.android.intent.CONTACT_MANUAL").putExtra("contact-manual-data", "{\"name\":\"A\"}"));
        // The three broadcasts start services in the order sent: config with the sender's from,
        // then review, then contact-manual carrying the JSON unchanged.
        Intent send = nextService();
        assertEquals(CalldoradoCommunicationService.class.getName(), send.getComponent().getClassName());
        assertEquals("config", send.getStringExtra("request"));
        assertEquals("host", send.getStringExtra("from"));
        assertEquals("review", nextService().getStringExtra("request"));
        Intent contact = nextService();
        assertEquals("contact-manual", contact.getStringExtra("request"));
        assertEquals("{\"name\":\"A\"}", contact.getStringExtra("contact-manual-data"));
    }

    @Test
    public void settingsStayUnsentWhenTheSystemRefusesTheServiceStart() {
        // Its startService throws IllegalStateException, as the system does for an app in the
        // background.
        Context background = new ContextWrapper(app) {
            @Override
            public ComponentName startService(Intent service) {
                throw new IllegalStateException("Not allowed to start service: app is in background");
            }
        };
        ActionReceiver receiver = new ActionReceiver();
        // onReceive is called directly so the throwing context reaches the handlers, and the test
        // expects the exception not to escape.
        receiver.onReceive(background, new Intent("com.calldorado.android.intent.PRIORITY").setPackage(app.getPackageName()).putExtra("wic", false));
        receiver.onReceive(background, new Intent("com.calldorado.android.intent.TRIGGER_SEND").putExtra("from", "host"));
        // The setting change is counted, but because the start was refused nothing is counted as
        // sent.
        assertEquals(1, config.getSettingsChangeCount());
        assertEquals(0, config.getSettingsSentCount());
    }

    @Test
    public void makeCallOpensTheDialer() {
        send(new Intent("com.calldorado.android.intent.MAKE_CALL").putExtra("phone", "+4512345678"));
        Intent dial = shadowOf(app).getNextStartedActivity();
        // The dialer is expected to open with ACTION_DIAL and a tel: URI built from the phone
        // extra.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:+4512345678"), dial.getData());
    }

    @Test
    public void premiumUpdateStartsThePurchaseSync() {
        send(new Intent("com.calldorado.android.intent.PREMIUMUPDATE"));
        // Only the started component is checked, and the sync service itself is not run.
        assertEquals(GoogleSyncService.class.getName(), nextService().getComponent().getClassName());
    }

    @Test
    public void customIconAndWicPositionAreStored() {
        send(new Intent("com.calldorado.android.intent.SET_CUSTOM_ICON").putExtra("icon", "ic_host"));
        send(new Intent("com.calldorado.android.intent.WIC_POSITION").putExtra("wicPosition", 3));
        // The icon goes to the cdo_xml_attributes preferences, while the position goes to the
        // client preferences.
        assertEquals("ic_host", app.getSharedPreferences("cdo_xml_attributes", Context.MODE_PRIVATE).getString("icon", null));
        assertEquals(3, app.getSharedPreferences(ClientConfig.PREFS_NAME, Context.MODE_PRIVATE).getInt("wicPosition", 0));
    }

    @Test
    public void reEngagementBecomesARow() {
        send(new Intent("com.calldorado.android.intent.DYNAMIC_RE_ENGAGEMENT").putExtra("name", "Rec")
                .putExtra("url", "http://host.example/rec").putExtra("start_date", 1000L).putExtra("end_date", 2000L));
        // The row is looked up by name with a bound argument, and a count of 1 shows that the
        // broadcast made exactly one row with that name.
        Cursor rows = ReEngagementDao.getInstance(app).getReadableDatabase()
                .rawQuery("SELECT name, url, start_date, end_date FROM " + ReEngagementDao.TABLE + " WHERE name = ?", new String[]{"Rec"});
        assertTrue(rows.moveToFirst());
        assertEquals("Rec", rows.getString(0));
        assertEquals("http://host.example/rec", rows.getString(1));
        assertEquals(1000L, rows.getLong(2));
        assertEquals(2000L, rows.getLong(3));
        assertEquals(1, rows.getCount());
        rows.close();
    }

    @Test
    public void packageRemovedAsksForAnUpdateAndOwnUpgradeRunsTheInitAgain() {
        // Robolectric registers a manifest receiver with its actions only, so a broadcast carrying
        // package data is handed to the receiver as the system delivers it.
        new ActionReceiver().onReceive(app, new Intent("android.intent.action.PACKAGE_REMOVED", Uri.parse("package:other.app")));
        shadowOf(Looper.getMainLooper()).idle();
        // A removed package other than this app leads to a service start whose from is
        // PackageRemoved.
        assertEquals("PackageRemoved", nextService().getStringExtra("from"));
        try {
            send(new Intent("android.intent.action.MY_PACKAGE_REPLACED"));
        } catch (ArrayIndexOutOfBoundsException withoutHost) {
            // the re-init reached BroadcastSender, whose key table is empty
        }
        // After the replaced broadcast the SDK is expected to be initialized.
        assertTrue(config.isSdkInitialized());
    }

    @Test
    public void scrapingReplyForThisClientStoresTheSearch() {
        Search search = new Search();
        search.setStatusCode(7);
        send(new Intent("com.calldorado.android.intent.SCRAPPING_COMM_END")
                .putExtra("senderClidInit", config.getClidInit()).putExtra("search", search));
        assertEquals(7, config.getPrimarySearch().getStatusCode());
    }

    @Test
    public void pacemakerFromAnotherAppMarksItSeenAndDropsAPayloadItCannotDecrypt() throws Exception {
        // Seeds a registry last updated at 1000 with one client, other, last seen at 1.
        config.setClientRegistry(ClientRegistry.fromJson(new JSONObject(
                "{\"updated\":1000,\"clients\":[{\"clid\":\"other\",\"lastSeen\":1}]}")));
        // Sent without setPackage, as a broadcast from another app would arrive.
        app.sendBroadcast(new Intent("com.calldorado.android.intent.PACEMAKER")
                .putExtra("CALLDORADO_PACKAGES_EXTRA", new byte[32])
                .putExtra("CALLDORADO_PACKAGES_EXTRA_2", new byte[16])
                .putExtra("CALLDORADO_PACKAGES_EXTRA_3", "other"));
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject registry = ClientRegistry.toJson(config.getClientRegistry());
        // updated staying at 1000 shows that the payload left the registry as it was, while
        // lastSeen of other rising above 1 shows that the sender was marked seen.
        assertEquals(1000, registry.getLong("updated"));
        assertTrue(registry.getJSONArray("clients").getJSONObject(0).getLong("lastSeen") > 1);
    }

    @Test
    public void aBroadcastNoHandlerTakesPassesHarmlessly() {
        // No handler takes COMM_END on this path, so no service or activity is expected to start.
        send(new Intent("com.calldorado.android.intent.COMM_END"));
        assertNull(nextService());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
