// Part of the stand-in for the User Messaging Platform, the consent service of the ad SDK, which
// is not rebuilt here (see UserMessagingPlatform).
package com.google.android.ump;

public final class ConsentRequestParameters {
    private ConsentRequestParameters() {
    }

    /**
     * Both settings are ignored here; the SDK applies them to the request.
     */
    public static final class Builder {
        public Builder setConsentDebugSettings(Object settings) {
            return this;
        }

        public Builder setTagForUnderAgeOfConsent(boolean underAge) {
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
