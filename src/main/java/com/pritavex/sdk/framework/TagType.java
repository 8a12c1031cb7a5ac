package com.pritavex.sdk.framework;

/**
 * Internal Representation of the enum.
 */
enum TagType {

    /**
     * Reordering these changes ordinal() and the order of values().
     */
    PassiveTAG, ResponseTAG, ThroughputTAG
}
