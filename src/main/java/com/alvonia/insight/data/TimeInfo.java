/*
 * A serializable reference-time record with its source, sync state and drift; setMillis keeps the
 * numeric time and its UTC text form in step.
 */
package com.alvonia.insight.data;

import com.alvonia.insight.enums.TimeSources;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A reference time with its source; setMillis sets the time and its UTC text form.
 */
public class TimeInfo implements Serializable, Cloneable {

	public boolean IsSynced;
	public long DeviceDriftMillis;
	public long MillisSinceLastSync;
	public TimeSources TimeSource = TimeSources.Device;
	public long TimestampMillis;
	public String TimestampTableau = "";

	public void setMillis(long millis) {
		TimestampMillis = millis;
		// A new formatter is made per call because SimpleDateFormat is not thread-safe; the
		// pattern gives millisecond text in UTC whatever the device zone.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		TimestampTableau = format.format(new Date(millis));
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
