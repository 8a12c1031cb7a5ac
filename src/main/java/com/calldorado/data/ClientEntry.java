package com.calldorado.data;

/** One app with the SDK on this device, by its client id, with when it was last heard from. */
public class ClientEntry {

    final String clid;
    long lastSeen;

    ClientEntry(String clid, long lastSeen) {
        this.clid = clid;
        this.lastSeen = lastSeen;
    }

    public void setLastSeen(long lastSeen) { this.lastSeen = lastSeen; }
}
