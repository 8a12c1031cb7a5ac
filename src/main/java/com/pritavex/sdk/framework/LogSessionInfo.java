package com.pritavex.sdk.framework;

import android.content.Context;

import java.io.File;

/**
 * Encapsulates information for an sdk logging session.
 */
class LogSessionInfo {
    private static final String LOGS_DIR_NAME = "TLogs";
    private static final String LOG_EXTENSION = ".tlog";
    private static final String INFO_EXTENSION = ".tdinfo";
    /**
     * Android application's context.
     */
    private final Context context;
    /**
     * Deployment identifier.
     */
    private final String deploymentKey;
    /**
     * Reporting name of the associated sdk.
     */
    private final String sdkReportingName;

    /**
     * Version of SDK.
     */
    private final String sdkVersion;

    /**
     * The current DB version.
     */
    private final String dbVersion;

    /**
     * The current GPS services version.
     */
    private final String gpsVersion;

    /**
     * The base log directory.
     */
    private final File logDir;

    /**
     * informational log file's absolute path.
     */
    private final File infoFile;

    /**
     * text log file's absolute path.
     */
    private final File logFile;


    /**
     * All-parameter constructor.
     *
     * @param context The application or service context.
     * @param deploymentKey The deployment identifier.
     * @param sdkReportingName The sdk reporting name.
     * @param sdkVersion The sdk version.
     * @param dbVersion The DB version identifier.
     * @param gpsVersion The gps services version.
     */
    protected LogSessionInfo(Context context, String deploymentKey, String sdkReportingName,
            String sdkVersion, String dbVersion, String gpsVersion) {
        super();

        this.context = context;
        this.deploymentKey = deploymentKey;
        this.sdkReportingName = sdkReportingName;
        this.sdkVersion = sdkVersion;
        this.dbVersion = dbVersion;
        this.gpsVersion = gpsVersion;

        // Must follow the field assignments, because createLogDir reads context and
        // sdkReportingName.
        logDir = createLogDir();
        // E.g. the name "sdkA" gives TLogs/sdkA/sdkA.tdinfo and TLogs/sdkA/sdkA.tlog under the
        // files directory.
        infoFile = new File(logDir, this.sdkReportingName + INFO_EXTENSION);
        logFile = new File(logDir, this.sdkReportingName + LOG_EXTENSION);
    }

    /**
     * Helper function for generating the log directory of this sdk reporting name.
     *
     * @return The log directory.
     */
    private File createLogDir() {
        // E.g. the name "sdkA" gives the files directory followed by /TLogs/sdkA/. Only a File is
        // built and nothing is created on disk. A null name becomes the text "null", and a null
        // context throws here.
        final String path = context.getFilesDir().getAbsolutePath() + "/" + LOGS_DIR_NAME + "/" +
                sdkReportingName + "/";
        return new File(path);
    }

    /**
     * Getter for context.
     *
     * @return related instance variable
     */
    protected final Context getContext() {
        return context;
    }

    /**
     * Getter for deploymentKey.
     *
     * @return related instance variable
     */
    protected final String getDeploymentKey() {
        return deploymentKey;
    }

    /**
     * Getter for sdkReportingName.
     *
     * @return related instance variable
     */
    final String getSdkReportingName() {
        return sdkReportingName;
    }

    /**
     * Getter for sdkVersion.
     *
     * @return related instance variable
     */
    final String getSdkVersion() {
        return sdkVersion;
    }

    /**
     * Getter for dbVersion.
     *
     * @return related instance variable
     */
    final String getDbVersion() {
        return dbVersion;
    }

    /**
     * Getter for gpsVersion.
     *
     * @return related instance variable
     */
    final String getGpsVersion() {
        return gpsVersion;
    }

    /**
     * Getter for logDir.
     *
     * @return related instance variable
     */
    final File getLogDir() {
        return logDir;
    }

    /**
     * Getter for infoFile.
     *
     * @return related instance variable
     */
    File getInfoFile() {
        return infoFile;
    }

    /**
     * Getter for logFile.
     *
     * @return related instance variable
     */
    final File getLogFile() {
        return logFile;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        // Context and the File fields are left out, so equals and hashCode ignore them. A null
        // field prints as "null", the same as the text "null".
        stringBuilder.append("TULC: [deploymentKey=").append(deploymentKey).append(", sdkReportingName=")
                .append(sdkReportingName).append(", sdkVer=").append(sdkVersion).append(", dbVer=")
                .append(dbVersion).append(", gps_version=").append(gpsVersion+"]");
        return stringBuilder.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Derived from toString like equals, so equal sessions hash alike.
        return toString().hashCode();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        boolean ret = false;
        // A subclass instance with matching text also counts as equal.
        if (obj != null && obj instanceof LogSessionInfo) {
            LogSessionInfo other = (LogSessionInfo) obj;
            ret = toString().equals(other.toString());
        }
        return ret;
    }
}
