/*
 * Presents one Play Billing pricing phase of a subscription offer as a
 * BillingProvider.PricingPhase, turning its billing period into days and its price from micros
 * into currency units.
 */
package unnamed;

import com.android.billingclient.api.ProductDetails;

import com.dralevan.griddlersplus.GriddlerUtils;

// Localized product pricing phase
public class PricingPhaseInfo implements BillingProvider.PricingPhase {
    public final ProductDetails.PricingPhase phase;
    public final SubscriptionOffer offer;

    public PricingPhaseInfo(SubscriptionOffer offer, ProductDetails.PricingPhase phase) {
        this.phase = phase;
        this.offer = offer;
    }

    @Override
    public int getBillingPeriodDays() {
        // Turns the phase's billing period string into a day count, which BillingController uses
        // to order offers.
        return GriddlerUtils.parseDurationDays(
                phase.getBillingPeriod());
    }

    @Override
    public String getFormattedPrice() {
        return phase.getFormattedPrice();
    }

    @Override
    public String getCurrencyCode() {
        return phase.getPriceCurrencyCode();
    }

    @Override
    public float getPrice() {
        // For example, 4990000 micros becomes 4.99.
        return (float) phase.getPriceAmountMicros() / 1000000;
    }
}
