// Stand-in for the Mobile Ads SDK (next generation), an ad service that is not rebuilt here. The
// SDK starts and reports no adapters; no ad ever loads, so every preloader stays empty and every
// load fails.
package com.google.android.libraries.ads.mobile.sdk;

import android.content.Context;

import com.google.android.libraries.ads.mobile.sdk.common.AdInspectorClosedListener;
import com.google.android.libraries.ads.mobile.sdk.common.RequestConfiguration;
import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationConfig;
import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationStatus;
import com.google.android.libraries.ads.mobile.sdk.initialization.OnAdapterInitializationCompleteListener;

import java.util.Collections;

public final class MobileAds {
    private static boolean initialized;

    private MobileAds() {
    }

    public static void initialize(Context context, InitializationConfig config,
            OnAdapterInitializationCompleteListener listener) {
        initialized = true;
        listener.onAdapterInitializationComplete(new InitializationStatus(Collections.emptyMap()));
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Ignores the configuration, which the SDK applies to later requests.
     */
    public static void setRequestConfiguration(RequestConfiguration configuration) {
    }

    /**
     * Reports an error to the listener at once instead of opening the SDK's inspector.
     */
    public static void openAdInspector(AdInspectorClosedListener listener) {
        listener.onAdInspectorClosed(new com.google.android.libraries.ads.mobile.sdk.common.AdError("No ad inspector in this build"));
    }
}
