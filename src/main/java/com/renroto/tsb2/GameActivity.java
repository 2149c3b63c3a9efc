/*
 * Hosts the Cocos2d-x game activity and offers static entry points for SDK setup, sharing, device
 * and version info, dialogs, clipboard and exit. Most UI work requested through those statics is
 * sent as a Message to mHandler, a main-looper Handler built in onCreate that switches on arg1,
 * while dialog and clipboard texts travel in static fields read when the message is handled.
 * onCreate must run before the statics are used, because it sets _activity and mHandler. Lifecycle
 * callbacks are forwarded to the ad, analytics, games and Leanplum helpers, and Leanplum also
 * wraps content views and resources.
 */
package com.renroto.tsb2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.appsflyer.AppsFlyerLib;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.facebook.appevents.AppEventsLogger;
import com.getkeepsafe.relinker.ReLinker;
import com.leanplum.Leanplum;
import com.leanplum.LeanplumActivityHelper;
import com.leanplum.LeanplumDeviceIdMode;
import com.leanplum.LeanplumPushService;
import com.leanplum.annotations.Parser;
import com.leanplum.customtemplates.MessageTemplates;
import com.renroto.tsb2.utis.CheckLucky;
import com.renroto.pxltools.MyAnimationListener;
import com.renroto.sdk.AdjustInterface;
import com.renroto.sdk.AppsFlyerInterface;
import com.renroto.sdk.ChartboostInterface;
import com.renroto.sdk.Facebook;
import com.renroto.sdk.IronSourceInterface;
import com.renroto.sdk.TapJoyInterface;
import com.renroto.sdk.googlePlayGameInterface;
import com.renroto.tools.Manager;
import com.renroto.tools.myIapMarket;
import com.renroto.tools.permission.PermissionInterface;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.cocos2dx.lib.Cocos2dxActivity;

public class GameActivity extends Cocos2dxActivity {
	static RelativeLayout mRelativeLayout;

	static ImageView mSplashView;
	static ImageView mRenrotoLogo;

	/**
	 * Assigned at the very start of onCreate and read by the static helpers; it stays null until
	 * the first create.
	 */
	static Activity _activity;
	static boolean sSoundEnabled;

	private static final boolean COPY_ASSETS_TO_USER_DEVICE = false;

	private LeanplumActivityHelper helper;

	static String mGAID = "";

	/**
	 * Implemented in native code; onCreate passes it the full data string of a hierarchical launch
	 * URI.
	 */
	public static native void onNativeUniversalLink(String deepLink);


	/**
	 * Creates the Leanplum helper on first use, so lifecycle callbacks, setContentView and
	 * getResources all share one instance per activity, even if getResources is asked for before
	 * onCreate.
	 */
	private LeanplumActivityHelper leanplumHelper() {
		if (helper == null) {
			helper = new LeanplumActivityHelper(this);
		}
		return helper;
	}

	/**
	 * Message kinds for mHandler; each sender also stores the value in arg1, and handleMessage
	 * switches on arg1 rather than on what.
	 */
	final static int messageLeanplum = 1;
	final static int messageRemoveSplash = 2;
	final static int messageAdjust = 3;
	final static int messagePopUpMessage = 4;
	final static int messageCopyToClipboard = 5;
	final static int messageExitGame = 6;


	// Request codes not listed here are passed on to Facebook.onActivityResult
	public static final int RC_GOOGLE_PLAY_GAME = 1;
	public static final int RC_EVERYPLAY = 2;
	public static final int RC_EVERYPLAY_SHARE = 3;
	public static final int RC_CAMERA = 4;
	public static final int RC_RECORD_AUDIO = 5;
	public static final int RC_WRITE_EXTERNAL_STORAGE = 6;
	public static final int RC_ACCESS_COARSE_LOCATION = 7;
	public static final int RC_SHARE = 8;
	public static final int RC_READ_PHONE_STATE = 9;
	public static final int RC_GOOGLE_ACHIEVEMENTS = 10;

	/**
	 * Filled from PackageInfo in onCreate; if that lookup throws, the defaults 0 and "0.0" remain.
	 */
	static int mVerCode;
	static String mVersion = "0.0";

	private static boolean mLikeViewVisible;
	private static RelativeLayout.LayoutParams mLikeViewLP;

	/**
	 * Main-looper Handler created in onCreate; the posting methods dereference it, so calling them
	 * before that point fails.
	 */
	static Handler mHandler;

	/**
	 * Read by the handler only when the clipboard message runs, so the text copied is whatever was
	 * stored last before that moment.
	 */
	static String mCopyToClipboardText = "";

	static String mPermissionStringBody = "";
	static String mPermissionStringTitle = "";
	static String mPermissionStringOk = "";
	static DialogInterface.OnClickListener mPermissionDialog;

	public static Activity getActivity() {
		return _activity;
	}

	public static void adjustInit(String val, boolean bByGoogleAdvertisingId)
	{
		Log.e("Adjust", "GameActivity adjustInit" + val);

		// Posted so that AdjustInterface.initFromActivity runs on the main thread inside
		// handleMessage.
		Message msg = mHandler.obtainMessage(messageAdjust);
		msg.arg1 = messageAdjust;
		msg.sendToTarget();
	}


	public static void fabricInit(){
		// Crashlytics is built with its core explicitly enabled and registered together with the
		// NDK kit, so crashes in native code are reported as well as Java ones.
		Crashlytics crashlyticsKit = new Crashlytics.Builder()
				.core(new CrashlyticsCore.Builder().disabled(false).build())
				.build();

		// Initialize Fabric with the Crashlytics and Crashlytics NDK kits.
		Fabric.with(_activity, crashlyticsKit, new CrashlyticsNdk());
	}

	public static void fabricInit(String apiKey) {
		throw new RuntimeException("DON'T USE fabricInit(String apiKey)");
	}

	public static void leanplumInit(){
		// Only prepares the SDK and its lifecycle callbacks; Leanplum.start happens later, when
		// leanplumStart's message is handled.
		Leanplum.setApplicationContext(_activity);
		Parser.parseVariables(_activity);

		// Register for lifecycle events.
		LeanplumActivityHelper.enableLifecycleCallbacks((Application) _activity.getApplicationContext());
	}

	public static void leanplumStart(){
		// Handled on the main thread: the first time Leanplum is started, on later calls it only
		// forces a content update.
		Message msg = mHandler.obtainMessage(messageLeanplum);
		msg.arg1 = messageLeanplum;
		msg.sendToTarget();
	}

	/**
	 * Lays a full-screen, center-cropped splash with the logo pinned to the bottom edge over the
	 * game's frame layout; any exception leaves mSplashView null so the later fade skips it.
	 */
	public void addSplash(){
		try{
			mRelativeLayout = new RelativeLayout(this);

			FrameLayout.LayoutParams frameLayoutLP = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

			RelativeLayout.LayoutParams splashLP = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

			mSplashView = new ImageView(this);
			mSplashView.setImageResource(R.drawable.splash);
			mSplashView.setScaleType(ImageView.ScaleType.CENTER_CROP);

			RelativeLayout.LayoutParams logoLP = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

			logoLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			logoLP.setMargins(5, 5, 5, 5);

			mRenrotoLogo = new ImageView(this);
			mRenrotoLogo.setImageResource(R.drawable.renroto_logo);

			// The container goes into the frame first, then splash before logo, so the logo is
			// drawn above the splash.
			mFrameLayout.addView(mRelativeLayout, frameLayoutLP);
			mRelativeLayout.addView(mSplashView, splashLP);
			mRelativeLayout.addView(mRenrotoLogo, logoLP);
		}

		catch (Exception e) {
			e.printStackTrace();
			mSplashView = null;
		}

	}

	static void removeSplash() {

		// The handler fades both splash views from opaque to transparent over 1000 ms.
		Message msg = mHandler.obtainMessage(messageRemoveSplash);
		msg.arg1 = messageRemoveSplash;
		msg.sendToTarget();
	}

	public static void openReviewPageGooglePlay()
    {
        // The market: scheme makes the store app, not a browser, handle this view intent.
        Uri uri = Uri.parse("market://details?id=com.renroto.tsb2");
        Intent goToMarket = new Intent();
        goToMarket.setAction(Intent.ACTION_VIEW);
        goToMarket.setData(uri);

        _activity.startActivity(goToMarket);
    }

    public static void openReviewPageAmazon()
    {
        String link = "https://www.amazon.com/Sandbox-Evolution-Universe-Create-Custom/dp/B01G7QTSVC";
        Uri uri = Uri.parse(link);
        Intent goToMarket = new Intent();
        goToMarket.setAction(Intent.ACTION_VIEW);
        goToMarket.setData(uri);

        _activity.startActivity(goToMarket);
    }

	public static boolean isSoundEnabled() {

		return sSoundEnabled;
	}

	/**
	 * Shares the PNG at path; with a non-empty target, the first resolving activity whose class
	 * name starts with "com." + target is launched directly, otherwise a chooser opens. Example:
	 * target "abc" matches com.abc.ShareActivity. target must not be null.
	 */
	public static void shareVia(String target, String path) {

		// Create the new Intent using the 'Send' action.
		Intent share = new Intent(Intent.ACTION_SEND);

		// Set the MIME type
		share.setType("image/png");

		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, "title");
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
		Uri uri = null;
		// From API 24 file: URIs can't be handed to other apps, so a content URI from FileProvider
		// is used; the authority string has to match the provider declared in the manifest.
		if (Build.VERSION.SDK_INT >= 24) {
			File f = new File(path);
			uri = FileProvider.getUriForFile(GameActivity.getActivity(), "com.renroto.tsb2.provider", f);
		}
		else {
			uri = Uri.parse("file:///" + path);

		}

		// Attach the image and a caption to the Intent.
		share.putExtra(Intent.EXTRA_STREAM, uri);
		share.putExtra(Intent.EXTRA_TEXT, "Share image");

		// If the target application name is present, share the media to the application
		// If it is not present, or if the application itself is not installed on the
		// device, you should use the Chooser instead.
		boolean shared = false;
		if (!target.isEmpty()) {
			PackageManager pm = _activity.getPackageManager();
			List<ResolveInfo> resInfoList = pm.queryIntentActivities(share, 0);
			for (ResolveInfo resInfo : resInfoList) {
				if (resInfo.activityInfo.name.startsWith("com." + target)) { // found it!
					Log.d("debug", "*()$*#)($*#)($*#@$)(#@*$)(@#*$#@)($*#@)($*@");
					ComponentName name = new ComponentName(resInfo.activityInfo.applicationInfo.packageName, resInfo.activityInfo.name);
					share.addCategory(Intent.CATEGORY_LAUNCHER);
					// Launches the matched app in its own task.
					share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					share.setComponent(name);
					_activity.startActivity(share);
					shared = true;
					break;
				}
				else {
					Log.d("debug", "--" + resInfo.activityInfo.name);
				}
			}
		}

		// Reached when target is empty or no resolving activity name matched the prefix.
		if (!shared) {
			// use the Chooser
			Intent chooser = Intent.createChooser(share, "Share Image");
			_activity.startActivity(chooser);
		}
	}

	/**
	 * Always opens the system chooser for plain text, with subject in EXTRA_SUBJECT and text in
	 * EXTRA_TEXT.
	 */
	public static void shareViaNative(String subject, String text, String url) {

		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		sendIntent.setType("text/plain");
		_activity.startActivity(Intent.createChooser(sendIntent, "Share"));
	}

	/**
	 * Same prefix matching and chooser fallback as the image variant, but the intent carries plain
	 * text and a subject instead of a stream.
	 */
	public static void shareVia(String target, String subject, String text, String url) {

		// Create the new Intent using the 'Send' action.
		Intent share = new Intent(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_TEXT, text);
        share.putExtra(Intent.EXTRA_SUBJECT, subject);
        share.setType("text/plain");

		// If the target application name is present, share the media to the application
		// If it is not present, or if the application itself is not installed on the
		// device, you should use the Chooser instead.
		boolean shared = false;
		if (!target.isEmpty()) {
			PackageManager pm = _activity.getPackageManager();
			List<ResolveInfo> resInfoList = pm.queryIntentActivities(share, 0);
			for (ResolveInfo resInfo : resInfoList) {
				if (resInfo.activityInfo.name.startsWith("com." + target)) { // found it!
					Log.d("debug", "*()$*#)($*#)($*#@$)(#@*$)(@#*$#@)($*#@)($*@");
					ComponentName name = new ComponentName(resInfo.activityInfo.applicationInfo.packageName, resInfo.activityInfo.name);
					share.addCategory(Intent.CATEGORY_LAUNCHER);
					share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					share.setComponent(name);
					_activity.startActivity(share);
					shared = true;
					break;
				}
				else {
					Log.d("debug", "--" + resInfo.activityInfo.name);
				}
			}
		}

		if (!shared) {
			// use the Chooser
			Intent chooser = Intent.createChooser(share, "Share");
			_activity.startActivity(chooser);
		}
	}

	public static void shareViaFacebook(String subject, String text, String url){
		// Matches resolving activities whose class name starts with "com.facebook"; otherwise the
		// chooser is shown.
		shareVia("facebook", subject, text, url);
	}

	public static void shareViaTwitter(String subject, String text, String url){
		shareVia("twitter", subject, text, url);
	}

	static String getDeviceModelName(){

		return Build.MODEL;
	}

	static String getOperatingSystemVersion(){

		// API level as a string, for example "29".
		return Build.VERSION.SDK;
	}

	/**
	 * Prefers the application configuration's locale and falls back to the JVM default if reading
	 * it throws, for example while _activity is still null; returns a lowercase language code such
	 * as "en".
	 */
	static String getCurrentLanguage(){
		Locale current;
		try {
			current = _activity
					.getApplicationContext().getResources()
					.getConfiguration().locale;
		} catch (Exception e) {
			current = Locale.getDefault();
		}
		return current.getLanguage().toLowerCase();

	}

	static String getCurreTimeZone(){
		// Returns the long display name in the default locale, not a zone ID.
		TimeZone time = TimeZone.getDefault();

		return  time.getDisplayName();
	}

	/**
	 * Minutes since local midnight: at 14:35 this gives 60*14+35 = 875; the range is 0 to 1439.
	 */
	static int getTimeInMinutes(){

		Calendar now = Calendar.getInstance();
		int hour = now.get(Calendar.HOUR_OF_DAY);
		int minute = now.get(Calendar.MINUTE);

		return (60 * hour) + minute;
	}


	public static void copyToClipboard(String text) {

		// The text is stored before the message is sent; two calls before the handler runs make
		// both messages copy the second text.
		Message msg = mHandler.obtainMessage(messageCopyToClipboard);
		msg.arg1 = messageCopyToClipboard;
		mCopyToClipboardText = text;
		msg.sendToTarget();
	}

	static String getVerCode(){

		// For example version code 42 gives "42"; 0 if the package lookup failed.
		return Integer.toString(mVerCode);
	}

	static String getVersion(){

		Log.e("DEVICE","mVersion = '"+mVersion+"'");

		return mVersion;
	}

	/**
	 * permission is not used. The texts and listener go into shared fields read by the handler, so
	 * a second call before the first dialog is built replaces them.
	 */
	public static void showMessage(String permission, String body, String title,String ok, DialogInterface.OnClickListener dialog) throws Exception {

			mPermissionDialog = dialog;
			mPermissionStringBody = body;
			mPermissionStringTitle = title;
			mPermissionStringOk = ok;

			Message msg = mHandler.obtainMessage(messagePopUpMessage);
			msg.arg1 = messagePopUpMessage;
			msg.sendToTarget();
	}

	/**
	 * Copies an asset directory tree into toPath: names containing a dot are copied as files,
	 * others are recursed into as folders. Every entry is attempted, and the result is false if
	 * listing fails or any single copy fails.
	 */
	private static boolean copyAssetFolder(AssetManager assetManager,
                                           String fromAssetPath, String toPath) {
        try {
            System.out.println("ASSET: " + fromAssetPath + ", " + toPath);
            String[] files = assetManager.list(fromAssetPath);
            boolean res = true;

            new File(toPath).mkdirs();
            for (String file : files) {
                System.out.println("ASSET-: " + file);
                if (file.contains("."))
                    res &= copyAsset(assetManager, fromAssetPath + "/" + file, toPath + "/" + file);
                else
                    res &= copyAssetFolder(assetManager, fromAssetPath + "/" + file, toPath + "/" + file);
            }
            return res;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * createNewFile leaves an existing file alone and FileOutputStream then truncates it, so an
     * existing target is overwritten.
     */
    private static boolean copyAsset(AssetManager assetManager, String fromAssetPath, String toPath) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = assetManager.open(fromAssetPath);
            new File(toPath).createNewFile();
            out = new FileOutputStream(toPath);
            copyFile(in, out);
            in.close();
            out.flush();
            out.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Copies in 1 KB chunks until read returns -1, writing only the bytes read on each pass;
     * neither stream is closed here.
     */
    private static void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("debug", "onActivityResult, requestCode: " + requestCode + ", resultCode: " + resultCode + ", data: " + data);

		// Billing results are offered first; when the store layer claims the code, no other
		// handler sees it.
		if (myIapMarket.handledActivityResult(requestCode, resultCode, data)) return;

		// Listed codes other than RC_GOOGLE_PLAY_GAME are consumed without action, so only
		// unlisted codes reach Facebook.
		switch (requestCode) {

		case RC_GOOGLE_PLAY_GAME:
			googlePlayGameInterface.onActivityResult(requestCode, resultCode, data);
            break;
		case RC_EVERYPLAY:
			break;
		case RC_EVERYPLAY_SHARE:
			break;

		case RC_CAMERA:
			break;

		case RC_RECORD_AUDIO:
			break;

		case RC_WRITE_EXTERNAL_STORAGE:
			break;

		case RC_ACCESS_COARSE_LOCATION:
			break;

		case RC_SHARE:
			break;

		case RC_READ_PHONE_STATE:
			break;

		case RC_GOOGLE_ACHIEVEMENTS:
			break;

		default:
			Facebook.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Permission results are handed only to PermissionInterface.
		PermissionInterface.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		byte[] toastText = Base64.decode("ICDvvKHvvLDvvKvvvKjvvY/vvY3vvYXvvI7vvY7vvYXvvZQgICA=", Base64.DEFAULT);
		Toast.makeText(this, new String(toastText), Toast.LENGTH_LONG).show();

		Log.e("PAUSECOCOS", "GameActivity onCreate");


		// Set first because fabricInit, CheckLucky and the static helpers read _activity during
		// the rest of onCreate.
		_activity = this;

		CheckLucky.setApplicationContext((Application) _activity.getApplicationContext());

		// These native audio libraries are loaded through ReLinker before super.onCreate runs.
		ReLinker.loadLibrary(this, "openal");
		ReLinker.loadLibrary(this, "ogg");
		ReLinker.loadLibrary(this, "vorbis");
		ReLinker.loadLibrary(this, "vorbis-jni");

		super.onCreate(savedInstanceState);

		sSoundEnabled = true;

		String androidPlatform ="";

		// The store flavour comes from the androidPlatform meta-data entry; only a missing package
		// falls back to "google".
		try {
			ApplicationInfo ai = _activity.getApplicationContext().getPackageManager().
					getApplicationInfo(_activity.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			androidPlatform = bundle.getString("androidPlatform");

		} catch (PackageManager.NameNotFoundException e) {
			Log.e("AndroidPlatform", "AndroidPlatform error" + e.toString());

			androidPlatform = "google";
		}

		fabricInit();

		myIapMarket.init("YOUR_GOOGLE_PLAY_LICENSE_KEY",this,androidPlatform);

		// ANDROID_ID is given to AppsFlyer before its onCreate hook runs.
		String android_id = Settings.Secure.getString(getContext().getContentResolver(),
				Settings.Secure.ANDROID_ID);
		AppsFlyerLib.getInstance().setAndroidIdData(android_id);


		AppsFlyerInterface.onCreate(getApplication());

		Log.e("CheckLucky", "init");
		CheckLucky.init(getApplicationContext());

		// Scans this class for Leanplum variable annotations.
		Parser.parseVariablesForClasses(GameActivity.class);

		try {

			PackageInfo info = getApplication().getPackageManager().getPackageInfo(getApplication().getPackageName(), 0 );
			mVersion = info.versionName;
			mVerCode = info.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}

		Manager.init(getApplicationContext());

        // GameApplication.mInit is process-wide, so the splash is added only on the first create
        // in a process; a recreated activity skips it.
        if(!GameApplication.mInit) {
            GameApplication.mInit = true;
            addSplash();
        }

		// Built after super.onCreate and the splash; on the main looper, so every case below
		// touches views, dialogs and SDKs on the UI thread.
		mHandler = new Handler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(Message msg) {

				AlertDialog.Builder builder;
				switch(msg.arg1) {
					case messageLeanplum:

						Log.e("Leanplum","Leanplum.start(_activity);");

						// Device id mode and sender id are set on every start message, before
						// either starting or refreshing.
						Leanplum.setDeviceIdMode(LeanplumDeviceIdMode.ADVERTISING_ID);
						LeanplumPushService.setGcmSenderId("YOUR_GCM_SENDER_ID");

						if(Leanplum.hasStarted()){
							Leanplum.forceContentUpdate();
						}
						else{
							MessageTemplates.register(getApplicationContext());
							Leanplum.start(_activity);
						}

						break;

					case messagePopUpMessage:
						// Reads the shared texts and listener as they are when the message runs;
						// the dialog is not cancelable, so only its button closes it.
						builder = new AlertDialog.Builder(GameActivity.getActivity());
						builder.setMessage(mPermissionStringBody);
						builder.setTitle(mPermissionStringTitle);
						builder.setPositiveButton(mPermissionStringOk, mPermissionDialog);
						builder.setCancelable(false);
						AlertDialog dialog = builder.create();
						dialog.show();

						break;
					case messageRemoveSplash:
						MyAnimationListener splashListener = new MyAnimationListener(mSplashView,MyAnimationListener.layountParentTypeRelative);
						MyAnimationListener logoListener = new MyAnimationListener(mRenrotoLogo,MyAnimationListener.layountParentTypeRelative);
						Animation splashFade = new AlphaAnimation(1.0f, 0.0f);
						Animation logoFade = new AlphaAnimation(1.0f, 0.0f);
						splashFade.setDuration(1000);
						logoFade.setDuration(1000);
						splashFade.setAnimationListener(splashListener);
						logoFade.setAnimationListener(logoListener);
						// Only starting each fade is guarded against a missing view, for example
						// when addSplash failed or was skipped.
						if(mSplashView != null) {
							mSplashView.startAnimation(splashFade);
						}
						if(mRenrotoLogo != null) {
							mRenrotoLogo.startAnimation(logoFade);
						}
						break;
					case messageAdjust:
					{
						Log.e("Adjust", "GameActivity messageAdjust");
						// Errors from the attribution SDK init are logged and swallowed so the
						// main thread keeps running.
						try {
							AdjustInterface.initFromActivity();
						}
						catch (Exception e){
							Log.e("Adjust", "GameActivity messageAdjust exception");

							e.printStackTrace();
						}
					}

					break;

					case messageCopyToClipboard:
						try {
							// The clip label is fixed; the text is the latest value stored by
							// copyToClipboard.
							ClipboardManager cmgr = (ClipboardManager) getActivity().getSystemService(CLIPBOARD_SERVICE);
							cmgr.setPrimaryClip(ClipData.newPlainText("TheSandboxEvolutionClip", mCopyToClipboardText));
						}
						catch (Exception e) {
							e.printStackTrace();
						}
						break;

					case messageExitGame:
						// Ends the whole process at once, without finishing the activity.
						System.exit(0);
						break;
				}
			}
		};

		Uri uri = getIntent().getData();

		if(uri != null && uri.isHierarchical()) {
			String uriLink = getIntent().getDataString();
			Log.i("TSB2", "Deep link clicked " + uriLink);
			onNativeUniversalLink(uriLink);
		}
	}

	@Override
	protected void onStart() {

		Log.e("PAUSECOCOS", "GameActivity onStart");

		super.onStart();
		setFullscreen();
		googlePlayGameInterface.onStart();
		TapJoyInterface.onStart(getActivity());

	}

	@Override
	protected void onStop() {

		Log.e("PAUSECOCOS", "GameActivity onStop");

		super.onStop();
		// The Leanplum helper gets stop, pause and resume callbacks after super has run.
		leanplumHelper().onStop();
		googlePlayGameInterface.onStop();
		TapJoyInterface.onStop(getActivity());
	}

	@Override
	protected void onResume() {

		Log.e("PAUSECOCOS","GameActivity onResume");

		super.onResume();

		IronSourceInterface.onResume();
		leanplumHelper().onResume();
		// Logs an app activation with the Facebook app events SDK on each resume.
		AppEventsLogger.activateApp(_activity.getApplication());
		setFullscreen();
	}

	@Override
	protected void onPause() {

		Log.e("PAUSECOCOS","GameActivity onPause");

		super.onPause();

		IronSourceInterface.onPause();
		leanplumHelper().onPause();
	}

	@Override
	protected void onDestroy() {
		Log.e("PAUSECOCOS","GameActivity onDestroy");

		super.onDestroy();
		// Token tracking is stopped only if a tracker was created.
		if (Facebook.getAccessTokenTracker() != null) {
			Facebook.getAccessTokenTracker().stopTracking();
		}
	}

	@Override
	protected void onRestart() {
		Log.e("PAUSECOCOS","GameActivity onRestart");
		super.onRestart();
		setFullscreen();
	}

	@Override
	public void setContentView(int layoutID){
		// In Leanplum test mode the layout is also set on the activity directly; in every case the
		// helper receives it.
		if(Leanplum.isTestModeEnabled())
		{
			super.setContentView(layoutID);
		}
		leanplumHelper().setContentView(layoutID);
	}

	@Override
	public Resources getResources()
	{
		// Outside test mode resources are wrapped by Leanplum so its overrides apply.
		if(Leanplum.isTestModeEnabled())
		{
			return super.getResources();
		}
		return leanplumHelper().getLeanplumResources(super.getResources());
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

    }

	static void exitGame() {
		// Posted so System.exit runs on the main thread after messages already queued.
		Message msg = mHandler.obtainMessage(messageExitGame);
		msg.arg1 = messageExitGame;
		msg.sendToTarget();
	}

	static void checkGameBlock(String value) {

		Log.e("GameBlock","checkLaenplumGameFlag mGameBlock.value() '" + value + "'");

		// Exits only when value is exactly "true", case-sensitive; any other string continues, and
		// value must not be null.
		if(value.equals("true")){
			System.exit(0);
		}
	}

	@Override
	public void onBackPressed(){
		Log.e("PAUSECOCOS","GameActivity backKeyPress");
		// Chartboost gets the back key first; default handling runs only if it returns false.
		if (!ChartboostInterface.onBackPressed(this)) {
			super.onBackPressed();
		}
	}
}
