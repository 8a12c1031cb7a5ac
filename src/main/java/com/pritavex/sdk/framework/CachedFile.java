package com.pritavex.sdk.framework;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * This class is a convenience class to create a file and cache
 * the string contents, the size of the content
 * and all required attributes to be parcelable.
 * <p>
 * The file contents must be of UTF-8 format.
 */
class CachedFile extends File implements Parcelable {
    /**
     * Gets the file contents as a string for the given file.
     *
     * @param filePathName the file path to be read
     * @return The file contents as a string.
     */
    static String readFileText(String filePathName) throws IOException {
        // Lines are joined with "\n" and the final line ending is dropped, so "\r\n" files come
        // back with "\n". An empty file gives "". A missing file throws from FileInputStream.
        BufferedReader file = null;
        try {
            final StringBuilder contents = new StringBuilder();
            file = new BufferedReader(new InputStreamReader(
                    new FileInputStream(filePathName), "UTF-8"));
            String line = file.readLine();
            String delim = "";

            while (line != null) {
                contents.append(delim).append(line);
                line = file.readLine();
                delim = "\n";
            }
            return contents.toString();
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Cached File contents
     */
    protected final String contents;

    /**
     * Constructs a file and reads its contents into a cached String.
     *
     * @param filePathName File path name input
     */
    CachedFile(String filePathName) throws IOException {
        super(filePathName);
        // The whole file is read once here, and later changes on disk are not seen.
        contents = readFileText(filePathName);
    }

    /**
     * Constructor for PARCELABLE interface.
     *
     * @param source Delivered parcel.
     */
    CachedFile(Parcel source) {
        // Same order as written. This is a contract.
        super(source.readString());
        contents = source.readString();
    }

    @Override
    public long length() {
        // This is the character count of the cached text, not bytes on disk. The two differ for
        // multi-byte UTF-8 and for dropped line endings.
        return contents.length();
    }

    @Override
    public int describeContents() {
        // 0 because the parcel holds only strings and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getAbsolutePath());
        // Order written matters.
        dest.writeString(contents);
    }

    /**
     * Parcelable Creator
     */
    public static final Creator<CachedFile> CREATOR =
            new Creator<CachedFile>() {
                public CachedFile createFromParcel(Parcel in) {
                    return new CachedFile(in);
                }

                public CachedFile[] newArray(int size) {
                    return new CachedFile[size];
                }
            };

    @Override
    public boolean equals(Object o) {
        // Equality and hash come from File, so two instances with the same path are equal even
        // when their cached contents differ.
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
