package com.quaneto.callrecorder.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Shared state and file helpers for the recordings folder. Recordings sit in one folder per day,
 * <storage root>/<recording folder>/<yyyy-MM-dd>/d<yyyyMMddHHmmss>p<number>.<extension>, as
 * FileHelper.buildRecordingPath names them.
 */
public class RecordingStorage {
    /** Folder name under the storage root, as the lists last read it from the settings. */
    public static String recordingDirectory;
    /** Answer of the "always ask" dialog for the call being started. */
    public static boolean userConfirmedRecording = false;
    /** File extensions, indexed by the file-format setting. */
    public static String[] fileExtensions = {"3gp", "mp4", "amr"};

    /**
     * Every file in the day folders of dir. An empty list when dir does not exist.
     */
    public static List<File> listRecordings(File dir) {
        List<File> recordings = new ArrayList<>();
        File[] days = dir.listFiles();
        if (days == null) {
            return recordings;
        }
        for (File day : days) {
            File[] files = day.listFiles();
            if (files == null) {
                continue;
            }
            for (File file : files) {
                if (file.isFile()) {
                    recordings.add(file);
                }
            }
        }
        return recordings;
    }

    /**
     * The day folder of a recording: "d20240131120000p123.3gp" gives "2024-01-31".
     */
    public static String getSubfolder(String fileName) {
        return fileName.substring(1, 5) + "-" + fileName.substring(5, 7) + "-" + fileName.substring(7, 9);
    }
}
