/*
 * Each run checks that the SDK has a context, broadcasts a test start and runs the measurement
 * through QoSHelper. It then publishes one result Bundle, unless the thread was interrupted in the
 * meantime. publish merges the caller's extras, the measurement and the fixed fields into a new
 * Bundle, in that order.
 */
package com.pritavex.sdk.framework;

import android.os.Bundle;

/**
 * Runs the queued active tests (throughput: download then upload; server response: UDP probes to
 * the reflector) against the servers the test parameters resolve to, and publishes each result
 * through NetworkSpeedTester.sendResultBroadcast with the values the QoS receiver reads.
 */
final class ThroughputRunner {

    /** keyQosType of a throughput test. */
    static final int QOS_TYPE_THROUGHPUT = 1;

    /** keyQosType of a server response test. */
    static final int QOS_TYPE_SERVER_RESPONSE = 2;

    private ThroughputRunner() {
    }

    static void runThroughput(TestParams test, int connId, int trigger, Bundle extras)
            throws TUException, InterruptedException {
        if (QosKeys.getContext() == null) {
            throw new TUException("The SDK is not initialized.");
        }
        NetworkSpeedTester.broadcastTestStart(true);
        long start = System.currentTimeMillis();
        Bundle result = new QoSHelper().runBothDirections(QosKeys.getContext(), test,
                TestConfiguration.resolveEndpoints(test));
        // Thread.interrupted clears the flag, so the interrupt reaches the caller only as this
        // exception and no result is published for a stopped test.
        if (Thread.interrupted()) {
            throw new InterruptedException("Throughput test interrupted");
        }
        publish(result, true, QOS_TYPE_THROUGHPUT, start, connId, trigger, extras);
    }

    static void runServerResponse(TestParams test, int lastId, int trigger, Bundle extras)
            throws TUException, InterruptedException {
        if (QosKeys.getContext() == null) {
            throw new TUException("The SDK is not initialized.");
        }
        NetworkSpeedTester.broadcastTestStart(false);
        long start = System.currentTimeMillis();
        // Only the third endpoint resolved for the test is handed to the server response run.
        Bundle result = new QoSHelper().runTest(test, TestConfiguration.resolveEndpoints(test)[2]);
        if (Thread.interrupted()) {
            throw new InterruptedException("Server response test interrupted");
        }
        publish(result, false, QOS_TYPE_SERVER_RESPONSE, start, lastId, trigger, extras);
    }

    private static void publish(Bundle result, boolean throughput, int qosType, long start, int connId,
                                int trigger, Bundle extras) {
        // Later puts win: a result key overrides the same key in extras, and the fields set below
        // override both, so extras cannot change the type, trigger, times or passive flag.
        Bundle data = new Bundle();
        if (extras != null) {
            data.putAll(extras);
        }
        if (result != null) {
            data.putAll(result);
        }
        data.putBoolean(QosKeys.getThroughputFlagKey(), throughput);
        data.putLong(QosKeys.getStartTimeKey(), start);
        data.putLong(QosKeys.getEndTimeKey(), System.currentTimeMillis());
        data.putBoolean(QosKeys.keyPassive(), false);
        data.putInt(QosKeys.keyQosType(), qosType);
        data.putInt(QosKeys.keyTriggerType(), trigger);
        // When called from runServerResponse, connId here is lastId.
        data.putInt(QosKeys.keyConnectionId(), connId);
        NetworkSpeedTester.sendResultBroadcast(data);
    }
}
