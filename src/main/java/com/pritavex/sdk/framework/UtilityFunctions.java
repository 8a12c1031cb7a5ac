package com.pritavex.sdk.framework;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteReadOnlyDatabaseException;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.StrictMode;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;

/**
 * Utility functions class that contains helper functions for TU SDKs.
 */
class UtilityFunctions {
    private static final String LOG_TAG = "TUUtilityFunctions";
    private static final String TEMP_ZIP_NAME = "TEMPZIP.zip";

    /* constants used in isWithinValidDateRange() */
    private static final long minValidTimestamp = 1485823139000L; // 2017/01/31
    private static final long maxValidTimestamp = 7260712739000L; // 2200/01/31

    private static final Object archiveLock;

    private static final String CONNECTIVITY_CHECK_URL = "http://clients3.google.com/generate_204";
    private static final int CONNECTIVITY_TIMEOUT_MS = 10 * 1000; // 10s

    /* table used to decode the names that are resolved by reflection */
    private static byte[] encodedTable;
    private static int sdkConstant;

    private static boolean coarseLocationCached;
    private static boolean storagePermissionCached;
    private static boolean phoneStateCached;
    private static boolean wifiStateCached;

    /**
     * Recursively archive the files from a directory.
     *
     * @param inputFile the directory that should be archived.
     * @param zipFile   the destination path to store the zipped content.
     */
    protected static void zipFolder(File inputFile, File zipFile)
            throws IOException {
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile));
        addFilesToZip(inputFile, inputFile, zip, zipFile);
        zip.close();
    }

    /**
     * Helper function for zipFolder.
     *
     * @param source  source folder.
     * @param rootDir root directory the entry names are relative to.
     * @param zip     ZipOutputStream that contains the zip being archived.
     * @param dest    the zip file itself, which is excluded from the archive.
     */
    private static void addFilesToZip(File source, File rootDir, ZipOutputStream zip, File dest) {
        try {
            File[] files = source.listFiles();
            if (files == null) {
                LoggerRegistry.logToSink(LogLevel.INFO.minCode, LOG_TAG, "There is no file to archive", null);
            } else {
                byte[] buffer = new byte[8192];
                int len;

                for (File file : files) {
                    // Compared by absolute path so the zip being written is never added to itself
                    // when it sits inside the source folder.
                    if (file.getAbsolutePath().equals(dest.getAbsolutePath())) {
                        LoggerRegistry.logToSink(LogLevel.INFO.minCode, LOG_TAG, "Excluding files", null);
                    } else if (file.isDirectory()) {
                        addFilesToZip(file, rootDir, zip, dest); //recursive case
                    } else {
                        InputStream in = new FileInputStream(file);
                        // The entry name is relative to rootDir. For example, root "/data/x" and
                        // file "/data/x/a/b.txt" give "a/b.txt".
                        ZipEntry entryPerFile = new ZipEntry(file.getPath().substring(rootDir.getPath().length() + 1));

                        zip.putNextEntry(entryPerFile);
                        while (-1 != (len = in.read(buffer))) {
                            zip.write(buffer, 0, len);
                        }
                        UtilityFunctions.closeQuietly(in);
                    }
                }
            }
        } catch (Exception e) {
            LoggerRegistry.logToSink(LogLevel.INFO.minCode, LOG_TAG, e.getMessage(), e);
        }
    }

    /**
     * Adds file to existing zip.
     *
     * @param zip      - File pointing to zip file. It must exist.
     * @param fileToAdd- File pointing to file to add.
     * @throws IOException - in case of IO errors.
     */
    protected static void addFileToZip(File zip, File fileToAdd) throws TUException, IOException {
        // Path of the temporary file
        File tmpFile = new File(zip.getAbsolutePath() + ".tuttmp");
        // A leftover temp file from an earlier attempt is removed first so that renameTo below can
        // succeed.
        if (tmpFile.exists() && !tmpFile.delete()) {
            LoggerRegistry.logToSink(
                    LogLevel.WARNING.minCode,
                    LOG_TAG,
                    "File " + tmpFile.getAbsoluteFile() + " could not be deleted",
                    null
            );
        }
        // Rename the old existing zip
        if (!zip.renameTo(tmpFile)) {
            LoggerRegistry.logToSink(
                    LogLevel.WARNING.minCode,
                    LOG_TAG,
                    "Could not rename the file " + zip.getAbsolutePath() + " to " + tmpFile.getAbsolutePath(),
                    null
            );
            throw new TUException("Could not rename the file " + zip.getAbsolutePath() + " to " + tmpFile.getAbsolutePath() + ", zipFile exist:" + zip.exists() + " temp exist:" + tmpFile.exists());
        }

        byte[] buf = new byte[1024];
        ZipInputStream zin = new ZipInputStream(new FileInputStream(tmpFile));
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));

        try {
            //Copy content from the existing zip to the new one
            ZipEntry entry = zin.getNextEntry();
            while (entry != null) {
                String name = entry.getName();
                boolean notInFiles = true;
                if ((fileToAdd.getName()).equals(name)) {
                    notInFiles = false;
                }
                // An entry with the same name as fileToAdd is dropped so that the new file
                // replaces it. Entries reporting a compressed size of 0 are dropped too; a size of
                // -1 (unknown) is still copied.
                if (entry.getCompressedSize() == 0 || !notInFiles) {

                } else {
                    // Add ZIP entry to output stream.
                    out.putNextEntry(new ZipEntry(name));

                    // Transfer bytes from the ZIP file to the output file
                    int len;
                    // ZipInputStream.read stops at the end of the current entry, not the end of
                    // the archive.
                    while ((len = zin.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                    out.closeEntry();
                }
                entry = zin.getNextEntry();
            }
            // Close resources
            closeQuietly(zin);
        } catch (Exception e) {
            closeQuietly(zin);
            closeQuietly(out);
            throw e;
        }

        LoggerRegistry.logToSink(
                LogLevel.INFO.minCode,
                LOG_TAG,
                "Adding file " + fileToAdd.getAbsoluteFile() + " into zip: " + zip.getAbsolutePath(),
                null
        );
        InputStream in = new FileInputStream(fileToAdd);
        try {
            //Add ZIP entry to output stream.
            out.putNextEntry(new ZipEntry(fileToAdd.getName()));

            //Transfer bytes from one file to the ZIP file
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }

            //Complete the entry
            out.closeEntry();
            // Close resources
            closeQuietly(out);

            closeQuietly(in);
        } catch (Exception e) {
            closeQuietly(out);
            closeQuietly(in);
            throw e;
        }

        //Delete old file
        if (!tmpFile.delete()) {
            LoggerRegistry.logToSink(
                    LogLevel.WARNING.minCode,
                    LOG_TAG,
                    "File " + tmpFile.getAbsoluteFile() + " could not be deleted",
                    null
            );
        }
    }

    /**
     * Helper function to close resources quietly/carefully
     *
     * @param objectToClose - target of close operation (can be null)
     */
    protected static void closeQuietly(Object objectToClose) {
        if (objectToClose != null) {
            if (objectToClose instanceof InputStream) {
                try {
                    ((InputStream) objectToClose).close();
                } catch (Exception e) {
                    LoggerRegistry.logToSink(LogLevel.WARNING.minCode, LOG_TAG, "Error closing input stream.", e);
                }
            } else if (objectToClose instanceof OutputStream) {
                try {
                    ((OutputStream) objectToClose).close();
                } catch (Exception e) {
                    LoggerRegistry.logToSink(LogLevel.WARNING.minCode, LOG_TAG, "Error closing output stream.", e);
                }
            }
        }
    }

    /**
     * Zip and store files in local storage.
     *
     * @param paths   the path to the files to be zipped.
     * @param zipName the name of the output zip.
     * @param context context to open file output stream.
     * @return the name of the zip, or "Failed" if zipping failed.
     */
    protected static String zipFiles(String[] paths, String zipName, Context context) {
        InputStream origin = null;
        ZipOutputStream out = null;
        try {
            out = new ZipOutputStream(new BufferedOutputStream(context.openFileOutput(zipName, Context.MODE_PRIVATE)));
            byte fileBuffer[] = new byte[2048];
            int read;
            for (String path : paths) {
                FileInputStream fi = new FileInputStream(path);
                origin = new BufferedInputStream(fi, fileBuffer.length);
                // Only the last path segment is kept, so two inputs with the same file name make
                // ZipOutputStream throw a duplicate-entry error and return "Failed".
                ZipEntry entry = new ZipEntry(path.substring(path.lastIndexOf("/") + 1));
                out.putNextEntry(entry);
                while ((read = origin.read(fileBuffer, 0, fileBuffer.length)) != -1)
                    out.write(fileBuffer, 0, read);
                closeQuietly(origin);
            }
            closeQuietly(out);
        } catch (Exception e) {
            closeQuietly(origin);
            closeQuietly(out);
            LoggerRegistry.logToSink(LogLevel.WARNING.minCode, LOG_TAG, "Zip failed: " + e.getMessage(), e);
            zipName = "Failed";
        }
        return zipName;
    }

    /**
     * Copy the content of a file into another file.
     *
     * @param source      the file to copy from.
     * @param destination the file to copy to.
     * @return true if the copy was successful.
     */
    protected static boolean copyFile(File source, File destination) {
        FileInputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(source);
            // The destination is truncated if it exists. An empty source still returns true.
            out = new FileOutputStream(destination);
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            closeQuietly(in);
            closeQuietly(out);
            return true;
        } catch (Exception e) {
            LoggerRegistry.logToSink(LogLevel.WARNING.minCode, LOG_TAG,
                    "Error while copying file(" + source.getAbsolutePath() + ") to" + destination.getAbsolutePath(), e);
            closeQuietly(in);
            closeQuietly(out);
            return false;
        }
    }

    /**
     * Get a list of all files that end with a specific file extension.
     *
     * @param dir       the directory to be listed.
     * @param extension the filter used when listing files.
     * @return a list of files in a directory.
     */
    protected static ArrayList<File> listFilesWithExtension(File dir, String extension) {
        ArrayList<File> fileList = new ArrayList<File>();
        File[] filesInDir;
        String fileName;

        if (dir.isDirectory()) {
            filesInDir = dir.listFiles();
            if (filesInDir != null) {
                for (File f : filesInDir) {
                    fileName = f.getName();
                    // extension is passed without the dot; "zip" matches "a.zip" but not "azip".
                    // Only the top level of dir is listed, and a non-directory gives an empty
                    // list.
                    if (fileName.endsWith("." + extension))
                        fileList.add(f);
                }
            }
        }

        return fileList;
    }

    /**
     * Return a list of all zip files in the application's internal storage.
     *
     * @return a list of zip file paths from the application's storage.
     */
    private static ArrayList<String> listZipFiles(Context context) {
        File[] files = context.getFilesDir().listFiles();
        ArrayList<String> zipFiles = new ArrayList<String>();

        if (files != null) {
            for (File file : files) {
                String extension = "";
                int i = file.getName().lastIndexOf('.');
                // i > 0 skips names starting with a dot, such as ".zip". The match is
                // case-sensitive and uses the last dot, so "a.tar.zip" counts.
                if (i > 0)
                    extension = file.getName().substring(i + 1);

                if (extension.equals("zip"))
                    zipFiles.add(file.getAbsolutePath());
            }
        }

        return zipFiles;
    }

    /**
     * Get the user id associated with the application.
     *
     * @param context the application context.
     * @return the user id associated with the application, 0 if it can't be retrieved.
     */
    protected static int getAppUid(Context context) {
        try {
            ApplicationInfo applicationInfo = null;
            int uid = 0;
            if (context != null) {
                String packageName;
                try {
                    // The class and method names come from decodeString at run time, and the
                    // String returned by the reflective call is used as the package name.
                    byte b = (byte) (encodedTable[5] - 1);
                    Class<?> reflectedClass = Class.forName(decodeString(b, b, encodedTable[38]));
                    byte b1 = encodedTable[38];
                    packageName = (String) reflectedClass.getMethod(decodeString(b1, b1, (byte) (b1 + 1))).invoke(context);
                } catch (Throwable t) {
                    try {
                        // Reflection wraps the callee's exception, so the cause is rethrown when
                        // present. Exceptions then yield a uid of 0, while Errors escape to the
                        // outer catch.
                        Throwable c = t.getCause();
                        if (c != null)
                            throw c;
                        throw t;
                    } catch (Exception ignored) {
                        return uid;
                    }
                }
                try {
                    applicationInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
                } catch (Exception ignored) {
                    return uid;
                }
            }
            uid = applicationInfo != null ? applicationInfo.uid : 0;
            return uid;
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Get a thread policy.
     *
     * @return ThreadPolicy.
     */
    static StrictMode.ThreadPolicy allowNetworkOnThread() {
        StrictMode.ThreadPolicy policy = null;
        // Returns the previous policy for restoreThreadPolicy, or null on API 9 and below. The
        // temporary policy only permits network with log penalty, so other rules of the old policy
        // are off until it is restored.
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            policy = StrictMode.getThreadPolicy();
            StrictMode.ThreadPolicy tempPolicy = new StrictMode.ThreadPolicy.Builder().permitNetwork().penaltyLog().build();
            StrictMode.setThreadPolicy(tempPolicy);
        }
        return policy;
    }

    /**
     * Restore a thread policy.
     *
     * @param policy the policy to be restored.
     */
    static void restoreThreadPolicy(StrictMode.ThreadPolicy policy) {
        // A null policy is ignored, so passing the result of allowNetworkOnThread through
        // unchanged is always allowed.
        if (policy != null && android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD)
            StrictMode.setThreadPolicy(policy);
    }

    /**
     * Generate a string representation of a double array.
     *
     * @param doubleArr the double array to convert to a string.
     * @return a string representation of a double array.
     */
    protected static String doubleArrayToString(double[] doubleArr) {
        StringBuilder strBuilder = new StringBuilder();

        strBuilder.append("[");
        // For example, {1.5, 2.0} gives "[1.5,2.0]" and an empty array gives "[]".
        for (int i = 0; i < doubleArr.length; i++) {
            strBuilder.append(String.valueOf(doubleArr[i]));
            if (i + 1 != doubleArr.length)
                strBuilder.append(",");
        }
        strBuilder.append("]");

        return strBuilder.toString();
    }

    /**
     * Get the application's version code.
     *
     * @param context the application context.
     * @return the application's version code.
     */
    static int getAppVersionCode(Context context) {
        try {
            int versionCode;
            try {
                PackageManager pm = context.getPackageManager();
                String packageName;
                try {
                    byte b = (byte) (encodedTable[5] - 1);
                    Class<?> reflectedClass = Class.forName(decodeString(b, b, encodedTable[38]));
                    byte b1 = encodedTable[38];
                    packageName = (String) reflectedClass.getMethod(decodeString(b1, b1, (byte) (b1 + 1))).invoke(context);
                } catch (Throwable t) {
                    // The callee's cause is rethrown. Any Exception, including a missing package,
                    // falls to the catch below and yields the default error code.
                    Throwable c = t.getCause();
                    if (c != null)
                        throw c;
                    throw t;
                }
                versionCode = pm.getPackageInfo(packageName, 0).versionCode;
            } catch (Exception e) {
                versionCode = TUException.getDefaultErrorCode();
            }
            return versionCode;
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Return the seconds offset in the local timezone.
     *
     * @return the seconds offset in the local timezone.
     */
    protected static int getTimezoneOffsetSeconds() {
        int seconds = -1;
        try {
            TimeZone tz = TimeZone.getDefault();
            // Includes daylight saving at the current instant; for example, UTC+5:30 gives 19800.
            // -1 on failure.
            seconds = tz.getOffset(System.currentTimeMillis()) / 1000;
        } catch (Exception ignored) {
        }
        return seconds;
    }

    /**
     * Get the device screen resolution.
     *
     * @param context the application context.
     * @return a string representation of the device's screen resolution.
     */
    protected static String getScreenResolution(Context context) {
        String sr;
        try {
            WindowManager mngr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (mngr == null) {
                sr = "[" + TUException.getDefaultErrorCode() + "," + TUException.getDefaultErrorCode() + "]";
            } else {
                Display display = mngr.getDefaultDisplay();
                if (display == null) {
                    sr = "[" + TUException.getDefaultErrorCode() + "," + TUException.getDefaultErrorCode() + "]";
                } else {
                    DisplayMetrics metrics = new DisplayMetrics();
                    display.getMetrics(metrics);
                    Point point = new Point();
                    display.getRealSize(point);
                    // getRealSize includes system decorations. The larger side is reported first
                    // so the result does not depend on orientation: a 1080x2340 portrait screen
                    // gives "[2340,1080]".
                    int height = Math.max(point.x, point.y);
                    int width = Math.min(point.x, point.y);
                    sr = "[" + height + "," + width + "]";
                }
            }
        } catch (Exception e) {
            LoggerRegistry.logToSink(LogLevel.WARNING.minCode, LOG_TAG, "getScreenResolution failed: " + e.getMessage(), e);
            sr = "[" + TUException.getDefaultErrorCode() + "," + TUException.getDefaultErrorCode() + "]";
        }
        return sr;
    }

    /**
     * Compare two version strings.
     *
     * @param leftVersion  the left version string.
     * @param rightVersion the right version string.
     * @return true if leftVersion is greater than rightVersion
     */
    protected static boolean isVersionGreater(String leftVersion, String rightVersion) {
        boolean returnValue = false;

        // Tokens are compared as integers at the first position where they differ. "1.10" vs "1.9"
        // differs at index 1, and 10 > 9 gives true. A non-numeric differing token throws
        // NumberFormatException.
        String[] leftVersionTokens = leftVersion.split("\\.");
        String[] rightVersionTokens = rightVersion.split("\\.");
        int count = 0;

        for (int i = 0; i < leftVersionTokens.length
                && i < rightVersionTokens.length
                && leftVersionTokens[i].equals(rightVersionTokens[i]); i++) {
            count++;
        }

        if ((count < leftVersionTokens.length) && (count < rightVersionTokens.length))
            returnValue = (Integer.signum(Integer.valueOf(leftVersionTokens[count]).compareTo(Integer.valueOf(rightVersionTokens[count]))) > 0);
        else if (Integer.signum(leftVersionTokens.length - rightVersionTokens.length) < 0)
            returnValue = true;

        return returnValue;
    }

    /**
     * Compare two version strings.
     *
     * @param leftVersion  the left version string.
     * @param rightVersion the right version string.
     * @return true if left version is smaller than right version.
     */
    protected static boolean isVersionLower(String leftVersion, String rightVersion) {
        boolean returnValue = false;

        String[] leftVersionTokens = leftVersion.split("\\.");
        String[] rightVersionTokens = rightVersion.split("\\.");
        int count = 0;

        for (int i = 0; i < leftVersionTokens.length
                && i < rightVersionTokens.length
                && leftVersionTokens[i].equals(rightVersionTokens[i]); i++) {
            count++;
        }

        // Same token walk as isVersionGreater. "1.9" vs "1.10" gives true because 9 < 10.
        if ((count < leftVersionTokens.length) && (count < rightVersionTokens.length)) {
            returnValue = (Integer.signum(Integer.valueOf(leftVersionTokens[count]).compareTo(Integer.valueOf(rightVersionTokens[count]))) < 0);
        } else if (Integer.signum(leftVersionTokens.length - rightVersionTokens.length) > 0) {
            returnValue = true;
        }

        return returnValue;
    }

    /**
     * Check if all the required permissions were specified the app manifest.
     *
     * @param context       the context used to get the permission information.
     * @param requestedPermissions the specific required permissions.
     */
    protected static void checkPermissions(Context context, String[] requestedPermissions) throws TUException {
        String permission;
        for (int i = 0; i < requestedPermissions.length; i++) {
            permission = requestedPermissions[i];
            // The location group name is not a real permission. It means coarse or fine location
            // is enough.
            if (permission.equals("android.permission-group.LOCATION")) {
                if (!hasLocationPermission(context))
                    throw new TUException("Missing Permission: <uses-permission android:name=\"android.permission.ACCESS_COARSE_LOCATION\"/>" +
                            " or <uses-permission android:name=\"android.permission.ACCESS_FINE_LOCATION\"/>" +
                            " Please add it to the AndroidManifest.xml");
            } else if (!hasPermission(context, permission)) {
                throw new TUException("Missing Permission: <uses-permission android:name=\"" + permission + "\" /> Please add it to the AndroidManifest.xml");
            }
        }
    }

    /**
     * Check if a specific permission is available to the application.
     *
     * @param context    the context used to get the permission information.
     * @param permission the specific permission.
     * @return true if the specific permission is available.
     */
    private static boolean hasPermission(Context context, String permission) {
        boolean hasPermission;
        try {
            hasPermission = (context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
        } catch (Exception e) {
            // If the runtime check throws, the presence of the permission in the manifest is used
            // instead.
            hasPermission = isPermissionRequested(context, new String[]{permission});
        }
        return hasPermission;
    }

    /**
     * Check if the application requested a particular permission.
     *
     * @param context the application context.
     * @param permissions the permission required.
     * @return true if the application requested the permission.
     */
    protected static boolean isPermissionRequested(Context context, String[] permissions) {
        try {
            boolean permissionRequested = false;
            try {
                PackageManager pm = context.getPackageManager();
                String packageName;
                try {
                    byte b = (byte) (encodedTable[5] - 1);
                    Class<?> reflectedClass = Class.forName(decodeString(b, b, encodedTable[38]));
                    byte b1 = encodedTable[38];
                    packageName = (String) reflectedClass.getMethod(decodeString(b1, b1, (byte) (b1 + 1))).invoke(context);
                } catch (Throwable t) {
                    Throwable c = t.getCause();
                    if (c != null)
                        throw c;
                    throw t;
                }
                PackageInfo packInfo = pm.getPackageInfo(
                        packageName
                        , 4096 //PackageManager.GET_PERMISSIONS
                );

                // requestedPermissions is null for an app requesting none. The resulting exception
                // is logged and the method returns false.
                String[] permissionsArray = packInfo.requestedPermissions;
                for (int i = 0; i < permissionsArray.length && !permissionRequested; i++) {
                    for (int j = 0; j < permissions.length && !permissionRequested; j++) {
                        if (permissionsArray[i].equals(permissions[j]))
                            permissionRequested = true;
                    }
                }
            } catch (Exception e) {
                LoggerRegistry.logToSink(LogLevel.WARNING.minCode, LOG_TAG, "Check permission requested exc: " + e.getMessage(), e);
            }
            return permissionRequested;
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Check if the location permission is available to the applicaiton.
     *
     * @param context context used to get the permission information.
     * @return true if the location permission is available.
     */
    static boolean hasLocationPermission(Context context) {
        try {
            boolean hasPermission = false;

            // From API 23 only the manifest request is checked, not the runtime grant.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                hasPermission = isPermissionRequested(context, new String[]{
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION
                });
            } else {
                if (hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                        || hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    hasPermission = true;
                }
            }

            return hasPermission;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Helper function for using the checkSelfPermission feature.
     *
     * @param context the context to use for checkSelfPermission.
     * @param permission the permission to check.
     * @return true if permission is granted.
     */
    private static boolean checkSelfPermissionCompat(Context context, String permission) {
        try {
            // The class is looked up by this exact name. A failed lookup or invocation is rethrown
            // unchecked, and the caller catches it as an Exception.
            Class<?> compat = Class.forName("android.support.v4.a.d");
            Class<?>[] parameterTypes = new Class[2];
            byte b = (byte) (encodedTable[5] - 1);
            parameterTypes[0] = Class.forName(decodeString(b, b, encodedTable[38]));
            parameterTypes[1] = String.class;
            Method m = compat.getMethod("checkSelfPermission", parameterTypes);
            Integer result = (Integer) m.invoke(null, context, permission);
            // 0 is PackageManager.PERMISSION_GRANTED.
            return result == 0;
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Check if we already have permission to access the resources.
     *
     * @param context the context to use for checkSelfPermission.
     * @param permission the permission to check.
     * @return true if permission is granted.
     */
    @SuppressLint("MissingPermission")
    protected static boolean checkPermissionGranted(Context context, String permission) {
        try {
            boolean result = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int targetSdkVersion = 0;
                try {
                    // The target SDK is cached in preferences. A missing value or "0" (see
                    // resetTargetVersionCache) forces a fresh read from the PackageManager, which
                    // also refreshes the cached version string.
                    String data = SdkPreferences.getPref(context, "AppSDKTargetVersion");
                    if (data == null || Integer.parseInt(data) == 0) {
                        PackageManager pm = context.getPackageManager();
                        String packageName;
                        try {
                            byte b = (byte) (encodedTable[5] - 1);
                            Class<?> reflectedClass = Class.forName(decodeString(b, b, encodedTable[38]));
                            byte b1 = encodedTable[38];
                            packageName = (String) reflectedClass.getMethod(decodeString(b1, b1, (byte) (b1 + 1))).invoke(context);
                        } catch (Throwable t) {
                            Throwable c = t.getCause();
                            if (c != null)
                                throw c;
                            throw t;
                        }
                        PackageInfo pi = pm.getPackageInfo(packageName, 0);
                        targetSdkVersion = pi.applicationInfo.targetSdkVersion;
                        SdkPreferences.putPref(context, "AppSDKTargetVersion", String.valueOf(targetSdkVersion));
                        SdkPreferences.putPref(context, "VersionNameAndVersionCode", AppVersionInfo.formatVersion(pi));
                    } else {
                        targetSdkVersion = Integer.parseInt(data);
                    }
                } catch (Exception e) {
                    LoggerRegistry.logToSink(LogLevel.WARNING.minCode, LOG_TAG,
                            "Error retrieving host app targetSDKversion: " + e.getMessage(), e);
                }
                // Runtime checkSelfPermission is only used when both the device and the host app
                // target are 23 or higher.
                if (targetSdkVersion >= 23) {
                    try {
                        result = context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
                    } catch (Exception e) {
                        LoggerRegistry.logToSink(LogLevel.INFO.minCode, LOG_TAG, String.valueOf(permission) + " is FALSE due to exception:" + e.getMessage(), e);
                    }
                } else {
                    boolean androidDetected = false;
                    try {
                        // The compat call throws when the class or method cannot be resolved;
                        // androidDetected stays false and the probe below is used.
                        result = checkSelfPermissionCompat(context, permission);
                        androidDetected = true;
                    } catch (Exception ignored) {
                    }
                    if (!androidDetected) {
                        // the compat check is unavailable: probe the resource guarded by the permission
                        try {
                            // Location counts as granted only if the network provider has a last
                            // known fix, so a device with no cached fix reads as not granted.
                            if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION) || permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                                if (locationManager == null || locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) == null)
                                    return result;
                            } else if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) || permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                if (!Environment.getExternalStorageDirectory().exists())
                                    return result;
                            } else if (permission.equals(Manifest.permission.READ_PHONE_STATE)) {
                                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                                if (telephonyManager == null || telephonyManager.getDeviceSoftwareVersion() == null)
                                    return result;
                            }
                            // Any permission not listed above is treated as granted once no probe
                            // has returned early; an exception in a probe leaves result false.
                            result = true;
                        } catch (Exception ignored) {
                        }
                    }
                }
            } else {
                // Below API 23 this is the install-time grant check, with the manifest fallback in
                // hasPermission.
                if (hasPermission(context, permission))
                    result = true;
            }
            return result;
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Check if location permission has been granted.
     *
     * @param context context used to get the permission information.
     * @return true if all location permission has been granted.
     */
    protected static boolean isLocationPermissionGranted(Context context) {
        // Only a positive result is cached. A false result is re-checked on every call, and once
        // true it stays true for the life of the process.
        if (!coarseLocationCached)
            coarseLocationCached = (checkPermissionGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                    || checkPermissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION));
        return coarseLocationCached;
    }

    /**
     * Check if phone state permission has been granted.
     *
     * @param context context used to get the permission informaton.
     * @return true if phone state permission has been granted.
     */
    protected static boolean isPhoneStatePermissionGranted(Context context) {
        if (!phoneStateCached)
            phoneStateCached = checkPermissionGranted(context, Manifest.permission.READ_PHONE_STATE);
        return phoneStateCached;
    }

    /**
     * Check if storage permission has been granted.
     *
     * @param context context used to get the permission information.
     * @return tru if storage permission has been granted.
     */
    protected static boolean isStoragePermissionGranted(Context context) {
        if (!storagePermissionCached) {
            // If neither storage permission is in the manifest, storage is reported as granted
            // without any runtime check.
            if (isPermissionRequested(context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                    || isPermissionRequested(context, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE})) {
                if (checkPermissionGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        || checkPermissionGranted(context, Manifest.permission.READ_EXTERNAL_STORAGE))
                    storagePermissionCached = true;
            } else {
                storagePermissionCached = true;
            }
        }
        return storagePermissionCached;
    }

    /**
     * Check if wifi state permissions has been granted.
     *
     * @param context context used to get the permission information.
     * @return true if wifi state permissions has been granted.
     */
    protected static boolean isWifiStatePermissionGranted(Context context) {
        if (!wifiStateCached)
            wifiStateCached = hasPermission(context, Manifest.permission.ACCESS_WIFI_STATE);

        return wifiStateCached;
    }

    /**
     * Return the wifi state permission flag.
     *
     * @return true if wifi state permissions has been granted.
     */
    protected static boolean getWifiPermissionCached() {
        // Stays false until isWifiStatePermissionGranted has run at least once.
        return wifiStateCached;
    }

    /**
     * Check if a specified service has been registered.
     *
     * @param context  the context used to get the service information.
     * @param service  the service to be examined.
     * @return true if the service has been registered. False otherwise.
     */
    protected static boolean isServiceRegistered(Context context, Class<?> service) {
        // Check if the service is registered in the AndroidManifest
        Intent intent = new Intent(context, service);
        PackageManager packageManager = context.getPackageManager();
        // The intent is explicit, so any non-empty result means the service is declared in the
        // manifest.
        List<ResolveInfo> resolvers = packageManager.queryIntentServices(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return resolvers.size() > 0;
    }

    /**
     * Check if a service is registered and running in the foreground.
     *
     * @param context context used to get the service information.
     * @param serviceName the service to be examined.
     * @return true if the SDK is running in the foreground. False otherwise.
     */
    protected static boolean isServiceRunningForeground(Context context, String serviceName) {
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (manager != null) {
                // On newer Android versions this list only contains the caller's own services.
                for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
                    if (serviceName.equals(service.service.getClassName()) && service.foreground)
                        return true;
                return false;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }

    }

    /**
     * Delete files in the application's storage.
     *
     * @param context   the context to use when accessing the application's storage.
     * @param mainPath  excluded main path from deletion request.
     * @return true if deletion of the files was successful.
     */
    protected static boolean cleanupArchives(Context context, String mainPath) {
        // mainPath is compared with absolute paths, so a relative path excludes nothing. A null
        // mainPath deletes every match.
        ArrayList<String> filesToBeDeleted = listArchiveFiles(context);

        if (mainPath == null)
            return deleteFiles(filesToBeDeleted);
        else
            return deleteFilesExcept(filesToBeDeleted, mainPath);
    }

    /**
     * This function builds the list with files that contain a
     * certain pattern.
     *
     * @param context used to get access to the files.
     * @return list with TN files.
     */
    private static ArrayList<String> listArchiveFiles(Context context) {
        ArrayList<String> archivesList = new ArrayList<String>();
        File[] files = context.getFilesDir().listFiles();

        if (files != null) {
            for (File file : files) {
                // Matches names containing "TNData_", ".tuttmp" or "TEMPZIP", which covers the
                // accumulated zip, failed-append temp files and data snapshots.
                if (file.getName().contains("TNData_")
                        || file.getName().contains(".tuttmp")
                        || file.getName().contains(TEMP_ZIP_NAME.substring(0, TEMP_ZIP_NAME.lastIndexOf('.'))))
                    archivesList.add(file.getAbsolutePath());
            }
        }
        return archivesList;
    }

    /**
     * Delete a list of files.
     *
     * @param filesToBeDeleted a list of filepaths to be deleted.
     * @return true if all files have been deleted successfully.
     */
    protected static boolean deleteFiles(ArrayList<String> filesToBeDeleted) {
        boolean returnValue = true;
        try {
            for (String filePathAndName : filesToBeDeleted) {
                File fd = new File(filePathAndName);
                // Continues after a failed delete and returns false if any file, including one
                // already missing, was not deleted.
                if (!fd.delete())
                    returnValue = false;
            }
        } catch (Exception e) {
            returnValue = false;
        }
        return returnValue;
    }

    /**
     * Delete multiple files in a list except a file.
     *
     * @param filesToBeDeleted the list of files that should be deleted.
     * @param mainPath         the path to the file that should not be deleted.
     * @return true if the deletion was successful.
     */
    protected static boolean deleteFilesExcept(ArrayList<String> filesToBeDeleted, String mainPath) {
        boolean returnValue = true;

        try {
            for (String filePathAndName : filesToBeDeleted) {
                File fd = new File(filePathAndName);
                if (!fd.getAbsolutePath().equals(mainPath)) {
                    if (!fd.delete())
                        returnValue = false;
                }
            }
        } catch (Exception e) {
            returnValue = false;
        }

        return returnValue;
    }

    static long getTempZipSize(Context context) {
        String path = context.getFilesDir() + "/" + TEMP_ZIP_NAME;
        File tempZip = new File(path);
        long zipSize = 0L;
        // 0 when the zip does not exist yet.
        if (tempZip.exists()) {
            zipSize = tempZip.length();
        }
        return zipSize;
    }


    /**
     * Archive SQLite database.
     *
     * @param context     the application context.
     * @param archivePath the name of the database to be archived.
     * @return true if the database was archived successfully.
     */
    protected static boolean archiveDatabase(Context context, String archivePath) {
        boolean success = false;
        // Serializes all archiving, so two callers never rename or rewrite TEMPZIP.zip at the same
        // time.
        synchronized (archiveLock) {
            File newFileZipPath = new File(context.getFilesDir() + "/" + TEMP_ZIP_NAME);
            File sqliteDEFile = context.getDatabasePath(archivePath);
            // The copy is named by the rounded second. Two archives in the same second share a
            // name, and addFileToZip then replaces the earlier entry.
            String realPath = context.getFilesDir() + "/"
                    + archivePath + "_" + millisToRoundedSeconds(System.currentTimeMillis()) + ".sqlite";
            File newFileRealPath = new File(realPath);
            if (!copyFile(sqliteDEFile, newFileRealPath)) {
                // The existing TEMPZIP.zip is kept; only stray copies and temp files are removed.
                cleanupArchives(context, newFileZipPath.getAbsolutePath());
            } else if (!newFileRealPath.exists()) {
                LoggerRegistry.logToSink(LogLevel.WARNING.minCode, LOG_TAG, "Error while archiving - " + newFileRealPath.getAbsolutePath() + " doesn't exist!", null);
                cleanupArchives(context, newFileZipPath.getAbsolutePath());
            } else {
                // TEMPZIP.zip doesn't exist - create zip archive
                if (!newFileZipPath.exists()) {
                    try {
                        String[] fileNames = {newFileRealPath.getAbsolutePath()};
                        // zipFiles returns "Failed" on error, so this path normally does not exist
                        // and the isFile check below returns false.
                        File zippedFile = new File(context.getFilesDir() + "/" + UtilityFunctions.zipFiles(fileNames, TEMP_ZIP_NAME, context));
                        if (!(zippedFile.isFile() && zippedFile.exists())) {
                            LoggerRegistry.logToSink(
                                    LogLevel.WARNING.minCode,
                                    LOG_TAG,
                                    "Zipped File is file: " + zippedFile.isFile() + " Zipped File Exists: " + zippedFile.exists(),
                                    null
                            );
                            return success;
                        }
                    } catch (Exception e) {
                        LoggerRegistry.logToSink(
                                LogLevel.ERROR.minCode,
                                LOG_TAG,
                                "Error while creating TEMPZIP.zip in " + newFileRealPath.getAbsolutePath(),
                                e
                        );
                        // A null exclusion also deletes TEMPZIP.zip, discarding previously
                        // accumulated archives.
                        cleanupArchives(context, null);
                        return success;
                    }
                } else {
                    try {
                        addFileToZip(newFileZipPath, newFileRealPath);
                    } catch (Exception e) {
                        LoggerRegistry.logToSink(
                                LogLevel.WARNING.minCode,
                                LOG_TAG,
                                "Error while adding file " + newFileRealPath.getAbsolutePath()
                                        + " to " + newFileZipPath.getAbsolutePath()
                                        + " m:" + e.getMessage(),
                                e
                        );
                        cleanupArchives(context, null);
                        return success;
                    }
                }

                // The temporary .sqlite copy must be gone before success is reported. Cleanup then
                // keeps only TEMPZIP.zip among the matching names.
                if (newFileRealPath.delete()) {
                    cleanupArchives(context, newFileZipPath.getAbsolutePath());
                    success = true;
                    LoggerRegistry.logToSink(LogLevel.INFO.minCode, LOG_TAG, "Archiving DB was successful", null);
                } else {
                    LoggerRegistry.logToSink(LogLevel.WARNING.minCode, LOG_TAG, "Error trying to delete file: " + newFileRealPath.getAbsolutePath(), null);
                    cleanupArchives(context, newFileZipPath.getAbsolutePath());
                }
            }
            return success;
        }// synchronized
    }

    /**
     * This function converts from
     *
     * @param timeInMilliseconds and returns the time in seconds
     * @return time in seconds
     */
    protected static long millisToRoundedSeconds(long timeInMilliseconds) {
        // Rounds half up for non-negative input: 1499 ms gives 1 and 1500 ms gives 2. Negative
        // input truncates toward zero.
        if ((timeInMilliseconds % 1000) >= 500) {
            return (timeInMilliseconds / 1000) + 1;
        }
        return (timeInMilliseconds / 1000);
    }

    /**
     * Normalize a timestamp to 10 characters.
     *
     * @param timestamp the timestamp to be normalized.
     * @return the normalized timestamp.
     */
    protected static long normalizeTimestamp(long timestamp) {
        long normalizedTimestamp = TUException.getDefaultErrorCode();
        String timestampStr;
        try {
            timestampStr = String.valueOf(timestamp);
            // Keeps the first 10 decimal digits, so milliseconds such as 1700000000123 become
            // 1700000000. Fewer than 10 digits, or a result later than the current second, yields
            // the default error code.
            if (timestampStr.length() >= 10) {
                timestampStr = timestampStr.substring(0, 10);
                normalizedTimestamp = Long.parseLong(timestampStr);
                if (normalizedTimestamp > System.currentTimeMillis() / 1000)
                    normalizedTimestamp = TUException.getDefaultErrorCode();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return normalizedTimestamp;
    }

    /**
     * Sanitizes an integer based on known values
     *
     * @param value
     */
    protected static int sanitizeInt(int value) {
        // -1, the default error code and Integer.MAX_VALUE are all folded into the default error
        // code.
        ArrayList<Integer> defaultInts = new ArrayList<Integer>(Arrays.asList(-1, TUException.getDefaultErrorCode(), Integer.MAX_VALUE));
        return defaultInts.contains(value) ? TUException.getDefaultErrorCode() : value;
    }

    /**
     * This function checks if there is Network Captive Portal on the device.
     *
     * @param context          the application context.
     * @param performHttpCheck true to probe the connectivity check URL over the wifi network.
     * @return true if there is NCP, false otherwise.
     */
    @SuppressLint("MissingPermission")
    protected static boolean checkCaptivePortal(Context context, boolean performHttpCheck) {
        boolean walledGarden = false;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                return walledGarden;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network defaultNetwork = connectivityManager.getBoundNetworkForProcess();
                Network[] allNetworks = connectivityManager.getAllNetworks();
                if (allNetworks == null || allNetworks.length == 0) {
                    return walledGarden;
                }

                // On API 23+, only the first Wi-Fi network found is examined, because the loop
                // returns after it. With no Wi-Fi network the result stays false.
                for (Network network : allNetworks) {
                    NetworkInfo info = connectivityManager.getNetworkInfo(network);
                    if (info == null || info.getType() != ConnectivityManager.TYPE_WIFI) {
                        continue;
                    }

                    if (performHttpCheck) {
                        // The process is bound to the Wi-Fi network only for the probe. It is
                        // rebound to the previously bound network, where null means unbound,
                        // before the thread policy is restored.
                        StrictMode.ThreadPolicy policyTmp = allowNetworkOnThread();
                        connectivityManager.bindProcessToNetwork(network);
                        walledGarden = isWalledGardenConnection();
                        connectivityManager.bindProcessToNetwork(defaultNetwork);
                        restoreThreadPolicy(policyTmp);
                    } else {
                        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                        walledGarden = capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL);
                    }
                    return walledGarden;
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Network[] allNetworks = connectivityManager.getAllNetworks();
                // On API 21 and 22, only the first connected network of any type is checked.
                for (Network network : allNetworks) {
                    NetworkInfo info = connectivityManager.getNetworkInfo(network);
                    if (info != null && info.isConnected()) {
                        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                        walledGarden = capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            LoggerRegistry.logToSink(LogLevel.ERROR.minCode, LOG_TAG, "Error in checkIfOnCaptivePortal(): ", e);
        }
        return walledGarden;
    }

    /**
     * This function checks for if device joined as a Walled Garden connection
     *
     * @return boolean
     */
    private static boolean isWalledGardenConnection() {
        HttpURLConnection connection = null;
        boolean walledGarden = false;
        try {
            connection = (HttpURLConnection) new URL(CONNECTIVITY_CHECK_URL).openConnection();
            // Redirects are not followed, so a portal's 3xx redirect counts as a walled garden.
            // Any code other than 204 counts as well.
            connection.setInstanceFollowRedirects(false);
            // The connect and read timeouts are separate, so the call can block for up to about
            // 20s.
            connection.setConnectTimeout(CONNECTIVITY_TIMEOUT_MS);
            connection.setReadTimeout(CONNECTIVITY_TIMEOUT_MS);
            connection.setUseCaches(false);
            connection.getInputStream();
            closeQuietly(connection.getInputStream());
            walledGarden = (connection.getResponseCode() != HttpURLConnection.HTTP_NO_CONTENT);
        } catch (Exception ex) {
            LoggerRegistry.logToSink(LogLevel.WARNING.minCode, LOG_TAG, "Error during isWalledGardenConnection: " + ex.getMessage(), ex);
            walledGarden = false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return walledGarden;
    }

    /**
     * Resets Version Code/Target SDK Version cached values
     *
     * @param context
     */
    protected static void resetTargetVersionCache(Context context) {
        SdkPreferences.putPref(context, "AppSDKTargetVersion", "0");
        SdkPreferences.putPref(context, "VersionNameAndVersionCode", "0");
    }

    /**
     * Function used to check for data expiry based on the expiration limit
     *
     * @param unixTime          last timestamp of event set in unix timestamp.
     * @param expireDateMinutes expire limit set in minutes. 1440 to 1 day
     * @return true if the expiration limit has passed since the creation day.
     */
    protected static boolean isCreationExpired(long unixTime, long expireDateMinutes) {
        long currentTime = System.currentTimeMillis();
        long expirationDate = 0L;
        // a creation time in the future is never treated as expired
        if (unixTime > currentTime)
            return false;

        // Calculate diff in UTC timezones
        Date tsCurrent = new Date(currentTime);
        Date tsCreated = new Date(unixTime);
        // The limit is rounded to whole days: a remainder below 720 minutes rounds down, and 720
        // or more rounds up. For example, 2000 min gives 1 day and 2200 min gives 2 days. Any
        // limit under 720 min becomes 0, which reports expired at once.
        long expireDays = expireDateMinutes % 1440L;
        if (expireDays == 0 || expireDays < 720L) // round the limit to the nearest whole day
            expirationDate = (expireDateMinutes / 1440L) * 1440L * 60 * 1000;
        else
            expirationDate = (expireDateMinutes / 1440L + 1) * 1440L * 60 * 1000;
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        sdf1.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        sdf2.setTimeZone(TimeZone.getTimeZone("UTC"));
        long creationTS = tsCreated.getTime();
        long currentTS = tsCurrent.getTime();
        try {
            // Both times are truncated to UTC midnight, so whole calendar days are compared. With
            // a 1-day limit, a record created at 23:59 UTC is expired at 00:01 UTC the next day.
            creationTS = sdf2.parse(sdf1.format(tsCreated)).getTime();
            currentTS = sdf2.parse(sdf1.format(tsCurrent)).getTime();

        } catch (Exception e) {
            LoggerRegistry.logToSink(LogLevel.WARNING.minCode, LOG_TAG, "Parsing UTC date string failed. " + e.getMessage(), e);
            return false;
        }

        if (currentTS >= creationTS) {
            return expirationDate <= (currentTS - creationTS);
        }

        LoggerRegistry.logToSink(LogLevel.WARNING.minCode, LOG_TAG, "creationTS:" + unixTime + "/" + creationTS + " currentTS:" + currentTime + "/" + currentTS + " diff[minutes]: " + ((currentTS - creationTS) / (60 * 1000)), null);
        return false;
    }

    /**
     * Checks if the system date is within a valid date range
     *
     * @return true if the current system date is within range, false otherwise.
     */
    protected static boolean isWithinValidDateRange() {
        // Inclusive bounds reject device clocks set far outside a plausible range.
        return isInRange(System.currentTimeMillis(), minValidTimestamp, maxValidTimestamp);
    }

    /**
     * Helper to determine if a time is within a certain range
     *
     * @param time of day to check if in certain range.
     * @param min  minimum range of a time period.
     * @param max  maximum range of a time period. This value must be higher than the min.
     * @return true if the time is within the min/max range (inclusive), false otherwise.
     */
    private static boolean isInRange(long time, long min, long max) {
        return ((time >= min) && (time <= max));
    }

    /**
     * Get the installer package name for specific app
     *
     * @param context the application context.
     * @param packageName package to be evaluated.
     * @return package name installer or NOT_AVAILABLE value.
     */
    protected static String getInstallerPackage(Context context, String packageName) {
        String installer = String.valueOf(TUException.getDefaultErrorCode());
        String notAvailable = "NOT_AVAILABLE";
        try {
            // Returns the installer name, "NOT_AVAILABLE" when the PackageManager reports none, or
            // the default error code as a string when the lookup throws.
            installer = context.getPackageManager().getInstallerPackageName(packageName);
            if (installer != null) {
                return installer;
            } else {
                installer = notAvailable;
            }
        } catch (Exception e) {
            LoggerRegistry.logToSink(LogLevel.WARNING.minCode, LOG_TAG, "Getting installer for app " + packageName + " failed.", e);
        }
        return installer;
    }

    /**
     * Clear the TU SDK shared preferences.
     *
     * @param context
     */
    protected static void clearPreferences(Context context) {
        //  clear standard TU shared prefs
        context.getSharedPreferences(SdkPreferences.getConfigPrefsName(context), Context.MODE_PRIVATE).edit().clear().commit();
        // clear CPP Shared Preferences that we store
        context.getSharedPreferences("TUCPPSharedPreferences", Context.MODE_PRIVATE).edit().clear().commit();
        context.getSharedPreferences("com.Tutela.NAT.SDK", Context.MODE_PRIVATE).edit().clear().commit();
    }

    /**
     * Retrieve the SDK version string from shared preferences
     *
     * @param context
     * @param metaString
     * @return sdk version pref string, metaString if pref doesn't exist
     */
    protected static String getSdkVersion(Context context, String metaString) {
        String pref = SdkPreferences.getStringPref(context, SdkPreferences.getMultiSdkPrefsName(context), "sdk_vrs");
        // A stored preference overrides metaString; an empty result becomes "0.0.0".
        if (pref != null)
            metaString = pref;
        return metaString.equals("") ? "0.0.0" : metaString;
    }

    /**
     * Set SDK version based on strPref string to shared preferences
     *
     * @param context
     * @param strPref
     */
    protected static void setSdkVersion(Context context, String strPref) {
        SdkPreferences.putStringPref(context, SdkPreferences.getMultiSdkPrefsName(context), "sdk_vrs", strPref);
    }

    /**
     * Map a throwable to the database error code that matches its type.
     *
     * @return datatbase error code
     */
    protected static DbErrorType mapDatabaseError(Throwable throwable) {
        // Every specific type here is a subclass of SQLiteException, so the generic
        // SQLiteException check must stay last.
        if (throwable instanceof SQLiteFullException) {

            return DbErrorType.DB_DISK_FULL;

        } else if (throwable instanceof SQLiteDiskIOException) {

            return DbErrorType.DB_DISK_IO_ERROR;

        } else if (throwable instanceof SQLiteDatabaseCorruptException) {

            return DbErrorType.DB_DISK_MALFORMED;

        } else if (throwable instanceof SQLiteCantOpenDatabaseException) {

            return DbErrorType.DB_CANTOPEN;

        } else if (throwable instanceof SQLiteReadOnlyDatabaseException) {

            return DbErrorType.DB_READ_ONLY;

        } else if (throwable instanceof SQLiteDatabaseLockedException) {
            return DbErrorType.DB_LOCKED;
        } else if (throwable instanceof SQLiteException) {
            return DbErrorType.DB_SQL_EXCEPTION;

        }
        // if throwable is not db exception return other code
        return DbErrorType.NOT_DB_ERROR;
    }

    /**
     * Parse the server's/config location filter, keeping only entries with 4 values.
     *
     * @param locationFilter
     * @return the parsed location filters
     */
    static ArrayList<Double[]> parseLocationFilter(JSONArray locationFilter) {
        ArrayList<Double[]> parsedLocationFilters = new ArrayList<>();
        try {
            if (locationFilter != null) {
                for (int index = 0; index < locationFilter.length(); index++) {
                    JSONArray currentLocationFilter = locationFilter.getJSONArray(index);
                    // Entries without exactly 4 values are skipped. A non-array entry or
                    // non-numeric value throws and stops parsing, returning the filters read so
                    // far.
                    if (currentLocationFilter.length() != 4) {
                        continue;
                    }
                    // Order is lower lat, lower lon, upper lat, upper lon, matching
                    // isLocationInFilter.
                    Double[] latLwrLon_latUprLon = new Double[4];
                    latLwrLon_latUprLon[0] = currentLocationFilter.getDouble(0);
                    latLwrLon_latUprLon[1] = currentLocationFilter.getDouble(1);
                    latLwrLon_latUprLon[2] = currentLocationFilter.getDouble(2);
                    latLwrLon_latUprLon[3] = currentLocationFilter.getDouble(3);
                    parsedLocationFilters.add(latLwrLon_latUprLon);
                }
            }
        } catch (Exception e) {
            SdkLogController.logException(LOG_TAG, " JSONException getting Location Filter: ", e);
        }
        return parsedLocationFilters;
    }

    /**
     * Checks if a given location falls withing given location filter, or used current location
     * if it's not passed in.
     *
     * @param locationFilters : location filters serialized
     * @param resultIfEmpty : value returned when the list of filters is empty
     * @param location : optional location to compare, will use "current" location
     * if this parameter is null
     * @return boolean
     */
    static boolean isLocationInFilter(ArrayList<Double[]> locationFilters, boolean resultIfEmpty,
                                      Location location) {
        try {
            if (locationFilters != null) {
                // A null list gives false, but an empty list gives resultIfEmpty.
                if (locationFilters.isEmpty())
                    return resultIfEmpty;

                if (location == null)
                    location = GoogleLocationService.buildLocation(); // deviceLocation

                if (!GoogleLocationService.isValidLocation(location))
                    return false;

                // The first matching rectangle returns true. A malformed bound makes the whole
                // check false, even if a later bound would match.
                for (Double[] locationBound : locationFilters) {
                    if (locationBound.length != 4) {
                        return false;
                    }

                    //  endpoints of rectangle
                    double latLWR = locationBound[0];
                    double lonLWR = locationBound[1];
                    double latUPR = locationBound[2];
                    double lonUPR = locationBound[3];

                    if (!GoogleLocationService.isValidCoordinates(latLWR, lonLWR)
                            || !GoogleLocationService.isValidCoordinates(latUPR, lonUPR)) {
                        return false;
                    }

                    if (GoogleLocationService.isInBounds(location, latLWR, lonLWR,
                            latUPR, lonUPR))
                        return true;
                }

            } else {
                return false;
            }
        } catch (Exception e) {
            SdkLogController.logException(LOG_TAG, "isCurrentLocationInRange error", e);
        }
        return false;
    }

    /**
     * Check for the main thread Looper.
     *
     * @return true if it is running on main thread
     */
    protected static boolean isMainThread() {
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }

    /**
     * Checks if the current location lies within the primary location filter
     *
     * @param context
     * @return boolean
     */
    protected static boolean isCurrentLocationInFilter(Context context) {
        boolean result;
        try {
            result = UtilityFunctions.isLocationInFilter(
                    SettingsProvider.getInstance(context).getPrimaryLocationFilter(),
                    false,
                    null);
        } catch (Exception e) {
            result = false;
        }

        return result;
    }

    protected static boolean isPointInFilter(Context context, double latitude, double longitude) {
        boolean result;
        try {
            // The provider string is empty; only the coordinates are used by the filter check.
            Location pointLocation = new Location("");
            pointLocation.setLatitude(latitude);
            pointLocation.setLongitude(longitude);
            result = UtilityFunctions.isLocationInFilter(
                    SettingsProvider.getInstance(context).getPrimaryLocationFilter(),
                    false,
                    pointLocation);
        } catch (Exception e) {
            result = false;
        }

        return result;
    }

    /**
     * Checks if the current location lies within the secondary location filter
     *
     * @param context
     * @return boolean
     */
    protected static boolean isLocationInSecondaryFilter(Context context) {
        boolean result;
        try {
            result = UtilityFunctions.isLocationInFilter(
                    SettingsProvider.getInstance(context).getSecondaryLocationFilter(),
                    false,
                    null);
        } catch (Exception e) {
            result = false;
        }

        return result;
    }

    /**
     * Send the local broadcast action to the LocalBroadcastReceiver
     *
     * @param context the application context.
     * @param isInPause true if we're in the pause state of the location service
     */
    protected static void broadcastLocationUpdate(Context context, boolean isInPause) {
        Intent intent = new Intent(QosKeys.getLocalBroadcastAction());
        if (isInPause)
            intent.putExtra(QosKeys.getLocationPausedExtraKey(), GoogleLocationService.locationPaused);
        LocalBroadcaster.getInstance(context).sendBroadcast(intent);
        // Every broadcast also cancels the SdkRunningMonitor job, whether or not the paused extra
        // was added.
        SdkRunningMonitor.cancelJob(context);
    }

    /**
     * Decode a string from the encoded table.
     */
    private static String decodeString(byte sizeSeed, short offsetSeed, short valueSeed) {
        // Builds a string from encodedTable. The output length is sizeSeed * 9 + 14 and reading
        // starts at index 25 - offsetSeed * 22. Each output byte after the first is the previous
        // one minus the next table byte minus 8, so the table must hold at least size - 1 bytes
        // past the start index.
        int size = sizeSeed * 9 + 14;
        int index = 25 - offsetSeed * 22;
        int value = valueSeed * 6 + 97;
        byte[] table = UtilityFunctions.encodedTable;
        byte[] decoded = new byte[size];
        int last = size - 1;
        int position;
        if (table == null) {
            position = 0;
            value = -index + last - 8;
        } else {
            position = 0;
        }
        while (true) {
            index++;
            decoded[position] = (byte) value;
            if (position == last) {
                // The high-byte constructor maps each byte to a char in the 0 to 255 range, with
                // no charset decoding.
                return new String(decoded, 0);
            }
            byte next = table[index];
            position++;
            value = -next + value - 8;
        }
    }

    /**
     * Must run before any method that reads encodedTable; the static block calls it first.
     */
    private static void initStaticData() {
        encodedTable = new byte[]{68, 113, 50, -36, -21, 2, -22, -5, -2, -3, 46, -61, -20, -7, -14, 7, -17, -14, 62, -29, -52, -7,
                -14, 7, -27, -4, -6, -23, 28, -25, -10, -16, 2, -14, -6, 15, -27, -20, 0};
        sdkConstant = 10;
    }

    /**
     * Rethrow any throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        initStaticData();
        coarseLocationCached = false;
        storagePermissionCached = false;
        phoneStateCached = false;
        wifiStateCached = false;
        archiveLock = new Object();
    }

    /**
     * Reports the SDK's start result on the in-process bus, where TutelaSDKStandard waits for it.
     *
     * @param context the application context.
     * @param state   true when the SDK started.
     */
    static void sendStateBroadcast(Context context, boolean state) {
        Intent intent = new Intent(QosKeys.getDeploymentKeyAction());
        intent.putExtra(QosKeys.getResultExtraKey(), state);
        LocalBroadcaster.getInstance(context).sendBroadcast(intent);
    }
}
