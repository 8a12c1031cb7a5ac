package com.calldorado.android.blocking;

/**
 * A contact's number in the contacts picker. The prefix is null when the number is kept whole;
 * blocked tells whether the number is in the block list.
 */
public class BlockContactObject {

    private final String name;
    private final String number;
    private final String prefix;
    private boolean blocked;

    public BlockContactObject(String name, String number, String prefix, boolean blocked) {
        this.name = name;
        this.number = number;
        this.prefix = prefix;
        this.blocked = blocked;
    }

    public String getName() { return name; }

    public String getNumber() { return number; }

    public String getPrefix() { return prefix; }

    public boolean isBlocked() { return blocked; }

    public void setBlocked(boolean blocked) { this.blocked = blocked; }
}
