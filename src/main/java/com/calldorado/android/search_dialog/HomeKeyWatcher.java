/*
 * Turns the system's close-system-dialogs broadcast into a callback when the broadcast's reason
 * extra is the home key. setListener must be called before register, because it creates the
 * receiver; until then, register and unregister do nothing.
 */
package com.calldorado.android.search_dialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.calldorado.android.DebugLog;

public class HomeKeyWatcher {

	private Context context;
	private IntentFilter filter;
	private OnHomeKeyListener listener;
	private InnerRecevier receiver;

	public HomeKeyWatcher(Context context) {
		this.context = context;
		filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
	}

	public final void setListener(OnHomeKeyListener listener) {
		this.listener = listener;
		receiver = new InnerRecevier();
	}

	public final void register() {
		if (receiver != null) {
			context.registerReceiver(receiver, filter);
		}
	}

	/**
	 * Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
	 * registered, so calls on an unregistered watcher fail; BadgeOverlay wraps them in try/catch.
	 */
	public final void unregister() {
		if (receiver != null) {
			context.unregisterReceiver(receiver);
		}
	}

	public interface OnHomeKeyListener {
		void onHomePressed();
	}

	class InnerRecevier extends BroadcastReceiver {

		final String reasonKey = "reason";
		final String globalActionsReason = "globalactions";
		final String recentAppsReason = "recentapps";
		final String homeKeyReason = "homekey";

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts with no reason extra, or with any reason other than the home key (such as
			// recent apps), are ignored; a null listener also drops the event.
			if(action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)){
				String reason = intent.getStringExtra(reasonKey);
				if (reason != null) {
					DebugLog.d("hg", "action:"+action+",reason:" + reason);
					if (listener != null) {
						if (reason.equals(homeKeyReason)) {
							listener.onHomePressed();
						} else if (reason.equals(recentAppsReason)) {
							// SYSTEM_DIALOG_REASON_RECENT_APPS   
						}
					}
				}   		
			} 

		}
	} 

}
