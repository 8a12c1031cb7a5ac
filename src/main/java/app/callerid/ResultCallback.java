/*
 * Single-method callback through which a result of type OZR is handed back.
 */
package app.callerid;

import com.calldorado.android.ad.OZR;

public interface ResultCallback {
	public abstract void onResult(OZR result);
}
