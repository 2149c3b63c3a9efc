/*
 * Reads display metrics and checks whether a package is installed, all through the application
 * context held by Manager, so Manager.init must have run before any call.
 */
package com.renroto.tools;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

public class Device {
	
	public static int getScreenDensityInDpi()
	{
		WindowManager wm = (WindowManager) Manager.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		
		int density_in_dpi = dm.densityDpi;
		
		Log.e("", "DENSITY : " + density_in_dpi);
		
		return density_in_dpi;
	}
	
	public static int[] getScreenSizeInPixels()
	{
		int[] screen_size_in_pixels = { 0, 0 };
	    WindowManager wm = (WindowManager) Manager.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
	    Display display = wm.getDefaultDisplay();
	    DisplayMetrics metrics = new DisplayMetrics();
	    // getRealMetrics gives the full display size with system bars included; index 0 is the
	    // width and index 1 the height.
	    display.getRealMetrics(metrics);
	    screen_size_in_pixels[0] = metrics.widthPixels;
	    screen_size_in_pixels[1] = metrics.heightPixels;
	    
		return screen_size_in_pixels;
	}
	
	public static boolean isAppInstalled(String packageName)
	{
		// Only "fb" is accepted and mapped to a fixed package name; any other key throws
		// AssertionError.
		if(0!=packageName.compareTo("fb")){
			throw new AssertionError("please define the app package");
		}
		else
		{
			packageName = "com.facebook.katana";
		}
		
		 Context context = Manager.getApplicationContext();

		 PackageManager pm = context.getPackageManager();
		 boolean appInstalled = false;
		 try {
		 // Throws NameNotFoundException when the package is absent, which is the only path to
		 // false.
		 pm.getApplicationInfo(packageName, 0);
		 appInstalled =true;
		 }
		 catch (NameNotFoundException e) {
		 appInstalled =false;
		 }
		 return appInstalled;
	}
}
