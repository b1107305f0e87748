/*
 * Builds a one-column form in code: a title, an optional reason line, an install button and,
 * unless forceShow is set, a skip button. The caller gets the result in onActivityResult under the
 * requestCode given to show. Install gives RESULT_OK, and skip gives RESULT_CANCELED. Leaving with
 * back sets no result, which Android also reports as RESULT_CANCELED.
 */
package com.jalnetra.wearlibrary.wear.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.connection.CompanionApp;
import com.jalnetra.wearlibrary.wear.features.PhoneIntents;
import com.jalnetra.wearlibrary.wear.util.ConfirmAnimation;
import com.jalnetra.wearlibrary.wear.views.FormActivityLayout;
import com.jalnetra.wearlibrary.wear.views.FormButton;
import com.jalnetra.wearlibrary.wear.views.FormTextView;
import com.jalnetra.wearlibrary.wear.views.FormTitleView;

/**
 * Asks to install the phone app, giving the caller's reason. Install opens the app's store page
 * on the phone and returns RESULT_OK, which closes the caller. Unless forced, the prompt can be
 * skipped; it is then not shown again.
 */
public class CompanionAppInstallActivity extends WearActivityBase {

    /**
     * Intent extra keys, private so that only show fills them.
     */
    private static final String EXTRA_REASON = "EXTRA_REASON";
    private static final String EXTRA_FORCE_SHOW = "EXTRA_FORCE_SHOW";

    public static void show(Activity parent, int requestCode, int reasonStringRes, boolean forceShow) {
        Intent intent = new Intent(parent, CompanionAppInstallActivity.class);
        // A string resource id, not text; 0 means no reason line.
        intent.putExtra(EXTRA_REASON, reasonStringRes);
        intent.putExtra(EXTRA_FORCE_SHOW, forceShow);
        parent.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FormActivityLayout layout = new FormActivityLayout(this);
        setContentView(layout);

        FormTitleView title = new FormTitleView(this);
        title.setTitle(getString(R.string.install_companion_app));
        layout.appendView(title);

        // Defaults to 0 when the activity is started without these extras, so no reason line
        // appears.
        int reason = getIntent().getIntExtra(EXTRA_REASON, 0);
        if (reason != 0) {
            FormTextView reasonView = new FormTextView(this);
            reasonView.setText(getString(reason));
            layout.appendView(reasonView);
        }

        FormButton install = new FormButton(this);
        install.setAction(R.drawable.open_on_phone, R.string.install_on_phone, new FormButton.OnActionListener() {
            @Override
            public void onClick() {
                PhoneIntents.installPhoneApp(CompanionAppInstallActivity.this);
                ConfirmAnimation.showOpenOnPhone(CompanionAppInstallActivity.this, R.string.install_on_phone);
                // Set before finish so the caller receives RESULT_OK.
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public boolean onInterceptDelay() {
                return false;
            }
        });
        layout.appendView(install);

        // A missing extra counts as not forced, so the skip button is shown.
        if (!getIntent().getBooleanExtra(EXTRA_FORCE_SHOW, false)) {
            FormButton skip = new FormButton(this);
            skip.setAction(R.drawable.action_cancel, R.string.skip, new FormButton.OnActionListener() {
                @Override
                public void onClick() {
                    CompanionApp.setInstallHasBeenSkipped(CompanionAppInstallActivity.this);
                    // Skipping reports RESULT_CANCELED, the same result as leaving, so the caller
                    // cannot tell the two apart.
                    setResult(RESULT_CANCELED);
                    finish();
                }

                @Override
                public boolean onInterceptDelay() {
                    return false;
                }
            });
            layout.appendView(skip);
        }
    }
}
