/*
 * Stand-in for Google Play services' com.google.android.gms.common.api.GoogleApiClient, its Builder
 * and its callbacks: connect connects at once (the stand-in services are on the device) and calls
 * onConnected on every connection callback, on the main looper as Play services would; disconnect
 * ends the connection.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Every connect succeeds here and onConnectionSuspended is never called, unlike Play services,
 * where a connection can fail or be suspended.
 */
public class GoogleApiClient {
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Context mContext;
    private final List<ConnectionCallbacks> mConnectionCallbacks;
    private volatile boolean mConnectRequested;
    private volatile boolean mConnected;

    private GoogleApiClient(Context context, List<ConnectionCallbacks> connectionCallbacks) {
        mContext = context;
        mConnectionCallbacks = connectionCallbacks;
    }

    /**
     * @return the context the client was built with.
     */
    public Context getContext() {
        return mContext;
    }

    public void connect() {
        mConnectRequested = true;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mConnectRequested || mConnected) {
                    return;
                }
                mConnected = true;
                for (ConnectionCallbacks callbacks : mConnectionCallbacks) {
                    callbacks.onConnected(null);
                }
            }
        });
    }

    public void disconnect() {
        mConnectRequested = false;
        mConnected = false;
    }

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context mContext;
        private final List<ConnectionCallbacks> mConnectionCallbacks = new ArrayList<ConnectionCallbacks>();

        public Builder(Context context) {
            mContext = context;
        }

        /**
         * The API is ignored.
         */
        public Builder addApi(Api api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mConnectionCallbacks.add(callbacks);
            return this;
        }

        /**
         * The listener is dropped, so this stub never reports a failed connection.
         */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(mContext, new ArrayList<ConnectionCallbacks>(mConnectionCallbacks));
        }
    }
}
