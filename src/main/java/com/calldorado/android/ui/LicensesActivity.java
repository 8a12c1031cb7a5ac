/*
 * Shows a screen whose single TextView displays the license text taken from the LabelStrings
 * instance for this activity.
 */
package com.calldorado.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import app.callerid.LabelStrings;

import com.calldorado.android.R;

public class LicensesActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_licenses);
        TextView textView = (TextView) findViewById(R.id.textView);
        // The layout must contain R.id.textView; otherwise findViewById returns null and the
        // setText call throws.
        textView.setText(LabelStrings.getInstance(LicensesActivity.this).licenseText);
    }
}
