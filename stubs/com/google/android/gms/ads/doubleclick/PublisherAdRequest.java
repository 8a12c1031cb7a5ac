/*
 * Stand-in for Google's PublisherAdRequest (com.google.android.gms:play-services-ads, not served):
 * an ad request and the error codes a failed one reports.
 */
package com.google.android.gms.ads.doubleclick;

public final class PublisherAdRequest {

    public static final int ERROR_CODE_INVALID_REQUEST = 1;

    private PublisherAdRequest() {
    }

    public static final class Builder {
        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}
