/*
 * Checks SHA256withRSA signatures with public keys taken from Base64 X.509 certificates, and
 * stores or clears two certificates in SDK preferences. verifyCertificateAndPayload first checks a
 * signature over the suffixed algorithm name, the decoded middle bytes and the data, using the
 * built-in primary certificate's key. Only if that passes does it split the data at its last '}'
 * and check the trailing part with the device key. The device key comes from the certificate
 * stored under CERTIFICATE_KEY, or from the built-in secondary certificate when none is stored.
 * The two setters parse each certificate and check its validity before storing it.
 * createSslSocketFactory builds a TLS context whose trust store holds only the stored upload
 * certificate.
 */
package com.pritavex.sdk.framework;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Has only static members and is package-private, so it is used through static calls from this
 * package.
 */
class CertificateValidator {

    /**
     * Base64 DER certificate whose public key verifyConcatenatedData uses. It is parsed again on
     * every call.
     */
    private static final String PRIMARY_CERTIFICATE="MIIGSzCCBTOgAwIBAgIQJlabZnMWT4LDBViSKelwYzANBgkqhkiG9w0BAQsFADCBlzELMAkGA1UEBhMCR0IxGzAZBgNVBAgTEkdyZWF0ZXIgTWFuY2hlc3RlcjEQMA4GA1UEBxMHU2FsZm9yZDEaMBgGA1UEChMRQ09NT0RPIENBIExpbWl0ZWQxPTA7BgNVBAMTNENPTU9ETyBSU0EgQ2xpZW50IEF1dGhlbnRpY2F0aW9uIGFuZCBTZWN1cmUgRW1haWwgQ0EwHhcNMTgwNDE3MDAwMDAwWhcNMjEwNDE2MjM1OTU5WjCCAUAxCzAJBgNVBAYTAkNBMRAwDgYDVQQREwdWOFYgM1cyMRkwFwYDVQQIExBCcml0aXNoIENvbHVtYmlhMREwDwYDVQQHEwhWaWN0b3JpYTEeMBwGA1UECRMVMTEyNCBWYW5jb3V2ZXIgU3RyZWV0MSEwHwYDVQQKExhUdXRlbGEgVGVjaG5vbG9naWVzIEx0ZC4xPjA8BgNVBAsTNUlzc3VlZCB0aHJvdWdoIFR1dGVsYSBUZWNobm9sb2dpZXMgTHRkLiBFLVBLSSBNYW5hZ2VyMR8wHQYDVQQLExZDb3Jwb3JhdGUgU2VjdXJlIEVtYWlsMRcwFQYDVQQDEw5UdXRlbGEgU2lnbmluZzE0MDIGCSqGSIb3DQEJARYldHV0ZWxhK3NpZ25pbmdAdHV0ZWxhdGVjaG5vbG9naWVzLmNvbTCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAKoJKZVDOKxwTm6/6rbohlDcr2t5njWixl6I6TGWYANXZsj5/ymC+13+6lwfWznV8BokRHO4sx7rrfxEGenNJpMkH1J2xbuKqoX3FxSiR4cWHM3/LHTU+JaPxGAE2yeReU6TJZkSkcNDhlzDZWIYYFDou3laIJEvBVJikZop11fCaTeplQ7I1ArYuE97c2iOo14PIkGm22OUO+tHDsz/21Om10xwDf41C/93mWFtkwVI9Dl/AtcRuF76N4zf5t5QTfmkBHB+YFW07LEQqTlRqZPk0MgVRWwNZhesaWuREdvq4ly5O/1bK9cDuaVdgDpMQtESDdEsEYxx7Y4VPj8RrFECAwEAAaOCAeUwggHhMB8GA1UdIwQYMBaAFIKvbIz4xf6WYXzoHz0rcUhexIvAMB0GA1UdDgQWBBT5CDtqhG/3iuHtQm/ZKNBcRaQvxjAOBgNVHQ8BAf8EBAMCBaAwDAYDVR0TAQH/BAIwADAdBgNVHSUEFjAUBggrBgEFBQcDBAYIKwYBBQUHAwIwRgYDVR0gBD8wPTA7BgwrBgEEAbIxAQIBAwUwKzApBggrBgEFBQcCARYdaHR0cHM6Ly9zZWN1cmUuY29tb2RvLm5ldC9DUFMwWgYDVR0fBFMwUTBPoE2gS4ZJaHR0cDovL2NybC5jb21vZG9jYS5jb20vQ09NT0RPUlNBQ2xpZW50QXV0aGVudGljYXRpb25hbmRTZWN1cmVFbWFpbENBLmNybDCBiwYIKwYBBQUHAQEEfzB9MFUGCCsGAQUFBzAChklodHRwOi8vY3J0LmNvbW9kb2NhLmNvbS9DT01PRE9SU0FDbGllbnRBdXRoZW50aWNhdGlvbmFuZFNlY3VyZUVtYWlsQ0EuY3J0MCQGCCsGAQUFBzABhhhodHRwOi8vb2NzcC5jb21vZG9jYS5jb20wMAYDVR0RBCkwJ4EldHV0ZWxhK3NpZ25pbmdAdHV0ZWxhdGVjaG5vbG9naWVzLmNvbTANBgkqhkiG9w0BAQsFAAOCAQEAUh851aD2zhbLCdRpOy8f9xYn8K0fJBOuThjGp5DzucKOnhOxT1Sp05eZiddPRmRfr9jKlkaCWDPUV/bSF47gbwkSzsYzvMuNx6B4L6eWouhEXVW6n/VoeguvnYnc4rJ3UTiGPXiDtFpFKQ5vESFwRpGvOF1tWk/A0sejXx02EZd5EjugTas8hJKVbsFUoeAZgNDG2/GRwAcFYl05uqfrd29KA6+O72ZLWD3cXpcyFdt8f83V2nca8MmCfX3jJHiz5Ip7J0jzmQqx0ZoSriqAGhZbpBUYqCzWKFjvego4ONNwV3LS15zB1R/YoADtSprc1t9Vjjs7VLAs0Hv6TeqQlQ==";
    /**
     * Fallback certificate for loadPublicKey when nothing is stored under CERTIFICATE_KEY.
     */
    private static final String SECONDARY_CERTIFICATE="MIIGVzCCBT+gAwIBAgIRALwxb8E9ar39MR6JCKgML/gwDQYJKoZIhvcNAQELBQAwgZcxCzAJBgNVBAYTAkdCMRswGQYDVQQIExJHcmVhdGVyIE1hbmNoZXN0ZXIxEDAOBgNVBAcTB1NhbGZvcmQxGjAYBgNVBAoTEUNPTU9ETyBDQSBMaW1pdGVkMT0wOwYDVQQDEzRDT01PRE8gUlNBIENsaWVudCBBdXRoZW50aWNhdGlvbiBhbmQgU2VjdXJlIEVtYWlsIENBMB4XDTE4MDQxNzAwMDAwMFoXDTIxMDQxNjIzNTk1OVowggFIMQswCQYDVQQGEwJDQTEQMA4GA1UEERMHVjhWIDNXMjEZMBcGA1UECBMQQnJpdGlzaCBDb2x1bWJpYTERMA8GA1UEBxMIVmljdG9yaWExHjAcBgNVBAkTFTExMjQgVmFuY291dmVyIFN0cmVldDEhMB8GA1UEChMYVHV0ZWxhIFRlY2hub2xvZ2llcyBMdGQuMT4wPAYDVQQLEzVJc3N1ZWQgdGhyb3VnaCBUdXRlbGEgVGVjaG5vbG9naWVzIEx0ZC4gRS1QS0kgTWFuYWdlcjEfMB0GA1UECxMWQ29ycG9yYXRlIFNlY3VyZSBFbWFpbDEcMBoGA1UEAxMTVHV0ZWxhIFRlY2hub2xvZ2llczE3MDUGCSqGSIb3DQEJARYodHV0ZWxhK2NlcnQyMDE4XzFAdHV0ZWxhdGVjaG5vbG9naWVzLmNvbTCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBANvh2MKGv5RYaU5tdkMwPmj5Of0KDFRW8xYgbNhEBeTJAOmm+jpZvdvoq6iUi+lgJIGTFzfQlf443qsXcStW0Oayrn2F9eYdu/jU+c2zO11Rlg8qDmvHPXieHhcggVlQxSIJEZAAFNAFIvov960ygksRTBL5M9uHHQUpTrcaQlqX0JxnWxiexzt0HHaORu4cl//r6v8MzpLzZWOTfEOEKG1BTXDu70uYAm8byvtzuIFbU35sBX4iQKYXdAl0TsjdBQJPHZMoJBmZiekYv+0AoEsTVyPx4XsWwKWlWeMtquKeG36kOLBCLJ9fpTybIkmrNMYCsfuB6D5IapKXYahmKwcCAwEAAaOCAegwggHkMB8GA1UdIwQYMBaAFIKvbIz4xf6WYXzoHz0rcUhexIvAMB0GA1UdDgQWBBRyEYcAh67cu7cIV/mKDdDsi3+ndTAOBgNVHQ8BAf8EBAMCBaAwDAYDVR0TAQH/BAIwADAdBgNVHSUEFjAUBggrBgEFBQcDBAYIKwYBBQUHAwIwRgYDVR0gBD8wPTA7BgwrBgEEAbIxAQIBAwUwKzApBggrBgEFBQcCARYdaHR0cHM6Ly9zZWN1cmUuY29tb2RvLm5ldC9DUFMwWgYDVR0fBFMwUTBPoE2gS4ZJaHR0cDovL2NybC5jb21vZG9jYS5jb20vQ09NT0RPUlNBQ2xpZW50QXV0aGVudGljYXRpb25hbmRTZWN1cmVFbWFpbENBLmNybDCBiwYIKwYBBQUHAQEEfzB9MFUGCCsGAQUFBzAChklodHRwOi8vY3J0LmNvbW9kb2NhLmNvbS9DT01PRE9SU0FDbGllbnRBdXRoZW50aWNhdGlvbmFuZFNlY3VyZUVtYWlsQ0EuY3J0MCQGCCsGAQUFBzABhhhodHRwOi8vb2NzcC5jb21vZG9jYS5jb20wMwYDVR0RBCwwKoEodHV0ZWxhK2NlcnQyMDE4XzFAdHV0ZWxhdGVjaG5vbG9naWVzLmNvbTANBgkqhkiG9w0BAQsFAAOCAQEALrVijCQepUq1vZYjASPJUsmsECq78deA5y16bfTUkipH2ZZ2xaJOV9mRv0J+itGGHf+83/uz/D5Jx61MARz6tT+cc/zzwg2SpnXY5rmNY3x6jdenJEcCES2rM51teq0vUmp7BwuuviMit+9u8C+fZFKJ3dYH65/26mAaYVc0n91f3XCcRGE1faCGMBBcYDgHsJKWkWzSWaPEMtP17TFmDMnyRpAung7uUwshbHMPzo70EB0+luJvb3O+uBzKI5SnMGMvREHfU8759BXzt7nvSQFg5+L8XDrTCUwet5evyjrEprnHHAQceKpGitM1s3pgnTMp8FifBKZgtvPFviup6w==";
    /**
     * Key in the multi-SDK preferences file where setCertificate writes the device certificate and
     * loadPublicKey reads it.
     */
    private static final String CERTIFICATE_KEY = "com.pritavex.c1o.GetCertificate";
    private static final String LOG_TAG = CertificateValidator.class
            .getSimpleName();
    /**
     * Appended to the algorithm name before the concatenation is verified, so an algorithm "A"
     * must have been signed as "A_5".
     */
    static final String SIGNATURE_SUFFIX="_5";
    /**
     * Key of the upload certificate. The getter reads it through getPref, the clearer uses the
     * config preferences file and the setter uses putPref.
     */
    private static String EXTERNAL_UPLOAD_CERTIFICATE_KEY = "GetNonTutelaUploadCertificate";

    /**
     * Loads the device key before the null checks. A null data or signature throws TUException
     * instead of returning false, so callers can tell a missing part apart from a signature that
     * does not match.
     */
    private static boolean verifySignatureWithDeviceKey(Context context, String data, String signature) throws TUException {
        PublicKey key = loadPublicKey(context);
        if(data == null || signature == null){
            throw new TUException("Device has failed security check");
        }
        return verifyString(data, signature, key);
    }

    /**
     * Verifies the signature over UTF-8(algorithm), then the decoded middle bytes, then
     * UTF-8(data). For example, "A_5", a middle that decodes to 3 bytes and data "{}" give 3 + 3 +
     * 2 = 8 signed bytes. A null argument or an unparsable primary certificate throws, and an
     * exception while building or verifying is logged and returns false.
     */
    static boolean verifyConcatenatedData(String data, String algorithm, String middle, String signature) throws TUException {
        PublicKey key = publicKeyFromCertificate(PRIMARY_CERTIFICATE);
        if(algorithm == null || data == null || key == null || middle == null || signature == null){
            throw new TUException("Device has failed security check");
        } else {
            byte[] b = Base64Codec.decode(middle);
            // The capacity is only an initial size taken from character counts. The stream grows
            // if multi-byte UTF-8 characters make the content longer.
            ByteArrayOutputStream o = new ByteArrayOutputStream(algorithm.length() + b.length + data.length());
            try {
                // The write order must match the order in which the signed bytes were produced.
                // Any reordering makes every verification fail.
                o.write(algorithm.getBytes("UTF-8"));
                o.write(b);
                o.write(data.getBytes("UTF-8"));
                return verifyBytes(o.toByteArray(), signature, key);
            } catch (Exception ex) {
                LoggerRegistry.logToSink(LogLevel.WARNING.minCode, LOG_TAG, ex.getMessage(), ex);
                return false;
            }
        }
    }

    /**
     * Encodes the data as UTF-8 before verifying it. An encoding or decoding exception is logged
     * at WARNING.minCode and returns false.
     */
    private static boolean verifyString(String data, String signature, PublicKey key) {
        try {
            byte[] b = data.getBytes("UTF-8");
            return verifyBytes(b, signature, key);
        } catch (Exception ex) {
            LoggerRegistry.logToSink(LogLevel.WARNING.minCode, LOG_TAG, ex.getMessage(), ex);
            return false;
        }
    }

    private static boolean verifyBytes(byte[] data, String signature, PublicKey key) {
        // The signature arrives as text and is decoded to raw bytes before it is verified.
        byte[] sigRead = Base64Codec.decode(signature);
        return verifySignature(data, key, sigRead);
    }

    /**
     * Returns false rather than throwing when key initialisation or verification raises an
     * exception, for instance when the key is unusable. Such failures are logged at
     * WARNING.maxCode.
     */
    private static boolean verifySignature(byte[] data, PublicKey key, byte[] sigRead) {
        boolean result;
        try {
            // The algorithm is fixed, so every key used here must be an RSA key and every
            // signature a SHA-256 RSA signature.
            Signature s = Signature.getInstance("SHA256withRSA");
            s.initVerify(key);
            s.update(data);
            result = s.verify(sigRead);

        } catch (Exception ex) {
            LoggerRegistry.logToSink(LogLevel.WARNING.maxCode, LOG_TAG, "Error verify signature.2", ex);
            result =  false;
        }
        return result;
    }

    /**
     * Verifies a payload against the built-in key, then the device signature appended to it.
     * @param context The Android {@link Context}.
     * @param algorithm The algorithm name, suffixed before it is signed.
     * @param data The payload, followed after its last '}' by the device signature.
     * @param middle The encoded part written between the algorithm and the payload.
     * @param signature The signature of the concatenated data.
     * @return Whether both signatures have been verified.
     * @throws TUException If an error occurs during certificate verification.
     */
    static boolean verifyCertificateAndPayload(Context context, String algorithm, String data, String middle, String signature) throws TUException {
        // The first check can throw TUException on null inputs before any split takes place. The
        // device check runs only when this outer signature matches.
        boolean nativeSignatureMatch = verifyConcatenatedData(data, algorithm+ SIGNATURE_SUFFIX, middle, signature);
        if (nativeSignatureMatch) {
            // The device signature is everything after the last '}'. For data "{\"a\":1}SIG",
            // lastIndexOf gives 6 and the start is 7, so deviceData is "{\"a\":1}" and
            // deviceSignature is "SIG". With no '}', the index is -1 + 1 = 0, so deviceData is
            // empty and the whole string is taken as the signature.
            int deviceSignatureStartIndex = data.lastIndexOf("}") + 1;
            String deviceData = data.substring(0, deviceSignatureStartIndex);
            String deviceSignature = data.substring(deviceSignatureStartIndex, data.length());
            return verifySignatureWithDeviceKey(context, deviceData, deviceSignature);

        } else {
            return false;
        }
    }

    /**
     * Chooses between the stored certificate and the secondary one. The result is null if the
     * chosen certificate cannot be parsed.
     */
    private static PublicKey loadPublicKey(Context context) {
        String certificate =
                SdkPreferences.getStringPref(
                        context,
                        SdkPreferences.getMultiSdkPrefsName(context),
                        CERTIFICATE_KEY);
        PublicKey key;
        // An empty stored value is treated the same as an absent one.
        if (certificate==null || certificate.isEmpty()) {
            key = publicKeyFromCertificate(SECONDARY_CERTIFICATE);
        } else {
            key = publicKeyFromCertificate(certificate);
        }
        return key;
    }

    /**
     * Any exception from Base64 or X.509 parsing is absorbed here and gives null. Callers must
     * expect null: verifyConcatenatedData turns it into a TUException.
     */
    private static PublicKey publicKeyFromCertificate(String certificate) {
        PublicKey key = null;
        try {
            X509Certificate x509 = parseCertificate(certificate);
            key = x509.getPublicKey();
        } catch (Exception e) {
            // swallow and fall through
        }
        return key;
    }

    /**
     * A null certificate removes the stored one. Otherwise the certificate must parse and be
     * within its validity period at the current time before it is written.
     */
    static void setCertificate(Context context, String certificate) throws TUException {
        if (certificate == null) {
            clearCertificate(context);
        } else {
            try {
                parseCertificate(certificate).checkValidity();
                SdkPreferences.putStringPref(
                        context,
                        SdkPreferences.getMultiSdkPrefsName(context),
                        CERTIFICATE_KEY,
                        certificate);
            } catch(CertificateExpiredException exp){
                throw new TUException("The Certificate provided has already expired. " +
                        "Please check the validity of the provided certificate");
            } catch(CertificateNotYetValidException exp){
                throw new TUException("The Certificate provided is not valid yet.");
            } catch(CertificateException exp){
                throw new TUException("The Certificate provided is not a valid Base64 " +
                        "encoded certificate.");
            } catch(Exception exp) {
                exp.printStackTrace();
            }
        }
    }

    /**
     * Removes the device certificate from the same multi-SDK preferences file that loadPublicKey
     * reads.
     */
    private static void clearCertificate(Context context) {
        SdkPreferences.removePrefIfPresent(
                context,
                SdkPreferences.getMultiSdkPrefsName(context),
                CERTIFICATE_KEY);
    }

    /**
     * Returns the stored upload certificate, or null if none is set.
     * @param context The Android {@link Context}.
     * @return The Base64 certificate, or null.
     */
    static String getExternalUploadCertificate(Context context) {
        // Collapses an empty stored string to null, so callers only need to check for null.
        String certificate =
                SdkPreferences.getPref(
                        context,
                        EXTERNAL_UPLOAD_CERTIFICATE_KEY);
        if (certificate==null || certificate.isEmpty()) {
            return null;
        } else {
            return certificate;
        }
    }

    /**
     * Removes the upload certificate key from the config preferences file.
     */
    private static void clearExternalUploadCertificate(Context context) {
        SdkPreferences.removePrefIfPresent(
                context,
                SdkPreferences.getConfigPrefsName(context),
                EXTERNAL_UPLOAD_CERTIFICATE_KEY);
    }

    /**
     * Stores the upload certificate after checking its validity, or clears it when null.
     *
     * @param context The Android {@link Context}.
     * @param certificate a Base64 certificate
     * @throws TUException If the certificate cannot be decoded or is not currently valid.
     */
    static void setExternalUploadCertificate(Context context, String certificate) throws TUException {
        // Mirrors setCertificate, with null meaning clear. The extra TUException catch passes the
        // Base64 decode failure from toBase64InputStream to the caller, where the final catch
        // would otherwise only print it.
        if (certificate == null) {
            clearExternalUploadCertificate(context);
        } else {
            try {
                parseCertificate(certificate).checkValidity();
                SdkPreferences.putPref(
                        context,
                        EXTERNAL_UPLOAD_CERTIFICATE_KEY,
                        String.valueOf(certificate));
            } catch (CertificateExpiredException exp) {
                throw new TUException("The Certificate provided has already expired. " +
                        "Please check the validity of the provided certificate");
            } catch (CertificateNotYetValidException exp) {
                throw new TUException("The Certificate provided is not valid yet.");
            } catch (CertificateException exp) {
                throw new TUException("The Certificate provided is not a valid Base64 " +
                        "encoded certificate.");
            } catch (TUException exp) {
                throw exp;
            } catch (Exception exp) {
                exp.printStackTrace();
            }
        }
    }

    /**
     * Decodes the Base64 text and parses it as X.509. The cast matches the certificate type that
     * an "X.509" factory produces.
     */
    private static X509Certificate parseCertificate(String certificate) throws TUException, CertificateException {
        InputStream certificateStream = toBase64InputStream(certificate);
        return (X509Certificate) CertificateFactory
                .getInstance("X.509")
                .generateCertificate(certificateStream);

    }

    private static InputStream toBase64InputStream(String value) throws TUException {
        try{
            // Flag 0 is Base64.DEFAULT. A decode exception, such as bad padding, is wrapped so
            // that callers see a single TUException message.
            byte[] decodedCertificate = Base64.decode(value, 0);
            return new ByteArrayInputStream(decodedCertificate);
        } catch(Exception exp){
            throw new TUException("The Certificate provided failed " +
                    "during Base64 decode.");
        }
    }

    /**
     * Builds a socket factory that trusts only the stored upload certificate.
     * @param context The Android {@link Context}.
     * @return The pinned {@link SSLSocketFactory}.
     * @throws TUException If the stored certificate cannot be decoded.
     */
    static SSLSocketFactory createSslSocketFactory(Context context) throws TUException, IOException,
            KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        // The stored upload certificate is parsed each time a factory is built, so a new
        // certificate takes effect on the next call.
        final X509Certificate cert = parseCertificate(getExternalUploadCertificate(context));
        // A BKS store must be loaded, here with null to create it empty, before
        // setCertificateEntry. An unloaded store throws KeyStoreException.
        final KeyStore keyStore = KeyStore.getInstance("BKS");
        keyStore.load(null, null);
        // This is the store's only entry. The trust manager therefore accepts only server chains
        // that validate against this certificate.
        keyStore.setCertificateEntry("nat", cert);
        final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The trust managers come from the platform's default algorithm, initialised with the
        // single-entry store.
        tmf.init(keyStore);
        final SSLContext sc = SSLContext.getInstance("TLS");
        // Null key managers send no client certificate, and a null SecureRandom selects the
        // default source.
        sc.init(null, tmf.getTrustManagers(), null);
        return sc.getSocketFactory();
    }
}
