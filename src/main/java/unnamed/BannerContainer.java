/*
 * Holds one banner ad view inside a frame layout and keeps a minimum size while no ad is attached.
 * loadAd first runs launchJob on any job stored by an earlier load. It then builds a banner
 * request and hands it, with a listener that also receives this container, to the bridge taken
 * from the SDK object. It stores the request's job afterwards. attachAd replaces the children with
 * the ad's view, and detachAd and destroyAd remove it again. The stored adSize stays after a
 * detach, so the container then reserves that space empty.
 */
package unnamed;

import dramerex.bd;
import dramerex.cd;
import dramerex.cm1;
import dramerex.f01;
import dramerex.j53;
import dramerex.qo;
import dramerex.vf0;
import dramerex.xh0;
import dramerex.zz0;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

public final class BannerContainer extends FrameLayout {
    public AdDimensions adSize;
    public BannerAdHandle ad;
    public LoadJob job;

    public BannerContainer(Context context) {
        super(context);
    }

    public static void attachAdForContext(BannerContainer container, BannerAdHandle ad) {
        Context context = container.getContext();
        // The context is passed as an activity only when it is an Activity; otherwise attachAd
        // falls back to the getView overload without one.
        container.attachAd(ad, context instanceof Activity ? (Activity) context : null);
    }

    public final void launchJob() {
        LoadJob currentJob = this.job;
        // Nothing is launched until a load has stored a job.
        if (currentJob != null) {
            ScopeLaunchers.launchDefault(
                    (LaunchScope) ((vf0) zz0.a()).u.get(),
                    null,
                    null,
                    new cd(currentJob, null),
                    3,
                    null
            );
        }
    }

    public final void attachAd(BannerAdHandle ad, Activity activity) {
        // Clearing first means the container holds at most this one ad view after addView.
        removeAllViews();
        this.ad = ad;
        this.adSize = ad.getAdSize();
        // ad is assigned before this call, so the minimum size resets to zero while an ad is
        // shown.
        updateMinimumSize();

        View adView;
        if (activity == null) {
            adView = ad.getView();
        } else {
            adView = ad.getView(activity);
        }

        ViewParent parent = adView.getParent();
        // A view may have only one parent, and adding it while it is still attached elsewhere
        // throws, so it is removed from the old parent first.
        if (parent instanceof ViewGroup) {
            String something = ad.getResponseInfo().getAdSourceName();
            String message = "Banner view provided from " + something + " already has a parent view. Removing its old parent.";
            f01.c(message);
            ((ViewGroup) parent).removeView(adView);
        }
        addView(adView);
    }

    /** Reserves the ad size in pixels while no ad is attached. */
    public final void updateMinimumSize() {
        AdDimensions size = this.adSize;
        if (this.ad != null) {
            setMinimumHeight(0);
            setMinimumWidth(0);
        } else if (size == null) {
            setMinimumHeight(0);
            setMinimumWidth(0);
        } else {
            Context context = getContext();
            float minHeightPx = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    size.getHeight(),
                    context.getResources().getDisplayMetrics()
            );
            // Converts dp to pixels and rounds up: 50 dp at density 1.5 gives 75 px, and at
            // density 1.33 gives 66.5, which becomes 67.
            setMinimumHeight((int) (float) Math.ceil(minHeightPx));
            Context context2 = getContext();
            float minWidthPx = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    size.getWidth(),
                    context2.getResources().getDisplayMetrics()
            );
            setMinimumWidth((int) (float) Math.ceil(minWidthPx));
        }
        // Requests a layout pass so the changed minimums take effect.
        requestLayout();
    }

    public final void destroyAd() {
        // The ad is captured before detachAd clears the field, so destroy runs only after its view
        // has left the hierarchy.
        BannerAdHandle adToDestroy = this.ad;
        this.detachAd();           // Remove from hierarchy
        if (adToDestroy != null) {
            adToDestroy.destroy();
        }
    }

    public final void loadAd(BannerRequest request, BannerLoadCallback callback) {
        // Runs launchJob on the previous load's job before this load replaces it.
        launchJob();
        bd onLoadedListener = new bd(callback, this);
        vf0 sdk = (vf0) zz0.a();
        cm1 bridge = (cm1) sdk.q3.get();
        vf0 sdk2 = (vf0) zz0.a();
        xh0 builder = new xh0(sdk2.c);
        builder.d = j53.BANNER;

        // The same request object is cast to RequestCore, RequestTargeting and RequestExtras, so
        // it must implement all three or a ClassCastException follows.
        AdLoadRequest loadRequest = builder.a((RequestCore) request)
                .withTargeting((RequestTargeting) request)
                .withExtras((RequestExtras) request)
                .withBannerRequest(request)
                .setSecondaryFlag(false)
                .setPrimaryFlag(false)
                .build();

        bridge.a(new qo(loadRequest, onLoadedListener, this, true, null));
        // The job is stored after the bridge call, so the next load, detach or launchJob acts on
        // it.
        this.job = loadRequest.getJob();
    }

    public final BannerAdHandle detachAd() {
        BannerAdHandle current = this.ad;
        // adSize is left as it is, so updateMinimumSize reserves the old ad's size for the empty
        // slot.
        this.ad = null;
        removeAllViews();
        launchJob();
        updateMinimumSize();
        return current;
    }

    public final BannerAdHandle getBannerAd() {
        return ad;
    }
}
