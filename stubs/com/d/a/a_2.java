/*
 * Stand-in for the crash-reporting kit that MainActivity hands to a.a.a.a.c_2.a(...) (obfuscated
 * name; reads as the Crashlytics kit). It has no members the app calls.
 */
package com.d.a;

public class a_2 {
}
