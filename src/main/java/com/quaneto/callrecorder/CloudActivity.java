package com.quaneto.callrecorder;

import android.support.v7.app.AppCompatActivity;

/**
 * The drawer's cloud-backup entry. It shows an empty screen under its title; no backup is done.
 */
public class CloudActivity extends AppCompatActivity {
}
