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
    private static final int SERVER_LIMIT = 10;
    private static final int SAMPLE_LIMIT = 1000;
    private static final double DISTANCE_LIMIT_KM = 500;
    private static final int RETRY_LIMIT = 10;
    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int READ_TIMEOUT_MS = 10000;
    private static final int UPLOAD_TIMEOUT_MS = 10000;
    private static final int DOWNLOAD_TIMEOUT_MS = 10000;
    /**
     * These are process-wide flags, false until set, and every caller shares them.
     */
    private static boolean mUseLoc = false;
    private static boolean mFlagB = false;


    /**
     * Default constructor.
     */
    TestConfiguration() {

    }

    /**
     * Gets whether location should be used.
     *
     * @return the loc use
     */
    static boolean isUseLocation() {
        return mUseLoc;
    }

    /**
     * Sets location use.
     *
     * @param mUseLoc the new loc use
     */
    static void setUseLocation(boolean mUseLoc) {
        TestConfiguration.mUseLoc = mUseLoc;
    }

    /**
     * Sets flag b.
     *
     * @param mFlagB the new flag b
     */
    static void setFlagB(boolean mFlagB) {
        TestConfiguration.mFlagB = mFlagB;
    }

    /**
     * Gets flag b.
     *
     * @return the flag b
     */
    protected static boolean isFlagB() {
        return mFlagB;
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
     * Gets max retries.
     *
     * @return the max retries
     */
    static int getMaxRetries() {
        return RETRY_LIMIT;
    }

    /**
     * Gets distance limit.
     *
     * @return the distance limit
     */
    static double getDistanceLimitKm() {
        return DISTANCE_LIMIT_KM;
    }

    /**
     * Gets max servers.
     *
     * @return the max servers
     */
    static int getMaxServers() {
        return SERVER_LIMIT;
    }

    /**
     * Gets max samples.
     *
     * @return the max samples
     */
    static int getMaxSamples() {
        return SAMPLE_LIMIT;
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
                                // DISTANCE_LIMIT_KM is not applied, so the nearest server wins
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
