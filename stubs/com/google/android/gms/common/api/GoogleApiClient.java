// Stand-in for the Play services API client, for the watch API stand-in that WearNotifier calls. A device
// API, plain: the client connects and reports that to its callbacks on the main thread; it never fails.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult connectionResult);
    }

    /** The only API is the watch's, and connecting never fails, so neither is kept. */
    public static class Builder {
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();

        public Builder(Context context) {
        }

        public Builder addApi(Api api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks connectionCallbacks) {
            callbacks.add(connectionCallbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener failedListener) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(callbacks);
        }
    }

    private final List<ConnectionCallbacks> callbacks;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean connected = false;
    private volatile boolean connecting = false;

    private GoogleApiClient(List<ConnectionCallbacks> callbacks) {
        this.callbacks = callbacks;
    }

    /** Finishes on the main thread. */
    public void connect() {
        if (connected || connecting) return;
        connecting = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                finishConnect();
            }
        });
    }

    /** Connects at once. */
    public ConnectionResult blockingConnect(long timeout, TimeUnit unit) {
        // The timeout is ignored and any thread may call this, with onConnected run on the
        // caller's thread; the real client throws IllegalStateException when called on the main
        // thread.
        if (!connected) {
            connecting = true;
            finishConnect();
        }
        return new ConnectionResult(ConnectionResult.SUCCESS);
    }

    private synchronized void finishConnect() {
        if (!connecting) return;
        connecting = false;
        connected = true;
        for (ConnectionCallbacks callback : callbacks) callback.onConnected(null);
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return connecting;
    }

    public void disconnect() {
        connecting = false;
        connected = false;
    }
}
