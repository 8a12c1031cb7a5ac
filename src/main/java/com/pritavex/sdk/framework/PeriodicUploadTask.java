/*
 * Runnable that calls AutomatedCollectionManager.stopSdk(true, false) when run.
 */
package com.pritavex.sdk.framework;

final class PeriodicUploadTask implements Runnable {
    @Override
    public final void run() {
        AutomatedCollectionManager.stopSdk(true, false);
    }
}
