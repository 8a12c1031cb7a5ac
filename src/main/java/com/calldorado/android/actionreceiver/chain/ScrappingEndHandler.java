/*
 * Consumes the SCRAPPING_COMM_END broadcast. When its senderClidInit extra equals this app's
 * clidInit, the serialized search it carries is stored in the client config inside a block
 * synchronized on searchLock. Other actions go to nextHandler, and no ready check applies.
 */
package com.calldorado.android.actionreceiver.chain;

import android.content.Context;
import android.content.Intent;

import com.calldorado.android.DebugLog;
import com.calldorado.data.Search;

public class ScrappingEndHandler extends IntentChainHandler {
    private final static String logTag = ScrappingEndHandler.class.getSimpleName();

    public ScrappingEndHandler(Context context) {
        super(context);
    }

    @Override
    public final void handleIntent(Intent intent) {
        if (intent.getAction().equals("com.calldorado.android.intent.SCRAPPING_COMM_END")) {
            DebugLog.debug(logTag, " processing intent ...");
            this.intent = intent;

            String str = null;
            // An exception while reading the extra is logged and leaves str null, so the intent is
            // then ignored.
            try {
                str = intent
                        .getStringExtra("senderClidInit");
            } catch (Exception e) {
                DebugLog.debug(logTag, "No senderPid - old client");
            }
            // A missing or different sender clidInit means the intent is consumed without any
            // change and is not forwarded.
            if (str != null && str.equals(app.getClientConfig().getClidInit())) {
                String errorString = intent
                        .getStringExtra("errorString");
                Search search = (Search) intent
                        .getSerializableExtra("search");
                DebugLog.debug(logTag, "search = " + String.valueOf(search) + ": errors = " + errorString);
                // synchronized takes searchLock's monitor, not the ReentrantLock itself, so
                // isHeldByCurrentThread reports only a hold acquired through lock().
                synchronized (searchLock) {
                    DebugLog.debug(logTag,
                            "Lock held by processSearch: " +
                                    String.valueOf(searchLock.isHeldByCurrentThread()));
                    // A null search leaves the stored search as it is.
                    if (search != null) {
                        app.getClientConfig().setSearch(search);
                    }
                }
            }
        } else if (nextHandler != null) {
            nextHandler.handleIntent(intent);
        }
    }
}
