package com.obletia.log;

import android.content.Context;
import android.util.Log;

/**
 * Error log: the code and the exception under the class's name; with overRideLog the stack trace
 * too.
 */
public class ELog {

	public static void e(Context context, Class<?> source, Enum<?> code, Exception e, boolean overRideLog) {
		if (overRideLog) {
			Log.e(source.getSimpleName(), code.name(), e);
		} else {
			Log.e(source.getSimpleName(), code.name() + ": " + e);
		}
	}
}
