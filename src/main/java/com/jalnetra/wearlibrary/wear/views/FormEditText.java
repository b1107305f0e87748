package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.activities.WearActivityBase;

import java.util.List;

/**
 * Form row with a text field that is typed on the activity's watch keyboard. show() scrolls to
 * the field and opens the keyboard with this field's choices and keyboard action.
 */
public class FormEditText extends FormView {

    private final EditText editText;
    private List<String> choices;
    private int action = Keyboard.ACTION_NONE;
    private Runnable actionRunnable;

    public FormEditText(Context context) {
        super(context);
        editText = new EditText(context);
        editText.setTextSize(16);
        editText.setTextColor(getResources().getColor(R.color.text_dark));
        editText.setHintTextColor(getResources().getColor(R.color.text_subtitle));
        // Taps open the watch keyboard, not the system one.
        editText.setShowSoftInputOnFocus(false);
        editText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                show();
            }
        });
        // The watch keyboard's enter key runs this field's action (on its key down) instead of typing a newline.
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (action == Keyboard.ACTION_NONE || actionRunnable == null)
                    return false;
                if (event == null || event.getAction() == KeyEvent.ACTION_DOWN)
                    actionRunnable.run();
                return true;
            }
        });
        addView(editText, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setHint(String hint) {
        editText.setHint(hint);
    }

    public void setHint(int hintRes) {
        editText.setHint(hintRes);
    }

    public void setText(String text) {
        editText.setText(text);
    }

    public String getText() {
        return editText.getText().toString();
    }

    public void setChoices(List<String> choices) {
        this.choices = choices;
    }

    /**
     * keyboardAction is one of Keyboard.ACTION_*; its key runs the runnable.
     */
    public void setAction(int keyboardAction, Runnable runnable) {
        this.action = keyboardAction;
        this.actionRunnable = runnable;
    }

    @Override
    public void show() {
        super.show();
        editText.requestFocus();
        editText.setSelection(editText.getText().length());
        if (getContext() instanceof WearActivityBase) {
            Keyboard keyboard = ((WearActivityBase) getContext()).getKeyboard();
            keyboard.setInputType(Keyboard.TYPE_TEXT);
            keyboard.setChoices(choices);
            keyboard.setAction(action, actionRunnable);
            keyboard.setVisible(true, editText);
        }
    }
}
