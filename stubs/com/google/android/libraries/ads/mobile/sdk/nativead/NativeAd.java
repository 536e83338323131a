// Part of the stand-in for the Mobile Ads SDK (next generation), an ad service that is not rebuilt
// here: it starts, but no ad ever loads (see MobileAds).
package com.google.android.libraries.ads.mobile.sdk.nativead;

import android.graphics.drawable.Drawable;

public interface NativeAd {
    enum NativeAdType { NATIVE }

    String getHeadline();

    String getBody();

    Image getIcon();

    MediaContent getMediaContent();

    interface Image {
        Drawable getDrawable();
    }

    interface MediaContent {
    }
}
