/*
 * Builds and shows the shop dialog, with one entry per product priced from live SKU details. show
 * wraps an AlertDialog in an in-place dialog fragment. fillContent asks for prices of the three
 * product IDs that InAppShop currently picks, then either fills the entry container or shows the
 * error text. Each entry expands into this app's feature list or, for bundles, into a nested list
 * of bundled apps whose rows line up with the icon stripe, because both skip unreleased apps.
 * Buying goes back through InAppShop.showGooglePlayShop, so InAppShop.init must have run first.
 */
package com.jalnetra.wearlibrary.phone.marketing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.phone.features.Analytics;
import com.jalnetra.wearlibrary.phone.googleservices.GooglePlayInAppBillingService;
import com.jalnetra.wearlibrary.phone.util.InPlaceDialogFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class InAppShopPopup {

    public static void show(final Activity parent, final String launchSource) {
        new InPlaceDialogFragment.Content() {
            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState) {
                final View content = LayoutInflater.from(parent).inflate(R.layout.dialog_shop_popup, null);
                final AlertDialog alertDialog = new AlertDialog.Builder(parent)
                        .setView(content)
                        .create();
                fillContent(parent, alertDialog, content, launchSource);
                // Touching outside the dialog dismisses it.
                alertDialog.setCanceledOnTouchOutside(true);
                return alertDialog;
            }
        }.show(parent.getFragmentManager(), "shop");
    }

    private static void fillContent(final Activity parent, final AlertDialog alertDialog, final View content, final String launchSource) {
        // The IDs are chosen once here, so the discounted or regular choice stays fixed for this
        // dialog, and the same IDs are used for the price lookup and for the purchase.
        final String fullVersionProductId = InAppShop.getInstance().getFullVersionProductId();
        final String flatBundleProductId = InAppShop.getInstance().getFlatBundleProductId();
        final String essentialsBundleProductId = InAppShop.getInstance().getEssentialsBundleProductId();

        Analytics.logEvent(parent, "Conversion_ShowShopFrom", "ShowShopFrom: " + launchSource);
        Analytics.logEvent(parent, "Conversion_ShowShopFor", "ShowShop: " + fullVersionProductId + " " + essentialsBundleProductId + " " + flatBundleProductId);
        // Asynchronous: entries appear only when a callback runs, and each callback clears the
        // entry container first.
        InAppShop.getInstance().getSkuDetails(Arrays.asList(fullVersionProductId, flatBundleProductId, essentialsBundleProductId), new GooglePlayInAppBillingService.GetSkuDetailsCallback() {
            @Override
            public void onSuccess(Map<String, GooglePlayInAppBillingService.SkuDetails> skuDetails) {
                ScrollView shopPopupScrollView = (ScrollView) content.findViewById(R.id.shopPopupScrollView);
                ViewGroup shopPopupEntries = (ViewGroup) content.findViewById(R.id.shopPopupEntries);
                shopPopupEntries.removeAllViews();

                // Single full version owners are not offered the full version again and see the
                // bundles as upgrades. Badge values: 50 for the full version, 33 for the bundles,
                // 0 for no badge.
                if(!InAppShop.getInstance().isSingleFullVersion()) {
                    addShopEntry(parent, alertDialog, shopPopupScrollView, shopPopupEntries, skuDetails, fullVersionProductId,
                            R.string.shop_full_version,
                            InAppShop.getInstance().isFullVersionSale() ? R.string.shop_full_version_description_50 : R.string.shop_full_version_description,
                            InAppShop.getInstance().isFullVersionSale() ? 50 : 0, null, false, launchSource);
                }

                // Essentials is shown only when the ShowEssentialsBundle split test returns true;
                // the flat bundle is always shown.
                if(Analytics.SplitTest.testBoolean(parent, "ShowEssentialsBundle")) {
                    if (InAppShop.getInstance().isSingleFullVersion()) {
                        addShopEntry(parent, alertDialog, shopPopupScrollView, shopPopupEntries, skuDetails, essentialsBundleProductId,
                                R.string.shop_essentials,
                                R.string.shop_app_upgrade_to_essentials_description,
                                InAppShop.getInstance().isEssentialsBundleSale() ? 33 : 0, InAppShop.getInstance().getEssentialsBundleApps(), false, launchSource);
                    } else {
                        addShopEntry(parent, alertDialog, shopPopupScrollView, shopPopupEntries, skuDetails, essentialsBundleProductId,
                                R.string.shop_essentials,
                                InAppShop.getInstance().isEssentialsBundleSale() ? R.string.shop_app_essentials_description_33 : R.string.shop_app_essentials_description,
                                InAppShop.getInstance().isEssentialsBundleSale() ? 33 : 0, InAppShop.getInstance().getEssentialsBundleApps(), false, launchSource);
                    }
                }

                if (InAppShop.getInstance().isSingleFullVersion()) {
                    addShopEntry(parent, alertDialog, shopPopupScrollView, shopPopupEntries, skuDetails, flatBundleProductId,
                            R.string.shop_flat,
                            R.string.shop_app_upgrade_to_flat_description,
                            InAppShop.getInstance().isFlatBundleSale() ? 33 : 0, InAppShop.getInstance().getFlatBundleApps(parent), true, launchSource);
                } else {
                    addShopEntry(parent, alertDialog, shopPopupScrollView, shopPopupEntries, skuDetails, flatBundleProductId,
                            R.string.shop_flat,
                            InAppShop.getInstance().isFlatBundleSale() ? R.string.shop_app_flat_description_33 : R.string.shop_app_flat_description,
                            InAppShop.getInstance().isFlatBundleSale() ? 33 : 0, InAppShop.getInstance().getFlatBundleApps(parent), true, launchSource);
                }
            }

            @Override
            public void onError(String error) {
                // On error no entry remains, and the billing service's message takes the place of
                // the list.
                ViewGroup shopPopupEntries = (ViewGroup) content.findViewById(R.id.shopPopupEntries);
                shopPopupEntries.removeAllViews();

                TextView shopPopupErrorMessage = (TextView) content.findViewById(R.id.shopPopupErrorMessage);
                shopPopupErrorMessage.setText(error);
                shopPopupErrorMessage.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Requires skuDetails to hold productId; a missing entry gives null and the price read throws.
     * Tapping the entry dismisses the dialog before a non-subscription purchase of that ID starts.
     */
    private static void addShopEntry(final Activity parent, final AlertDialog alertDialog, final ScrollView shopPopupScrollView, final ViewGroup shopPopupEntries, Map<String, GooglePlayInAppBillingService.SkuDetails> skuDetails, final String productId, int title, int description, int specialSale, final List<JalnetraWearApps.App> bundleApps, final boolean isAppFlatBundle, final String launchSource) {
        String price = skuDetails.get(productId).price;
        addShopEntry(parent, shopPopupScrollView, shopPopupEntries, title, description, price, specialSale, bundleApps, isAppFlatBundle,  new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                InAppShop.getInstance().showGooglePlayShop(parent, launchSource, productId, false);
            }
        });
    }

    /**
     * Inflates one entry and adds it to the container before filling it. A null bundleApps means a
     * single product, which shows this app's icon and expands into the feature text. A list means
     * a bundle, which shows an icon stripe and expands into the app list.
     */
    private static void addShopEntry(final Activity parent, final ScrollView scrollView, final ViewGroup shopPopupEntries, final int text, int description, String price, int specialSale, final List<JalnetraWearApps.App> bundleApps, final boolean isAppFlatBundle, View.OnClickListener onClickListener) {
        LayoutInflater factory = LayoutInflater.from(shopPopupEntries.getContext());

        View entry = factory.inflate(R.layout.dialog_shop_popup_entry, null);
        shopPopupEntries.addView(entry);

        if(bundleApps == null) {
            ImageView shopPopupEntryImage = (ImageView) entry.findViewById(R.id.shopPopupEntryIcon);
            shopPopupEntryImage.setImageResource(JalnetraWearApps.getThisApp(parent).icon);
            shopPopupEntryImage.setVisibility(View.VISIBLE);
        }

        TextView shopPopupEntryText = (TextView) entry.findViewById(R.id.shopPopupEntryText);
        shopPopupEntryText.setText(text);

        TextView shopPopupEntryPrice = (TextView) entry.findViewById(R.id.shopPopupEntryPrice);
        shopPopupEntryPrice.setText(price);

        // Only 33 and 50 have badge images; any other non-zero value makes the badge view visible
        // with whatever image the layout gives it.
        if(specialSale != 0) {
            ImageView shopPopupEntrySpecialImage = (ImageView) entry.findViewById(R.id.shopPopupEntrySpecialImage);
            shopPopupEntrySpecialImage.setVisibility(View.VISIBLE);
            if(specialSale == 33) shopPopupEntrySpecialImage.setImageResource(R.drawable.shop_badge_sale_33);
            if(specialSale == 50) shopPopupEntrySpecialImage.setImageResource(R.drawable.shop_badge_sale_50);
        }

        TextView shopPopupEntryDescription = (TextView) entry.findViewById(R.id.shopPopupEntryDescription);
        // getText keeps any styling in the string resource, which getString would drop.
        shopPopupEntryDescription.setText(shopPopupEntries.getResources().getText(description));

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.weight = 1.0f;

        entry.findViewById(R.id.shopPopupEntryButton).setOnClickListener(onClickListener);

        // 40dp icons turned into whole pixels: at density 2.75 that is 110, at 1.5 it is 60.
        final float scale = entry.getResources().getDisplayMetrics().density;
        final int asPx = (int) (40 * scale);

        final ImageView expandButton = (ImageView) entry.findViewById(R.id.shopPopupEntryDownButton);
        final LinearLayout detailsLayout = (LinearLayout) entry.findViewById(R.id.shopPopupEntryExpandLayout);
        final LinearLayout horizontalAppsStripe = (LinearLayout) entry.findViewById(R.id.shopPopupEntryImages);

        horizontalAppsStripe.setVisibility(View.VISIBLE);
        if(bundleApps != null) {
            // pos counts only released apps, the same filter BundledAppListAdapter applies, so an
            // icon's pos is its row in the expanded list. Example: A released, B unreleased and C
            // released give A pos 0 and C pos 1.
            int pos = 0;
            for (final JalnetraWearApps.App bundleApp : bundleApps) {
                if (bundleApp.isReleased) {
                    ImageView app = new ImageView(entry.getContext());
                    app.setImageResource(bundleApp.icon);
                    horizontalAppsStripe.addView(app, asPx, asPx); // translate the icon size to px without fractions
                    // Copied to a final local because the listener captures it while pos keeps
                    // changing.
                    final int finalPos = pos;
                    app.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            expandButton.setVisibility(View.GONE);
                            horizontalAppsStripe.setVisibility(View.GONE);
                            expandAppBundle(parent, scrollView, detailsLayout, bundleApps, isAppFlatBundle, finalPos);
                        }
                    });
                    pos++;
                }
            }

            // The extra icon gets a pos equal to the released-app count, which is the trailing
            // future-apps row that the adapter adds only for the flat bundle.
            if (isAppFlatBundle) {
                // Add special more button for the possible future apps we have not been released yet..
                ImageView app = new ImageView(entry.getContext());
                app.setImageResource(R.drawable.ic_launcher_more);
                horizontalAppsStripe.addView(app, asPx, asPx);
                final int morePos = pos;
                app.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        expandButton.setVisibility(View.GONE);
                        horizontalAppsStripe.setVisibility(View.GONE);
                        expandAppBundle(parent, scrollView, detailsLayout, bundleApps, isAppFlatBundle, morePos);
                    }
                });
            }
        }

        // Expanding is one-way: the button and stripe are hidden and nothing here shows them
        // again. Bundles open at the first row.
        expandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(bundleApps != null) {
                    expandButton.setVisibility(View.GONE);
                    horizontalAppsStripe.setVisibility(View.GONE);
                    expandAppBundle(parent, scrollView, detailsLayout, bundleApps, isAppFlatBundle, 0);
                } else {
                    expandButton.setVisibility(View.GONE);
                    expandDetails(parent, detailsLayout);
                }
            }
        });

    }

    /**
     * Shows this app's features as HTML: a heading line, then each feature with the text up to and
     * including its first colon in bold. Example: 'Alarm: vibrates' becomes '<b>Alarm:</b>
     * vibrates'; a line with no colon, or with one at index 0, is left as is.
     */
    private static void expandDetails(Activity parent, LinearLayout detailsLayout) {
        TextView expandText = (TextView) detailsLayout.findViewById(R.id.shopPopupEntryExpandText);
        expandText.setVisibility(View.VISIBLE);

        JalnetraWearApps.App thisApp = JalnetraWearApps.getThisApp(parent);
        List<String> features = thisApp.getFeaturesLines(parent);

        String html = "";
        html += parent.getString(R.string.shop_full_version_appname_includes, thisApp.name);
        html += "<br/>";

        for(int i=0; i<features.size(); i++){
            String feature = features.get(i);

            int firstColon = feature.indexOf(':');
            if(firstColon > 0) {
                feature = "<b>" + feature.substring(0, firstColon + 1) + "</b>" + feature.substring(firstColon + 1, feature.length());
            }

            html += feature;

            // Breaks go only between features, so no empty line trails the list.
            if(i < features.size() - 1) {
                html += "<br/>";
            }
        }

        expandText.setText(Html.fromHtml(html));
    }

    private static void expandAppBundle(final Activity parent, final ScrollView scrollView, LinearLayout detailsLayout, final List<JalnetraWearApps.App> bundleApps, final boolean isAppFlatBundle, final int pos) {
        // Removes the feature text view and any earlier list, so only the new list fills the
        // details area.
        detailsLayout.removeAllViews();

        // The height is fixed rather than wrapping the list: 200dp, or 280dp for the flat bundle.
        // At density 3 that is 600 or 840 pixels.
        int expandDp = 200;
        if(isAppFlatBundle) {
            expandDp += 80;
        }

        final float scale = parent.getResources().getDisplayMetrics().density;
        final int expand = (int) (expandDp * scale);

        ViewGroup.LayoutParams params = detailsLayout.getLayoutParams();
        params.height = expand;
        detailsLayout.setLayoutParams(params);

        final ListView lv = new ListView(detailsLayout.getContext());
        final BundledAppListAdapter adapter = new BundledAppListAdapter(detailsLayout.getContext(), bundleApps, isAppFlatBundle);
        lv.setAdapter(adapter);

        // Tests the unfiltered list size. Only with more than one app does the list claim scroll
        // touches, scroll to the tapped app and open store pages; with one app none of these are
        // set.
        if(bundleApps.size() > 1) {
            lv.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Stops the outer ScrollView from taking the gesture so the nested list can
                    // scroll; returning false lets the list handle the touch as usual.
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    return false;
                }
            });

            // Delayed by 200ms on this thread's looper, so it runs after this method returns and
            // the list has been added. pos comes from the tapped icon, or is 0 from the expand
            // button.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    lv.smoothScrollToPosition(pos);
                }
            }, 200);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parentAdapter, View view, int position, long id) {
                    JalnetraWearApps.App app = (JalnetraWearApps.App) adapter.getItem(position);
                    // getItem returns null for the trailing future-apps row, so tapping that row
                    // does nothing.
                    if(app != null) {
                        PlayStore.showApp(parent, app, "shopbundle");
                    }
                }
            });
        }
        detailsLayout.addView(lv);

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                // Scrolls the dialog down by the height just given to the details area, to bring
                // the expanded list into view.
                scrollView.smoothScrollBy(0, expand);
            }
        }, 200);
    }

    /**
     * Keeps only the released apps from the given list, plus one trailing future-apps row when
     * appsFlat is true. Row positions therefore match the pos values given to the icon stripe.
     */
    private static class BundledAppListAdapter extends BaseAdapter {
        private List<JalnetraWearApps.App> apps = new ArrayList<>();
        private boolean appsFlat;
        private Context context;

        public BundledAppListAdapter(Context context, List<JalnetraWearApps.App> apps, boolean appsFlat) {
            this.context = context;
            this.appsFlat = appsFlat;

            this.apps = new ArrayList<>();
            for(JalnetraWearApps.App app : apps) {
                if(app.isReleased) {
                    this.apps.add(app);
                }
            }
        }

        @Override
        public int getCount() {
            // Example: three released apps in the flat bundle give four rows, positions 0 to 3,
            // with row 3 as the future-apps row.
            return apps.size() + (appsFlat ? 1 : 0);
        }

        @Override
        public Object getItem(int i) {
            return i >= apps.size() ? null : apps.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int pos, View view, ViewGroup viewGroup) {
            // Reuses a recycled row when the ListView supplies one, so every field below is set on
            // each call to clear the old row's content.
            if(view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.dialog_shop_popup_app_item, viewGroup, false);
            }
            ImageView icon = (ImageView) view.findViewById(R.id.shopPopupAppItemIcon);
            TextView title = (TextView) view.findViewById(R.id.shopPopupAppItemTitle);
            TextView description = (TextView) view.findViewById(R.id.shopPopupAppItemFeatures);

            if(pos >= apps.size()) {
                // special more apps to be created in future element
                icon.setImageResource(R.drawable.ic_launcher_more);
                title.setText(R.string.shop_future_apps);
                description.setText(R.string.shop_future_apps_text);
            } else {
                JalnetraWearApps.App app = apps.get(pos);
                icon.setImageResource(app.icon);
                title.setText(app.name);
                description.setText(app.description);
            }
            return view;
        }
    }
}
