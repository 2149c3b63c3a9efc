/*
 * Exposes Leanplum to native game code. Native calls define synced variables, assets and custom
 * actions, set user attributes and track events. Leanplum callbacks push values back through the
 * native methods. Each defined Var is kept by name in resourcesToSync, so the typed getters can
 * later read its current or default value. resourcesChanged records for each name whether a change
 * callback has run. Typed argument lists arrive as parallel arrays, one type code per entry, and
 * addCustomAction, setUserAttributes and track all decode them the same way. init and start go
 * through GameActivity.
 */
package com.renroto.sdk;

import android.util.Log;

import com.leanplum.ActionArgs;
import com.leanplum.ActionContext;
import com.leanplum.Leanplum;
import com.leanplum.Var;
import com.leanplum.callbacks.ActionCallback;
import com.leanplum.callbacks.VariableCallback;
import com.leanplum.callbacks.VariablesChangedCallback;
import com.renroto.tools.NetworkInterface;
import com.renroto.tsb2.GameActivity;

import java.util.HashMap;
import java.util.Map;

public class LeanplumInterface {
    
	public static native void onVariablesChanged();
	static void onceVariablesChangedAndNoDownloadPending()
	{
    
		// Without an internet connection, report the variables right away instead of waiting for the handler.
		if (NetworkInterface.hasInternetConnection())
		{
			// Leanplum runs this handler once, after the variables have changed and no downloads
			// are pending.
			Leanplum.addOnceVariablesChangedAndNoDownloadsPendingHandler(new VariablesChangedCallback() {
	            @Override
	            public void variablesChanged() {
	            	LeanplumInterface.onVariablesChanged();
	            }
	        });
		}
		else
		{
			LeanplumInterface.onVariablesChanged();
		}

		
	}
	
	static void forceContentUpdate()
	{
      // Does nothing until Leanplum has started.
      if (Leanplum.hasStarted()) {
        Leanplum.forceContentUpdate();
      }
		
	}
	
	/**
	 * Maps each defined name to its Var. Defining the same name again replaces the entry. The
	 * getters cast to the type they expect, so reading a name with a getter of another type throws
	 * ClassCastException, and reading an undefined name throws NullPointerException.
	 */
	static Map<String, Object> resourcesToSync = new HashMap<String, Object>();
	/**
	 * An entry is false when the variable is defined and becomes true after the first change
	 * callback. Nothing here resets it.
	 */
	static Map<String, Boolean> resourcesChanged = new HashMap<String, Boolean>();
	
    static String CustomActionName = "CustomActionName";
    /**
     * Fixed argument names that onResponse reads from every triggered custom action, whatever
     * arguments the action was defined with.
     */
    static String ArgumentMenuID = "Menu ID";
    static String ArgumentCampaignID = "Campaign ID";
    static String ArgumentDirect = "Direct";
    static String ArgumentPackID = "Pack ID";
    static String ArgumentRewardCurrency = "Reward Currency";
    static String ArgumentRewardAmount = "Reward Amount";
    static String ArgumentWorldID = "World ID";
	
	/**
	 * Called once for each triggered custom action, with the values read from its context.
	 */
	public static native void nativeAddCustomActionCallback(String CustomActionName, String ActionName, String PackID, String CampaignId, String MenuID, boolean Direct, String RewardCurrency, String WorldId, int RewardAmount);
	
	public static native void nativeResourceCallbacksBool(String resourceName, boolean result);
	public static native void nativeResourceCallbacksFloat(String resourceName, float result);
	public static native void nativeResourceCallbacksLong(String resourceName, long result);
	public static native void nativeResourceCallbacksString(String resourceName, String result);
	
	// Argument type codes: 0 = bool, 1 = int, 2 = float, 3 = string
	public static void addCustomAction(final String name,
			final String[] argumentNamesArray,
			final int[] argumentTypesArray,
			final boolean[] argumentDefaultValuesBoolArray,
			final String[] argumentDefaultValuesStringArray,
			final int[] argumentDefaultValuesIntArray,
			final float[] argumentDefaultValuesFloatArray ) {
    	
		// Entry i of each value array is used only when types[i] selects that array, so every
		// value array must be at least as long as the types array. For example, with types {3,1}
		// the first argument comes from strings[0] and the second from ints[1]. An unknown code
		// adds nothing but still advances i.
		ActionArgs args = new ActionArgs();
		int i = 0;
		for(int argType : argumentTypesArray) {
			switch(argType)
			{
				case 0:
				{
					args.with(argumentNamesArray[i], argumentDefaultValuesBoolArray[i]);
					break;
				}
				case 3:
				{
					args.with(argumentNamesArray[i], new String(argumentDefaultValuesStringArray[i]));
					break;
				}
				case 2:
				{
					args.with(argumentNamesArray[i], argumentDefaultValuesFloatArray[i]);
					break;
				}
				case 1:
				{
					args.with(argumentNamesArray[i], argumentDefaultValuesIntArray[i]);
					break;
				}
				
			}
			i++;
		}
		
		Leanplum.defineAction(name, 2,
				    args, new ActionCallback() {
				        // Returns true only after the native callback has run. Any exception while
				        // reading arguments or calling native code is logged, and the method then
				        // returns false.
				        @Override
				        public boolean onResponse(ActionContext context) {
				        	try
				        	{
				        		String PackID = context != null ?  (context.stringNamed(ArgumentPackID)) : "";
				        		boolean Direct = context != null ?  (context.booleanNamed(ArgumentDirect)) : false;
				        		String CampaignId = context != null ?  (context.stringNamed(ArgumentCampaignID)) : "";
				        		String MenuId = context != null ?  (context.stringNamed(ArgumentMenuID)) : "";
				        		String RewardCurrency = context != null ?  (context.stringNamed(ArgumentRewardCurrency)) : "";
				        		int RewardAmount = context != null ?  (context.numberNamed(ArgumentRewardAmount).intValue()) : 0;
				        		String WorldId = context != null ? (context.stringNamed(ArgumentWorldID)) : "";
				            	 		
				        		String ActionName = context.actionName();
					            LeanplumInterface.nativeAddCustomActionCallback(name, ActionName, PackID, CampaignId, MenuId, Direct, RewardCurrency, WorldId, RewardAmount);
				            } catch(Exception error) {
				            	Log.e("CustomAction error : ", error.toString());
				            	return false;
				            }
				            return true;
				        }
				    });
	}
	
	static void addResourceToSync(final String name, String value) {
		Log.d("LeanplumInterface", "LeanplumInterface addResourceToSync name" + name + " value " + value);
		// The Var is an asset. Its file-ready handler passes the local file path, not the default
		// value, to native code under the same name.
		final Var<String> var = Var.defineAsset(name, value);
		
		var.addFileReadyHandler(new VariableCallback<String>() {
            @Override
            public void handle(Var<String> readyVar) {
                // Perform action to handle asset file is ready.
            	String filePath = var.fileValue();
            	Log.d("LeanplumInterface", "fileValue: " + filePath);
            	
            	LeanplumInterface.nativeResourceCallbacksString(name, filePath);
            
            }
        });
		
		resourcesToSync.put(name, var);
	}

	static void addResourceToSyncVar(final String name, float value) {
		Log.d("LeanplumInterface", "LeanplumInterface addResourceToSyncVar float name" + name + " value " + value);
		final Var<Float> var = Var.define(name, value);
		// The callback sends the variable's current value, the one getResourceValue* returns.
		resourcesChanged.put(name, false);
		// Leanplum runs this handler every time it reports changed variables. Each defined
		// variable therefore sends its current value again on every change, even if that variable
		// did not change.
		Leanplum.addVariablesChangedHandler(new VariablesChangedCallback() {
			  @Override
			  public void variablesChanged() {
				  resourcesChanged.put(name, true);
				  float outputValue = var.value();
				  LeanplumInterface.nativeResourceCallbacksFloat(name, outputValue);
			  }
		});
		
		resourcesToSync.put(name, var);
	}
	
	static void addResourceToSyncVar(final String name, long value) {
		Log.d("LeanplumInterface", "LeanplumInterface addResourceToSyncVar long name" + name + " value " + value);
		final Var<Long> var = Var.define(name, value);
		// Same flow as the float version, but for a long value.
		resourcesChanged.put(name, false);
		Leanplum.addVariablesChangedHandler(new VariablesChangedCallback() {
			  @Override
			  public void variablesChanged() {
				  resourcesChanged.put(name, true);
				  long outputValue = var.value();
				  LeanplumInterface.nativeResourceCallbacksLong(name, outputValue);
			  }
		});
		
		resourcesToSync.put(name, var);
	}
	
	static void addResourceToSyncVar(final String name, String value) {
		// Unlike the other overloads, this one logs only inside the change handler, where it
		// prints the new string value.
		final Var<String> var = Var.define(name, value);
		resourcesChanged.put(name, false);
		Leanplum.addVariablesChangedHandler(new VariablesChangedCallback() {
			  @Override
			  public void variablesChanged() {
				  resourcesChanged.put(name, true);
				  String outputValue = var.stringValue();
				  Log.d("LeanplumInterface", "LeanplumInterface addResourceToSyncVar string "  + " variablesChanged name: " + name + " value = " + outputValue);
				  LeanplumInterface.nativeResourceCallbacksString(name, outputValue);
			  }
		});
		
		resourcesToSync.put(name, var);
	}
	
	static void addResourceToSyncVar(final String name, boolean value) {
		Log.d("LeanplumInterface", "LeanplumInterface addResourceToSyncVar boolean name" + name + " value " + value);
		// Same flow as the float version; the value is sent through the bool callback.
		final Var<Boolean> var = Var.define(name, value);
		resourcesChanged.put(name, false);
		Leanplum.addVariablesChangedHandler(new VariablesChangedCallback() {
				@Override
				public void variablesChanged() {
					resourcesChanged.put(name, true);
					boolean outputValue = var.value();
					LeanplumInterface.nativeResourceCallbacksBool(name, outputValue);
				}
			});
		
		resourcesToSync.put(name, var);
	}
	
	static boolean getResourceValueBool(String name)
	{
		Var<Boolean> var = (Var<Boolean>)resourcesToSync.get(name);
		// The Boolean is unboxed on return, so a null value throws NullPointerException.
		return var.value();
	}
	
	static float getResourceValueFloat(String name)
	{
		Var<Float> var = (Var<Float>)resourcesToSync.get(name);
		return var.value();
	}
	
	static long getResourceValueLong(String name)
	{
		Var<Long> var = (Var<Long>)resourcesToSync.get(name);
		return var.value();
	}
	
	/**
	 * Asset Vars defined by addResourceToSync return their file path; other string Vars return
	 * their string value.
	 */
	static String getResourceValueString(String name)
	{
	
		Var<String> var = (Var<String>)resourcesToSync.get(name);
		if( var.kind() == "file")
			return var.fileValue();
		else
			return var.stringValue();
	}

	static String getResourceHash(String name)
	{
		// Gives the same string value as getResourceValueString for a Var that is not a file.
		Var<String> var = (Var<String>)resourcesToSync.get(name);
		return var.stringValue();
	}
	
	// Return default values

	static boolean getResourceDefaultValueBool(String name)
	{
		Var<Boolean> var = (Var<Boolean>)resourcesToSync.get(name);
		// Returns the value given when the Var was defined, ignoring any value Leanplum has
		// delivered since.
		return var.defaultValue();
	}

	static float getResourceDefaultValueFloat(String name)
	{
		Var<Float> var = (Var<Float>)resourcesToSync.get(name);
		return var.defaultValue();
	}

	static long getResourceDefaultValueLong(String name)
	{
		Var<Long> var = (Var<Long>)resourcesToSync.get(name);
		return var.defaultValue();
	}

	static String getResourceDefaultValueString(String name)
	{
		Var<String> var = (Var<String>)resourcesToSync.get(name);
		return var.defaultValue();
	}
	
	static boolean hasResourceChanged(String name)
	{
		// Unboxes the Boolean, so asking about a name that was never defined throws
		// NullPointerException.
		return resourcesChanged.get(name);
	}

	static void init(String appId, String devKey, String prodKey, boolean enableDevelopmentMode) {
		
		// GameActivity is called before the app id is set.
		GameActivity.leanplumInit();

		// The flag chooses both the Leanplum mode and which of the two keys is used with appId.
		if(enableDevelopmentMode)
		{
			Log.d("LeanplumInterface", "LeanplumInterface init setAppIdForDevelopmentMode");
			Leanplum.setAppIdForDevelopmentMode(appId, devKey);
		}
		else
		{
			Log.d("LeanplumInterface", "LeanplumInterface init setAppIdForProductionMode");
			Leanplum.setAppIdForProductionMode(appId, prodKey);
		}
		
	}
	
	static void setUserId(String userId) {
		Leanplum.setUserId(userId);
	}
	
	static void start() {
		GameActivity.leanplumStart();
	}

	static void setUserAttributes(String userId, final String[] argumentNamesArray,
			final int[] argumentTypesArray,
			final boolean[] argumentDefaultValuesBoolArray,
			final String[] argumentDefaultValuesStringArray,
			final int[] argumentDefaultValuesIntArray,
			final float[] argumentDefaultValuesFloatArray) {
		// Decoded the same way as the arguments in addCustomAction. Here string values are stored
		// as they are, not copied.
		Map<String, Object> attributes = new HashMap<String, Object>();
		
		int i = 0;
		for(int argType : argumentTypesArray) {
			switch(argType)
			{
				case 0:
				{
					attributes.put(argumentNamesArray[i], argumentDefaultValuesBoolArray[i]);
					break;
				}
				case 3:
				{
					attributes.put(argumentNamesArray[i], argumentDefaultValuesStringArray[i]);
					break;
				}
				case 2:
				{
					attributes.put(argumentNamesArray[i], argumentDefaultValuesFloatArray[i]);
					break;
				}
				case 1:
				{
					attributes.put(argumentNamesArray[i], argumentDefaultValuesIntArray[i]);
					break;
				}
				
			}
			i++;
		}
		
		// An empty userId sets the attributes for the current user. Any other id sets them for
		// that id.
		if("".equals(userId)) {
			Leanplum.setUserAttributes(attributes);
		} else {
			Leanplum.setUserAttributes(userId, attributes);
		}

		
	}
	static void trackGooglePlayPurchase(String item, String purchaseCurrency, String base64Receipt, String signature, long microsPrice) {
		// Leanplum takes the price in micros second, so the arguments are reordered here.
		Leanplum.trackGooglePlayPurchase(item, microsPrice, purchaseCurrency, base64Receipt, signature);
	}

	static void track(String event) {
		Leanplum.track(event);
	}
	
	static void track(String event, String paramName, double value) {
		String temp = new String(paramName);
		// paramName is sent as the event's info string along with the numeric value.
		Leanplum.track(event, value, temp);
	}
	
	static void track(String event, final String[] argumentNamesArray,
                      final int[] argumentTypesArray,
                      final boolean[] argumentDefaultValuesBoolArray,
                      final String[] argumentDefaultValuesStringArray,
                      final int[] argumentDefaultValuesIntArray,
                      final float[] argumentDefaultValuesFloatArray ) {
		// Decoded the same way as in addCustomAction. A later duplicate name replaces the earlier
		// value in the map.
		Map<String, Object> params = new HashMap<String, Object>();
		
		int i = 0;
		for(int argType : argumentTypesArray) {
			switch(argType)
			{
				case 0:
				{
					params.put(argumentNamesArray[i], argumentDefaultValuesBoolArray[i]);
					break;
				}
				case 3:
				{
					params.put(argumentNamesArray[i], new String(argumentDefaultValuesStringArray[i]));
					break;
				}
				case 2:
				{
					params.put(argumentNamesArray[i], argumentDefaultValuesFloatArray[i]);
					break;
				}
				case 1:
				{
					params.put(argumentNamesArray[i], argumentDefaultValuesIntArray[i]);
					break;
				}
				
			}
			i++;
		}
		
		Leanplum.track(event, params);
	}
	
	static void setNetworkTimeoutSeconds(int seconds) {
		// seconds goes as Leanplum's first timeout argument, and the second argument is always 15.
		Leanplum.setNetworkTimeout(seconds, 15);
	}

}
