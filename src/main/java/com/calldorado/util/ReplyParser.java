package com.calldorado.util;

import android.content.Context;

import app.callerid.FollowUpConfig;

import com.calldorado.android.ui.CardList.CardScreenGroup;
import com.calldorado.data.AiActionsData;
import com.calldorado.data.AiSyncData;
import com.calldorado.data.MapsData;
import com.calldorado.data.P3Data;
import com.calldorado.data.PackageInfoData;
import com.calldorado.data.PurchaseData;
import com.calldorado.data.ReEngagementData;
import com.calldorado.data.ScreenPriorityList;
import com.calldorado.data.Search;
import com.calldorado.data.ServerConfig;
import com.calldorado.data.XlidData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Reads the caller-ID server's reply: a JSON array of parts, each {"kind": ..., "data": ...}.
 * Kinds: config, search, purchase, reengagement, xlid, packageinfo, priority, maps, aisync,
 * aiactions, p3, followup, cards (the after-call card list) and command (data is the command
 * text). A part of another kind is skipped.
 */
public class ReplyParser {

    public static ArrayList<Object> parse(Context context, String reply) throws JSONException {
        ArrayList<Object> list = new ArrayList<>();
        JSONArray parts = new JSONArray(reply);
        for (int i = 0; i < parts.length(); i++) {
            JSONObject part = parts.getJSONObject(i);
            String kind = part.getString("kind");
            if ("command".equals(kind)) {
                list.add(part.getString("data"));
                continue;
            }
            JSONObject data = part.getJSONObject("data");
            switch (kind) {
                case "config": list.add(new ServerConfig(data)); break;
                case "search": list.add(Search.fromJson(data)); break;
                case "purchase": list.add(PurchaseData.fromJson(data)); break;
                case "reengagement": list.add(ReEngagementData.fromJson(data)); break;
                case "xlid": list.add(XlidData.fromJson(data)); break;
                case "packageinfo": list.add(PackageInfoData.fromJson(data)); break;
                case "priority": list.add(new ScreenPriorityList(data)); break;
                case "maps": list.add(MapsData.fromJson(data)); break;
                case "aisync": list.add(new AiSyncData(data.toString())); break;
                case "aiactions": list.add(new AiActionsData(data.toString())); break;
                case "p3": list.add(new P3Data(data.toString())); break;
                case "followup": list.add(FollowUpConfig.fromJson(data)); break;
                case "cards": list.add(CardScreenGroup.fromJson(data)); break;
                default: break;
            }
        }
        return list;
    }
}
