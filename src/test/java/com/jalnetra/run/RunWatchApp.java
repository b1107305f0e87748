package com.jalnetra.run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnetra.LinkTestSupport;
import com.jalnetra.wearlibrary.wear.connection.Connection;
import com.jalnetra.wearmail.MailAccountsActivity;
import com.jalnetra.wearmail.WatchApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the watch app under Robolectric (WatchApplication, then its launcher screen MailAccountsActivity),
 * prints whether it reached a phone and the text visible on the screen, and writes a screenshot to
 * target/watch-app.png (-Dwatch.png=PATH for another).
 * Watch alone:           mvn -q test -Dtest=RunWatchApp#alone -Dsurefire.failIfNoSpecifiedTests=false
 * Watch and phone linked in one process (the phone half is PhoneApplication):
 *                        mvn -q test -Dtest=RunWatchApp#withPhone -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w227dp-h227dp-round-xhdpi")
public class RunWatchApp {
    @Test
    @Config(application = WatchApplication.class)
    public void alone() throws Exception {
        show(LinkTestSupport.startWatchAlone());
    }

    @Test
    public void withPhone() throws Exception {
        show(LinkTestSupport.startBoth());
    }

    private static void show(Context watch) throws Exception {
        final Boolean[] connected = new Boolean[1];
        Connection.checkConnection(watch, new Connection.ConnectionCallback() {
            @Override
            public void isConnected(boolean isConnected) {
                connected[0] = isConnected;
            }
        });
        LinkTestSupport.waitFor(() -> connected[0] != null);
        System.out.println("=== Watch app: " + (connected[0] ? "linked to the phone app" : "no phone app reached") + " ===");

        Activity activity = Robolectric.buildActivity(MailAccountsActivity.class).setup().get();
        LinkTestSupport.settle(2000);
        shadowOf(Looper.getMainLooper()).idle();
        View screen = activity.getWindow().getDecorView();

        StringBuilder text = new StringBuilder();
        collectText(screen, text);
        System.out.println("=== Watch app: visible text of " + activity.getClass().getSimpleName() + " ===");
        System.out.print(text);

        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("watch.png", "target/watch-app.png"));
        png.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== Screenshot: " + png.getAbsolutePath() + " ===");
    }

    private static void collectText(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
