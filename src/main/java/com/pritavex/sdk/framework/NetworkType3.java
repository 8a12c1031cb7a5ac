package com.pritavex.sdk.framework;

import android.util.SparseArray;

/**
 * Represents the current network type.
 */
enum NetworkType3 {
    /**
     * Not currently connected to a data network.
     */
    None(-1),

    /**
     * Connected to a data network over Wi-Fi. Not considered to be roaming.
     */
    Wifi(0),

    /**
     * Connected to a data network through Wi-Fi. The connection is considered to be roaming.
     */
    WifiRoaming(1),

    /**
     * Connected to a data network over mobile. Not considered to be roaming.
     */
    Mobile(2),

    /**
     * Connected to a data network over mobile. The connection is considered to be roaming.
     */
    MobileRoaming(3),

    /**
     * The network type is not known.
     */
    Unknown(-2);

    /**
     * Integer code per constant, looked up by fromCode. None and Unknown use negative codes.
     */
    private final int code;

    private static final SparseArray<NetworkType3> typeByCode;
    static {
        final NetworkType3[] allValues = values();
        typeByCode = new SparseArray<>(allValues.length);
        // Two constants sharing a code fail class initialization, so a code always maps to a
        // single constant.
        for (final NetworkType3 value : allValues) {
            if (typeByCode.get(value.code) != null) {
                throw new RuntimeException(
                        "Duplicate representation number "+value.code+" for "+value.name()+
                            ", already assigned to "+typeByCode.get(value.code).name());
            }

            typeByCode.put(value.code, value);
        }
    }

    /**
     * Constructor for enum values.
     * @param code The code associated with the enum value.
     */
    NetworkType3(final int code) {
        this.code = code;
    }

    /**
     * Get the enum state object with the corresponding integer representation. If the
     * code cannot be matched a null is returned.
     * @param code The integer representation of the state object.
     * @return The enum state object or null if no state matching the code is found.
     */
    protected static NetworkType3 fromCode(final int code) {
        // Returns null for any code that no constant uses, for example 4.
        return typeByCode.get(code);
    }

    /**
     * Retrieves the integer representation associated with the desired enum value.
     * @return The integer representation associated with the state object.
     */
    protected final int getCode() {
        return code;
    }
}
