/*
 * Card that shows the watch app's install status as HTML text. init inflates a layout whose root
 * must be a TextView and enables link clicks on it. update asks the InstallStatus instance
 * registered with Connection to check the given app id and icon. The callback renders only
 * statusHtml; status and statusText are not used.
 */
package com.jalnetra.wearlibrary.phone.marketing;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.phone.activities.CompanionAppActivityBase;
import com.jalnetra.wearlibrary.phone.connection.Connection;
import com.jalnetra.wearlibrary.phone.features.InstallStatus;

public class CompanionAppActivityStatusCard extends LinearLayout {
    private TextView statusTextView;

    public CompanionAppActivityStatusCard(Context context) {
        super(context);
        init();
    }

    private void init() {
        statusTextView = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.activity_app_status_card, null);
        statusTextView.setMovementMethod(LinkMovementMethod.getInstance());
        addView(statusTextView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void update(CompanionAppActivityBase activity, int wearAppId, int appIcon) {
        getInstallStatus().checkInstallStatus(wearAppId, appIcon, new InstallStatus.Callback() {
            @Override
            public void onStatusChanged(int status, String statusHtml, String statusText) {
                // Each callback replaces the whole text with the latest HTML, so only the newest
                // status is shown.
                statusTextView.setText(Html.fromHtml(statusHtml));
            }
        });
    }

    private InstallStatus getInstallStatus() {
        return Connection.get(getContext(), InstallStatus.class);
    }
}
