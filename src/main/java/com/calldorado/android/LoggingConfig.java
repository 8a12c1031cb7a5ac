package com.calldorado.android;

import java.util.Arrays;
import java.util.List;

/**
 * Which statistics categories ("phonestate", "adservice", ...) are logged. The server's setting is
 * a comma-separated list of the disabled categories; an empty setting logs everything.
 */
public class LoggingConfig {

    private final List<String> disabled;

    public LoggingConfig(String statsLogging) {
        disabled = Arrays.asList((statsLogging == null ? "" : statsLogging).split("\\s*,\\s*"));
    }

    public boolean isEnabled(String category) {
        return !disabled.contains(category);
    }
}
