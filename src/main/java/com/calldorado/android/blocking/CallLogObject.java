package com.calldorado.android.blocking;

/**
 * A number from the call log, with the name the log cached for it (may be null).
 */
public class CallLogObject {

    private final String name;
    private final String number;

    public CallLogObject(String name, String number) {
        this.name = name;
        this.number = number;
    }

    public String getName() { return name; }

    public String getNumber() { return number; }
}
