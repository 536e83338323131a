/*
 * Responds to the billing connection finishing by loading what BillingController needs. On success
 * it queries owned one-time and subscription purchases through the controller's update listener.
 * It then requests details for premium_membership and for each configured one-time product,
 * storing them in the controller's shared map and clearing its status text. On failure it puts an
 * error text in the status message instead. Each query is asynchronous, so products appear in the
 * map as their answers arrive, in no fixed order.
 */
package unnamed;

import java.util.List;
import android.util.Log;

import com.dralevan.griddlersplus.R;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

/**
 * Holds the controller whose billingClient, productDetailsById and statusMessage it uses and
 * updates.
 */
public class SetupListener implements BillingClientStateListener {
    public final PurchasesUpdatedListener listener;
    public final BillingProvider.Config config;
    public final BillingController billingController;

    public SetupListener(BillingController billingController, PurchasesUpdatedListener listener, BillingProvider.Config config) {
        this.listener = listener;
        this.config = config;
        this.billingController = billingController;
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        try {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                // Owned one-time products pass through the same listener as new purchases, so an
                // unconsumed one is consumed and a waiting callback runs.
                billingController.billingClient.queryPurchasesAsync(
                        QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                        listener::onPurchasesUpdated);

                // Owned subscriptions go the same way; for an already acknowledged premium
                // purchase this refreshes the stored purchase time.
                billingController.billingClient.queryPurchasesAsync(
                        QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
                        listener::onPurchasesUpdated);

                // premium_membership is a subscription, so it is queried as SUBS, separately from
                // the INAPP products below.
                billingController.billingClient.queryProductDetailsAsync(
                        QueryProductDetailsParams.newBuilder()
                                .setProductList(
                                        List.of(QueryProductDetailsParams.Product.newBuilder()
                                                .setProductId("premium_membership")
                                                .setProductType(BillingClient.ProductType.SUBS)
                                                .build()))
                                .build(),
                        (billingResult1, productDetailsResult) -> {
                            // Details are stored only when the list is not empty; clearing
                            // statusMessage marks the store as loaded.
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK &&
                                    !productDetailsResult.getProductDetailsList().isEmpty()) {
                                billingController.statusMessage = "";

                                for (ProductDetails productDetails : productDetailsResult.getProductDetailsList()) {

                                    billingController.productDetailsById.put(
                                            productDetails.getProductId(),
                                            productDetails);
                                }
                            }
                        });

                // One query per configured id; each answer adds only its own product, so a failure
                // for one id leaves the others.
                for (String productId : config.productIds) {
                    billingController.billingClient.queryProductDetailsAsync(
                            QueryProductDetailsParams.newBuilder()
                                    .setProductList(
                                            List.of(QueryProductDetailsParams.Product.newBuilder()
                                                    .setProductId(productId)
                                                    .setProductType(BillingClient.ProductType.INAPP)
                                                    .build()))
                                    .build(),
                            (billingResult1, productDetailsResult) -> {
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK &&
                                        !productDetailsResult.getProductDetailsList().isEmpty()) {
                                    billingController.statusMessage = "";

                                    for (ProductDetails productDetails : productDetailsResult.getProductDetailsList()) {
                                        // Products whose description starts with "!" are skipped unless the setting allows them
                                        if (productDetails.getDescription().startsWith("!") &&
                                                !config.settings.getBoolean(R.string.pref_show_hidden_products)) {
                                            continue;
                                        }
                                        // A kept product overwrites any earlier entry with the
                                        // same id.
                                        billingController.productDetailsById.put(
                                                productDetails.getProductId(),
                                                productDetails);
                                    }
                                }
                            });
                }
            } else {
                // BILLING_UNAVAILABLE gets the localized message; any other code shows the raw
                // result text.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
                    billingController.statusMessage = config.context.getString(R.string.billing_unavailable);
                } else {
                    billingController.statusMessage = billingResult.toString();
                }
                // The debug message is logged for every setup that does not succeed.
                Log.e(BillingController.TAG, billingResult.getDebugMessage());
            }
        } catch (Exception error) {
            Log.e(BillingController.TAG, "Error while starting iab.", error);
        }
    }

    /**
     * A disconnect does nothing here; BillingController.isReady reads the client's own ready
     * state.
     */
    @Override
    public void onBillingServiceDisconnected() {
    }
}
