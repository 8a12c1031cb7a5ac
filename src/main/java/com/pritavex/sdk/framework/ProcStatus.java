/*
 * Reads /proc/<pid>/status through the CachedFile base and looks up named "Key: value" lines in
 * its text, with getUid parsing the first number of the Uid line. Parcel round trips carry only
 * the base data.
 */
package com.pritavex.sdk.framework;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.util.Locale;

/**
 * See the man 5 proc
 */
final class ProcStatus extends CachedFile {

    protected static ProcStatus readStatus(final int pid) throws IOException {
        final String data = String.format(Locale.getDefault(), "/proc/%d/status", pid); //$NON-NLS-1$
        return new ProcStatus(data);
    }

    private ProcStatus(final String path) throws IOException {
        super(path);

    }

    private ProcStatus(final Parcel in) {
        super(in);
    }

    /**
     * Takes the first line starting with the field name plus a colon and returns the trimmed rest;
     * returns null when no line matches.
     */
    protected final String getStatusField(String field) {
        String[] lines;
        String token = field + ":"; //$NON-NLS-1$
        lines = this.contents.split("\n"); //$NON-NLS-1$
        String value = null;
        for (String line : lines) {
            if (line.startsWith(token)) {
                value = line.split(token)[1].trim();
                break;
            }
        }

        return value;
    }

    protected final int getUid() {
        int uid = -1;
        try {
            String val = getStatusField("Uid");
            if (val != null) {
                // For a line "Uid: 10123 10123 10123 10123" the field value begins with 10123,
                // which is parsed; a missing line or any parse failure leaves -1.
                uid = Integer.parseInt(val.split("\\s+")[0]);
            }
        } catch (Exception e) {
            uid = -1;
        }

        return uid;
    }

    public static final Parcelable.Creator<ProcStatus> CREATOR = new Parcelable.Creator<ProcStatus>() {
        @Override
        public final ProcStatus createFromParcel(final Parcel in) {
            return new ProcStatus(in);
        }

        @Override
        public final ProcStatus[] newArray(final int size) {
            return new ProcStatus[size];
        }
    };

}
