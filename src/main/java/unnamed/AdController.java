/*
 * Callers make all ad calls through this interface, so the rest of the app runs the same way
 * whether or not ads are set up. A Builder fills one Config with the database, the ids and the
 * test devices, and build hands that Config to AdManager.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dralevan.griddlersplus.GrApplication;

/**
 * The ads of the app: consent, banner, interstitial, rewarded and native ads. AdManager
 * implements it; NONE stands until GrApplication.initAds builds that, and shows nothing.
 */
public interface AdController {
    /**
     * NONE does nothing. Every ready check and isConsentRequired return false, getRewardError
     * returns null, and the Runnable callbacks are never run, so code waiting on onAdClosed or
     * onRewardClaimed does not continue through it.
     */
    AdController NONE = new AdController() {
        @Override public void gatherConsentAndInit(Activity activity) { }
        @Override public void loadBannerAd(FrameLayout frameLayout) { }
        @Override public boolean isInterstitialReady() { return false; }
        @Override public boolean isRewardedReady() { return false; }
        @Override public void showInterstitialAd(Activity activity, Runnable onAdClosed) { }
        @Override public void showRewardedAd(Context context, Runnable onRewardClaimed) { }
        @Override public void showAdInspector() { }
        @Override public void showPrivacyOptions(Activity activity) { }
        @Override public boolean isConsentRequired() { return false; }
        @Override public String getRewardError() { return null; }
        @Override public void populateNativeAdView(ViewGroup layout, LayoutType layoutType, int moveLevel) { }
        @Override public void destroyBanner() { }
    };

    /** The kind of screen a native ad goes into; a list gets no media view. */
    enum LayoutType { LIST, GALLERY }

    void gatherConsentAndInit(Activity activity);

    void loadBannerAd(FrameLayout frameLayout);

    boolean isInterstitialReady();

    boolean isRewardedReady();

    void showInterstitialAd(Activity activity, Runnable onAdClosed);

    void showRewardedAd(Context context, Runnable onRewardClaimed);

    void showAdInspector();

    void showPrivacyOptions(Activity activity);

    boolean isConsentRequired();

    String getRewardError();

    void populateNativeAdView(ViewGroup layout, LayoutType layoutType, int moveLevel);

    void destroyBanner();

    /** The ad unit ids and test devices AdManager is set up with. */
    class Config {
        public Context context;
        public PuzzleDatabase settings;
        public String appId;
        public String bannerAdUnitId;
        public String interstitialAdUnitId;
        public String rewardedAdUnitId;
        public String nativeAdUnitId;
        /**
         * Defaults to an empty array rather than null, so it can be used even when setExtras is
         * never called.
         */
        public String[] testDeviceIds = new String[0];
    }

    class Builder {
        /**
         * Each builder fills a single Config, and any id that is not set stays null.
         */
        private final Config config = new Config();

        public Builder(GrApplication app) {
            // The application itself is the context, so it outlives any activity.
            config.context = app;
        }

        public Builder setDatabase(PuzzleDatabase database) {
            config.settings = database;
            return this;
        }

        public Builder setExtras(String[] testDeviceIds) {
            // Sets only testDeviceIds, replacing the empty default.
            config.testDeviceIds = testDeviceIds;
            return this;
        }

        public Builder setAppId(String appId) {
            config.appId = appId;
            return this;
        }

        public Builder setBannerId(String id) {
            config.bannerAdUnitId = id;
            return this;
        }

        public Builder setInterstitialId(String id) {
            config.interstitialAdUnitId = id;
            return this;
        }

        public Builder setRewardedId(String id) {
            config.rewardedAdUnitId = id;
            return this;
        }

        public Builder setNativeId(String id) {
            config.nativeAdUnitId = id;
            return this;
        }

        public AdController build() {
            // Every setter returns the builder so that calls chain, and build passes the filled
            // Config to AdManager.
            return new AdManager(config);
        }
    }
}
