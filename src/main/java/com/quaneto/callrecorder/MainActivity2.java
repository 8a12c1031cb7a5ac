/*
 * Home screen shown before the recordings list. Unless a stored PIN sends the launch to
 * ActivityPassword first, it shows an animated record layout whose tap opens MainActivity. Back
 * never leaves directly: it opens a dialog where only the exit button finishes the screen.
 */
package com.quaneto.callrecorder;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class MainActivity2 extends com.base.BaseCompatActivity implements View.OnClickListener {
    protected MainActivity2 activity;
    private Animation zoomAnimation;
    private LinearLayout letsRecordLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A stored PIN locks the app: opened from the launcher, the PIN screen comes first, and the
        // right PIN opens this screen again.
        if (Intent.ACTION_MAIN.equals(getIntent().getAction()) && !getSharedPreferences(getString(R.string.preference_category_password),
                MODE_PRIVATE).getString(getString(R.string.preference_key_password), "").isEmpty()) {
            startActivity(new Intent(this, ActivityPassword.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_home);

        // Used as the context for the intent in onClick and for the exit dialog, so it must be set
        // before either can run.
        activity = this;

        initViews();
    }

    private void initViews() {
        letsRecordLayout = (LinearLayout) findViewById(R.id.ll_lets_record);
        letsRecordLayout.setOnClickListener(this);


        //get the animation
        zoomAnimation = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.anim_zoom2);
        letsRecordLayout.startAnimation(zoomAnimation);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Only the record layout is handled; MainActivity opens on top and this screen stays
            // in the back stack beneath it.
            case R.id.ll_lets_record:
                Intent intent = new Intent(activity, MainActivity.class);
                startActivity(intent);

                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back is replaced by the exit dialog, so this screen closes only through its exit button.
        showExitDialog();
    }

    private void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder
                .setMessage(R.string.msg_exit)
                .setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Exit finishes this activity; cancel only dismisses the dialog and leaves
                        // the screen open.
                        finish();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create();
        builder.show();
    }


}
