package com.jalnetra.wearlibrary.wear.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowInsets;

import com.jalnetra.wearlibrary.wear.views.WearLinearLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Screen shape and size of the watch. init reads them from the activity's configuration and
 * display, and again from the window insets once the window is laid out (round screens may have a
 * flat "chin" at the bottom). Every WearLinearLayout is told through onApplyWatchLayout.
 */
public class WatchLayout {

    public static boolean isRoundWatch;
    public static int screenWidth;
    public static int screenHeight;
    public static int chinHeight;

    private static final List<WeakReference<WearLinearLayout>> layouts = new ArrayList<>();
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static void init(Activity activity) {
        isRoundWatch = activity.getResources().getConfiguration().isScreenRound();
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        activity.getWindow().getDecorView().setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                isRoundWatch = isRoundWatch || insets.isRound();
                chinHeight = isRoundWatch ? insets.getSystemWindowInsetBottom() : 0;
                if (v.getWidth() > 0 && v.getHeight() > 0) {
                    screenWidth = v.getWidth();
                    screenHeight = v.getHeight();
                }
                applyAll();
                return v.onApplyWindowInsets(insets);
            }
        });
    }

    /**
     * Registers a layout for later changes and sends it the current layout once, after its
     * constructor has finished.
     */
    public static void register(final WearLinearLayout layout) {
        for (int i = layouts.size() - 1; i >= 0; i--)
            if (layouts.get(i).get() == null)
                layouts.remove(i);
        layouts.add(new WeakReference<>(layout));
        handler.post(new Runnable() {
            @Override
            public void run() {
                layout.applyWatchLayout();
            }
        });
    }

    private static void applyAll() {
        for (WeakReference<WearLinearLayout> ref : new ArrayList<>(layouts)) {
            WearLinearLayout layout = ref.get();
            if (layout == null) {
                layouts.remove(ref);
            } else {
                layout.applyWatchLayout();
            }
        }
    }
}
