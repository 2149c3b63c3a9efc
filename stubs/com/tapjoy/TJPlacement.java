/*
 * Stand-in for the Tapjoy SDK's TJPlacement (not served on Maven Central): a named placement that
 * has content only when the network's side gave some (Tapjoy.networkOffersContent) before a
 * request. Showing the content shows it and the user dismisses it.
 */
package com.tapjoy;

import android.content.Context;
import android.util.Log;

public class TJPlacement {
	private final String mName;
	private final TJPlacementListener mListener;
	private boolean mContentReady;

	public TJPlacement(Context context, String name, TJPlacementListener listener) {
		mName = name;
		mListener = listener;
	}

	public String getName() {
		return mName;
	}

	public void requestContent() {
		if (!Tapjoy.isConnected()) {
			mListener.onRequestFailure(this, new TJError("Tapjoy is not connected"));
			return;
		}
		mListener.onRequestSuccess(this);
		if (Tapjoy.takeContent(mName)) {
			mContentReady = true;
		}
		if (mContentReady) {
			mListener.onContentReady(this);
		}
	}

	public boolean isContentReady() {
		return mContentReady;
	}

	public void showContent() {
		if (!mContentReady) {
			Log.e("TJPlacement", "no content to show for " + mName);
			return;
		}
		mContentReady = false;
		mListener.onContentShow(this);
		mListener.onContentDismiss(this);
	}
}
