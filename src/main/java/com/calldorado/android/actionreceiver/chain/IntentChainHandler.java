/*
 * Base class for a chain of responsibility over broadcast intents. Each handler either consumes an
 * intent it recognises or passes it to nextHandler, which is wired through setNextHandler. Every
 * instance records the current time at construction and compares it with the client config's start
 * date to fix the ready flag, which subclasses use to gate their work. The protected helpers
 * delegate to IntentActions with the stored context; dispatchAction also passes the intent that a
 * subclass saved in the intent field.
 */
package com.calldorado.android.actionreceiver.chain;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import core.ChainHelper;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.util.IntentActions;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.locks.ReentrantLock;

public abstract class IntentChainHandler {
    private static final String logTag = IntentChainHandler.class.getSimpleName();
    /**
     * This lock is shared by every handler. ScrappingEndHandler synchronizes on this object's
     * monitor while it stores a search.
     */
    public final static ReentrantLock searchLock = new ReentrantLock();
    public static volatile boolean initialized = false;

    protected final static ChainHelper helper = new ChainHelper();

    protected IntentChainHandler nextHandler;
    /**
     * Field initializers run before the constructor body, so now is already set when the
     * constructor compares it with lastUpdate.
     */
    protected final Date now = Calendar.getInstance(TimeZone.getDefault()).getTime();
    protected final Date lastUpdate;
    protected Intent intent;
    protected Context context;
    protected boolean ready;

    protected CalldoradoApplication app;

    public IntentChainHandler(Context context) {
        this.context = context;
        app = CalldoradoApplication.get(context.getApplicationContext());
        lastUpdate = new Date(app.getClientConfig()
                .getStartDate().getTime());
        // ready is fixed for the handler's lifetime. after() is strict, so a start date equal to
        // now gives false and the handler never becomes ready.
        ready = now.after(lastUpdate);
    }

    public abstract void handleIntent(Intent intent);

    public final void setNextHandler(IntentChainHandler nextHandler) {
        this.nextHandler = nextHandler;
    }

    protected final Bundle loadBundle(String packageName) {
        return IntentActions.getBundle(this.context, packageName);
    }

    protected final void startAction(String from) {
        IntentActions.triggerSend(this.context, from);
    }

    /**
     * The subclass must assign this.intent first; otherwise whatever value is stored there,
     * possibly null, is dispatched.
     */
    protected final void dispatchAction() {
        IntentActions.dispatch(this.context, this.intent, this.ready);
    }

    protected final void runFallback() {
        IntentActions.runFallback(this.context);
    }

}
