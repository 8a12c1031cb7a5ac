package com.calldorado.android.contact;

/** A contact of the device's address book that a phone number belongs to. */
public class Contact {

    private final long id;
    private final String name;

    public Contact(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
