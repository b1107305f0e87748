/*
 * Builds a heading row: a fixed 36 dp icon slot beside a text column that takes the rest of the
 * width, with a bold 18 sp title above a 13 sp subtitle. The icon and the subtitle start hidden.
 * setTitle shows or hides each one from its arguments. When an icon is given, setTitle puts it on
 * a new oval drawable filled with the given colour.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.util.AndroidHelper;

/**
 * Form heading: a title, and optionally a subtitle and an icon in a coloured bullet.
 */
public class FormTitleView extends FormView {

    private final ImageView iconView;
    private final TextView titleView;
    private final TextView subtitleView;

    public FormTitleView(Context context) {
        super(context);
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        addView(row, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        iconView = new ImageView(context);
        iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        iconView.setVisibility(GONE);
        // 36 dp is converted to pixels by display density, for example 36 × 2.0 = 72 px. The right
        // margin is a quarter of that, 18 px on such a screen.
        int size = (int) (36 * getResources().getDisplayMetrics().density);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
        lp.rightMargin = size / 4;
        row.addView(iconView, lp);
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        // Width 0 with weight 1 makes the text column take whatever width the icon slot leaves.
        row.addView(texts, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        titleView = new TextView(context);
        titleView.setTextSize(18);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setTextColor(getResources().getColor(R.color.text_dark));
        texts.addView(titleView);
        subtitleView = new TextView(context);
        subtitleView.setTextSize(13);
        subtitleView.setTextColor(getResources().getColor(R.color.text_subtitle));
        subtitleView.setVisibility(GONE);
        texts.addView(subtitleView);
        // Puts 4 dp above and below the whole heading.
        AndroidHelper.setPaddingDp(this, 0, 4, 0, 4);
    }

    public void setTitle(String title) {
        // A null subtitle and an icon of 0 hide both parts, so a plain title also hides any
        // subtitle or icon from an earlier call.
        setTitle(title, null, 0, 0);
    }

    /**
     * A null subtitle or an icon of 0 leaves that part out.
     */
    public void setTitle(String title, String subtitle, int iconRes, int color) {
        titleView.setText(title);
        subtitleView.setText(subtitle);
        // Visibility follows only the null check, so an empty string still keeps the subtitle line
        // shown.
        subtitleView.setVisibility(subtitle != null ? VISIBLE : GONE);
        iconView.setVisibility(iconRes != 0 ? VISIBLE : GONE);
        if (iconRes != 0) {
            iconView.setImageResource(iconRes);
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            // color is a colour value, not a resource id, because it goes straight to
            // GradientDrawable.setColor. CENTER_INSIDE draws the icon no larger than the circle
            // behind it.
            circle.setColor(color);
            iconView.setBackground(circle);
        }
    }
}
