package com.pritavex.sdk.framework;

import android.content.Context;

/**
 * The queued download of the deployment configuration: applies it when its date changed.
 */
final class ConfigDownloadTask implements Runnable {

    private final Context context;
    private final boolean checkDateChanged;
    private final boolean forceActive;

    ConfigDownloadTask(Context context, boolean checkDateChanged, boolean forceActive) {
        this.context = context;
        this.checkDateChanged = checkDateChanged;
        this.forceActive = forceActive;
    }

    @Override
    public void run() {
        ConfigurationContainer.refreshConfigurationIfNeeded(context, checkDateChanged, forceActive, true);
    }
}
