package com.pritavex.sdk.framework;

/**
 * This is a base level exception class.
 */
public class TUException extends Exception {
    /**
     * EXCEPTION messages for SDK initialization exceptions
     */
    protected static final String INITIALIZATION_ERROR =
            "Initialization Exception. Please initialize the SDK.";

    /**
     * MISSING_API_KEY missing API key message
     */
    protected static final String MISSING_API_KEY =
            "Missing API key. Please initialize with a valid API key.";

    /**
     * INVALID_API_KEY invalid api key message
     */
    protected static final String INVALID_API_KEY =
            "Your Example API Key is an invalid API key. Please initialize with a valid API key.";

    /**
     * MISSING_APPLICATION_REFERENCE missing application reference message
     */
    protected static final String MISSING_APPLICATION_REFERENCE =
            "Missing application reference. Please initialize with application reference.";

    /**
     * MISSING_SERVICE_DECLARATION missing SDK Service message
     */
    protected static final String MISSING_SERVICE_DECLARATION =
            "Missing TutelaSDKService declaration. " +
                    "Please add the 'com.pritavex.c1o.sdk.framework.TutelaSDKService' " +
                    "to your app manifest";

    /**
     * NULL_CONFIG NULL SDK Configuration message
     */
    protected static final String NULL_CONFIG =
            "TutelaSDKConfig is null. " +
                    "Please add valid TutelaSDKConfig";

    /**
     * ALREADY_INITIALIZED - SDK already initialized message
     */
    protected static final String ALREADY_INITIALIZED =
            "SDK has already been initialized. " +
                    "Please set the configuration before calling initialize methods";

    /**
     * INVALID_CONTEXT - Context not supplied or not an application context
     */
    protected static final String INVALID_CONTEXT =
            "Context passed into SDK is missing or not an application context";

    /**
     * Value is not in range message.
     */
    protected static final String VALUE_OUT_OF_RANGE =
            "Specified value is below minimum or above maximum threshold. See the Documentation for help.";

    /**
     * DEVICE_NOT_REGISTERED message
     */
    protected static final String DEVICE_NOT_REGISTERED =
            "This device is currently not registered. " +
                    "Please register the SDK using the API call provided to continue.";

    /**
     * DEVICE_NOT_SUPPORTED
     */
    protected static final String DEVICE_NOT_SUPPORTED =
            "This device is currently not supported.";

    /**
     * SECURITY_CHECK_FAILED
     */
    protected static final String SECURITY_CHECK_FAILED =
            "Device has failed security check";

    /**
     * CERTIFICATE FAILED BASE64 DECODE MESSAGE
     */
    protected static final String CERTIFICATE_DECODE_FAILED =
            "The Certificate provided failed during Base64 decode.";

    /**
     * CERTIFICATE EXPIRED
     */
    protected static final String CERTIFICATE_EXPIRED =
            "The Certificate provided has already expired. " +
                    "Please check the validity of the provided certificate";

    /**
     * CERTIFICATE NOT VALID YET
     */
    protected static final String CERTIFICATE_NOT_YET_VALID =
            "The Certificate provided is not valid yet.";

    /**
     * CERTIFICATE NOT VALID BASE64
     */
    protected static final String CERTIFICATE_NOT_BASE64 =
            "The Certificate provided is not a valid Base64 encoded certificate.";

    /* Default error code */
    private static int DEFAULT_ERROR_CODE = -32768;
    /* Exception message */
    String exception = "Exception";

    /**
     * Default Error Code
     *
     * @return error code
     */
    protected static int getDefaultErrorCode() {
        // Callers compare readings against this value, in int, long and double form, to detect a
        // failed reading. A real reading equal to -32768 would be taken as a failure.
        return DEFAULT_ERROR_CODE;
    }

    /**
     * Get Alternative Error Code
     *
     * @return error code
     */
    protected static int getAltErrorCode() {
        // -32768 / 2 = -16384.
        return (DEFAULT_ERROR_CODE / 2);
    }

    /**
     * TUException Constructor.
     */
    public TUException() {
        // No message reaches Exception here, so getMessage() is null while getException() returns
        // "Exception".
        exception = "Exception";
    }

    /**
     * TUException Constructor with input exception type as string.
     *
     * @param exception Exception message.
     */
    public TUException(String exception) {
        super(exception);
        // Holds the same string that super keeps as the message.
        this.exception = exception;
    }

    /**
     * Get Exception
     *
     * @return exception string
     */
    public String getException() {
        return exception;
    }
}
