/*
 * Reports internet reachability to native code through nativeOnRecive, once at init and then on
 * each connectivity or Wi-Fi state broadcast this receiver gets. Two checks exist.
 * getInternetStatus looks at the active network and returns false whenever CheckLucky.isCheater()
 * is true, while isConnect scans every network for a Wi-Fi or mobile one that is connected and
 * available. Broadcasts are forwarded only after init has set mInit and while
 * GameActivity.getActivity() is non-null.
 */
package com.renroto.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.renroto.tsb2.utis.CheckLucky;
import com.renroto.tsb2.GameActivity;
import com.renroto.tsb2.GameApplication;

public class NetworkInterface extends BroadcastReceiver
{
	/**
	 * Last result of getInternetStatus; it is reset to false at the start of each check.
	 */
	static boolean mConnect   = false;
	static boolean mInit      = false;

	public static native void nativeOnRecive(boolean _toggle);

	public static void init()
	{
        mInit = true;
		Log.e("NetworkInterface", "NetworkInterface init activity : " + ( GameActivity.getActivity() != null ) );
        // The initial status comes from getInternetStatus, not isConnect, so it includes the
        // CheckLucky test.
        if ( GameActivity.getActivity() != null ) nativeOnRecive (getInternetStatus());

	}

    public static boolean isConnect() {
		
        ConnectivityManager cm = (ConnectivityManager) GameApplication.getGameApplication().getSystemService(Context.CONNECTIVITY_SERVICE);

        // Lollipop and later use getAllNetworks, and older versions fall back to
        // getAllNetworkInfo. Both return true at the first Wi-Fi or mobile network that is
        // connected and available, matching the type name without regard to case.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
        {
            Network[] networks = cm.getAllNetworks();
            for(Network network : networks)
            {
                NetworkInfo networkInfo = cm.getNetworkInfo(network);

                if(networkInfo != null)
                {
                    if(networkInfo.getTypeName().equalsIgnoreCase("WIFI") || networkInfo.getTypeName().equalsIgnoreCase("MOBILE"))
                    {
                        if(networkInfo.isConnected() && networkInfo.isAvailable())
                        {
                            Log.d("NetworkInterface", "NETWORKNAME: " + networkInfo.getTypeName());
                            return true;
                        }
                    }
                }
            }
        }

		else
        {
            if(cm != null)
            {
                NetworkInfo[] netInfoArr = cm.getAllNetworkInfo();
                if(netInfoArr != null)
                {
                    for(NetworkInfo netInfo : netInfoArr)
                    {
                        if(netInfo.getTypeName().equalsIgnoreCase("WIFI") || netInfo.getTypeName().equalsIgnoreCase("MOBILE"))
                        {
                            if(netInfo.isConnected() && netInfo.isAvailable())
                            {
                                Log.e("NetworkInterface", "NETWORKNAME: " + netInfo.getTypeName());
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    private static boolean getInternetStatus(){
    	
    	if(CheckLucky.isCheater()) {
    		Log.e("NetworkInterface", "CheckLucky isCheater true!!!!");
    		mConnect = false; 
    		return false;
    	}
    	
	    // Cleared before the lookup, so an exception or a missing active network leaves the result
	    // false.
	    mConnect = false;
	    
	    try {
		    ConnectivityManager connectivity = (ConnectivityManager) Manager.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

		    NetworkInfo connectivityInfo = connectivity.getActiveNetworkInfo();

		    if ( connectivityInfo == null ) return false;

		    // isConnectedOrConnecting also counts a network that is still connecting, unlike
		    // isConnect, which needs it fully connected.
		    mConnect = connectivityInfo.isConnectedOrConnecting();

	    } 
	    catch (Exception x)
	    {
    		Log.e("NetworkInterface", "NetworkInterface exception " + x.toString());
    		x.printStackTrace();
	    }

	    return mConnect;
    }
    
    public static boolean hasInternetConnection() {
    	return getInternetStatus();
    }

	@Override
	public void onReceive(Context context, Intent intent) {

		if( ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) { // on state on CONNECTIVITY_ACTION

			if( isConnect() )
			{
				if( GameActivity.getActivity() != null && mInit) nativeOnRecive (true);
				Log.d("NetworkInterface", "onReceive CONNECTIVITY_ACTION true ");
			}
			else
			{
				if( GameActivity.getActivity() != null && mInit) nativeOnRecive (false);
				Log.d("NetworkInterface", "onReceive CONNECTIVITY_ACTION false ");
			}

		}
		else if( WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction()) )  // on state on WiFi
		{
			// A missing extra defaults to WIFI_STATE_DISABLING, which takes the else branch.
			int extraWifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
					WifiManager.WIFI_STATE_DISABLING);

			if (extraWifiState == WifiManager.WIFI_STATE_ENABLED)
			{
				if( GameActivity.getActivity() != null && mInit && isConnect() )
                    nativeOnRecive (true);
				Log.d("NetworkInterface", "onReceive WIFI_STATE_CHANGED_ACTION true ");
			}
			else
			{
				// Only a lost connection is sent here. Turning Wi-Fi off while mobile data is
				// still connected makes isConnect true, so nothing is sent.
				if( GameActivity.getActivity() != null && mInit && !isConnect() )
                    nativeOnRecive (false);
				Log.d("NetworkInterface", "onReceive WIFI_STATE_CHANGED_ACTION false ");
			}
		}
	}
}
