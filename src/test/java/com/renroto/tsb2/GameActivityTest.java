/*
 * Tests GameActivity's startup and the static methods the engine calls on it. Each test starts the
 * activity through AppHost with GameApplication.mInit reset, so every test begins as a fresh
 * process. Many of these methods post their work to the main looper, so the tests drain it with
 * idle() before checking dialogs, the clipboard or splash removal. Shares are checked through the
 * intents the activity starts, with fake apps registered in the package manager. Process exits are
 * caught by exitOf, which installs ExitWatch as the security manager.
 */
package com.renroto.tsb2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;

import com.renroto.testing.AppHost;
import com.renroto.testing.ExitWatch;
import com.renroto.testing.NativeCalls;
import com.renroto.tools.Manager;
import com.renroto.tsb2.utis.CheckLucky;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** GameActivity's start and the calls the engine makes on it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameActivityTest.ShadowGameActivity.class)
public class GameActivityTest {
	/**
	 * Replaces the static onNativeUniversalLink so deep links are recorded in NativeCalls; it
	 * extends ShadowActivity, and shadowOf(activity) is used as a ShadowActivity throughout this
	 * file.
	 */
	@Implements(GameActivity.class)
	public static class ShadowGameActivity extends ShadowActivity {
		@Implementation
		protected static void onNativeUniversalLink(String deepLink) {
			NativeCalls.add("onNativeUniversalLink", deepLink);
		}
	}

	ActivityController<GameActivity> controller;

	@Before
	public void startApp() {
		// GameApplication's static flag outlives a test in the same JVM; resetting it makes the
		// start below take the first-start path.
		GameApplication.mInit = false;
		NativeCalls.clear();
		AppHost.prepare();
		controller = AppHost.start(new Intent(Intent.ACTION_MAIN));
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startShowsTheSplashOncePerProcessAndPassesDeepLinks() {
		GameActivity activity = controller.get();
		assertNotNull(ShadowToast.getLatestToast());
		assertNotNull(Manager.getApplicationContext());
		// True here because AppHost's certificate is not the game's key (see CheckLuckyTest).
		assertTrue(CheckLucky.checkSignature());
		assertEquals(BuildConfig.VERSION_NAME, GameActivity.getVersion());
		assertEquals(Integer.toString(BuildConfig.VERSION_CODE), GameActivity.getVerCode());
		ViewGroup splash = (ViewGroup) GameActivity.mSplashView.getParent();
		assertEquals(activity, GameActivity.getActivity());
		assertEquals(GameActivity.mRenrotoLogo.getParent(), splash);
		// The splash view sits in a frame that is the direct child of the content view, and the
		// logo shares the splash's parent.
		assertEquals(activity.findViewById(android.R.id.content),
				((View) splash.getParent()).getParent());
		// A plain MAIN intent passes no deep link to the engine.
		assertTrue(NativeCalls.all().isEmpty());

		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("tsb2://world/42?from=mail"));
		GameActivity second = AppHost.start(link).get();
		ViewGroup frame = (ViewGroup) ((ViewGroup) second.findViewById(android.R.id.content)).getChildAt(0);
		// The second start in the same process leaves the content frame empty (no splash again),
		// and its VIEW intent's URI reaches the engine unchanged.
		assertEquals(0, frame.getChildCount());
		assertEquals(List.of("onNativeUniversalLink(tsb2://world/42?from=mail)"), NativeCalls.all());
	}

	@Test
	public void removeSplashFadesBothViewsOutThenTakesThemAway() {
		View splash = GameActivity.mSplashView;
		View logo = GameActivity.mRenrotoLogo;
		long start = SystemClock.uptimeMillis();
		GameActivity.removeSplash();
		// Runs only the first posted task, which starts the fades; both views are still attached
		// at that point.
		shadowOf(Looper.getMainLooper()).runOneTask();
		for (View view : new View[] { splash, logo }) {
			assertTrue(view.getAnimation() instanceof AlphaAnimation);
			assertEquals(1000, view.getAnimation().getDuration());
			assertNotNull(view.getParent());
		}
		idle();
		assertNull(splash.getParent());
		assertNull(logo.getParent());
		// The views are gone only once at least 1000 ms have passed, which matches the fade
		// length, so removal waits for the animation.
		assertTrue(SystemClock.uptimeMillis() - start >= 1000);
	}

	@Test
	public void reviewPagesOpenTheStoreLinks() {
		ShadowActivity shadow = shadowOf(controller.get());
		GameActivity.openReviewPageGooglePlay();
		Intent google = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, google.getAction());
		assertEquals("market://details?id=com.renroto.tsb2", google.getDataString());
		GameActivity.openReviewPageAmazon();
		assertTrue(shadow.getNextStartedActivity().getDataString().startsWith("https://www.amazon.com/"));
	}

	/**
	 * Builds what the package manager returns for a resolved share intent: an app's package and
	 * its activity class.
	 */
	private ResolveInfo app(String packageName, String activityName) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.name = activityName;
		info.activityInfo.packageName = packageName;
		info.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
		info.activityInfo.applicationInfo.packageName = packageName;
		return info;
	}

	@Test
	public void imageShareGoesThroughTheFileProviderToTheMatchingApp() throws Exception {
		GameActivity activity = controller.get();
		ShadowActivity shadow = shadowOf(activity);
		File image = new File(activity.getExternalFilesDir(null), "shot.png");
		image.createNewFile();
		Intent share = new Intent(Intent.ACTION_SEND).setType("image/png");
		// Two apps accept image/png shares; "twitter" should pick the app whose package matches
		// and skip org.other.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(share,
				List.of(app("org.other", "org.other.Share"), app("com.twitter.android", "com.twitter.android.Composer")));

		GameActivity.shareVia("twitter", image.getPath());
		Intent direct = shadow.getNextStartedActivity();
		assertEquals("com.twitter.android.Composer", direct.getComponent().getClassName());
		Uri uri = direct.getParcelableExtra(Intent.EXTRA_STREAM);
		// The file is shared as a content URI from the FileProvider with authority
		// com.renroto.tsb2.provider, with the external files folder mapped to external_files.
		assertEquals("content://com.renroto.tsb2.provider/external_files/shot.png", uri.toString());

		GameActivity.shareVia("facebook", image.getPath());
		// No registered app matches "facebook", so a chooser is started; an empty name also gives
		// a chooser.
		Intent chooser = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		GameActivity.shareVia("", image.getPath());
		assertEquals(Intent.ACTION_CHOOSER, shadow.getNextStartedActivity().getAction());
	}

	@Test
	public void textSharesCarrySubjectAndText() {
		GameActivity activity = controller.get();
		ShadowActivity shadow = shadowOf(activity);
		Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain");
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(share,
				List.of(app("com.facebook.katana", "com.facebook.composer.Share")));

		GameActivity.shareViaFacebook("Subject", "Look", "https://example.org");
		Intent direct = shadow.getNextStartedActivity();
		assertEquals("com.facebook.composer.Share", direct.getComponent().getClassName());
		// EXTRA_TEXT holds only the text argument; the URL argument is not part of it in what the
		// test expects.
		assertEquals("Look", direct.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("Subject", direct.getStringExtra(Intent.EXTRA_SUBJECT));

		GameActivity.shareViaTwitter("Subject", "Look", "https://example.org");
		Intent chooser = shadow.getNextStartedActivity();
		// Twitter is not registered for text/plain here, so the send intent arrives wrapped in a
		// chooser's EXTRA_INTENT.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Look", inner.getStringExtra(Intent.EXTRA_TEXT));

		GameActivity.shareViaNative("Subject", "Native", "https://example.org");
		inner = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Native", inner.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("Subject", inner.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void deviceFacts() {
		assertEquals(Build.MODEL, GameActivity.getDeviceModelName());
		assertEquals(Integer.toString(Build.VERSION.SDK_INT), GameActivity.getOperatingSystemVersion());
		assertEquals(Locale.getDefault().getLanguage(), GameActivity.getCurrentLanguage());
		assertEquals(TimeZone.getDefault().getDisplayName(), GameActivity.getCurreTimeZone());
		// A zone where it is now afternoon, so a 12-hour fold would show.
		TimeZone zone = TimeZone.getDefault();
		// Hours to add to UTC so that local time is 15:00. For example, at 20 UTC this gives (15 -
		// 20 + 24) % 24 = 19, which becomes -5 below, so the zone is GMT-05:00 and the local hour
		// is 15.
		int shift = (15 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY) + 24) % 24;
		// Shifts above 12 are folded to negative so the offset stays between -11 and +12; %+03d
		// gives the sign and two digits, as in "+07".
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", shift > 12 ? shift - 24 : shift)));
		try {
			Calendar now = Calendar.getInstance();
			// A delta of 1 lets a minute tick between the two reads still pass.
			assertEquals(now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE), GameActivity.getTimeInMinutes(), 1);
		} finally {
			// The default zone is restored so later tests in this JVM are unaffected.
			TimeZone.setDefault(zone);
		}
		assertTrue(GameActivity.isSoundEnabled());
	}

	@Test
	public void copyToClipboardSetsThePrimaryClipOnceTheHandlerRuns() {
		GameActivity.copyToClipboard("seed 1234");
		// The clip is set by posted work, so the looper must run before the clipboard is read.
		idle();
		ClipboardManager clipboard = (ClipboardManager) controller.get().getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("seed 1234", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void showMessageShowsADialogThatOnlyItsButtonCloses() throws Exception {
		List<Integer> clicks = new ArrayList<>();
		GameActivity.showMessage("unused", "Body", "Title", "OK", (DialogInterface d, int which) -> clicks.add(which));
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Body", shadowOf(dialog).getMessage().toString());
		assertEquals("Title", shadowOf(dialog).getTitle().toString());
		// The dialog cannot be cancelled, so only its positive button closes it; the click passes
		// BUTTON_POSITIVE to the listener.
		assertFalse(shadowOf(dialog).isCancelable());
		assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(List.of(AlertDialog.BUTTON_POSITIVE), clicks);
	}

	/**
	 * Runs the call and any work it posted with ExitWatch installed. It returns the message of the
	 * first SecurityException in the cause chain (the tests expect "exit 0"), returns "none" if
	 * nothing is thrown, and rethrows anything else.
	 */
	private static String exitOf(Runnable call) {
		System.setSecurityManager(new ExitWatch());
		try {
			call.run();
			idle();
			return "none";
		} catch (Throwable t) {
			for (Throwable c = t; c != null; c = c.getCause()) {
				if (c instanceof SecurityException) return c.getMessage();
			}
			throw t;
		} finally {
			// Removed in every case, so later code in this JVM can exit or run normally.
			System.setSecurityManager(null);
		}
	}

	@Test
	public void exitGameAndABlockedGameEndTheProcess() {
		assertEquals("exit 0", exitOf(GameActivity::exitGame));
		assertEquals("exit 0", exitOf(() -> GameActivity.checkGameBlock("true")));
		// Only the exact string "true" ends the process; "TRUE" does not.
		assertEquals("none", exitOf(() -> GameActivity.checkGameBlock("TRUE")));
		assertEquals("none", exitOf(() -> GameActivity.checkGameBlock("false")));
	}
}
