/*
 * Subclass of IabHelperGoogle that routes its two reporting hooks to Crashlytics, sending
 * exceptions to logException and messages to log.
 */
package com.renroto.tools;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.renroto.pxltools.inapputils.IabHelperGoogle;

public class myIabHelperGoogle extends IabHelperGoogle
{
	public myIabHelperGoogle(Context context, String base64PublicKey) {
		super(context, base64PublicKey);
	}

	@Override
	public void FabricExeption(Exception e) {
		Crashlytics.logException(e);
	}

	@Override
	public void FabricLog(String s) {
		Crashlytics.log(s);
	}
}
