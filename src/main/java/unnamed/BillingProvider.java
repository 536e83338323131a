/*
 * Declares what the rest of the app asks of a store. That covers listing products and subscription
 * offers, launching a purchase with a callback, and reading the premium and ready flags. Builder
 * collects the application context, the settings database and the product ids into one Config, and
 * build turns that into a BillingController. The nested Product, Offer, PricingSchedule and
 * PricingPhase types describe what can be bought and at what price.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;

import com.dralevan.griddlersplus.GrApplication;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The purchases of the app: tips, checkpoints, image imports and the premium subscription.
 * BillingController implements it over Play Billing; NONE stands until GrApplication.initAds
 * builds that, and answers unpaid.
 */
public interface BillingProvider {
    /**
     * Every list is empty and both flags are false. The launch methods do nothing, so a callback
     * passed to them is never called.
     */
    BillingProvider NONE = new BillingProvider() {
        @Override public void attach(Activity activity) { }
        @Override public List<Product> getCheckpointProducts() { return Collections.emptyList(); }
        @Override public List<Product> getTipProducts() { return Collections.emptyList(); }
        @Override public List<Product> getImportImageProducts() { return Collections.emptyList(); }
        @Override public boolean isPremiumActive() { return false; }
        @Override public boolean isReady() { return false; }
        @Override public List<Offer> getSubscriptionOffers() { return Collections.emptyList(); }
        @Override public void launchSubscription(Activity activity, String planId, String offerId, Callback callback) { }
        @Override public void launchPurchase(Activity activity, Product product, Callback callback) { }
        // Nothing to report: the callers then say that nothing can be bought.
        @Override public String getStatusMessage() { return ""; }
    };

    void attach(Activity activity);

    List<Product> getCheckpointProducts();

    List<Product> getTipProducts();

    List<Product> getImportImageProducts();

    boolean isPremiumActive();

    boolean isReady();

    List<Offer> getSubscriptionOffers();

    void launchSubscription(Activity activity, String planId, String offerId, Callback callback);

    void launchPurchase(Activity activity, Product product, Callback callback);

    String getStatusMessage();

    interface Product {
        String getFormattedPrice();
        String getCurrencyCode();
        String getDescription();
        String getName();
        float getPrice();
        String getProductId();

        /** The amount bought, the number after the last "_" of the product id. */
        default String getQuantityLabel() {
            // The text after the last underscore, e.g. "tips_amount_10" has its last "_" at index
            // 11, giving "10". An id with no underscore gives lastIndexOf -1 and so the whole id.
            return getProductId().substring(getProductId().lastIndexOf('_') + 1);
        }
    }

    interface PricingPhase {
        int getBillingPeriodDays();
        String getFormattedPrice();
        String getCurrencyCode();
        float getPrice();
    }

    interface PricingSchedule {
        List<PricingPhase> getPhases();
    }

    interface Offer {
        String getOfferId();
        String getBasePlanId();
        PricingSchedule getPricing();
    }

    /** Gets the quantity bought of each product, or null for the subscription. */
    interface Callback {
        void onComplete(Map<String, Integer> purchases);
    }

    /** What BillingController is set up with: the product ids to load and the app's settings. */
    class Config {
        public Context context;
        public PuzzleDatabase settings;
        public List<String> productIds;
    }

    class Builder {
        /**
         * Each setter fills this one Config and returns the builder so calls can chain. build
         * passes this same instance to BillingController.
         */
        private final Config config = new Config();

        /**
         * The application itself serves as the Context.
         */
        public Builder(GrApplication app) {
            config.context = app;
        }

        public Builder setDatabase(PuzzleDatabase database) {
            config.settings = database;
            return this;
        }

        public Builder setExtras(List<String> productIds) {
            config.productIds = productIds;
            return this;
        }

        public BillingProvider build() {
            return new BillingController(config);
        }
    }
}
