/*
 * Checks Device's screen figures and its installed-app check on a Robolectric device set by
 * qualifiers to 640x360 dp at xhdpi.
 */
package com.renroto.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * xhdpi is 320 dpi, so pixels are dp times 320/160: 640x360 dp gives 1280x720 px.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-xhdpi")
public class DeviceTest {
	@Before
	public void setUp() {
		Statics.initManager();
	}

	@Test
	public void screenDensityAndSizeInPixels() {
		assertEquals(320, Device.getScreenDensityInDpi());
		assertArrayEquals(new int[] { 1280, 720 }, Device.getScreenSizeInPixels());
	}

	@Test
	public void isAppInstalledKnowsOnlyFacebook() {
		// "fb" is the name Device accepts for the Facebook app, and it is false until that package
		// is installed.
		assertFalse(Device.isAppInstalled("fb"));

		PackageInfo facebook = new PackageInfo();
		facebook.packageName = "com.facebook.katana";
		facebook.applicationInfo = new ApplicationInfo();
		facebook.applicationInfo.packageName = facebook.packageName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(facebook);

		assertTrue(Device.isAppInstalled("fb"));
		// The package name itself is not accepted: Device fails an assertion instead of looking it
		// up.
		assertThrows(AssertionError.class, () -> Device.isAppInstalled("com.facebook.katana"));
	}
}
