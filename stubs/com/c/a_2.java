package com.c;

import android.app.Activity;

/**
 * Stand-in for the obfuscated "listen helper" library class that BaseActivity creates with its
 * activity. The app calls no member of it, so it only keeps the activity.
 */
public class a_2 {
    private final Activity activity;

    public a_2(Activity activity) {
        this.activity = activity;
    }
}
