// Stand-in for Google Play Services (common.api): Api. An API is told about each client built with it,
// and when such a client disconnects or connects again.
package com.google.android.gms.common.api;

public final class Api<O> {
    /** Stand-in hook: what the API does when a client using it is built (or connects again) and disconnects. */
    public interface ClientHook {
        void onBuilt(GoogleApiClient client);

        void onDisconnected(GoogleApiClient client);
    }

    private final String name;
    private final ClientHook hook;

    public Api(String name, ClientHook hook) {
        this.name = name;
        this.hook = hook;
    }

    void onBuilt(GoogleApiClient client) {
        hook.onBuilt(client);
    }

    void onDisconnected(GoogleApiClient client) {
        hook.onDisconnected(client);
    }

    @Override
    public String toString() {
        return name;
    }
}
