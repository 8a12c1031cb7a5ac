/*
 * Runs an initialization check and then clears the database; a TUException from either call is
 * only printed.
 */
package com.pritavex.sdk.framework;

final class ConfigRefreshTask implements Runnable {
    @Override
    public final void run() {
        try {
            AutomatedCollectionManager.checkInitialized();
            AutomatedCollectionManager.clearDatabase();
        } catch (TUException e) {
            e.printStackTrace();
        }
    }
}
