/*
 * Lists the packages of the app processes the system ActivityManager reports as running, one
 * RegisteredApp per package with its pid and a foreground flag. A missing context, service or
 * process list gives an empty list, not null.
 */
package com.pritavex.sdk.framework;

import android.app.ActivityManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The app processes the system reports as running.
 */
final class AppRegistry {

    private AppRegistry() {
    }

    static List<RegisteredApp> getRegisteredApps() {
        List<RegisteredApp> apps = new ArrayList<RegisteredApp>();
        Context context = FrameworkState.getContext();
        ActivityManager manager = context == null ? null
                : (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager == null ? null
                : manager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // Only IMPORTANCE_FOREGROUND counts as foreground; visible, service and lower
                // importances give false.
                boolean foreground = process.importance
                        == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                if (process.pkgList != null) {
                    // A process that hosts several packages gives one entry for each, all with the
                    // same pid and flag.
                    for (String pkg : process.pkgList) {
                        apps.add(new RegisteredApp(process.pid, pkg, foreground));
                    }
                }
            }
        }
        return apps;
    }
}
