// Part of the stand-in for the Mobile Ads SDK (next generation), an ad service that is not rebuilt
// here: it starts, but no ad ever loads (see MobileAds).
package com.google.android.libraries.ads.mobile.sdk.common;

public class AdError {
    private final String message;

    public AdError(String message) {
        this.message = message;
    }

    public int getCode() {
        // Always 3 here, unlike the SDK's varying codes.
        return 3;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "Code " + getCode() + ": " + message;
    }
}
