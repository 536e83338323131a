// Part of the stand-in for the Mobile Ads SDK (next generation), an ad service that is not rebuilt
// here: it starts, but no ad ever loads (see MobileAds).
package com.google.android.libraries.ads.mobile.sdk.interstitial;

import android.app.Activity;

public interface InterstitialAd {
    void show(Activity activity);

    void setAdEventCallback(InterstitialAdEventCallback callback);
}
