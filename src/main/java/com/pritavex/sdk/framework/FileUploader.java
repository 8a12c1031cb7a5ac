/*
 * Sends one archive file as the raw body of a POST to the upload URL. The query string carries the
 * deployment key, the given name, the file name, the log-or-data type, and a salt built from the
 * file, the SIM operator name and the app package. The body is streamed from disk in fixed-length
 * mode, and the call returns true only for a 200 reply. Every exception, whether from encoding,
 * building the salt, connecting or copying, is logged as a warning and becomes false, and an
 * opened connection is disconnected on every path.
 */
package com.pritavex.sdk.framework;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Uploads an archive (the zipped database, or zipped error logs) to the SDK's upload endpoint as
 * the body of an HTTP POST, with the upload salt of the archive, the SIM carrier and the app.
 */
final class FileUploader {

    private static final String TAG = "TUFileUploader";

    private static final int TIMEOUT_MS = 30000;

    private FileUploader() {
    }

    /**
     * @return true when the server answers 200.
     */
    static boolean upload(Context context, String deploymentKey, String name, File file, boolean isLog) {
        HttpURLConnection connection = null;
        try {
            // String.valueOf turns a null key into the text "null" instead of letting encode
            // throw.
            String url = SettingsProvider.getInstance(context).getUploadUrl()
                    + "?deploymentKey=" + URLEncoder.encode(String.valueOf(deploymentKey), "UTF-8")
                    + "&name=" + URLEncoder.encode(name, "UTF-8")
                    + "&file=" + URLEncoder.encode(file.getName(), "UTF-8")
                    + "&type=" + (isLog ? "log" : "data")
                    + "&salt=" + UploadSaltGenerator.generateSalt(file, ConnectionInformation.getSimOperatorName(
                            (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)), context.getPackageName());
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/zip");
            // Giving the exact length lets the body stream without being buffered in memory; if
            // the file changes size during the copy, the write or close fails and the method
            // returns false.
            connection.setFixedLengthStreamingMode(file.length());
            InputStream in = new FileInputStream(file);
            OutputStream out = connection.getOutputStream();
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                in.close();
                out.close();
            }
            return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            LoggerRegistry.logToSink(LogLevel.WARNING.minCode, TAG, "Upload failed: " + e.getMessage(), e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
