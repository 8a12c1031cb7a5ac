/*
 * Gives each log level an inclusive range of numeric codes, and the static checks classify a code
 * against those bounds: 250 counts as a warning, while 50 matches none of them.
 */
package com.pritavex.sdk.framework;

enum LogLevel {
    ERROR(100,199),
    WARNING(200,299),
    INFO(300,399),
    DEBUG(400,999);

    final protected int minCode;
    final protected int maxCode;
    protected static boolean isError(int code) {
        return (ERROR.minCode <= code && code <= ERROR.maxCode);
    }
    protected static boolean isWarning(int code) {
        return (WARNING.minCode <= code && code <= WARNING.maxCode);
    }
    protected static boolean isInfo(int code) {
        return (INFO.minCode <= code && code <= INFO.maxCode);
    }
    LogLevel(int min, int max) {
        this.minCode = min;
        this.maxCode = max;
    }
}
