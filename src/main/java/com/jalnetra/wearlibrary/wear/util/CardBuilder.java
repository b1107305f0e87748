/*
 * Builds styled text in one SpannableStringBuilder and hands it to a notification BigTextStyle.
 * Each append method adds text at the end and spans exactly the range it just added, found by
 * counting back from the builder's length, so earlier spans are left as they were. Titles stay at
 * normal size, while subtitles, labels, body text and separators are shrunk. build hands the
 * builder to a new style each time it is called.
 */
package com.jalnetra.wearlibrary.wear.util;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;

import com.jalnetra.wearlibrary.R;

public class CardBuilder {

    private Context context;

    private SpannableStringBuilder builder;

    public CardBuilder(Context context) {
        this.context = context;
        builder = new SpannableStringBuilder();
    }

    public NotificationCompat.BigTextStyle build() {
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(builder);
        return style;
    }

    public void appendTitle(String title, String subTitle) {
        // Titles are full size and subtitles 0.8 size, both in the light text color, and a null
        // part is left out.
        int color = context.getResources().getColor(R.color.text_light);
        if (title != null) {
            appendLarge(title + "\n", color);
        }
        if (subTitle != null) {
            appendSmall(subTitle + "\n", color);
        }
    }

    public void appendLabel(String label, boolean addTopSpace) {
        int color = context.getResources().getColor(R.color.text_light);
        // The newline comes before the label, so addTopSpace adds one blank line above it.
        appendSmall((addTopSpace?"\n\n":"\n")+label, color);
    }

    public void appendSeparator() {
        StringBuilder sep = new StringBuilder();
        for (int i = 0; i < 30; ++i) {
            sep.append("_");
        }
        sep.append("\n\n"); // end the line and leave an empty one
        int color = context.getResources().getColor(R.color.text_separator);
        builder.append(sep);
        // The spans cover only the separator just added, starting 32 characters back from the end:
        // 30 underscores plus two newlines.
        builder.setSpan(new ForegroundColorSpan(color), builder.length() - sep.length(), builder.length(), 0);
        builder.setSpan(new RelativeSizeSpan(0.5f), builder.length() - sep.length(), builder.length(), 0);
    }

    /**
     * Returns true when the text was cut to fit maxLines.
     */
    @SuppressWarnings("deprecation")
    public boolean appendHyperText(String html, int maxLines) {
        Spanned spanned = Html.fromHtml(html);
        // Link spans are replaced by underline and link-colored spans, so links look styled but
        // are no longer URL spans. The instanceof check skips this for a result that cannot take
        // new spans.
        if (spanned instanceof Spannable){
            Spannable s = (Spannable)spanned;
            int color = context.getResources().getColor(R.color.text_link);
            URLSpan[] urlSpans = s.getSpans(0, s.length(), URLSpan.class);
            for (URLSpan span : urlSpans) {
                int start = s.getSpanStart(span), end = s.getSpanEnd(span);
                s.setSpan(new UnderlineSpan(), start, end, 0);
                s.setSpan(new ForegroundColorSpan(color), start, end, 0);
                s.removeSpan(span);
            }
        }

        // Lines are counted from 1, and each newline starts the next one; the loop stops on the
        // newline that would begin line maxLines + 1. Example: "a\nb\nc" with maxLines 2 breaks at
        // index 3, so "a\nb" is appended and true is returned.
        int i = 0, newLineCount = 1;
        while (i < spanned.length()) {
            if (spanned.charAt(i) == '\n') {
                newLineCount++;
            }
            if (newLineCount > maxLines) {
                break;
            }
            i++;
        }
        if (i < spanned.length()) {
            appendText(spanned.subSequence(0, i));
            return true;
        } else {
            appendText(spanned);
            return false;
        }
    }

    /**
     * Body text at 0.8 size, followed by its own newline.
     */
    public void appendText(CharSequence text) {
        appendSmall(text);
        appendSmall("\n");
    }

    public void appendText(CharSequence text, boolean bold) {
        appendSmall(text, bold);
        appendSmall("\n", bold);
    }

    private void appendLarge(String text, int color) {
        builder.append(text);
        builder.setSpan(new ForegroundColorSpan(color), builder.length()-text.length(), builder.length(), 0);
    }

    private void appendSmall(String text, int color) {
        builder.append(text);
        builder.setSpan(new ForegroundColorSpan(color), builder.length()-text.length(), builder.length(), 0);
        builder.setSpan(new RelativeSizeSpan(0.8f), builder.length()-text.length(), builder.length(), 0);
    }

    private void appendSmall(CharSequence text) {
        builder.append(text);
        builder.setSpan(new RelativeSizeSpan(0.8f), builder.length()-text.length(), builder.length(), 0);
    }

    private void appendSmall(CharSequence text, boolean bold) {
        builder.append(text);
        builder.setSpan(new RelativeSizeSpan(0.8f), builder.length()-text.length(), builder.length(), 0);
        if (bold) {
            builder.setSpan(new StyleSpan(Typeface.BOLD), builder.length() - text.length(), builder.length(), 0);
        }
    }

}
