// Part of the stand-in for the Mobile Ads SDK (next generation), an ad service that is not rebuilt
// here: it starts, but no ad ever loads (see MobileAds).
package com.google.android.libraries.ads.mobile.sdk.rewarded;

import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;
import com.google.android.libraries.ads.mobile.sdk.common.PreloadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.PreloadConfiguration;

/** Preloads nothing: the start fails at once, and no ad is ever available. */
public final class RewardedAdPreloader {
    private RewardedAdPreloader() {
    }

    public static boolean start(String preloadId, PreloadConfiguration configuration, PreloadCallback callback) {
        // Reports failure at once; the SDK preloads ads in the background instead.
        callback.onAdFailedToPreload(preloadId, new LoadAdError("No ads in this build"));
        return false;
    }

    public static boolean isAdAvailable(String preloadId) {
        return false;
    }

    public static RewardedAd pollAd(String preloadId) {
        return null;
    }
}
