/*
 * Decides whether a test fits the mobile data quota; off mobile, both checks pass without
 * consulting TestQuota.
 */
package com.pritavex.sdk.framework;

import android.content.Context;

class QuotaGate {

    static boolean checkDataQuota(final Context ctx, final int numberOfPackets, final int sizeOfPackets) {
        boolean result = true;

        if (ConnectionInformation.isOnMobile(ctx)) {
            result = TestQuota.isWithinQuota(ctx, numberOfPackets, sizeOfPackets);
        }

        return result;
    }

    static boolean checkQuotaForConfig(final Context ctx, final ConnectionTypes type) {
        boolean result = true;

        if (ConnectionInformation.isOnMobile(ctx)) {
            // The test size setting for the type supplies count and duration, while packet count
            // and size always come from the server-response settings in SystemConfig, whatever the
            // type.
            final TestSizeSettings ts = new TestSizeSettings(type);
            final long count = ts.getCount();
            final long duration = ts.getDuration();

            result = TestQuota.isWithinTestSizeQuota(ctx, SystemConfig.getServerResponseTestPacketCount(), SystemConfig.getServerResponseTestPacketSize(), duration, count);
        }

        return result;
    }
}
