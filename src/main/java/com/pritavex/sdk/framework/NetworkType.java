/*
 * Maps integer network codes to named connection kinds and back; fromValue uses a SparseArray
 * filled once when the enum loads, and returns null for an unmapped code.
 */
package com.pritavex.sdk.framework;

import android.util.SparseArray;

enum NetworkType {

    None(-1), Wifi(0), WifiRoaming(1), Mobile(2), MobileRoaming(3), Unknown(
            -2);

    private final int value;

    protected static NetworkType fromValue(int value) {
        return BY_VALUE.get(value);
    }

    private static final SparseArray<NetworkType> BY_VALUE;

    static {
        // A repeated code throws while the enum loads, so each code maps to exactly one constant.
        final NetworkType[] vals = values();
        BY_VALUE = new SparseArray<NetworkType>(vals.length);
        for (final NetworkType e : vals) {
            if (BY_VALUE.get(e.getValue()) != null) {

                throw new RuntimeException("Duplicate representation number "
                        + e.getValue() + " for " + e.name()
                        + ", already assigned to "
                        + BY_VALUE.get(e.getValue()).name());
            }
            BY_VALUE.put(e.getValue(), e);
        }
    }

    private NetworkType(int value) {
        this.value = value;
    }

    protected final int getValue() {
        return value;
    }
}
