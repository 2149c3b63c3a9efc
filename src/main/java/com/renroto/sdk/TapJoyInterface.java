/*
 * Bridges the Tapjoy SDK to native code. Each entry point forwards to a Tapjoy call, and each
 * asynchronous Tapjoy callback is logged and passed to a matching native method. init must run
 * first: it connects with the given key, applies the debug flag and installs an earned-currency
 * listener that spends whatever was earned. A balance lookup spends the full positive balance and
 * reports both steps to native code. Placements are created once per tag, cached in a static map,
 * and then shown or re-requested by tag.
 */
package com.renroto.sdk;

import android.app.Activity;
import android.util.Log;

import com.renroto.tools.Manager;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJAwardCurrencyListener;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJEarnedCurrencyListener;
import com.tapjoy.TJError;
import com.tapjoy.TJGetCurrencyBalanceListener;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJSpendCurrencyListener;
import com.tapjoy.Tapjoy;

import java.util.HashMap;
import java.util.Map;

public class TapJoyInterface {

	/**
	 * Placements keyed by tag. Only registerPlacement adds entries; show and requestContent look
	 * them up and do nothing useful for a tag that was never registered.
	 */
	static Map<String, TJPlacement> placements = new HashMap<String, TJPlacement>();

	/**
	 * Once set by init it is never cleared, so onStart and onStop forward lifecycle events to
	 * Tapjoy from then on.
	 */
	static boolean mInit = false;

	static void init(String key, boolean debug)
	{
		// Set before connecting, so lifecycle forwarding is enabled even if the connect call below
		// throws.
		mInit = true;
		try{
			// The connection result arrives later through this listener, and success and failure
			// each go to their own native callback. An exception thrown by connect itself is only
			// logged.
			Tapjoy.connect(Manager.getApplicationContext(), key, null , new TJConnectListener() {
				@Override
				public void onConnectSuccess() 
				{
					initOnConnectSuccessNative();
				}

				@Override
				public void onConnectFailure() 
				{
					initOnConnectFailureNative();
				}
			});
		}catch(Exception e){
			Log.d("TapJoyInterface", "TapJoyInterface init ERROR :" + e.toString());
		}


		// These two calls sit outside the try, so the debug flag and earned-currency listener are
		// applied whether or not connect threw.
		Tapjoy.setDebugEnabled(debug);
		Tapjoy.setEarnedCurrencyListener(new TJEarnedCurrencyListener() {
			@Override
			public void onEarnedCurrency(String currencyName, int qty) {
				Log.d("TapJoyInterface", "You've just earned " + qty + " " + currencyName);
				// Earned currency is spent right away for the same amount. For example, earning 20
				// calls spendTapPoints(20), whose outcome then reaches native code.
				spendTapPoints(qty);
			}
		});




	}

	/**
	 * Implemented in native code and invoked from the connect listener in init.
	 */
	public static native void initOnConnectSuccessNative();
	public static native void initOnConnectFailureNative();


	/**
	 * Meant to be called from the activity's own onStart; it is ignored until init has run.
	 */
	public static void onStart(Activity activity) {
		if(mInit)
			Tapjoy.onActivityStart(activity);
	}

	public static void onStop(Activity activity) {
		if(mInit)
			Tapjoy.onActivityStop(activity);
	}

	static void actionComplete(String action) {
		Log.d("TapJoyInterface"," actionComplete "+action);
		Tapjoy.actionComplete(action);
	}

	static void setUserID(String userId) {
		Log.d("TapJoyInterface"," setUserID " + userId);
		Tapjoy.setUserID(userId);
	}

	static String getVersion() {
		Log.d("TapJoyInterface"," getVersion " + Tapjoy.getVersion());
		return Tapjoy.getVersion();

	}

	static void showDefaultEarnedCurrencyAlert() {
	}

	/**
	 * Requests the balance asynchronously. Native code first receives the currency name and
	 * balance, and then any positive balance is spent in full. For a balance of 7, native sees 7
	 * and spendTapPoints(7) follows; a balance of 0 or less is only reported.
	 */
	static void getTapPoints() {
		// get Tapjoy points
		Tapjoy.getCurrencyBalance(new TJGetCurrencyBalanceListener() {
			@Override
			public void onGetCurrencyBalanceResponse(String currencyName, int balance) {
				Log.d("TapJoyInterface", "getTapPoints getCurrencyBalance onGetCurrencyBalanceResponse " + currencyName + " : " + balance);
				getTapPointsOnGetCurrencyBalanceResponseNative(currencyName, balance);
				if(balance>0)
				{
					spendTapPoints(balance);
				}

			}

			@Override
			public void onGetCurrencyBalanceResponseFailure(String error) {
				Log.d("TapJoyInterface", "getTapPoints getCurrencyBalance onGetCurrencyBalanceResponseFailure " + error.toString());
				getTapPointsOnGetCurrencyBalanceResponseFailureNative(error);
			}
		});
	}

	public static native void getTapPointsOnGetCurrencyBalanceResponseNative(String currencyName, int balance);
	public static native void getTapPointsOnGetCurrencyBalanceResponseFailureNative(String error);


	/**
	 * Spends the given amount asynchronously. On success the native callback receives the
	 * requested amount in its balance argument, while the balance Tapjoy returned is only logged.
	 */
	static void spendTapPoints(final int points) {
		Tapjoy.spendCurrency(points, new TJSpendCurrencyListener() {
			@Override
			public void onSpendCurrencyResponse(String currencyName, int balance) {
				Log.d("TapJoyInterface", "spendTapPoints(" + points + ") spendCurrency onSpendCurrencyResponse " + currencyName + " : " + balance);
				spendTapPointsOnSpendCurrencyResponseNative(currencyName, points);
			}

			@Override
			public void onSpendCurrencyResponseFailure(String error) {
				// This sent when spending fails.
				Log.d("TapJoyInterface", "spendTapPoints(" + points + ")spendCurrency onSpendCurrencyResponseFailure " + error.toString());
				spendTapPointsOnSpendCurrencyResponseFailureNative(error);
			}
		});
	}

	public static native void spendTapPointsOnSpendCurrencyResponseNative(String currencyName, int balance);
	public static native void spendTapPointsOnSpendCurrencyResponseFailureNative(String error);

	/**
	 * Awards points asynchronously. Unlike spending, success passes the balance Tapjoy returned to
	 * native code.
	 */
	static void awardTapPoints(final int points) {
		Tapjoy.awardCurrency(points, new TJAwardCurrencyListener() {
			@Override
			public void onAwardCurrencyResponse(String currencyName, int balance) {
				Log.d("TapJoyInterface", "awardTapPoints(" + points + ") awardCurrency onAwardCurrencyResponse " + currencyName + " : " + balance);
				awardTapPointsOnAwardCurrencyResponseNative(currencyName, balance);
			}

			@Override
			public void onAwardCurrencyResponseFailure(String error) {
				// This sent when awarding fails.
				Log.d("TapJoyInterface", "awardTapPoints(" + points + ") awardCurrency onAwardCurrencyResponseFailure " + error.toString());
				awardTapPointsOnAwardCurrencyResponseFailureNative(error);
			}
		});
	}

	public static native void awardTapPointsOnAwardCurrencyResponseNative(String currencyName, int balance);
	public static native void awardTapPointsOnAwardCurrencyResponseFailureNative(String error);


	/**
	 * On the first call for a tag this creates a placement, requests its content and caches it. A
	 * repeat call with the same tag reuses the cached placement and only requests content again,
	 * so a tag never gets a second listener.
	 */
	static void registerPlacement(final String tag ) 
	{
		Log.d("TapJoyInterface","TapJoyInterface registerPlacement "+tag);

		TJPlacement placement = placements.get(tag);
		if( placement != null) {

			Log.d("TapJoyInterface","TapJoyInterface allready exist "+tag);

			placement.requestContent();

		} 
		else 
		{

			Log.d("TapJoyInterface","TapJoyInterface create a new placement: "+tag);
			//1) create the new placement
			placement = new  TJPlacement (Manager.getApplicationContext(),tag,new TJPlacementListener () {

				// Each listener callback forwards the placement name, plus item type, id or
				// quantity where the SDK supplies them, to its native counterpart.
				@Override
				public void onContentDismiss(TJPlacement p) {
					Log.d("TapJoyInterface", "registerPlacement onContentDismiss " + p.getName());
					registerPlacementOnContentDismissNative(p.getName());
				}

				@Override
				public void onContentReady(TJPlacement p) 
				{
					Log.d("TapJoyInterface", "registerPlacement onContentReady " + p.getName());
					registerPlacementOnContentReadyNative(p.getName());
				}

				@Override
				public void onContentShow(TJPlacement p) 
				{
					Log.d("TapJoyInterface", "registerPlacement onContentShow " + p.getName());
					registerPlacementOnContentShowNative(p.getName());
				}

				@Override
				public void onPurchaseRequest(TJPlacement p,
						TJActionRequest request, String itemType) {
					Log.d("TapJoyInterface", "registerPlacement onPurchaseRequest " + p.getName());

					registerPlacementOnPurchaseRequestNative(p.getName(), itemType);

				}

				@Override
				public void onRequestFailure(TJPlacement p, TJError error) 
				{
					Log.d("TapJoyInterface", "registerPlacement onRequestFailure " + p.getName() );
					registerPlacementOnRequestFailureNative(p.getName());
				}

				@Override
				public void onRequestSuccess(TJPlacement p) {
					Log.d("TapJoyInterface","registerPlacement onRequestSuccess " + p.getName() );
					registerPlacementOnRequestSuccessNative(p.getName());
				}




				@Override
				public void onRewardRequest(TJPlacement p,
						TJActionRequest request, String itemId, int quantity) {
					Log.d("TapJoyInterface", "registerPlacement onRewardRequest " + p.getName());
					registerPlacementOnRewardRequestNative(p.getName(), itemId, quantity);

				}

			});

			// Content is requested before the placement is cached; show later checks whether it
			// became ready.
			placement.requestContent();


			placements.put(tag, placement);
		}  

	}

	public static native void registerPlacementOnContentDismissNative(String placementName);
	public static native void registerPlacementOnContentReadyNative(String placementName);
	public static native void registerPlacementOnContentShowNative(String placementName);
	public static native void registerPlacementOnPurchaseRequestNative(String placementName, String itemType);
	public static native void registerPlacementOnRequestFailureNative(String placementName);
	public static native void registerPlacementOnRequestSuccessNative(String placementName);
	public static native void registerPlacementOnRewardRequestNative(String placementName,String itemId, int quantity);


	/**
	 * Returns true only when the tag's placement has content ready and showing was started.
	 * Content that is not ready triggers a new request and returns false, so the caller can retry
	 * after the ready callback. An unregistered tag logs an error and returns false.
	 */
	static boolean show(final String tag) 
	{
		TJPlacement p = placements.get(tag);
		if (p != null) 
		{



			if (p.isContentReady()) 
			{

				p.showContent();
				return true;
			} else 
			{
				p.requestContent();
				return false;
			}


		}
		Log.e("TapJoyInterface", "TapJoyInterface show placement:"+tag+"p IS NULL");


		return false;
	}


	/**
	 * Re-requests content for a registered tag; unknown tags are ignored without a log.
	 */
	static void requestContent(String tag) {
		TJPlacement p = placements.get(tag);
		if (p != null) {
			p.requestContent();
		}
	}
}
