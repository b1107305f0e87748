/*
 * Wraps one arbitrary view as a form row; setContentView replaces any earlier view at full row
 * width.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.view.View;

/**
 * Form row showing any view.
 */
public class FormCustomView extends FormView {

    public FormCustomView(Context context) {
        super(context);
    }

    public void setContentView(View view) {
        removeAllViews();
        addView(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }
}
