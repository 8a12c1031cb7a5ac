package com.pritavex.sdk.framework;

import android.location.Location;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Container for a current or snapshot configuration for a qos test.
 */
class TestConfiguration {
    private static final String LOG_TAG = "TTQoSTestConfiguration";
    /**
     * These limits and timeouts are fixed; no setter exists, and the getters below always return
     * them.
     */
    private static final int REQUIRED_STABLE_SAMPLES = 10;
    private static final int MIN_EARLY_RESULT_MS = 1000;
    private static final double SAMPLE_INTERVAL_MS = 500;
    private static final int STABLE_CHANGE_PERCENT = 10;
    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int READ_TIMEOUT_MS = 10000;
    private static final int UPLOAD_TIMEOUT_MS = 10000;
    private static final int DOWNLOAD_TIMEOUT_MS = 10000;
    /**
     * These are process-wide flags, false until set, and every caller shares them.
     */
    private static boolean collectionPaused = false;
    private static boolean testRunning = false;


    /**
     * Default constructor.
     */
    TestConfiguration() {

    }

    /**
     * Gets whether collection is paused; running tests stop when it is.
     *
     * @return true while collection is paused
     */
    static boolean isCollectionPaused() {
        return collectionPaused;
    }

    /**
     * Sets whether collection is paused.
     *
     * @param collectionPaused true to pause collection
     */
    static void setCollectionPaused(boolean collectionPaused) {
        TestConfiguration.collectionPaused = collectionPaused;
    }

    /**
     * Sets whether a test is running.
     *
     * @param testRunning true while a test runs
     */
    static void setTestRunning(boolean testRunning) {
        TestConfiguration.testRunning = testRunning;
    }

    /**
     * Gets whether a test is running.
     *
     * @return true while a test runs
     */
    protected static boolean isTestRunning() {
        return testRunning;
    }

    /**
     * Gets connect timeout.
     *
     * @return the connect timeout
     */
    static int getConnectTimeout() {
        return CONNECT_TIMEOUT_MS;
    }

    /**
     * Gets read timeout.
     *
     * @return the read timeout
     */
    static int getReadTimeout() {
        return READ_TIMEOUT_MS;
    }

    /**
     * Gets upload timeout.
     *
     * @return the upload timeout
     */
    static int getUploadTimeout() {
        return UPLOAD_TIMEOUT_MS;
    }

    /**
     * Gets download timeout.
     *
     * @return the download timeout
     */
    static int getDownloadTimeout() {
        return DOWNLOAD_TIMEOUT_MS;
    }

    /**
     * Gets the largest percent change between samples that still counts as stable.
     *
     * @return the stable change percent
     */
    static int getStableChangePercent() {
        return STABLE_CHANGE_PERCENT;
    }

    /**
     * Gets the gap in milliseconds between samples.
     *
     * @return the sample interval in milliseconds
     */
    static double getSampleIntervalMs() {
        return SAMPLE_INTERVAL_MS;
    }

    /**
     * Gets the number of stable samples in a row needed for a result.
     *
     * @return the required stable samples
     */
    static int getRequiredStableSamples() {
        return REQUIRED_STABLE_SAMPLES;
    }

    /**
     * Gets the milliseconds a test must run before an early result is accepted.
     *
     * @return the minimum early result time in milliseconds
     */
    static int getMinEarlyResultMs() {
        return MIN_EARLY_RESULT_MS;
    }

    /**
     * This method parses the QTServers list from the test parameters and picks the server closest
     * to the device's last location. It returns an array of endpoints taken from that server, each
     * falling back to the test parameters where the server has none.
     *
     * @param params The current test parameters for the SDK.
     * @return An array of resolved server endpoints.
     */
    protected static String[] resolveEndpoints(TestParams params) {
        // Slot 0 is the download endpoint, slot 1 upload and slot 2 server; each falls back to
        // params on its own when the chosen server has none.
        String[] result = new String[3];
        ThroughputServerParser.ThroughputServer server = findClosestServer(params.getExtras());
        // With no server chosen, the slots take the server address, test id and session id from
        // params.
        if (server == null) {
            result[0] = params.getServerAddress();
            result[1] = params.getTestId();
        } else {
            if (server.getDownloadThroughput() != null) {
                result[0] = server.getDownloadThroughput();
            } else {
                result[0] = params.getServerAddress();
            }
            if (server.getUploadThroughput() != null) {
                result[1] = server.getUploadThroughput();
            } else {
                result[1] = params.getTestId();
            }
            // Returns early only when the server address is present; otherwise slot 2 falls
            // through to the session id.
            if (server.getServer() != null) {
                result[2] = server.getServer();
                return result;
            }
        }
        result[2] = params.getSessionId();
        return result;
    }

    /**
     * Takes the array of throughput servers, and selects the closest one for upload.
     *
     * @param params All the test parameters.
     * @return The resolved upload URL.
     */
    protected static String resolveUploadUrl(TestParams params) {
        String result = null;

        // A chosen server's getServer() is returned even when null; the session id is used only
        // when no server is chosen.
        ThroughputServerParser.ThroughputServer server = findClosestServer(params.getExtras());
        if (server == null) {
            result = params.getSessionId();
        } else {
            result = server.getServer();
        }

        return result;
    }

    /**
     * This method loops through the QTServers list and returns the server with the smallest distance
     * to the current last location of the device as reported by the GoogleLocationService.
     *
     * @param extras Additional test parameters.
     * @return The closest server to the devices lastLocation.
     */
    private static ThroughputServerParser.ThroughputServer findClosestServer(JSONObject extras) {
        // Null when the list is missing or empty, location is disconnected, the device coordinates
        // equal the error code, or no server has usable coordinates.
        ThroughputServerParser.ThroughputServer result = null;
        try {
            ArrayList<ThroughputServerParser.ThroughputServer> servers = parseServers(extras);

            // parseServers returns null on a missing key or a parse failure, so that is checked
            // before the location.
            if (servers != null && GoogleLocationService.isConnected()) {
                Location lastLoc = new Location("LastDevLoc");
                lastLoc.setLatitude(GoogleLocationService.getLatitude());
                lastLoc.setLongitude(GoogleLocationService.getLongitude());

                // TUException.getDefaultErrorCode() marks an unknown coordinate, both for the
                // device and for each server.
                if (lastLoc.getLatitude() != TUException.getDefaultErrorCode() && lastLoc.getLongitude() != TUException.getDefaultErrorCode()) {
                    // Starting at Double.MAX_VALUE lets the first usable server win; the strict
                    // comparison keeps the earlier of two equally close servers.
                    double minDist = Double.MAX_VALUE;

                    double dist = 0.0;
                    for (ThroughputServerParser.ThroughputServer s : servers) {
                        if (s.getLatitude() != TUException.getDefaultErrorCode() && s.getLongitude() != TUException.getDefaultErrorCode()) {
                            Location serverLoc = new Location("Server Loc");
                            serverLoc.setLatitude(s.getLatitude());
                            serverLoc.setLongitude(s.getLongitude());

                            // Device validity is rechecked for each server; if it fails, no server
                            // is chosen.
                            if (GoogleLocationService.isValidLocation(serverLoc) && GoogleLocationService.isValidLocation(lastLoc)) {
                                // distanceTo gives metres and only the ordering matters;
                                // no distance limit is applied, so the nearest server wins
                                // however far away it is.
                                dist = serverLoc.distanceTo(lastLoc);
                                if (dist < minDist) {
                                    minDist = dist;
                                    result = s;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // An exception mid-loop keeps the best server found so far, since result is returned
            // after the catch.
            LoggerRegistry.logToSink(LogLevel.ERROR.minCode, LOG_TAG, "Failure to obtain QTServers for location",
                    e);
        }

        return result;
    }

    /**
     * Parses servers from test parameters.
     *
     * @param extras Extra JSON data.
     * @return Extracted server settings.
     */
    private static ArrayList<ThroughputServerParser.ThroughputServer> parseServers(JSONObject extras) {
        try {
            // A null extras throws inside the try and yields null, as does a missing "qtServers"
            // key.
            if (extras.has("qtServers")) {
                JSONArray jArray = extras.getJSONArray("qtServers");
                if (jArray != null) {
                    return ThroughputServerParser.parseServers(jArray);
                }
            }
        } catch (Exception e) {
            // Parse failures go to standard error, not to the log sink.
            e.printStackTrace();
        }

        return null;
    }

}
