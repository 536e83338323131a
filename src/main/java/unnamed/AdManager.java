/*
 * Runs the app's ads through the Google Mobile Ads SDK, gated by User Messaging Platform consent.
 * gatherConsentAndInit refreshes consent, shows a form when one is required, and calls
 * initializeSdk. initializeSdk starts the SDK once and, in its completion callback, begins
 * interstitial and rewarded preloading and a native-ad load. Banner loading, the ad show calls and
 * the readiness checks first test that the SDK reports itself initialized, so calls made earlier
 * do nothing or return false. Loaded native ads build up in a shared list that
 * populateNativeAdView picks from by index. Rewarded preload failures are kept as text for
 * getRewardError.
 */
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
import com.google.android.libraries.ads.mobile.sdk.MobileAds;
import com.google.android.libraries.ads.mobile.sdk.banner.AdSize;
import com.google.android.libraries.ads.mobile.sdk.banner.AdView;
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAd;
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;
import com.google.android.libraries.ads.mobile.sdk.common.PreloadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.PreloadConfiguration;
import com.google.android.libraries.ads.mobile.sdk.common.RequestConfiguration;
import com.google.android.libraries.ads.mobile.sdk.common.ResponseInfo;
import com.google.android.libraries.ads.mobile.sdk.initialization.AdapterStatus;
import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationConfig;
import com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAd;
import com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAdEventCallback;
import com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAdPreloader;
import com.google.android.libraries.ads.mobile.sdk.nativead.MediaView;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAd;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdLoader;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdLoaderCallback;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdRequest;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdView;
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardedAd;
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardedAdPreloader;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class AdManager implements AdController {

    /**
     * Tag for every log message written by this class.
     */
    public static final String TAG = "d7";
    /**
     * Supplies the context, app id, test device ids and the banner, interstitial, rewarded and
     * native ad unit ids that every method reads.
     */
    public final AdController.Config config;
    /**
     * The loader callback appends to this list and populateNativeAdView reads from it. The
     * copy-on-write list lets reads happen during appends without locking. Nothing in this class
     * removes entries.
     */
    public final List<NativeAd> nativeAds = new CopyOnWriteArrayList<>();
    /**
     * Set once by initializeSdk and never reset here. loadBannerAd also checks it before sending a
     * request.
     */
    public final AtomicBoolean initialized = new AtomicBoolean(false);
    public final ConsentInformation consent;
    /**
     * Null until a rewarded preload result arrives and after a successful preload. After a failure
     * it holds that error's text on a single line.
     */
    public String rewardError;
    /**
     * The view created by the most recent loadBannerAd call, and the one destroyBanner destroys
     * and clears.
     */
    public AdView bannerView;

    public AdManager(AdController.Config config) {
        this.config = config;
        // Consent state comes from the configured context, so it is ready before any activity
        // method runs.
        this.consent = UserMessagingPlatform.getConsentInformation(config.context);
    }

    @Override
    public void gatherConsentAndInit(Activity activity) {
        // No consent debug settings are set, and the request is not tagged as under the age of
        // consent.
        ConsentRequestParameters.Builder paramsBuilder = new ConsentRequestParameters.Builder().setConsentDebugSettings(null).setTagForUnderAgeOfConsent(false);
        // On success, the form step runs and then initialization. On failure, only a warning is
        // logged, so the SDK starts only if the direct initializeSdk call below finds that ads can
        // already be requested.
        consent.requestConsentInfoUpdate(activity, paramsBuilder.build(),
                () -> {
                    // Show the consent form if available.
                    UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity,
                            error -> {
                                // Consent has been gathered.
                                if (error != null) {
                                    // A form error is only logged. Initialization is still
                                    // attempted, because earlier consent may already allow ad
                                    // requests.
                                    Log.w(TAG, String.format("%s: %s", error.getErrorCode(), error.getMessage()));
                                }

                                initializeSdk();
                                // When privacy options are required, the options menu is rebuilt
                                // so it can offer them.
                                if (isConsentRequired()) {
                                    activity.invalidateOptionsMenu();
                                }
                            });
                }, error -> Log.w(TAG, String.format("%s: %s", error.getErrorCode(), error.getMessage())));

        // Also tried right away, so ads can start without waiting on the consent callback when
        // consent.canRequestAds() already allows it; the flag still limits this to one start.
        initializeSdk();
    }

    public final void initializeSdk() {
        // Runs only when consent.canRequestAds() is true; getAndSet claims the start atomically, so concurrent
        // callers cannot both enter.
        if (consent.canRequestAds() && !initialized.getAndSet(true)) {
            // Initialize the Google Mobile Ads SDK
            InitializationConfig initializationConfig = new InitializationConfig.Builder(config.appId).build();
            // Initialization is asynchronous. The test device setup, adapter logging and the three
            // ad loads wait for this callback.
            MobileAds.initialize(config.context, initializationConfig,
                    status -> {
                        // config.testDeviceIds must not be null, because Arrays.asList throws on a
                        // null array. An empty array gives an empty list.
                        List<String> testDeviceIds = Arrays.asList(config.testDeviceIds);
                        RequestConfiguration requestConfiguration = new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
                        MobileAds.setRequestConfiguration(requestConfiguration);
                        
                        // Log the Mediation Adapter status
                        Map<String, AdapterStatus> map = status.getAdapterStatusMap();
                        // Each mediation adapter's name, description and latency is logged, for
                        // diagnosis only.
                        for (Map.Entry<String, AdapterStatus> entry : map.entrySet()) {
                            AdapterStatus adapterStatus = entry.getValue();
                            Log.d(TAG, String.format("Adapter name: %s, Description: %s, Latency: %d", entry.getKey(), adapterStatus.getDescription(), adapterStatus.getLatency()));
                        }
                        
                        // The interstitial, rewarded and native loads begin together once the SDK
                        // is ready. Each one returns early if its ad unit id is null or empty.
                        loadInterstitialAd();
                        loadRewardedAd();
                        loadNativeAd();
                    });
        }
    }

    @Override
    public void loadBannerAd(FrameLayout frameLayout) {
        // A null layout or a null or empty banner unit id leaves the method without creating a
        // view.
        if (frameLayout != null && config.bannerAdUnitId != null && !config.bannerAdUnitId.isEmpty()) {
            // If the SDK is not yet initialized, nothing is added to the layout. If the SDK is
            // ready but this manager's flag is unset, the view is still added but no ad is
            // requested.
            if (MobileAds.isInitialized()) {
                // A new view is created on each call and replaces the reference kept in
                // bannerView.
                bannerView = new AdView(frameLayout.getContext());
                AdSize adSize = AdSize.BANNER;
                try {
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    WindowManager windowManager = (WindowManager) frameLayout.getContext().getSystemService(Context.WINDOW_SERVICE);
                    windowManager.getDefaultDisplay().getMetrics(displayMetrics);
                    float widthPixels = displayMetrics.widthPixels;
                    float density = displayMetrics.density;
                    // Adaptive width in dp: a 1080 px screen at density 2.625 gives 411. If any
                    // step throws, the AdSize.BANNER size is kept.
                    int adWidth = (int) (widthPixels / density);

                    // Requests an anchored adaptive banner for the current orientation at the
                    // computed dp width. The SDK chooses the height.
                    adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(frameLayout.getContext(), adWidth);
                } catch (Exception e) {
                    Log.e(TAG, "Error", e);
                }
                // The view is added even when the size step failed, in which case it uses the
                // fixed banner size.
                frameLayout.addView(bannerView);
                if (initialized.get()) {
                    BannerAdRequest adRequest = new BannerAdRequest.Builder(config.bannerAdUnitId, adSize).build();
                    bannerView.loadAd(adRequest, new AdLoadCallback<BannerAd>() {
                        @Override
                        public void onAdLoaded(
                                BannerAd ad) {
                            // Tagging the view true marks that a banner ad has loaded. A failed
                            // load leaves the tag unset.
                            bannerView.setTag(true);
                        }
                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            Log.e(TAG, "Failed to load banner ad: " + loadAdError.getMessage());

                        }
                    });
                }
            }
        }
    }

    /**
     * Returns early when no interstitial unit id is configured, so the readiness check and show
     * call then find no ad.
     */
    public void loadInterstitialAd() {
        if (config.interstitialAdUnitId != null && !config.interstitialAdUnitId.isEmpty()) {
            Log.d(TAG, "Loading interstitial ad is started.");
            PreloadConfiguration request = new PreloadConfiguration(new AdRequest.Builder(config.interstitialAdUnitId)
                    .build());
            // Preloading keys ads by the unit id. isInterstitialReady and showInterstitialAd look
            // them up with the same id.
            InterstitialAdPreloader.start(config.interstitialAdUnitId, request,
                    new PreloadCallback() {
                        @Override
                        public void onAdPreloaded(String adUnitId, ResponseInfo ad) {
                            // Success and failure are only logged here. Readiness is queried from
                            // the preloader instead.
                            Log.d(TAG, "Interstitial ad is loaded.");

                        }

                        @Override
                        public void onAdFailedToPreload(String adUnitId, LoadAdError error) {
                            Log.e(TAG, "Failed to load interstitial ad: " + error.getMessage());
                        }

                    });
        }
    }

    public void loadNativeAd() {
        if (config.nativeAdUnitId == null || config.nativeAdUnitId.isEmpty()) {
            return;
        }

        Log.d(TAG, "Loading native ad is started.");
        // Requests only the NATIVE ad type for the configured unit id.
        NativeAdRequest.Builder builder = new NativeAdRequest.Builder(config.nativeAdUnitId, List.of(NativeAd.NativeAdType.NATIVE));

        NativeAdRequest options = builder
                .build();

        // Each ad delivered to onNativeAdLoaded is appended, so repeated calls add to the list
        // rather than replacing it.
        NativeAdLoader.load(options, 3, new NativeAdLoaderCallback() {
            @Override
            public void onNativeAdLoaded(NativeAd nativeAd) {
                nativeAds.add(nativeAd);
                Log.d(TAG, "Native ad is loaded.");
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                Log.e(TAG, "Failed to load native ad: " + loadAdError.getMessage());
            }
        });
    }

    public void loadRewardedAd() {
        if (config.rewardedAdUnitId == null || config.rewardedAdUnitId.isEmpty()) {
            return;
        }

        Log.d(TAG, "Loading rewarded ad is started.");
        PreloadConfiguration request = new PreloadConfiguration(new AdRequest.Builder(config.rewardedAdUnitId)
                .build());
        // Preloads rewarded ads keyed by the unit id that isRewardedReady and showRewardedAd use.
        RewardedAdPreloader.start(config.rewardedAdUnitId, request,
                new PreloadCallback() {
                    @Override
                    public void onAdPreloaded(String preloadId, ResponseInfo ad) {
                        Log.d(TAG, "Rewarded ad is loaded.");
                        // Clears any earlier failure text once a rewarded ad is ready.
                        rewardError = null;
                    }
                    @Override
                    public void onAdFailedToPreload(String preloadId, LoadAdError error) {
                        Log.e(TAG, "Failed to load rewarded ad: " + error.getMessage());
                        // Newlines become spaces, so a two-line error string is stored as one line
                        // with a space where the break was.
                        rewardError = error.toString().replaceAll("\\n", " ");
                    }
                });

    }

    @Override
    public boolean isInterstitialReady() {
        // False before SDK initialization or when no interstitial is preloaded for the configured
        // unit id.
        return MobileAds.isInitialized() && InterstitialAdPreloader.isAdAvailable(config.interstitialAdUnitId);
    }

    @Override
    public boolean isRewardedReady() {
        // False before SDK initialization or when no rewarded ad is preloaded for the configured
        // unit id.
        return MobileAds.isInitialized() && RewardedAdPreloader.isAdAvailable(config.rewardedAdUnitId);
    }

    @Override
    public void showInterstitialAd(Activity activity, Runnable onAdClosed) {
        if (MobileAds.isInitialized()) {
            try {
                // pollAd takes the ad out of the preloader, so each preloaded ad is shown at most
                // once. Null means none was ready.
                InterstitialAd ad = InterstitialAdPreloader
                        .pollAd(config.interstitialAdUnitId);
                if (ad != null) {
                    // Runs when the user dismisses the ad. It is skipped when no ad is available.
                    ad.setAdEventCallback(new InterstitialAdEventCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            onAdClosed.run();
                        }
                    });
                    // On the main thread the ad is shown at once. On any other thread the show is
                    // posted to the main looper and runs later.
                    if (Looper.getMainLooper().isCurrentThread()) {
                        ad.show(activity);
                    } else {
                        // Ensure the UI-related operations run on the main thread
                        new Handler(Looper.getMainLooper()).post(() -> ad.show(activity));
                    }
                }
            } catch (Throwable e) {
                // Any Throwable is caught and logged, and onAdClosed is not run in that case.
                Log.e(TAG, "Failed to show interstitial ad.", e);
            }
        }
    }

    @Override
    public void showRewardedAd(Context context, Runnable onRewardClaimed) {
        if (MobileAds.isInitialized()) {
            try {
                // The activity to show on is resolved from the given context through
                // GriddlerUtils.getActivity.
                Activity activity = GriddlerUtils.getActivity(context);
                RewardedAd ad = RewardedAdPreloader
                        .pollAd(config.rewardedAdUnitId);
                if (ad != null) {
                    if (Looper.getMainLooper().isCurrentThread()) {
                        // The reward item passed to the listener is ignored. onRewardClaimed runs
                        // when the user earns the reward.
                        ad.show(activity, k -> onRewardClaimed.run());
                    } else {
                        // Ensure the UI-related operations run on the main thread
                        new Handler(Looper.getMainLooper()).post(() -> ad.show(activity, k -> onRewardClaimed.run()));
                    }
                }
            } catch (Throwable e) {
                // Any Throwable from resolving the activity, polling or showing is logged and not
                // passed on, so onRewardClaimed never runs.
                Log.e(TAG, "Failed to show rewarded ad.", e);
            }
        }
    }


    @Override
    public void showAdInspector() {
        if (MobileAds.isInitialized()) {
            // Opens the SDK's ad inspector only after initialization. An error reported on close
            // is logged with its code.
            MobileAds.openAdInspector(error -> {
                if (error != null) {
                    Log.e(TAG, "Ad inspector closed with error: " + error.getCode() + " -> " + error.getMessage());
                }
            });
        }
    }

    @Override
    public void showPrivacyOptions(Activity activity) {
        // The options menu is rebuilt whether or not the form reported an error.
        UserMessagingPlatform.showPrivacyOptionsForm(activity, error -> {
            if (error != null) {
                Log.w(TAG, String.format("%s: %s", error.getErrorCode(), error.getMessage()));
            }
            // Invalidate the menu to show that privacy settings are available if required.
            activity.invalidateOptionsMenu();
        });
    }

    @Override
    public boolean isConsentRequired() {
        // True only for status REQUIRED. The NOT_REQUIRED and UNKNOWN statuses give false.
        return consent.getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }

    @Override
    public String getRewardError() {
        return rewardError;
    }

    @Override
    public void populateNativeAdView(ViewGroup layout, LayoutType layoutType, int moveLevel) {
        // Nothing is added while no native ad has loaded or when the layout is null.
        if (nativeAds.isEmpty() || layout == null) {
            return;
        }

        try {
            // The level cycles through the loaded ads: moveLevel 7 with 3 ads gives index 1. A
            // negative moveLevel gives a negative index, and the exception is caught below.
            int pos = moveLevel % nativeAds.size();
            NativeAd nativeAd = nativeAds.get(pos);

            // The view is inflated with the layout's parameters but is not attached until the
            // final addView.
            NativeAdView adView = (NativeAdView) LayoutInflater
                    .from(config.context)
                    .inflate(R.layout.native_ad, layout, false);

            TextView headlineView = adView.findViewById(R.id.K3);
            headlineView.setText(nativeAd.getHeadline());
            adView.setHeadlineView(headlineView);

            TextView bodyView = adView.findViewById(R.id.J3);
            bodyView.setText(nativeAd.getBody());
            adView.setBodyView(bodyView);

            // The icon is optional. Without one, the icon view keeps whatever the layout defines
            // and is not registered.
            if (nativeAd.getIcon() != null) {
                ImageView iconView = adView.findViewById(R.id.U0);
                iconView.setImageDrawable(nativeAd.getIcon().getDrawable());
                adView.setIconView(iconView);
            }

            // List layouts get no media view, and the ad is registered without one.
            if (layoutType != LayoutType.LIST) {
                // The media view is shown and filled with the ad's media content before
                // registration.
                MediaView mediaView = adView.findViewById(R.id.V0);
                mediaView.setMediaContent(nativeAd.getMediaContent());
                mediaView.setVisibility(View.VISIBLE);
                adView.registerNativeAd(nativeAd, mediaView);
            } else {
                adView.registerNativeAd(nativeAd, null);
            }

            // The ad view is appended, and any existing children stay. An exception before this
            // point leaves the layout unchanged.
            layout.addView(adView);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void destroyBanner() {
        // Calling again with no banner only resets the field to null.
        if (bannerView != null) {
            bannerView.destroy();
        }
        bannerView = null;
    }

}
