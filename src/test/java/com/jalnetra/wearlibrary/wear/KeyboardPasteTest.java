/*
 * Tests pasting text from the phone into the watch keyboard, with both halves running in one
 * Robolectric process. The test puts plain text on the phone context's clipboard and opens the
 * watch text input screen. It then shows the keyboard's edit menu and taps its paste button. It
 * checks that the field holds exactly that text and that the menu has closed again.
 */
package com.jalnetra.wearlibrary.wear;

import static org.junit.Assert.assertEquals;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;

import com.jalnetra.LinkTestSupport;
import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.activities.TextInputActivity;
import com.jalnetra.wearmail.WatchApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The watch keyboard pastes the phone's clipboard text (W14), both halves in one process.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WatchApplication.class)
public class KeyboardPasteTest {

    @Test
    public void pastesThePhonesClipboard() {
        // Both halves have to be running before the phone's context can be fetched to set its
        // clipboard.
        LinkTestSupport.startBoth();
        ((ClipboardManager) LinkTestSupport.phone().getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("mail", "see you at 5"));

        TextInputActivity activity = KeyboardTest.startTextInput();
        // The edit menu does not become visible at once, so the test polls for it before tapping
        // paste.
        activity.getKeyboard().mayShowEditMenu();
        View editMenu = activity.getKeyboard().findViewById(R.id.keyboardEditMenu);
        LinkTestSupport.waitFor(() -> editMenu.getVisibility() == View.VISIBLE);

        activity.getKeyboard().findViewById(R.id.keyboardPasteButton).performClick();
        assertEquals("see you at 5", KeyboardTest.field(activity).getText().toString());
        // Pasting also dismisses the menu, leaving it GONE rather than just hidden.
        assertEquals(View.GONE, editMenu.getVisibility());
    }
}
