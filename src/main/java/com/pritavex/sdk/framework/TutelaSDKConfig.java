package com.pritavex.sdk.framework;

/**
 * Settings handed to the SDK before it is initialized; the referrer goes into the registration.
 */
public final class TutelaSDKConfig {

    private final String referrer;

    private TutelaSDKConfig(String referrer) {
        this.referrer = referrer;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getReferrer() {
        return referrer;
    }

    public static final class Builder {
        private String referrer;

        public Builder setReferrer(String referrer) {
            this.referrer = referrer;
            return this;
        }

        public TutelaSDKConfig build() {
            return new TutelaSDKConfig(referrer);
        }
    }
}
