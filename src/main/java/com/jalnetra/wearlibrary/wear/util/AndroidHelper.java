/*
 * Static helpers that set a view's padding, size and margins, plus a check for whether a view is
 * being swiped away. Most helpers convert dp to pixels by multiplying by the display density and
 * truncating toward zero. Size and margin setters change the view's existing layout params in
 * place and pass the same object back through setLayoutParams, which applies the change. No state
 * is kept between calls.
 */
package com.jalnetra.wearlibrary.wear.util;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.lang.reflect.Field;

public class AndroidHelper {
    public static void setPadding(View view, float left, float top, float right, float bottom) {
        // These values are already pixels, and the cast drops any fraction, so 2.9 becomes 2.
        view.setPadding((int) left, (int) top, (int) right, (int) bottom);
    }

    public static void setPaddingDp(View view, float left, float top, float right, float bottom) {
        // Example: at density 1.5, 10dp gives 15px, and 5dp gives 7.5, which truncates to 7.
        float scale = view.getResources().getDisplayMetrics().density;
        view.setPadding((int) (left * scale), (int) (top * scale), (int) (right * scale), (int) (bottom * scale));
    }

    public static void setPaddingTopDp(View view, float dip) {
        float scale = view.getResources().getDisplayMetrics().density;
        int pixels = (int) (dip * scale);
        // Skips setPadding when the top padding already has the target value, and keeps the other
        // three sides as they are.
        if (view.getPaddingTop() != pixels)
            view.setPadding(view.getPaddingLeft(), pixels, view.getPaddingRight(), view.getPaddingBottom());
    }

    public static void setPaddingBottomDp(View view, float dip) {
        float scale = view.getResources().getDisplayMetrics().density;
        int pixels = (int) (dip * scale);
        if (view.getPaddingBottom() != pixels)
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), pixels);
    }

    public static void setPaddingBottom(View view, int pixels) {
        if (view.getPaddingBottom() != pixels)
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), pixels);
    }

    public static void setPaddingRightDp(View view, float dip) {
        float scale = view.getResources().getDisplayMetrics().density;
        // Unlike the top and bottom setters, this one calls setPadding even when the value has not
        // changed.
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), (int) (dip * scale), view.getPaddingBottom());
    }

    public static void setPaddingLeftDp(View view, float dip) {
        float scale = view.getResources().getDisplayMetrics().density;
        view.setPadding((int) (dip * scale), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
    }

    public static void setLayoutHeightDp(View view, int dip) {
        float scale = view.getResources().getDisplayMetrics().density;
        // getLayoutParams must not return null, so the view needs params already, for example
        // after inflation or after being added to a parent.
        ViewGroup.LayoutParams layout = view.getLayoutParams();
        layout.height = (int) (dip * scale);
        // Passing the same params object back is what applies the changed height.
        view.setLayoutParams(layout);
    }

    public static void setLayoutWidthDp(View view, int dip) {
        float scale = view.getResources().getDisplayMetrics().density;
        ViewGroup.LayoutParams layout = view.getLayoutParams();
        layout.width = (int) (dip * scale);
        view.setLayoutParams(layout);
    }


    /**
     * The height is in pixels and may also be a LayoutParams constant such as MATCH_PARENT (-1).
     */
    public static void setLayoutHeightPixels(View view, int height) {
        ViewGroup.LayoutParams layout = view.getLayoutParams();
        layout.height = height;
        view.setLayoutParams(layout);
    }

    public static void setLayoutSizeDp(View view, float width, float height) {
        ViewGroup.LayoutParams layout = view.getLayoutParams();
        float scale = view.getResources().getDisplayMetrics().density;
        layout.width = (int) (width * scale);
        layout.height = (int) (height * scale);
        view.setLayoutParams(layout);
    }

    public static void setLayoutMarginsDp(View view, float left, float top, float right, float bottom) {
        // The cast throws ClassCastException unless the parent gave the view margin-capable layout
        // params.
        ViewGroup.MarginLayoutParams layout = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        float scale = view.getResources().getDisplayMetrics().density;
        layout.setMargins((int) (left * scale), (int) (top * scale), (int) (right * scale), (int) (bottom * scale));
        view.setLayoutParams(layout);
    }

    public static void setLayoutMarginBottom(View view, int pixels) {
        ViewGroup.MarginLayoutParams layout = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        layout.bottomMargin = pixels;
        view.setLayoutParams(layout);
    }

    public static void setLayoutMarginTopDp(View view, float dip) {
        ViewGroup.MarginLayoutParams layout = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        float scale = view.getResources().getDisplayMetrics().density;
        layout.topMargin = (int) (dip * scale);
        view.setLayoutParams(layout);
    }

    public static void setLayoutMarginRightDp(View view, float dip) {
        ViewGroup.MarginLayoutParams layout = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        float scale = view.getResources().getDisplayMetrics().density;
        layout.rightMargin = (int) (dip * scale);
        view.setLayoutParams(layout);
    }

    public static void setLayoutMarginLeftDp(View view, float dip) {
        ViewGroup.MarginLayoutParams layout = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        float scale = view.getResources().getDisplayMetrics().density;
        layout.leftMargin = (int) (dip * scale);
        view.setLayoutParams(layout);
    }

    /**
     * Returns true when the hosting Activity is already finishing. Otherwise it searches up the
     * parent chain for the platform's internal swipe-dismiss layout and returns that layout's
     * private mSwiping flag, read by reflection.
     */
    public static boolean isDismissSwiping(View view) {
        boolean swipeToDismiss = false;
        if (view.getContext() instanceof Activity && ((Activity) view.getContext()).isFinishing()) {
            swipeToDismiss = true;
        } else {
            ViewParent parent = view.getParent();
            while (parent != null) {
                try {
                    // The layout is matched by class name because the class is internal. The first
                    // match decides the answer, and a reflection failure is ignored so the search
                    // goes on to higher parents.
                    if (parent.getClass().getName().equals("com.android.internal.widget.SwipeDismissLayout")) {
                        Field f = parent.getClass().getDeclaredField("mSwiping");
                        f.setAccessible(true);
                        return (Boolean) f.get(parent);
                    }
                } catch (Exception exc) {
                }
                parent = parent.getParent();
            }
        }
        // Still false when no such parent exists.
        return swipeToDismiss;
    }

}
