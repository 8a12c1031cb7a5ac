package com.pritavex.sdk.framework;

import java.io.IOException;

/**
 * A running app process: its package, whether it is in the foreground (active) and its
 * /proc/[pid]/stat.
 */
class RegisteredApp {
    final int pid;
    final String packageName;
    final boolean active;

    RegisteredApp(int pid, String packageName, boolean active) {
        this.pid = pid;
        this.packageName = packageName;
        this.active = active;
    }

    String getPackageName() {
        return packageName;
    }

    ProcStat getProcStat() throws IOException {
        return ProcStat.readStat(pid);
    }
}
