/*
 * Keeps at most one MediaRecorder in recorder, with its open FileOutputStream in output. armed
 * marks a start that waits for off-hook, and offHook marks a call that is already off-hook, so
 * start and off-hook can arrive in either order. After each command, onStartCommand stops the
 * service once nothing is armed, recording or off-hook. startRecording and stopRecording share
 * recordingPath, phoneNumber and callType, and release frees the recorder and stream on every
 * path.
 */
package com.quaneto.callrecorder.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.quaneto.callrecorder.R;
import com.quaneto.callrecorder.utils.DatabaseHelper;
import com.quaneto.callrecorder.utils.FileHelper;
import com.quaneto.callrecorder.utils.NotificationHelper;
import com.quaneto.callrecorder.utils.RecordingStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Records calls on the commands that MyPhoneReceiver, RecordButtonView and MainActivity send in
 * "commandType": 1 start (phoneNumber, silentMode, name, fromCdo), 2 off-hook (phoneNumber),
 * 3 idle, 6 auto-record on, 7 auto-record off. A start arms the call and recording runs from
 * off-hook to idle; a start from the call screen (fromCdo) records at once. With auto-record off
 * (silentMode) or an unconfirmed "always ask", only the call screen's start records. When a
 * recording stops, its call-log row with the call type ("0" incoming) is written under the file
 * name without its extension, which makes the Inbox list it.
 */
public class RecordService extends Service {
    private static final int NOTIFICATION_ID = 1987;
    /** Indexed by the file-format setting, like RecordingStorage.fileExtensions. */
    private static final int[] OUTPUT_FORMATS = {MediaRecorder.OutputFormat.THREE_GPP,
            MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.OutputFormat.AMR_NB};
    /**
     * Uses the same index as OUTPUT_FORMATS: format 1 pairs MPEG_4 with AAC, and formats 0 and 2
     * record AMR_NB.
     */
    private static final int[] AUDIO_ENCODERS = {MediaRecorder.AudioEncoder.AMR_NB,
            MediaRecorder.AudioEncoder.AAC, MediaRecorder.AudioEncoder.AMR_NB};

    private MediaRecorder recorder;
    private FileOutputStream output;
    private String recordingPath;
    private String phoneNumber;
    private String callType;
    private boolean armed;
    private boolean offHook;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // A missing commandType reads as 0; values other than 1, 2, 3 and 7 change no state.
            int command = intent.getIntExtra("commandType", 0);
            Log.d("RecordService", "command " + command);
            switch (command) {
                case 1:
                    start(intent);
                    break;
                case 2:
                    offHook = true;
                    // If a start came first, recording begins now; otherwise offHook lets a later
                    // start record at once.
                    if (armed) {
                        startRecording();
                    }
                    break;
                case 3:
                    // Idle saves any recording and clears both flags and the shared always-ask
                    // answer, so the next call must be confirmed again.
                    stopRecording();
                    armed = false;
                    offHook = false;
                    RecordingStorage.userConfirmedRecording = false;
                    break;
                case 7:
                    // Auto-record off also drops a pending start before stopping a running
                    // recording.
                    armed = false;
                    stopRecording();
                    break;
                default:
                    break;
            }
        }
        // Example: a start with silentMode and no off-hook call leaves armed false and recorder
        // null, so stopSelf runs at once.
        if (!armed && recorder == null && !offHook) {
            stopSelf();
        }
        // A killed service is not restarted by the system, so the state in these fields ends with
        // it.
        return START_NOT_STICKY;
    }

    private void start(Intent intent) {
        boolean fromCdo = intent.getBooleanExtra("fromCdo", false);
        boolean alwaysAsk = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean(getString(R.string.preference_key_always_ask), false);
        // A start while recording is ignored; otherwise a non-call-screen start is refused under
        // silentMode or an unconfirmed always-ask.
        if (recorder != null || (!fromCdo && (intent.getBooleanExtra("silentMode", false)
                || (alwaysAsk && !RecordingStorage.userConfirmedRecording)))) {
            return;
        }
        phoneNumber = intent.getStringExtra("phoneNumber");
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Ringing at start time marks an incoming call, "0"; any other call state stores "1".
        callType = telephony.getCallState() == TelephonyManager.CALL_STATE_RINGING ? "0" : "1";
        armed = true;
        if (fromCdo || offHook) {
            startRecording();
        }
    }

    private void startRecording() {
        // Cleared first so a failed start does not leave the call armed for a later off-hook.
        armed = false;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            // The setting indexes both arrays, e.g. "1" gives MPEG_4 with AAC; a non-number or an
            // index outside 0 to 2 throws into the catch.
            int format = Integer.parseInt(prefs.getString(getString(R.string.preference_key_file_format),
                    getString(R.string.preference_file_format_default_value)));
            recordingPath = FileHelper.buildRecordingPath(this, phoneNumber, false, null);
            recorder = new MediaRecorder();
            recorder.setAudioSource(Integer.parseInt(prefs.getString(getString(R.string.preference_key_audio_source),
                    String.valueOf(MediaRecorder.AudioSource.MIC))));
            recorder.setOutputFormat(OUTPUT_FORMATS[format]);
            recorder.setAudioEncoder(AUDIO_ENCODERS[format]);
            output = new FileOutputStream(recordingPath);
            // The recorder writes through the stream's descriptor, so output must stay open until
            // release.
            recorder.setOutputFile(output.getFD());
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            Log.e("RecordService", "recording could not start", e);
            // A failed start frees what was created and deletes the partial file; no notification
            // is shown.
            release();
            FileHelper.deleteFile(recordingPath);
            return;
        }
        if (prefs.getBoolean(getString(R.string.preference_key_enable_notification), true)) {
            new NotificationHelper(this).showNotification(NOTIFICATION_ID, R.drawable.ic_mic_black_48dp,
                    getString(R.string.app_name), phoneNumber);
        }
    }

    /**
     * Stops a running recording and writes its database rows; a recording that fails to stop is
     * deleted.
     */
    private void stopRecording() {
        if (recorder == null) {
            return;
        }
        // MediaRecorder.stop throws a RuntimeException when no valid audio was captured, such as a
        // call ending right after start.
        boolean saved = true;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            Log.e("RecordService", "recording could not stop", e);
            saved = false;
        }
        release();
        new NotificationHelper(this).cancelNotification(NOTIFICATION_ID);
        if (!saved) {
            FileHelper.deleteFile(recordingPath);
            return;
        }
        String name = new File(recordingPath).getName();
        DatabaseHelper db = new DatabaseHelper(this);
        // The key drops the extension, e.g. "d20240131120000p123.3gp" becomes
        // "d20240131120000p123".
        db.insertCallLog(name.substring(0, name.lastIndexOf('.')), callType);
        db.close();
    }

    private void release() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        if (output != null) {
            try {
                output.close();
            } catch (IOException ignore) {
            }
            output = null;
        }
    }

    @Override
    public void onDestroy() {
        // A recording still running at destruction is stopped and saved as it would be on idle.
        stopRecording();
        super.onDestroy();
    }
}
