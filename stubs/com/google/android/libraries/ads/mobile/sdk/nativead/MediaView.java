// Part of the stand-in for the Mobile Ads SDK (next generation), an ad service that is not rebuilt
// here: it starts, but no ad ever loads (see MobileAds).
package com.google.android.libraries.ads.mobile.sdk.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MediaView extends FrameLayout {
    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Drops the content; the SDK would display it.
     */
    public void setMediaContent(NativeAd.MediaContent content) {
    }
}
