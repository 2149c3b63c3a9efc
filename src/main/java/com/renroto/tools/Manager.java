/*
 * Holds the process-wide application context and hands the class loader and asset manager to
 * native code once; every other helper here reads its context through getApplicationContext.
 */
package com.renroto.tools;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

public class Manager
{
	private static Context application_context = null;
	private static AssetManager asset_manager = null;
	
	private static boolean initialized = false;
	
	
	public native static void sendAssetManagerToC(AssetManager asset_manager);
	public native static void sendAppClassLoaderToC(ClassLoader app_class_loader);
	
	public static Context getApplicationContext()
	{
		// Returns null until init has finished, so callers that dereference the result fail if
		// they run before init.
		if (initialized)
		{
			return application_context;
		}
		
		return null;
	}
	
	public static void init(Context applicationContext)
	{
		if (initialized == false)
		{
			if (applicationContext == null)
			{
				Log.e("RENROTO TOOLS MANAGER", "applicationContext is null");
				throw new NullPointerException("applicationContext is null");
			}
			application_context = applicationContext;
			sendAppClassLoaderToC(application_context.getClassLoader());
			
			// preferences module
			Preferences.init(application_context);
			
			// asset manager module
			if (asset_manager != null)
			{
				Log.e("RENROTO TOOLS MANAGER", "");
				throw new NullPointerException("message");
			}
			asset_manager = application_context.getAssets();
			sendAssetManagerToC(asset_manager);
			
			
			// Set last, so if a step above throws, the context stays hidden and a later init call
			// repeats the whole sequence.
			initialized = true;
		}
		else
		{
			Log.e("RENROTO TOOLS MANAGER", "preferences module is already initialized");
		}
	}
}
