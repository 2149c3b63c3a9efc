/*
 * Robolectric tests of the permission flow, from PermissionInterface.showPermission to the native
 * result events. The first shadow records the three native events in NativeCalls. Each test starts
 * GameActivity, clicks the rationale dialog, checks the system request, and answers it through the
 * activity's result dispatch. A granted answer gives Allow; a denial gives Deny when a rationale
 * may be shown, or a second dialog with the "don't ask again" text whose click gives DontAskAgain.
 * One test makes PermissionsManager fail and checks that every permission is then denied.
 */
package com.renroto.tools.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.renroto.testing.AppHost;
import com.renroto.testing.NativeCalls;
import com.renroto.tsb2.GameActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** The permission flow the engine drives through PermissionInterface, with results through GameActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PermissionFlowTest.ShadowPermissionInterface.class)
public class PermissionFlowTest {
	/**
	 * Each replaced native event is stored as text such as "Allow(android.permission.CAMERA)".
	 */
	@Implements(PermissionInterface.class)
	public static class ShadowPermissionInterface {
		@Implementation
		protected static void EventPermissionAllowNative(String permission) {
			NativeCalls.add("Allow", permission);
		}

		@Implementation
		protected static void EventPermissionDenyNative(String permission) {
			NativeCalls.add("Deny", permission);
		}

		@Implementation
		protected static void EventPermissionDontAskAgainNative(String permission) {
			NativeCalls.add("DontAskAgain", permission);
		}
	}

	@Implements(PermissionsManager.class)
	public static class ShadowFailingManager {
		@Implementation
		protected boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
				throws Exception {
			throw new IllegalStateException("activity gone");
		}
	}

	static final String CAMERA = Manifest.permission.CAMERA;
	GameActivity activity;

	@Before
	public void startApp() {
		AppHost.prepare();
		activity = AppHost.start(new Intent(Intent.ACTION_MAIN)).get();
		// Removes the calls made while the activity starts.
		NativeCalls.clear();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private AlertDialog clickLatestDialog(String body) {
		// The dialog is posted to the main looper, so idling first makes it the latest one before
		// its message is checked.
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(body, shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling again runs what the positive button's click posts, such as the system permission
		// request.
		idle();
		return dialog;
	}

	private void ask(String permission, String body, String dontAskAgain) {
		PermissionInterface.showPermission(permission, body, dontAskAgain, "Title", "OK");
		clickLatestDialog(body);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		// The request has to use PermissionInterface.RC_FILE and hold exactly the one permission
		// asked for.
		assertEquals(PermissionInterface.RC_FILE, request.requestCode);
		assertEquals(List.of(permission), List.of(request.requestedPermissions));
	}

	/** Answers the pending system prompt as Android does, which also ends that request. */
	private void answer(String permission, int grant) {
		// The "@android:requestPermissions:" target makes Activity pass the names and results
		// extras to its permission result callback.
		shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", PermissionInterface.RC_FILE,
				Activity.RESULT_OK, new Intent()
						.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] { permission })
						.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] { grant }));
	}

	private void askForCamera() {
		ask(CAMERA, "We need the camera", "Turn it on in settings");
	}

	@Test
	public void checksFollowWhatIsGranted() {
		// Only CAMERA and GET_ACCOUNTS are granted here, so the other three checks are false.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.GET_ACCOUNTS);
		assertTrue(PermissionInterface.canAccessCamera());
		assertTrue(PermissionInterface.canAccessGetAccounts());
		assertTrue(PermissionInterface.canUse(CAMERA));
		assertFalse(PermissionInterface.canAccessWriteExternalStorage());
		assertFalse(PermissionInterface.canAccessRecordAudio());
		assertFalse(PermissionInterface.canAccessPhoneState());
	}

	@Test
	public void aGrantedPermissionIsAllowedAtOnce() {
		shadowOf(activity.getApplication()).grantPermissions(CAMERA);
		// An already granted permission is reported as Allow at once, with no dialog and no idle.
		PermissionInterface.showPermission(CAMERA, "body", "again", "title", "OK");
		assertEquals(List.of("Allow(" + CAMERA + ")"), NativeCalls.all());
	}

	@Test
	public void aRequestGrantedOrDeniedWithRationaleGoesToNative() {
		askForCamera();
		answer(CAMERA, PackageManager.PERMISSION_GRANTED);
		// With a rationale allowed, a denial is reported as Deny.
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
		answer(CAMERA, PackageManager.PERMISSION_DENIED);
		assertEquals(List.of("Allow(" + CAMERA + ")", "Deny(" + CAMERA + ")"), NativeCalls.all());
	}

	@Test
	public void aDeniedRequestThatCannotBeAskedAgainShowsTheDontAskAgainMessage() {
		askForCamera();
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, false);
		answer(CAMERA, PackageManager.PERMISSION_DENIED);
		// Without a rationale, the denial is not reported yet; only the click on the second dialog
		// sends DontAskAgain.
		assertTrue(NativeCalls.all().isEmpty());
		clickLatestDialog("Turn it on in settings");
		assertEquals(List.of("DontAskAgain(" + CAMERA + ")"), NativeCalls.all());
	}

	@Test
	public void eachResultAndDontAskAgainMessageFollowThePermissionAsked() {
		String audio = Manifest.permission.RECORD_AUDIO;
		askForCamera();
		answer(CAMERA, PackageManager.PERMISSION_GRANTED);
		ask(audio, "We need the microphone", "Turn the microphone on in settings");
		// CAMERA and audio get opposite rationale flags; the audio result follows audio's own flag
		// and the message given when audio was asked.
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(audio, false);
		answer(audio, PackageManager.PERMISSION_DENIED);
		clickLatestDialog("Turn the microphone on in settings");
		assertEquals(List.of("Allow(" + CAMERA + ")", "DontAskAgain(" + audio + ")"), NativeCalls.all());
	}

	@Test
	@Config(shadows = ShadowFailingManager.class)
	public void aManagerFailureDeniesEachPermission() {
		PermissionInterface.showPermission(CAMERA, "body", "again", "title", "OK");
		// Called directly with two granted permissions; because the shadowed manager throws, each
		// permission in the array is reported as Deny.
		activity.onRequestPermissionsResult(PermissionInterface.RC_FILE, new String[] { CAMERA, Manifest.permission.RECORD_AUDIO },
				new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
		assertEquals(List.of("Deny(" + CAMERA + ")", "Deny(" + Manifest.permission.RECORD_AUDIO + ")"), NativeCalls.all());
	}
}
