// Part of the stand-in for the Mobile Ads SDK (next generation), an ad service that is not rebuilt
// here: it starts, but no ad ever loads (see MobileAds).
package com.google.android.libraries.ads.mobile.sdk.nativead;

import java.util.List;

public final class NativeAdRequest {
    private NativeAdRequest() {
    }

    public static final class Builder {
        /**
         * Ignores both arguments; the SDK's request keeps them.
         */
        public Builder(String adUnitId, List<NativeAd.NativeAdType> types) {
        }

        public NativeAdRequest build() {
            return new NativeAdRequest();
        }
    }
}
