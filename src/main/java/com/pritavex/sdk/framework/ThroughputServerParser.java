/*
 * Turns a JSON array of server entries into ThroughputServer objects, each holding a server name,
 * download and upload throughput strings, and coordinates. Missing string keys become null and
 * missing coordinates become the default error code. Any parse error ends the loop, and the list
 * returned keeps only the entries completed before it.
 */
package com.pritavex.sdk.framework;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

class ThroughputServerParser {

    private static String TAG = "TTQoSQT";

    /**
     * Its setters are private, so only parseServers fills instances.
     */
    protected static class ThroughputServer{

        private String server;

        private String downloadThroughput;

        private String uploadThroughput;

        /**
         * Stays at the default error code when the entry has no latitude.
         */
        private double latitude = TUException.getDefaultErrorCode();

        private double longitude = TUException.getDefaultErrorCode();

        protected String getServer() {
            return server;
        }

        private void setServer(String server) {
            this.server = server;
        }

        protected String getDownloadThroughput() {
            return downloadThroughput;
        }

        private void setDownloadThroughput(String downloadThroughput) {
            this.downloadThroughput = downloadThroughput;
        }

        protected String getUploadThroughput() {
            return uploadThroughput;
        }

        private void setUploadThroughput(String uploadThroughput) {
            this.uploadThroughput = uploadThroughput;
        }

        protected double getLatitude() {
            return latitude;
        }

        private void setLatitude(final double latitude) {
            this.latitude = latitude;
        }

        protected double getLongitude() {
            return longitude;
        }

        private void setLongitude(final double longitude) {
            this.longitude = longitude;
        }

        /**
         * Builds JSON-like text with string fields in quotes, so a null field appears as "null"
         * inside quotes and coordinates appear as bare numbers.
         */
        @Override
        public String toString() {
            return "{" +
            "\"server\": " + "\"" + getServer() + "\"," +
            "\"downloadThroughput\": " + "\"" + getDownloadThroughput() + "\"," +
            "\"uploadThroughput\": " + "\"" + getUploadThroughput() + "\"," +
            "\"longitude\": " + getLongitude() +
            "," + "\"latitude\": " + getLatitude() + "}";
        }
    }

    /**
     * A null array throws inside the try block, so the call logs and returns an empty list.
     */
    protected static ArrayList<ThroughputServer> parseServers(final JSONArray ja) {
        final ArrayList<ThroughputServer> list = new ArrayList<>();
        JSONObject object = null;
        ThroughputServer ts = null;
        try {
            for (int i = 0; i < ja.length(); i++) {
                // A non-object element throws here and ends the loop.
                object = ja.getJSONObject(i);
                if (object != null) {
                    ts = new ThroughputServer();
                    if (object.has("server")) {
                        ts.setServer(object.getString("server"));
                    } else {
                        ts.setServer(null);
                    }
                    if (object.has("downloadThroughput")) {
                        ts.setDownloadThroughput(object.getString("downloadThroughput"));
                    } else {
                        ts.setDownloadThroughput(null);
                    }
                    if (object.has("uploadThroughput")) {
                        ts.setUploadThroughput(object.getString("uploadThroughput"));
                    } else {
                        ts.setUploadThroughput(null);
                    }
                    if (object.has("latitude")) {
                        ts.setLatitude(object.getDouble("latitude"));
                    } else {
                        ts.setLatitude(TUException.getDefaultErrorCode());
                    }
                    if (object.has("longitude")) {
                        ts.setLongitude(object.getDouble("longitude"));
                    } else {
                        ts.setLongitude(TUException.getDefaultErrorCode());
                    }
                    // An entry is added only after all five fields parse, so a failing entry is
                    // never half-filled in the list.
                    list.add(ts);
                }
            }
        } catch (Exception ex) {
            LoggerRegistry.logToSink(LogLevel.WARNING.minCode, TAG, " JSONException getting QT server array: " +
                    ex.getLocalizedMessage(), ex);
        }
        return list;
    }
}
