/*
 * Shows an on-screen watch keyboard as a custom layout. It builds rows of key views from string
 * resources and turns each key press into KeyEvents sent to the root view. setVisible is the entry
 * point and picks one of three paths: the system IME when any input method is enabled, else an
 * external keyboard activity found by intent, else the built-in board. The built-in board slides
 * in, resizes the registered content view and watches typing for word predictions. inflateBoard
 * rebuilds the board from the board index, input type and choices, and updateBoard defers that
 * rebuild while the keyboard is hidden. The host activity must forward onActivityResult and call
 * onActivityDestroy.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.apis.ClipboardApi;
import com.jalnetra.wearlibrary.wear.activities.KeyboardSpeechChoicesActivity;
import com.jalnetra.wearlibrary.wear.activities.KeyboardSettingsActivity;
import com.jalnetra.wearlibrary.wear.features.PhoneData;
import com.jalnetra.wearlibrary.wear.util.AndroidHelper;
import com.jalnetra.wearlibrary.wear.util.KeyboardEmojis;
import com.jalnetra.wearlibrary.wear.util.TextPredictions;
import com.jalnetra.wearlibrary.wear.util.VersionHelper;
import com.jalnetra.wearlibrary.wear.util.VibrationAndSound;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 *
 * Usage:
 * 1. In your activity, register your content view using keyboard.registerContentView(contentView)
 *     This will make the keyboard to resize the content view accordingly.
 * 2. Register your edit texts using editText.setOnClickListener(v -> keyboard.setVisible(true, editText))
 */
public class Keyboard extends WearLinearLayout implements AmbientView {

    /**
     * Input type codes passed to setInputType. They decide whether enter and emoji keys appear,
     * whether the extra key is "@" or ",", whether predictions run, which board opens first, and
     * which Android input type is sent to the external keyboard app.
     */
    public final static int TYPE_NONE = 0;
    public final static int TYPE_TEXT = 1;
    public final static int TYPE_WEB_SEARCH = 2;
    public final static int TYPE_EMAIL_SEARCH = 3;
    public final static int TYPE_SEARCH = 4;
    public final static int TYPE_PASSWORD = 5;
    public final static int TYPE_PASSWORD_VISIBLE = 6;
    public final static int TYPE_NUMBER = 7;

    /**
     * Action codes passed to setAction. The external keyboard path maps them to EditorInfo IME
     * actions, and onActivityResult runs the stored runnable only when the code is not
     * ACTION_NONE.
     */
    public final static int ACTION_NONE = 0;
    public final static int ACTION_SEND = 1;
    public final static int ACTION_SEARCH = 2;
    public final static int ACTION_GO = 3;
    public final static int ACTION_NEXT = 4;

    /**
     * Length in milliseconds of the show, hide and minimize slide animations on the bar.
     */
    private static final int ANIMATION_DURATION = 300;
    /**
     * Request codes for startActivityForResult; onActivityResult branches on them to tell which
     * launched activity has returned.
     */
    private static final int REQUEST_SPEECH = 43245;
    private static final int REQUEST_MULTI_INPUT = 32423;
    private static final int REQUEST_INPUT = 53643;
    private static final int REQUEST_SETTINGS = 31238;
    private static final int REQUEST_CHOICES = 83294;

    /**
     * Keyboard ids accepted as the current layout. Any id other than "default" is pasted into
     * resource names such as keys_<id>_<board>_<row>, and getSystemKeyboard only returns a device
     * language that appears in this list.
     */
    public static final String[] KEYBOARDS = new String[] {"default", "en", "en_mini", "ru", "de", "fr", "es", "it", "se"};

    /**
     * Parent of the key rows; inflateBoard clears it and refills it on every rebuild.
     */
    private ViewGroup boardLayout;
    /**
     * View that slides during the show, hide and minimize animations, and whose background changes
     * in ambient mode.
     */
    private View bar;
    private View outsideTouchLayout;
    private View frameLayout;
    /**
     * Host view whose height resizeContentView shrinks to make room for the keyboard; it stays
     * null until registerContentView is called.
     */
    private View contentView;
    /**
     * Current board index. Boards 0, 1 and 2 come from string resources, board 3 is the emoji
     * board, and the shift key cycles 0, 1, 2, back to 0.
     */
    private int board;
    /**
     * Current keyboard id, either "default" or one of the KEYBOARDS entries taken from
     * preferences.
     */
    private String keyboard;
    private ViewGroup predictionsLayout;
    private ListenerHorizontalScrollView predictionsScrollView;
    /**
     * Shown state of the built-in keyboard only; the IME and external app paths never change it.
     */
    private boolean isVisible;
    /**
     * True when board 0 has no row 1 resource, which means the layout is the one-row mini
     * keyboard.
     */
    private boolean isMinimized;
    private View focusDummyView;
    private View editMenu;
    private TextView pasteButton;
    /**
     * Dirty flag set when the board must be rebuilt while hidden; setVisible(true) reads it and
     * inflateBoard clears it.
     */
    private boolean updateBoard;
    /**
     * Records whether a collapse timer is armed, so delayAutoCollapse restarts the timer only when
     * one was already running.
     */
    private boolean autoCollapse;
    private Runnable collapseRunnable;
    private Runnable collapseAccentCharsRunnable;
    private TextWatcher edittextListener;
    /**
     * Field that receives typed text. setVisible, the voice methods and the external app path set
     * it, and prediction chips and activity results write into it.
     */
    private EditText editText;
    private boolean isPredictionsVisible;
    private ViewGroup accentCharsPanel;
    private LinearLayout accentLayout;
    /**
     * Key map for the virtual keyboard; produceKeyEvents loads it on first use.
     */
    private KeyCharacterMap keyCharacterMap;
    /**
     * Canned replies. When non-null they enable the choices key and are passed to the choices
     * activity and to remote input.
     */
    private List<String> choices;
    private OnKeyboardVisibilityChangedListener listener;
    private int inputType = TYPE_NONE;
    private int keyboardAction = ACTION_NONE;
    /**
     * Set while the external keyboard activity is open so that setVisible does not launch it a
     * second time; cleared when the REQUEST_INPUT result arrives.
     */
    private boolean isThirdPartyVisible;
    private ThirdPartyKeyboardApp thirdPartyKeyboardApp;

    /**
     * Pixel sizes computed in init from dp values. Three rows of keyHeight make up the full
     * keyboard height used by resizeContentView and the slide animations.
     */
    private float keyHeight;
    private float keyWidth;
    private float roundPaddingBottom;
    private float roundPaddingLeft;
    private float predictionsHeight;
    private float accentAnimationHeight;

    private ListenerHorizontalScrollView horizontalScrollView;
    private ListenerHorizontalScrollView accentScrollView;

    /**
     * When false, setAutoCollapse never posts the collapse timer, so typing never hides the
     * keyboard.
     */
    private boolean autoCollapseOnTypeEnabled = true;
    /**
     * Runnable stored by setAction and run only from the REQUEST_INPUT branch of onActivityResult.
     */
    private Runnable keyboardActionRunnable;

    public Keyboard(Context context) {
        super(context);
        init();
    }

    public Keyboard(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Keyboard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Each size is a dp value times the display density; at density 2.0 keyHeight is 70 px,
     * keyWidth 80 px and the accent slide 240 px. After the sizes are set, the layout is inflated,
     * the child views are looked up, listeners are wired, the saved layout is loaded, and the
     * package manager is queried once for an external keyboard app.
     */
    private void init() {
        keyHeight = getResources().getDisplayMetrics().density * 35;
        keyWidth = 40 * getResources().getDisplayMetrics().density;
        roundPaddingBottom = 25 * getResources().getDisplayMetrics().density;
        roundPaddingLeft = 45 * getResources().getDisplayMetrics().density;
        predictionsHeight = getResources().getDisplayMetrics().density * 30;
        accentAnimationHeight = getResources().getDisplayMetrics().density * 120;

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View v = inflater.inflate(R.layout.keyboard, null);
        // The layout is inflated without a parent and then added with MATCH_PARENT in both
        // directions, so the keyboard layout fills this view.
        addView(v, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.frameLayout = v.findViewById(R.id.keyboardFrameLayout);
        this.bar = v.findViewById(R.id.keyboard);
        this.outsideTouchLayout = v.findViewById(R.id.keyboardOutsideTouchLayout);
        this.boardLayout = v.findViewById(R.id.keyboardBoard);
        this.predictionsLayout = v.findViewById(R.id.keyboardPredictions);
        this.predictionsScrollView = v.findViewById(R.id.keyboardPredictionsScrollView);
        this.accentCharsPanel = v.findViewById(R.id.keyboardAccentPanel);
        this.accentLayout = v.findViewById(R.id.keyboardAccentLayout);
        this.accentScrollView = v.findViewById(R.id.keyboardAccentScrollView);
        this.focusDummyView = v.findViewById(R.id.keyboardFocusDummy);
        this.horizontalScrollView = v.findViewById(R.id.keyboardScrollView);
        this.editMenu = v.findViewById(R.id.keyboardEditMenu);
        this.pasteButton = v.findViewById(R.id.keyboardPasteButton);

        // Clear autoCollapse if user is scrolling
        horizontalScrollView.setOnScrollListener(x -> setAutoCollapse(false));
        // Scrolling the accent strip cancels its two-second auto-hide, so the panel stays open
        // while the user browses it.
        accentScrollView.setOnScrollListener(x -> setAutoCollapseAccentChars(false));

        // Posted by setAutoCollapse to hide the keyboard two seconds after the last typed key.
        this.collapseRunnable = () -> {
            setVisible(false, null);
        };
        // Posted by setAutoCollapseAccentChars to slide the accent panel away after two seconds.
        this.collapseAccentCharsRunnable = () -> {
            hideAccentCharsPanel();
        };
        // Watcher that setVisible attaches to the edit text; it drives the prediction strip from
        // each text change.
        this.edittextListener = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                // Runs only for TYPE_TEXT, only while the built-in keyboard is visible, and only
                // when the predictions preference is on.
                if (hasPredictions() && isVisible && predictionsEnabled()) {
                    int wordStart = TextPredictions.getWordStart(getLanguage(), text, start, count);
                    int wordEnd = TextPredictions.getWordEnd(getLanguage(), text, start, count);
                    // When the word end is not past its start there is no word to complete, so an
                    // empty list is passed, which hides the strip.
                    if (wordEnd > wordStart) {
                        // Asks for at most 10 predictions for the word around the change.
                        List<String> predictions = TextPredictions.getPredictions(getContext(), getLanguage(), text, start, count, 10);
                        // hasSpace is handed on so that picking a prediction does not add a second
                        // space after a word that already ends in one.
                        boolean hasSpace = TextPredictions.wordEndsWithSpace(getLanguage(), text, start, count);
                        setPredictions(predictions, wordStart, wordEnd, hasSpace);

                    } else {
                        setPredictions(new ArrayList<>(), 0, 0, false);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };

        // The outside-touch layer turns taps into closing the keyboard and swipes into space,
        // backspace or enter.
        this.outsideTouchLayout.setOnTouchListener(new OutSidePanelOnTouchListener());


        // At this point isVisible is still false, so setKeyboard only marks the board dirty; the
        // views are built on first show.
        resetKeyboard();
        thirdPartyKeyboardApp = new ThirdPartyKeyboardApp();
    }

    /**
     * Reads "keyboard_predictions" with a default of true. It is read on every text change, so a
     * change made in settings applies from the next keystroke.
     */
    private boolean predictionsEnabled() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        return sharedPreferences.getBoolean("keyboard_predictions", true);
    }

    /**
     * Making the focus dummy visible lets setVisible(false) move focus onto it and off the edit
     * text; the stored view is the one resizeContentView resizes.
     */
    public void registerContentView(View contentView) {
        this.contentView = contentView;
        focusDummyView.setVisibility(View.VISIBLE);
    }

    public void setOnKeyboardVisibiltyChangedListener(OnKeyboardVisibilityChangedListener listener) {
        this.listener = listener;
    }

    /**
     * True when any input method is enabled. In that case setVisible hands everything to the
     * system IME and the built-in board is never shown. The check runs again on every setVisible
     * call.
     */
    public boolean useAndroidIME() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        List<InputMethodInfo> list = imm.getEnabledInputMethodList();
        return !list.isEmpty();
    }
    /**
     * Returns the device language when it is listed in KEYBOARDS, for example "de" under a German
     * locale; an unlisted language becomes "default". resetKeyboard uses it when no
     * "keyboard_language" preference exists.
     */
    public static String getSystemKeyboard() {
        String lang = Locale.getDefault().getLanguage();
        if (!Arrays.asList(KEYBOARDS).contains(lang)) {
            lang = "default";
        }
        return lang;
    }

    public void setAutoCollapseOnType(boolean autoCollapseOnTypeEnabled) {
        this.autoCollapseOnTypeEnabled = autoCollapseOnTypeEnabled;
        // Turning the option off also cancels any collapse already pending.
        if (!autoCollapseOnTypeEnabled)
            setAutoCollapse(false);
    }

    /**
     * Get language of current keyboard.
     */
    public String getLanguage() {
        // The "default" layout follows the locale language. Any other id drops everything from the
        // first underscore on, so "en_mini" gives "en" and "ru" stays "ru". TextPredictions
        // receives this value.
        return isDefaultKeyboard() ? Locale.getDefault().getLanguage() :
               (keyboard.contains("_") ? keyboard.substring(0, keyboard.indexOf("_")) : keyboard);
    }

    /**
     * @return true if default keyboard is on (ie. keyboard not explicitly chosen).
     */
    private boolean isDefaultKeyboard() {
        return "default".equals(keyboard);
    }

    /**
     * Rebuilds at once while the keyboard is visible; otherwise it only sets the dirty flag, and
     * setVisible builds the board when the keyboard is next shown.
     */
    private void updateBoard() {
        if (isVisible)
            inflateBoard();
        else
            updateBoard = true;
    }

    /**
     * Rebuilds the prediction strip. Visibility is set first so resizeContentView counts the strip
     * height. Each chip keeps the word range of the change that produced it. For example, after
     * typing "hel" at 0..3, tapping "hello" replaces that range with "hello ", adding a space
     * unless hasSpace.
     */
    private void setPredictions(List<String> predictions, final int wordStart, final int wordEnd, final boolean hasSpace) {
        setPredictionsVisible(predictions.size() > 0);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Scrolling back to the start keeps the first, usually best, prediction in view after the
        // list changes.
        predictionsScrollView.scrollTo(0, 0);
        predictionsLayout.removeAllViews();
        for(final String prediction : predictions) {
            View view = inflater.inflate(R.layout.keyboard_prediction, null);
            ((TextView)view).setText(prediction);
            ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int)keyHeight);
            predictionsLayout.addView(view, params);
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (editText != null) {
                        vibrate();
                        // The captured offsets refer to the text as it was when this chip was
                        // built.
                        editText.getText().replace(wordStart, wordEnd, hasSpace ? prediction : prediction + " ");
                    }
                }
            });
        }
    }


    /**
     * Acts only when the state changes, so repeated calls on each keystroke do not resize the
     * content view again.
     */
    private void setPredictionsVisible(boolean visible) {
        if (isPredictionsVisible != visible) {
            isPredictionsVisible = visible;
            predictionsLayout.setVisibility(visible ? VISIBLE : GONE);
            resizeContentView();
        }
    }

    /**
     * Builds three rows for the current board. On boards 0 and 1 the top row is the choices key,
     * row 0 and backspace, and its keys offer digits on long press. The middle row is the emoji
     * key or a blank, row 1 and enter. The bottom row is shift, the extra key, row 2, space and
     * shift. Board 2 pads its last row, and board 3 uses the emoji lists.
     */
    private void inflateBoard() {
        // The flag is cleared first because the board is now being brought up to date.
        updateBoard = false;
        ViewGroup layout = boardLayout;
        layout.removeAllViews();
        if (isMiniKeyboard()) {
            // The mini keyboard is a single row: choices key, settings key, backspace, then the
            // row 0 keys.
            inflateKeyRow("\u231B\u2328\b" + getKeys(0, 0), layout, false, false, false);
        } else if (board == 0) {
            String l0 = getKeys(0, 0);
            String l1 = getKeys(0, 1);
            inflateKeyRow("\u231B" + l0 + "\b", layout, false, true, false);
            // padding is true when row 1 is a different length from row 0; inflateKeyRow then
            // shifts the row by half a key to stagger it.
            inflateKeyRow((hasEmojis() ? "\u263A" : " ") + l1 + "\n", layout, l1.length() != l0.length(), false, false);
            // getExtraKey gives "@" for email input and "," otherwise.
            inflateKeyRow("\u21E7" + getExtraKey() + getKeys(0, 2) + "\u00A0\u21E7", layout, false, false, false);
        } else if (board == 1) {
            String l0 = getKeys(1, 0);
            String l1 = getKeys(1, 1);
            inflateKeyRow("\u231B" + l0 + "\b", layout, false, true, false);
            inflateKeyRow((hasEmojis() ? "\u263A" : " ") + l1 + "\n", layout, l1.length() != l0.length(), false, false);
            inflateKeyRow("\u21E7" + getExtraKey() + getKeys(1, 2) + "\u00A0\u21E7", layout, false, false, false);
        } else if (board == 2) {
            // Board 2's top row passes digits=false, so its keys get no digit on long press.
            inflateKeyRow("\u231B" + getKeys(2, 0) + "\b", layout, false, false, false);
            // Pad the last row on the left so it lines up with the row above
            String l1 = getKeys(2, 1);
            String l2 = getKeys(2, 2);
            // Example: if row 1 has 9 keys and row 2 has 5, spaces are prepended until row 2 has
            // 7. Each space becomes a disabled blank key.
            while (l2.length() < l1.length() - 2)
                l2 = " " + l2;
            inflateKeyRow((hasEmojis() ? "\u263A" : " ") + l1 + "\n", layout, false, false, false);
            // On this board the settings key takes the place of the extra key in the bottom row.
            inflateKeyRow("\u21E7\u2328" + l2 + "\u00A0\u21E7", layout, false, false, false);
        } else  if (board == 3) {
            // The emoji board uses string lists so that each entry becomes one key whatever its
            // length; the CharSequence overload makes one key per char.
            List<String> l0 = new ArrayList<>();
            List<String> l1 = new ArrayList<>();
            List<String> l2 = new ArrayList<>();
            l0.add("\u231B");
            // The "A" entries at both ends of the middle row show the letters icon on board 3, and
            // pressing one returns to board 0.
            l1.add("A");
            l2.add(" ");
            l0.addAll(KeyboardEmojis.ROW_1);
            l1.addAll(KeyboardEmojis.ROW_2);
            l2.addAll(KeyboardEmojis.ROW_3);
            l0.add("\b");
            l1.add("A");
            l2.add("\u00A0");
            inflateKeyRow(l0, layout, false, false, false);
            inflateKeyRow(l1, layout, false, false, false);
            inflateKeyRow(l2, layout, false, false, false);
        }
    }

    private String getExtraKey() {
        return inputType == TYPE_EMAIL_SEARCH ? "@" : ",";
    }

    /**
     * Splits the string into one-char strings. A character outside the Basic Multilingual Plane
     * would therefore become two keys, which is why the emoji board calls the List overload.
     */
    private void inflateKeyRow(CharSequence keys, ViewGroup layout, boolean padding, boolean digits, boolean accentKey) {
        List<String> keyList = new ArrayList<>();
        for(int i = 0; i < keys.length(); i++)
            keyList.add(keys.subSequence(i, i + 1).toString());

        inflateKeyRow(keyList, layout, padding, digits, accentKey);
    }
    /**
     * Adds one horizontal row with a keyWidth by keyHeight view per key; the small-keys preference
     * halves the width on every board except emoji. Special characters get icons, everything else
     * gets text. Blanks are disabled, backspace, enter and space repeat while held, and the other
     * keys click and may also have a long-press accent action.
     */
    private void inflateKeyRow(List<String> keys, ViewGroup layout, boolean padding, boolean digits, boolean accentKey) {
        boolean smallKeys = board != 3 && PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("keyboard_small_keys", false);
        int width = (int) (smallKeys ? keyWidth / 2 : keyWidth);
        int height = (int) keyHeight;

        LinearLayout rowLayout = new LinearLayout(getContext());
        rowLayout.setOrientation(HORIZONTAL);
        layout.addView(rowLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The theme's selectable background is resolved once per row and the TypedArray is
        // recycled straight away.
        Typeface typeface = Typeface.create("sans-serif-condensed-light", Typeface.NORMAL);
        int[] attrs = new int[] {android.R.attr.selectableItemBackground};
        TypedArray ta = getContext().obtainStyledAttributes(attrs);
        int selectableItemBackground = ta.getResourceId(0, 0);
        ta.recycle();
        int textColor = getResources().getColor(R.color.keyboard_key);

        for(int i = 0; i < keys.size(); i++) {

            String key0 = keys.get(i);
            // Without choices the choices key falls through as a blank, so it is drawn as a
            // disabled gap.
            if ("\u231B".equals(key0) && choices == null)
                key0 = " ";

            // Hide the enter key where it isn't used
            if (!hasEnterKey() && "\n".equals(key0))
                key0 = " ";
            final String key = key0;

            int digit = digits ? i : -1;  // Long-tapping keys 1..9,0 of the top row also offers the digit
            // The emoji board gets no long-press alternatives.
            String accentChars = board == 3 ? null : getAccentChars(key, digit);

            int keyIcon = 0;
            String keyText = null;
            if ("\u00A0".equals(key)) {
                keyIcon = R.drawable.key_space;
            } else if ("\b".equals(key)) {
                keyIcon = R.drawable.key_bkspc;
            } else if ("\u263A".equals(key) && board != 3) {
                keyIcon = R.drawable.key_emojis;
            } else if ("A".equals(key) && board == 3) {
                keyIcon = R.drawable.key_board;
            } else if ("\n".equals(key)) {
                keyIcon = R.drawable.key_enter;
            } else if ("\u21E7".equals(key)) {
                keyIcon = R.drawable.key_iterate;
            } else if ("\u2328".equals(key)) {
                keyIcon = R.drawable.key_settings;
            } else if ("\u231B".equals(key)) {
                keyIcon = R.drawable.key_choices;
            } else {
                keyText = key;
            }

            View v;
            if (smallKeys) {
                if (keyText != null) {
                    TextView textView = new TextView(getContext());
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                    textView.setClickable(true);
                    textView.setTypeface(typeface);
                    textView.setGravity(Gravity.CENTER_HORIZONTAL);
                    textView.setBackgroundResource(selectableItemBackground);
                    textView.setTextColor(textColor);
                    textView.setText(keyText);
                    v = textView;
                } else {
                    ImageView imageView = new ImageView(getContext());
                    imageView.setClickable(true);
                    imageView.setBackgroundResource(selectableItemBackground);
                    imageView.setImageResource(keyIcon);
                    v = imageView;
                }
            } else {
                if (keyText != null) {
                    TextView textView = new TextView(getContext());
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
                    textView.setClickable(true);
                    textView.setTypeface(typeface);
                    textView.setGravity(Gravity.CENTER_HORIZONTAL);
                    textView.setBackgroundResource(selectableItemBackground);
                    textView.setTextColor(textColor);
                    textView.setText(keyText);
                    v = textView;
                } else {
                    ImageView imageView = new ImageView(getContext());
                    imageView.setClickable(true);
                    // Large icon keys get 5 dp of padding on every side so the drawable does not
                    // fill the whole key.
                    int p = (int) (5 * getResources().getDisplayMetrics().density);
                    imageView.setPadding(p, p, p, p);
                    imageView.setBackgroundResource(selectableItemBackground);
                    imageView.setImageResource(keyIcon);
                    v = imageView;
                }
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
            // The half-key left margin goes on the second key and the enter key; with an 80 px
            // keyWidth it is 40 px.
            if (padding && ("\n".equals(key) || i == 1))
                params.leftMargin = (int) (smallKeys ? keyWidth / 2 : keyWidth) / 2;

            rowLayout.addView(v, params);

            // Blank keys are disabled so that touching a gap does nothing.
            if(" ".equals(key))
                v.setEnabled(false);
            else if ("\b".equals(key) || "\n".equals(key) || "\u00A0".equals(key)) {
                // Backspace, enter and space act on touch down, repeat after 600 ms, then repeat
                // every 100 ms while held.
                v.setOnTouchListener(new RepeatListener(600, 100, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleKey(key, accentKey);
                    }
                }));
            } else {
                v.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleKey(key, accentKey);
                    }
                });
                // A long press types the first alternative at once, and when there are more it
                // opens the panel. The panel keys are built with accentKey=true, so choosing one
                // first sends a backspace to replace that character. Long-pressing "a" gives
                // "Aäàáâãåā": "A" is typed and the panel opens.
                if (accentChars != null) {
                    v.setOnLongClickListener(new OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            handleKey(accentChars.substring(0, 1), accentKey);
                            if (accentChars.length() > 1)
                                showAccentCharsPanel(accentChars);
                            return true;
                        }
                    });
                }
            }
        }
    }

    /**
     * Looks up a string resource by name, for example keys_en_0_1 for layout "en", board 0, row 1.
     * It returns null when no such resource exists, and isMiniKeyboard relies on that.
     */
    private String getKeys(int board, int row) {
        int resourceId = getResources().getIdentifier("keys_" + keyboard + "_" + board + "_" + row, "string", getContext().getPackageName());
        return resourceId == 0 ? null : getResources().getString(resourceId);
    }

    /**
     * Returns "Default" for the default id; otherwise returns the keys_<id>_name resource, or null
     * when it is absent.
     */
    public static String getKeyboardName(Context context, String keyboard) {
        if ("default".equals(keyboard))
            return "Default";
        int resourceId = context.getResources().getIdentifier("keys_" + keyboard + "_name", "string", context.getPackageName());
        return resourceId == 0 ? null : context.getResources().getString(resourceId);

    }

    public String getSearchLabel() {
        // Returns the keys_<id>_search resource, or null when the layout has none.
        int resourceId = getResources().getIdentifier("keys_" + keyboard + "_search", "string", getContext().getPackageName());
        return resourceId == 0 ? null : getResources().getString(resourceId);
    }

    /**
     * A layout counts as mini when board 0 has no row 1 resource.
     */
    private boolean isMiniKeyboard() {
        return getKeys(0, 1) == null;
    }

    /**
     * Rebuilding is needed because the choices key is drawn only when choices are set.
     */
    public void setChoices(List<String> choices) {
        this.choices = choices;
        updateBoard();
    }

    /**
     * The action code is also sent to the external keyboard app, and the runnable only runs from
     * onActivityResult for REQUEST_INPUT.
     */
    public void setAction(int action, Runnable runnable) {
        this.keyboardAction = action;
        this.keyboardActionRunnable = runnable;
    }

    public void setInputType(int inputType) {
        this.inputType = inputType;
        // Rebuilding applies the type-dependent keys: enter, emoji and the "@" or "," extra key.
        updateBoard();
    }

    /**
     * Turns text into KeyEvents and dispatches them through the root view, where the focused view
     * receives them. Backspace becomes a DEL down/up pair. Other text goes through the
     * virtual-keyboard key map. When the map cannot express the characters, getEvents returns null
     * and a synthetic down/up pair is built per char, so "ab" yields four events.
     */
    private void produceKeyEvents(final String text) {
        // Every typed key restarts the two-second collapse timer when auto-collapse is enabled.
        setAutoCollapse(true);

        KeyEvent[] events;
        if (text.length() == 1 && text.charAt(0) == '\b') {
            events = new KeyEvent[] {new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL), new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL)};
        } else {
            if (keyCharacterMap == null)
                keyCharacterMap = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
            events = keyCharacterMap.getEvents(text.toCharArray());
            if (events == null) {
                List<KeyEvent> eventList = new ArrayList<>();
                for(int i = 0; i < text.length(); i++) {
                    final int fi = i;
                    // Each synthetic event has keycode 0 and overrides getUnicodeChar to report
                    // the wanted character, so views that read the character still get it.
                    eventList.add(new KeyEvent(KeyEvent.ACTION_DOWN, 0) {
                        @Override
                        public int getUnicodeChar(int metaState) {
                            return text.charAt(fi);
                        }
                    });
                    eventList.add(new KeyEvent(KeyEvent.ACTION_UP, 0) {
                        @Override
                        public int getUnicodeChar(int metaState) {
                            return text.charAt(fi);
                        }
                    });
                }
                events = eventList.toArray(new KeyEvent[0]);
            }
        }
        // A backspace or a non-null key-map result skips the fallback, so events can still be null
        // here only if nothing was produced.
        if (events != null) {
            for (KeyEvent e : events) {
                getRootView().dispatchKeyEvent(e);
            }
        }
    }

    /**
     * Only TYPE_TEXT gets predictions; this also decides whether produceKeyEventsForInput appends
     * a space and what the settings screen is told.
     */
    private boolean hasPredictions() {
        return inputType == TYPE_TEXT;
    }

    /**
     * For other types the enter key is drawn blank, and an enter from a swipe makes handleKey hide
     * the keyboard instead of typing a newline.
     */
    private boolean hasEnterKey() {
        return inputType == TYPE_TEXT || inputType == TYPE_NONE;
    }

    /**
     * Builds the long-press alternatives. First comes the other case of a letter, then the digit
     * for key positions 1 to 9 of a digits row, with position 10 giving "0", then fixed accents.
     * Position 0 is the choices key, so digit 0 adds nothing. For example "q" at position 1 gives
     * "Q1", and "E" gives "eÈÉÊËĒ". Returns null when nothing applies.
     */
    private String getAccentChars(String key, int digit) {
        String out = "";

        if (Character.isLetter(key.charAt(0))) {
            if (!key.toLowerCase().equals(key))
                out += key.toLowerCase();
            else if (!key.toUpperCase().equals(key))
                out += key.toUpperCase();
        }
        if (digit > 0 && digit <= 9)
            out += digit;
        else if (digit == 10)
            out += "0";

        switch (key) {
            case ".": out += ".,?!;@:"; break;
            case ",": out += ",.?!;@:"; break;

            case "a": out += "äàáâãåā"; break;
            case "A": out += "ÄÀÁÂÃÅĀ"; break;
            case "e": out += "èéêëē"; break;
            case "E": out += "ÈÉÊËĒ"; break;
            case "i": out += "ìíîïī"; break;
            case "I": out += "ÌÍÎÏĪ"; break;
            case "o": out += "öòóôõō"; break;
            case "O": out += "ÖÒÓÔÕŌ"; break;
            case "u": out += "üùúûū"; break;
            case "U": out += "ÜÙÚÛŪ"; break;
            case "s": out += "ß"; break;
            case "n": out += "ñ"; break;
            case "N": out += "Ñ"; break;
            case "c": out += "ç"; break;
            case "C": out += "Ç"; break;
        }
        return out.length() > 0 ? out : null;
    }

    /**
     * Slides the panel up by accentAnimationHeight over 200 ms and sets it GONE when the slide
     * ends. handleKey calls this for every key, so any press closes the panel.
     */
    private void hideAccentCharsPanel() {
        accentCharsPanel.animate()
                .translationY(-accentAnimationHeight)
                .setDuration(200)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        accentCharsPanel.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Cancels the keyboard collapse while the panel is open and arms the panel's own two-second
     * timer. The translation is reset before sliding down. setListener(null) removes the hide
     * listener, which the ViewPropertyAnimator would otherwise keep, so the end of this slide-in
     * does not set the panel GONE.
     */
    private void showAccentCharsPanel(String accentChars) {
        setAutoCollapse(false);
        setAutoCollapseAccentChars(true);
        accentCharsPanel.setVisibility(View.VISIBLE);
        accentCharsPanel.setTranslationY(-accentAnimationHeight);
        accentCharsPanel.animate()
                .translationY(0)
                .setDuration(200)
                .setListener(null);
        accentCharsPanel.setOnClickListener(v -> {
            hideAccentCharsPanel();
        });
        accentLayout.removeAllViews();
        // accentKey=true makes each panel key send a backspace before its character, replacing the
        // one typed by the long press.
        inflateKeyRow(accentChars, accentLayout, false, false, true);
    }

    /**
     * Handles one key press. The accent panel is closed first. The choices and settings keys open
     * activities and cancel the collapse timer. Board switches only restart a timer that is
     * already armed. Enter types a newline where allowed and otherwise closes the keyboard, and
     * space and plain characters vibrate and type.
     */
    private void handleKey(String key, boolean accentKey) {
        hideAccentCharsPanel();
        if ("\u231B".equals(key)) {
            setAutoCollapse(false);
            startChoicesActivity();

        } else if ("\u2328".equals(key)) {
            setAutoCollapse(false);
            showKeyboardSettings();

        } else if ("\u263A".equals(key) && board != 3) {
            delayAutoCollapse();
            switchToBoard(3);

        } else if ("A".equals(key) && board == 3) {
            delayAutoCollapse();
            switchToBoard(0);

        } else if ("\u21E7".equals(key)) {
            delayAutoCollapse();
            // Shift moves through boards 0, 1 and 2 and wraps back to 0.
            switchToBoard(board != 2 ? board + 1 : 0);

        } else if ("\n".equals(key)) {
            vibrate();
            if (hasEnterKey())
                produceKeyEvents(key);
            else
                setVisible(false, editText);

        } else if ("\u00A0".equals(key)) {
            vibrate();
            if (accentKey)
                produceKeyEvents("\b"); // replace the character typed by the long press
            produceKeyEvents(" ");

        } else {
            vibrate();
            if (accentKey)
                produceKeyEvents("\b"); // replace the character typed by the long press
            produceKeyEvents(key);
        }
    }



    /**
     * Sets the board and rebuilds it. If the row was scrolled more than 100 dp to the right (200
     * px at density 2), it scrolls to the far end 50 ms later, so the new rows have a chance to be
     * laid out before their width is read.
     */
    private void switchToBoard(int newBoard) {
        this.board = newBoard;
        int prevScroll = horizontalScrollView.getScrollX();
        updateBoard();
        if (prevScroll > 100 * getResources().getDisplayMetrics().density) {
            postDelayed(() -> {
                horizontalScrollView.scrollTo(boardLayout.getWidth(), 0);
            }, 50);
        }
    }

    private boolean hasEmojis() {
        // Emoji access follows the same input types as the enter key.
        return inputType == TYPE_TEXT || inputType == TYPE_NONE;
    }

    private void vibrate() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Reads "keyboard_touch_feedback" with a default of true before every key press.
        if (sharedPreferences.getBoolean("keyboard_touch_feedback", true)) {
            VibrationAndSound.playTouchFeedback(getContext());
        }
    }

    /**
     * Restarts the timer only when one is armed, so switching boards does not re-arm a collapse
     * that scrolling has stopped.
     */
    private void delayAutoCollapse() {
        if (this.autoCollapse) {
            setAutoCollapse(true);
        }
    }
    /**
     * Always cancels the pending collapse first so timers never stack. A new two-second collapse
     * is posted only when value is true and auto-collapse on typing is enabled. The flag keeps
     * value even when posting is disabled.
     */
    private void setAutoCollapse(boolean value) {
        this.autoCollapse = value;
        removeCallbacks(collapseRunnable);
        if (value && autoCollapseOnTypeEnabled)
            postDelayed(collapseRunnable, 2000);
    }
    private void setAutoCollapseAccentChars(boolean value) {
        // Same cancel-then-post pattern as setAutoCollapse, for the accent panel.
        removeCallbacks(collapseAccentCharsRunnable);
        if (value)
            postDelayed(collapseAccentCharsRunnable, 2000);
    }

    private void showKeyboardSettings() {
        // The context must be an Activity. The result returns as REQUEST_SETTINGS, and
        // onActivityResult then reloads the layout.
        final Activity activity = (Activity) getContext();
        KeyboardSettingsActivity.show(activity, REQUEST_SETTINGS, hasPredictions());
    }

    private void resetKeyboard() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The saved "keyboard_language" preference wins, and the device language from
        // getSystemKeyboard is the fallback.
        String keyboard = sharedPreferences.getString("keyboard_language", getSystemKeyboard());
        setKeyboard(keyboard);
    }

    /**
     * Stores the layout id. When a visible keyboard switches between mini and full, it animates.
     * Shrinking slides the bar two rows down and rebuilds only when the slide ends, so the old
     * board stays visible during the slide. Growing rebuilds first, then slides the bar up from
     * two rows down. In every other case it only rebuilds or marks the board dirty.
     */
    private void setKeyboard(String keyboard) {
        this.keyboard = keyboard;
        boolean minimize = isMiniKeyboard();
        if (this.isMinimized != minimize) {
            this.isMinimized = minimize;
            if (isVisible) {
                if (minimize) {
                    // Two key heights is the difference between the three-row board and the
                    // one-row mini board.
                    Animation animation = new TranslateAnimation(0, 0, 0, keyHeight * 2);
                    animation.setDuration(ANIMATION_DURATION);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            bar.setTranslationY(0);
                            horizontalScrollView.scrollTo(0,0);
                            updateBoard();
                        }
                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    bar.startAnimation(animation);
                } else {
                    updateBoard();
                    Animation animation = new TranslateAnimation(0, 0, keyHeight * 2, 0);
                    animation.setDuration(ANIMATION_DURATION);
                    bar.startAnimation(animation);
                }
            } else {
                updateBoard();
            }
        } else {
            updateBoard();
        }
    }

    public boolean isMinimized() {
        return isMinimized;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public void onActivityDestroy() {
        // The host must call this from its activity's destroy step so the broadcast receiver
        // registered on that activity is removed.
        thirdPartyKeyboardApp.onKeyboardAppFinished();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SPEECH && resultCode == Activity.RESULT_OK) {
            List<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            String spokenText = results.get(0);
            if (editText != null)
                editText.setText(spokenText);
            setVisible(false, null);

        } else if (requestCode == REQUEST_MULTI_INPUT && resultCode == Activity.RESULT_OK) {
            Bundle remoteInput = RemoteInput.getResultsFromIntent(data);
            if (remoteInput != null) {
                CharSequence spokenText = remoteInput.getCharSequence(KEY_MULTI_INPUT_TEXT);
                if (editText != null)
                    editText.setText(spokenText);
                setVisible(false, null);
            }
        } else if (requestCode == REQUEST_CHOICES && resultCode == Activity.RESULT_OK) {
            String result = data.getStringExtra("EXTRA_RESULT");
            if (editText != null)
                editText.setText(result);
            setVisible(false, null);
        } else if (requestCode == REQUEST_INPUT) {
            // The external app has closed, so its receiver is unregistered, the open flag is
            // cleared and the listener hears about the hide, whatever the result code.
            thirdPartyKeyboardApp.onKeyboardAppFinished();
            isThirdPartyVisible = false;
            if (listener != null)
                listener.onVisibilityChanged(false);
            // The action runnable runs only when the result is OK, an action and runnable were
            // set, and the app set the "PerformAction" extra.
            if (resultCode == Activity.RESULT_OK && keyboardAction != ACTION_NONE && keyboardActionRunnable != null && data.getBooleanExtra("PerformAction", false))
                keyboardActionRunnable.run();

        } else if (requestCode == REQUEST_SETTINGS) {
            // The settings screen may have changed the saved layout, so the layout is read from
            // preferences again.
            resetKeyboard();
        }
    }

    private void produceKeyEventsForInput(String text) {
        // For TYPE_TEXT a trailing space is added, so "hi" is typed as "hi " before the keyboard
        // is hidden.
        if (hasPredictions() && !text.endsWith(" ")) {
            text += " ";
        }
        produceKeyEvents(text);
        setVisible(false, editText);
    }

    /**
     * Public show and hide. On the IME path the field gets the GO action and closes on any editor
     * action. On the external app path only showing does anything; hiding happens when the app
     * returns. On the built-in path the prediction watcher is attached before the board is shown
     * or hidden.
     */
    public void setVisible(boolean visible, final EditText editText) {

        if (useAndroidIME()) {
            if (editText != null) {
                editText.setImeOptions(EditorInfo.IME_ACTION_GO);
                editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        setVisible(false, editText);
                        return true;
                    }
                });
            }
            setVisibleAndroidIME(visible, editText);
        } else if (useThirdPartyKeyboardApp()) {
            if (visible && !isThirdPartyVisible) {
                this.editText = editText;
                isThirdPartyVisible = true;
                if (listener != null)
                    listener.onVisibilityChanged(true);
                thirdPartyKeyboardApp.startKeyboardApp();
            }
        } else {
            if (editText != null) {
                this.editText = editText;
                // Removing before adding keeps a single watcher even when the same field is passed
                // many times.
                editText.removeTextChangedListener(edittextListener);
                editText.addTextChangedListener(edittextListener);
            }
            setVisible(visible);
        }
    }

    public boolean useThirdPartyKeyboardApp() {
        // The answer comes from the one package-manager query made when the keyboard was built.
        return thirdPartyKeyboardApp.isKeyboardAppInstalled();
    }

    private void setVisibleAndroidIME(boolean visible, EditText editText) {
        if (visible) {
            if (editText != null) {
                final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // restartInput makes the IME take up the IME options set just before. Hiding uses
                // this view's window token.
                imm.restartInput(editText);
                imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
            }
        } else {
            final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }

    /**
     * Built-in path; does nothing when the state does not change. Showing rebuilds a dirty board,
     * hides predictions and returns to the starting board. Both directions then close the accent
     * panel, resize the content, toggle the outside layer and notify the listener. The bar slides
     * by three rows, or one when minimized.
     */
    private void setVisible(boolean visible) {
        if (visible != isVisible) {
            isVisible = visible;

            if (visible && updateBoard) {
                inflateBoard();
            }
            if (visible) {
                setPredictionsVisible(false);
            }
            // TYPE_NUMBER opens on board 2 and every other type on board 0.
            if (visible && board != getInitialBoard()) {
                board = getInitialBoard();
                updateBoard();
            }

            hideAccentCharsPanel();
            resizeContentView();
            outsideTouchLayout.setVisibility(isVisible ? VISIBLE : GONE);
            if (!visible && contentView != null) {
                // Focusing the dummy view takes focus off the edit text when the keyboard closes.
                focusDummyView.requestFocus();
            }

            if (listener != null)
                listener.onVisibilityChanged(visible);

            if (visible) {
                // Opening cancels any pending collapse; a collapse is armed again only when a key
                // is typed.
                setAutoCollapse(false);
                Animation animation = new TranslateAnimation(0, 0, isMinimized ? keyHeight : keyHeight * 3, 0 );
                animation.setDuration(ANIMATION_DURATION);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // At density 2 this scrolls 85 px right, since 5 is subtracted from
                        // roundPaddingLeft in pixels, not dp.
                        if (isRoundWatch()) {
                            // Scroll content on round screens to center
                            horizontalScrollView.smoothScrollTo((int)(roundPaddingLeft - 5), 0);
                        }
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                bar.startAnimation(animation);
                // The frame is made visible while the slide-in starts, so the animation is seen
                // from its first frame.
                frameLayout.setVisibility(VISIBLE);
            } else {
                Animation animation = new TranslateAnimation(0, 0, 0, isMinimized ? keyHeight : keyHeight * 3);
                animation.setDuration(ANIMATION_DURATION);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The frame is hidden only after the slide-out ends, so the animation
                        // stays visible, and the scroll is reset so the next show starts at the
                        // left.
                        frameLayout.setVisibility(GONE);
                        horizontalScrollView.scrollTo(0,0);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                bar.startAnimation(animation);
            }
        }
    }

    private int getInitialBoard() {
        return inputType == TYPE_NUMBER ? 2 : 0;
    }

    /**
     * Sets the content height to the screen height minus the keyboard: three rows, plus the
     * round-screen bottom padding and the prediction strip when present. At density 2 on a 400 px
     * screen this gives 190 px, 140 px on round, and 80 px with predictions too. When hidden, the
     * height goes back to MATCH_PARENT.
     */
    private void resizeContentView() {
        if (contentView != null) {
            if (isVisible) {
                float keyboardHeight = keyHeight * 3;
                if (isRoundWatch())
                    keyboardHeight += roundPaddingBottom;
                if (isPredictionsVisible)
                    keyboardHeight += predictionsHeight;

                int mainContentHeight = getFullWatchScreenHeight() - (int) keyboardHeight;
                AndroidHelper.setLayoutHeightPixels(contentView, mainContentHeight);
            } else {
                AndroidHelper.setLayoutHeightPixels(contentView, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
    }

    @Override
    protected void onApplyWatchLayout() {
        super.onApplyWatchLayout();
        // On round screens the board is padded by roundPaddingLeft on both sides and
        // roundPaddingBottom below, so the end keys can be scrolled into the visible circle.
        if (isRoundWatch())
            AndroidHelper.setPadding(boardLayout, roundPaddingLeft, 0, roundPaddingLeft, roundPaddingBottom);
        resizeContentView();
    }

    @Override
    public void onEnterAmbient(Bundle ambientDetails) {
        // In ambient mode the bar, accent strip and prediction strip switch to their ambient
        // backgrounds; onExitAmbient restores the normal ones.
        bar.setBackgroundResource(R.drawable.keyboard_ambient);
        accentScrollView.setBackgroundResource(R.drawable.keyboard_accent_ambient);
        predictionsScrollView.setBackgroundColor(getResources().getColor(R.color.keyboard_ambient));
    }

    @Override
    public void onExitAmbient() {
        bar.setBackgroundResource(R.drawable.keyboard);
        accentScrollView.setBackgroundResource(R.drawable.keyboard_accent);
        predictionsScrollView.setBackgroundColor(getResources().getColor(R.color.keyboard_predictions));
    }

    @Override
    public void onUpdateAmbient() {
    }

    /**
     * Asks ClipboardApi for the phone's clipboard text and shows the edit menu when the text
     * arrives. The long press on the outside layer triggers this.
     */
    public void mayShowEditMenu() {
        ClipboardApi.getInstance().queryPhoneClipboardText(new PhoneData.PhoneDataCallback<String>() {
            @Override
            public Context getContext() {
                return Keyboard.this.getContext();
            }

            @Override
            public void onDataReceived(String text) {
                showEditMenu(text);
            }
        });
    }

    /**
     * The listeners are replaced on each call, so the paste button always types the latest
     * clipboard text. It types as key events into the focused view. Both the menu and the button
     * close the menu and, while the keyboard is hidden, move focus back to the dummy.
     */
    private void showEditMenu(final String text) {
        editMenu.setVisibility(View.VISIBLE);
        editMenu.setOnClickListener((v) -> {
            editMenu.setVisibility(View.GONE);
            if (!isVisible && contentView != null) {
                focusDummyView.requestFocus();
            }
        });
        pasteButton.setOnClickListener((v) -> {
            produceKeyEvents(text);
            editMenu.setVisibility(View.GONE);
            if (!isVisible && contentView != null) {
                focusDummyView.requestFocus();
            }
        });
    }

    private void startChoicesActivity() {
        // The context must be an Activity, and the chosen reply returns as REQUEST_CHOICES.
        final Activity activity = (Activity) getContext();
        KeyboardSpeechChoicesActivity.show(activity, REQUEST_CHOICES, choices);
    }

    /**
     * Starts the system speech recognizer; onActivityResult writes the first result into the
     * stored field.
     */
    public void startVoiceInputActivity(final EditText editText) {
        this.editText = editText;
        final Activity activity = (Activity) getContext();
        Intent voiceRecognitionIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        activity.startActivityForResult(voiceRecognitionIntent, REQUEST_SPEECH);
    }

    /**
     * On Wear 2 it starts the wearable remote-input action, labelled with the field's hint and
     * offering the choices, if any. Otherwise it falls back to plain speech input. The reply comes
     * back under KEY_MULTI_INPUT_TEXT.
     */
    public void startMultiInputActivity(final EditText editText) {
        if (VersionHelper.isAndroidWear2(getContext())) {
            this.editText = editText;
            Activity activity = (Activity) getContext();
            Intent intent = new Intent("android.support.wearable.input.action.REMOTE_INPUT");
            RemoteInput.Builder remoteInputBuilder = new RemoteInput.Builder(KEY_MULTI_INPUT_TEXT)
                    .setLabel(editText.getHint());
            if (choices != null)
                remoteInputBuilder.setChoices(choices.toArray(new CharSequence[choices.size()]));
            RemoteInput remoteInput = remoteInputBuilder.build();
            intent.putExtra("android.support.wearable.input.extra.REMOTE_INPUTS", new RemoteInput[]{remoteInput});
            activity.startActivityForResult(intent, REQUEST_MULTI_INPUT);
        } else
            startVoiceInputActivity(editText);
    }

    /**
     * Key shared by the RemoteInput builder and the result lookup in onActivityResult.
     */
    private static final String KEY_MULTI_INPUT_TEXT = "KEY_MULTI_INPUT_TEXT";

    /**
     * Fires the click on touch down, then again after initialInterval, then every normalInterval
     * until up or cancel. With 600 and 100 ms, holding for one second gives clicks at 0, 600, 700,
     * 800, 900 and 1000 ms, six in all.
     */
    private static class RepeatListener implements OnTouchListener {

        /**
         * The Handler binds to the looper of the thread that builds the listener.
         */
        private Handler handler = new Handler();

        private int initialInterval;
        private final int normalInterval;
        private final OnClickListener clickListener;
        private View downView;

        public RepeatListener(int initialInterval, int normalInterval,
                              OnClickListener clickListener) {

            this.initialInterval = initialInterval;
            this.normalInterval = normalInterval;
            this.clickListener = clickListener;
        }

        private Runnable handlerRunnable = new Runnable() {
            @Override
            public void run() {
                // The next run is posted before clicking, so the chain keeps the normal interval.
                handler.postDelayed(this, normalInterval);
                clickListener.onClick(downView);
            }
        };

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN:
                    // Removing any queued run first means a second down event cannot start a
                    // second repeat chain.
                    handler.removeCallbacks(handlerRunnable);
                    handler.postDelayed(handlerRunnable, initialInterval);
                    this.downView = view;
                    this.downView.setPressed(true);
                    clickListener.onClick(view);
                    return true;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    handler.removeCallbacks(handlerRunnable);
                    this.downView.setPressed(false);
                    this.downView = null;
                    return true;
            }

            // Other actions are not consumed.
            return false;
        }
    }
    /**
     * Called with true when the built-in keyboard shows or the external app is launched. Called
     * with false when the built-in keyboard hides or the external app returns. The IME path never
     * calls it.
     */
    public interface OnKeyboardVisibilityChangedListener {
        void onVisibilityChanged(boolean isVisible);
    }

    /**
     * Gestures on the area outside the keys. A tap within touch slop closes the keyboard. Right
     * and left swipes type space and backspace, a down swipe types enter and an up swipe types
     * backspace. Holding for the long-press timeout opens the clipboard menu. Setting downX to -1
     * marks the gesture as used, so one swipe makes one key.
     */
    private class OutSidePanelOnTouchListener implements OnTouchListener {
        public float downX;
        public float downY;
        private boolean wasLongPressed;
        /**
         * The squared 100 dp distance is compared with the squared movement, so no square root is
         * needed; at density 2 it is 200 px squared, 40000.
         */
        private final float distance2 = 100 * getResources().getDisplayMetrics().density * 100 * getResources().getDisplayMetrics().density;
        private final Runnable longPressed = new Runnable() {
            @Override
            public void run() {
                wasLongPressed = true;
                // No feedback or menu while the view is being swipe-dismissed.
                if (!AndroidHelper.isDismissSwiping(Keyboard.this)) {
                    VibrationAndSound.playTouchFeedback(getContext());
                    mayShowEditMenu();
                }
            }
        };
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Parents are asked not to intercept, so a scrolling or dismissing parent does not
            // take these swipes.
            getParent().requestDisallowInterceptTouchEvent(true);
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                downX = event.getX();
                downY = event.getY();
                wasLongPressed = false;
                postDelayed(longPressed, ViewConfiguration.getLongPressTimeout());
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // An up event counts as a tap only when no swipe or long press has already used
                // the gesture.
                if (downX != -1 && !wasLongPressed) {
                    float x = event.getX() - downX;
                    float y = event.getY() - downY;
                    float d2 = x*x + y*y;
                    int maxDistance = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                    // With a slop of 16 px, a movement of (10, 10) gives d2 = 200, which is at
                    // most 256, so it counts as a tap.
                    if (d2 <= maxDistance*maxDistance) {
                        setVisible(false, editText);
                        downX = -1;
                    }
                    removeCallbacks(longPressed);
                }
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                if (downX != -1 && !wasLongPressed) {
                    float x = event.getX() - downX;
                    float y = event.getY() - downY;
                    float d2 = x*x + y*y;
                    // Moving more than 100 dp cancels the long press even when no key is produced.
                    if (d2 > distance2) {
                        removeCallbacks(longPressed);
                    }
                    int maxDistance = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                    // The axis with the larger movement decides which key a swipe produces.
                    if (Math.abs(x) > Math.abs(y)) {
                        // Horizontal move
                        if (x > maxDistance) {
                            removeCallbacks(longPressed);
                            handleKey(" ", false);
                            downX = -1;
                        } else if (x < -maxDistance) {
                            removeCallbacks(longPressed);
                            handleKey("\b", false);
                            downX = -1;
                        }
                    } else {
                        // Vertical move
                        if (y > maxDistance) {
                            removeCallbacks(longPressed);
                            handleKey("\n", false);
                            downX = -1;
                        } else if (y < -maxDistance) {
                            removeCallbacks(longPressed);
                            handleKey("\b", false);
                            downX = -1;
                        }
                    }
                }
            }
            return true;
        }
    }


    /**
     * Launches an external keyboard activity by intent action, takes live text updates by
     * broadcast and applies them to the edit text or replays them as key events. The session ends
     * when the REQUEST_INPUT result arrives.
     */
    private class ThirdPartyKeyboardApp {

        private String previousText = "";
        private BroadcastReceiver receiver;
        private boolean isKeyboardAppInstalled;

        public ThirdPartyKeyboardApp() {
            Intent intent = new Intent("jalnetra.intent.action.REQUEST_INPUT");
            final PackageManager packageManager = getContext().getPackageManager();
            List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
            // Checked once, when the keyboard is built; an app installed later is not noticed.
            isKeyboardAppInstalled = list != null && list.size() > 0;
        }

        public boolean isKeyboardAppInstalled() {
            return isKeyboardAppInstalled;
        }

        /**
         * Maps TYPE_WEB_SEARCH to the URI variation, TYPE_EMAIL_SEARCH to the email variation and
         * every other type to plain text, and maps action codes to EditorInfo actions. It sends
         * the current text, hint and selection, using empty strings and 0/0 when there is no
         * field.
         */
        public void startKeyboardApp() {
            // Android InputType values
            int inputType = InputType.TYPE_CLASS_TEXT;
            switch (Keyboard.this.inputType) {
                case TYPE_WEB_SEARCH:
                    inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
                    break;

                case TYPE_EMAIL_SEARCH:
                    inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                    break;
            }

            // Android EditorInfo IME action values
            int action = EditorInfo.IME_ACTION_NONE;
            switch (keyboardAction) {
                case ACTION_SEND:
                    action = EditorInfo.IME_ACTION_SEND;
                    break;

                case ACTION_SEARCH:
                    action = EditorInfo.IME_ACTION_SEARCH;
                    break;

                case ACTION_GO:
                    action = EditorInfo.IME_ACTION_GO;
                    break;

                case ACTION_NEXT:
                    action = EditorInfo.IME_ACTION_NEXT;
                    break;
            }

            startKeyboardApp(
                    Keyboard.this.editText != null ? Keyboard.this.editText.getText().toString() : "",
                    Keyboard.this.editText != null && Keyboard.this.editText.getHint() != null ? Keyboard.this.editText.getHint().toString() : "",
                    inputType,
                    action,
                    Keyboard.this.editText == null ? 0 : Keyboard.this.editText.getSelectionStart(),
                    Keyboard.this.editText == null ? 0 : Keyboard.this.editText.getSelectionEnd()
            );
        }

        private void startKeyboardApp(String text, String hintText, int inputType, int action, final int selectionStart, final int selectionEnd) {
            // Any earlier receiver is unregistered first, so only one is live.
            onKeyboardAppFinished();

            final Activity activity = (Activity) getContext();

            // The starting text is kept so later updates can be compared with it when there is no
            // field.
            this.previousText = text;
            // A random token is sent with the request, and broadcasts whose "Token" extra does not
            // match are ignored.
            final String token = ""+new SecureRandom().nextInt();
            IntentFilter intentFilter = new IntentFilter("jalnetra.intent.action.UPDATE_INPUT");
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Updates are also ignored once the activity has been destroyed.
                    if (!activity.isDestroyed() && token.equals(intent.getStringExtra("Token"))) {
                        String text = intent.getStringExtra("Text");
                        int selectionStart = intent.getIntExtra("SelectionStart", 0);
                        int selectionEnd = intent.getIntExtra("SelectionEnd", 0);
                        onType(text, selectionStart, selectionEnd);
                    }
                }
            };
            // Registered on the activity and removed in onKeyboardAppFinished.
            activity.registerReceiver(receiver, intentFilter);

            Intent keyboardAppIntent = new Intent("jalnetra.intent.action.REQUEST_INPUT");
            keyboardAppIntent.putExtra("Token", token);
            keyboardAppIntent.putExtra("Text", text);
            keyboardAppIntent.putExtra("SelectionStart", selectionStart);
            keyboardAppIntent.putExtra("SelectionEnd", selectionEnd);
            keyboardAppIntent.putExtra("HintText", hintText);
            keyboardAppIntent.putExtra("InputType", inputType);
            keyboardAppIntent.putExtra("Action", action);
            activity.startActivityForResult(keyboardAppIntent, REQUEST_INPUT);
        }

        /**
         * With a field, the whole text is replaced with backspace characters stripped and the
         * reported selection is applied. Without a field, only the changed part is replayed as key
         * events.
         */
        private void onType(String text, int selectionStart, int selectionEnd) {
            if (Keyboard.this.editText != null) {
                Keyboard.this.editText.setText(text.replace("\b", ""));
                Keyboard.this.editText.setSelection(selectionStart, selectionEnd);

            } else {
                // Find length of common start
                int commonLength = 0;
                // Worked example: previousText "hello" and new text "help" share the prefix "hel",
                // so commonLength is 3. That gives two backspaces below, then "p" is typed. This keeps a
                // target with no EditText in step by sending key events only for the part that
                // changed.
                while (commonLength < text.length() && commonLength < previousText.length() && text.charAt(commonLength) == previousText.charAt(commonLength))
                    commonLength++;

                // Remove extra characters
                int back = previousText.length() - commonLength;
                for(int i = 0; i < back; i++) {
                    // One DEL per character that is no longer in the text.
                    produceKeyEvents("\b");
                }

                // Add new characters
                produceKeyEvents(text.substring(commonLength, text.length()));
                // Only this path updates previousText, because with a field the field itself holds
                // the current text.
                previousText = text;
            }
        }

        /**
         * Nothing happens once receiver is null, so the calls from startKeyboardApp,
         * onActivityResult and onActivityDestroy unregister the receiver only once.
         */
        public void onKeyboardAppFinished() {
            if (receiver != null) {
                final Activity activity = (Activity) getContext();
                activity.unregisterReceiver(receiver);
                receiver = null;
            }
        }
    }
}
