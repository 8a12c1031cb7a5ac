package com.pritavex.sdk.framework;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.system.Os;
import android.system.OsConstants;

import java.io.IOException;
import java.util.Locale;

/**
 * from man 5 proc
 * <p>
 * Provides information about memory usage, measured in pages.
 * The columns are:
 * <p>
 * size       total program size
 * (same as VmSize in /proc/[pid]/status)
 * resident   resident set size
 * (same as VmRSS in /proc/[pid]/status)
 * shared     number of resident shared pages (i.e., backed by a file)
 * (same as RssFile+RssShmem in /proc/[pid]/status)
 * text       text (code)
 * lib        library (unused in Linux 2.6)
 * data       data + stack
 * dt         dirty pages (unused in Linux 2.6)
 */
final class ProcStatm extends CachedFile {

    /**
     * Whitespace-separated columns of /proc/<pid>/statm: column 0 is total size, column 1 is
     * resident.
     */
    protected final String[] tokens;

    protected static ProcStatm readStatm(final int pid) throws IOException {
        final String data = String.format(Locale.getDefault(), "/proc/%d/statm", pid);
        // Unlike readStat, there is no existence or readability check before reading.
        return new ProcStatm(data);
    }

    private ProcStatm(final String path) throws IOException {
        super(path);

        this.tokens = this.contents.split("\\s+"); //$NON-NLS-1$
    }

    private ProcStatm(final Parcel in) {
        super(in);

        // Must be read in the same order writeToParcel writes.
        this.tokens = in.createStringArray();
    }

    /** The system page size; below API 21, which lacks Os, the usual 4 KiB. */
    private static long pageSize() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? Os.sysconf(OsConstants._SC_PAGESIZE) : 4096L;
    }

    protected final long getVirtualMemoryBytes() {
        // Scales the page count by the system page size.
        return Long.parseLong(this.tokens[0]) * pageSize();
    }

    protected final long getResidentMemoryBytes() {
        // Resident column, scaled the same way as the virtual size.
        return Long.parseLong(this.tokens[1]) * pageSize();
    }

    @Override
    public final void writeToParcel(final Parcel dest, final int flags) {
        super.writeToParcel(dest, flags);
        dest.writeStringArray(this.tokens);
    }

    public static final Parcelable.Creator<ProcStatm> CREATOR = new Parcelable.Creator<ProcStatm>() {
        @Override
        public final ProcStatm createFromParcel(final Parcel in) {
            return new ProcStatm(in);
        }

        @Override
        public final ProcStatm[] newArray(final int size) {
            return new ProcStatm[size];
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
