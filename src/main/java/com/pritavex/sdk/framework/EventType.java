package com.pritavex.sdk.framework;

import android.util.SparseArray;

/**
 * Represents the event type within the SDK Framework.
 */
enum EventType {

    /**
     * OnStart event type.
     */
    OnStart(0),

    /**
     * ConnectionChange event type.
     */
    ConnectionChange(1),

    /**
     * LocationChange event type.
     */
    LocationChange(2),

    /**
     * BackgroundFetch event type.
     */
    BackgroundFetch(3),

    /**
     * OnStop event type.
     */
    OnStop(4),

    /**
     * OnEnteringForeground event type.
     */
    OnEnteringForeground(5),

    /**
     * OnEnteringBackground event type.
     */
    OnEnteringBackground(6),

    /**
     * OnManualRequest event type.
     */
    OnManualRequest(7),

    /**
     * OnExport event type.
     */
    OnExport(8),

    /**
     * OnServerResponseTimer event type.
     */
    OnServerResponseTimer(9),

    /**
     * OnThroughputTimer Event Type.
     */
    OnThroughputTimer(10),

    /**
     * ConnectionEnd Event Type.
     */
    ConnectionEnd(11),

    /**
     * ExportStart Event Type.
     */
    ExportStart(12);

    /**
     * Built once at class initialization. This gives lookup by code without scanning values().
     */
    private static final SparseArray<EventType> CODE_MAP;
    static {
        // Runs after every constant has been constructed, so all codes are set.
        final EventType[] values = EventType.values();

        CODE_MAP = new SparseArray<EventType>(values.length);

        for (final EventType type : values) {
            // A repeated code aborts class initialization, which makes the enum unusable anywhere.
            // Each code must stay unique.
            if (CODE_MAP.get(type.code) != null) {
                throw new RuntimeException("Duplicate representation number "
                        + type.code + " for " + type.name()
                        + ", already assigned to "
                        + CODE_MAP.get(type.code).name());
            }
            CODE_MAP.put(type.code, type);
        }

    }

    /**
     * Constructor that relies on a unique integer to represent the event type.
     */
    private EventType(final int code) {
        this.code = code;
    }

    /**
     * Returns the unique integer that represents the event type.
     */
    protected final int getCode() {
        return this.code;
    }

    /**
     * Returns the event type from the unique integer that represents it.
     */
    protected static EventType fromCode(final int code) {
        // An unknown code returns null, not an exception.
        return CODE_MAP.get(code);
    }

    /**
     * The unique integer that represents the event type.
     */
    private final int code;
}
