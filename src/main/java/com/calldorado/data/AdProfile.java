package com.calldorado.data;

import android.text.TextUtils;

/**
 * One entry of a zone's waterfall: an ad network (the provider, also the profile's name) and the
 * ad unit to ask it for. The request status is what the last request of this profile came to:
 * null before any, "requested" while it runs, "loaded" or "failed" after.
 */
public class AdProfile {

    private final String provider;
    private String adUnitId;
    private String adType;
    private boolean nf;
    private boolean testAd;
    private String requestStatus;

    public AdProfile(String provider) {
        this.provider = provider;
    }

    public String getName() { return provider; }

    public String getProvider() { return provider; }

    public String getAdUnitId() { return adUnitId; }

    public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }

    public String getAdType() { return adType; }

    public void setAdType(String adType) { this.adType = adType; }

    /** "No fill": the debug screens set it to make every load of this profile count as failed. */
    public boolean isNf() { return nf; }

    public void setNf(boolean nf) { this.nf = nf; }

    /** Ask the network for test ads rather than live ones. */
    public boolean isTestAd() { return testAd; }

    public void setTestAd(boolean testAd) { this.testAd = testAd; }

    /**
     * The ad unit id has the form the provider's network gives out: "/network/unit..." for dfp,
     * "digits_digits" for facebook; other providers need any id.
     */
    public boolean isValid() {
        if (TextUtils.isEmpty(adUnitId)) {
            return false;
        }
        if ("dfp".equals(provider)) {
            return adUnitId.matches("/\\d+(/[^/\\s]+)+");
        }
        if ("facebook".equals(provider)) {
            return adUnitId.matches("\\d+_\\d+");
        }
        return true;
    }

    /** A dfp profile may also name its unit in the "ca-app-pub-publisher/unit" form. */
    public boolean isValidAlternative() {
        return "dfp".equals(provider) && adUnitId != null && adUnitId.matches("ca-app-pub-\\d+/\\d+");
    }

    public void setRequestStatus(String requestStatus) { this.requestStatus = requestStatus; }

    public boolean isRequested() { return requestStatus != null; }

    public String getRequestStatus() { return requestStatus; }

    /** The last request has ended, loaded or failed. */
    public boolean isLoaded() { return isRequested() && !"requested".equals(requestStatus); }

    public String getStatus() { return getRequestStatus(); }

    @Override
    public String toString() {
        return "AdProfile{provider=" + provider + ", adUnitId=" + adUnitId + ", adType=" + adType
                + ", nf=" + nf + ", testAd=" + testAd + ", status=" + requestStatus + "}";
    }
}
