/*
 * Decides whether the running app has been tampered with by two checks. The first compares this
 * package's first signing certificate with a hard-coded certificate string, and the second asks
 * the package manager whether any of three listed package names is installed. init must run first,
 * because it stores the context once, sets mInit and reads the signature into static fields that
 * checkSignature reads later; until then both checks return false. isCheater combines the two
 * checks, and closeApp ends the process for callers that act on a positive result.
 */
package com.renroto.tsb2.utis;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.renroto.tsb2.GameApplication;

public class CheckLucky {
	private static boolean mInit = false;
	private static boolean mGetSignSucess = false;
	private static Context mContext = null;
	/**
	 * Only the first call keeps its context, but every call re-reads the signature through the
	 * stored context.
	 */
	public static void init(Context context)
    {
    	if(!mInit)
        {
    		mContext = context;
    		mInit = true;
        }
    	getSignature();    	
    }
	/**
	 * Keeps the application as the context until init is given one.
	 */
	public static void setApplicationContext(Application application)
	{
		// Overwrites mContext even after init, but does not set mInit, so both checks still return
		// false until init runs.
		mContext = application;
	}

	/**
	 * True when the signature does not match or a listed package is installed.
	 */
	public static boolean isCheater()
	{
		// Short-circuits, so the package probe runs only when the signature matched or could not
		// be read.
		return checkSignature() || checkLuckyPatcher();
	}

	/**
	 * Holds the text form of the first signing certificate once getSignature has read it, and
	 * stays null otherwise.
	 */
	static String mSignature;
	/**
	 * Reference value in the same hex text form that Signature.toCharsString produces, compared as
	 * an exact string.
	 */
	static String mCertificate = "308205723082035aa0030201020204509b97d9300d06092a864886f70d0101050500307a3110300e06035504061307556e6b6e6f776e3110300e06035504081307556e6b6e6f776e3110300e06035504071307556e6b6e6f776e31143012060355040a130b5069786f776c20496e632e3110300e060355040b1307556e6b6e6f776e311a30180603550403131147616574616e2064652056696c6c656c653020170d3132313130383131333033335a180f32303637303831323131333033335a307a3110300e06035504061307556e6b6e6f776e3110300e06035504081307556e6b6e6f776e3110300e06035504071307556e6b6e6f776e31143012060355040a130b5069786f776c20496e632e3110300e060355040b1307556e6b6e6f776e311a30180603550403131147616574616e2064652056696c6c656c6530820222300d06092a864886f70d01010105000382020f003082020a028202010084213f2059dcc41845854159db768d83837543046d4e4118f7e38d47c08265f932aaf105546b01be8daa951fc7948b8f09f688047bef8e9ec9af3092d44a17af094402d73920c4cd590f2a67f065aebb27eb2ea0c2e982b12254c6e52dace97a1fb79002a6504ab2ccfa7be20250763a1ddd8667a2f551355d54bf48d782884ac54aa559ead19c6449c90b295b82cd07e5e0f81e66b0cdc7c419d1490e75e4118f7a259a3594b8cd53ed167370cf8ac78d3fd18415e50ef002c260d4a3790f4c6f48ccbf6bb0e4431fbc2ae23590ffdf7d1e198420d597b9b6b618126838270b19c68926a81fb65fd7a131bad9008c2c12dea2b6f1eda4465a29c1a5cdcabb6bb69ba16d2b449a36595f0eee7ec761584b75adad4bbb56a0aa8b1f59ecedd37b54dad8e2a06e0195ae17cc0af1abf77b71f9c80dc67c198c541b34e71332ea0c21a5beda16987c1b1d762db1ea269aaea4215d3293a963e3e2ac5f00560bec6376681813ca6fa328677348d8932642a9c328bc402a27a38ee1e4471bb1ad0e9d4c52d36a43e483ca18da628610ae3f7983ab1bce992f06fa85de3c3828873d8d8a3b15a3c3221a63ef59103bee6f3bd018a74726f0e4a14c33bab1191a28b8f4d70502b8c1c856730a92cdcda45e885954e8c5a89923cb13791078956f0166a73851b813ef1bca495db64a66de19984af14d22b1f57ab08f921e2f1926557e8b0203010001300d06092a864886f70d01010505000382020100527cda10b62b72e36dd356642a18f10572d651af8dc76f0be463181278804b9405d4787304a263b265a32ad6da31b902261bb602bb1b54d36a758e16a5a195a4691b77b77f5e9445ab60bb43f2ceea86a3f1054ce58c072de50eb592d8ffa71f71c7547f2d6f39624c5d3e55e896d16a292cfcd81a6c4dfc515a8010c27814412a42ea90065fcd4999e31751556762320cf36710349d133a836859216c7eed6f430c82d0230c7ffacf27df6b128e8140359a00897889e56931910d6588a22470a859f876720981233432df1e9593f0f05faed3f1d0747a13eb93730f2205b26ea14ad03acad24f63cae32671a1a6498e00fef99619a6866f71f28d1ca55bf58a6fee1ef27bf4ff0637223bd23ca214cb8061656a4d0d92255a7737717c4296680c8583093838a1007de6d8a2e8daab6cb5b6b628335b7a8d1e0aaa3113bfc713006aade0c3e2521610ecc00e2752624228bab674c34ff8639577bd6b353fcd4d9c5be9759f08ef6c1c0c6fd32217ca0f93b7911c68f4489b7ebd4e963a869de95100f351d4581cefbb8a52a72c212f4ea28ac4e4a0663a307bb5e5e35c79bcc5661077dd0132f59c89edbdf9433bc066349f84d300a2b22f5152ee100e5b9fc8e69b56ae1c1eef0a14daf79b7c006b7c512a83a8c827d8c9b1a3ab9d5b2e4671c37d847e70d8fd42d0f0c90a30bf23cd88d063ae466968e28bdc3080be1c1524";

	/**
	 * Needs mContext to be set, since it asks the package manager for this app's own package with
	 * its signature data.
	 */
	private static void getSignature()
	{
		Log.d("CheckLucky","CheckLucky getSignature");
		try
		{			
			PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
			// Set as soon as the package lookup returns, before the signatures array is read.
			mGetSignSucess  = true;
			// Only the first entry of the signatures array is used, however many the package has.
			mSignature = pInfo.signatures[0].toCharsString();
			Log.e("CheckLucky","CheckLucky getSignature mSignature:" + mSignature);
		} catch (PackageManager.NameNotFoundException e) { 
			Log.e("CheckLucky","CheckLucky getSignature Exception:" + e.toString());
		} 
	}
	/**
	 * Returns true only when init has run, the signature was read and it differs from
	 * mCertificate; a missing init or a failed lookup gives false, not a mismatch.
	 */
	public static boolean checkSignature()
	{		
		Log.d("CheckLucky","CheckLucky checkSignature");
		boolean  r = false;
		if(!mInit)
		{
			Log.e("CheckLucky","CheckLucky checkSignature NOT INIT");
			return r;
		}
		if(mGetSignSucess)
		{
			Log.e("CheckLucky","CheckLucky checkSignature COMPARE");
			// compareTo returns 0 only for identical strings, so any differing character,
			// including letter case, counts as a mismatch.
			if(mSignature.compareTo(mCertificate) != 0)
			{
				Log.e("CheckLucky","CheckLucky checkSignature ERROR!");
				r = true;
			}
			else
			{
				Log.e("CheckLucky","CheckLucky checkSignature return false");
			}
		}
		return r;
	}
	
	/**
	 * Ends the whole process at once, so no activity callback or cleanup runs afterwards.
	 */
	public static void closeApp()
	{
		Log.e("CheckLucky","CheckLucky closeApp!!!!!!!!!!!!!!");
	    android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	
	/**
	 * Tries the three names in order and stops at the first installed one; it still returns false
	 * before init, although the probe itself does not use mContext.
	 */
	public static boolean checkLuckyPatcher()
	{
		boolean  r = false;
		
		if(!mInit)
		{
			Log.e("CheckLucky","CheckLucky checkLuckyPatcher NOT INIT");
			return r;
		}
		Log.d("CheckLucky","CheckLucky checkLuckyPatcher");
		
		if(packageExists("com.dimonvideo.luckypatcher"))
		{
			Log.e("CheckLucky","CheckLucky com.dimonvideo.luckypatcher ERROR!");
			r = true;
		}
		else if(packageExists("com.chelpus.lackypatch"))
		{
			Log.e("CheckLucky","CheckLucky com.chelpus.lackypatch ERROR!");
			r = true;
		}
		else if(packageExists("com.android.vending.billing.InAppBillingService.LUCK"))
		{
			Log.e("CheckLucky","CheckLucky com.android.vending.billing.InAppBillingService.LUCK ERROR!");
			r = true;
		}
		return r;
	}

	/**
	 * Uses the GameApplication instance rather than mContext; getApplicationInfo throws
	 * NameNotFoundException for an absent package, and the catch turns that and any other
	 * exception into false.
	 */
	private static boolean packageExists(String packageName)
	{
		boolean  r = false;
		try  
	    {  
	        PackageManager pm = GameApplication.getGameApplication().getPackageManager();  
	        ApplicationInfo info = pm.getApplicationInfo(packageName, 0);  
	        if (info == null)
	        {  
	        	r =  false;  
	        }  
	        else
	        {  
	        	r =  true;  
	        }  
	    }  
	    catch (Exception e)
	    {  
	    	r =  false;   
	    }  
		return r;
	}
}
