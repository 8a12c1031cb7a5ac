package com.calldorado.android.ad;

/**
 * The zones the ad service fills, by the call type that asks for them: 2 an incoming call,
 * 3 an outgoing call (AdLoadingService.requestAd).
 */
public enum AdProfileType {
    INCOMING_CALL(2, "aftercall_incoming"),
    OUTGOING_CALL(3, "aftercall_outgoing");

    private final int value;
    private final String name;

    AdProfileType(int value, String name) {
        this.value = value;
        this.name = name;
    }

    public int getValue() { return value; }

    /** The name of the zone of this type. */
    public String getName() { return name; }

    /** null for a value that is no type. */
    public static AdProfileType fromInt(int value) {
        for (AdProfileType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }

    public static AdProfileType fromValue(int value) { return fromInt(value); }

    public static String nameOf(int value) {
        AdProfileType type = fromInt(value);
        return type == null ? null : type.name;
    }
}
