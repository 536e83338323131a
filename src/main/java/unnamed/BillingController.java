/*
 * Wraps the Play Billing client for one-time products and the premium_membership subscription. The
 * constructor builds the client and starts connecting; SetupListener then fills productDetailsById
 * and passes owned purchases back through the same update listener, so purchases reported with an
 * OK result reach handlePurchase whether they are new or restored. Product lists and launch
 * methods read that shared map, and each launch stores a one-shot callback that handlePurchase
 * fires after consuming a one-time product or acknowledging a sku_remove_ads or premium_membership
 * purchase. Premium status comes from a purchase time kept in the default SharedPreferences.
 */
package unnamed;

import android.preference.PreferenceManager;
import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import com.dralevan.griddlersplus.GriddlerUtils;
import com.dralevan.griddlersplus.R;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Shares its state with SetupListener, which writes into statusMessage and productDetailsById as
 * billingClient's queries return.
 */
public class BillingController implements BillingProvider {
    public final BillingProvider.Config config;
    public final SharedPreferences prefs;
    /**
     * Set by launchSubscription and cleared once handlePurchase has fired it after a successful
     * acknowledgement; a second launch before that replaces it.
     */
    public BillingProvider.Callback acknowledgeCallback;
    /**
     * Set by launchPurchase and cleared after its first successful consume; it receives product
     * ids mapped to the purchase quantity.
     */
    public BillingProvider.Callback consumeCallback;
    public static final String TAG = "BillingController";
    /**
     * Starts as the localized connecting text, becomes empty once product details arrive, or holds
     * an error text when setup fails.
     */
    public String statusMessage;
    /**
     * Stays null if construction throws, which isReady checks for.
     */
    public BillingClient billingClient;

    /**
     * Concurrent because billing callbacks write it while UI calls read it; keyed by product id,
     * so later details for the same id replace earlier ones.
     */
    public final Map<String, ProductDetails> productDetailsById = new ConcurrentHashMap<>();

    public BillingController(BillingProvider.Config config) {
        this.config = config;
        prefs = PreferenceManager.getDefaultSharedPreferences(config.context);
        try {
            statusMessage = config.context.getString(R.string.billing_connecting);
            // Purchases are handled only for an OK result with a non-null list, each passed to
            // handlePurchase in turn. SetupListener reuses this listener for the purchases it
            // queries at startup.
            PurchasesUpdatedListener listener = (billingResult, purchases) -> {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                    for (Purchase purchase : purchases) {
                        handlePurchase(purchase);
                    }
                }
            };

            billingClient = BillingClient.newBuilder(config.context)
                    .setListener(listener)
                    .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                    .build();
            // Connecting is asynchronous, so product lists stay empty and statusMessage keeps the
            // connecting text until SetupListener's queries return.
            billingClient.startConnection(new SetupListener(this, listener, config));
        } catch (Exception error) {
            // Any failure here is only logged, leaving the controller with no products.
            Log.e(TAG, "Error while starting iab.", error);
        }
    }

    /**
     * No setup is done per activity; each launch method takes the activity as an argument.
     */
    @Override
    public void attach(Activity activity) {
    }

    @Override
    public List<BillingProvider.Product> getCheckpointProducts() {
        return getProductsWithPrefix("checkpoint_enable");
    }

    @Override
    public List<BillingProvider.Product> getTipProducts() {
        return getProductsWithPrefix("tips_amount_");
    }

    @Override
    public boolean isPremiumActive() {
        // The stored value is the time a premium or ads purchase was last acknowledged or seen
        // acknowledged; the default comes from PuzzleDatabase.
        long expirationDate = prefs.getLong(
                config.context.getString(R.string.pref_premium_purchase_time),
                (Long) PuzzleDatabase.getDefault(R.string.pref_premium_purchase_time));
        // 86400000 ms is one day, passed to GriddlerUtils.isExpired along with the stored time;
        // premium counts as active while that check returns false.
        return !GriddlerUtils.isExpired(expirationDate, 86400000L);
    }

    @Override
    public void launchSubscription(Activity activity, String planId, String offerId, BillingProvider.Callback callback) {
        // Returns without doing anything when subscription details have not loaded yet or carry no
        // offers.
        ProductDetails details = productDetailsById.get("premium_membership");
        if (details == null ||
                details.getSubscriptionOfferDetails() == null) {
            return;
        }
        // Objects.equals lets a null planId or offerId match an offer whose id is also null.
        for (ProductDetails.SubscriptionOfferDetails offer : details.getSubscriptionOfferDetails()) {
            if (!Objects.equals(planId, offer.getBasePlanId()) ||
                    !Objects.equals(offerId, offer.getOfferId())) {
                continue;
            }

            // Only the first offer matching both ids is launched; its offer token tells the
            // billing flow which offer to charge.
            billingClient.launchBillingFlow(
                    activity,
                    BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(
                                    List.of(BillingFlowParams.ProductDetailsParams.newBuilder()
                                            .setProductDetails(details)
                                            .setOfferToken(offer.getOfferToken())
                                            .build()))
                            .build());
            // The callback is stored after the flow starts and is fired from handlePurchase's
            // acknowledgement, not here.
            acknowledgeCallback = callback;
            break;
        }
    }

    @Override
    public boolean isReady() {
        return billingClient != null && billingClient.isReady();
    }

    @Override
    public List<BillingProvider.Offer> getSubscriptionOffers() {
        List<BillingProvider.Offer> result = new ArrayList<>();

        ProductDetails details = productDetailsById.get("premium_membership");
        // Missing details give an empty list rather than null.
        if (details == null || details.getSubscriptionOfferDetails() == null) {
            return result;
        }

        for (ProductDetails.SubscriptionOfferDetails offer : details.getSubscriptionOfferDetails()) {
            result.add(new SubscriptionOffer(this, offer));
        }

        // Offers are ordered by the billing period of their first pricing phase, shortest first,
        // so a 7-day phase sorts before a 30-day one; an offer with no phases compares equal to
        // any other.
        result.sort((a, b) -> a.getPricing().getPhases().isEmpty() || b.getPricing().getPhases().isEmpty()
                ? 0
                : Integer.compare(
                ((BillingProvider.PricingPhase) a.getPricing().getPhases().get(0)).getBillingPeriodDays(),
                ((BillingProvider.PricingPhase) b.getPricing().getPhases().get(0)).getBillingPeriodDays()
        ));

        return result;
    }

    @Override
    public void launchPurchase(Activity activity, BillingProvider.Product product, BillingProvider.Callback callback) {
        // Matches on the product's id rather than the map key and launches only the first match;
        // an id not in the map launches nothing.
        for (String idProduct : productDetailsById.keySet()) {
            ProductDetails details = productDetailsById.get(idProduct);
            if (details == null) {
                continue;
            }
            if (Objects.equals(product.getProductId(), details.getProductId())) {
                billingClient.launchBillingFlow(
                        activity,
                        BillingFlowParams.newBuilder()
                                .setProductDetailsParamsList(
                                        List.of(BillingFlowParams.ProductDetailsParams.newBuilder()
                                                .setProductDetails(details)
                                                .build()))
                                .build());
                // Stored for handlePurchase's consume step, replacing any earlier callback still
                // waiting.
                consumeCallback = callback;
                break;
            }
        }
    }

    @Override
    public String getStatusMessage() {
        return statusMessage;
    }

    @Override
    public List<BillingProvider.Product> getImportImageProducts() {
        return getProductsWithPrefix("import_image_amount_");
    }

    /**
     * Builds a product for each map key that starts with prefix; each one is a view whose getters
     * read the ProductDetails on every call.
     */
    public final List<BillingProvider.Product> getProductsWithPrefix(String prefix) {
        List<BillingProvider.Product> result = new ArrayList<BillingProvider.Product>();

        for (String productId : productDetailsById.keySet()) {
            if (productId.startsWith(prefix)) {
                ProductDetails details = productDetailsById.get(productId);
                if (details != null) {
                    result.add(new BillingProvider.Product() {
                        @Override
                        public String getFormattedPrice() {
                            return details.getOneTimePurchaseOfferDetails().getFormattedPrice();
                        }

                        @Override
                        public String getCurrencyCode() {
                            return details.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
                        }

                        @Override
                        public String getDescription() {
                            return details.getDescription();
                        }

                        @Override
                        public String getName() {
                            return details.getName();
                        }

                        @Override
                        public float getPrice() {
                            // Micros are millionths of the currency unit, so 1990000 gives 1.99.
                            return (float) details.getOneTimePurchaseOfferDetails().getPriceAmountMicros() / 1000000;
                        }

                        @Override
                        public String getProductId() {
                            return details.getProductId();
                        }
                    });
                }
            }
        }

        // Sorts by the number after the last underscore so amounts order numerically:
        // tips_amount_5 (5) comes before tips_amount_10 (10), which plain string order would
        // reverse.
        result.sort((a, b) -> {
            int aIndex = 0, bIndex = 0;
            try{
                // A suffix that is not an integer, as in checkpoint_enable, leaves the index at 0.
                aIndex = Integer.parseInt(a.getProductId().substring(a.getProductId().lastIndexOf("_") + 1));
            } catch (Exception ignored) {
            }
            try{
                bIndex = Integer.parseInt(b.getProductId().substring(b.getProductId().lastIndexOf("_") + 1));
            } catch (Exception ignored) {
            }
            return Integer.compare(aIndex, bIndex);
        });

        return result;
    }

    /**
     * Called for each purchase from the update listener, for new purchases and for those returned
     * by the startup queries.
     */
    public final void handlePurchase(Purchase purchase) {
        try {
            // Pending and unspecified states are ignored, so a pending purchase is handled when it
            // is reported again as PURCHASED.
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                return;
            }
            // Any product other than sku_remove_ads and premium_membership is consumed, which lets
            // the same product be bought again.
            if (!purchase.getProducts().contains("sku_remove_ads") &&
                    !purchase.getProducts().contains("premium_membership")) {

                billingClient.consumeAsync(
                        ConsumeParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build(),
                        (billingResult, purchaseToken) -> {
                            // The callback runs only on an OK consume; on failure it stays set.
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                                    && consumeCallback != null) {
                                // Maps each product in the purchase to the purchase quantity, e.g.
                                // {tips_amount_5: 2} for two units.
                                Map<String, Integer> result = new HashMap<>();

                                for (String productId : purchase.getProducts()) {
                                    result.put(productId, purchase.getQuantity());
                                }

                                consumeCallback.onComplete(result);
                                // Cleared so a later consume, such as one for a restored purchase,
                                // does not fire it again.
                                consumeCallback = null;
                            }
                        });
            } else {
                // An unacknowledged sku_remove_ads or premium_membership purchase is acknowledged
                // first, and the purchase time is written only after the acknowledgement returns
                // OK.
                if (!purchase.isAcknowledged()) {
                    billingClient.acknowledgePurchase(
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build(),
                            billingResult -> {
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    prefs.edit()
                                            .putLong(
                                                    config.context.getString(R.string.pref_premium_purchase_time),
                                                    System.currentTimeMillis())
                                            .apply();

                                    if (acknowledgeCallback != null) {
                                        // Fired with null because there is no quantity to report.
                                        acknowledgeCallback.onComplete(null);
                                        acknowledgeCallback = null;
                                    }
                                }
                            });
                } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    // A purchase that is already acknowledged, such as one seen again in the
                    // startup query, moves the stored time that isPremiumActive checks to now.
                    prefs.edit()
                            .putLong(
                                    config.context.getString(R.string.pref_premium_purchase_time),
                                    System.currentTimeMillis())
                            .apply();
                }
            }
        } catch (Exception error) {
            // Errors are logged, and the purchase is handled again the next time it is reported.
            Log.e(TAG, "Error while checking purchase.", error);
        }
    }
}
