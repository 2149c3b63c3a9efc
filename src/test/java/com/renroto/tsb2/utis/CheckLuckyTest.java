/*
 * Tests CheckLucky on a build signed with AppHost's certificate rather than the game's key. Before
 * setApplicationContext and init are called, every check reports false; after them, the signature
 * mismatch and each listed patcher package are reported. The setup resets three private statics by
 * reflection, because they otherwise carry over between tests. Packages are installed and removed
 * through Robolectric's package manager shadow.
 */
package com.renroto.tsb2.utis;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Process;

import com.renroto.testing.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowProcess;

import java.lang.reflect.Field;

/** Runs as on a build not signed with the game's key (AppHost's certificate). */
@RunWith(RobolectricTestRunner.class)
public class CheckLuckyTest {
	/**
	 * Package names that checkLuckyPatcher is expected to report, checked one at a time.
	 */
	private static final String[] PATCHERS = { "com.dimonvideo.luckypatcher", "com.chelpus.lackypatch",
			"com.android.vending.billing.InAppBillingService.LUCK" };

	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowPackageManager packages = shadowOf(app.getPackageManager());

	@Before
	public void setUp() throws Exception {
		// CheckLucky's statics outlive a test (one JVM): back to a process that has not run init.
		for (String name : new String[] { "mInit", "mGetSignSucess", "mContext" }) {
			Field field = CheckLucky.class.getDeclaredField(name);
			field.setAccessible(true);
			// mContext goes back to null and both flags to false; if any field is renamed,
			// getDeclaredField throws and every test fails in setup.
			field.set(null, name.equals("mContext") ? null : false);
		}
		AppHost.prepare();
	}

	@Test
	public void nothingIsReportedBeforeInit() {
		install(PATCHERS[0]);

		// A listed package is installed, yet nothing is reported while init has not run.
		assertFalse(CheckLucky.checkSignature());
		assertFalse(CheckLucky.checkLuckyPatcher());
		assertFalse(CheckLucky.isCheater());
	}

	@Test
	public void afterInitAMismatchingSignatureIsReported() {
		initAsGameActivityDoes();

		assertTrue(CheckLucky.checkSignature());
		assertFalse(CheckLucky.checkLuckyPatcher());
		// The signature mismatch alone is enough to make isCheater true.
		assertTrue(CheckLucky.isCheater());
	}

	@Test
	public void afterInitEachListedPackageIsReported() {
		initAsGameActivityDoes();
		for (String name : PATCHERS) {
			install(name);
			assertTrue(name, CheckLucky.checkLuckyPatcher());
			packages.removePackage(name);
			// After the package is removed the check reports false again, so installed packages
			// are looked up on each call.
			assertFalse(name, CheckLucky.checkLuckyPatcher());
		}
	}

	@Test
	public void closeAppEndsTheProcess() {
		CheckLucky.closeApp();

		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	private void initAsGameActivityDoes() {
		// Called in this order: the context is set before init.
		CheckLucky.setApplicationContext(app);
		CheckLucky.init(app);
	}

	private void install(String name) {
		PackageInfo info = new PackageInfo();
		info.packageName = name;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = name;
		packages.installPackage(info);
	}
}
