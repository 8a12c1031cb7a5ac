/*
 * Builds a small microphone button for a Calldorado custom view and, when it is tapped, asks
 * RecordService to start recording the current call. getRootView creates the container and the
 * button, then reads two flags from the "ListenEnabled" preferences. The silentMode flag decides
 * whether the button is shown and clickable. The cdoCallRecordFeature flag decides whether the
 * view is returned at all. One tap sends a start command and then disables the button through the
 * shared voiceRecordingPossible field.
 */
package com.quaneto.callrecorder.cdonative;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.calldorado.android.ui.views.custom.CalldoradoCustomView;
import com.quaneto.callrecorder.R;
import com.quaneto.callrecorder.service.RecordService;

public class RecordButtonView extends CalldoradoCustomView {

    private Context context;
    private RelativeLayout container;
    /**
     * Set from the silentMode preference each time getRootView runs and cleared after a tap, so
     * one built view can start at most one recording.
     */
    private boolean voiceRecordingPossible = false;
    private ImageButton recordButton;
    public RecordButtonView(Context ctx) {
        super(ctx);
        this.context = ctx;
    }

    @Override
    public View getRootView() {

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(toPixels(30), toPixels(30));
        container = new RelativeLayout(context);
        container.setLayoutParams(layoutParams);

        RelativeLayout.LayoutParams btnLayoutParamas = new RelativeLayout.LayoutParams(toPixels(30), toPixels(30));
        btnLayoutParamas.addRule(RelativeLayout.CENTER_IN_PARENT);
        recordButton = new ImageButton(context);
        recordButton.setLayoutParams(btnLayoutParamas);
        recordButton.setBackgroundColor(Color.TRANSPARENT);
        recordButton.setClickable(true);
        recordButton.setPadding(toPixels(0), toPixels(0), toPixels(0), toPixels(0));
        recordButton.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_mic_black_48dp));
        recordButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // The default is false, so with no stored preference the button ends up hidden,
        // green-tinted and unclickable.
        voiceRecordingPossible = context.getSharedPreferences("ListenEnabled", Context.MODE_PRIVATE).getBoolean("silentMode", false);
        Log.d("WicActionFragment", "isVoiceRecordingPossible = " + voiceRecordingPossible);
        if (!voiceRecordingPossible) {
            recordButton.setVisibility(View.GONE);
        }
        Log.d("WicActionFragment", "isVoiceRecordingPossible = " + voiceRecordingPossible);
        if (voiceRecordingPossible) {
            recordButton.getDrawable().clearColorFilter();
            recordButton.setClickable(true);
        } else {
            // The same green filter is applied after a successful tap, so an unavailable button
            // and an already-used one look the same.
            recordButton.getDrawable().setColorFilter(Color.GREEN, PorterDuff.Mode.SRC_ATOP);
            recordButton.setClickable(false);
        }

        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.d("WicActionFragment","wic recording pressed");
                // The listener is attached even when the button is hidden, so the flag is checked
                // again here. It is false after the first tap, so later taps do nothing.
                if (voiceRecordingPossible) {
                    String name = getContactName();
                    String phoneNo = getPhoneNumber();

                    Log.d("WicActionFragment", "onClick()    name = " + name +",      phoneNo = " + phoneNo );

                    Intent recordingIntent = new Intent(context, RecordService.class);
                    // commandType 1 is the start command that MyPhoneReceiver also sends. Here
                    // silentMode is always true, and fromCdo marks the request as coming from this
                    // view.
                    recordingIntent.putExtra("commandType", 1);
                    recordingIntent.putExtra("phoneNumber", phoneNo);
                    recordingIntent.putExtra("name", name);
                    recordingIntent.putExtra("silentMode", true);
                    recordingIntent.putExtra("fromCdo", true);

                    Log.d("WicActionFragment","Sending start recording intent to host app -command = 1");
                    context.startService(recordingIntent);

                    recordButton.setClickable(false);
                    voiceRecordingPossible = false;
                    recordButton.getDrawable().setColorFilter(Color.GREEN, PorterDuff.Mode.SRC_ATOP);
                }
            }
        });

        container.addView(recordButton);

        // The container is built before this check, and when the feature flag is off (the
        // default), null is returned instead and the built view is not used.
        boolean enabled = context.getSharedPreferences("ListenEnabled", Context.MODE_PRIVATE).getBoolean("cdoCallRecordFeature", false);
        if (!enabled) {
            return null;
        } else {
            return container;
        }
    }
}
