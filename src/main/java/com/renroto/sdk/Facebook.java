package com.renroto.sdk;

import android.content.Intent;

import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;

/**
 * Holds the Facebook SDK's callback manager, which gets the activity results GameActivity does not
 * handle itself, and the access token tracker GameActivity stops when it is destroyed.
 */
public class Facebook {

	static CallbackManager callbackManager = CallbackManager.Factory.create();

	// Null until a tracker is made.
	static AccessTokenTracker accessTokenTracker;

	public static void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	public static AccessTokenTracker getAccessTokenTracker()
	{
		return accessTokenTracker;
	}
}
