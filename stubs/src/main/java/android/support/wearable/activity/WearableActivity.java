// Stand-in for the Wearable Support Library: WearableActivity. Ambient mode is entered and left by the
// watch system, which is not here, so the ambient callbacks are only there to be overridden.
package android.support.wearable.activity;

import android.app.Activity;
import android.os.Bundle;

public class WearableActivity extends Activity {
    public void setAmbientEnabled() {
    }

    public void onEnterAmbient(Bundle ambientDetails) {
    }

    public void onExitAmbient() {
    }

    public void onUpdateAmbient() {
    }
}
