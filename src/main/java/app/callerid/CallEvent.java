/*
 * Holds the state of one phone call in plain mutable fields: the TelephonyManager call state, the
 * number, flags for ringing, blocked, muted and completed, the duration in seconds, and the call
 * timestamps. Several methods are aliases for the same field: getPhoneNumber, getNumber and i;
 * setDurationSec and setCallDuration; setCurrentCallCompleted and setCallSuccessful;
 * getCallStartTime and getCallTimeInMillis. A value written under one name is therefore read under
 * any of the others. No method is synchronized and no field is volatile.
 */
package app.callerid;

import android.telephony.TelephonyManager;

/**
 * The state of the current call, one object for the application
 * (CalldoradoApplication.getCallEvent()/getCallSession()). PhoneStateHandler and CallLogHelper
 * read and write it under two sets of names for the same values.
 */
public class CallEvent {

    /**
     * Starts as CALL_STATE_IDLE, so an object that has seen no phone state update reads as having
     * no call.
     */
    private int state = TelephonyManager.CALL_STATE_IDLE;
    private String lastAction = "";
    private String phoneNumber;
    private boolean ringing;
    private boolean blocked;
    private boolean callMuted;
    private boolean currentCallCompleted;
    private long durationSec;
    private long stateChangeTime;
    private long previousStateChangeTime;
    private long endTime;

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getLastAction() {
        return lastAction;
    }

    public void setLastAction(String lastAction) {
        this.lastAction = lastAction;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String i() {
        return getPhoneNumber();
    }

    public String getNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /** An incoming call is one that rang. */
    public boolean isIncoming() {
        return ringing;
    }

    public void setRinging(boolean ringing) {
        this.ringing = ringing;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public boolean isCallMuted() {
        return callMuted;
    }

    public void setCallMuted(boolean callMuted) {
        this.callMuted = callMuted;
    }

    public boolean isCurrentCallCompleted() {
        return currentCallCompleted;
    }

    public void setCurrentCallCompleted(boolean currentCallCompleted) {
        this.currentCallCompleted = currentCallCompleted;
    }

    public void setCallSuccessful(boolean callSuccessful) {
        this.currentCallCompleted = callSuccessful;
    }

    public long getDurationSec() {
        return durationSec;
    }

    public void setDurationSec(long durationSec) {
        this.durationSec = durationSec;
    }

    public void setCallDuration(long durationSec) {
        this.durationSec = durationSec;
    }

    /** The previous change time is kept for CallLogHelper's log matching. */
    public void setStateChangeTime(long stateChangeTime) {
        // The old value is copied before it is overwritten, so the last two times are both kept.
        // Setting 1000 and then 5000 leaves getCallTimeInMillis at 5000 and
        // getPreviousCallTimeInMillis at 1000.
        this.previousStateChangeTime = this.stateChangeTime;
        this.stateChangeTime = stateChangeTime;
    }

    public long getCallStartTime() {
        return stateChangeTime;
    }

    public long getCallTimeInMillis() {
        return stateChangeTime;
    }

    public long getPreviousCallTimeInMillis() {
        return previousStateChangeTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    /** True when more than timeoutMs passed between the call's end and now. */
    public boolean isResponseTooSlow(long now, long timeoutMs) {
        // With endTime 10000, now 12500 and timeoutMs 2000, the gap of 2500 exceeds the timeout
        // and the result is true. A gap exactly equal to timeoutMs is not too slow. If setEndTime
        // was never called, endTime is 0, so any now greater than timeoutMs counts as too slow.
        return now - endTime > timeoutMs;
    }

    @Override
    public String toString() {
        return "CallEvent{state=" + state + ", lastAction=" + lastAction + ", phoneNumber=" + phoneNumber
                + ", incoming=" + ringing + ", blocked=" + blocked + ", muted=" + callMuted
                + ", completed=" + currentCallCompleted + ", durationSec=" + durationSec
                + ", start=" + stateChangeTime + ", end=" + endTime + "}";
    }
}
