// Stand-in for the Wearable Support Library: ComplicationManager. The watch face system that shows
// complications is not here, so what a provider answers goes nowhere.
package android.support.wearable.complications;

public class ComplicationManager {

    public void updateComplicationData(int complicationId, ComplicationData data) {
    }

    public void noUpdateRequired(int complicationId) {
    }
}
