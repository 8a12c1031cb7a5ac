package app.callerid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.ClientConfig;
import com.calldorado.android.actionreceiver.chain.SearchResultBroadcaster;
import com.calldorado.android.service.CalldoradoCommunicationService;

import org.robolectric.Robolectric;

import java.util.Objects;

import server.CallerIdServer;

/** Server replies as CalldoradoCommunicationService hands them on: COMM_END to ServerReplyReceiver. */
public final class TestReplies {

    /** Delivers a reply made of the given {"kind": ..., "data": ...} parts. */
    public static void deliver(Context context, String... parts) {
        new SearchResultBroadcaster(context).broadcast(null, "[" + String.join(",", parts) + "]", new Bundle());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The SDK's config request answered by the caller-ID stand-in; returns once the reply is applied. */
    public static void fetchConfig(Context context, CallerIdServer server) throws InterruptedException {
        Application app = (Application) context.getApplicationContext();
        String defaultUrl = CalldoradoApplication.serverUrl;
        CalldoradoApplication.serverUrl = server.url();
        try {
            ClientConfig config = CalldoradoApplication.getInstance(app).getClientConfig();
            String before = config.getServerReply();
            Robolectric.buildService(CalldoradoCommunicationService.class,
                    new Intent(app, CalldoradoCommunicationService.class).putExtra("request", "config")).create().startCommand(0, 1);
            // ServerReplyReceiver keeps the reply's text in the main-thread step that applies it
            for (int i = 0; Objects.equals(before, config.getServerReply()) && i < 500; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            CalldoradoApplication.serverUrl = defaultUrl;
        }
    }

    /** A config reply whose SDK start lies the given days ahead, with the id the server gives this installation. */
    public static String config(int days) {
        return "{\"kind\":\"config\",\"data\":{\"ret\":0,\"u\":" + days + ",\"o\":false,\"p\":false,\"guid\":\"test-guid\"}}";
    }

    /**
     * The server's first config reply turns the SDK on at once; the chain acts from the next moment
     * on. The services that the reply started are left out of what the test reads next.
     */
    public static void activate(Context context) {
        deliver(context, config(0));
        shadowOf((Application) context.getApplicationContext()).clearStartedServices();
        try {
            Thread.sleep(2);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
