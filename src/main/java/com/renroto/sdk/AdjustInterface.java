package com.renroto.sdk;

import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.renroto.tsb2.GameActivity;

/**
 * Starts Adjust attribution for the game's activity. GameActivity's handler calls it on the UI
 * thread once the engine asks for it.
 */
public class AdjustInterface {

	// Adjust only takes a token of 12 characters.
	private static final String APP_TOKEN = "YOUR_ADJ_TKN";

	public static void initFromActivity()
	{
		Log.d("Adjust", "AdjustInterface initFromActivity");

		AdjustConfig config = new AdjustConfig(GameActivity.getActivity(), APP_TOKEN, AdjustConfig.ENVIRONMENT_PRODUCTION);
		Adjust.initSdk(config);

		// The activity is already in the foreground when this runs, so its session starts here.
		Adjust.onResume();
	}
}
