/*
 * Shows a description, then the question as a title, then OK and Cancel buttons, all appended to
 * one FormActivityLayout in that order. Both buttons come from createButton and differ only in
 * icon, label and the result code they set before finishing. The caller reads that code in
 * onActivityResult under the requestCode passed to show.
 */
package com.jalnetra.wearlibrary.wear.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.views.FormActivityLayout;
import com.jalnetra.wearlibrary.wear.views.FormButton;
import com.jalnetra.wearlibrary.wear.views.FormTextView;
import com.jalnetra.wearlibrary.wear.views.FormTitleView;

/**
 * Asks a yes/no question. RESULT_OK means accepted; cancelling or leaving gives RESULT_CANCELED.
 */
public class ConfirmActivity extends WearActivityBase {

    private static final String EXTRA_DESCRIPTION = "EXTRA_DESCRIPTION";
    private static final String EXTRA_QUESTION = "EXTRA_QUESTION";

    /**
     * description and question are plain strings, not resource ids, so callers must resolve
     * resources themselves.
     */
    public static void show(Activity parent, int requestCode, String description, String question) {
        Intent intent = new Intent(parent, ConfirmActivity.class);
        intent.putExtra(EXTRA_DESCRIPTION, description);
        intent.putExtra(EXTRA_QUESTION, question);
        parent.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FormActivityLayout layout = new FormActivityLayout(this);
        setContentView(layout);

        FormTextView description = new FormTextView(this);
        // getStringExtra gives null when the activity was started without show.
        description.setText(getIntent().getStringExtra(EXTRA_DESCRIPTION));
        layout.appendView(description);

        FormTitleView question = new FormTitleView(this);
        question.setTitle(getIntent().getStringExtra(EXTRA_QUESTION));
        layout.appendView(question);

        layout.appendView(createButton(R.drawable.action_check, android.R.string.ok, RESULT_OK));
        layout.appendView(createButton(R.drawable.action_cancel, android.R.string.cancel, RESULT_CANCELED));
    }

    /**
     * result is final so the anonymous listener can capture it; for example, the check button
     * carries RESULT_OK and the cancel button RESULT_CANCELED.
     */
    private FormButton createButton(int iconRes, int textRes, final int result) {
        FormButton button = new FormButton(this);
        button.setAction(iconRes, textRes, new FormButton.OnActionListener() {
            @Override
            public void onClick() {
                setResult(result);
                finish();
            }

            @Override
            public boolean onInterceptDelay() {
                return false;
            }
        });
        return button;
    }
}
