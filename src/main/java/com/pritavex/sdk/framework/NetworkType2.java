/*
 * Maps integer network-type codes to named constants and back, using a lookup table built once
 * when the enum initializes.
 */
package com.pritavex.sdk.framework;

import android.util.SparseArray;

/**
 * network type defines all the different possible network types for android devices
 */
enum NetworkType2 {
    UNKNOWN(0),
    GPRS(1),
    EDGE(2),
    UMTS(3),
    CDMA(4),
    EVDO0(5),
    EVDOA(6),
    XRTT(7),
    HSDPA(8),
    HSUPA(9),
    HSPA(10),
    IDEN(11),
    EVDOB(12),
    LTE(13),
    EHRPD(14),
    HSPAP(15),
    GSM(16),
    TD_SCDMA(17),
    IWLAN(18),
    LTE_CA(19);

    private static final SparseArray<NetworkType2> BY_CODE;

    static {
        NetworkType2[] enums = NetworkType2.values();
        BY_CODE = new SparseArray<>(enums.length);

        for (NetworkType2 element : enums) {
            // Each code must be unique: a repeated code throws here, which makes class
            // initialization fail, so adding a constant with a number already taken breaks every
            // use of the enum.
            if (BY_CODE.get(element.code) != null) {
                throw new RuntimeException(
                        "Duplicate representation number " + element.code + " for " + element.name()
                                + ", already assigned to " + BY_CODE.get(element.code).name());
            }

            BY_CODE.put(element.code, element);
        }

    }

    private final int code;

    NetworkType2(int code) {
        this.code = code;
    }

    protected static NetworkType2 fromCode(int code) {
        // Returns null for any code with no constant, such as 20 or -1, so callers must check the
        // result.
        return BY_CODE.get(code);
    }

    protected final int getCode() {
        return this.code;
    }
}
