// Part of the stand-in for the Mobile Ads SDK (next generation), an ad service that is not rebuilt
// here: it starts, but no ad ever loads (see MobileAds).
package com.google.android.libraries.ads.mobile.sdk.nativead;

import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;

/** Loads nothing: every request fails at once. */
public final class NativeAdLoader {
    private NativeAdLoader() {
    }

    public static void load(NativeAdRequest request, int count, NativeAdLoaderCallback callback) {
        // Fails synchronously here; the SDK loads asynchronously.
        callback.onAdFailedToLoad(new LoadAdError("No ads in this build"));
    }
}
