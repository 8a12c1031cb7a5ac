package com.calldorado.data;

import org.json.JSONObject;

/**
 * The SDK configuration the server sends. The reply carries it as one JSON object whose keys are
 * the names the code reads the values by ("ret" for getRet()); a value the server leaves out reads
 * as 0, false or null (f() as -1). The debug config comes as the subclass ConfigEntry.
 */
public class ServerConfig {

    protected final JSONObject json;

    public ServerConfig(JSONObject json) { this.json = json; }

    /** 0 for a valid config; 11, 13, 14, 15, 16 and 99 are errors shown to the user. */
    public Integer getRet() { return json.optInt("ret"); }

    /** The id the server gives this installation; null when not sent. */
    public String getGuid() { return json.optString("guid", null); }

    /** The RSS feed of the after-call news card; null when not sent. */
    public String getNewsFeedUrl() { return json.optString("newsFeedUrl", null); }

    /** Whether the network-measurement SDK runs. */
    public boolean isTutelaEnabled() { return json.optBoolean("tutela"); }

    /** The caller-ID screens the server allows. */
    public Setting a() { return json.has("a") ? Setting.fromString(json.optString("a")) : null; }

    /** The server's message for return code 99. */
    public String c() { return json.optString("c", null); }

    public String d() { return json.optString("d", null); }

    /** This app's screen priority. */
    public int e() { return json.optInt("e", 0); }

    /** -1 when the server sent no value, else 0 or 1. */
    public int f() { return json.optInt("f", -1); }

    public String g() { return json.optString("g", null); }

    /** Numbers that get no after-call screen. */
    public NoShowList h() { return json.has("h") ? NoShowList.fromJson(json.optJSONArray("h")) : null; }

    public Integer i() { return json.optInt("i"); }

    public Integer j() { return json.optInt("j"); }

    public Integer k() { return json.optInt("k"); }

    /** Applied as soon as the reply is parsed; null when not sent. */
    public Boolean l() { return json.has("l") ? Boolean.valueOf(json.optBoolean("l")) : null; }

    public int m() { return json.optInt("m", 0); }

    public String n() { return json.optString("n", null); }

    public Boolean o() { return json.has("o") ? Boolean.valueOf(json.optBoolean("o")) : null; }

    public Boolean p() { return json.has("p") ? Boolean.valueOf(json.optBoolean("p")) : null; }

    public boolean q() { return json.optBoolean("q"); }

    public boolean r() { return json.optBoolean("r"); }

    /** The opt-in page's address. */
    public String s() { return json.optString("s", null); }

    public boolean t() { return json.optBoolean("t"); }

    /** Days from the first config until the SDK acts. */
    public Long u() { return json.optLong("u"); }

    /** The CCL list's version. */
    public int v() { return json.optInt("v", 0); }

    public boolean w() { return json.optBoolean("w"); }

    public boolean x() { return json.optBoolean("x"); }

    public String y() { return json.optString("y", null); }

    public int z() { return json.optInt("z", 0); }

    public boolean A() { return json.optBoolean("A"); }

    public boolean B() { return json.optBoolean("B"); }

    public boolean C() { return json.optBoolean("C"); }

    public int D() { return json.optInt("D", 0); }

    public String E() { return json.optString("E", null); }

    public int F() { return json.optInt("F", 0); }

    public String G() { return json.optString("G", null); }

    public int H() { return json.optInt("H", 0); }

    public int I() { return json.optInt("I", 0); }

    public int J() { return json.optInt("J", 0); }

    public int K() { return json.optInt("K", 0); }

    public Boolean L() { return json.has("L") ? Boolean.valueOf(json.optBoolean("L")) : null; }

    public boolean M() { return json.optBoolean("M"); }

    /** P3 enabled. */
    public boolean N() { return json.optBoolean("N"); }

    public String O() { return json.optString("O", null); }

    /** Mars Media enabled. */
    public boolean P() { return json.optBoolean("P"); }

    public String Q() { return json.optString("Q", null); }

    public String R() { return json.optString("R", null); }

    /** The ad load type. */
    public int S() { return json.optInt("S", 0); }

    public boolean T() { return json.optBoolean("T"); }

    public boolean U() { return json.optBoolean("U"); }

    public int V() { return json.optInt("V", 0); }

    /** How many loaded ads the ad service keeps. */
    public int W() { return json.optInt("W", 0); }

    /** Block home enabled. */
    public boolean X() { return json.optBoolean("X"); }

    /** Block back enabled. */
    public boolean Y() { return json.optBoolean("Y"); }

    public boolean Z() { return json.optBoolean("Z"); }

    public int aa() { return json.optInt("aa", 0); }

    public boolean ab() { return json.optBoolean("ab"); }

    public String ac() { return json.optString("ac", null); }

    public boolean ad() { return json.optBoolean("ad"); }

    public int ae() { return json.optInt("ae", 0); }

    public boolean af() { return json.optBoolean("af"); }

    public boolean ag() { return json.optBoolean("ag"); }

    /** The config comes from the debug config, which a set debug config does not skip. */
    public boolean ah() { return json.optBoolean("ah"); }

    public String aj() { return json.optString("aj", null); }

    public boolean ak() { return json.optBoolean("ak"); }

    public String al() { return json.optString("al", null); }

    public int am() { return json.optInt("am", 0); }

    public boolean an() { return json.optBoolean("an"); }

    public boolean ao() { return json.optBoolean("ao"); }

    public boolean ap() { return json.optBoolean("ap"); }

    public boolean aq() { return json.optBoolean("aq"); }

    public int ar() { return json.optInt("ar", 0); }

    public boolean as() { return json.optBoolean("as"); }

    public boolean at() { return json.optBoolean("at"); }

    public boolean au() { return json.optBoolean("au"); }

    public int av() { return json.optInt("av", 0); }

    public String aw() { return json.optString("aw", null); }

    public boolean ax() { return json.optBoolean("ax"); }

    public boolean ay() { return json.optBoolean("ay"); }

    public boolean az() { return json.optBoolean("az"); }
}
