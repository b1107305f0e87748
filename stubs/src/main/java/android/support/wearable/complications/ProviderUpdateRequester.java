// Stand-in for the Wearable Support Library: ProviderUpdateRequester. Asks the provider service to
// update its complications by starting it with the update-request intent.
package android.support.wearable.complications;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class ProviderUpdateRequester {
    private final Context context;
    private final ComponentName provider;

    public ProviderUpdateRequester(Context context, ComponentName provider) {
        this.context = context;
        this.provider = provider;
    }

    public void requestUpdateAll() {
        context.startService(new Intent(ComplicationProviderService.ACTION_COMPLICATION_UPDATE_REQUEST).setComponent(provider));
    }
}
