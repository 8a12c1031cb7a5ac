/*
 * Keeps one lazily created UpdaterConfigImpl and returns it on every call.
 */
package com.pritavex.sdk.framework;

import android.content.Context;

/**
 * Class for providing access to sdk updatable settings.
 */
class SettingsProvider {
    private static UpdaterConfigImpl instance;

    private SettingsProvider(){
    }

    protected static UpdaterConfigImpl getInstance(Context context){
        // Only the context passed on the first call builds the instance; later contexts are
        // ignored.
        if(instance == null){
            instance = new UpdaterConfigImpl(context);
        }
        return instance;
    }

}
