/*
 * Keeps SDK settings in a private preferences file: a GUID created on first request, a
 * comma-joined list of latency-test servers, a criteria type and set, and the reference-time host.
 * Setters write with commit, which blocks until the value is on disk.
 */
package com.alvonia.insight;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Stored settings of the SDK: its GUID, the latency-test servers (in order) with their criteria,
 * and the host asked for the reference time.
 */
public class InsightSettings {

	private static final String PREFS = "insight_settings";
	private static final String GUID = "guid";
	private static final String LTR_SERVERS = "ltr_servers";
	private static final String LTR_CRITERIA_TYPE = "ltr_criteria_type";
	private static final String LTR_CRITERIA = "ltr_criteria";
	private static final String NTP_SERVER = "ntp_server";

	private final SharedPreferences prefs;

	public InsightSettings(Context context) {
		prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public synchronized String getGuid() {
		String guid = prefs.getString(GUID, null);
		if (guid == null) {
			guid = UUID.randomUUID().toString();
			prefs.edit().putString(GUID, guid).commit();
		}
		return guid;
	}

	public String[] getLtrServers() {
		String servers = prefs.getString(LTR_SERVERS, "");
		// The empty check matters because "".split(",") yields one empty element; with it, ""
		// gives [] and "a,b" gives ["a", "b"].
		return servers.isEmpty() ? new String[0] : servers.split(",");
	}

	public void setLtrServers(String[] servers) {
		// A server containing a comma would come back as two entries from getLtrServers.
		prefs.edit().putString(LTR_SERVERS, TextUtils.join(",", servers)).commit();
	}

	/**
	 * The name of an LtrCriteriaTypes constant.
	 */
	public String getLtrCriteriaType() {
		return prefs.getString(LTR_CRITERIA_TYPE, "NoChange");
	}

	public Set<String> getLtrCriteria() {
		// Copied because the set returned by getStringSet must not be modified by callers.
		return new HashSet<String>(prefs.getStringSet(LTR_CRITERIA, Collections.<String>emptySet()));
	}

	public void setLtrCriteria(Set<String> criteria) {
		prefs.edit().putStringSet(LTR_CRITERIA, criteria).commit();
	}

	public String getNtpServer() {
		return prefs.getString(NTP_SERVER, "0.de.pool.ntp.org");
	}

	public void setNtpServer(String host) {
		prefs.edit().putString(NTP_SERVER, host).commit();
	}
}
