/*
 * Static bridge between native code and Android runtime permissions. The canAccess and canUse
 * queries answer directly through hasPermission. showPermission builds a one-entry map,
 * initializes PermissionsManager with a listener that forwards allow, deny and don't-ask-again
 * events to the native methods, and then asks the manager to check the permission or show its
 * dialog. The activity's permission results come in through onRequestPermissionsResult and go on
 * to the same manager, so showPermission must have run first. In both paths, an Exception is
 * reported to native code as a deny for each permission involved.
 */
package com.renroto.tools.permission;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.renroto.tsb2.GameActivity;

import java.util.HashMap;
import java.util.Map;

public class PermissionInterface {
    /**
     * The request code given to every permission shown through this class; the manager matches the
     * system result to a map entry by this value.
     */
    public final static int RC_FILE = 100;

    /**
     * The manager stores this same map object, so clearing and refilling it here also changes the
     * manager's view of it.
     */
    static Map<String, Permission> permissionMap = new HashMap<String, Permission>();

    public static boolean canAccessWriteExternalStorage() {
        return hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static  boolean canAccessCamera(){
        return hasPermission(Manifest.permission.CAMERA);
    }

    public static boolean canAccessRecordAudio() {
        return hasPermission(Manifest.permission.RECORD_AUDIO);
    }

    public static boolean canAccessPhoneState(){
        return hasPermission(Manifest.permission.READ_PHONE_STATE);
    }

    public static boolean canAccessGetAccounts() {
        return hasPermission(Manifest.permission.GET_ACCOUNTS);
    }

    public static boolean canUse(String permission) {
        return hasPermission(permission);
    }
    private static boolean hasPermission(String permission){
		// Below API 23 (M), permissions are granted at install time, so they count as granted
		// without a check.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(GameActivity.getActivity().getApplicationContext(), permission) == PackageManager.PERMISSION_GRANTED;
	}

	public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try {
            PermissionsManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);

        }catch(Exception _e) {
            _e.printStackTrace();
            // When forwarding fails, every permission in the request is reported as denied,
            // whatever the grant results were.
            for(String permission: permissions){
                EventPermissionDenyNative(permission);
            }
        }
	}
	public static void showPermission(String permission, String messageBody, String MessageDontAskAgain, String textTitle, String textOK) {
		Log.d("permission","PermissionInterface showPermission permission: " + permission);
		try {
			// The map holds one entry, keyed by the requested permission, with RC_FILE; the manager
			// reads texts and the request code by that key.
			permissionMap.clear();
			permissionMap.put(
			permission,
								new Permission(RC_FILE, messageBody, MessageDontAskAgain, textTitle, textOK));
			// The manager is initialized again on every call, which replaces its activity, map and
			// listener with the current ones.
			PermissionsManager.init(GameActivity.getActivity(), permissionMap, new EventPermission(){
																				@Override
																				public void EventPermissionAllow(String permission) {
																					Log.d("permission","PermissionInterface EventPermissionAllow permission: " + permission);
																					EventPermissionAllowNative(permission);
																				}

                                                                                @Override
                                                                                public void EventPermissionDeny(String permission) {
                                                                                    Log.d("permission","PermissionInterface EventPermissionDeny permission: " + permission);
                                                                                    EventPermissionDenyNative(permission);
                                                                                }

                                                                                @Override
                                                                                public void EventPermissionDontAskAgain(String permission) {
                                                                                    Log.d("permission","PermissionInterface EventPermissionDontAskAgain permission: " + permission);
                                                                                    EventPermissionDontAskAgainNative(permission);
                                                                                }

                                                                            });
			PermissionsManager.getInstance().showPermissionFile(permission);
		}catch(Exception _e) {
			_e.printStackTrace();
			// Any Exception while setting up or showing the request is reported as a deny for the
			// requested permission.
			EventPermissionDenyNative(permission);

		}

	}
	/**
	 * These are implemented in native code; the listener created in showPermission calls them.
	 */
	public static native void EventPermissionAllowNative(String permission);
	public static native void EventPermissionDenyNative(String permission);
	public static native void EventPermissionDontAskAgainNative(String permission);

}
