/*
 * Drives the home screen under Robolectric, where Play Billing never connects, and checks what the
 * billing controller, the premium sheet, the purchase dialog, the ad manager and the board's
 * banner do in that state. Every test first runs openTheHomeScreen, which resets the process-wide
 * WorkManager and settings cache. It then waits until the application's billing is a
 * BillingController reporting the unavailable message. Purchases are built from JSON by the
 * purchase helper and handed straight to handlePurchase, so premium can be switched on without a
 * store.
 */
package com.dralevan.griddlersplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.android.billingclient.api.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import unnamed.BillingController;
import unnamed.BillingProvider;

/** Premium and purchases over Play Billing with no store here, and what a purchase does. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    private GrFiltersActivity home;
    private BillingProvider billing;

    @Before
    public void openTheHomeScreen() throws Exception {
        // Cleared before the activity is built, so the new application cannot reuse WorkManager or
        // options from an earlier test.
        Screens.restartWorkManager();
        home = Robolectric.buildActivity(GrFiltersActivity.class).setup().visible().get();
        // Billing is read only after all three conditions hold, so the field below holds the
        // controller in its settled no-store state; waitFor fails the test if this never happens.
        Screens.waitFor(() -> home.adapter != null
                && home.getGrApplication().getBilling() instanceof BillingController
                && home.getString(R.string.billing_unavailable).equals(home.getGrApplication().getBilling().getStatusMessage()));
        billing = home.getGrApplication().getBilling();
    }

    /**
     * Builds a Purchase from the JSON that Play Billing parses: one product id, the given state
     * and acknowledged flag, a fixed token, quantity 1 and an empty signature. For example,
     * ("premium_membership", 0, true) gives {"productIds": ["premium_membership"],
     * "purchaseState": 0, ...}. The product is pasted in as it is, so it must contain no quote
     * characters.
     */
    private static Purchase purchase(String product, int state, boolean acknowledged) throws Exception {
        return new Purchase("{\"productIds\": [\"" + product + "\"], \"purchaseState\": " + state
                + ", \"purchaseToken\": \"token\", \"quantity\": 1, \"acknowledged\": " + acknowledged + "}", "");
    }

    @Test
    public void thePremiumSheetSaysThatThereIsNoStore() throws Exception {
        shadowOf(home).clickMenuItem(R.id.menu_premium);
        assertNotNull(Screens.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                home.getString(R.string.billing_unavailable)));
        assertFalse(billing.isPremiumActive());
    }

    @Test
    public void beforeTheStoreIsSetUpThePremiumSheetAndThePurchaseDialogSayThatNothingCanBeBought() throws Exception {
        // Putting BillingProvider.NONE into the application's billing field shows the sheet as it
        // looks before any store exists, which is the Q7 text rather than billing_unavailable.
        home.getGrApplication().billing = BillingProvider.NONE;
        shadowOf(home).clickMenuItem(R.id.menu_premium);
        assertNotNull(Screens.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), home.getString(R.string.Q7)));
        // NONE with its own tip products and a null callback gives a dialog showing
        // purchase_item_unavailable.
        GriddlerUtils.showPurchaseDialog(home, BillingProvider.NONE, BillingProvider.NONE.getTipProducts(), null);
        assertNotNull(Screens.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                home.getString(R.string.purchase_item_unavailable)));
    }

    @Test
    public void onlyAnAcknowledgedPremiumPurchaseMakesItActive() throws Exception {
        // A pending purchase (state 4) and a tip bought without a store change nothing.
        ((BillingController) billing).handlePurchase(purchase("premium_membership", 4, true));
        ((BillingController) billing).handlePurchase(purchase("tips_amount_10", 0, false));
        assertFalse(billing.isPremiumActive());
        ((BillingController) billing).handlePurchase(purchase("premium_membership", 0, true));
        assertTrue(billing.isPremiumActive());
    }

    @Test
    public void pricingPeriodsCountInDays() {
        // Months count as 30 days, years as 365 and weeks as 7, so P2W3D is 2*7+3 = 17. A string
        // that is not a period gives 0.
        assertEquals(30, GriddlerUtils.parseDurationDays("P1M"));
        assertEquals(365, GriddlerUtils.parseDurationDays("P1Y"));
        assertEquals(17, GriddlerUtils.parseDurationDays("P2W3D"));
        assertEquals(0, GriddlerUtils.parseDurationDays("monthly"));
    }

    @Test
    public void theHomeScreenStartsTheAdsButNoneLoads() throws Exception {
        unnamed.AdManager ads = (unnamed.AdManager) home.getGrApplication().getAdController();
        // The readiness checks below would mean little before start-up, so this waits for
        // initialized first.
        Screens.waitFor(() -> ads.initialized.get());
        assertFalse(ads.isRewardedReady());
        assertFalse(ads.isInterstitialReady());
        assertFalse(ads.isConsentRequired());
        android.widget.FrameLayout list = new android.widget.FrameLayout(home);
        // With no ad loaded, filling a LIST slot at position 0 adds no child, so the list keeps
        // its layout.
        ads.populateNativeAdView(list, unnamed.AdController.LayoutType.LIST, 0);
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void aPurchaseDialogWithoutAStoreSaysSo() {
        // The live controller with a no-op callback shows billing_unavailable, not the
        // purchase_item_unavailable text that NONE gives.
        GriddlerUtils.showPurchaseDialog(home, billing, billing.getTipProducts(), purchases -> { });
        assertNotNull(Screens.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                home.getString(R.string.billing_unavailable)));
    }

    @Test
    public void premiumTakesTheBannerOffTheBoard() throws Exception {
        GridActivity board = Screens.openPuzzle(new android.content.Intent(home, GridActivity.class).putExtra("id", 1L)).get();
        android.widget.FrameLayout banner = board.findViewById(R.id.a);
        // The stand-in has no ad unit, so a view stands where its banner would be.
        banner.addView(new android.view.View(board));
        // Without premium, updateAdBanner leaves the frame's existing child in place.
        board.updateAdBanner();
        assertEquals(1, banner.getChildCount());

        ((BillingController) billing).handlePurchase(purchase("premium_membership", 0, true));
        // After an acknowledged premium purchase, the same call empties the frame.
        board.updateAdBanner();
        assertEquals(0, banner.getChildCount());
    }
}
