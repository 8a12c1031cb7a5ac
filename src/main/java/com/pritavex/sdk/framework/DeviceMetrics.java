/*
 * Gathers device memory, CPU and storage figures for the SDK by reading /proc files and querying
 * StatFs and ActivityManager. The methods mostly catch their own failures, log them through
 * LoggerRegistry and fall back to TUException.getDefaultErrorCode(), or to null for text. Callers
 * therefore get a sentinel value rather than an exception. Memory and disk figures come back as
 * Bundles under the key constants. checkStorage gates the SDK on free internal space and limits
 * how often it checks through the shared lastStorageCheckTime field. Storage totals combine
 * internal data storage, non-emulated primary external storage and extra /storage/ mounts listed
 * in /proc/mounts.
 */
package com.pritavex.sdk.framework;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Device Metrics - Storage or metric related functions for the SDK
 */
class DeviceMetrics {

    private static final String LOG_TAG = "TUDeviceMetrics";

    /**
     * These are Bundle keys for callers that read the metrics back. getMemoryMetrics writes the
     * three MEMORY keys and getStorageMetrics writes DISK_FREE and DISK_TOTAL.
     */
    protected static final String MEMORY_FREE_KEY = "MEMORY_FREE";
    protected static final String MEMORY_USED_KEY = "MEMORY_USED";
    protected static final String MEMORY_TOTAL_KEY = "MEMORY_TOTAL";
    protected static final String DISK_FREE_KEY = "DISK_FREE";
    private static final String DISK_TOTAL_KEY = "DISK_TOTAL";

    /**
     * Millisecond time of the last storage check, shared by every checkStorage call. A value of 0
     * means no check has run yet, which forces the next call to check.
     */
    protected static long lastStorageCheckTime = 0L;

    private static final long MIN_FREE_STORAGE_BYTES = 20000000; // 20 MB
    private static final long STORAGE_CHECK_INTERVAL_MS = 10 * 60 * 1000; // 10 min

    /**
     * This function will get the all the device memory information
     *
     * @param context Application context
     * @return Bundle containing all the memory metrics
     */
    protected static Bundle getMemoryMetrics(Context context) {

        // Each figure starts as the default error code. Callers get that sentinel when the API
        // level is below JELLY_BEAN_MR1, when getSystemService returns null, or when the query
        // throws.
        long deviceMemoryFree = TUException.getDefaultErrorCode();
        long deviceMemoryUsed = TUException.getDefaultErrorCode();
        long deviceMemoryTotal = TUException.getDefaultErrorCode();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                ActivityManager activityManager = (ActivityManager) context.
                        getSystemService(Context.ACTIVITY_SERVICE);
                if (activityManager != null) {

                    ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
                    activityManager.getMemoryInfo(memInfo);
                    deviceMemoryTotal = memInfo.totalMem;
                    deviceMemoryFree = memInfo.availMem;
                    // Used memory is derived rather than read. For example, 4,000,000,000 total
                    // and 1,500,000,000 available gives 2,500,000,000 used.
                    deviceMemoryUsed = deviceMemoryTotal - deviceMemoryFree;
                }
            } catch (Exception ex) {
                LoggerRegistry.logToSink(LogLevel.WARNING.minCode,
                        LOG_TAG, "getDeviceMemory failed: " + ex.getMessage(), ex);
            }
        }

        final Bundle memoryMetrics = new Bundle();
        memoryMetrics.putLong(MEMORY_FREE_KEY, deviceMemoryFree);
        memoryMetrics.putLong(MEMORY_USED_KEY, deviceMemoryUsed);
        memoryMetrics.putLong(MEMORY_TOTAL_KEY, deviceMemoryTotal);

        return memoryMetrics;
    }

    @SuppressWarnings("UnusedDeclaration")
    protected static long getTotalMemory() {
        long deviceMemoryTotal;
        try {
            // readMemInfoTotal already returns the default error code on its own failures, so both
            // failure paths yield that sentinel as a long.
            deviceMemoryTotal = readMemInfoTotal().longValue();
        } catch (Exception ex) {
            LoggerRegistry.logToSink(LogLevel.WARNING.minCode,
                    LOG_TAG, ex.getMessage(), ex);
            deviceMemoryTotal = TUException.getDefaultErrorCode();
        }
        return deviceMemoryTotal;
    }

    static String getTotalMemoryText() {
        String deviceMemoryTotal = null;
        try {
            // Returns null when reading or formatting fails. formatBytes itself returns null when
            // it is handed the default error code.
            deviceMemoryTotal = formatBytes(readMemInfoTotal().doubleValue());
        } catch (Exception ex) {
            LoggerRegistry.logToSink(LogLevel.WARNING.minCode,
                    LOG_TAG, ex.getMessage(), ex);
        }
        return deviceMemoryTotal;
    }

    private static String formatBytes(double deviceTotalMemoryInBytes) {

        String memoryTotal = null;

        // The sentinel from readMemInfoTotal arrives as a double, so equality with the default
        // code skips formatting and leaves the result null.
        if (deviceTotalMemoryInBytes != TUException.getDefaultErrorCode()) {
            try {
                double bytesToKBs = deviceTotalMemoryInBytes / 1024;
                double kBsToMBs = deviceTotalMemoryInBytes / (1024 * 1024);
                double mBsToGBs = deviceTotalMemoryInBytes / (1024 * 1024 * 1024);

                NumberFormat memInfoFormat = new DecimalFormat("#.##");

                // Divisors are tried from largest to smallest and the first quotient above 1 wins.
                // For 3,000,000 the 1024^3 quotient is 0.0028, which fails, and the 1024^2
                // quotient is 2.86, which passes, so "2.86" plus that branch's suffix is returned.
                // "#.##" keeps at most two decimals.
                if (mBsToGBs > 1) {
                    memoryTotal = memInfoFormat.format(mBsToGBs).concat(" TB");
                } else if (kBsToMBs > 1) {
                    memoryTotal = memInfoFormat.format(kBsToMBs).concat(" GB");
                } else if (bytesToKBs > 1) {
                    memoryTotal = memInfoFormat.format(bytesToKBs).concat(" MB");
                } else {
                    memoryTotal = memInfoFormat.format(deviceTotalMemoryInBytes).concat(" KB");
                }

            } catch (Exception ex) {
                LoggerRegistry.logToSink(LogLevel.WARNING.minCode,
                        LOG_TAG, ex.getMessage(), ex);
            }
        }

        return memoryTotal;
    }

    /**
     * Reads the numeric value of the first line of /proc/meminfo.
     */
    private static Double readMemInfoTotal() {

        double deviceTotalMemoryInBytes = TUException.getDefaultErrorCode();
        RandomAccessFile reader = null;

        try {
            reader = new RandomAccessFile("/proc/meminfo", "r");
            // Only the first line is read, and the reader is closed here on success. If anything
            // throws before this point, the catch closes it instead.
            String load = reader.readLine();
            reader.close();

            // Get the Number value from the string.
            Pattern pattern = Pattern.compile("(\\d+)");
            Matcher matcher = pattern.matcher(load);
            String value = "";
            // The loop keeps the last run of digits on the line, not the first. A line with no
            // digits leaves value empty, so parseDouble throws and the catch returns the default
            // error code. A null line from an empty file also ends in the catch.
            while (matcher.find()) {
                value = matcher.group(1);
            }

            deviceTotalMemoryInBytes = Double.parseDouble(value);

        } catch (Exception ex) {
            LoggerRegistry.logToSink(LogLevel.WARNING.minCode,
                    LOG_TAG, ex.getMessage(), ex);

            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException exception) {
                LoggerRegistry.logToSink(LogLevel.INFO.minCode,
                        LOG_TAG, exception.getMessage(), exception);
            }
        }
        return deviceTotalMemoryInBytes;
    }

    /**
     * Reads the cpu usage from /proc/stat.
     *
     * @return Fraction of total CPU Utilization, or the default error code
     */
    protected static double readCpuUsage() {
        RandomAccessFile reader = null;

        try {
            reader = new RandomAccessFile("/proc/stat", "r");

            String load = reader.readLine();

            // The line starts with a label followed by several spaces. Splitting on one or more
            // spaces puts the label in toks[0] and the counters in toks[1] onward.
            String[] toks = load.split(" +");  // Split on one or more spaces

            // Field 4 is treated as idle time, and fields 1, 2, 3, 5, 6 and 7 are summed as busy
            // time. Any fields after 7 are ignored.
            long idle1 = Long.parseLong(toks[4]);
            long cpu1 = Long.parseLong(toks[1])
                    + Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[5])
                    + Long.parseLong(toks[6]) + Long.parseLong(toks[7]);

            // Blocks the calling thread for 360 ms between the two samples so the counters can
            // advance.
            Thread.sleep(360);

            // Seeking back to the start and rereading takes a fresh snapshot through the same open
            // file.
            reader.seek(0);
            load = reader.readLine();
            reader.close();

            toks = load.split(" +");

            long idle2 = Long.parseLong(toks[4]);
            long cpu2 = Long.parseLong(toks[1])
                    + Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[5])
                    + Long.parseLong(toks[6]) + Long.parseLong(toks[7]);

            // Divides the busy delta by the total delta. For example, busy 1000→1090 with idle
            // 3000→3270 gives 90 / (4360 − 4000) = 0.25. If no counter moved, the result is NaN,
            // which passes the range test but makes BigDecimal.valueOf throw, so the catch returns
            // the default error code.
            double percentage = (double) (cpu2 - cpu1) / (cpu2 + idle2 -
                    (cpu1 + idle1));

            if ((percentage < 0) || (percentage > 1)) {
                return TUException.getDefaultErrorCode();
            }

            BigDecimal bd = BigDecimal.valueOf(percentage);

            // Rounds half-up to two decimals, so 0.2549 becomes 0.25 and 0.255 becomes 0.26.
            return bd.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        } catch (Exception ex) {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException exception) {
                LoggerRegistry.logToSink(LogLevel.INFO.minCode,
                        LOG_TAG, exception.getMessage(), exception);
            }

            LoggerRegistry.logToSink(LogLevel.WARNING.minCode,
                    LOG_TAG, ex.getMessage(), ex);
        }

        return TUException.getDefaultErrorCode();
    }

    /**
     * Checks if the device has sufficient storage to enable the SDK.
     *
     * @param initializing true to force the check regardless of the last check time
     * @param currentTime  current time in milliseconds
     * @return true if there is sufficient storage, false otherwise.
     */
    protected static boolean checkStorage(boolean initializing, long currentTime) {
        // Check the data storage usage for the device
        final boolean checkStorage = initializing || lastStorageCheckTime == 0L ||
                currentTime > lastStorageCheckTime + STORAGE_CHECK_INTERVAL_MS;

        // A check runs when initializing, on the first call, or once more than
        // STORAGE_CHECK_INTERVAL_MS has passed. For example, a last check at 1,000,000 and a
        // current time of 1,500,000 is not past 1,600,000, so the check is skipped and true is
        // returned.
        if (checkStorage) {
            // The timestamp is stored before the read, so a failed read still waits a full
            // interval before the next attempt.
            lastStorageCheckTime = currentTime;
            final long availableBytes;
            try {
                availableBytes = getAvailableBytes(Environment.getDataDirectory().toString());
            } catch (Exception ex) {
                LoggerRegistry.logToSink(LogLevel.WARNING.minCode,
                        LOG_TAG, "Cannot validate sufficient data storage space: " +
                                ex.getMessage(), ex);
                // An unreadable data directory does not block the SDK, because the method returns
                // true here.
                return true;
            }
            // A value of -1 is excluded from the low-space test. Any other value under 20,000,000
            // bytes makes this check return false.
            if (availableBytes != -1 && availableBytes < MIN_FREE_STORAGE_BYTES) {
                LoggerRegistry.logToSink(LogLevel.WARNING.minCode,
                        LOG_TAG, "Low data storage space to safely run SDK: " +
                                availableBytes + ", Req:" + MIN_FREE_STORAGE_BYTES, null);
                return false;
            }
        }
        return true;
    }

    /**
     * This function will get the storage space (disk metrics) information.
     *
     * @param context Application context
     * @return Bundle containing free and total storage values
     */
    protected static Bundle getStorageMetrics(Context context) {
        // Each component starts at 0, so a part that cannot be read adds nothing to the sums.
        long internalTotalMemorySize = 0;
        long internalAvailableMemorySize = 0;
        long externalTotalMemorySize = 0;
        long externalAvailableMemorySize = 0;

        long totalMemory;
        long availableMemory; // Free Memory

        // Determining the internal data storage;
        try {
            internalTotalMemorySize = getTotalBytes(Environment.getDataDirectory().toString());
            internalAvailableMemorySize = getAvailableBytes(Environment.getDataDirectory().
                    toString());
        } catch (Exception ex) {
            // If the total was read but the available figure threw, the total is kept and only the
            // available part is zeroed.
            internalAvailableMemorySize = 0;
            LoggerRegistry.logToSink(LogLevel.WARNING.minCode,
                    LOG_TAG, "Internal data storage not accessible: " + ex.getMessage(), ex);
        }

        //If we have the storage permission
        if (UtilityFunctions.isStoragePermissionGranted(context)) {

            //For all the external paths
            List<String> storagePaths = null;
            //Retrieve the list of external storage paths from the proc file
            try {
                storagePaths = readExternalStoragePaths();
            } catch (Exception ex) {
                LoggerRegistry.logToSink(LogLevel.WARNING.minCode,
                        LOG_TAG, "Accessing proc/mounts failed: " + ex.getMessage(), ex);
            }

            try {
                //Primary external storage path
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // On LOLLIPOP and above, an emulated primary external storage contributes 0 to
                    // both external figures.
                    if (!Environment.isExternalStorageEmulated()) {
                        externalTotalMemorySize =
                                getTotalBytes(Environment.getExternalStorageDirectory().
                                        getAbsolutePath());
                        externalAvailableMemorySize =
                                getAvailableBytes(Environment.getExternalStorageDirectory().
                                        getAbsolutePath());
                    } else {
                        //The primary external storage is emulated
                        externalTotalMemorySize = 0;
                        externalAvailableMemorySize = 0;
                    }
                } else { //Pre API 21 check the path for "emulated" instead:
                    // Below LOLLIPOP, emulation is inferred from the word "emulated" in the
                    // primary external path.
                    String path = Environment.getExternalStorageDirectory().getAbsoluteFile().
                            toString();
                    if (!path.contains("emulated")) {
                        externalTotalMemorySize =
                                getTotalBytes(Environment.getExternalStorageDirectory().
                                        getAbsolutePath());
                        externalAvailableMemorySize =
                                getAvailableBytes(Environment.getExternalStorageDirectory().
                                        getAbsolutePath());
                    } else {
                        externalTotalMemorySize = 0;
                        externalAvailableMemorySize = 0;
                    }
                }

            } catch (Exception ex) {
                externalAvailableMemorySize = 0;
                LoggerRegistry.logToSink(LogLevel.WARNING.minCode,
                        LOG_TAG, "Getting primary storage size failed: " + ex.getMessage(), ex);
            }
            //If we had a response from reading the /proc/ directory and parsed the possible
            //external storage pathways
            if (storagePaths != null && storagePaths.size() != 0) {
                // Extra mount points are added on top of the primary external figures. A path that
                // fails is logged and skipped without affecting the others or the sums so far.
                for (String path : storagePaths) {
                    try {
                        externalTotalMemorySize += getTotalBytes(path);
                        externalAvailableMemorySize += getAvailableBytes(path);
                    } catch (Exception ex) {
                        LoggerRegistry.logToSink(LogLevel.WARNING.minCode,
                                LOG_TAG, "External SD card path not accessible: " +
                                        ex.getMessage(), ex);
                    }
                }
            }
        }

        //Total values
        totalMemory = internalTotalMemorySize + externalTotalMemorySize;
        availableMemory = internalAvailableMemorySize + externalAvailableMemorySize;

        //Default exception values
        if (availableMemory == 0) {
            // A sum of 0 is reported as the default error code, so 0 never appears as a disk value
            // in the bundle.
            availableMemory = TUException.getDefaultErrorCode();
        }
        if (totalMemory == 0) {
            totalMemory = TUException.getDefaultErrorCode();
        }

        final Bundle diskMetrics = new Bundle();
        diskMetrics.putLong(DISK_FREE_KEY, availableMemory);
        diskMetrics.putLong(DISK_TOTAL_KEY, totalMemory);

        return diskMetrics;
    }

    private static List<String> readExternalStoragePaths() throws IOException {
        BufferedReader bufferedReader = null;
        List<String> storageDirectories = new ArrayList<String>();
        // If /proc/mounts does not exist, an empty list is returned rather than null.
        File file = new File("/proc/mounts");

        try {
            if (file.exists()) {

                bufferedReader = new BufferedReader(
                        new InputStreamReader(new FileInputStream(file), "UTF-8"));

                String line;

                // Only lines containing " /storage/" are considered, and the second
                // space-separated field of such a line is taken as the mount point.
                while ((line = bufferedReader.readLine()) != null) {

                    //If this is an external path
                    if (line.contains(" /storage/")) {
                        //Get the path
                        String extPath = line.split(" ")[1];
                        //If it does not have keywords defined that preclude it being an actual
                        //physical external path
                        if (!extPath.equals(Environment.getExternalStorageDirectory().
                                getAbsolutePath()) && !extPath.contains("emulated") &&
                                !extPath.contains("self")) {
                            //Make sure we do not already contain the path
                            //and add it to the array
                            if (!storageDirectories.contains(extPath)) {
                                // Reached only for mount points that are not the primary external
                                // directory, contain neither "emulated" nor "self", and are not
                                // already listed, so each path appears once.
                                storageDirectories.add(extPath);
                            }
                        }
                    }
                }
            }

        } finally {
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (IOException e) {
                LoggerRegistry.logToSink(LogLevel.INFO.minCode,
                        LOG_TAG, "Exception while closing BufferedReader.", null);
            }
        }
        return storageDirectories;
    }

    /**
     * Return the byte size of the given path
     */
    private static long getTotalBytes(String path) {
        // StatFs throws for a path it cannot read, and each caller in this class wraps the call in
        // a try.
        StatFs stat = new StatFs(path);

        // Above JELLY_BEAN_MR1 the long getters are used. Otherwise the int getters are widened to
        // long before multiplying, so block count times block size cannot overflow int.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return stat.getBlockCountLong() * stat.getBlockSizeLong();
        } else {
            //noinspection deprecation
            return (long) stat.getBlockCount() * (long) stat.getBlockSize();
        }

    }

    /**
     * Return the free byte size of the given path
     */
    private static long getAvailableBytes(String path) {
        // Works like getTotalBytes, but counts the available blocks instead of all blocks.
        StatFs stat = new StatFs(path);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
        } else {
            //noinspection deprecation
            return (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
        }
    }
}
