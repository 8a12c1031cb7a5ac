/*
 * Sets a base layout on creation, opens the "ListenEnabled" preferences file and builds a
 * com.c.a_2 from this activity.
 */
package com.quaneto.callrecorder;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;

public class BaseActivity extends android.support.v7.app.AppCompatActivity {
    SharedPreferences prefs;
    com.c.a_2 listenHelper;
    Activity activity;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        prefs = getSharedPreferences("ListenEnabled", MODE_PRIVATE);

        activity = this;

        listenHelper = new com.c.a_2(activity);

    }
}
