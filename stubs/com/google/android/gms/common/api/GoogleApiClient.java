/*
 * Stand-in for Google Play services' GoogleApiClient (Play services is a host app that is not
 * here). connect() reports connected to the callbacks from the main looper, as Play services does
 * later on; LocationServices.FusedLocationApi keeps each client's location listeners.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context context;
    private final java.util.List<ConnectionCallbacks> callbacks;
    private boolean connected;
    private boolean connecting;
    /** The Android listener that stands for each of this client's location listeners. */
    public final Map<Object, android.location.LocationListener> locationListeners = new HashMap<>();

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        callbacks = builder.callbacks;
    }

    public Context getContext() {
        return context;
    }

    public void connect() {
        connecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (connecting) {
                    connecting = false;
                    connected = true;
                    for (ConnectionCallbacks callback : new ArrayList<>(callbacks)) {
                        callback.onConnected(null);
                    }
                }
            }
        });
    }

    public void disconnect() {
        connecting = false;
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return connecting;
    }

    public static class Builder {
        private final Context context;
        private final java.util.List<ConnectionCallbacks> callbacks = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Object api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
            callbacks.add(callback);
            return this;
        }

        /**
         * The listener is dropped in this stub and connect() never fails, unlike Play services,
         * which keeps the listener and calls it when connecting fails.
         */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
