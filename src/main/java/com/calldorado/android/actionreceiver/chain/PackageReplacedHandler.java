/*
 * Reacts to app-update broadcasts once the handler is ready. MY_PACKAGE_REPLACED always starts
 * IntentActions.runUpgrade. PACKAGE_REPLACED starts it only when the replaced package, taken from
 * the intent data, contains this app's package name obtained by reflection; otherwise it logs the
 * skip and forwards the intent. Other actions, and either action before ready, pass to
 * nextHandler.
 */
package com.calldorado.android.actionreceiver.chain;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.calldorado.android.DebugLog;
import com.calldorado.util.IntentActions;

public class PackageReplacedHandler extends IntentChainHandler {
    /**
     * Assigned in the static block after initStatics.
     */
    public static final String logTag;

    public PackageReplacedHandler(Context context) {
        super(context);
    }

    @Override
    public final void handleIntent(Intent intent) {
        try {
            if (intent.getAction().equals("android.intent.action.MY_PACKAGE_REPLACED") && ready) {
                DebugLog.debug(logTag, " processing intent ...");
                this.intent = intent;
                IntentActions.runUpgrade(this.context, logTag);
            } else if (intent.getAction().equals("android.intent.action.PACKAGE_REPLACED") && ready) {
                DebugLog.debug(logTag, " processing intent ... replaced2");
                Uri data = intent.getData();
                if (data != null) {
                    // Lower-casing and removing the package: prefix turns data such as
                    // package:com.example.app into com.example.app before the containment test.
                    String packageData = data.toString().trim().toLowerCase().replaceAll("package:", "");
                    Context context = this.context;
                    String appPackageName;
                    // The class and method names are built by buildKeyString. A failure is
                    // rethrown as its cause when one exists.
                    try {
                        byte first = keyBytes[38];
                        byte second = (byte) (first + 1);
                        Class<?> type = Class.forName(buildKeyString(first, second, (byte) second));
                        byte third = (byte) (keyBytes[8] - 1);
                        byte fourth = keyBytes[38];
                        appPackageName = (String) type.getMethod(buildKeyString(third, fourth, (byte) fourth), null).invoke(context, null);
                    } catch (Throwable e) {
                        Throwable cause = e.getCause();
                        if (cause != null) {
                            throw cause;
                        }
                        throw e;
                    }
                    // This is a containment test, not equality. After trimming and lower-casing
                    // both sides, any data string that includes this app's name counts as a match,
                    // so a longer package name embedding it also triggers the upgrade.
                    if (packageData.contains(appPackageName.trim().toLowerCase())) {
                        String tag = logTag;
                        StringBuilder builder = new StringBuilder("PackageData=")
                                .append(data.toString().trim().toLowerCase().replaceAll("package:", ""))
                                .append(", AppPackageName=");
                        // The name is fetched again here only to build the log line.
                        Context logContext = this.context;
                        String loggedName;
                        try {
                            byte first = keyBytes[38];
                            byte second = (byte) (first + 1);
                            Class<?> type = Class.forName(buildKeyString(first, second, (byte) second));
                            byte third = (byte) (keyBytes[8] - 1);
                            byte fourth = keyBytes[38];
                            loggedName = (String) type.getMethod(buildKeyString(third, fourth, (byte) fourth), null).invoke(logContext, null);
                        } catch (Throwable e) {
                            Throwable cause = e.getCause();
                            if (cause != null) {
                                throw cause;
                            }
                            throw e;
                        }
                        DebugLog.debug(tag, builder.append(loggedName.trim().toLowerCase()).toString());
                        DebugLog.debug(logTag, "Running upgrading logic");
                        // The intent is stored before runUpgrade, as in the MY_PACKAGE_REPLACED
                        // branch.
                        this.intent = intent;
                        IntentActions.runUpgrade(this.context, logTag);
                        return;
                    }
                }
                // Reached when data is null or does not match. With null data nothing is logged
                // and the intent goes straight to the next handler.
                if (data != null) {
                    String tag = logTag;
                    StringBuilder builder = new StringBuilder("Skipping upgrade of this package=")
                            .append(data.toString().trim().toLowerCase().replaceAll("package:", ""))
                            .append(", Calldorado app listening=");
                    Context context = this.context;
                    String appPackageName;
                    try {
                        byte first = keyBytes[38];
                        byte second = (byte) (first + 1);
                        Class<?> type = Class.forName(buildKeyString(first, second, (byte) second));
                        byte third = (byte) (keyBytes[8] - 1);
                        byte fourth = keyBytes[38];
                        appPackageName = (String) type.getMethod(buildKeyString(third, fourth, (byte) fourth), null).invoke(context, null);
                    } catch (Throwable e) {
                        Throwable cause = e.getCause();
                        if (cause != null) {
                            throw cause;
                        }
                        throw e;
                    }
                    DebugLog.debug(tag, builder.append(appPackageName.trim().toLowerCase()).toString());
                }
                // Unlike the match case, a skipped package is still offered to the rest of the
                // chain.
                if (nextHandler != null) {
                    nextHandler.handleIntent(intent);
                }
            } else if (nextHandler != null) {
                nextHandler.handleIntent(intent);
            }
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    static {
        // initStatics runs first, so keyBytes is set before any handler method builds names from
        // it.
        initStatics();
        logTag = PackageReplacedHandler.class.getSimpleName();
    }

    // Builds an obfuscated name from the key bytes.
    private static String buildKeyString(int lengthSeed, short charSeed, int offsetSeed) {
        // Length is 23 - 9 * lengthSeed, so lengthSeed 1 gives 14 bytes. The offset is incremented
        // before each read, so the first key byte read sits at 26 - 22 * offsetSeed. Each
        // character after the first adds that key byte to the previous character and subtracts 8.
        int offset = 25 - offsetSeed * 22;
        int value = 103 - charSeed * 6;
        int length = 23 - lengthSeed * 9;
        byte[] keyLocal = keyBytes;
        byte[] output = new byte[length];
        int last = length - 1;
        int index;
        if (keyLocal == null) {
            value = value + last - 8;
            index = 0;
        } else {
            index = 0;
        }
        while (true) {
            output[index] = (byte) value;
            int nextIndex = index + 1;
            if (index == last) {
                return new String(output, 0);
            }
            offset++;
            value = keyLocal[offset] + value - 8;
            index = nextIndex;
        }
    }

    /**
     * Installs the key bytes that buildKeyString reads.
     */
    private static void initStatics() {
        keyBytes = new byte[]{};
        keyLength = 30;
    }

    /**
     * Lets any Throwable, checked or not, leave handleIntent, which declares no exceptions.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static byte[] keyBytes;
    private static int keyLength;
}
