package com.jalnetra.run;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnetra.LinkTestSupport;
import com.jalnetra.wearmail.PhoneActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the phone companion app under Robolectric (PhoneApplication, then PhoneActivity), prints the text
 * visible on its main screen (also into target/phone-app.txt) and writes a screenshot to target/phone-app.png
 * (-Dphone.png=PATH for another place).
 * mvn -q test -Dtest=RunPhoneApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h780dp-xhdpi")
public class RunPhoneApp {
    @Test
    public void run() throws Exception {
        LinkTestSupport.installFromPlayStore();
        PhoneActivity activity = Robolectric.buildActivity(PhoneActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // dialogs the start opens (what's new, account chooser) have windows of their own; this is the main screen
        View screen = activity.getWindow().getDecorView();

        StringBuilder text = new StringBuilder();
        collectText(screen, text);
        System.out.println("=== Phone app: visible text of " + activity.getClass().getSimpleName() + " ===");
        System.out.print(text);

        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("phone.png", "target/phone-app.png"));
        png.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== Screenshot: " + png.getAbsolutePath() + " ===");
        // surefire sends the test's output to target/surefire-reports; the text also goes next to the PNG
        try (FileOutputStream out = new FileOutputStream(new File(png.getPath().replaceAll("\\.png$", "") + ".txt"))) {
            out.write(text.toString().getBytes("UTF-8"));
        }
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
