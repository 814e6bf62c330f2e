// Stand-in for the Play services API client, in the shrunk names WearNotifier calls: e (client), e.a_2
// (its builder), e.b (connection callbacks), e.c (connection-failed listener). A device API, plain: the
// client connects and reports that to its callbacks on the main thread; it never fails.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class e {

    /** ConnectionCallbacks: a(Bundle) on connected, c(int) on suspended. */
    public interface b {
        void a(Bundle connectionHint);

        void c(int cause);
    }

    /** OnConnectionFailedListener */
    public interface c {
        void a(com.google.android.gms.common.a_2 connectionResult);
    }

    /**
     * Builder: a(...) adds an API, callbacks or a failure listener; b() builds. The only API is the
     * watch's, and connecting never fails, so neither is kept.
     */
    public static class a_2 {
        private final List<b> callbacks = new ArrayList<>();

        public a_2(Context context) {
        }

        public a_2 a(Api api) {
            return this;
        }

        public a_2 a(b connectionCallbacks) {
            callbacks.add(connectionCallbacks);
            return this;
        }

        public a_2 a(c failedListener) {
            return this;
        }

        public e b() {
            return new e(callbacks);
        }
    }

    private final List<b> callbacks;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean connected = false;
    private volatile boolean connecting = false;

    private e(List<b> callbacks) {
        this.callbacks = callbacks;
    }

    /** connect: finishes on the main thread. */
    public void e() {
        if (connected || connecting) return;
        connecting = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                finishConnect();
            }
        });
    }

    /** blockingConnect: connects at once. */
    public com.google.android.gms.common.a_2 a(long timeout, TimeUnit unit) {
        if (!connected) {
            connecting = true;
            finishConnect();
        }
        return new com.google.android.gms.common.a_2(com.google.android.gms.common.a_2.SUCCESS);
    }

    private synchronized void finishConnect() {
        if (!connecting) return;
        connecting = false;
        connected = true;
        for (b callback : callbacks) callback.a((Bundle) null);
    }

    /** isConnected */
    public boolean i() {
        return connected;
    }

    /** true unless a connect is still under way */
    public boolean j() {
        return !connecting;
    }

    /** disconnect */
    public void g() {
        connecting = false;
        connected = false;
    }
}
