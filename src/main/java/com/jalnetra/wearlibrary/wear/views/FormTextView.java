/*
 * Keeps one full-width TextView in a form row and restyles it on every call. setLabel and setText
 * each set their own size and colour before the text, so the last call decides the look.
 * setHyperText parses HTML, swaps each link span for a clickable span that opens the URL through
 * WearIntents, and turns on link movement.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.features.WearIntents;

/**
 * Form row of text: a small label, plain text, or hyper text (HTML whose links open on tap).
 */
public class FormTextView extends FormView {

    private final TextView textView;

    public FormTextView(Context context) {
        super(context);
        textView = new TextView(context);
        addView(textView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Starts the row in plain-text style, 16 sp in the dark colour, with no text.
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
        // Going through setText restores the plain-text size and colour and clears the old text,
        // so a null hyperText leaves an empty row.
        setText(null);
        textView.setLinkTextColor(getResources().getColor(R.color.action));
        if (hyperText == null)
            return;
        // Links open in the watch browser (or the watch's video app for YouTube links).
        SpannableStringBuilder text = new SpannableStringBuilder(Html.fromHtml(hyperText, Html.FROM_HTML_MODE_LEGACY, imageGetter, null));
        // getSpans returns an array, so removing spans inside the loop does not disturb the
        // iteration.
        for (final URLSpan link : text.getSpans(0, text.length(), URLSpan.class)) {
            // The new span takes the link's start, end and flags, so it covers exactly the same
            // characters.
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    WearIntents.openURL(getContext(), link.getURL());
                }
            }, text.getSpanStart(link), text.getSpanEnd(link), text.getSpanFlags(link));
            // URLSpan is itself a ClickableSpan. Removing it leaves only the new span, so a tap
            // runs openURL and not URLSpan's own handling.
            text.removeSpan(link);
        }
        textView.setText(text);
        // LinkMovementMethod is what delivers taps to clickable spans. Without it the links are
        // drawn but do nothing.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void setOnActionListener(final OnActionListener listener) {
        textView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener sits on the text view, which fills the row's width.
                listener.onClick();
            }
        });
    }

    public interface OnActionListener {
        void onClick();
    }
}
