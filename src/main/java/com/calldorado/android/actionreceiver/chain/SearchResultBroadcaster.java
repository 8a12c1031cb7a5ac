package com.calldorado.android.actionreceiver.chain;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.DebugLog;
import com.calldorado.data.Search;
import com.calldorado.util.EncodingUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;
import java.util.List;

/**
 * Hands a server reply to ServerReplyReceiver: broadcasts COMM_END to this app with this client's
 * id (senderClidInit), the reply Base64-encoded (replyList), the error if the request failed
 * (errorString) and the request's extras (requestBundle).
 */
public class SearchResultBroadcaster {

    private static final String TAG = SearchResultBroadcaster.class.getSimpleName();

    private final Context context;

    public SearchResultBroadcaster(Context context) {
        this.context = context;
    }

    /** Sends results made on the device (searches and commands) as the server would send them. */
    public void broadcast(String error, List<Object> results, Bundle request) {
        JSONArray reply = new JSONArray();
        try {
            for (Object result : results) {
                if (result instanceof Search) {
                    reply.put(new JSONObject().put("kind", "search").put("data", Search.toJson((Search) result)));
                } else if (result instanceof String) {
                    reply.put(new JSONObject().put("kind", "command").put("data", result));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        broadcast(error, reply.toString(), request);
    }

    /** Sends the server's reply text; a null reply with an error tells of a failed request. */
    public void broadcast(String error, String reply, Bundle request) {
        Intent intent = new Intent("com.calldorado.android.intent.COMM_END");
        intent.setPackage(context.getPackageName());
        intent.putExtra("senderClidInit", CalldoradoApplication.getInstance(context).getClientConfig().getClidInit());
        if (reply != null) {
            intent.putExtra("replyList", EncodingUtils.encode(reply.getBytes(Charset.forName("UTF-8"))));
        }
        intent.putExtra("errorString", error);
        intent.putExtra("requestBundle", request);
        DebugLog.debug(TAG, "COMM_END error=" + error + ", reply=" + reply);
        context.sendBroadcast(intent);
    }
}
