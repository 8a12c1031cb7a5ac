package com.calldorado.android.ad;

/**
 * The result app.callerid.ResultCallback is handed; nothing in the tree creates or reads one.
 */
public class OZR {
}
