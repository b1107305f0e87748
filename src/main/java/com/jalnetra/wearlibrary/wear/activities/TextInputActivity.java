/*
 * Shows a one-field text form and returns the typed text to the calling activity. queryText()
 * resolves the hint, button and optional delay labels from resources in the caller and passes them
 * as string extras. onCreate() reads them back through the protected getters to build an edit
 * field and a confirm button. Pressing the button sends the field's text through onConfirmed(),
 * which sets RESULT_OK with the text under EXTRA_TEXT and finishes.
 */
package com.jalnetra.wearlibrary.wear.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.jalnetra.wearlibrary.wear.views.FormActivityLayout;
import com.jalnetra.wearlibrary.wear.views.FormButton;
import com.jalnetra.wearlibrary.wear.views.FormEditText;

public class TextInputActivity extends WearActivityBase {

    private static final String EXTRA_HINT = "EXTRA_HINT";
    private static final String EXTRA_BUTTON = "EXTRA_BUTTON";
    private static final String EXTRA_BUTTON_DELAY = "EXTRA_BUTTON_DELAY";
    public static final String EXTRA_TEXT = "EXTRA_TEXT";

    private FormActivityLayout layout;

    public static void queryText(Activity callerContext, int hintTextResId, int buttonTextResId, int buttonDelayTextResId, int requestCode) {
        Intent intent = new Intent(callerContext, TextInputActivity.class);
        intent.putExtra(EXTRA_HINT, callerContext.getResources().getString(hintTextResId));
        intent.putExtra(EXTRA_BUTTON, callerContext.getResources().getString(buttonTextResId));
        // A resource id of 0 means no delay label; the extra is then absent and
        // getButtonDelayText() returns null.
        if (buttonDelayTextResId != 0)
            intent.putExtra(EXTRA_BUTTON_DELAY, callerContext.getResources().getString(buttonDelayTextResId));
        callerContext.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layout = new FormActivityLayout(this));

        // editText is final so the button's listener below can read its text when clicked.
        final FormEditText editText; {
            layout.appendView(editText = new FormEditText(this));
            editText.setHint(getHintText());
            editText.show();
        }
        {
            FormButton okButton = new FormButton(this);
            layout.appendView(okButton);
            okButton.setOkAction(getButtonText(), getButtonDelayText(), new FormButton.OnActionListener() {
                @Override
                public void onClick() {
                    onConfirmed(editText.getText());
                }

                @Override
                public boolean onInterceptDelay() {
                    return false;
                }
            });
        }
    }

    /**
     * Protected, like the getters below, so a subclass can replace the result handling or supply
     * labels without intent extras.
     */
    protected void onConfirmed(String text) {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_TEXT, text);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    protected String getButtonText() {
        return getIntent().getStringExtra(EXTRA_BUTTON);
    }

    protected String getButtonDelayText() {
        return getIntent().getStringExtra(EXTRA_BUTTON_DELAY);
    }

    protected String getHintText() {
        return getIntent().getStringExtra(EXTRA_HINT);
    }
}
