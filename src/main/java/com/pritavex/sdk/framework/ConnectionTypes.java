package com.pritavex.sdk.framework;

/**
 * The throughput test size a configuration selects, by its code. TestSizeSettings takes the label
 * and byte counts of the TestSize constant of the same name.
 */
enum ConnectionTypes {
    MICRO_TEST(0),
    SMALL_TEST(1),
    MEDIUM_TEST(2),
    MEDIUM_LARGE_TEST(3),
    LARGE_TEST(4),
    HUGE_TEST(5),
    MASSIVE_TEST2010(6),
    MASSIVE_TEST3015(7),
    MASSIVE_TEST5025(8),
    CONTINUOUS_TEST(9);

    private final int code;

    ConnectionTypes(int code) {
        this.code = code;
    }

    int getCode() {
        return code;
    }

    /**
     * An unknown code gives MICRO_TEST.
     */
    static ConnectionTypes fromCode(int code) {
        for (ConnectionTypes type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return MICRO_TEST;
    }
}
