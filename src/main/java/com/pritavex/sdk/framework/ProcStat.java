/*
 * Reads a process's /proc/<pid>/stat line through the CachedFile base, splits it on whitespace and
 * exposes selected fields by position. readStat returns null when the file is missing or
 * unreadable, or when checking it throws, so callers must handle null. Instances travel as
 * Parcelables, carrying the token array after the base data.
 */
package com.pritavex.sdk.framework;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * See the man 5 proc
 */
final class ProcStat extends CachedFile {

    private final String[] tokens;

    protected static ProcStat readStat(final int pid) throws IOException {
        final String data = String.format(Locale.getDefault(), "/proc/%d/stat", pid);
        try {
            final File file = new File(String.format(Locale.getDefault(), "/proc/%d/stat", pid));
            if (file.exists() && file.isFile()) {
                if (!file.canRead()) {
                    return null;
                }
            } else { // not a file
                return null;
            }
        } catch (final Exception e) { // insufficient permissions
            // A SecurityException or other failure while checking the file is logged at debug
            // level and yields null.
            LoggerRegistry.logToSink(LogLevel.DEBUG.minCode, ProcStat.class.getSimpleName(), //$NON-NLS-1$
                    "Can't access: " + data, null); //$NON-NLS-1$
            return null;
        }

        return new ProcStat(data);
    }

    private ProcStat(final String path) throws IOException {
        super(path);

        // Tokens are zero-based, so proc(5) field n sits at index n-1: state (field 3) at 2,
        // session at 5, flags at 8, starttime at 21 and rt_priority at 39.
        tokens = this.contents.split("\\s+"); //$NON-NLS-1$

    }

    /**
     * Restores the object from a parcel
     *
     * @param in used to instantiate new object
     */
    private ProcStat(final Parcel in) {
        super(in);

        // Must read in the same order writeToParcel writes: base data first, then the token array.
        this.tokens = in.createStringArray();
    }

    /**
     * Drops the parentheses around the command name, so "(app)" becomes "app".
     */
    final String getProcessName() {
        return this.tokens[1].replace("(", "").replace(")", ""); //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
    }

    protected final char getState() {
        return this.tokens[2].charAt(0);
    }

    protected final int getSession() {
        return Integer.parseInt(this.tokens[5]);
    }

    protected final int getFlags() {
        return Integer.parseInt(this.tokens[8]);
    }

    protected final long getStartTime() {
        return Long.parseLong(this.tokens[21]);
    }

    /**
     * Needs at least 40 tokens. Shorter contents throw ArrayIndexOutOfBoundsException.
     */
    final int getRealtimePriority() {
        return Integer.parseInt(this.tokens[39]);
    }

    @Override
    public final void writeToParcel(final Parcel dest, final int flags) {
        super.writeToParcel(dest, flags);
        dest.writeStringArray(this.tokens);
    }

    public static final Parcelable.Creator<ProcStat> CREATOR = new Parcelable.Creator<ProcStat>() {
        @Override
        public final ProcStat createFromParcel(final Parcel in) {
            return new ProcStat(in);
        }

        @Override
        public final ProcStat[] newArray(final int size) {
            return new ProcStat[size];
        }
    };

    @Override
    public final boolean equals(final Object o) {
        return super.equals(o);
    }

    @Override
    public final int hashCode() {
        return super.hashCode();
    }
}
