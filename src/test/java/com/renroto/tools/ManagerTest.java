/*
 * Checks that Manager.init keeps the first context it receives and hands the class loader and
 * asset manager to native code only once, and that Preferences keeps, overwrites, reads with a
 * default and removes values. The shadow records the two native hand-offs in NativeCalls. setUp
 * gives each test a fresh Manager with no context, so the first assertion sees null.
 */
package com.renroto.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.preference.PreferenceManager;

import com.renroto.testing.NativeCalls;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagerTest.ShadowManager.class)
public class ManagerTest {
	/**
	 * Replaces the two native hand-offs with recorders; each entry holds the object's toString.
	 */
	@Implements(Manager.class)
	public static class ShadowManager {
		@Implementation
		protected static void sendAssetManagerToC(AssetManager assetManager) {
			NativeCalls.add("sendAssetManagerToC", assetManager);
		}

		@Implementation
		protected static void sendAppClassLoaderToC(ClassLoader loader) {
			NativeCalls.add("sendAppClassLoaderToC", loader);
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		Statics.freshManager();
		NativeCalls.clear();
	}

	@Test
	public void initKeepsContextHandsItToNativeAndSetsUpPreferencesOnce() {
		assertNull(Manager.getApplicationContext());

		Manager.init(app);

		assertSame(app, Manager.getApplicationContext());
		// The class loader is sent before the asset manager.
		assertEquals(Arrays.asList("sendAppClassLoaderToC(" + app.getClassLoader() + ")",
				"sendAssetManagerToC(" + app.getAssets() + ")"), NativeCalls.all());
		Preferences.saveInPreferences("level", "3", false);
		// Preferences writes to the app's default shared preferences.
		assertEquals("3", PreferenceManager.getDefaultSharedPreferences(app).getString("level", null));

		// A second init with another context keeps the first one and hands nothing more to native
		// code, so the count stays at 2.
		Manager.init(new ContextWrapper(app));

		assertSame(app, Manager.getApplicationContext());
		assertEquals(2, NativeCalls.all().size());
	}

	@Test
	public void preferencesKeepOrOverwriteReadWithDefaultAndRemove() {
		Manager.init(app);
		assertFalse(Preferences.isInPreferences("name"));
		assertEquals("none", Preferences.getFromPreferences("name", "none"));

		// With overwrite false an existing key keeps its value, so "b" is dropped. With true it
		// replaces it.
		Preferences.saveInPreferences("name", "a", false);
		Preferences.saveInPreferences("name", "b", false);
		assertEquals("a", Preferences.getFromPreferences("name", "none"));
		Preferences.saveInPreferences("name", "b", true);
		assertEquals("b", Preferences.getFromPreferences("name", "none"));
		assertTrue(Preferences.isInPreferences("name"));

		// After removal the key is gone and reads return the default.
		Preferences.removeFromPreferences("name");
		assertFalse(Preferences.isInPreferences("name"));
		assertEquals("none", Preferences.getFromPreferences("name", "none"));
	}
}
