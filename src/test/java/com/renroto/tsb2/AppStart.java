/*
 * Runs as a test that starts GameActivity, then prints the view tree, whether a toast or dialog
 * appeared, and every log line. Its only assertion is that the content frame has a child.
 */
package com.renroto.tsb2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.renroto.testing.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (see the README): does the host's part, starts GameActivity as Android does
 * (create, start, resume, visible) and prints what the screen holds and the app's log.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() {
		AppHost.prepare();
		GameActivity activity = AppHost.start(new Intent(Intent.ACTION_MAIN)).get();

		ViewGroup content = activity.findViewById(android.R.id.content);
		System.out.println("== Screen: GameActivity's content frame");
		// Prints from the content frame's first child, which is the root of the activity's layout.
		print(content.getChildAt(0), "  ");
		System.out.println("== Toast shown: " + (ShadowToast.getLatestToast() != null));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("== Dialog: " + (dialog != null && dialog.isShowing()
				? shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage() : "none"));
		System.out.println("== Log");
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			// Android log priorities run from VERBOSE (2) to ASSERT (7), so type 6 prints as 'E';
			// Math.max maps any type below 2 to 'V'.
			System.out.println("  " + "VDIWEA".charAt(Math.max(0, item.type - 2)) + "/" + item.tag + ": " + item.msg
					+ (item.throwable == null ? "" : " " + item.throwable));
		}
		assertTrue(content.getChildCount() > 0);
	}

	private static void print(View view, String indent) {
		String name = "";
		// The splash and logo views are found by identity against GameActivity's static fields.
		if (view == GameActivity.mSplashView) name = " (splash)";
		if (view == GameActivity.mRenrotoLogo) name = " (renroto_logo)";
		System.out.println(indent + view.getClass().getSimpleName() + name
				+ (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
		// Depth-first walk that adds two spaces of indent for each level.
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent + "  ");
			}
		}
	}
}
