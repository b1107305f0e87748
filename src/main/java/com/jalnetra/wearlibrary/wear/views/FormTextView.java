package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.jalnetra.wearlibrary.R;

/**
 * Form row of text: a small label, plain text, or hyper text (HTML with links that open on tap).
 */
public class FormTextView extends FormView {

    private final TextView textView;

    public FormTextView(Context context) {
        super(context);
        textView = new TextView(context);
        addView(textView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        setText(null);
    }

    public void setLabel(String label) {
        textView.setTextSize(13);
        textView.setTextColor(getResources().getColor(R.color.text_subtitle));
        textView.setText(label);
    }

    public void setText(String text) {
        textView.setTextSize(16);
        textView.setTextColor(getResources().getColor(R.color.text_dark));
        textView.setText(text);
    }

    /**
     * imageGetter loads the pictures the HTML names; null shows none.
     */
    public void setHyperText(String hyperText, Html.ImageGetter imageGetter) {
        setText(null);
        textView.setLinkTextColor(getResources().getColor(R.color.action));
        textView.setText(hyperText != null ? Html.fromHtml(hyperText, Html.FROM_HTML_MODE_LEGACY, imageGetter, null) : null);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void setOnActionListener(final OnActionListener listener) {
        textView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick();
            }
        });
    }

    public interface OnActionListener {
        void onClick();
    }
}
