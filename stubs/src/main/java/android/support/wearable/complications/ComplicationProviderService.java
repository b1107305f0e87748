// Stand-in for the Wearable Support Library: ComplicationProviderService. A watch face asks a provider
// for data with the intent ProviderUpdateRequester sends; this stand-in answers that intent itself:
// each complication id in it is updated through the service's ComplicationManager.
package android.support.wearable.complications;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class ComplicationProviderService extends Service {
    public static final String ACTION_COMPLICATION_UPDATE_REQUEST =
            "android.support.wearable.complications.ACTION_COMPLICATION_UPDATE_REQUEST";
    static final String EXTRA_COMPLICATION_IDS = "android.support.wearable.complications.EXTRA_COMPLICATION_IDS";
    static final String EXTRA_COMPLICATION_TYPE = "android.support.wearable.complications.EXTRA_COMPLICATION_TYPE";

    private final ComplicationManager manager = new ComplicationManager();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_COMPLICATION_UPDATE_REQUEST.equals(intent.getAction())) {
            int[] ids = intent.getIntArrayExtra(EXTRA_COMPLICATION_IDS);
            int type = intent.getIntExtra(EXTRA_COMPLICATION_TYPE, ComplicationData.TYPE_SHORT_TEXT);
            for (int id : ids == null ? new int[]{0} : ids) {
                onComplicationUpdate(id, type, manager);
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public abstract void onComplicationUpdate(int complicationId, int type, ComplicationManager manager);
}
