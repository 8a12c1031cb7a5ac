/*
 * Sends search and config requests through CalldoradoCommunicationService to a local
 * CallerIdServer and decodes the reply the service broadcasts as COMM_END. A search starts as the
 * SEARCH broadcast carrying an encrypted number. Its receiver starts the service, and the test
 * then runs that service itself. Each reply is decoded from replyList into a list of reply
 * objects, and the first object is checked.
 */
package com.calldorado.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.data.Search;
import com.calldorado.data.ServerConfig;
import com.calldorado.util.ByteConverter;
import com.calldorado.util.CryptoHelper;
import com.calldorado.util.EncodingUtils;
import com.calldorado.util.ReplyDecoder;
import com.calldorado.util.ReplyParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import server.CallerIdServer;

/** A search or config request goes to the caller-ID server stand-in and comes back as COMM_END. */
@RunWith(RobolectricTestRunner.class)
public class CalldoradoCommunicationServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private CallerIdServer server;
    private String defaultUrl;

    @Before
    public void startServer() throws Exception {
        server = CallerIdServer.start(0);
        // The static server URL is swapped for the local server's URL and restored in stopServer,
        // so other tests keep the default.
        defaultUrl = CalldoradoApplication.serverUrl;
        CalldoradoApplication.serverUrl = server.url();
    }

    @After
    public void stopServer() {
        CalldoradoApplication.serverUrl = defaultUrl;
        server.stop();
    }

    @Test
    public void knownNumberComesBackWithItsName() throws Exception {
        Intent end = send(searchFor("+4533123456"));
        Search search = (Search) parse(end).get(0);
        assertEquals("Nordhavn Pizzeria", Search.e(search));
        assertEquals(0, search.getStatusCode());
        // The first reply is a Search with status 0, and the isAb flag sent with the search comes
        // back inside requestBundle.
        assertTrue(end.getBundleExtra("requestBundle").getBoolean("isAb"));
    }

    @Test
    public void unknownNumberComesBackEmpty() throws Exception {
        Search search = (Search) parse(send(searchFor("+4512121212"))).get(0);
        assertFalse(Search.hasItems(search));
        // An unlisted number gives a Search with no items and status 100.
        assertEquals(100, search.getStatusCode());
    }

    @Test
    public void configRequestComesBackAsServerConfig() throws Exception {
        Intent request = new Intent(app, CalldoradoCommunicationService.class).putExtra("request", "config");
        ServerConfig config = (ServerConfig) parse(run(request)).get(0);
        assertEquals(0, config.getRet().intValue());
        assertEquals(2, config.W());
    }

    /** The SEARCH broadcast as PhoneStateHandler sends it. */
    private Intent searchFor(String number) {
        // The number's bytes are encrypted with a fresh IV, the result is encoded to text, and the
        // IV travels in its own extra.
        byte[] iv = CryptoHelper.generateIv();
        return new Intent("com.calldorado.android.intent.SEARCH").setPackage(app.getPackageName())
                .putExtra("iv", iv)
                .putExtra("phone", EncodingUtils.encode(CryptoHelper.encrypt(number.getBytes(), iv)))
                .putExtra("isAb", true)
                .putExtra("manualSearch", false);
    }

    /** Broadcasts, then runs the service the receiver started. */
    private Intent send(Intent broadcast) throws Exception {
        app.sendBroadcast(broadcast);
        // Idling delivers the broadcast, so the receiver has started the service before the next
        // line reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return run(shadowOf(app).getNextStartedService());
    }

    private Intent run(Intent request) throws Exception {
        final Intent[] end = new Intent[1];
        // The receiver is registered before the service starts, so a quick COMM_END is not missed.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) { end[0] = intent; }
        }, new IntentFilter("com.calldorado.android.intent.COMM_END"));
        Robolectric.buildService(CalldoradoCommunicationService.class, request).create().startCommand(0, 1);
        // Polls up to 1000 rounds of 10 ms, idling the main looper each time. If no COMM_END
        // arrives, end[0] stays null and the next line throws, failing the test.
        for (int i = 0; end[0] == null && i < 1000; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(end[0].getStringExtra("errorString"));
        // Every reply must carry no errorString and the clidInit from the client config.
        assertEquals(CalldoradoApplication.getInstance(app).getClientConfig().getClidInit(), end[0].getStringExtra("senderClidInit"));
        return end[0];
    }

    /** Decodes replyList as ServerReplyReceiver does. */
    private List<Object> parse(Intent end) throws Exception {
        // replyList is turned into UTF-8 bytes, decoded, turned back into text, and then parsed
        // into reply objects, in that order.
        byte[] encoded = end.getStringExtra("replyList").getBytes("UTF-8");
        return ReplyParser.parse(app, ByteConverter.toText(ReplyDecoder.decode(encoded)));
    }
}
