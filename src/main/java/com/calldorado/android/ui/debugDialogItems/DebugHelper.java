package com.calldorado.android.ui.debugDialogItems;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.DebugLog;
import com.calldorado.android.actionreceiver.chain.ServerReplyReceiver;
import com.calldorado.data.ConfigEntry;
import com.calldorado.util.AdQueueListener;
import com.calldorado.util.CalldoradoUtils;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers for the debug screens: view ids, simple layout views, and fetching and sending
 * debug config.
 */
public class DebugHelper {

	/**
	 * Starts at 1, so generated ids run from 1 to 0x00FFFFFF and are never 0.
	 */
	private static final AtomicInteger idCounter = new AtomicInteger(1);
	private static final String TAG = DebugHelper.class.getSimpleName();

	/**
	 * Generate a value suitable for use in View#setId(int)
	 *
	 * @return a valid id
	 */
	public static int generateId() {
		// Compare-and-set loop: if another thread moved the counter between get and set, retry, so
		// no two callers get the same id. With the counter at 0x00FFFFFF, that value is returned
		// and the counter wraps to 1. This keeps ids clear of resource ids, whose top byte is
		// non-zero.
		for (; ; ) {
			final int result = idCounter.get();
			int newValue = result + 1;
			if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
			if (idCounter.compareAndSet(result, newValue)) {
				return result;
			}
		}
	}

	/**
	 * Creates a divider
	 * @param context the context of the activity
	 * @return A divider view
	 */
	public static View createDivider(Context context) {
		View divider = new View(context);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2);
		params.setMargins(0, 50,0, 50);
		divider.setLayoutParams(params);
		divider.setBackgroundColor(Color.BLACK);

		return divider;
	}

	/**
	 * Creates a ScrollView
	 * @param c context needed to get metrics information of scroollview
	 * @return ScrollView
	 */
	public static ScrollView createScrollView(Context c){
		ScrollView scrollView = new ScrollView(c);
		// Height 0 with weight 2 lets a parent LinearLayout size it from the leftover space.
		LinearLayout.LayoutParams scrollViewParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,0,2
		);
		// 20 dp rounded up to pixels: at density 1.5 this is 30 px, and at 1.33 it is 26.6, giving
		// 27. A null context gives 0 for every margin and padding.
		scrollViewParams.topMargin = c != null ? (int) Math.ceil(TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 20, c.getResources().getDisplayMetrics())):0;
		scrollViewParams.bottomMargin = c != null ? (int) Math.ceil(TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 20, c.getResources().getDisplayMetrics())):0;
		// Stretches short content to fill the view's height.
		scrollView.setFillViewport(true);
		scrollView.setLayoutParams(scrollViewParams);
		scrollView.setPadding(
				c != null ? (int) Math.ceil(TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 20, c.getResources().getDisplayMetrics())):0,
				0,
				c != null ? (int) Math.ceil(TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 20, c.getResources().getDisplayMetrics())):0,
				0
		);

		return scrollView;
	}

	/**
	 * onStart fires before the request is queued. onComplete fires once, on either success or
	 * error.
	 */
	public interface RequestCallback {
		void onStart();

		void onComplete();
	}

	/**
	 * Fetches config from servers
	 * @param c context
	 * @param callback whenever the fetcing request has started and has been completed
	 */
	public static void fetchConfig(Context c, RequestCallback callback) {

		// Instantiate the cache here
		Cache cache = new DiskBasedCache(c.getCacheDir(), 1024 * 1024); // 1MB cap

		// Set up the network to use HttpURLConnection as the HTTP client.
		Network network = new BasicNetwork(new HurlStack());

		//Instantiate the RequestQueue.
		final RequestQueue queue = new RequestQueue(cache, network);

		//Start the queue
		queue.start();

		String urlJsonObj = CalldoradoApplication.getInstance(c).getClientConfig().getDebugConfigUrl();

		// Formulate the request and handle the response.
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
				Request.Method.GET, urlJsonObj, null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						CalldoradoUtils.log(TAG, "Response: " + response.toString());

						ArrayList<Object> debugList = null;

						try {
							// A parse failure leaves debugList null. That is logged and nothing is
							// applied, but onComplete still runs.
							debugList = AdQueueListener.parseDebugConfig(c, response.toString());
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (debugList != null) {
							for (Object o : debugList) {
								// Only ConfigEntry items are refreshed before the list is passed
								// on.
								if (o instanceof ConfigEntry) {
									((ConfigEntry) o).refresh();
								}
							}
							DebugLog.d(TAG, "Debug config parsed: " + debugList.toString());

							ServerReplyReceiver serverReplyReceiver = new ServerReplyReceiver(c);
							serverReplyReceiver.processReply(null, debugList, null);
						} else {
							DebugLog.e(TAG, "Parsing error, replylist is null");
						}

						// Volley delivers these callbacks on the main thread.
						queue.stop();
						callback.onComplete();
					}
				},
				new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						DebugLog.e(TAG, "error=" + error.toString());

						queue.stop();
						callback.onComplete();

					}
				});

		// Called before add, so onStart always comes before onComplete.
		callback.onStart();

		queue.add(jsonObjectRequest);
	}

	/**
	 * Sends debug config over to servers
	 * @param c context
	 * @param callback whenever the sending request has started and has been completed
	 */
	public static void sendConfig(Context c, RequestCallback callback) {
		// Instantiate the cache here
		Cache cache = new DiskBasedCache(c.getCacheDir(), 1024 * 1024); // 1MB cap

// Set up the network to use HttpURLConnection as the HTTP client.
		Network network = new BasicNetwork(new HurlStack());

//Instantiate the RequestQueue.
		final RequestQueue queue = new RequestQueue(cache, network);

		queue.start();

		JSONObject debugObj = null;
		try {
			// If building fails, debugObj stays null and the POST goes out with no body.
			debugObj = AdQueueListener.buildDebugConfig(c);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (debugObj != null) {
			CalldoradoUtils.log(TAG, "Obj to send: " + debugObj.toString());
		}

		String url = CalldoradoApplication.getInstance(c).getClientConfig().getDebugConfigUrl();

		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
				Request.Method.POST, url, debugObj,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						// The response content is ignored; only completion is reported.
						queue.stop();
						callback.onComplete();
					}
				},
				new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						DebugLog.e(TAG, "error=" + error.toString());
						queue.stop();
						callback.onComplete();
					}
				});

		callback.onStart();

		queue.add(jsonObjectRequest);
	}
}
