// Stand-in for the Wearable Support Library: ComplicationManager. The watch face system is not here, so
// the manager keeps the last data given for each complication id for whoever shows it (or a test).
package android.support.wearable.complications;

import java.util.HashMap;
import java.util.Map;

public class ComplicationManager {
    private final Map<Integer, ComplicationData> data = new HashMap<>();

    public void updateComplicationData(int complicationId, ComplicationData data) {
        this.data.put(complicationId, data);
    }

    public void noUpdateRequired(int complicationId) {
    }

    public ComplicationData getComplicationData(int complicationId) {
        return data.get(complicationId);
    }
}
