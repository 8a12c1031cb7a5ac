package app.callerid;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.actionreceiver.chain.SearchResultBroadcaster;

import java.util.Date;

/** Server replies as CalldoradoCommunicationService hands them on: COMM_END to ServerReplyReceiver. */
public final class TestReplies {

    /** Delivers a reply made of the given {"kind": ..., "data": ...} parts. */
    public static void deliver(Context context, String... parts) {
        CalldoradoApplication.getInstance(context).getClientConfig().setStartDate(new Date(0));
        new SearchResultBroadcaster(context).broadcast(null, "[" + String.join(",", parts) + "]", new Bundle());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
