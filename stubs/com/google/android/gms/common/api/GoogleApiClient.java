/*
 * Stand-in for Google Play services' GoogleApiClient, which no registry serves: connecting signs in
 * with the device's first account of type com.google (AccountManager); without one it fails with a
 * resolution that lets the user pick or add one. Callbacks arrive on the main thread.
 */
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

public final class GoogleApiClient {
    public static final String ACCOUNT_TYPE = "com.google";

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context mContext;
        private final ConnectionCallbacks mCallbacks;
        private final OnConnectionFailedListener mFailedListener;

        public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
            mContext = context;
            mCallbacks = callbacks;
            mFailedListener = failedListener;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Context mContext;
    private final ConnectionCallbacks mCallbacks;
    private final OnConnectionFailedListener mFailedListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private volatile Account mAccount;
    private boolean mConnecting;

    private GoogleApiClient(Builder builder) {
        mContext = builder.mContext;
        mCallbacks = builder.mCallbacks;
        mFailedListener = builder.mFailedListener;
    }

    /** Connects on the main thread; does nothing while connecting or connected. */
    public void connect() {
        if (mConnecting || mAccount != null) {
            return;
        }
        mConnecting = true;
        mHandler.post(() -> {
            mConnecting = false;
            // Takes the first com.google account with no consent screen, where Play services would
            // have the user pick an account and grant access through a resolution.
            Account[] accounts = AccountManager.get(mContext).getAccountsByType(ACCOUNT_TYPE);
            if (accounts.length > 0) {
                mAccount = accounts[0];
                mCallbacks.onConnected(null);
            } else {
                mFailedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED,
                        AccountManager.newChooseAccountIntent(null, null, new String[] {ACCOUNT_TYPE}, false,
                                null, null, null, null)));
            }
        });
    }

    /** Drops the connection and any attempt still pending. */
    public void disconnect() {
        mHandler.removeCallbacksAndMessages(null);
        mConnecting = false;
        mAccount = null;
    }

    public boolean isConnected() {
        return mAccount != null;
    }

    /** The signed-in account, or null when not connected. */
    public Account getAccount() {
        return mAccount;
    }

    public Context getContext() {
        return mContext;
    }
}
