/*
 * Drives runtime permission requests using static state that init sets: the activity, the map from
 * permission to its texts and request code, and the event listener. showPermissionFile fires allow
 * at once if the permission is held; otherwise it shows an explanation dialog, and that dialog's
 * button starts the system request with the entry's request code. The activity's result then
 * reaches onRequestPermissionsResult, which finds the entry by request code and fires allow or
 * deny, or shows a don't-ask-again message whose button fires that event. init must run before
 * getInstance, which throws an Error otherwise.
 */
package com.renroto.tools.permission;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.renroto.tsb2.GameActivity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PermissionsManager {
    /**
     * Exists only so getInstance can tell whether init has run; all working state is static.
     */
    private static PermissionsManager instance;
    private static Activity activity;
    static Map<String,Permission> permissionsMap = new HashMap<String,Permission>();

    static EventPermission event;
    protected PermissionsManager() {
        // Exist to defeat instantiation.
    }
    public static PermissionsManager getInstance() {
        if(instance == null) {
            throw new Error("permission Init PermissionsManager first");
        }
        return instance;
    }

    private static boolean hasPermission(String permission) throws Exception{
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Later calls keep the existing instance but replace the map, the listener and the activity,
     * storing the caller's map by reference.
     */
    public static void init(Activity activity, Map<String, Permission> map, EventPermission event) throws Exception{
        if(instance == null){
            instance = new PermissionsManager();
        }
        permissionsMap =  map;
        PermissionsManager.event = event;
        PermissionsManager.activity = activity;
    }

    /**
     * The map must contain the permission; if it does not, the lookup throws a
     * NullPointerException, which the dialog click handler reports as a deny.
     */
    private static void requestPermissionFile(final String permission) throws Exception{
        String[] permissions = {permission};
        ActivityCompat.requestPermissions(PermissionsManager.activity, permissions,
                permissionsMap.get(permission).requestCode);
    }


    /**
     * This dialog only informs the user, and pressing its button reports don't-ask-again rather
     * than asking again.
     */
    private static void showMessageFileDontAskAgain(final String permission) throws Exception{
        GameActivity.showMessage(permission,
                        permissionsMap.get(permission).textDontAskAgaint,
                        permissionsMap.get(permission).textTitle,
                        permissionsMap.get(permission).textOk,

                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                event.EventPermissionDontAskAgain(permission);
                            }
                        }


        );
    }

    private static void showMessagePermission(final String permission) throws Exception{

        GameActivity.showMessage(permission,
                permissionsMap.get(permission).textBody,
                permissionsMap.get(permission).textTitle,
                permissionsMap.get(permission).textOk,

                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // A failing request is turned into a deny event, because
                                        // no exception can leave the click handler.
                                        try {
                                            requestPermissionFile(permission);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            event.EventPermissionDeny(permission);
                                        }
                                    }
                }


        );
    }
    /**
     * If the permission is already held, no dialog is shown and allow is reported at once.
     */
    static void showPermissionFile(final String permission) throws Exception{
        // Check if the permission was granted.
        if (!hasPermission(permission)) {
            Log.d("permission","hasPermission false, should false" + permission);
                showMessagePermission(permission);
        } else {
            // permission was already granted, call the callback
            Log.d("permission","hasPermission true, should true " + permission);
            event.EventPermissionAllow(permission);
        }
    }
    public boolean  onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) throws Exception {


        // The entry is matched by request code, and the reported key comes from the map, not from
        // the permissions array. With the single RC_FILE entry built by PermissionInterface, that
        // key is the requested permission; if several entries shared a code, the first one
        // iterated would win.
        Iterator<Map.Entry<String, Permission>> it = permissionsMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Permission> pair = it.next();
            String key = pair.getKey();
            if( permissionsMap.get(key).requestCode == requestCode){
                // Only the first grant result is read. An empty grantResults, an interrupted
                // request, is reported as a deny.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    event.EventPermissionAllow(key);
                } else if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    // After a denial, a false rationale result means the user has chosen not to be
                    // asked again, so the explanatory message is shown instead of a plain deny.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                            key)) {
                        event.EventPermissionDeny(key);
                    } else {
                        showMessageFileDontAskAgain(key);
                    }
                } else if (grantResults.length == 0) {
                    event.EventPermissionDeny(key);
                }
                // Returns true once an entry matches, even if the first grant result is neither
                // granted nor denied and no event was fired.
                return true;
            }

        }
        // No entry had this request code, so no event is fired.
        return false;
    }
}
