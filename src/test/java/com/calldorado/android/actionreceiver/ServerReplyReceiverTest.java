/*
 * Runs server replies through ServerReplyReceiver against a local CallerIdServer. Before each test
 * the static server URL is pointed at that server, and after each test it is restored. The search
 * test encrypts a number, lets the receiver queue a request, runs the communication service by
 * hand and waits for the reply to become the primary search. The other tests deliver a config
 * reply with an error code, and a first config whose start date holds back the send chain.
 */
package com.calldorado.android.actionreceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import app.callerid.TestReplies;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.ClientConfig;
import com.calldorado.android.service.CalldoradoCommunicationService;
import com.calldorado.data.Search;
import com.calldorado.util.CryptoHelper;
import com.calldorado.util.EncodingUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.Map;

import server.CallerIdServer;

/** The server's COMM_END reply reaches ServerReplyReceiver through ActionReceiver and is stored. */
@RunWith(RobolectricTestRunner.class)
public class ServerReplyReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private CallerIdServer server;
    private String defaultUrl;

    @Before
    public void startServer() throws Exception {
        server = CallerIdServer.start(0);
        defaultUrl = CalldoradoApplication.serverUrl;
        // serverUrl is static, so the old value is kept and put back in stopServer.
        CalldoradoApplication.serverUrl = server.url();
    }

    @After
    public void stopServer() {
        CalldoradoApplication.serverUrl = defaultUrl;
        server.stop();
    }

    @Test
    public void searchReplyIsStoredAsPrimarySearch() throws Exception {
        ClientConfig config = CalldoradoApplication.getInstance(app).getClientConfig();
        byte[] iv = CryptoHelper.generateIv();
        // The number travels encrypted and encoded under a fresh IV, and the IV goes along in its
        // own extra.
        app.sendBroadcast(new Intent("com.calldorado.android.intent.SEARCH").setPackage(app.getPackageName())
                .putExtra("iv", iv)
                .putExtra("phone", EncodingUtils.encode(CryptoHelper.encrypt("+4533123456".getBytes(), iv)))
                .putExtra("isAb", false)
                .putExtra("manualSearch", false));
        shadowOf(Looper.getMainLooper()).idle();
        Intent request = shadowOf(app).getNextStartedService();
        // Robolectric only records the service start, so the service is built and started here
        // with that intent.
        Robolectric.buildService(CalldoradoCommunicationService.class, request).create().startCommand(0, 1);
        // Polls up to 1000 × 10 ms, idling the main looper each round so that a reply delivered
        // there gets handled.
        for (int i = 0; config.getPrimarySearch() == null && i < 1000; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Nordhavn Pizzeria", Search.e(config.getPrimarySearch()));
    }

    @Test
    public void aConfigReplyWithAnErrorCodeShowsItsMessage() throws Exception {
        // This route answers the config request with ret 14 instead of the server's usual reply.
        server.route("/config", new CallerIdServer.Route() {
            @Override
            public String answer(Map<String, String> fields, String body) {
                return "[{\"kind\":\"config\",\"data\":{\"ret\":14}}]";
            }
        });
        TestReplies.fetchConfig(app, server);
        // Code 14 is expected to surface as this toast text.
        assertEquals("Calldorado - Invalid account id", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theFirstConfigSetsTheStartDateItsDelayNamesAndTheChainWaitsForIt() {
        ClientConfig config = CalldoradoApplication.getInstance(app).getClientConfig();
        TestReplies.deliver(app, TestReplies.config(1));
        // Clears the starts made during delivery, so the later check sees only what TRIGGER_SEND
        // starts.
        shadowOf(app).clearStartedServices();
        // The start date is expected at now plus 86400000 ms, with 60000 ms of tolerance for the
        // time the test takes.
        assertEquals(new Date().getTime() + 86400000, config.getStartDate().getTime(), 60000);
        assertEquals("test-guid", config.getGuid());
        app.sendBroadcast(new Intent("com.calldorado.android.intent.TRIGGER_SEND").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        // Before the start date is reached, TRIGGER_SEND is expected to start no service.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
