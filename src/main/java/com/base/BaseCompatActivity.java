package com.base;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the landing screen: an AppCompat activity, so its dialogs and views take the AppCompat theme.
 */
public class BaseCompatActivity extends AppCompatActivity {
}
