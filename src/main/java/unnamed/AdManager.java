package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralevan.griddlersplus.GriddlerUtils;
import com.dralevan.griddlersplus.R;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdView;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class AdManager implements AdController {

    public static final String TAG = "d7";
    public final AdController.Config config;
    /**
     * Ad load callbacks add to this list while views read from it; a copy-on-write list allows
     * both without locking. Entries are added and never removed.
     */
    public final List<z24> nativeAds = new CopyOnWriteArrayList<>();
    /**
     * Keeps the SDK start to one run, although initializeSdk is called both directly and from the
     * consent callback.
     */
    public final AtomicBoolean initialized = new AtomicBoolean(false);
    public final sk0 consent;
    public String rewardError;
    public s6 bannerView;

    public AdManager(AdController.Config config) {
        this.config = config;
        this.consent = nr6.a(config.context);
    }

    @Override
    public void gatherConsentAndInit(Activity activity) {
        tk0.a paramsBuilder = new tk0.a().b(null).c(false);
        consent.b(activity, paramsBuilder.a(),
                () -> {
                    // Show the consent form if available.
                    nr6.b(activity,
                            error -> {
                                // Consent has been gathered.
                                if (error != null) {
                                    Log.w(TAG, String.format("%s: %s", error.a(), error.b()));
                                }

                                initializeSdk();
                                // Refreshes the menu so a privacy options entry can appear when
                                // consent is required.
                                if (isConsentRequired()) {
                                    activity.invalidateOptionsMenu();
                                }
                            });
                }, error -> Log.w(TAG, String.format("%s: %s", error.a(), error.b())));

        // Also tried right away, so ads can start without waiting on the consent callback when
        // consent.c() already allows it; the flag still limits this to one start.
        initializeSdk();
    }

    public final void initializeSdk() {
        // Runs only when consent.c() is true; getAndSet claims the start atomically, so concurrent
        // callers cannot both enter.
        if (consent.c() && !initialized.getAndSet(true)) {
            // Initialize the Google Mobile Ads SDK
            jx2 requestConfiguration = new jx2.a(config.appId).a();
            ez3.d(config.context, requestConfiguration,
                    k -> {
                        List<String> testDeviceIds = Arrays.asList(config.testDeviceIds);
                        d15 p = new d15.a().h(testDeviceIds).b();
                        // Test device ids are set before any load below, so those requests already
                        // carry them.
                        ez3.g(p);
                        
                        // Log the Mediation Adapter status
                        Map<String, h7> map = k.getAdapterStatusMap();
                        for (Map.Entry<String, h7> entry : map.entrySet()) {
                            h7 s = entry.getValue();
                            Log.d(TAG, String.format("Adapter name: %s, Description: %s, Latency: %d", entry.getKey(), s.getDescription(), s.getLatency()));
                        }
                        
                        // Full-screen and native ads are loaded only from this initialization
                        // callback.
                        loadInterstitialAd();
                        loadRewardedAd();
                        loadNativeAd();
                    });
        }
    }

    @Override
    public void loadBannerAd(FrameLayout frameLayout) {
        if (frameLayout != null && config.bannerAdUnitId != null && !config.bannerAdUnitId.isEmpty()) {
            if (ez3.e()) {
                bannerView = new s6(frameLayout.getContext());
                n6 adSize = n6.h;
                try {
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    WindowManager windowManager = (WindowManager) frameLayout.getContext().getSystemService(Context.WINDOW_SERVICE);
                    windowManager.getDefaultDisplay().getMetrics(displayMetrics);
                    float widthPixels = displayMetrics.widthPixels;
                    float density = displayMetrics.density;
                    // Adaptive width in dp: a 1080 px screen at density 2.625 gives 411. If any
                    // step throws, the n6.h size is kept.
                    int adWidth = (int) (widthPixels / density);

                    adSize = n6.b(frameLayout.getContext(), adWidth);
                } catch (Exception e) {
                    Log.e(TAG, "Error", e);
                }
                // The view is attached even when no request follows. A request is sent only once
                // initialized, and a call made before that is not retried here.
                frameLayout.addView(bannerView);
                if (initialized.get()) {
                    yu adRequest = new yu.a(config.bannerAdUnitId, adSize).u();
                    bannerView.f(adRequest, new b6<wu>() {
                        @Override
                        public void onAdLoaded(
                                wu ad) {
                            // A true tag marks that this banner loaded.
                            bannerView.setTag(true);
                        }
                        @Override
                        public void onAdFailedToLoad(ul3 loadAdError) {
                            Log.e(TAG, "Failed to load banner ad: " + loadAdError.d());

                        }
                    });
                }
            }
        }
    }

    public void loadInterstitialAd() {
        if (config.interstitialAdUnitId != null && !config.interstitialAdUnitId.isEmpty()) {
            Log.d(TAG, "Loading interstitial ad is started.");
            ln4 request = new ln4(new f6.a(config.interstitialAdUnitId)
                    .u());
            a13.a(config.interstitialAdUnitId, request,
                    new kn4() {
                        @Override
                        public void a(String adUnitId, c25 ad) {
                            Log.d(TAG, "Interstitial ad is loaded.");

                        }

                        @Override
                        public void b(String adUnitId, ul3 error) {
                            Log.e(TAG, "Failed to load interstitial ad: " + error.d());
                        }

                    });
        }
    }

    public void loadNativeAd() {
        if (config.nativeAdUnitId == null || config.nativeAdUnitId.isEmpty()) {
            return;
        }

        Log.d(TAG, "Loading native ad is started.");
        i34.a builder = new i34.a(config.nativeAdUnitId, jk6.a(z24.a.NATIVE));

        i34 options = builder
                .v();

        // Asks for 3 native ads; each delivered ad is appended to nativeAds on its own.
        e34.a(options, 3, new f34() {
            @Override
            public void a(z24 nativeAd) {
                nativeAds.add(nativeAd);
                Log.d(TAG, "Native ad is loaded.");
            }

            @Override
            public void onAdFailedToLoad(ul3 loadAdError) {
                Log.e(TAG, "Failed to load native ad: " + loadAdError.d());
            }
        });
    }

    public void loadRewardedAd() {
        if (config.rewardedAdUnitId == null || config.rewardedAdUnitId.isEmpty()) {
            return;
        }

        Log.d(TAG, "Loading rewarded ad is started.");
        ln4 request = new ln4(new f6.a(config.rewardedAdUnitId)
                .u());
        n35.a(config.rewardedAdUnitId, request,
                new kn4() {
                    @Override
                    public void a(String s, c25 ad) {
                        Log.d(TAG, "Rewarded ad is loaded.");
                        // A later success clears any error kept from an earlier failure.
                        rewardError = null;
                    }
                    @Override
                    public void b(String s, ul3 error) {
                        Log.e(TAG, "Failed to load rewarded ad: " + error.d());
                        // Newlines become spaces so getRewardError returns a single-line message.
                        rewardError = error.toString().replaceAll("\\n", " ");
                    }
                });

    }

    @Override
    public boolean isInterstitialReady() {
        return ez3.e() && a13.b(config.interstitialAdUnitId);
    }

    @Override
    public boolean isRewardedReady() {
        return ez3.e() && n35.b(config.rewardedAdUnitId);
    }

    @Override
    public void showInterstitialAd(Activity activity, Runnable onAdClosed) {
        if (ez3.e()) {
            try {
                z03 ad = a13
                        .c(config.interstitialAdUnitId);
                if (ad != null) {
                    if (Looper.getMainLooper().isCurrentThread()) {
                        ad.show(activity);
                    } else {
                        // Ensure the UI-related operations run on the main thread
                        new Handler(Looper.getMainLooper()).post(() -> ad.show(activity));
                    }
                    // Runs on the calling thread right after show is called or posted, not when
                    // the ad is dismissed. It is skipped when no ad is available.
                    onAdClosed.run();
                }
            } catch (Throwable e) {
                Log.e(TAG, "Failed to show interstitial ad.", e);
            }
        }
    }

    @Override
    public void showRewardedAd(Context context, Runnable onRewardClaimed) {
        if (ez3.e()) {
            try {
                Activity activity = GriddlerUtils.getActivity(context);
                m35 ad = n35
                        .c(config.rewardedAdUnitId);
                // Without a loaded ad nothing is shown and onRewardClaimed never runs; it fires
                // only from the reward callback.
                if (ad != null) {
                    if (Looper.getMainLooper().isCurrentThread()) {
                        ad.show(activity, k -> onRewardClaimed.run());
                    } else {
                        // Ensure the UI-related operations run on the main thread
                        new Handler(Looper.getMainLooper()).post(() -> ad.show(activity, k -> onRewardClaimed.run()));
                    }
                }
            } catch (Throwable e) {
                Log.e(TAG, "Failed to show rewarded ad.", e);
            }
        }
    }


    @Override
    public void showAdInspector() {
        if (ez3.e()) {
            ez3.f(error -> {
                if (error != null) {
                    Log.e(TAG, "Ad inspector closed with error: " + error.a() + " -> " + error.b());
                }
            });
        }
    }

    @Override
    public void showPrivacyOptions(Activity activity) {
        nr6.c(activity, error -> {
            if (error != null) {
                Log.w(TAG, String.format("%s: %s", error.a(), error.b()));
            }
            // Invalidate the menu to show that privacy settings are available if required.
            activity.invalidateOptionsMenu();
        });
    }

    @Override
    public boolean isConsentRequired() {
        return consent.a() == sk0.c.REQUIRED;
    }

    @Override
    public String getRewardError() {
        return rewardError;
    }

    @Override
    public void populateNativeAdView(ViewGroup layout, LayoutType layoutType, int moveLevel) {
        if (nativeAds.isEmpty() || layout == null) {
            return;
        }

        try {
            // Rotates through loaded ads: with 3 ads, moveLevel 7 picks index 1. A negative
            // moveLevel gives a negative index, which throws and is logged below.
            int pos = moveLevel % nativeAds.size();
            z24 nativeAd = nativeAds.get(pos);

            NativeAdView adView = (NativeAdView) LayoutInflater
                    .from(config.context)
                    .inflate(R.layout.native_ad, layout, false);

            TextView headlineView = adView.findViewById(R.id.K3);
            headlineView.setText(nativeAd.getHeadline());
            adView.setHeadlineView(headlineView);

            TextView bodyView = adView.findViewById(R.id.J3);
            bodyView.setText(nativeAd.getBody());
            adView.setBodyView(bodyView);

            if (nativeAd.getIcon() != null) {
                ImageView iconView = adView.findViewById(R.id.U0);
                iconView.setImageDrawable(nativeAd.getIcon().a());
                adView.setIconView(iconView);
            }

            // List layouts get no media view, and none is registered with the ad.
            if (layoutType != LayoutType.LIST) {
                ru3 mediaView = adView.findViewById(R.id.V0);
                mediaView.setMediaContent(nativeAd.getMediaContent());
                mediaView.setVisibility(View.VISIBLE);
                adView.c(nativeAd, mediaView);
            }

            // Inflated detached and then added, so earlier children of layout stay; each call adds
            // another ad view.
            layout.addView(adView);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void destroyBanner() {
        if (bannerView != null) {
            bannerView.e();
        }
        // Cleared even when already null, so a second call does nothing and loadBannerAd builds a
        // fresh view.
        bannerView = null;
    }

}
