/*
 * Immutable holder for the values of one event row, read back column by column by
 * EventDatabase.insert. The date travels as a string, and dateFormat gives the pattern that string
 * follows.
 */
package com.calldorado.android.db.dao;

import java.text.SimpleDateFormat;
import java.util.Locale;

/** One logged event (a row of EventDatabase). */
public class EventModel {

    /**
     * Four-digit year, month and day, then 24-hour time down to seconds. Locale.US keeps the
     * digits ASCII whatever the device locale is.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    /**
     * The single constant's name(), "UNKNOWN", is what ends up in the category column.
     */
    public enum EventCategory { UNKNOWN }

    /**
     * Stored as "PHONECALL" in the type column.
     */
    public enum EventType { PHONECALL }

    private final EventCategory category;
    private final boolean business;
    private final boolean spam;
    private final boolean inContacts;
    private final EventType type;
    private final String date;
    private final String name;
    private final String phoneNumber;

    public EventModel(EventCategory category, boolean business, boolean spam, boolean inContacts,
                      EventType type, String date, String name, String phoneNumber) {
        this.category = category;
        this.business = business;
        this.spam = spam;
        this.inContacts = inContacts;
        this.type = type;
        this.date = date;
        this.name = name;
        this.phoneNumber = phoneNumber;
    }

    public EventCategory getCategory() { return category; }

    public boolean isBusiness() { return business; }

    public boolean isSpam() { return spam; }

    public boolean isInContacts() { return inContacts; }

    public EventType getType() { return type; }

    public String getDate() { return date; }

    public String getName() { return name; }

    public String getPhoneNumber() { return phoneNumber; }
}
