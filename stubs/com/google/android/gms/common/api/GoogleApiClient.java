/*
 * Stand-in for Google Play services' GoogleApiClient (play-services-games is not served on Maven
 * Central): connects to the Play Games service of the device (PlayGamesServiceSide). Connection
 * outcomes are delivered on the main looper: onConnected when a player is signed in, otherwise
 * onConnectionFailed with a result whose resolution is Google's sign-in activity.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.PlayGamesServiceSide;

import java.util.ArrayList;
import java.util.List;

public final class GoogleApiClient {

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static final class Builder {
		private final Context mContext;
		private final List<ConnectionCallbacks> mCallbacks = new ArrayList<>();
		private final List<OnConnectionFailedListener> mFailedListeners = new ArrayList<>();

		public Builder(Context context) {
			mContext = context;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			mCallbacks.add(callbacks);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			mFailedListeners.add(listener);
			return this;
		}

		/**
		 * The API is ignored in this stub, unlike Google Play services, where the builder keeps
		 * each added API for the client to connect to.
		 */
		public Builder addApi(Api api) {
			return this;
		}

		/**
		 * The scope is ignored in this stub, unlike Google Play services, where each added scope
		 * is asked for when the player signs in.
		 */
		public Builder addScope(Scope scope) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(this);
		}
	}

	private static final int DISCONNECTED = 0;
	private static final int CONNECTING = 1;
	private static final int CONNECTED = 2;

	private final Context mContext;
	private final List<ConnectionCallbacks> mCallbacks;
	private final List<OnConnectionFailedListener> mFailedListeners;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private int mState = DISCONNECTED;

	private GoogleApiClient(Builder builder) {
		mContext = builder.mContext;
		mCallbacks = new ArrayList<>(builder.mCallbacks);
		mFailedListeners = new ArrayList<>(builder.mFailedListeners);
	}

	public Context getContext() {
		return mContext;
	}

	public void connect() {
		if (mState != DISCONNECTED) {
			return;
		}
		mState = CONNECTING;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mState != CONNECTING) {
					return; // disconnected meanwhile
				}
				ConnectionResult failure = PlayGamesServiceSide.of(mContext).connectionFailure();
				if (failure == null) {
					mState = CONNECTED;
					for (ConnectionCallbacks callbacks : mCallbacks) {
						callbacks.onConnected(null);
					}
				} else {
					mState = DISCONNECTED;
					for (OnConnectionFailedListener listener : mFailedListeners) {
						listener.onConnectionFailed(failure);
					}
				}
			}
		});
	}

	public void disconnect() {
		mState = DISCONNECTED;
	}

	public boolean isConnected() {
		return mState == CONNECTED;
	}

	public boolean isConnecting() {
		return mState == CONNECTING;
	}
}
