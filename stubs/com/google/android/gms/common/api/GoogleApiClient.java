// Stand-in for Google Play services (not the real SDK): connecting signs in, on the main looper,
// the account in the file named by System property "fixi.google.account"; with none named the
// connection fails (CANCELED, no resolution) as a cancelled sign-in does. No network.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import fixistubs.SignInAccount;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(android.os.Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final List<ConnectionCallbacks> connectionCallbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private boolean connecting;
    private JSONObject account;
    private int attempt;

    private GoogleApiClient(Builder builder) {
        connectionCallbacks = builder.connectionCallbacks;
        failedListeners = builder.failedListeners;
    }

    public boolean isConnecting() {
        return connecting;
    }

    public boolean isConnected() {
        return account != null;
    }

    /** The signed-in account (null unless connected); read by the Plus stand-in. */
    public JSONObject getAccount() {
        return account;
    }

    public void connect() {
        if (connecting || isConnected()) {
            return;
        }
        connecting = true;
        final int thisAttempt = ++attempt;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (thisAttempt != attempt || !connecting) {
                    return;
                }
                connecting = false;
                account = SignInAccount.load(SignInAccount.GOOGLE);
                if (account != null) {
                    for (ConnectionCallbacks callbacks : new ArrayList<>(connectionCallbacks)) {
                        callbacks.onConnected(null);
                    }
                } else {
                    for (OnConnectionFailedListener listener : new ArrayList<>(failedListeners)) {
                        listener.onConnectionFailed(new ConnectionResult(ConnectionResult.CANCELED));
                    }
                }
            }
        });
    }

    public void disconnect() {
        connecting = false;
        account = null;
        attempt++;
    }

    public static final class Builder {

        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();

        public Builder(Context context) {
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        /**
         * The API is dropped, while the real Builder connects only to the APIs added here.
         */
        public Builder addApi(Api api) {
            return this;
        }

        /**
         * The scope is dropped, so sign-in asks for none, unlike the real client.
         */
        public Builder addScope(Scope scope) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
