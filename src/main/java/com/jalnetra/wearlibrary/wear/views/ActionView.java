package com.jalnetra.wearlibrary.wear.views;

import android.app.Activity;
import android.content.Context;
import android.support.wearable.view.DelayedConfirmationView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.features.PhoneActions;
import com.jalnetra.wearlibrary.wear.util.AndroidHelper;
import com.jalnetra.wearlibrary.wear.util.ConfirmAnimation;

/**
 * A page of ActionViewPager that is either an action button or a scrollable card. setAction0 and
 * setCard each inflate a fresh layout and replace all children, so each call fully resets the
 * visible state and listeners.
 */
public class ActionView extends WearLinearLayout {

    private ActionViewPager actionViewPager;

    /**
     * 1 for action views. For cards it runs from 0 to 1 with scroll position and is read by the
     * pager to set transparency.
     */
    private float alphaOffset;
    private String actionText;

    private boolean isDelaying;
    private boolean isAction;
    private boolean isCard;

    private ImageView buttonView;

    public ActionView(Context context) {
        super(context);
        init();
    }

    public ActionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ActionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setActionViewPager(ActionViewPager actionViewPager) {
        this.actionViewPager = actionViewPager;
    }

    public float getAlphaOffset() {
        return alphaOffset;
    }

    /**
     * Only action views expose text for voice matching. Cards return null.
     */
    public String getText() {
        return isAction ? actionText : null;
    }

    private void init() {
        setClipChildren(false);
        setClipToPadding(false);
    }

    /**
     * Goes through the same click listener as a real tap, including any countdown.
     */
    public void click() {
        if(isAction) {
            buttonView.performClick();
        }
    }

    /**
     * Sets an action view that will execute action on phone
     *
     * @param delayDescriptionText text that is displayed on the action button
     * @param undoDescriptionText text that is displayed while the delayed confirmation runs
     * @param iconResId            icon to be used for action button
     * @param listener             listener for action callbacks
     */
    public void setDelayedConfirmPhoneAction(int delayDescriptionText, int undoDescriptionText, int iconResId, OnPhoneActionListener listener) {
        // The undo text serves as both the countdown label and the progress label.
        setPhoneAction0(delayDescriptionText, undoDescriptionText, undoDescriptionText, iconResId, true, listener);
    }

    /**
     * Sets an action view that will execute action on phone
     *
     * @param actionDescriptionText       text that is displayed on the button
     * @param progressActionDescriptionText text that is displayed on action button when action starts executing
     * @param iconResId                   icon to be used for action button
     * @param listener                    listener for action callbacks
     */
    public void setConfirmPhoneAction(int actionDescriptionText, int progressActionDescriptionText, int iconResId, OnPhoneActionListener listener) {
        // Passing -1 as delay text means no countdown, so the phone action starts on tap.
        setPhoneAction0(actionDescriptionText, -1, progressActionDescriptionText, iconResId, true, listener);
    }

    /**
     * Sets an action view that will execute action on phone
     *
     * @param delayDescriptionText text that is displayed on the action button
     * @param undoDescriptionText text that is displayed while the delayed confirmation runs
     * @param iconResId            icon to be used for action button
     * @param listener             listener for action callbacks
     */
    public void setDelayedPhoneAction(int delayDescriptionText, int undoDescriptionText, int iconResId, OnPhoneActionListener listener) {
        setPhoneAction0(delayDescriptionText, undoDescriptionText, undoDescriptionText, iconResId, false, listener);
    }

    /**
     * Sets an action view that will execute action on phone
     *
     * @param actionDescriptionText       text that is displayed on the button
     * @param progressActionDescriptionText text that is displayed on action button when action starts executing
     * @param iconResId                   icon to be used for action button
     * @param listener                    listener for action callbacks
     */
    public void setPhoneAction(int actionDescriptionText, int progressActionDescriptionText, int iconResId, OnPhoneActionListener listener) {
        setPhoneAction0(actionDescriptionText, -1, progressActionDescriptionText, iconResId, false, listener);
    }

    /**
     * A tap, after the optional delay, switches the view to a disabled progress state and then
     * calls onExecute. Every outcome calls setEnabled, which rebuilds the original action with the
     * same arguments so it can be tapped again.
     */
    private void setPhoneAction0(final int actionDescriptionText, final int delayDescriptionText, final int progressActionDescriptionText, final int iconResId, final boolean confirm, final OnPhoneActionListener listener) {
        setAction(actionDescriptionText, delayDescriptionText, iconResId, new Runnable() {
            @Override
            public void run() {
                setProgressAction(progressActionDescriptionText, iconResId);
                listener.onExecute(new PhoneActions.PhoneActionCallback() {
                    @Override
                    public void onSuccess() {
                        // Callbacks that arrive after the hosting Activity is destroyed are
                        // dropped: the view is not rebuilt and the listener is not told.
                        if(!(getContext() instanceof Activity) || !((Activity) getContext()).isDestroyed()) {
                            setEnabled();
                            if (confirm) {
                                ConfirmAnimation.showSuccess(getContext(), new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onSuccess();
                                    }
                                });
                            } else {
                                listener.onSuccess();
                            }
                        }
                    }

                    private void setEnabled() {
                        setPhoneAction0(actionDescriptionText, delayDescriptionText, progressActionDescriptionText, iconResId, confirm, listener);
                    }

                    @Override
                    public void onTimeout() {
                        if(!(getContext() instanceof Activity) || !((Activity) getContext()).isDestroyed()) {
                            setEnabled();
                            Toast.makeText(getContext(), R.string.action_timeout, Toast.LENGTH_SHORT).show();
                            listener.onTimeout();
                        }
                    }

                    @Override
                    public void onFail(String reason) {
                        if(!(getContext() instanceof Activity) || !((Activity) getContext()).isDestroyed()) {
                            setEnabled();
                            // With no reason given, the toast formats R.string.failed with this
                            // action's own label.
                            Toast.makeText(getContext(), reason != null ? reason : getResources().getString(R.string.failed, getResources().getString(actionDescriptionText)), Toast.LENGTH_SHORT).show();
                            listener.onFail(reason);
                        }
                    }
                });
            }
        });
    }

    /**
     * Passing a null action leaves the button disabled. A timeout of 0 and delay icon -1 mean no
     * countdown is set up and the spinner is shown.
     */
    private void setProgressAction(int descriptionText, int iconResId) {
        setAction0(descriptionText, -1, 0, iconResId, -1, true, null);
    }

    /**
     * Sets the confirmation action view with the specified description & icon
     *
     * @param descriptionText the text to show for the action
     * @param iconResId       the icon to show
     * @param action          the callback to perform after the success animation
     */
    public void setConfirmAction(int descriptionText, int iconResId, final Runnable action) {
        setAction(descriptionText, iconResId, new Runnable() {
            @Override
            public void run() {
                ConfirmAnimation.showSuccess(getContext(), action);
            }
        });
    }

    /**
     * Sets a disabled "Open on phone" action
     */
    public void setDisabledOpenOnPhoneAction(int descriptionText) {
        setDisabledAction(descriptionText, R.drawable.open_on_phone);
    }

    /**
     * Sets an "Open on phone" action
     */
    public void setOpenOnPhoneAction(int descriptionText, final Runnable action) {
        setAction(descriptionText, R.drawable.open_on_phone, new Runnable() {
            @Override
            public void run() {
                ConfirmAnimation.showOpenOnPhone(getContext(), action);
            }
        });
    }

    /**
     * Sets a disabled action view with the specified description & icon.
     * This will just show the action button view as disabled.
     * <p/>
     * For action view with callback please use setAction
     *
     * @param descriptionText the text to show for the action
     * @param iconResId       the icon to show
     */
    public void setDisabledAction(int descriptionText, int iconResId) {
        setAction(descriptionText, iconResId, null);
    }

    /**
     * Sets the action view with the specified description & icon.
     *
     * @param descriptionText the text to show for the action
     * @param iconResId       the icon to show
     * @param action          the action to perform on tap
     */
    public void setAction(String descriptionText, int iconResId, final Runnable action) {
        setAction0(descriptionText, null, 0, iconResId, -1, false, action);
    }

    /**
     * Sets the action view with the specified description & icon.
     *
     * @param descriptionText the text to show for the action
     * @param iconResId       the icon to show
     * @param action          the action to perform on tap
     */
    public void setAction(int descriptionText, int iconResId, final Runnable action) {
        setAction(descriptionText, -1, iconResId, action);
    }

    /**
     * Sets the action view with the specified description & icon.
     *
     * @param descriptionText the text to show for the action
     * @param delayDescriptionText the text to show while the delayed confirmation runs, or -1 for none
     * @param iconResId       the icon to show
     * @param action          the action to perform on tap
     */
    public void setAction(int descriptionText, int delayDescriptionText, int iconResId, final Runnable action) {
        // The 2000 ms countdown with the cancel icon only applies when delayDescriptionText is not
        // -1. Otherwise delayText is null and a tap runs the action at once.
        setAction0(descriptionText, delayDescriptionText, 2000, iconResId, R.drawable.action_cancel, false, action);
    }

    private void setAction0(int buttonTextId, int delayTextId, int timeout, int buttonIconRes, int delayIconRes, boolean progress, final Runnable action) {
        // -1 means no text, giving a null string.
        String buttonText = buttonTextId == -1 ? null : getResources().getString(buttonTextId);
        String delayText = delayTextId != -1 ? getResources().getString(delayTextId) : null;
        setAction0(buttonText, delayText, timeout, buttonIconRes, delayIconRes, progress, action);
    }

    private void setAction0(final String buttonText, final String delayText, final int timeout, int buttonIconId, int delayIconId, boolean progress, final Runnable action) {
        isAction = true;
        isCard = false;
        alphaOffset = 1f;
        this.actionText = buttonText;
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        View view = layoutInflater.inflate(R.layout.action, null);

        removeAllViews();
        addView(view, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        final TextView textView = (TextView) view.findViewById(R.id.actionText);
        textView.setText(buttonText);

        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.actionProgress);
        progressBar.setVisibility(progress ? VISIBLE : GONE);

        buttonView = (ImageView) view.findViewById(R.id.actionButton);
        buttonView.setImageResource(buttonIconId);

        final DelayedConfirmationView confirmView = (DelayedConfirmationView) view.findViewById(R.id.actionConfirmView);
        confirmView.setTotalTimeMs(timeout);

        final View confirmLayout = view.findViewById(R.id.actionConfirmLayout);
        ImageView delayIcon = (ImageView) view.findViewById(R.id.actionConfirmIcon);
        if(delayIconId != -1) {
            delayIcon.setImageResource(delayIconId);
        }

        if(action != null) {
            buttonView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // With delay text, the first tap starts the countdown and a second tap during
                    // it cancels. Only a finished countdown runs the action.
                    if (delayText != null) {
                        if (isDelaying) {
                            isDelaying = false;
                            hideDelayedConfirmationView();
                            confirmView.reset();

                        } else {
                            isDelaying = true;
                            showDelayedConfirmationView();
                            confirmView.setListener(new DelayedConfirmationView.DelayedConfirmationListener() {
                                @Override
                                public void onTimerFinished(View view) {
                                    isDelaying = false;
                                    hideDelayedConfirmationView();
                                    action.run();
                                }

                                @Override
                                public void onTimerSelected(View view) {
                                    // Tapping the countdown view also cancels it and restores the
                                    // button.
                                    isDelaying = false;
                                    hideDelayedConfirmationView();
                                    confirmView.reset();
                                }
                            });
                            confirmView.start();
                        }

                    } else {
                        action.run();
                    }
                }

                private void showDelayedConfirmationView() {
                    textView.setText(delayText);
                    buttonView.setVisibility(GONE);
                    confirmLayout.setVisibility(VISIBLE);
                }

                private void hideDelayedConfirmationView() {
                    textView.setText(buttonText);
                    buttonView.setVisibility(VISIBLE);
                    confirmLayout.setVisibility(GONE);
                }
            });
        }
        else {
            // With no action, the button is shown disabled and has no click listener.
            buttonView.setEnabled(false);
        }
        onApplyWatchLayout();
    }

    /**
     * Make current ActionView a card
     */
    public void setCard() {
        isAction = false;
        isCard = true;
        alphaOffset = 0f;
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        View view = layoutInflater.inflate(R.layout.card, null);

        removeAllViews();
        addView(view, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        ListenerScrollView cardScrollView = (ListenerScrollView) findViewById(R.id.cardScrollView);
        // disable glow effects on card
        cardScrollView.setOverScrollMode(OVER_SCROLL_NEVER);

        final float scale = getResources().getDisplayMetrics().density;
        cardScrollView.setOnScrollListener(new ListenerScrollView.OnScrollListener() {
            @Override
            public void onScrollChanged(int scrollY) {
                // Full transparency is reached after 70 dp of scroll. For example, at density 2
                // that is 140 px, so scrollY 70 gives 0.5 and anything from 140 up is clamped to
                // 1. setActionViewPager must be called before the card scrolls.
                float fadeDistance = 70 * scale;
                alphaOffset = Math.max(0, Math.min(1, scrollY / fadeDistance));
                actionViewPager.updateTransparency();
            }
        });
        onApplyWatchLayout();
    }

    /**
     * Appends the specified FormView to the card
     *
     * @param formView the FormView to append
     */
    public void appendCardView(FormView formView) {
        // Works only after setCard, since cardContainer exists only in the card layout. All
        // paddings are recomputed because adding a view changes its neighbour's padding.
        ViewGroup cardContainer = (ViewGroup) findViewById(R.id.cardContainer);
        cardContainer.addView(formView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        updatePaddings();
    }

    /**
     * Paddings are in dp. A run of buttons gets 10 on its outer edges and 5 between neighbours, so
     * three buttons get 10/5, 5/5 and 5/10. Text fields get a top padding of 10 only after a
     * title, and a bottom padding of 0 before a separator. Every child of cardContainer must be a
     * FormView, or the cast fails.
     */
    private void updatePaddings() {
        float paddingTop, paddingBottom;

        ViewGroup cardContainer = (ViewGroup) findViewById(R.id.cardContainer);
        for(int i = 0; i < cardContainer.getChildCount(); i++) {
            FormView formView = (FormView) cardContainer.getChildAt(i);
            FormView prevFormView = i == 0 ? null : (FormView) cardContainer.getChildAt(i - 1);
            FormView nextFormView = i == cardContainer.getChildCount() - 1 ? null : (FormView) cardContainer.getChildAt(i + 1);
            if(formView instanceof FormButton) {
                if(prevFormView instanceof FormButton && nextFormView instanceof FormButton) {
                    paddingTop = paddingBottom = 5;
                }
                else if(nextFormView instanceof FormButton) {
                    paddingTop = 10;
                    paddingBottom = 5;
                }
                else if(prevFormView instanceof FormButton) {
                    paddingTop = 5;
                    paddingBottom = 10;
                }
                else {
                    paddingTop = paddingBottom = 10;
                }
            }
            else if(formView instanceof FormTitleView) {
                paddingTop = paddingBottom = 0;
            }
            else if(formView instanceof FormEditText || formView instanceof FormTextView) {
                paddingTop = prevFormView instanceof FormTitleView ? 10 : 0;
                paddingBottom = nextFormView instanceof FormSeparator ? 0 : 10;
            }
            else {
                paddingTop = paddingBottom = 0;
            }
            AndroidHelper.setPaddingTopDp(formView, paddingTop);
            AndroidHelper.setPaddingBottomDp(formView, paddingBottom);
        }
    }

    @Override
    protected void onApplyWatchLayout() {
        super.onApplyWatchLayout();
        // Called at the end of setAction0 and setCard, so each freshly inflated layout gets the
        // round-screen offsets.
        if(isRoundWatch()) {
            if(isAction) {
                TextView textView = (TextView) findViewById(R.id.actionText);
                if(textView != null) {
                    AndroidHelper.setLayoutMarginTopDp(textView, -10);
                }
                LinearLayout actionLayout = (LinearLayout) findViewById(R.id.actionLayout);
                if(actionLayout != null) {
                    AndroidHelper.setPaddingTopDp(actionLayout, 28);
                }
            }
            else if(isCard) {
                ViewGroup cardContainer = (ViewGroup) findViewById(R.id.cardContainer);
                // Negative side padding lets the card border extend past the container's edges on
                // round screens.
                AndroidHelper.setPaddingDp((ViewGroup) findViewById(R.id.cardBorder), -8, 100, -8, 0);
                AndroidHelper.setPaddingDp(cardContainer, 40, 15, 40, 30);
            }
        }
    }

    /**
     * onExecute starts the phone work and reports through the given callback. The listener's own
     * onSuccess, onTimeout and onFail run after the view has been restored.
     */
    public interface OnPhoneActionListener extends PhoneActions.PhoneActionCallback {
        void onExecute(PhoneActions.PhoneActionCallback callback);
    }
}
