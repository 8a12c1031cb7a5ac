package com.alvonia.a.c;

/**
 * The traceroute result app.callerid.TracerouteListener reports; nothing in the tree creates or reads one.
 */
public class TracerouteResult {
}
