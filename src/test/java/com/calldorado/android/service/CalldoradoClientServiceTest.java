/*
 * Binds the client service through the normal binding path and checks the hello message its binder
 * returns. Robolectric delivers a bindService result only for a component registered with the
 * shadow application, so the service's own onBind binder is registered first.
 */
package com.calldorado.android.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import com.calldorado.CardScreenGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Another app binds the client service and asks it for its hello message. */
@RunWith(RobolectricTestRunner.class)
public class CalldoradoClientServiceTest {

    @Test
    public void boundServiceAnswersWithThePackageItStored() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName name = new ComponentName(app, CalldoradoClientService.class);
        Intent bind = new Intent().setComponent(name);
        CalldoradoClientService service = Robolectric.setupService(CalldoradoClientService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(bind));
        // A one-slot array lets the anonymous connection pass the binder out, because it can only
        // touch effectively final locals.
        final IBinder[] bound = new IBinder[1];
        app.bindService(bind, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder binder) { bound[0] = binder; }

            @Override
            public void onServiceDisconnected(ComponentName componentName) { }
        }, Context.BIND_AUTO_CREATE);
        // onServiceConnected is posted to the main looper, so the looper must be idled before
        // bound[0] is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The expected text is the fixed prefix followed by the app's package name.
        assertEquals("Hellow from yaw=" + app.getPackageName(), CardScreenGroup.Stub.asInterface(bound[0]).getHelloMessage());
    }
}
