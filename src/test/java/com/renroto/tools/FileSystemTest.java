/*
 * Checks where FileSystem puts external and temporary storage, with and without mounted external
 * storage, and how it lists and reads files in the app's asset bundle.
 */
package com.renroto.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.Arrays;

/** The bundle is the app's assets: src/test/assets/tools holds text.txt and music.wav. */
@RunWith(RobolectricTestRunner.class)
public class FileSystemTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void storagePathsAreTheExternalFilesFolderOrInternalWhenThereIsNone() {
		Statics.initManager();
		// An empty folder name gives the root of the external files folder, and "tmp" gives the
		// temporary folder.
		assertEquals(app.getExternalFilesDir("").toString(), FileSystem.getExternalStoragePath());
		assertEquals(app.getExternalFilesDir("tmp").toString(), FileSystem.getTemporaryStoragePath());

		// Once external storage is no longer usable, the external path falls back to the internal
		// files folder and the temporary path throws.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);

		assertEquals(app.getFilesDir().toString(), FileSystem.getExternalStoragePath());
		assertThrows(RuntimeException.class, FileSystem::getTemporaryStoragePath);
	}

	@Test
	public void bundleFolderListAndFileText() {
		// With a fresh Manager the bundle cannot be listed and the result is null. After
		// initManager the listing works.
		Statics.freshManager();
		assertNull(FileSystem.getFileListFromBundle("tools"));
		Statics.initManager();

		String[] names = FileSystem.getFileListFromBundle("tools");
		Arrays.sort(names);
		assertArrayEquals(new String[] { "music.wav", "text.txt" }, names);
		assertEquals("Hello from the bundle.\nSecond line.\n", FileSystem.readFileFromBundle("tools/text.txt"));
		// A missing bundle file reads as an empty string instead of throwing.
		assertEquals("", FileSystem.readFileFromBundle("tools/missing.txt"));
	}
}
