package com.alvonia.a.b;

/**
 * The listener supertype app.callerid.TracerouteListener extends; it asks for nothing more.
 */
public interface TracerouteListenerBase {
}
