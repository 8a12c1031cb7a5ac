/*
 * Handles phone-state and new-outgoing-call broadcasts as one link in an intent handler chain,
 * tracking each call in the shared CallEvent and deciding what to show while it runs and after it
 * ends. When a call starts ringing or goes off-hook, startCallSearch resets the search state,
 * fills the in-call overlay through WICController from local contacts or from a pending lookup,
 * and may send an encrypted search broadcast. When the call returns to idle, the duration is
 * worked out and onCallEnded either handles the result at once or starts a thread that waits on
 * searchLock while the inherited initialized flag is set. handleServerResult then picks whether
 * startAfterCall opens the after-call activity, and with which bundle. Intents this handler does
 * not act on, and every intent while the feature is off and blocking is not requested, are passed
 * to nextHandler.
 */
package com.calldorado.android.actionreceiver.chain;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import app.callerid.CallBlocker;
import app.callerid.CallEndCallback;
import app.callerid.CallEvent;
import app.callerid.CallLogHelper;
import app.callerid.LabelStrings;
import callerid.NamedThread;
import callerid.StringChecks;

import com.calldorado.analytics.StatsReceiver;
import com.calldorado.android.AdSettings;
import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.ClientConfig;
import com.calldorado.android.DebugLog;
import com.calldorado.android.ad.AdLoadingService;
import com.calldorado.android.blocking.BlockingHelper;
import com.calldorado.android.contact.Contact;
import com.calldorado.android.contact.ContactApi;
import com.calldorado.android.db.dao.EventDatabase;
import com.calldorado.android.db.dao.EventModel;
import com.calldorado.android.ui.wic.WICController;
import com.calldorado.data.Address;
import com.calldorado.data.Email;
import com.calldorado.data.Item;
import com.calldorado.data.NoShowList;
import com.calldorado.data.Phone;
import com.calldorado.data.Search;
import com.calldorado.data.Setting;
import com.calldorado.data.Url;
import com.calldorado.manual_search.ManualSearchHelper;
import com.calldorado.util.CryptoHelper;
import com.calldorado.util.EncodingUtils;
import com.calldorado.util.PermissionUtil;
import com.calldorado.util.PhoneNumberFormatter;
import com.calldorado.util.PhoneUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class PhoneStateHandler extends IntentChainHandler {

    /**
     * Builds a string of 23 - mult*9 characters, so mult 0 gives 23 and mult 1 gives 14. The first
     * byte is keyLen*6+97. Each following byte is the previous byte minus encoded[keyIndex] minus
     * 8. keyIndex starts at shift+5 because it is incremented before the first read, and it
     * advances by one per character.
     */
    private static String decodeString(short mult, byte shift, byte keyLen) {
        int value = keyLen * 6 + 97;
        int length = 23 - mult * 9;
        int keyIndex = shift + 4;
        byte[] encoded = encodedBytes;
        byte[] decoded = new byte[length];
        int last = length - 1;
        int i;
        if (encoded == null) {
            i = 0;
            value = -keyIndex + value - 8;
        } else {
            i = 0;
        }
        // The current value is written before the end check, so the last slot receives the value
        // derived from the previous table byte, and no byte is read past the final character.
        while (true) {
            keyIndex++;
            decoded[i] = (byte) value;
            if (i == last) {
                // The String(byte[], int hibyte) constructor maps each byte to a char whose high
                // byte is zero, so each decoded byte becomes exactly one char.
                return new String(decoded, 0);
            }
            byte next = encoded[keyIndex];
            i++;
            value = -next + value - 8;
        }
    }

    /**
     * Filled by the static initializer before any instance exists. The call sites read indices 4,
     * 5 and 38 of this array to derive the arguments they pass to decodeString.
     */
    private static byte[] encodedBytes = null;
    private static int scrambleSeed = 230;

    private static void initEncodedData() {
        encodedBytes = new byte[]{41, -76, 72, 94, -21, 2, -22, -5, -2, -3, 46, -61,
                -20, -7, -14, 7, -17, -14, 62, -29,
                -52, -7, -14, 7, -27, -4, -6, -23,
                28, -25, -10, -16, 2, -14, -6, 15,
                -27, -20, 0};
    }

    /**
     * Tag used for every DebugLog call in this class.
     */
    static final String TAG = PhoneStateHandler.class.getSimpleName();

    /**
     * Set when blocking is configured but the feature itself is disabled or not ready. Nothing in
     * this class resets it to false, so it holds for the rest of this instance's life. It lets
     * phone-state intents through only far enough to run the block checks.
     */
    private boolean blockingNotCdoActivated = false;

    private AdSettings adSettings;
    /**
     * Snapshot of the shared CallEvent state, taken at construction. Each intent's state is
     * compared against it, so a repeated broadcast for the same state is ignored. Inside this
     * class it is written again only by onCallEnded.
     */
    private int previousState;
    /**
     * Readable form of previousState, used only in debug output.
     */
    private String previousStateName;

    /**
     * Read through the inherited app in the constructor. onCallEnded reads a second config from
     * the core into a local variable that shadows this field.
     */
    ClientConfig clientConfig;
    Context appContext;
    WICController wicController;
    private Setting setting;
    /**
     * Call data shared through app, so the state and number written here survive into later
     * handlers that read the same CallEvent.
     */
    CallEvent callEvent;

    static {
        // Must run before any decodeString call, because the call sites read encodedBytes
        // directly.
        initEncodedData();
    }

    /**
     * Copies the config, the overlay controller and the shared CallEvent from the inherited app.
     * callEvent is dereferenced here, so app.getCallEvent() must not return null.
     */
    public PhoneStateHandler(Context appContext) {
        super(appContext);
        this.appContext = appContext;
        clientConfig = app.getConfig();
        wicController = app.getWic();
        callEvent = app.getCallEvent();
        previousState = callEvent.getState();
        previousStateName = PhoneUtils.stateName(this.previousState);
        this.adSettings = app.getAdSettings();
    }

    /**
     * Handles three cases. The SMS after-call extra goes straight to onCallEnded. An active or
     * blocking-only setup processes the phone-state and outgoing-call actions. Anything else is
     * forwarded to nextHandler. The setting is loaded on every branch, because onCallEnded and
     * startCallSearch dereference it.
     */
    @Override
    public void handleIntent(final Intent intent)
    {
        this.intent = intent;

        if(callEvent != null)
            callEvent.setBlocked(false);
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            DebugLog.debug(TAG, "CanDrawOverlay=" + PermissionUtil.canDrawOverlay(appContext));
        }
        // This extra skips every state and activation check. It ends the call with a duration of 0
        // and the idle state, so the after-call logic runs as if a call had just finished.
        if(intent.getBooleanExtra("shouldTriggerAcFromSms", false)) {
            DebugLog.debug(TAG, "processIntent()   starting Aftercall after sending a sms");
            setting = app.getSettingProvider().getSetting();
            onCallEnded(0, TelephonyManager.CALL_STATE_IDLE);
        } else {
            CallLogHelper.getInstance(appContext).readFeatureConfig();

            setting = app.getSettingProvider().getSetting();
            DebugLog.debug(TAG, "isDisabled = " + setting.isDisabled()
                    + ", isActivated = " + ready
                    + ", blockActivated = " + app.getConfig().isBlockingEnabled());

            boolean disabled = setting.isDisabled();
            // Example: with blocking enabled and the setting disabled, the flag turns on, and the
            // check below still admits the intent through its first operand even though the
            // feature is off.
            if (app.getConfig().isBlockingEnabled() && (disabled || !ready)) {
                blockingNotCdoActivated = true;
                DebugLog.debug(TAG, "blockingButNotCdoActivated = " + blockingNotCdoActivated);
            }

            // Reads as blockingNotCdoActivated || (!disabled && ready), because && binds tighter
            // than ||.
            if (blockingNotCdoActivated || !disabled && ready) {

                if (intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {

                    DebugLog.info(TAG, "ACTION PHONE_STATE");
                    DebugLog.debug(TAG, "Intent extra: " + PhoneUtils.extrasToString(intent));

                    final int currentState = PhoneUtils.getCallState(intent);
                    DebugLog.debug(TAG, "currentState: " + PhoneUtils.stateName(currentState)
                            + ", previousState: " + previousStateName);

                    // Equal states mean a duplicate broadcast, which is only logged. Without this
                    // check, a second RINGING broadcast would start another search and request
                    // another ad.
                    if (previousState != currentState) {
                        // The extra may be absent, so the number can be null here and is stored as
                        // null in that case.
                        final String extraIncomingNumber = (intent.getExtras() != null) ? intent.getExtras().getString(TelephonyManager.EXTRA_INCOMING_NUMBER) : null;

                        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && extraIncomingNumber == null) {
                            DebugLog.warn(TAG, "Private(hidden) number");
                            StatsReceiver.logEventDirect(appContext, "missedcallphonebookunknownnoshow");
                        }

                        // The new state goes into the shared CallEvent so that the next snapshot
                        // of previousState, and the activity check in startCallerIdActivity, see
                        // it.
                        callEvent.setState(currentState);

                        // After a NEW_OUTGOING_CALL broadcast, the number taken from that intent
                        // is kept. Otherwise the incoming extra is saved only when the call moves
                        // to a non-idle state from a state other than ringing. Example: IDLE to
                        // RINGING saves it, while RINGING to OFFHOOK keeps the number saved while
                        // ringing.
                        if(!callEvent.getLastAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
                            if (currentState != TelephonyManager.CALL_STATE_IDLE && previousState != TelephonyManager.CALL_STATE_RINGING) {
                                DebugLog.debug(TAG, "Saving phone number: " + extraIncomingNumber);
                                callEvent.setPhoneNumber(extraIncomingNumber);
                            } else {
                                DebugLog.debug(TAG, "Current state is IDLE, not setting phone number");
                            }
                        } else {
                            DebugLog.debug(TAG, "Last phonestate intent was " + Intent.ACTION_NEW_OUTGOING_CALL);
                        }

                        // Resetting the last action means a later phone-state broadcast for a new
                        // call may overwrite the number again.
                        callEvent.setLastAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);

                        DebugLog.debug(TAG, "EXTRA_INCOMING_NUMBER: " + extraIncomingNumber);

                        app.getStatsManager().refresh(appContext);

                        switch (currentState) {
                            case TelephonyManager.CALL_STATE_IDLE: {

                                DebugLog.debug(TAG, "Destroyed from CALL_STATE_IDLE");
                                // The overlay is torn down as soon as the call goes idle, before
                                // any after-call decision is made.
                                wicController.destroy(true, "CALLSTATE IDLE");

                                long timeWhenTheLastStateChangeWasInitiated = System.currentTimeMillis();
                                // Wall-clock length from the start time kept in CallEvent.
                                // Example: a start of 10_000 ms and a now of 75_500 ms give 65_500
                                // ms, stored below as 65 seconds.
                                final long callLength = timeWhenTheLastStateChangeWasInitiated - callEvent.getCallStartTime();
                                SimpleDateFormat sdfCallLength = new SimpleDateFormat("mm:ss:ms");
                                SimpleDateFormat sdfTimes = new SimpleDateFormat("HH:mm:ss:ms");

                                if (callEvent.isIncoming()) {
                                    DebugLog.debug(TAG, "CALL_STATE_IDLE 3");
                                    // Idle after off-hook means an answered incoming call. Idle
                                    // straight after ringing means a missed call, which is marked
                                    // not completed and reported to CallBlocker.
                                    if (previousState == TelephonyManager.CALL_STATE_OFFHOOK) {
                                        DebugLog.debug(TAG, "CALL_STATE_IDLE 4");

                                        DebugLog.debug(TAG, "TimeWhenLastStateChangeWasInitiated: " + sdfTimes.format(timeWhenTheLastStateChangeWasInitiated));
                                        DebugLog.debug(TAG, "PhoneStateData.getTimeWhenCallWasInitiated(): " + sdfTimes.format(callEvent.getCallStartTime()));
                                        DebugLog.debug(TAG, "CallLength without reading the log: " + sdfCallLength.format(callLength));

                                        callEvent.setDurationSec(callLength / 1000);
                                        callEvent.setCurrentCallCompleted(true);

                                    } else {
                                        DebugLog.debug(TAG, "CALL_STATE_IDLE 5");
                                        callEvent.setDurationSec(0);
                                        callEvent.setCurrentCallCompleted(false);
                                        CallBlocker.onMissedCall(appContext, callEvent);
                                    }
                                    // Both incoming branches finish through onCallEnded, passing
                                    // the wall-clock length.
                                    onCallEnded(callLength, currentState);
                                }

                                // Outgoing
                                else {
                                    DebugLog.debug(TAG, "CALL_STATE_IDLE 6");
                                    DebugLog.debug(TAG, "phoneStateData.hasReadCallLogPermission() " + PhoneUtils.hasCallLogPermission(appContext) + " previousState:" + previousState);
                                    // An outgoing call that never reached off-hook produces no
                                    // after-call handling here.
                                    if (previousState == TelephonyManager.CALL_STATE_OFFHOOK) {
                                        if (PhoneUtils.hasCallLogPermission(appContext)) {
                                            DebugLog.debug(TAG, "CALL_STATE_IDLE 7");

                                            DebugLog.debug(TAG, "TimeWhenLastStateChangeWasInitiated: " + sdfTimes.format(timeWhenTheLastStateChangeWasInitiated));
                                            DebugLog.debug(TAG, "PhoneStateData.getTimeWhenCallWasInitiated(): " + sdfTimes.format(callEvent.getCallStartTime()));
                                            DebugLog.debug(TAG, "CallLength without reading the log: " + sdfCallLength.format(callLength));

                                            // With call-log access, the duration comes from the
                                            // log asynchronously. The callback posts to the main
                                            // looper, so onCallEnded and the overlay calls run on
                                            // the main thread, using the duration that
                                            // readCallDurationFromLog stored in callEvent.
                                            CallLogHelper.getInstance(appContext).readCallDurationFromLog(callEvent, new CallEndCallback() {
                                                @Override
                                                public void onFinished() {
                                                    new android.os.Handler(appContext.getMainLooper())
                                                            .post(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    onCallEnded(callEvent.getDurationSec() * 1000, currentState);
                                                                }
                                                            });

                                                }
                                            });
                                        } else {
                                            DebugLog.debug(TAG, "CALL_STATE_IDLE 8");
                                            // Without log access, the duration falls back to
                                            // wall-clock time.
                                            callEvent.setDurationSec((System.currentTimeMillis() - callEvent.getCallStartTime()) / 1000);
                                            // The call counts as completed only when it lasted
                                            // longer than the no-answer timeout. Example: a 30_000
                                            // ms timeout is 30 s, so a 45 s call is completed and
                                            // a 20 s call is not.
                                            callEvent.setCurrentCallCompleted(callEvent.getDurationSec() > app.getConfig().getNoAnswerTimeoutMs() / 1000);
                                            onCallEnded(callLength, currentState);
                                        }
                                        DebugLog.debug(TAG, "phoneStateData - setCurrentCallCompleted= " + callEvent.isCurrentCallCompleted());
                                    }
                                }
                                break;
                            }
                            case TelephonyManager.CALL_STATE_OFFHOOK: {
                                DebugLog.debug(TAG, "CALL_STATE_OFFHOOK 1");
                                callEvent.setStateChangeTime(System.currentTimeMillis());

                                // Only the IDLE to OFFHOOK transition starts a search here, which
                                // is the path an outgoing call takes. An answered incoming call
                                // arrives via RINGING, which has already started its search.
                                if (previousState == TelephonyManager.CALL_STATE_IDLE) {
                                    callEvent.setRinging(false);
                                    DebugLog.debug(TAG, callEvent.toString());
                                    // Passes isAb true for the search broadcast and hasResult
                                    // false for the overlay.
                                    startCallSearch(true, false);
                                    StatsReceiver.logPhoneStateRinging(appContext);
                                    // Ad type 3 is used for outgoing calls, matching the
                                    // incoming/outgoing split in onCallEnded.
                                    AdLoadingService.requestAd(appContext, 3, "START_CALL_INTENT");
                                }
                                break;
                            }
                            case TelephonyManager.CALL_STATE_RINGING: {
                                DebugLog.debug(TAG, "CALL_STATE_RINGING 1");

                                StatsReceiver.logPhoneStateRinging(appContext);
                                callEvent.setRinging(true);
                                // The number saved earlier in this handler or by the outgoing-call
                                // branch.
                                final String number = callEvent.getPhoneNumber();
                                String packageName;
                                // Resolves a class whose name decodeString builds from
                                // encodedBytes, finds a no-argument method by a second built name,
                                // and invokes it on appContext. The resulting String is what
                                // StringChecks.isCiaActivated is given.
                                try {
                                    byte first = (byte) encodedBytes[38];
                                    Class<?> target = Class.forName(decodeString(first, (byte) (first - 1), (byte) encodedBytes[38]));
                                    byte second = (byte) (encodedBytes[5] - 1);
                                    byte third = (byte) -encodedBytes[4];
                                    packageName = (String) target.getMethod(decodeString(second, third, (byte) (third & 3)), (Class<?>[]) null)
                                            .invoke(appContext, (Object[]) null);
                                } catch (Throwable e) {
                                    // Reflection wraps a failure inside the invoked method, so its
                                    // cause is rethrown in preference to the wrapper itself.
                                    // Either way the failure propagates unchecked and ends
                                    // handleIntent.
                                    Throwable cause = e.getCause();
                                    if (cause != null) {
                                        throw sneakyThrow(cause);
                                    }
                                    throw sneakyThrow(e);
                                }
                                // The two branches are exclusive: a true check blocks the call
                                // outright, and only otherwise does the configured block mode
                                // decide whether BlockingHelper runs.
                                if (StringChecks.isCiaActivated(packageName)) {
                                    DebugLog.debug(TAG, "CIA activated");
                                    CallBlocker.blockCall(appContext, callEvent, number);
                                } else {
                                    int blockType = app.getConfig().getBlockMode();
                                    // Blocking is checked for type 2, or for type 1 when blocking is enabled
                                    if (blockType != 0 && (blockType == 2 || blockType == 1 && app.getConfig().isBlockingEnabled())) {
                                        DebugLog.debug(TAG, "Checking block");
                                        BlockingHelper.checkBlock(appContext, callEvent, number);
                                    }
                                }
                                // In blocking-only mode, processing stops here, after the block
                                // checks, so no overlay, search or ad request starts.
                                if (blockingNotCdoActivated) {
                                    StatsReceiver.logEventDirect(appContext, "completedcallincomingphonebookunknownnoshow");
                                    break;
                                }

                                // This time stamp, set when ringing starts, is the one CallEvent
                                // holds for the rest of the incoming call.
                                callEvent.setStateChangeTime(System.currentTimeMillis());

                                // Passes isAb false for the search broadcast and hasResult true
                                // for the overlay.
                                startCallSearch(false, true);

                                DebugLog.debug(TAG, callEvent.toString());
                                AdLoadingService.requestAd(appContext, 2, "START_CALL_INTENT");

                                break;
                            }
                            default: {
                                break;
                            }

                        }
                    } else {
                        DebugLog.warn(TAG, "No state changes, returning...");
                    }
                } else if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {

                    DebugLog.info(TAG, "ACTION NEW_OUTGOING_CALL");
                    DebugLog.debug(TAG, "Intent extra: " + PhoneUtils.extrasToString(intent));

                    // Blocking-only mode does not record outgoing numbers, so the intent is
                    // forwarded instead.
                    if (!disabled && ready) {
                        String extraPhoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
                        DebugLog.debug(TAG, "Previous saved number: " + callEvent.getPhoneNumber());

                        String extraResultData = intent.getStringExtra("resultData");
                        DebugLog.debug(TAG, "Extra result data: " + extraResultData);
                        // EXTRA_PHONE_NUMBER is preferred, and the "resultData" extra is the
                        // fallback.
                        String toTrim = (extraPhoneNumber != null) ?
                                extraPhoneNumber :
                                extraResultData;

                        DebugLog.debug(TAG, "EXTRA_PHONE_NUMBER: " + toTrim);
                        String trimmedNumber = PhoneUtils.trimNumber(toTrim);
                        DebugLog.debug(TAG, "trimmed: " + trimmedNumber);
                        callEvent.setPhoneNumber(trimmedNumber);
                        callEvent.setRinging(false);
                        // Marks the outgoing call so that the phone-state broadcasts which follow
                        // do not replace this number with the empty incoming extra.
                        callEvent.setLastAction(Intent.ACTION_NEW_OUTGOING_CALL);

                        String packageName;
                        // The same reflective lookup as in the ringing case, feeding the same
                        // string check.
                        try {
                            byte first = (byte) encodedBytes[38];
                            Class<?> target = Class.forName(decodeString(first, (byte) (first - 1), (byte) encodedBytes[38]));
                            byte second = (byte) (encodedBytes[5] - 1);
                            byte third = (byte) -encodedBytes[4];
                            packageName = (String) target.getMethod(decodeString(second, third, (byte) (third & 3)), (Class<?>[]) null)
                                    .invoke(appContext, (Object[]) null);
                        } catch (Throwable e) {
                            Throwable cause = e.getCause();
                            if (cause != null) {
                                throw sneakyThrow(cause);
                            }
                            throw sneakyThrow(e);
                        }

                        // When the check passes, any blocked flag left on CallEvent is cleared so
                        // the outgoing call is not treated as blocked.
                        if(StringChecks.isCiaActivated(packageName))
                        {
                            DebugLog.info(TAG, "!!!!!!!!!!!!IN CIAx2!!!!!!!!!!!");

                            if(callEvent.isBlocked())
                                callEvent.setBlocked(false);
                        }
                    } else {
                        DebugLog.debug(TAG, "cdo deactivated2");
                        // The stats queue is flushed only when the setting is disabled, not merely
                        // when the handler is not ready.
                        if (disabled) {
                            StatsReceiver.sendStatsQueue(appContext);
                        }
                        if (nextHandler != null) {
                            nextHandler.handleIntent(intent);
                        }
                        StatsReceiver.logEventDirect(appContext, "redialphonebookunknownnoshow");
                    }

                } else {
                    // Actions other than phone-state and new-outgoing-call belong to later
                    // handlers in the chain.
                    DebugLog.debug(TAG, "Next log1");
                    if (nextHandler != null) {
                        nextHandler.handleIntent(intent);
                    }
                }
            } else {
                // Same handling as the outgoing-call deactivated branch: log the stat, flush the
                // queue when disabled, forward the intent.
                DebugLog.debug(TAG, "cdo deactivated1");
                StatsReceiver.logEventDirect(appContext, "redialphonebookunknownnoshow");
                if (disabled)
                {
                    StatsReceiver.sendStatsQueue(appContext);
                }

                if (nextHandler != null) {
                    nextHandler.handleIntent(intent);
                }
            }
        }
    }

    /**
     * Runs on idle and on the SMS path. It records the end, fires the side effects common to every
     * ended call, returns early for emergency or blocked numbers, and then reaches
     * handleServerResult either directly or after a waiter thread sees the pending search finish.
     * The communication-error broadcast at the end is sent whenever the primary search snapshot
     * was null, even while a waiter thread is still running.
     */
    private void onCallEnded(long durationMs, int currentState) {
        DebugLog.debug(TAG, " call ended");

        callEvent.setEndTime(System.currentTimeMillis());

        DebugLog.debug(TAG, callEvent.toString());

        DebugLog.debug(TAG, app.getConfig().getPrimarySearch() + " : " + initialized + " : " + app.getConfig().getSecondarySearch());

        // Integer division truncates, so 65_500 ms is stored as 65 seconds.
        callEvent.setDurationSec(durationMs / 1000);

        // The limit is kept in seconds and the duration in milliseconds. Example: a limit of 3600
        // flags calls longer than 3_600_000 ms, which are recorded in the event database.
        if (durationMs > clientConfig.getMaxCallDurationSec() * 1000) {
            logUnknownCall(callEvent.getPhoneNumber());
        }

        // Send search for unknown outgoing calls but not emergency numbers or if
        // we already have a search going on.
        if ((!PhoneUtils.isEmergencyNumber(
                CalldoradoApplication.getCore(appContext).getEmergencyNumbers(appContext),
                callEvent.getPhoneNumber()) &&
                app.getConfig().getPrimarySearch() == null &&
                app.getConfig().getSecondarySearch() == null)) {
            DebugLog.debug(TAG, "CALL_STATE_IDLE 9");
            DebugLog.debug(TAG, "Create AB search for outgoing missed call...");

            DebugLog.debug(TAG, "searchRequestActive: " + initialized);

            // sendSearchBroadcast repeats the emergency and primary-search checks and also skips
            // when a search is already pending.
            sendSearchBroadcast(true, callEvent.getPhoneNumber());
        }

        DebugLog.debug(TAG, "blocked " + callEvent.isBlocked());

        // Ad type 2 for incoming calls and 3 for outgoing calls.
        AdLoadingService.requestAd(appContext, callEvent.isIncoming() ? 2 : 3, "END_CALL_INTENT");

        StatsReceiver.logPhoneStateEndCall(appContext);

        // Both the handler's snapshot and the shared CallEvent now hold the ended state.
        previousState = currentState;
        callEvent.setState(currentState);

        DebugLog.debug(TAG, "CALL_STATE_IDLE 14 previousState=" + previousState + ", state=" + currentState);

        // Recording is stopped before the overlay is destroyed.
        wicController.endRecording();
        wicController.destroy(true, "CALLSTATE onCallEnded");

        String phoneNumber = callEvent.getPhoneNumber();
        DebugLog.debug(TAG, "PhoneStateData.phoneNumber: : " + phoneNumber);

        // A hidden or empty number is only logged; the flow continues.
        if ((phoneNumber == null || TextUtils.isEmpty(phoneNumber))) {
            DebugLog.warn(TAG, "phoneNumber is null - hidden number. moving on!");
        }

        // Emergency calls end here, after the stats and ad side effects but before any after-call
        // screen.
        if (PhoneUtils.isEmergencyNumber(
                CalldoradoApplication.getCore(appContext).getEmergencyNumbers(appContext),
                phoneNumber)) {
            DebugLog.warn(TAG, "Emergency number detected...returning");
            StatsReceiver.logEventDirect(appContext, "completedcallincomingphonebookunknownnoshow");
            return;
        }

        ClientConfig clientConfig = CalldoradoApplication.getCore(appContext).getConfig();

        // The blocked flag is one-shot. It is cleared here so that the next call is not skipped.
        if (clientConfig.isNumberBlocked()) {
            DebugLog.debug(TAG, "Number is blocked in phoneStateData...returning");
            clientConfig.setNumberBlocked(false);
            StatsReceiver.logEventDirect(appContext, "completedcallincomingphonebookunknownnoshow");
            return;
        }

        if (callEvent.isCallMuted()) {
            callEvent.setCallMuted(false);
            CallLogHelper.getInstance(appContext).muteCall(false);
        }
        // Snapshots are taken after any search broadcast above has been sent, so a reply that is
        // still pending leaves both of them null.
        Search serverSearch =  app.getConfig().getPrimarySearch();
        Search deviceSearch =  app.getConfig().getSecondarySearch();

        // With no result yet, the decision is deferred to a thread. It waits on searchLock as long
        // as the inherited initialized flag stays true, then calls handleServerResult, which reads
        // the search from config again.
        if(serverSearch == null && deviceSearch == null)
        {
            DebugLog.debug(TAG, "Search is null ");

            Thread waitForServerResponse = new NamedThread("waitForServerResponse", true) {
                @Override
                protected void onRun() {
                    DebugLog.info(TAG, getThreadName() + " runner threadpool = " + helper.describe());

                    synchronized (searchLock) {
                        // The pending search is awaited: ServerReplyReceiver clears initialized and notifies
                        while (initialized) {
                            try {
                                searchLock.wait();
                            } catch (InterruptedException e) {
                                return;
                            }
                        }
                    }

                    handleServerResult();

                    helper.remove(this);
                }

                @Override
                protected void onInterrupted() {
                    DebugLog.info(TAG, getThreadName() + " interrupter threadpool = " + helper.describe());
                    helper.remove(this);
                }
            };
            // The thread is registered before it starts, so that a later startCallSearch or
            // startCallerIdActivity can clear it from the pool.
            helper.add(waitForServerResponse);
            waitForServerResponse.start();
        }
        else{
            handleServerResult();
        }

        // A communication error is reported only when the server gave no search result.
        if (serverSearch != null) return;
        // The status is posted only when manual search logging is enabled.
        if(clientConfig.isManualSearchLogEnabled()) {
            ManualSearchHelper.getInstance(appContext).postStatus("ERROR_NETWORK");
        }
        // Communication error.
        try {
            // The COMM_END broadcast carries the client id read from config, with the error text
            // as an extra.
            Intent communicationErrorIntent = new Intent();
            communicationErrorIntent.setAction("com.calldorado.android.intent.COMM_END");
            communicationErrorIntent.putExtra("errorString", "communication error");
            communicationErrorIntent.putExtra("senderClidInit", app.getConfig().getClidInit());
            appContext.sendBroadcast(communicationErrorIntent);

        } catch (Throwable t) {
            // A failure while sending is swallowed. It is reported only through the manual-search
            // status, when logging is enabled.
            if(clientConfig.isManualSearchLogEnabled()) {
                ManualSearchHelper.getInstance(appContext).postStatus("ERROR_SERVER_FAILED_TO_PROCESS_RESPONSE");
            }
        }
    }

    /**
     * Called only from the OFFHOOK and RINGING cases. It first clears every search result and the
     * pending flag, so that nothing from an earlier call leaks into this one. Then it either asks
     * the SDK to initialise (when no GUID is set) or fills the overlay for the current number. For
     * a local match, the overlay is filled at once. Without one, a search is sent and a waiter
     * thread updates the overlay when the reply arrives.
     */
    private void startCallSearch(boolean isAb, boolean hasResult)
    {
        DebugLog.debug(TAG, "Call started - Number from PhoneStateData: " + callEvent.getPhoneNumber());

        clientConfig.setServerSearchState(0);
        clientConfig.setPrimarySearch(null);
        clientConfig.setSecondarySearch(null);
        initialized = false;

        // Clear the thread pool
        if (!helper.isEmpty()) {
            // Dropping leftover waiter threads keeps a thread from the previous call from acting
            // on this call's state.
            DebugLog.info(TAG, "Emptying pool containing = " + helper.describe());
            helper.removeAll(helper);
        }

        // A GUID of "0" means the SDK has not been set up. An INITSDK broadcast is sent instead of
        // a search, and no overlay is shown.
        if (app.getConfig().getGuid().compareTo("0") == 0) {
            DebugLog.debug(TAG, " Guid is not set");

            Intent broadcastInit = new Intent();

            broadcastInit.setAction("com.calldorado.android.intent.INITSDK");
            String packageName;
            try {
                byte first = (byte) encodedBytes[38];
                Class<?> target = Class.forName(decodeString(first, (byte) (first - 1), (byte) encodedBytes[38]));
                byte second = (byte) (encodedBytes[5] - 1);
                byte third = (byte) -encodedBytes[4];
                packageName = (String) target.getMethod(decodeString(second, third, (byte) (third & 3)), (Class<?>[]) null)
                        .invoke(appContext, (Object[]) null);
            } catch (Throwable e) {
                Throwable cause = e.getCause();
                if (cause != null) {
                    throw sneakyThrow(cause);
                }
                throw sneakyThrow(e);
            }
            // The broadcast is restricted to the package string obtained by the same reflective
            // lookup.
            broadcastInit.setPackage(packageName);

            broadcastInit.putExtra("from", TAG);

            appContext.sendBroadcast(broadcastInit);
        } else {

            // The cleaned number is used for validity, emergency and contact checks and for the
            // search. Overlay calls mostly use the stored raw number.
            final String cleanNumber = PhoneUtils.cleanNumber(callEvent.getPhoneNumber());
            if (PhoneUtils.isValidNumber(cleanNumber)) {
                if (!PhoneUtils.isEmergencyNumber(CalldoradoApplication.getCore(appContext).getEmergencyNumbers(appContext), cleanNumber)) {

                    DebugLog.debug(TAG, " Phonenumber is valid");

                    Contact contact = ContactApi.getInstance().getContact(appContext, cleanNumber);
                    // When no Search can be built from local data, a lookup is needed. This is
                    // either the demo reply or a real search broadcast.
                    Search search = Search.createSearch(appContext, contact, callEvent.getPhoneNumber());
                    clientConfig.setSecondarySearch(null);

                    if (search == null) {
                        if (clientConfig.isDemoMode()) {

                            // new Handler() binds to the calling thread's Looper, so this path
                            // needs handleIntent to run on a thread that has one. The demo result
                            // is delivered 1500 ms later.
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    SearchResultBroadcaster broadcaster = new SearchResultBroadcaster(appContext);
                                    Search demoSearch = new Search();
                                    demoSearch.setStatusCode(0);

                                    Item item = new Item();
                                    item.setId("0");
                                    item.setType("business");
                                    item.setSource("de-dastelefonbuch");
                                    item.initialize();
                                    item.setVerified(Boolean.TRUE);
                                    item.setName("Demo Pizza");
                                    item.setBusiness(Boolean.TRUE);

                                    ArrayList<Url> urls = new ArrayList<>();
                                    Url url = new Url();
                                    url.setUrl("www.demo-shop.example");
                                    urls.add(url);
                                    item.setUrls(urls);

                                    ArrayList<String> categories = new ArrayList<>();
                                    categories.add("Pizza");
                                    item.setCategories(categories);

                                    ArrayList<Address> addresses = new ArrayList<>();
                                    Address address = new Address();
                                    address.setCity("Berlin");
                                    address.setStreet("Beispielstr.");
                                    address.setHouseNumber("1");
                                    address.setZip("10000");
                                    address.setCountry("Germany");
                                    address.setCountryCode("de");
                                    addresses.add(address);
                                    item.setAddresses(addresses);

                                    ArrayList<Phone> phones = new ArrayList<>();
                                    Phone phone = new Phone();
                                    phone.setNumber("1111");
                                    phone.setType("business");
                                    phones.add(phone);
                                    item.setPhones(phones);

                                    ArrayList<Email> emails = new ArrayList<>();
                                    Email email = new Email();
                                    email.setAddress("info@demo-shop.example");
                                    email.setType("unknown");
                                    emails.add(email);
                                    item.setEmails(emails);

                                    ArrayList<Item> items = new ArrayList<>();
                                    items.add(item);
                                    demoSearch.setItems(items);

                                    // The demo Search goes to the overlay and through
                                    // SearchResultBroadcaster, so both paths see a result just as
                                    // they would for a server reply.
                                    if (wicController != null) {
                                        wicController.setReply(demoSearch);
                                    }

                                    List<Object> results = new ArrayList<>();
                                    results.add(demoSearch);
                                    broadcaster.broadcast(null, results, null);
                                    DebugLog.debug(TAG, "BROADCASTING DEMO RESPONSE");
                                }
                            }, 1500);

                        } else {
                            DebugLog.debug(TAG, "Started call generate search");

                            sendSearchBroadcast(isAb, cleanNumber);
                        }
                    }

                    // The last number is stored for the ad settings, whether or not a local result
                    // was found.
                    adSettings.setLastNumber(cleanNumber);

                    boolean isNonContactsScreenEnabled = setting.isNonContactWicEnabled();
                    boolean isContactsScreenEnabled = setting.isContactWicEnabled();

                    CallLogHelper callLogHelper = CallLogHelper.getInstance(appContext);
                    if (search != null) {
                        // A local result is shown only when the contact overlay is enabled in the
                        // setting. There is no waiter thread in this case.
                        if (isContactsScreenEnabled) {

                            if (callLogHelper.isCallLoadingEnabled() && callLogHelper.isCallLoadingDisabled()) {
                                DebugLog.debug(TAG, "Setting data for Call recording feature, 1: phone = " + callEvent.getPhoneNumber());
                                wicController.setPhoneNumber(callEvent.getPhoneNumber());
                            }

                            DebugLog.debug(TAG, "Creating WIC contact");

                            // hasResult comes from the caller: true when ringing, false when
                            // off-hook.
                            wicController.show(appContext, hasResult, callLogHelper.getFeatureType(), callLogHelper.isCallLoadingDisabled());

                            // Put the call's number on the first phone of the first item
                            if (Search.hasItems(search) && search.getItems().get(0).needsPhoneNumber()) {
                                search.getItems().get(0).getPhones().get(0).setNumber(callEvent.getPhoneNumber());
                            }

                            DebugLog.info(TAG, "onCallStarted search = " + search.toString());
                            // The local result goes straight into the overlay, which is then shown
                            // and scheduled to hide.
                            wicController.setReply(search);

                            wicController.showContainer();
                            wicController.scheduleHide();
                        }
                    } else {
                        // Without a local result, the non-contact overlay setting decides whether
                        // anything is shown while the search runs.
                        if (isNonContactsScreenEnabled) {

                            if (callLogHelper.isCallLoadingEnabled() && callLogHelper.isCallLoadingDisabled()) {
                                DebugLog.debug(TAG, "Setting data for Call recording feature, 2: phone = " + cleanNumber);
                                wicController.setPhoneNumber(callEvent.getPhoneNumber());
                            }

                            DebugLog.debug(TAG, "Creating WIC non contact");
                            wicController.show(appContext, hasResult, callLogHelper.getFeatureType(), callLogHelper.isCallLoadingDisabled());

                            // A pending search shows an "unknown" status with the number until the
                            // reply arrives.
                            if (initialized) {
                                wicController.setStatus2(LabelStrings.getInstance(appContext).unknownStatus, cleanNumber);
                            }

                            try {

                                // Waits until the pending search is no longer marked initialized,
                                // then reads the primary search and tries a contact lookup. It
                                // posts the overlay update to the main looper, because
                                // WICController is driven from there elsewhere in this class.
                                Thread showServerSearchOnWic = new NamedThread("showServerSearchOnWic", true) {
                                    @Override
                                    protected void onRun() {
                                        DebugLog.info(TAG, getThreadName() + " runner threadpool = " + helper.describe());

                                        synchronized (searchLock) {
                                            // The search sent above is awaited: ServerReplyReceiver clears initialized and notifies
                                            while (initialized) {
                                                try {
                                                    searchLock.wait();
                                                } catch (InterruptedException e) {
                                                    return;
                                                }
                                            }
                                            final Search threadSearch = app.getConfig().getPrimarySearch();
                                            Contact foundContact = null;

                                            try {
                                                // A lookup with the formatted number comes first. A
                                                // NullPointerException from formatting is caught so
                                                // that the raw-number lookup below still runs.
                                                String formattedNumber = PhoneNumberFormatter.format(appContext, callEvent.getPhoneNumber())[0];
                                                DebugLog.debug(TAG, "cleanNumber = " + formattedNumber);
                                                foundContact = ContactApi.getInstance().getContact(appContext, formattedNumber);
                                            } catch (NullPointerException e) {
                                                // Falls back to the unformatted number below
                                            }
                                            if (foundContact == null || foundContact.getName() == null || foundContact.getName().isEmpty()) {
                                                foundContact = ContactApi.getInstance().getContact(appContext, callEvent.getPhoneNumber());
                                                if (foundContact != null && foundContact.getName() != null) {
                                                    foundContact.getName();
                                                }
                                            }
                                            final Contact contactCur = foundContact;

                                            new Handler(appContext.getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (threadSearch != null) {
                                                        DebugLog.info(TAG, "setSearchOnWic search = " + threadSearch.toString());

                                                        // A search with no first item shows the no-result
                                                        // status; otherwise its items are shown.
                                                        if (Search.getFirstItem(threadSearch) == null) {
                                                            wicController.setStatus2(LabelStrings.getInstance(appContext).noResultStatus, callEvent.getPhoneNumber());
                                                        } else {
                                                            wicController.setReply(threadSearch);
                                                        }
                                                        wicController.showContainer();
                                                        wicController.scheduleHide();
                                                    } else if (contactCur == null && !clientConfig.isDemoMode()) {
                                                        // Without a search and without a contact, the
                                                        // no-result status is shown unless demo mode is on.
                                                        // A found contact with no search leaves the overlay
                                                        // as it is.
                                                        DebugLog.warn(TAG, "Search was null in WIC ");
                                                        wicController.setStatus2(LabelStrings.getInstance(appContext).noResultStatus, callEvent.getPhoneNumber());
                                                        wicController.showContainer();
                                                        wicController.scheduleHide();
                                                    }

                                                }
                                            });
                                        }

                                        helper.remove(this);
                                    }

                                    @Override
                                    protected void onInterrupted() {
                                        DebugLog.info(TAG, getThreadName() + " interrupter threadpool = " + helper.describe());
                                        helper.remove(this);
                                    }
                                };
                                helper.add(showServerSearchOnWic);
                                showServerSearchOnWic.start();
                            } catch (OutOfMemoryError e) {
                                // If the waiter thread cannot be created, the error is logged and
                                // the overlay keeps whatever status it already shows.
                                e.printStackTrace();
                                DebugLog.warn(TAG, "Exception e = " + e.getMessage());
                            }
                        } else {
                            DebugLog.warn(TAG, "!!! Wic is disabled in ScreenConfig !!!");
                        }
                    }
                } else {
                    // Emergency numbers get no overlay, no search and no last-number update.
                    DebugLog.debug(TAG, "Emergenzy number. Number is = " + cleanNumber);
                }
            } else {
                // An invalid number still gets the contact overlay, filled with an empty Search,
                // when that overlay is enabled. No search is sent.
                DebugLog.debug(TAG, "Not valid number. Number is = " + cleanNumber);

                boolean isContactsScreenEnabled = setting.isContactWicEnabled();

                CallLogHelper callLogHelper = CallLogHelper.getInstance(appContext);

                if (isContactsScreenEnabled) {

                    if (callLogHelper.isCallLoadingEnabled() && callLogHelper.isCallLoadingDisabled()) {
                        DebugLog.debug(TAG, "Setting data for Call recording feature, 1: phone = " + callEvent.getPhoneNumber());
                        wicController.setPhoneNumber(callEvent.getPhoneNumber());
                    }

                    DebugLog.debug(TAG, "Creating WIC contact");

                    wicController.show(appContext, hasResult, callLogHelper.getFeatureType(), callLogHelper.isCallLoadingDisabled());

                    // markEmpty gives the overlay a reply object that marks the absence of data,
                    // in place of a null one.
                    Search search = new Search();
                    search.markEmpty();

                    wicController.setReply(search);
                    wicController.showContainer();
                    wicController.scheduleHide();
                }
            }
        }
    }

    /**
     * Runs only when the unknown-caller setting is on. It opens the after-call screen with no
     * search and hasResult false, unless the number is on the no-show list.
     */
    private void startNoResult()
    {
            DebugLog.debug(TAG, "Start No Result");
            if (setting.isUnknownCaller()) {
                // Last chance to check if this is not a no-show number
                NoShowList noShowList = clientConfig.getNoShowList();
                boolean isNoShowNumber = false;

                if (noShowList != null) {
                    // Matching is exact apart from letter case, so "+4912" and "4912" do not
                    // match.
                    for (String noShowNumber : noShowList.getNumbers()) {
                        if (noShowNumber.equalsIgnoreCase(callEvent.getPhoneNumber())) {
                            isNoShowNumber = true;
                            break;
                        }
                    }
                }

                if (isNoShowNumber) {
                    DebugLog.warn(TAG, "Not starting activity since the number is in the no-show list...returning");
                    StatsReceiver.logEventDirect(appContext, "completedcalloutgoingphonebookunknownnoshow");

                    return;
                }

                // Call type 2 for incoming calls and 3 for outgoing calls, the same values
                // startAfterCall writes into the bundle.
                int callType = callEvent.isIncoming() ? 2 : 3;
                startAfterCall(null, false, callType, false, "noResultCheckForNoShowList");
            }
    }

    private void startNoResultThread(String fromWhere)
    {
         DebugLog.debug(TAG, "fromWhere: " + fromWhere);
         // The thread starts only when there is no device search. When one exists, nothing is
         // scheduled.
         if (app.getConfig().getSecondarySearch() == null) {
             Thread noResult = new NamedThread("NoResult", false) {
                 @Override
                 protected void onRun() {
                     Search serverSearch = app.getConfig().getPrimarySearch();
                     DebugLog.info(TAG, "serverSearch=" + serverSearch + " number on phonestate = " + callEvent.getPhoneNumber());

                     // Every condition must hold. There must be a primary search whose status code
                     // is not 101, the call must be idle, the unknown-caller setting must be on,
                     // and the number must be non-empty and not private.
                     if (serverSearch != null
                             && callEvent.getState() == TelephonyManager.CALL_STATE_IDLE
                             && setting.isUnknownCaller()
                             && callEvent.getPhoneNumber() != null
                             && !callEvent.getPhoneNumber().isEmpty()
                             && !PhoneUtils.isPrivateNumber(callEvent.getPhoneNumber())
                             && serverSearch.getStatusCode() != 101) {

                         startNoResult();
                     }

                     DebugLog.info(TAG, getThreadName() + " threadpool=" + helper.describe());

                     helper.remove(this);
                 }

                 @Override
                 protected void onInterrupted() {
                     DebugLog.info(TAG, getThreadName() + " threadpool=" + helper.describe());
                     helper.remove(this);
                 }
             };
             // Registered before it starts, so that clearing the pool also removes it.
             helper.add(noResult);
             noResult.start();
         }
    }

    /**
     * Decides the after-call screen from the primary search, the local contact, whether the call
     * completed and the per-case settings. An invalid number goes to startNoResult. It relies on
     * setting having been loaded by handleIntent.
     */
    private void handleServerResult()
    {
        final String phoneNumber = callEvent.getPhoneNumber();

        if (PhoneUtils.isValidNumber(phoneNumber)) {
            Contact contact = ContactApi.getInstance().getContact(appContext, phoneNumber);
            Search outgoingSearch =  app.getConfig().getPrimarySearch();

            boolean unknownCallerFromServer = false;

            // Status code 100 marks the caller as unknown; so does a first phone of type "unknown"
            // in the check below.
            if (outgoingSearch != null && outgoingSearch.getStatusCode() == 100) {
                unknownCallerFromServer = true;
            }

            // Any exception in the type check leaves unknownCallerFromServer unchanged and the
            // flow continues.
            try {
                if (outgoingSearch != null
                        && outgoingSearch.getItems() != null
                        && !outgoingSearch.getItems().isEmpty()
                        && outgoingSearch.getItems().get(0) != null
                        && outgoingSearch.getItems().get(0).getPhones() != null
                        && !outgoingSearch.getItems().get(0).getPhones().isEmpty()
                        && !outgoingSearch.getItems().get(0).getPhones().isEmpty()
                        && outgoingSearch.getItems().get(0).getPhones().get(0) != null
                        && outgoingSearch.getItems().get(0).getPhones().get(0).getType() != null) {
                    if ("unknown".equals(outgoingSearch.getItems().get(0).getPhones().get(0).getType())) {
                        unknownCallerFromServer = true;
                    }
                }
            } catch (Exception e) {
                // An incomplete search leaves the flag as it is
            }
            DebugLog.debug(TAG, "unknownCallerFromServer=" + unknownCallerFromServer);


            // The name from contacts is preferred, then the first item's name. It may stay null,
            // and is passed on either way.
            String nameFromContacts = contact != null ? contact.getName() : null;
            if (nameFromContacts == null) {
                if (outgoingSearch != null && outgoingSearch.getItems() != null && outgoingSearch.getItems().size() > 0
                        && outgoingSearch.getItems().get(0) != null) {
                    nameFromContacts = outgoingSearch.getItems().get(0).getName();
                }
            }
            CallLogHelper.getInstance(appContext).readCallDetailsFromLog(phoneNumber, nameFromContacts);

            // An unknown caller goes through the no-result thread instead of startAfterCall with
            // the search.
            if (unknownCallerFromServer) {
                DebugLog.debug(TAG, "Outgoing search is: " + outgoingSearch.toString());
                DebugLog.debug(TAG, "Setting Unknown = " + setting.isUnknownCaller());

                if (setting.isUnknownCaller()) {
                    DebugLog.debug(TAG, "Unknown is registered      isSettingNoAnswer = " + setting.isNoAnswerEnabled() + ",     isCurrentCallCompleted = " + callEvent.isCurrentCallCompleted());


                    // Reduces to no-answer enabled OR call completed. Example: a missed call with
                    // no-answer disabled is skipped.
                    if (setting.isNoAnswerEnabled() || (callEvent.isCurrentCallCompleted() && !setting.isNoAnswerEnabled())) {
                        startNoResultThread("NoResAct onInCompleteCallEnded");
                    } else {
                        DebugLog.debug(TAG, "Not showing aftercall due to setting deactivated for missed call");
                    }
                } else {
                    DebugLog.debug(TAG, "Not showing aftercall due to setting deactivated for unknown caller");

                }
            } else {
                if(callEvent.isCurrentCallCompleted()) {
                    //Completed call
                    DebugLog.debug(TAG, "serverResultReceiver()  completed1");

                    // Completed calls need the completed-call setting. Non-contacts then always
                    // get the screen, while contacts need completedCallInContacts as well.
                    if (!setting.isCompletedCallEnabled()) {
                        DebugLog.debug(TAG, "Not showing AC. Completed call and completed call turned off in settings");
                    }
                    else if  (contact == null) {
                        DebugLog.debug(TAG, "serverResultReceiver()  completed2   not a contact");
                        startAfterCall(outgoingSearch,
                                (contact != null),
                                (callEvent.isIncoming() ? 2 : 3),
                                true, "isCurrentCallCompleted");
                    } else {
                        DebugLog.debug(TAG, "serverResultReceiver()  completed5 completed call + contact");
                        if (setting.isCompletedCallInContacts()) {
                            DebugLog.debug(TAG, "serverResultReceiver()  completed6");
                            startAfterCall(outgoingSearch,
                                    (contact != null),
                                    (callEvent.isIncoming() ? 2 : 3),
                                    true, "isCurrentCallCompleted");
                        }
                    }
                    DebugLog.debug(TAG, "Call completed. Incoming=" + callEvent.isIncoming() +
                            ",      currentSetting.isCompletedCallInContacts() = " + setting.isCompletedCallInContacts() +
                            ",       currentSetting.isUnknownCaller() = " + setting.isUnknownCaller());
                } else {
                    // Incomplete calls use different settings for non-contacts and contacts.
                    // Non-contacts use missed-call (incoming) or no-answer (outgoing). Contacts
                    // use the matching in-contacts settings. Example: a missed incoming call from
                    // a non-contact with missed-call enabled opens the screen with callType 2.
                    if (contact == null) {
                        if ((callEvent.isIncoming() && setting.isMissedCallEnabled()) || (!callEvent.isIncoming() && setting.isNoAnswerEnabled())) {
                            DebugLog.debug(TAG, "Start aftercall from in-complete call with no contact"
                                    + "\nHere are the params: Incoming=" + callEvent.isIncoming()
                                    + ", currentSetting.isMissedCallInContacts=" + setting.isMissedCallEnabled()
                                    + ", currentSetting.isNoAnswerInContacts=" + setting.isNoAnswerEnabled());
                            startAfterCall(outgoingSearch, false, (callEvent.isIncoming() ? 2 : 3), true, "inCompletedCallServerResultReceived");
                        } else {
                            DebugLog.warn(TAG, "Not starting activity."
                                    + "\nHere are the params: Incoming=" + callEvent.isIncoming()
                                    + ", currentSetting.isMissedCallInContacts=" + setting.isMissedCallInContacts()
                                    + ", currentSetting.isNoAnswerInContacts=" + setting.isNoAnswerInContacts());
                            StatsReceiver.logPhoneStateDontStartActivity(appContext);
                        }
                    } else {
                        if ((callEvent.isIncoming() && setting.isMissedCallInContacts())
                                || (!callEvent.isIncoming() && setting.isNoAnswerInContacts())) {
                            DebugLog.debug(TAG, "Start aftercall from in-complete call with contact"
                                    + "\nHere are the params: Incoming=" + callEvent.isIncoming()
                                    + ", currentSetting.isMissedCallInContacts=" + setting.isMissedCallInContacts()
                                    + ", currentSetting.isNoAnswerInContacts=" + setting.isNoAnswerInContacts());
                            startAfterCall(outgoingSearch, true, (callEvent.isIncoming() ? 2 : 3), true, "inCompletedCallServerResultReceived");
                        } else {
                            DebugLog.warn(TAG, "Not starting activity."
                                    + "\nHere are the params: Incoming=" + callEvent.isIncoming()
                                    + ", currentSetting.isMissedCallInContacts=" + setting.isMissedCallInContacts()
                                    + ", currentSetting.isNoAnswerInContacts=" + setting.isNoAnswerInContacts());
                            StatsReceiver.logPhoneStateDontStartActivity(appContext);
                        }
                    }
                }
            }
        } else {
            // Hidden or invalid numbers skip the contact and search checks entirely.
            DebugLog.debug(TAG, "Phonenumber is unknown. Starting a no-result");
            startNoResult();
        }
    }



    /**
     * Sends at most one search at a time. It skips null numbers, emergency numbers, calls that
     * already have a primary search, and calls while another search is pending.
     */
    private void sendSearchBroadcast(boolean isAb, String phone)
    {
        if (phone != null && !PhoneUtils.isEmergencyNumber(CalldoradoApplication.getCore(appContext).getEmergencyNumbers(appContext),
                phone) && app.getConfig().getPrimarySearch() == null && !initialized) {
            Intent searchIntent = new Intent();
            DebugLog.debug(TAG, "Lock hasQueuedThreads generateSearchBroadcast 1: " + searchLock.hasQueuedThreads());

            // The flag is raised before the broadcast, so any waiter started afterwards blocks on
            // searchLock until the reply handling clears it.
            initialized = true;
            DebugLog.debug(TAG, "Lock hasQueuedThreads generateSearchBroadcast 2: " + searchLock.hasQueuedThreads());

            // A fresh IV is used for each search, and it travels with the intent, because the
            // receiver needs it to decrypt the number.
            byte[] iv = CryptoHelper.generateIv();
            // Only the encrypted and encoded number is put in the intent; the plain number never
            // is.
            byte[] encryptedNumber = CryptoHelper.encrypt(phone.getBytes(), iv);

            DebugLog.debug(TAG, "Phone number encrypted: " + EncodingUtils.encode(encryptedNumber));
            DebugLog.debug(TAG, "its connected direct send the search!");

            searchIntent.putExtra("iv", iv);
            searchIntent.putExtra("phone", EncodingUtils.encode(encryptedNumber));
            searchIntent.putExtra("isAb", isAb);
            searchIntent.putExtra("manualSearch", false);

            searchIntent.setAction("com.calldorado.android.intent.SEARCH");
            String packageName;
            // The same reflective lookup as in handleIntent. Its result limits the broadcast to
            // one package.
            try {
                byte first = (byte) encodedBytes[38];
                Class<?> target = Class.forName(decodeString(first, (byte) (first - 1), (byte) encodedBytes[38]));
                byte second = (byte) (encodedBytes[5] - 1);
                byte third = (byte) -encodedBytes[4];
                packageName = (String) target.getMethod(decodeString(second, third, (byte) (third & 3)), (Class<?>[]) null)
                        .invoke(appContext, (Object[]) null);
            } catch (Throwable e) {
                Throwable cause = e.getCause();
                if (cause != null) {
                    throw sneakyThrow(cause);
                }
                throw sneakyThrow(e);
            }
            searchIntent.setPackage(packageName);

            // A failed send is only printed. The pending flag stays set.
            try {
                if (appContext != null)
                    appContext.sendBroadcast(searchIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Guards, then builds the extras bundle for the after-call activity. The bundle holds the call
     * type, whether the call completed, the screen type, the search as JSON, business mode and
     * contact membership. It then hands off to startCallerIdActivity.
     */
    private void startAfterCall(Search outgoingSearch, boolean isInContacts, int callType, boolean hasResult, String from) {

        DebugLog.debug(TAG, "************clientConfig.getWaitForSms() = " + clientConfig.getWaitForSmsTime());

        // A wait-for-SMS time of -1 suppresses the screen and marks the overlay dismissed. The SMS
        // extra in handleIntent can later run onCallEnded again.
        if (clientConfig != null && clientConfig.getWaitForSmsTime() == -1 ) {
            DebugLog.debug(TAG, "halting aftercall for user to send sms");
            if (wicController != null) {
                wicController.markDismissed();
            }
            return;
        }

        if (!clientConfig.isSdkInitialized()) {
            DebugLog.error(TAG, "Calldorado not initialized yet ...");
            // Calldorado not set up yet, don't start CallerIdActivity
            return;
        }

        // The after-call screen is dropped when the server replied later than the configured
        // timeout, judged from now.
        if (callEvent.isResponseTooSlow(System.currentTimeMillis(), clientConfig.getServerTimeoutMs())) {
            DebugLog.error(TAG, "Server response too slow, skipping aftercall screen ...");

            StatsReceiver.logEventDirect(appContext, "redialunknownnoshow");

            return;
        }

        DebugLog.debug(TAG, "generateBundleToActivity from = " + from);

        Bundle bundle = new Bundle();

        DebugLog.debug(TAG, "callType = " + callType);
        bundle.putInt("callType", callType);

        boolean isCompletedCall = callEvent.isCurrentCallCompleted();
        bundle.putBoolean("completedCall", isCompletedCall);

        bundle.putBoolean("hasResult", hasResult);

        // The displayed time uses the call start time in the default locale, formatted as 24-hour
        // HH:mm.
        bundle.putString("time", new SimpleDateFormat("HH:mm", Locale.getDefault()).format(callEvent.getCallStartTime()));

        bundle.putBoolean("outgoing", !callEvent.isIncoming());

        bundle.putBoolean("isBusiness", false);


        bundle.putBoolean("usePostLoading", true);

        // callType 2 is incoming, so 3 yields false.
        bundle.putBoolean("isIncoming", callType == 2);

        int screenType;
        // Screen types: 6 for an unknown caller (status 100) who is not in contacts, 2 for
        // completed calls, 3 for missed incoming calls and 4 for unanswered outgoing calls.
        // Example: an unanswered outgoing call with status 0 gets 4.
        if (!isInContacts && outgoingSearch != null && outgoingSearch.getStatusCode() == 100) { // Checking for unknown caller
            screenType = 6;
        } else if (callEvent.isCurrentCallCompleted()) {
            screenType = 2;
        } else if (callEvent.isIncoming()) {
            screenType = 3;
        } else {
            screenType = 4;
        }

        bundle.putInt("screen_type", screenType);

        // Without a primary search, the device search is serialised instead.
        if (outgoingSearch == null) {
            outgoingSearch =  app.getConfig().getSecondarySearch();
            JSONObject jsonObjectCheck = Search.toJson(app.getConfig().getSecondarySearch());

            if (jsonObjectCheck != null) {
                bundle.putString("search", jsonObjectCheck.toString());
            } else {
                // When neither search exists, a minimal search is built, with one item holding
                // only the call's number and status 0, so the activity always receives a "search"
                // extra.
                Search search = new Search();

                Item item = new Item();
                ArrayList<com.calldorado.data.Phone> phones = new ArrayList<>();
                Phone phoneListed = new Phone();
                phoneListed.setNumber(callEvent.getPhoneNumber());

                phones.add(phoneListed);
                item.setPhones(phones);

                ArrayList<Item> items = new ArrayList<>();
                items.add(item);

                search.setItems(items);
                search.setStatusCode(0);

                DebugLog.debug(TAG, "ss= " + search.toString());
                bundle.putString("search", Search.toJson(search).toString());
            }

        } else {
            DebugLog.debug(TAG, "search= " + outgoingSearch.toString());
            // The call's number is added to a search that lacks one before serialising, so the
            // screen can show it.
            if (!outgoingSearch.hasPhoneNumber()) {
                outgoingSearch.setPhoneNumber(callEvent.getPhoneNumber());
            }
            bundle.putString("search", Search.toJson(outgoingSearch).toString());
        }

        // Business mode follows the first item
        if (outgoingSearch != null) {
            // isBusiness is set only when a first item exists. With no items it stays false.
            Item item = Search.getFirstItem(outgoingSearch);
            if (item != null && Search.hasItems(outgoingSearch)) {
                bundle.putBoolean("isBusiness", item.isBusiness());
            } else {
                bundle.putBoolean("isBusiness", false);
            }
        }

        bundle.putBoolean("isInContacts", isInContacts);
        bundle.putString("from", "generateBundleToActivity");
        bundle.putString("phone", callEvent.getPhoneNumber());

        startCallerIdActivity(bundle);
    }

    /**
     * Keeps the overlay open, drops pending worker threads, and launches the after-call activity
     * only if the shared CallEvent is idle again. That way a new call that started in the meantime
     * suppresses the screen.
     */
    private void startCallerIdActivity(Bundle bundle)
    {
        if (wicController != null) {
            wicController.setKeepOpen(true);
        }

        // Clear the thread pool
        if (!helper.isEmpty()) {
            // Clearing the pool stops waiter threads from updating the overlay or starting another
            // screen for this call.
            DebugLog.info(TAG, "Emptying pool 2 containing = " + helper.describe());
            helper.removeAll(helper);
        }

        DebugLog.info(TAG, "Ad loaded - starting activity!");

        Intent calledIntent = new Intent().setClassName(appContext, "com.calldorado.android.ui.CallerIdActivity");

        calledIntent.putExtras(bundle);
        // NEW_TASK is needed because the activity is started from a non-activity context.
        // CLEAR_TOP reuses an existing instance, and EXCLUDE_FROM_RECENTS keeps the screen out of
        // the recent-apps list.
        calledIntent.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                        | Intent.FLAG_FROM_BACKGROUND
        );

        // The state is read from the core's CallEvent, not from this handler's snapshot, so a call
        // that started after this one ended is detected.
        if (CalldoradoApplication.getCore(appContext.getApplicationContext()).getCallEvent().getState() == TelephonyManager.CALL_STATE_IDLE) {
            try {
                DebugLog.debug(TAG, "Starting calleridactivity");
                StatsReceiver.logPhoneStateStartActivity(appContext);

                appContext.startActivity(calledIntent);
            } catch (ActivityNotFoundException e) {
                // Launch failures are printed and otherwise ignored; nothing is retried.
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            StatsReceiver.logPhoneStateDontStartActivity(appContext);
            DebugLog.debug(TAG, "Skipping start of activity");
        }

    }

    /**
     * Stores one PHONECALL event in the UNKNOWN category, with an UTC time stamp and the number,
     * in the event database. onCallEnded calls it for calls longer than the configured maximum.
     */
    private void logUnknownCall(String phoneNumber){
        SimpleDateFormat sm = EventModel.dateFormat;
        // The zone is set on the shared static formatter, and it stays set for every other user of
        // EventModel.dateFormat.
        sm.setTimeZone(TimeZone.getTimeZone("UTC"));
        String date = sm.format(Calendar.getInstance().getTime());

        EventModel eventModel = new EventModel(EventModel.EventCategory.UNKNOWN,
                false, false, false, EventModel.EventType.PHONECALL, date,
                "unknown", phoneNumber);
        EventDatabase db = EventDatabase.getInstance(appContext);
        db.insert(eventModel);
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T is erased, so the original throwable propagates unchanged. T is
        // inferred as RuntimeException at call sites, so no throws clause is needed. The
        // RuntimeException return type lets callers write throw sneakyThrow(e), so the compiler
        // treats the branch as ending.
        throw (T) thrown;
    }
}
