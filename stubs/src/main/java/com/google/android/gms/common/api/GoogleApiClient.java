// Stand-in for Google Play Services (common.api): GoogleApiClient. connect() completes on the main looper.
// A client belongs to the code that built it: its owner is the package of its callbacks (each half of
// the app has its own Connection there), which the Wearable stand-in uses as the client's node.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context context;
    private final String owner;
    private final List<ConnectionCallbacks> callbacks;
    private final List<Api<?>> apis;
    private volatile boolean connected;
    private boolean connecting;

    private GoogleApiClient(Context context, String owner, List<ConnectionCallbacks> callbacks, List<Api<?>> apis) {
        this.context = context;
        this.owner = owner;
        this.callbacks = callbacks;
        this.apis = apis;
        for (Api<?> api : apis) {
            api.onBuilt(this);
        }
    }

    public Context getContext() {
        return context;
    }

    /** Stand-in only: the package of the code this client belongs to. */
    public String getOwner() {
        return owner;
    }

    public boolean isConnected() {
        return connected;
    }

    public synchronized void connect() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        for (Api<?> api : apis) {
            api.onBuilt(this);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (GoogleApiClient.this) {
                    if (!connecting) {
                        return;
                    }
                    connecting = false;
                    connected = true;
                }
                for (ConnectionCallbacks c : callbacks) {
                    c.onConnected(null);
                }
            }
        });
    }

    public synchronized void disconnect() {
        connecting = false;
        connected = false;
        for (Api<?> api : apis) {
            api.onDisconnected(this);
        }
    }

    public static final class Builder {
        private final Context context;
        private final List<Api<?>> apis = new ArrayList<>();
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private String owner;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api<?> api) {
            apis.add(api);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
            return ownedBy(listener);
        }

        /**
         * The listener only decides the owner and is never kept or called, whereas the library
         * calls onConnectionFailed when a connection fails; connecting never fails in this stub.
         */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return ownedBy(listener);
        }

        private Builder ownedBy(Object listener) {
            if (owner == null) {
                owner = listener.getClass().getName().substring(0, listener.getClass().getName().lastIndexOf('.'));
            }
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context, owner != null ? owner : context.getPackageName(), callbacks, apis);
        }
    }
}
