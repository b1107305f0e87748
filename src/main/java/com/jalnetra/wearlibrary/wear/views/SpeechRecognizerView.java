package com.jalnetra.wearlibrary.wear.views;

import java.util.List;

/**
 * View that responds to speech recognizer events
 */
public interface SpeechRecognizerView {

    /**
     * Called when the enabled state of the recognizer changed.
     * @param enabled true if the recognizer is enabled
     */
    void onSpeechRecognizerEnabledChange(boolean enabled);

    /**
     * Called when new values for speech recognizer volume are gotten
     * @param normalizedVolume normalized volume (0 - 100)
     * @param isAnalyzing      true if speech input is being analyzed currently
     */
    void onSpeechVolumeChanged(int normalizedVolume, boolean isAnalyzing);

    /**
     * Called with the results of the recognition
     * @param variants recognition result variants
     * @param onDone   callback that should be called when the view is done with the result
     */
    void onSpeechRecognized(List<String> variants, Runnable onDone);

}
