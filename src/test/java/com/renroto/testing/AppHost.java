package com.renroto.testing;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.Signature;


import com.android.vending.billing.BillingServiceStandIn;
import com.renroto.tsb2.GameActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part of a start, as a device does it: the installed package gets a signing
 * certificate (not the game's) and the manifest's normal (install-time) permissions, and Google
 * Play's billing service is there to bind.
 */
public final class AppHost {
	/** A certificate that is not the one the game is signed with. */
	public static final String OTHER_CERTIFICATE = "3082010a0282010100c0ffee";

	private AppHost() {}

	/** Does the host's part and returns the billing service the store helper will bind. */
	public static BillingServiceStandIn prepare() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] { new Signature(OTHER_CERTIFICATE) };
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
				Manifest.permission.ACCESS_WIFI_STATE);
		BillingServiceStandIn billing = new BillingServiceStandIn();
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		bind.setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), billing);
		return billing;
	}

	/** Starts GameActivity as Android does: create, start, resume and visible. */
	public static ActivityController<GameActivity> start(Intent intent) {
		return Robolectric.buildActivity(GameActivity.class, intent).setup();
	}
}
