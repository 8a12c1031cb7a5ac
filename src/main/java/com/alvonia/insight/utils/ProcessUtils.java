/*
 * Checks whether the current process's name matches a string returned by a no-argument method
 * called by reflection on the given context. processEqualsPackageName finds the current pid among
 * the running app processes, then builds the class and method names with decode, which reads the
 * shared encodedBytes table. Any reflection failure is passed up unchecked through rethrow.
 */
package com.alvonia.insight.utils;

import android.app.ActivityManager;
import android.content.Context;

import java.util.Iterator;
import java.util.List;

public class ProcessUtils {

    /**
     * Compares the name of the currently executing process with a name
     * obtained via reflection on the given context.
     * @param context the context to query
     * @return true if the names match or the current process is not listed
     */
    public static boolean processEqualsPackageName(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningApps =
                manager.getRunningAppProcesses();
        // getRunningAppProcesses can return null; the loop is then skipped and the method returns
        // true.
        if (runningApps != null) {
            for (Iterator<ActivityManager.RunningAppProcessInfo> i = runningApps.iterator(); i.hasNext(); ) {
                ActivityManager.RunningAppProcessInfo proInfo = i.next();

                if (proInfo.pid == pid) {
                    String invoke;
                    try {
                        // All decode arguments come from fixed positions in encodedBytes, so
                        // changing the table changes both the class and the method that are
                        // resolved.
                        byte lengthFactor = (byte) (encodedBytes[5] - 1);
                        byte startFactor = encodedBytes[38];
                        Class<?> aClass = Class.forName(decode(lengthFactor, startFactor, (byte) (startFactor + 1)));
                        byte methodLengthFactor = encodedBytes[38];
                        invoke = (String) aClass.getMethod(decode(methodLengthFactor, (byte) (methodLengthFactor + 1), encodedBytes[38]), new Class[0]).invoke(context, new Object[0]);
                    } catch (Throwable e) {
                        // When the throwable has a cause, as the InvocationTargetException from
                        // invoke does, the cause is thrown instead, so callers see the exception
                        // raised inside the invoked method.
                        Throwable cause = e.getCause();
                        if (cause != null) {
                            throw rethrow(cause);
                        }
                        throw rethrow(e);
                    }
                    return invoke.equals(proInfo.processName);
                }
            }
        }
        // Reached only when no running process has the current pid.
        return true;
    }

    private static final byte[] encodedBytes = new byte[]{(byte) 32, (byte) -98, (byte) 74, (byte) 34, (byte) -21,
            (byte) 2, (byte) -22, (byte) -5, (byte) -2, (byte) -3, (byte) 46, (byte) -61, (byte) -20,
            (byte) -7, (byte) -14, (byte) 7, (byte) -17, (byte) -14, (byte) 62, (byte) -29,
            (byte) -52, (byte) -7, (byte) -14, (byte) 7, (byte) -27, (byte) -4, (byte) -6,
            (byte) -23, (byte) 28, (byte) -25, (byte) -10, (byte) -16, (byte) 2, (byte) -14,
            (byte) -6, (byte) 15, (byte) -27, (byte) -20, (byte) 0};

    private static int decodeSeed = 106;


    /**
     * Decodes a string from the encoded byte table.
     */
    private static String decode(byte lengthFactor, byte startFactor, int offsetFactor) {
        // The first output byte is value itself; each later byte is the previous value minus the
        // next table entry minus 8, and length sets how many bytes are produced.
        int value = startFactor * 6 + 97;
        int length = lengthFactor * 9 + 14;
        byte[] source = encodedBytes;
        int index = 25 - offsetFactor * 22;
        byte[] bArr = new byte[length];
        int count;
        if (source == null) {
            value = -length + index - 8;
            count = 0;
        } else {
            count = 0;
        }
        while (true) {
            int next = count + 1;
            bArr[count] = (byte) value;
            if (next == length) {
                // The high-byte constructor fills the top byte of each char with 0, so each byte
                // maps to one char in the range 0 to 255.
                return new String(bArr, 0);
            }
            index++;
            value = -source[index] + value - 8;
            count = next;
        }
    }

    /**
     * Rethrows any throwable without having to declare checked exceptions.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so checked exceptions leave without being declared, and the
        // RuntimeException return type lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
