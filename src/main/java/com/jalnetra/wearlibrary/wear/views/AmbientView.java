package com.jalnetra.wearlibrary.wear.views;

import android.os.Bundle;

/**
 * View that follows the activity into and out of ambient mode.
 */
public interface AmbientView {

    void onEnterAmbient(Bundle ambientDetails);

    void onExitAmbient();

    void onUpdateAmbient();
}
