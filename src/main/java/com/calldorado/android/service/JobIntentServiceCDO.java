/*
 * Serves as an abstract Service base with a class-keyed map and a lock that all instances share,
 * plus a per-instance list that is created only below Android O.
 */
package com.calldorado.android.service;

import android.app.Service;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class JobIntentServiceCDO extends Service{

    static final HashMap<Class, Object> instancesByClass = new HashMap<Class, Object>();
    static final Object LOCK = new Object();

    public static boolean debugLogging = false;


    final ArrayList<Object> compatWorkQueue;

    public JobIntentServiceCDO() {
        // The compat work queue is only used below Android O
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            compatWorkQueue = null;
        } else {
            compatWorkQueue = new ArrayList<>();
        }
    }
}
