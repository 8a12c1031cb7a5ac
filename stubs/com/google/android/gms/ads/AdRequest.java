/*
 * Stand-in for AdMob's AdRequest (com.google.android.gms:play-services-ads, not served): an empty
 * request, as the app builds it.
 */
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
