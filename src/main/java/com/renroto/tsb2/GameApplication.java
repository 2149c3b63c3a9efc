package com.renroto.tsb2;

import android.app.Application;

/**
 * The application. mInit marks that the splash was shown in this process.
 */
public class GameApplication extends Application {
	static boolean mInit = false;

	private static GameApplication sInstance;

	public static GameApplication getGameApplication() {
		return sInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;
	}
}
