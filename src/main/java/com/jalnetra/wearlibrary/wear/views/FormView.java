package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewParent;
import android.widget.LinearLayout;

/**
 * Base of the rows of a FormActivityLayout (and of ActionView cards).
 */
public class FormView extends LinearLayout {

    public FormView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public FormView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public FormView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(VERTICAL);
    }

    /**
     * Scrolls the form so that this row is at the top of the screen.
     */
    public void show() {
        for (ViewParent p = getParent(); p != null; p = p.getParent()) {
            if (p instanceof FormActivityLayout) {
                ((FormActivityLayout) p).scrollToView(this);
                return;
            }
        }
    }
}
