/*
 * Shows a caller card over the call screen while the phone is not idle, fills it from search
 * replies and status updates, and removes it on a main-thread timer, a fling or destroy(). show()
 * builds a layout inside a transparent RelativeLayout and adds that container to the
 * WindowManager; setReply, displayReply and setStatus2 then update the same layout. Every hide
 * goes through message 1 on the main-looper handler, whose callback removes the container and
 * nulls both views so the next show() builds new ones. Recording state lives both in isRecording
 * and in the client config, and only feature type 4 calls CallRecorder.
 */
package com.calldorado.android.ui.wic;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.callerid.LabelStrings;

import com.calldorado.CallRecorder;
import com.calldorado.analytics.StatsReceiver;
import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.ClientConfig;
import com.calldorado.android.DebugLog;
import com.calldorado.android.XMLAttributes;
import com.calldorado.data.Item;
import com.calldorado.data.Phone;
import com.calldorado.data.Search;
import com.calldorado.util.CalldoradoUtils;
import com.calldorado.util.PermissionUtil;

public class WICController {

	/*
	 * ######################################## # VARS
	 * ########################################
	 */
	private final static String TAG = com.calldorado.android.ui.wic.WICController.class.getSimpleName();

	/**
	 * Created on the main looper, so every hide message, and the view removal it triggers, runs on
	 * the UI thread.
	 */
	private final Handler handler;
	/** Marks the timer's hide messages, so that a new timer cancels them and not destroy's hide. */
	private final Object hideTimer = new Object();
	/**
	 * Null until the first show() and again after a hide message runs; show() reuses it while it
	 * is non-null.
	 */
	private WICLayoutType layout;
	/**
	 * Transparent window-level wrapper that is added to and removed from the WindowManager, with
	 * layout as its child.
	 */
	private RelativeLayout container;
	private boolean isRecording = false;
	/**
	 * Set on each show(); only the value 4 makes startRecording and endRecording call
	 * CallRecorder, other values just flip the recording flags.
	 */
	private int featureType = -1;
	private boolean dismissed;


	/**
	 * Changed only through setKeepOpen, and only while a layout exists.
	 */
	private boolean keepOpen;

	/**
	 * Filled by setReply from the first item or by setPhoneNumber, and handed to CallRecorder;
	 * callerName starts empty so a recording with no reply passes "".
	 */
	private String phoneNumber;
	private String callerName = "";

	/**
	 * Set from outside; when true and a WICLayoutA is expanded, displayReply dismisses the
	 * animator rather than marking the display pending.
	 */
	private boolean deferDisplay;
	/**
	 * Set to true by displayReply for WICLayoutA when not deferring, and read through
	 * isDisplayPending.
	 */
	private boolean displayPending;
	private Context context;

	/**
	 * Both are assigned in show() and later used to add and remove the container.
	 */
	private WindowManager windowManager;
	private WindowManager.LayoutParams layoutParams;

	/*
	 * ######################################## # CONSTRUCTORS / INITIALISERS
	 * ########################################
	 */
	public WICController(Context applicationContext)
	{
		// Replaced by the context passed to each show(), which later methods then use.
		context = applicationContext;
		/* WIC delayed show */
		deferDisplay = false;
		displayPending = false;
		keepOpen = false;
		dismissed = false;
		/* Handler used to hide the view when it is no longer needed */
		handler = new Handler(Looper.getMainLooper(), new HideCallback());
	}

	/*
	 * ######################################## # PUBLIC METHODS
	 * ########################################
	 */
	public void show(final Context ctx, boolean commentMode, int featureType, boolean isBackground)
	{
		// Per-call state is reset so keepOpen and dismissed from an earlier call do not carry
		// over.
		this.featureType = featureType;
		this.context = ctx;
		this.keepOpen = false;
		this.dismissed = false;
		final CalldoradoApplication app = CalldoradoApplication.getInstance(ctx);
		final ClientConfig config = app.getClientConfig();
		config.setRecording(false);

		//Getting rid of old messages
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Removes every pending message 1, whether or not it carries the hideTimer token,
				// so a hide queued for an earlier call cannot tear down the new window.
				handler.removeMessages(1);
			}
		});

		String incomingTag = "INCOMING: " + TAG;
		String reflectedValue;
		// A class name and a no-argument method name are built by decryptString from encodedBytes;
		// the method is invoked on ctx and its String result is only logged. Any failure aborts
		// show() before any view work: a wrapped cause, such as the target of an
		// InvocationTargetException, is rethrown unchecked, otherwise the Throwable itself.
		try {
			// Class and method names are decoded from encodedBytes and invoked on the context
			byte classLength = (byte) (scrambleSeed & 7);
			byte classKey = encodedBytes[38];
			Class<?> targetClass = Class.forName(decryptString(classLength, classKey, classKey));
			byte methodLength = encodedBytes[38];
			byte methodKey = (byte) (methodLength + 1);
			reflectedValue = (String) targetClass.getMethod(decryptString(methodLength, methodKey, methodKey), null).invoke(ctx, null);
		} catch (Throwable t) {
			Throwable cause = t.getCause();
			if (cause != null) {
				throw sneakyThrow(cause);
			}
			throw sneakyThrow(t);
		}
		DebugLog.i(incomingTag, reflectedValue);

		// If the phone is idle, just return
		if (app.getPhoneStateHelper().getCallState() == TelephonyManager.CALL_STATE_IDLE )
		{
			DebugLog.w(TAG, "Phone State is IDLE! Not creating the WIC!");
			return;
		}

		// The layout is built once and reused until a hide nulls it; WIC type "a" gives WICLayoutA
		// and logs a stat event, any other value gives WICLayout.
		if (layout == null) {
			String WICType = config.getWicType();

			switch (WICType) {
				case "a":
					layout = new WICLayoutA(ctx, commentMode, isBackground,this);
					StatsReceiver.logStringEvent(ctx, "wic_a_shown");
					break;
				default:
					layout = new WICLayout(ctx, commentMode, isBackground,this);
			}
		}

		DebugLog.i(TAG, "WIC Type used =" + config.getWicType());

		// An existing container is reused with the child it already holds.
		if(container == null){

			container = new RelativeLayout(ctx);

			container.setBackgroundColor(Color.TRANSPARENT);
			container.getBackground().setAlpha(0);

            // Runs after layout is chosen, because it only changes the container for WICLayoutA.
            applyLayoutParams();

			try {
				// A view can have only one parent, so the layout is detached from an old one
				// before addView.
				if (layout != null && layout.getParent() != null) {
					((LinearLayout)layout.getParent()).removeView(layout);
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}

            container.addView(layout);
		}


		// Caller info starts visible; displayReply and setStatus2 may turn it off.
		layout.setShowCallerInfo(true);
		windowManager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		// Create listener to handle swipe and touch events
		GestureDetector gestureDetector = new GestureDetector(ctx, new CardRecyclerAdapter(ctx, layout, new CardRecyclerAdapter.FlingListener() {
			@Override
			public void onFling() {
				destroy(false, "gestureFling");
			}
		}));

		// WICLayoutA wraps its content, while other layouts span the full screen width.
		int width;

		if (layout instanceof WICLayoutA)
			width = WindowManager.LayoutParams.WRAP_CONTENT;
		else
			width = WindowManager.LayoutParams.MATCH_PARENT;

		// The overlay never takes focus, lets touches outside it reach the windows below, still
		// hears about outside touches and shows over the lock screen.
		layoutParams = new WindowManager.LayoutParams(
				width,
				WindowManager.LayoutParams.WRAP_CONTENT,
				CalldoradoUtils.getOverlayType(),
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
						| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
				PixelFormat.TRANSPARENT);
		try{
			// A container still attached from an earlier show() is removed first, so the addView
			// below does not fail on re-show.
			if (container.getParent() != null) {
				windowManager.removeView(container);
				DebugLog.d(TAG, "WIC wm removed");
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
			DebugLog.i(TAG, "Failed to get container parent", e);
		}

		DebugLog.i(TAG, "Build.VERSION.SDK_INT: "+Build.VERSION.SDK_INT+", Build.VERSION_CODES.M: "+Build.VERSION_CODES.M);
		// On API 23 and up without overlay permission the window is not added, but the layout
		// listener below is still attached and stats are still flushed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ! PermissionUtil.hasOverlayPermission(ctx)) {
			DebugLog.e(TAG, "No permissions for drawing WIC ");
		} else {
			addToWindowManager();
		}

		final ViewTreeObserver observer = layout.getViewTreeObserver();
		observer.addOnGlobalLayoutListener(new CardAction(ctx, gestureDetector, windowManager, layoutParams, container, layout, this, observer));

		StatsReceiver.flushStats(ctx);
	}

	/**
	 * Every failure from addView is logged and swallowed, so show() goes on; the specific catches
	 * come before the general Exception one.
	 */
	private void addToWindowManager() {
		try {

			windowManager.addView(container, layoutParams);
			DebugLog.d(TAG, "Adding wic to wicWm on M");

		} catch (IllegalStateException e) {
			e.printStackTrace();
			DebugLog.i(TAG, "WIC already added to wicWm", e);
		} catch (WindowManager.BadTokenException e) {
			e.printStackTrace();

			DebugLog.i(TAG, "WindowManager BadToken exception", e);
		} catch (SecurityException e) {
			e.printStackTrace();
			DebugLog.i(TAG, "Bugged or custom android device. Device reports that we have Overlay permission, but crashes if we make use of the permission", e);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}



	/**
	 * Only WICLayoutA gets wrap-content size and right gravity; other layouts keep the container's
	 * defaults.
	 */
	private void applyLayoutParams() {
		if (layout != null && layout instanceof WICLayoutA) {
			container.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));

			container.setGravity(Gravity.RIGHT);
			container.invalidate();
		}
	}

    /**
     * Ignored when no layout exists, so a request made before show() is lost.
     */
    public void setKeepOpen(boolean b) {

		if (layout != null) {
			keepOpen = b;
		}
    }

	public boolean isKeepOpen() {
		return keepOpen;
	}

	/**
	 * Cleared again by the next show().
	 */
	public void markDismissed() {
		dismissed = true;
	}

	public boolean isDismissed() {
		return dismissed;
	}

	// Encoded data read by decryptString
	private static byte[] encodedBytes = null;



	/**
	 * Assigned in the static initializer together with encodedBytes.
	 */
	private static int scrambleSeed;


	/**
	 * Builds length * 9 + 14 bytes: the first comes from start * 6 + 97, and each next one is the
	 * previous value minus the next data byte minus 8, reading from index offset * 22 + 4. The
	 * bytes become chars with a high byte of 0.
	 */
	private static String decryptString(byte length, int start, int offset)
	{
		int value = start * 6 + 97;
		int base = offset * 22 + 4;
		byte[] data = encodedBytes;
		int size = length * 9 + 14;
		byte[] result = new byte[size];
		int last = size - 1;
		int index = base;
		int pos = 0;
		if (data == null) {
			index++;
			value = -base + last - 8;
		}
		while (true) {
			result[pos] = (byte) value;
			if (pos == last) {
				return new String(result, 0);
			}
			value = -data[index++] + value - 8;
			pos++;
		}
	}

	/**
	 * The cast to T is erased, so any Throwable, checked or not, leaves without a throws clause;
	 * the RuntimeException return type only lets callers write "throw sneakyThrow(t)", and it
	 * never returns.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	/**
	 * Runs once at class load, before show() can read encodedBytes.
	 */
	static
	{
		initData1();
	}

	private static void initData1()
	{
		encodedBytes = (new byte[] {
				(byte)105, (byte)-8, (byte)-76, (byte)19, (byte)-21, (byte)2, (byte)-22, (byte)-5, (byte)-2, (byte)-3, 
				(byte)46, (byte)-61, (byte)-20, (byte)-7, (byte)-14, (byte)7, (byte)-17, (byte)-14, (byte)62, (byte)-29, 
				(byte)-52, (byte)-7, (byte)-14, (byte)7, (byte)-27, (byte)-4, (byte)-6, (byte)-23, (byte)28, (byte)-25, 
				(byte)-10, (byte)-16, (byte)2, (byte)-14, (byte)-6, (byte)15, (byte)-27, (byte)-20, (byte)0
		});
		scrambleSeed = 73;
	}

	/**
	 * Only the first item of the reply is used. An idle phone, a null reply or empty items leave
	 * the layout untouched. The number comes from the first phone or is "". The address is built
	 * only when the item has phones and isValid() holds: city "Oslo" and country "Norway" give
	 * "Oslo, Norway", and a country alone gives "Norway".
	 */
	private void displayReply(Search reply)
	{

		DebugLog.i(TAG, "displayReply");
		final CalldoradoApplication app = CalldoradoApplication.getInstance(context.getApplicationContext());

		if (app.getPhoneStateHelper().getCallState() == TelephonyManager.CALL_STATE_IDLE)
		{
			DebugLog.w(TAG, "Phone State is IDLE! Not displaying the WIC!");
			return;
		}

		if (reply != null && reply.toString() != null)
		{
			DebugLog.i(TAG, "display WIC search = " + reply.toString());
		}

		if (reply == null || reply.getItems() == null || reply.getItems().isEmpty())
		{
			return;
		}

		Item item = reply.getItems().get(0);

		DebugLog.i(TAG, "setting wic name1 item.getName() = " + (item != null ? item.getName() : null));

		String name;

		// With no name, the label's default name is used with all punctuation stripped.
		if (item == null || item.getName() == null || item.getName().isEmpty())
		{
			name = LabelStrings.get(context).defaultName;
			name = name.replaceAll("\\p{P}", "");
		}
		else
		{
			name = item.getName();
		}


		// String.valueOf also turns a null default name into "null".
		layout.setCallerName(String.valueOf(name));

		if(item != null && !item.getPhones().isEmpty() && item.getPhones().get(0).getNumber() != null){
			layout.setCallerNumber(String.valueOf(
					item.getPhones().get(0).getNumber()), reply);
		} else {
			layout.setCallerNumber("", reply);
		}

		layout.setSearch(reply);

		String address = "";

		if(item != null && item.getPhones().size() > 0)
		{
			if(item.isValid())
			{
				if(item.getAddresses().get(0).getCity() != null && !item.getAddresses().get(0).getCity().equals(""))
				{
					DebugLog.d(TAG, "Retrieving city from Item: " + item.getAddresses().get(0).getCity());
					address += item.getAddresses().get(0).getCity();
				}

				if(item.getAddresses().get(0).getCountry() != null && !item.getAddresses().get(0).getCountry().equals(""))
				{
					DebugLog.d(TAG, "Retrieving country from Item: " + item.getAddresses().get(0).getCountry());


					if(!address.isEmpty())address += ", ";

					address += item.getAddresses().get(0).getCountry();
				}
			}
		}



		layout.setCallerAddress(address);

		// Both "contact" and "contacts" switch to contact mode with the label's default image and
		// hide caller info; any other non-empty type shows info with that type's image, and an
		// empty type hides it.
		if (item != null && ("contact".equals(item.getType()) || "contacts".equals(item.getType())))
		{
			layout.setShowCallerInfo(false);
			layout.setContactMode(true);
			layout.setCallerImage(LabelStrings.get(context).defaultImage, null);
		}
		else
		{
			if(item != null && !item.getType().equals(""))
			{
				layout.setShowCallerInfo(true);
				layout.setCallerImage(item.getType(), item.getImage());
			}
			else {
				layout.setShowCallerInfo(false);
			}

		}


		// Only WICLayoutA takes part in deferred display.
		if (layout instanceof WICLayoutA) {
			if (deferDisplay && ((WICLayoutA)layout).isExpanded()) {
				WICAnimator.dismiss();
			} else {
				displayPending = true;
			}
		}
	}

	/**
	 * Does nothing when container or layout is null; from is only logged. The animated path sends
	 * message 1 only when the dismiss animation ends. That message has no hideTimer token, so
	 * scheduleHide's removeMessages(1, hideTimer) does not cancel it, though the next show() does.
	 */
	public void destroy(boolean animate, String from) {
		DebugLog.i(TAG, "Destroy from " + from);
		if (container != null)
		{
			if (layout != null) {
				if(animate)
				{
					WICAnimator.dismissView(layout, new WICAnimator.EndCallback() {
						@Override
						public void onAnimationEnd() {
							DebugLog.i(TAG, " trying to remove view");
							handler.post(new Runnable() {
								@Override
								public void run() {
									handler.sendEmptyMessage(1);
								}
							});
						}
					});
				}
				else
				{
					handler.post(new Runnable() {
						@Override
						public void run() {
							handler.sendEmptyMessage(1);
						}
					});
				}
			}
		}
		else {
			DebugLog.i(TAG, " view was already null");
		}
	}

	/**
	 * With the phone not idle and a layout present, this makes the container visible, restarts the
	 * hide timer and shows the status text in the name field with caller info hidden.
	 */
	public void setStatus2(String status, String phone_nr)
	{
		DebugLog.v(TAG, "setStatus(status,phone_number): " + "STATUS=" + status + " PHONE=" + phone_nr);

		final CalldoradoApplication app =CalldoradoApplication.getInstance(context.getApplicationContext());

		// If the phone is idle, just return
		if (app.getPhoneStateHelper().getCallState() == TelephonyManager.CALL_STATE_IDLE)
		{
			DebugLog.w(TAG, "Phone State is IDLE! Not displaying the WIC!");
			return;
		}
		if (layout != null)
		{
			showContainer();
			scheduleHide();
			DebugLog.i(TAG, "callerFromView:" + layout.getCallerName());

			layout.setCallerName(String.valueOf(status));

			// An empty number or the text "null" in any case, such as "NULL", is shown as "".
			if (!(TextUtils.isEmpty(phone_nr)) && !phone_nr.equalsIgnoreCase("null"))
			{
				layout.setCallerNumber(String.valueOf(phone_nr), null);
			}
			else
			{
				layout.setCallerNumber("", null);
			}
			layout.setShowCallerInfo(false);
			DebugLog.i(TAG, "view should now contain the caller phone_nr and status");

		}
		else
		{
			DebugLog.e(TAG, "view was null when trying to display phone_nr and status!");
		}
	}


	/**
	 * Caches the first item's name and first phone number only when they are non-empty, so a later
	 * reply without them keeps the earlier values; rendering happens only when a layout exists.
	 */
	public void setReply(Search search)
	{
		final CalldoradoApplication app = CalldoradoApplication.getInstance(context.getApplicationContext());
		if (app.getPhoneStateHelper().getCallState() == TelephonyManager.CALL_STATE_IDLE) {
			DebugLog.w(TAG, "Phone State is IDLE! Not displaying the WIC!");
			return;
		}

		if (search != null && search.getItems() != null && !search.getItems().isEmpty() && search.getItems().get(0) != null)
		{
			Item item = search.getItems().get(0);

			String id = item.getName();


			if (id != null && !id.isEmpty())
			{
				callerName = id;
			}
			if (item.getPhones() != null && !item.getPhones().isEmpty() && item.getPhones().get(0) != null) {
				Phone phone = item.getPhones().get(0);
				String number = phone.getNumber();
				if (number != null && !number.isEmpty()) {
					phoneNumber = number;
				}
			}
		}

		if (search != null) {
			DebugLog.i(TAG, "setWICReply - search=" + search.toString());

		}
		else {
			DebugLog.i(TAG, "setWICReply - search=null");
		}

		if (layout != null) {
			displayReply(search);
		}
	}


	public void showContainer()
	{
		if (container != null)
		{
			DebugLog.i(TAG, "containerLl view is not null");

			// isShown() is also false while an ancestor is hidden or the view is not attached, and
			// then visibility is still set to VISIBLE.
			if (!container.isShown())
			{
				DebugLog.i(TAG, "containerLl view is not null 2222");

				container.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Delays are in seconds. The client config delay wins unless it is 0, and then the XML delay
	 * is used. For example, a delay of 5 sends message 1 after 5000 ms, in place of an earlier
	 * timer's.
	 */
	public void scheduleHide() {
		// Hide the WIC after the configured delay
		DebugLog.i(TAG, "Show WIC in " + XMLAttributes.getInstance(context.getApplicationContext()).getShowDelay() + " s");
		// Posting runs the cancel and the new send on the handler's main-looper thread.
		handler.post(new Runnable() {
			@Override
			public void run() {

				// Only messages that carry the hideTimer token are cancelled, so a pending hide
				// from destroy() stays queued.
				handler.removeMessages(1, hideTimer);
				if (CalldoradoApplication.getInstance(context).getClientConfig().getWicDelay() == 0)
				{
					handler.sendMessageDelayed(handler.obtainMessage(1, hideTimer), XMLAttributes.getInstance(context.getApplicationContext()).getShowDelay() * 1000L);
					DebugLog.i(TAG, "Show WIC (XML) in " + XMLAttributes.getInstance(context.getApplicationContext()).getShowDelay() + " s");

				}
				else
				{
					handler.sendMessageDelayed(handler.obtainMessage(1, hideTimer), CalldoradoApplication.getInstance(context).getClientConfig().getWicDelay() * 1000L);
					DebugLog.i(TAG, "Show WIC (PREFERENCE) in " + CalldoradoApplication.getInstance(context).getClientConfig().getWicDelay() + " s");
				}
			}
		});
	}

	/**
	 * A new number resets both recording flags to false. The number also goes to the host's
	 * call-screen view (CalldoradoCustomView.getPhoneNumber) through CallRecorder.
	 */
	public void setPhoneNumber(String phoneNumber) {
        final CalldoradoApplication app = CalldoradoApplication.getInstance(context);

        app.getClientConfig().setRecording(false);

		this.phoneNumber = phoneNumber;
		isRecording = false;
		CallRecorder.record(context, phoneNumber, "", false);
	}

	/*
	 * ########################################
	 * # HANDLER
	 * ########################################
	 */
	private final class HideCallback implements Handler.Callback {

		/**
		 * Returns true only when it tore down the views; other message codes, or a null container,
		 * are left unhandled.
		 */
		@Override
		public boolean handleMessage(Message msg) {
			boolean result = false;
			// Only message 1 hides: the container leaves the WindowManager and layout and container
			// become null, so the next show() builds new ones.
			boolean delayedHide = msg.what == 1;
			DebugLog.i(TAG, "hide:" + (delayedHide ? "true" : "false"));
			if (delayedHide && container != null)
			{
				if (layout != null)
				{
					layout.setVisibility(View.GONE);

					layout = null;
				}


				container.setVisibility(View.GONE);
				if (container.getParent() != null) {
					// Removal happens only while the container is attached, because
					// WindowManager.removeView throws for a view it does not hold.
					windowManager.removeView(container);
				}

				container = null;

				DebugLog.i(TAG, "Incoming view was shown and now is gone from callback. All the other handler callbacks were removed if any were present.");
				result = true;
			}
			return result;
		}
	}


	/**
	 * Both recording flags are cleared for every feature type; only type 4 reaches CallRecorder,
	 * with the cached number and name.
	 */
	public void endRecording() {
		DebugLog.i(TAG, "endRecording()     featureType = " + featureType);

		switch (featureType) {
			case 4:
				CallRecorder.record(context, this.phoneNumber, this.callerName, false);
				break;
			default:
				break;
		}
		isRecording = false;
		CalldoradoApplication.getInstance(context).getClientConfig().setRecording(false);
	}

	/**
	 * Does nothing while already recording. For types other than 4 the flags still become true; if
	 * CallRecorder throws, both flags go back to false so a later call can retry.
	 */
	public void startRecording()
	{

		DebugLog.i(TAG, "startRecording()       isRecording = " + isRecording);
		if (!isRecording)
		{

			DebugLog.i(TAG, "featureType = " + featureType);

			try {

				switch (featureType) {
					case 4:
						CallRecorder.record(context, phoneNumber, callerName, true);
						break;
					default:
						break;
				}
				isRecording = true;
				CalldoradoApplication.getInstance(context).getClientConfig().setRecording(true);
			} catch (Exception e) {

				DebugLog.i(TAG, "Exception while trying to start call recording");
				isRecording = false;
				CalldoradoApplication.getInstance(context).getClientConfig().setRecording(false);
			}
		}
	}

	public void setDeferDisplay(boolean b) {
		deferDisplay = b;
	}

	public boolean isDisplayPending() {
		return displayPending;
	}


}
