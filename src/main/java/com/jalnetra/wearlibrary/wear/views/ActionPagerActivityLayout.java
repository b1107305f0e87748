/*
 * Hosts an ActionViewPager inside an inflated layout with a two-layer background, and passes
 * ambient-mode and speech events on to the pager's content views. A background change either swaps
 * the bottom layer directly, or fades a top ImageView in over 500 ms and then copies the bitmap to
 * the bottom layer and hides the top one. Recognized speech is matched first against the texts of
 * the pager's action views, then against a cancel command. Only when neither matches is it passed
 * to content views that handle speech themselves.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.activities.WearActivityBase;
import com.jalnetra.wearlibrary.wear.util.VoiceCommands;

import java.util.ArrayList;
import java.util.List;

public class ActionPagerActivityLayout extends LinearLayout implements AmbientView, SpeechRecognizerView {

    private View background;
    private ImageView background2;
    private ActionViewPager pager;

    public ActionPagerActivityLayout(Context context) {
        super(context);
        init();
    }

    public ActionPagerActivityLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ActionPagerActivityLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Each constructor calls this, so the three view fields are set before any other method can
     * use them; the inflated layout must supply all three ids.
     */
    private void init() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.actionpager_layout, null);
        addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        background = findViewById(R.id.actionPagerBackground);
        background2 = (ImageView) findViewById(R.id.actionPagerBackground2);
        pager = ((ActionViewPager) findViewById(R.id.actionPagerLayoutViewPager));
    }

    public void setBackgroundImage(int img) {
        // Cancelling first matters: cancel fires the old fade's onAnimationCancel, which writes
        // its own bitmap to the bottom layer, and this call's background then overwrites it.
        background2.animate().cancel();
        background2.setVisibility(View.GONE);
        background.setBackgroundResource(img);
    }

    public void setBackgroundImage(Bitmap img) {
        // A null bitmap is ignored and the current background stays.
        if(img != null) {
            background2.animate().cancel();
            background2.setVisibility(View.GONE);
            background.setBackgroundDrawable(new BitmapDrawable(img));
        }
    }
    
    public void setBackgroundImageSmooth(Bitmap img) {
        if(img != null) {
            background2.animate().cancel();
            background2.setVisibility(View.VISIBLE);
            // Starting at alpha 0 on a visible top layer fades the new image in over the old one.
            // On end or cancel the bitmap is moved to the bottom layer, so hiding the top layer
            // causes no visible jump.
            background2.setAlpha(0f);
            background2.setImageBitmap(img);
            background2.animate().alpha(1f).setDuration(500).setListener(new AnimatorListenerAdapter() {
                
                @Override
                public void onAnimationEnd(Animator animation) {
                    background2.setVisibility(View.GONE);                  
                    background.setBackgroundDrawable(new BitmapDrawable(img));
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    background2.setVisibility(View.GONE);                  
                    background.setBackgroundDrawable(new BitmapDrawable(img));
                }                
            });
            
        }
    }

    public ActionViewPager getPager() {
        return pager;
    }
    
    @Override
    public void onEnterAmbient(Bundle ambientDetails) {
        // Only content views implementing AmbientView receive the event; the others are skipped.
        for(View view : pager.getContentViews()) {
            if(view instanceof AmbientView) {
                ((AmbientView) view).onEnterAmbient(ambientDetails);
            }
        }
    }


    @Override
    public void onExitAmbient() {
        for(View view : pager.getContentViews()) {
            if(view instanceof AmbientView) {
                ((AmbientView) view).onExitAmbient();
            }
        }
    }
    
    @Override
    public void onUpdateAmbient() {
        for(View view : pager.getContentViews()) {
            if(view instanceof AmbientView) {
                ((AmbientView) view).onUpdateAmbient();
            }
        }
    }

    @Override
    public void onSpeechRecognizerEnabledChange(boolean enabled) {
        //NOOP
    }

    @Override
    public void onSpeechRecognized(List<String> results, final Runnable reset) {
        // Only action views with a non-null text are candidates. A single match clicks that action
        // after the voice animation. Two or more matches only scroll the pager to the first one,
        // so a tap is still needed.
        final List<Pair<String, ActionView>> actions = VoiceCommands.getActionCommands(getContext(), results, getAllActionTexts());
        if(actions.size() == 1) {
            WearActivityBase.animateVoiceCommand(getContext(), actions.get(0).first, new Runnable() {
                @Override
                public void run() {
                    pager.clickActionView(actions.get(0).second);
                }
            });
        }
        else if(actions.size() > 1) {
            WearActivityBase.animateVoiceCommand(getContext(), actions.get(0).first, new Runnable() {
                @Override
                public void run() {
                    pager.showActionView(actions.get(0).second);
                }
            });
        }
        else if(VoiceCommands.getCancelActivityCommand(getContext(), results) != null) {
            WearActivityBase.animateVoiceCommand(getContext(), VoiceCommands.getCancelActivityCommand(getContext(), results), new Runnable() {
                @Override
                public void run() {
                    ((Activity) getContext()).finish();
                }
            });
        }
        else {
            // Results that matched nothing here go to every speech-aware content view, and reset
            // is handed over unchanged.
            for(View view : pager.getContentViews()) {
                if(view instanceof SpeechRecognizerView) {
                    ((SpeechRecognizerView) view).onSpeechRecognized(results, reset);
                }
            }
        }
    }

    private List<Pair<String, ActionView>> getAllActionTexts() {
        // Cards return null from getText, so the list holds only action views, each paired with
        // its button text.
        List<Pair<String, ActionView>> result = new ArrayList<>();
        for(ActionView actionView : getPager().getActionViews()) {
            String actionText = actionView.getText();
            if(actionText != null) {
                result.add(new Pair<>(actionText, actionView));
            }
        }
        return result;
    }

    @Override
    public void onSpeechVolumeChanged(int volume, boolean isAnalyzing) {
        // Volume updates go to every speech-aware content view, whether or not any command
        // matched.
        for(View view : pager.getContentViews()) {
            if(view instanceof SpeechRecognizerView) {
                ((SpeechRecognizerView) view).onSpeechVolumeChanged(volume, isAnalyzing);
            }
        }
    }
}
