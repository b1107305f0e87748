/*
 * Card that lists the suite's released apps and shows the user's license level. The constructor
 * only inflates the layout; update must be called afterwards to fill it. update reads the
 * LicenseState flags, sets the title and upgrade button, rebuilds the icon row and the detail list
 * from one app list, and wires the expand button. Both containers are cleared first, so calling
 * update again replaces the entries instead of duplicating them.
 */
package com.jalnetra.wearlibrary.phone.marketing;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.phone.activities.CompanionAppActivityBase;
import com.jalnetra.wearlibrary.phone.features.LicenseState;

import java.util.List;

public class CompanionAppActivityAppsCard extends LinearLayout {
    private ViewGroup layout;

    public CompanionAppActivityAppsCard(Context context) {
        super(context);
        init();
    }

    private void init() {
        // The layout is inflated without a parent, so addView supplies the layout params
        // explicitly.
        layout = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.activity_app_apps_card, null);
        addView(layout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void update(final CompanionAppActivityBase activity) {
        boolean isFlatBundle = LicenseState.isFlatBundle(getContext());
        boolean isEssentialsBundle = LicenseState.isEssentialsBundle(getContext());
        boolean isFullVersion = LicenseState.isFullVersion(getContext());

        TextView versionText = (TextView) findViewById(R.id.appAppsCardTitle);
        // Bundles take precedence over the full version; a user with both the full version and the
        // flat bundle sees the flat-bundle banner.
        if (isFlatBundle) {
            versionText.setText(R.string.banner_flat_bundle);
        } else if (isEssentialsBundle) {
            versionText.setText(R.string.banner_essentials_bundle);
        } else if (isFullVersion) {
            versionText.setText(R.string.banner_full);
        } else {
            versionText.setText(R.string.banner_free);
        }

        View versionButton = findViewById(R.id.appAppsCardButton);
        // The upgrade button appears only for a full version with no bundle; for example
        // full=true, flat=false, essentials=false makes it visible.
        versionButton.setVisibility(isFullVersion && !isFlatBundle && !isEssentialsBundle ? VISIBLE : GONE);
        versionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showShop("upgrade");
            }
        });

        LinearLayout summaryAppsLayout = (LinearLayout) findViewById(R.id.appAppsCardSummaryList);
        summaryAppsLayout.removeAllViews();
        final LinearLayout appsLayout = (LinearLayout) findViewById(R.id.appAppsCardDetails);
        appsLayout.removeAllViews();
        final List<JalnetraWearApps.App> apps;
        // Essentials-bundle holders get the essentials list; every other user gets the flat-bundle
        // list.
        if (isEssentialsBundle) {
            apps = JalnetraWearApps.getEssentialsBundleApps(getContext());
        } else {
            apps = JalnetraWearApps.getFlatBundleApps(getContext());
        }
        for (final JalnetraWearApps.App app : apps) {
            // This app's own entry is skipped unless a bundle is held. Unreleased apps are always
            // skipped.
            if (app.packageName.equals(getContext().getPackageName()) && !isFlatBundle && !isEssentialsBundle) {
                continue;
            }
            if (!app.isReleased) {
                continue;
            }
            ImageView appIcon = new ImageView(getContext());
            appIcon.setImageResource(app.icon);
            // 50 dp is converted to pixels; at density 2.0 this gives 100 px icons with a 10 px
            // right margin.
            final int SIZE = (int) (50 * getResources().getDisplayMetrics().density);
            LayoutParams params = new LayoutParams(SIZE, SIZE);
            params.rightMargin = (int) (5 * getResources().getDisplayMetrics().density);
            summaryAppsLayout.addView(appIcon, params);

            appIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    PlayStore.showApp(getContext(), app, "banner");
                }
            });

            View appItem = LayoutInflater.from(getContext()).inflate(R.layout.app_item, null);
            appsLayout.addView(appItem, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            ImageView icon = (ImageView) appItem.findViewById(R.id.appItemIcon);
            icon.setImageResource(app.icon);
            TextView title = (TextView) appItem.findViewById(R.id.appItemTitle);
            title.setText(app.name);
            TextView subTitle = (TextView) appItem.findViewById(R.id.appItemSubTitle);
            // Full-version users see the app's feature text appended after its description.
            if (isFullVersion) {
                subTitle.setText(app.description + ". " + getResources().getString(R.string.full_version_includes) + "\n" + app.getFeaturesText(getContext()));
            } else {
                subTitle.setText(app.description);
            }

            appItem.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    PlayStore.showApp(getContext(), app, "banner");
                }
            });
        }

        View expandButton = findViewById(R.id.appAppsCardExpand);
        expandButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Expanding is one-way; nothing in this class hides the details again.
                findViewById(R.id.appAppsCardSummary).setVisibility(GONE);
                findViewById(R.id.appAppsCardDetails).setVisibility(VISIBLE);
            }
        });
    }
}
