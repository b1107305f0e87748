/*
 * Card that shows this app's own license: version string, upgrade button and an expandable feature
 * list. update decides through activity.showCard whether the card is visible at all, then fills
 * the icon and title. It also resets the summary text and expand button, so every update leaves
 * the card collapsed again.
 */
package com.jalnetra.wearlibrary.phone.marketing;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.phone.activities.CompanionAppActivityBase;
import com.jalnetra.wearlibrary.phone.features.LicenseState;

public class CompanionAppActivityVersionCard extends LinearLayout {
    private ViewGroup layout;

    public CompanionAppActivityVersionCard(Context context) {
        super(context);
        init();
    }

    private void init() {
        layout = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.activity_app_version_card, null);
        addView(layout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void update(final CompanionAppActivityBase activity) {
        boolean isFullVersion = LicenseState.isFullVersion(getContext());

        // The card is hidden when either bundle is held.
        activity.showCard(this, !LicenseState.isFlatBundle(getContext()) && !LicenseState.isEssentialsBundle(getContext()));

        ImageView appIconView = (ImageView) findViewById(R.id.appVersionCardIcon);
        appIconView.setImageResource(JalnetraWearApps.getAppIcon(getContext()));

        TextView versionText = (TextView) findViewById(R.id.appVersionCardTitle);
        versionText.setText(activity.getVersionString());

        View versionButton = findViewById(R.id.appVersionCardButton);
        // The upgrade button is offered only when the full version is absent.
        versionButton.setVisibility(isFullVersion ? GONE : VISIBLE);
        versionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showShop("upgrade");
            }
        });

        final TextView summaryView = (TextView) findViewById(R.id.appVersionCardSummary);
        summaryView.setText(getResources().getString(R.string.full_version_includes));

        final View expandButton = findViewById(R.id.appVersionCardExpand);
        // The button is made visible again on every update, because clicking it hides it.
        expandButton.setVisibility(VISIBLE);
        expandButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                expandButton.setVisibility(GONE);
                String html = "<b>" + getResources().getString(R.string.full_version_includes) + "</b>\n" + JalnetraWearApps.getFeaturesText(getContext());
                // Html.fromHtml collapses plain newlines, so they are turned into <br/> first; for
                // example "A\nB" becomes "A<br/>B", shown under the bold heading.
                summaryView.setText(Html.fromHtml(html.replace("\n", "<br/>")));
            }
        });
    }
}
