/*
 * Builds a subscription picker in its constructor from the billing provider's offers. When billing
 * is not ready or has no offers, it shows a message-only sheet; otherwise it inflates a layout
 * holding a feature pager and rows of product cards. Each card shows a title, the first pricing
 * phase's price, and a saving measured against the first offer's daily price. Selection lives in
 * the views themselves (each CardView's selected flag and the shared title text), and the positive
 * button later walks those same views to decide what to launch. Everything is passed to
 * BottomSheetBuilder.build(this) once all buttons are added.
 */
package com.dralevan.griddlersplus;

import unnamed.BillingProvider;
import android.app.Activity;
import android.graphics.Color;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;


/**
 * Bottom sheet that shows one card per group from the billing provider's getSubscriptionOffers(), three cards per row, above a
 * pager of feature pages. The positive button passes each selected card's group to launchSubscription().
 */
public class PackageChoiceSheet extends BottomSheetDialog {

    public static final String TAG = "PackageChoiceSheet";
    public final GrApplication app;

    /**
     * A waitMillis above zero adds an extra button that stores its negative under setting c5; zero
     * or less leaves that button out.
     */
    public PackageChoiceSheet(Activity activity, long waitMillis) {
        super(activity);

        // The application context is cast to GrApplication, so any other Application class would
        // throw ClassCastException here.
        app = (GrApplication) activity.getApplicationContext();

        final BillingProvider billing = app.getBilling();
        List<BillingProvider.Offer> groups = billing.getSubscriptionOffers();
        // If isReady() is false or there are no groups, only a message sheet is shown. It uses getStatusMessage() when
        // that is non-empty and string Q7 otherwise. Returning here also keeps groups.get(0) below
        // from seeing an empty list.
        if (!billing.isReady() || groups.isEmpty()) {
            new BottomSheetBuilder(activity)
                    .addMessage(!billing.getStatusMessage().isEmpty() ? billing.getStatusMessage()
                            : activity.getString(R.string.Q7))
                    .addButton(R.string.U)
                    .setTitle(R.string.I3)
                    .build(this);
            return;
        }

        final LayoutInflater inflater = LayoutInflater.from(activity);
        // Inflated with no parent, so the root's layout params take effect only once setCustomView
        // attaches the view.
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.sheet_package_choice, null);
        // Pager setup has its own try block. A malformed page JSON is logged, and the sheet is
        // still built without pager content, because the adapter is set only after every page
        // parses.
        try {
            TextView tvAction = view.findViewById(R.id.N3);
            tvAction.setText(R.string.b8);

            final List<JSONObject> pages = new ArrayList<>();
            // Each entry of array c is one JSON object. A page is kept when it has no enabled key
            // or enabled is true, so only an explicit false drops it.
            for (String pageJson : activity.getResources().getStringArray(R.array.c)) {
                JSONObject pageObj = new JSONObject(pageJson);
                if (!pageObj.has("enabled") || pageObj.getBoolean("enabled")) {
                    pages.add(pageObj);
                }
            }

            ViewPager2 pager = view.findViewById(R.id.n4);
            pager.setAdapter(new RecyclerView.Adapter<PageViewHolder>() {

                @NonNull
                @Override
                public PageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                    return new PageViewHolder(inflater.inflate(R.layout.page_package, parent, false));
                }

                // A missing icon, title or dscrp key makes bind throw JSONException. It is logged
                // here, so one bad page leaves its holder unbound instead of breaking the list.
                public void bindPage(@NonNull PageViewHolder holder, int position) {
                    try {
                        JSONObject pageObj = pages.get(position);
                        holder.bind(pageObj);
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }

                @Override
                public void onBindViewHolder(@NonNull PageViewHolder holder, int position) {
                    bindPage(holder, position);
                }

                @Override
                public int getItemCount() {
                    return pages.size();
                }
            });
            CircleIndicator indicator = view.findViewById(R.id.L);
            indicator.setViewPager(pager);
            // With one page or none there is nothing to swipe, so the dots are hidden.
            indicator.setVisibility(pages.size() > 1 ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        // Rows of cards are appended to this container. Both positive-button callbacks iterate it
        // and cast every child to a LinearLayout row.
        LinearLayout llChoiceWrap = view.findViewById(R.id.r1);
        TextView tvPackageTitle = view.findViewById(R.id.W3);

        // When isPremiumActive() is true, every card and the positive button are disabled.
        if (billing.isPremiumActive()) {
            tvPackageTitle.setText(R.string.i8);
        }
        // One LayoutParams object is shared by every card: zero width with a weight of
        // 1/max(count, 3), e.g. 1/3 for two or three offers and 1/4 for four.
        ViewGroup.MarginLayoutParams lpCard = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.MATCH_PARENT,
                1f / Math.max(groups.size(), 3));
        lpCard.setMargins(20, 20, 20, 20);
        // The first offer's first phase sets the baseline daily price. A 30-day phase priced 3
        // gives baseDays 30 and minPrice 0.1. Every offer is read through its first phase only.
        int baseDays = groups.get(0).getPricing().getPhases().get(0).getBillingPeriodDays();
        float minPrice = groups.get(0).getPricing().getPhases().get(0).getPrice() / baseDays;
        // Offers are split into rows of three. Seven offers give ceil(7/3) = 3 rows holding 3, 3
        // and 1 cards, with the last subList bounded by groups.size().
        for (int i = 0; i < Math.ceil(((double) groups.size()) / 3); i++) {
            final LinearLayout llChoice = new LinearLayout(activity);
            for (final BillingProvider.Offer group : groups.subList(i * 3, Math.min((i + 1) * 3, groups.size()))) {
                final CardView cardView = (CardView) inflater.inflate(R.layout.card_product, null);
                // The offer is kept in the card's tag, and the positive button reads it back from
                // there rather than from the list.
                cardView.setTag(group);

                cardView.setCardBackgroundColor(ColorRole.BAR_AREA.color);
                // The layout's elevation is captured before any change, so each reset restores it
                // and a selection halves it.
                final float cardElevation = cardView.getCardElevation();

                if (billing.isPremiumActive()) {
                    cardView.setEnabled(false);
                    cardView.setCardBackgroundColor(Color.LTGRAY);
                }

                final BillingProvider.PricingPhase phase = group.getPricing().getPhases().get(0);
                int count = phase.getBillingPeriodDays();
                // The title string is looked up as "text_" plus getBasePlanId() with dashes turned into
                // underscores. If there is no such resource (id 0), the raw base plan id is shown.
                int resId = GriddlerUtils.getResourceId(activity,
                        "text_" + group.getBasePlanId().replace("-", "_"), "string");
                String title = resId == 0 ? group.getBasePlanId()
                        : activity.getString(resId);
                ((TextView) cardView.findViewById(R.id.i4)).setText(title);
                ((TextView) cardView.findViewById(R.id.j4)).setText(phase.getFormattedPrice());

                // Saving against the baseline unit price, rounded up. For example, baseline 0.2,
                // count 50 and price 8 give ceil((1 - 8/10) * 100) = 20. A negative value means
                // dearer and gets "↑". Zero hides the second line. In the line below, count / baseDays
                // is integer division: 8 / (50 / 10) = 1.6.
                int percent = (int) Math.ceil((1.0 - phase.getPrice() / (minPrice * count)) * 100);
                ((TextView) cardView.findViewById(R.id.k4)).setText(String.format("%s\n%s",
                        activity.getString(R.string.d8, phase.getCurrencyCode(),
                                phase.getPrice() / (count / baseDays)),
                        percent == 0 ? "" : activity.getString(R.string.e8, percent,
                                percent > 0 ? "↓" : "↑")));
                // Selection is exclusive within a row only: the loop resets the cards in this
                // card's own llChoice, so cards in other rows keep their state and the positive
                // button may launch several. selected is read before the reset, so a second click
                // on a selected card deselects it and clears the title.
                cardView.setOnClickListener(v -> {
                    boolean selected = cardView.isSelected();
                    for (int childIndex = 0; childIndex < llChoice.getChildCount(); childIndex++) {
                        if (!(llChoice.getChildAt(childIndex) instanceof CardView)) {
                            continue;
                        }
                        CardView cvChoice = (CardView) llChoice.getChildAt(childIndex);
                        cvChoice.setSelected(false);
                        cvChoice.setCardElevation(cardElevation);
                        cvChoice.setCardBackgroundColor(ColorRole.BAR_AREA.color);
                    }
                    if (!selected) {
                        cardView.setSelected(true);
                        cardView.setCardElevation(cardElevation / 2f);
                        // Subtracting 0x111100 from the ARGB int lowers the red and green bytes of
                        // the bar colour to mark the selected card.
                        cardView.setCardBackgroundColor(ColorRole.BAR_AREA.color - 0x111100);
                        tvPackageTitle.setText(Html.fromHtml(activity.getString(R.string.N3,
                                phase.getFormattedPrice(), title)));
                        // The title's tag holds the expanded state. Null shows only the N3 line,
                        // true appends M3 after a blank line, and each tap flips it. Every
                        // selection installs a new listener bound to that card's price and title.
                        tvPackageTitle.setOnClickListener(titleView -> {
                            if (tvPackageTitle.getTag() == null) {
                                tvPackageTitle.setTag(true);
                                tvPackageTitle.setText(String.format("%s\n\n%s",
                                        Html.fromHtml(activity.getString(R.string.N3,
                                                phase.getFormattedPrice(), title)),
                                        activity.getString(R.string.M3)));
                            } else {
                                tvPackageTitle.setTag(null);
                                tvPackageTitle.setText(Html.fromHtml(activity.getString(R.string.N3,
                                        phase.getFormattedPrice(), title)));
                            }
                        });
                    } else {
                        tvPackageTitle.setText(null);
                    }
                });
                llChoice.addView(cardView, lpCard);
            }
            llChoiceWrap.addView(llChoice, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // The first callback calls launchSubscription for every selected card across all rows,
        // passing base plan id, offer id and null. The second reports whether any card is selected
        // at all.
        BottomSheetBuilder sheetBuilder = new BottomSheetBuilder(activity)
                .setTitle(R.string.I3)
                .addButton(R.string.V, !billing.isPremiumActive(), dialogInterface -> {
                    for (int i = 0; i < llChoiceWrap.getChildCount(); i++) {
                        LinearLayout llChoice = (LinearLayout) llChoiceWrap.getChildAt(i);
                        for (int childIndex = 0; childIndex < llChoice.getChildCount(); childIndex++) {
                            if (!(llChoice.getChildAt(childIndex) instanceof CardView)) {
                                continue;
                            }
                            CardView cvChoice = (CardView) llChoice.getChildAt(childIndex);
                            if (!cvChoice.isSelected()) {
                                continue;
                            }
                            final BillingProvider.Offer group = (BillingProvider.Offer) cvChoice.getTag();
                            billing.launchSubscription(activity, group.getBasePlanId(), group.getOfferId(), null);
                        }
                    }
                }, dialogInterface -> {
                    for (int i = 0; i < llChoiceWrap.getChildCount(); i++) {
                        LinearLayout llChoice = (LinearLayout) llChoiceWrap.getChildAt(i);
                        for (int childIndex = 0; childIndex < llChoice.getChildCount(); childIndex++) {
                            if (!(llChoice.getChildAt(childIndex) instanceof CardView)) {
                                continue;
                            }
                            CardView cvChoice = (CardView) llChoice.getChildAt(childIndex);
                            if (cvChoice.isSelected()) {
                                return true;
                            }
                        }
                    }
                    return false;
                })
                .setCustomView(view);
        if (waitMillis > 0) {
            // The second callback here always returns true. The first saves -waitMillis through
            // getDatabase(false).
            sheetBuilder.addButton(R.string.G, dialogInterface ->
                            app.getDatabase(false)
                                    .putSetting(R.string.c5, -waitMillis)
                    , dialogInterface -> true);
        }

        sheetBuilder.build(this);
    }

    /**
     * Holds a feature page's icon and text views, looked up once per inflated page_package view so
     * that rebinding only sets content.
     */
    public static class PageViewHolder extends RecyclerView.ViewHolder {

        public final ImageView icon;
        public final TextView title;

        public PageViewHolder(@NonNull View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.S0);
            title = itemView.findViewById(R.id.B3);
        }

        /**
         * The icon is resolved by drawable name from the page's icon key, and title and dscrp are
         * joined by a blank line. getString throws JSONException for a missing key.
         */
        public void bind(JSONObject pageObj) throws JSONException {
            icon.setImageResource(GriddlerUtils.getResourceId(itemView.getContext(),
                    pageObj.getString("icon"), "drawable"));
            title.setText(String.format("%s\n\n%s",
                    pageObj.getString("title"), pageObj.getString("dscrp")));
        }
    }

}
