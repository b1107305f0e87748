// Stand-in for the Wearable Support Library: WearableActivity. Ambient mode is entered and left by the
// watch system, which is not here, so the ambient callbacks are only there to be overridden
// (and to keep isAmbient).
package android.support.wearable.activity;

import android.app.Activity;
import android.os.Bundle;

public class WearableActivity extends Activity {
    private boolean ambient;

    public void setAmbientEnabled() {
    }

    public boolean isAmbient() {
        return ambient;
    }

    public void onEnterAmbient(Bundle ambientDetails) {
        ambient = true;
    }

    public void onExitAmbient() {
        ambient = false;
    }

    public void onUpdateAmbient() {
    }
}
