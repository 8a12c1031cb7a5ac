/*
 * Holds one call-log entry (name, call state, number, duration) and its time. The time is kept
 * both as milliseconds and as a java.sql.Date, which the two format methods render using the date
 * and time settings of the given Context.
 */
package com.calldorado.android.ui.CardViews;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.View;

public final class CardCallLogHolder {
    private String name;
    private int callState;
    private String number;
    private String duration;
    private boolean selected = false;
    /**
     * Read by formatDate, formatTime and toString; stays null when the no-argument constructor is
     * used and setDate is never called.
     */
    private java.sql.Date date;
    /**
     * Raw milliseconds, returned by both getDate and getLongDate.
     */
    private long longDate = 0;
    private View viewHolder;

    public CardCallLogHolder(){

    }

    public CardCallLogHolder(String name, int callState, String number, long date, String duration) {
        this.name = name;
        this.callState = callState;
        this.number = number;
        this.date = new java.sql.Date(date);
        this.longDate = date;
        this.duration = duration;
    }
    public final String formatDate(Context c){
        // Android's DateFormat picks the pattern from the Context's locale and settings, and its
        // time format follows the device's 12- or 24-hour choice.
        java.text.DateFormat df = DateFormat.getDateFormat(c);
        String formattedDate = df.format(date);
        return formattedDate;
    }

    public final String formatTime(Context c){
        java.text.DateFormat df = DateFormat.getTimeFormat(c);
        String formattedDate = df.format(date);
        return formattedDate;
    }


    public final long getDate() {
        return longDate;
    }

    /**
     * Updates both representations together.
     */
    public final void setDate(long date) {
        this.date = new java.sql.Date(date);
        this.longDate = date;
    }

    public final long getLongDate() {
        return longDate;
    }

    /**
     * Changes only the millisecond value; formatDate and formatTime keep using the Date set
     * earlier.
     */
    public final void setLongDate(long longDate) {
        this.longDate = longDate;
    }

    public final String getName() {
        return name;
    }

    public final int getCallState() {
        return callState;
    }

    public final String getNumber() {
        return number;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final void setNumber(String number) {
        this.number = number;
    }

    @Override
    public final String toString() {
        return "CardCallLogHolder{" +
                "name='" + name + '\'' +
                ", callState=" + callState +
                ", number='" + number + '\'' +
                ", duration='" + duration + '\'' +
                ", selected=" + selected +
                ", date=" + date +
                ", viewHolder=" + viewHolder +
                ", longDate=" + longDate +
                '}';
    }
}
