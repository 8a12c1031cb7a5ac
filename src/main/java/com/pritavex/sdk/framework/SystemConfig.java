package com.pritavex.sdk.framework;

class SystemConfig {

    /**
     * Sets the number of packets to send from the device to the server.
     *
     * @param numberOfServerResponseTestPackets number of packets
     */
    static void setServerResponseTestPacketCount(int numberOfServerResponseTestPackets) {
        // The key must match the getter's key exactly, or stored values are no longer found.
        PreferenceStore.setIntPref(FrameworkState.getContext(),
                "TTQoSSDK.getNumberOfServerResponseTestPackets()",
                numberOfServerResponseTestPackets);
    }

    /**
     * Gets the number of packets send from the device to server
     *
     * @return number of packets
     */
    static int getServerResponseTestPacketCount() {
        int defaultCount = QosKeys.defaultServerResponseTestPackets.intValue();
        // The QosKeys default is used only when nothing has been stored under the key.
        return PreferenceStore.getIntPrefOrDefault(FrameworkState.getContext(),
                "TTQoSSDK.getNumberOfServerResponseTestPackets()", defaultCount);
    }

    /**
     * Sets the size of the packet from a device to a server
     *
     * @param packetSize the size in bytes
     */
    static void setServerResponseTestPacketSize(int packetSize) {
        PreferenceStore.setIntPref(FrameworkState.getContext(),
                "TTQoSSDK.getServerResponseTestPacketSize()", packetSize);
    }

    /**
     * Gets the size of the packet from a device to a server
     *
     * @return the size in bytes
     */
    static int getServerResponseTestPacketSize() {
        int defaultPacketSize = QosKeys.defaultServerResponseTestPacketSize.intValue();
        return PreferenceStore.getIntPrefOrDefault(FrameworkState.getContext(),
                "TTQoSSDK.getServerResponseTestPacketSize()", defaultPacketSize);
    }

    /**
     * Sets how long the test waits before giving up and considering the result a failure.
     *
     * @param timeOut the number of milli-seconds
     */
    static void setServerResponseTestTimeOut(int timeOut) {
        // Timeouts and delays are stored as int milliseconds, which caps them at Integer.MAX_VALUE
        // ms.
        PreferenceStore.setIntPref(FrameworkState.getContext(),
                "TTQoSSDK.getServerResponseTestTimeOut()", timeOut);
    }

    /**
     * Gets how long the test waits before giving up and considering the result a failure.
     *
     * @return timeout in milli-seconds
     */
    static int getServerResponseTestTimeOut() {
        int defaultTimeout = QosKeys.defaultServerResponseTestTimeOut.intValue();
        return PreferenceStore.getIntPrefOrDefault(FrameworkState.getContext(),
                "TTQoSSDK.getServerResponseTestTimeOut()", defaultTimeout);
    }

    /**
     * Sets the time to wait between sending each packet.
     *
     * @param milliSeconds the number of milli-seconds
     */
    static void setServerResponseTestDelayBetweenPackets(int milliSeconds) {
        PreferenceStore.setIntPref(FrameworkState.getContext(),
                "TTQoSSDK.getServerResponseTestDelayBetweenPackets()",
                milliSeconds);
    }

    /**
     * Gets the time to wait between sending each packet.
     *
     * @return time in milli-seconds
     */
    static int getServerResponseTestDelayBetweenPackets() {
        int defaultTime = QosKeys.defaultServerResponseTestDelayBetweenPackets.intValue();
        return PreferenceStore.getIntPrefOrDefault(FrameworkState.getContext(),
                "TTQoSSDK.getServerResponseTestDelayBetweenPackets()", defaultTime);
    }

    /**
     * Sets the download test time out value
     *
     * @param downloadTimeOut value in milliseconds
     */
    static void setThroughputTestDownloadTimeOut(int downloadTimeOut) {
        PreferenceStore.setIntPref(FrameworkState.getContext(),
                "TTQoSSDK.getThroughputTestDownloadTimeOut()", downloadTimeOut);
    }

    /**
     * Gets the download test time out value in milliseconds
     *
     * @return time out in milliseconds
     */
    static int getThroughputTestDownloadTimeOut() {
        int defaultTimeout = QosKeys.defaultThroughputTestDownloadTimeOut.intValue();
        return PreferenceStore.getIntPrefOrDefault(FrameworkState.getContext(),
                "TTQoSSDK.getThroughputTestDownloadTimeOut()", defaultTimeout);
    }

    /**
     * Sets the upload test time out value
     *
     * @param uploadTimeOut value in milliseconds
     */
    static void setThroughputTestUploadTimeOut(int uploadTimeOut) {
        PreferenceStore.setIntPref(FrameworkState.getContext(),
                "TTQoSSDK.getThroughputTestUploadTimeOut()", uploadTimeOut);
    }

    /**
     * Gets the upload test time out value in milliseconds
     *
     * @return time out in milliseconds
     */
    static int getThroughputTestUploadTimeOut() {
        int defaultTimeout = QosKeys.defaultThroughputTestUploadTimeOut.intValue();
        return PreferenceStore.getIntPrefOrDefault(FrameworkState.getContext(),
                "TTQoSSDK.getThroughputTestUploadTimeOut()", defaultTimeout);
    }

    /**
     * Sets the throughput test size
     *
     * @param testSize the ConnectionTypes enum
     */
    static void setThroughputTestSize(ConnectionTypes testSize) {
        // Stored as the enum code and mapped back with fromCode, so codes must stay stable for
        // saved values to keep their meaning.
        int val = testSize.getCode();
        PreferenceStore.setIntPref(FrameworkState.getContext(),
                "TTQoSSDK.getThroughputTestSize()", val);
    }

    /**
     * Gets the throughput test size
     *
     * @return ConnectionTypes enum
     */
    static ConnectionTypes getThroughputTestSize() {
        int defaultType = QosKeys.defaultThroughputTestSize.getCode();
        return ConnectionTypes.fromCode(PreferenceStore.getIntPrefOrDefault(FrameworkState.getContext(), "TTQoSSDK.getThroughputTestSize()",
                defaultType));
    }

    /**
     * Saves the dynamic test string
     *
     * @param testUrl the test string
     */
    static void setDynamicTestString(String testUrl) {
        PreferenceStore.setStringPref(FrameworkState.getContext(),
                "TNAT_SDK_SystemConfiguration.getDynamicTestString", testUrl);

    }

    /**
     * Gets the saved dynamic test string
     *
     * @return the test string
     */
    static String getDynamicTestString() {
        // Returns null until a string has been saved.
        return PreferenceStore.getStringPref(FrameworkState.getContext(), "TNAT_SDK_SystemConfiguration.getDynamicTestString", (String) null);
    }
}
