// Part of the stand-in for the Mobile Ads SDK (next generation), an ad service that is not rebuilt
// here: it starts, but no ad ever loads (see MobileAds).
package com.google.android.libraries.ads.mobile.sdk.common;

import java.util.List;

public final class RequestConfiguration {
    private RequestConfiguration() {
    }

    public static final class Builder {
        /**
         * Drops the test device ids the SDK applies.
         */
        public Builder setTestDeviceIds(List<String> ids) {
            return this;
        }

        public RequestConfiguration build() {
            return new RequestConfiguration();
        }
    }
}
