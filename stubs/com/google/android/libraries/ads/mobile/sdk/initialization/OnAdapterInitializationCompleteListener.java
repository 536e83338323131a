// Part of the stand-in for the Mobile Ads SDK (next generation), an ad service that is not rebuilt
// here: it starts, but no ad ever loads (see MobileAds).
package com.google.android.libraries.ads.mobile.sdk.initialization;

public interface OnAdapterInitializationCompleteListener {
    void onAdapterInitializationComplete(InitializationStatus status);
}
