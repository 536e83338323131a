/*
 * Adapts one subscription offer from product details to BillingProvider.Offer, exposing its ids
 * and a pricing schedule built from its pricing phases.
 */
package unnamed;

import com.android.billingclient.api.ProductDetails;

import java.util.ArrayList;
import java.util.List;

// Localized product subscription offer
public class SubscriptionOffer implements BillingProvider.Offer {
    public final ProductDetails.SubscriptionOfferDetails offerDetails;
    public final BillingController billingController;

    public SubscriptionOffer(BillingController billingController, ProductDetails.SubscriptionOfferDetails offerDetails) {
        this.offerDetails = offerDetails;
        this.billingController = billingController;
    }

    @Override
    public String getOfferId() {
        return offerDetails.getOfferId();
    }

    @Override
    public String getBasePlanId() {
        return offerDetails.getBasePlanId();
    }

    @Override
    public BillingProvider.PricingSchedule getPricing() {
        // Each call on the returned schedule builds a new list in the phases' order, so callers
        // such as the offer sort in BillingController rebuild it on every comparison.
        return () -> {
            List<BillingProvider.PricingPhase> result = new ArrayList<>();

            for (ProductDetails.PricingPhase phase : offerDetails.getPricingPhases().getPricingPhaseList()) {
                // Inside the lambda, this still refers to the SubscriptionOffer.
                result.add(new PricingPhaseInfo(this, phase));
            }

            return result;
        };
    }
}
