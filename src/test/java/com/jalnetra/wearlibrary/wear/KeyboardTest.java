/*
 * Tests the watch keyboard running without the phone. Each test opens the text input screen or the
 * keyboard settings screen and drives it by finding views by their shown text or class and
 * clicking them. It then checks the field's text, the activities that were started and the
 * preferences that were saved. The view-tree helpers search depth-first and return the first
 * match. startTextInput and field are package-visible so the paste test can reuse them. In the
 * settings test the preferences must be written before the keyboard is created, because the new
 * keyboard reads them.
 */
package com.jalnetra.wearlibrary.wear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.activities.KeyboardSettingsActivity;
import com.jalnetra.wearlibrary.wear.activities.KeyboardSpeechChoicesActivity;
import com.jalnetra.wearlibrary.wear.activities.TextInputActivity;
import com.jalnetra.wearlibrary.wear.views.Keyboard;
import com.jalnetra.wearmail.WatchApplication;

import com.jalnetra.LinkTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The watch keyboard (W14): typing into a form's text field, predictions, choices and settings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WatchApplication.class)
public class KeyboardTest {

    @Before
    public void setUp() {
        // Only the watch half is started, so none of these tests can reach a phone.
        LinkTestSupport.startWatchAlone();
    }

    /**
     * Runs the activity through create, start and resume with a hint and a button label. It then
     * drains the main looper so that work posted during setup has run before the caller looks at
     * the keyboard.
     */
    static TextInputActivity startTextInput() {
        Intent intent = new Intent().putExtra("EXTRA_HINT", "Subject").putExtra("EXTRA_BUTTON", "OK");
        TextInputActivity activity = Robolectric.buildActivity(TextInputActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Depth-first search for the first shown TextView whose whole text equals the given string, or
     * null. Views that isShown rejects are skipped, so a label on a hidden layer does not match.
     */
    static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown())
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /**
     * Returns the root itself if it is an instance of the type, otherwise the first match found
     * depth-first, or null; subclasses of the type match too.
     */
    private static <T extends View> T findType(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = findType(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    /**
     * Taps the list row showing the text.
     */
    private static void clickItem(Activity activity, String text) {
        // The matched TextView can sit deep inside a row layout. Walking up until the parent is
        // the list gives the row view that getPositionForView expects. If no shown view has the
        // text, row is null and this throws NullPointerException.
        ListView list = findType(activity.getWindow().getDecorView(), ListView.class);
        View row = find(list, text);
        while (row.getParent() != list)
            row = (View) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        // Runs the work posted by the click, such as starting or finishing an activity, before the
        // caller checks the outcome.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The first EditText in the window, which is the form's text field.
     */
    static EditText field(Activity activity) {
        return findType(activity.getWindow().getDecorView(), EditText.class);
    }

    /**
     * Clicks one key per character, matching the key's label exactly as shown. The message names
     * the character when no shown key carries it.
     */
    private static void type(Keyboard keyboard, String keys) {
        for (char key : keys.toCharArray()) {
            View keyView = find(keyboard, String.valueOf(key));
            assertNotNull("key " + key, keyView);
            keyView.performClick();
        }
    }

    @Test
    public void typesIntoFormEditTextAndOffersPredictions() {
        TextInputActivity activity = startTextInput();
        Keyboard keyboard = activity.getKeyboard();
        assertTrue(keyboard.isVisible());
        EditText field = field(activity);

        // Three key taps give "hel" in the field, which is the prefix the prediction below is
        // looked up for.
        type(keyboard, "hel");
        assertEquals("hel", field.getText().toString());

        // wordsEn.txt offers "hello" for "hel", capitalised at the start of a sentence; picking it
        // replaces the word and adds a space
        View prediction = find(keyboard.findViewById(R.id.keyboardPredictions), "Hello");
        assertNotNull(prediction);
        prediction.performClick();
        assertEquals("Hello ", field.getText().toString());
    }

    @Test
    public void choicesKeyOffersChoicesAndTypesTheChosenOne() {
        TextInputActivity activity = startTextInput();
        Keyboard keyboard = activity.getKeyboard();
        // Choices must be set before the board is used. With choices set, the test relies on the
        // first key of the first board row being the choices key.
        keyboard.setChoices(Arrays.asList("Yes", "No"));
        ViewGroup firstRow = (ViewGroup) ((ViewGroup) keyboard.findViewById(R.id.keyboardBoard)).getChildAt(0);
        firstRow.getChildAt(0).performClick();

        // The choices screen is a separate activity. Robolectric does not run it, so it is built
        // from the captured intent and its result is fed back by hand.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(KeyboardSpeechChoicesActivity.class.getName(), started.getComponent().getClassName());
        KeyboardSpeechChoicesActivity choices = Robolectric.buildActivity(KeyboardSpeechChoicesActivity.class, started).setup().get();
        clickItem(choices, "No");
        assertTrue(choices.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(choices).getResultCode());

        // Handing the chosen entry back to the text input screen is what writes "No" into the
        // field.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, shadowOf(choices).getResultIntent());
        assertEquals("No", field(activity).getText().toString());
    }

    @Test
    public void settingsChangeKeyboardAndKeys() {
        Intent intent = new Intent().putExtra("EXTRA_HAS_PREDICTIONS", true);
        KeyboardSettingsActivity settings = Robolectric.buildActivity(KeyboardSettingsActivity.class, intent).setup().get();

        // The small keys preference defaults to false, so a single tap on the row must turn it on.
        clickItem(settings, "Small keys");
        assertTrue(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("keyboard_small_keys", false));

        // The row is labelled with the current language. It starts a chooser whose EXTRA_CHOICES
        // lists one name per entry of Keyboard.KEYBOARDS.
        clickItem(settings, "Keyboard: English");
        Intent started = shadowOf(settings).getNextStartedActivity();
        ArrayList<String> names = started.getStringArrayListExtra("EXTRA_CHOICES");
        assertEquals(Keyboard.KEYBOARDS.length, names.size());
        // Answering with the display name "Deutsch" stores the code "de". The settings screen also
        // sets RESULT_OK.
        shadowOf(settings).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("EXTRA_RESULT", "Deutsch"));
        assertEquals("de", PreferenceManager.getDefaultSharedPreferences(settings).getString("keyboard_language", null));
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());

        // A keyboard made now has the German keys
        TextInputActivity activity = startTextInput();
        // "z" is typed to show the new board works, and the "ü" key is the check that the German
        // layout is in use.
        type(activity.getKeyboard(), "z");
        assertEquals("z", field(activity).getText().toString());
        assertNotNull(find(activity.getKeyboard(), "ü"));
    }
}
