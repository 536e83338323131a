// Part of the stand-in for the Mobile Ads SDK (next generation), an ad service that is not rebuilt
// here: it starts, but no ad ever loads (see MobileAds).
package com.google.android.libraries.ads.mobile.sdk.banner;

import android.content.Context;

public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);
    private final int width, height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** A banner as wide as given and a tenth of that high, at least 50 dp. */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        // Ignores context; width 728 gives height 72, unlike the device-based SDK.
        return new AdSize(width, Math.max(50, width / 10));
    }
}
