/*
 * Builds the configuration updater, returning UpdateManagerImpl behind the ConfigUpdates
 * interface.
 */
package com.pritavex.sdk.framework;

import android.content.Context;

final class UpdateManagerFactory {
    private UpdateManagerFactory() {
    }

    protected static ConfigUpdates createUpdateManager(Context context) {
        return new UpdateManagerImpl(context);
    }
}
