/*
 * Static bridge between native code and an in-app billing helper. init picks an IabHelper
 * implementation from a platform string, stores the activity, key and default preferences, builds
 * the two shared listeners and starts setup on the UI thread. Most public actions return early
 * until the helper reports setup done, then post their helper call to the UI thread and report
 * results through the native callbacks. refresh stores the product id lists that restore later
 * walks, so restore needs a prior refresh. A purchase that fails with response 7 runs consume and
 * then purchase again, linked through _lastPurchaseIdentifier and _errorRePurchase.
 */
package com.renroto.pxltools;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.renroto.pxltools.inapputils.IabHelper;
import com.renroto.pxltools.inapputils.IabHelperAmazon;
import com.renroto.pxltools.inapputils.IabHelperGoogle;
import com.renroto.pxltools.inapputils.IabResult;
import com.renroto.pxltools.inapputils.Inventory;
import com.renroto.pxltools.inapputils.Purchase;
import com.renroto.pxltools.inapputils.ReceiptInfo;
import com.renroto.pxltools.inapputils.SkuDetails;

import java.util.Arrays;
import java.util.List;

public class IAPMarket
{
	/**
	 * Request code handed to both launch flows; the helper gets activity results only through
	 * handledActivityResult, which passes this code on for matching.
	 */
	public static int ACTIVITY_RESULT_CODE = 10001;

	/**
	 * Set once by init and used by every method that posts work to the UI thread.
	 */
	protected static Activity _activity;
	protected static String   _key ;

	// Verification settings
	private static Integer _strategy = 0;
	/**
	 * Verification settings are only stored here and forwarded to the helper by setVerifyStrategy.
	 */
	private static String _option = "";
	
	// Helpers
	protected static IabHelper _helper = null;
	/**
	 * Default preferences of the application; holds only the PURCHASES_RESTORED flag read by
	 * hasRestored and restore.
	 */
	protected static SharedPreferences _preferences = null;

    /**
     * Filled by refresh from the caller's arrays; restore walks _savedIds, which stays null until
     * refresh has run.
     */
    protected static List<String> _savedIds = null;
	protected static List<String> _savedIdsSubscriptions = null;
	
	/**
	 * Set on the UI thread just before a launch flow so the response 7 path knows which item to
	 * consume and buy again.
	 */
	protected static String _lastPurchaseIdentifier = "";
	/**
	 * True only while a consume started by the purchase listener is pending, so the consume
	 * listener knows to relaunch or report failure.
	 */
	protected static boolean _errorRePurchase = false;
	
	public static IabHelper.OnIabPurchaseFinishedListener _listener_purchase_finished = null;  // Listener
	public static IabHelper.OnConsumeFinishedListener     _listener_consumed_for_purchase_action_finished = null; // Listener

	// Callbacks
	public static native void NativeOnPayment  (String sku,String purchaseToken);
	/**
	 * Used both for store prices from refresh and for restored items, which restore sends with
	 * empty price and currency and a value of 0.
	 */
	public static native void NativeOnItemDetail (String sku, String price, float priceValue, String currencyCode, String type);
	public static native void NativeOnRestore ();
    public static native void NativeOnRefresh();
    public static native void NativeOnSubscriptionReceiptUpdateStarted(String sku);
    public static native void NativeOnSubscriptionReceiptUpdateFinished(String sku);
    public static native void NativeOnSubscriptionReceiptUpdateFailed(String sku);
    public static native void NativeUpdateSubscriptionItemIAP(String sku, long expiryTimeMillis, boolean autoRenewing, int paymentState);
	

	/**
	 * Queries owned purchases, looks up identifier and consumes it with the shared consume
	 * listener; if the query fails or the item is not owned, no native callback is made and
	 * _errorRePurchase stays as it was.
	 */
	public static void consume(final String identifier) {
		if (_helper == null || _helper.getSetupDone()==false) {
            log("Helper not initialized");
            return;
        }
    
        _activity.runOnUiThread(
            new Runnable()
            {
                public void run()
                {
                    _helper.queryPurchasesAsync(new IabHelper.QueryPurchasesFinishedListener() {
                        @Override
                        public void onQueryPurchasesFinished(IabResult result, Inventory inv) {
                            if (result.isSuccess()) {
                                Purchase p = inv.getPurchase(identifier);
                                if(p != null) {
                                    // Keep trying until the consume request is accepted
                                    boolean consumed = false;
                                    while(!consumed){
                                        try {
                                            _helper.consumeAsync(p, _listener_consumed_for_purchase_action_finished);
                                            consumed = true;
                                        }
                                        catch (Exception oops) {}
                                    }
                                    } else {
                                        log("consume, purchase null (" + identifier + ")");
                                    }
                            }
                        }
                    });
                }           
        });
	}
	
    /**
     * Does nothing if init never created a helper; the reference is kept after dispose.
     */
    public static void destroy() {
        if (_helper != null) {
            _helper.dispose();
        }
    }
	
	
	/**
	 * Returns false before setup so the caller can handle the result itself; otherwise the helper
	 * decides whether requestCode is its own.
	 */
	public static boolean handledActivityResult(int requestCode, int resultCode, Intent data) {
        if (_helper == null || _helper.getSetupDone()==false) {
            log("Helper not initialized");
            return false;
        }
    
        return _helper.handleActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Needs init first, since _preferences is null until then; true once restore has committed its
	 * flag.
	 */
	public static boolean hasRestored() {
		return _preferences.contains("PURCHASES_RESTORED");
	}
	
	/**
	 * Only "google" and "amazon" create a helper; any other value leaves _helper unchanged.
	 */
	public static void init(String key,Activity activity,String androidPlatform)
	{
        _key = key;
		_activity = activity;
		_preferences = PreferenceManager.getDefaultSharedPreferences(_activity.getApplication());
		if (androidPlatform.equals("google")) {
			_helper = new IabHelperGoogle(_activity,_key); 
		    Log.e ("IAPMarket", "IAPMarket google : androidPlatform:" + androidPlatform);
		}

		if (androidPlatform.equals("amazon"))
		{
			_helper = new IabHelperAmazon(_activity,_key);
		    Log.e ("IAPMarket", "IAPMarket amazon : androidPlatform:" + androidPlatform);
		}
		
		// A plain consume only logs; with _errorRePurchase set, success reruns purchase for the
		// last identifier and failure reports an empty payment.
		_listener_consumed_for_purchase_action_finished = new IabHelper.OnConsumeFinishedListener() {
			@Override
			public void onConsumeFinished(Purchase purchase, IabResult result) {
				if(result.isSuccess()){
					log("consume: All Ok");
                    if(_errorRePurchase){
                        _errorRePurchase = false;
                        purchase(_lastPurchaseIdentifier);
                    }
				}else{
					log("consume: Failure");
					if(_errorRePurchase){
						_errorRePurchase = false;
						//Callback error market
						NativeOnPayment("","");
					}
				}
			}
		};
        
        // Shared by purchase and purchaseSubscription, so both reach native code through the same
        // three outcomes.
        _listener_purchase_finished = new IabHelper.OnIabPurchaseFinishedListener() {            
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                // Response 7: consume the previous purchase, then buy again
                if(result.getResponse()==7){
	                // Example: purchase("coins") ends with response 7, so the flag is set and
	                // consume("coins") runs; once that consume succeeds, the consume listener
	                // calls purchase("coins") again.
	                log("retrying... " + (purchase != null));
                    _errorRePurchase = true;
                    consume(_lastPurchaseIdentifier);
                }else if (result.isFailure()) {
	                // Empty sku and token tell native code that the payment failed.
	                NativeOnPayment("","");
                }else{
                    // Subscription state is pushed before NativeOnPayment, so native code has
                    // expiry, renewal and payment state when the payment arrives.
                    if ("subs".equals(purchase.getItemType())) {
                        NativeUpdateSubscriptionItemIAP(purchase.getSku(), purchase.getExpiryTimeMillis(), purchase.getAutoRenewing(), purchase.getPaymentState());
                    }
                    NativeOnPayment(purchase.getSku(), purchase.getToken());
                }
            }
        };
	    
	    // The setup result is only logged; native code gets no callback, and actions called early
	    // fall into their getSetupDone check.
	    _activity.runOnUiThread( 
			new Runnable()
			{
				public void run()
				{
					// Setting up In-app Billing
				    _helper.startSetup(new IabHelper.OnIabSetupFinishedListener() 
					{
						public void onIabSetupFinished(IabResult result) 
						{
							if (!result.isSuccess()) 
							{
								log ("In-app Billing setup failed: " + result);
							} 
							else 
							{
								log ("In-app Billing is set up OK");
								
							}
						}
					});
				}	
			});
	}
	
	protected static void log (String text)
	{
	    Log.d(IAPMarket.class.getName(), text);
	}
	
	public static void purchase(final String identifier)
	{
		if (_helper == null || _helper.getSetupDone()==false) {
            log("Helper not initialized");
            return;
        }
        
        _activity.runOnUiThread(
			new Runnable() 
			{
			    public void run() 
			    {
			        // Assigned on the UI thread right before launch, in the same order as the
			        // calls run there.
			        _lastPurchaseIdentifier = identifier;
					_helper.launchPurchaseFlow(_activity,
						identifier, 
						ACTIVITY_RESULT_CODE, 
						_listener_purchase_finished,
						"bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ"
					);
			    }
			}
		);
	}

	/**
	 * Same path as purchase but launches the subscription flow; it shares the purchase listener
	 * and the last-identifier field.
	 */
	public static void purchaseSubscription(final String identifier)
    {
        if (_helper == null || _helper.getSetupDone()==false) {
            log("Helper not initialized");
            return;
        }

        _activity.runOnUiThread(
			new Runnable()
			{
				public void run()
				{
					_lastPurchaseIdentifier = identifier;
					_helper.launchSubscriptionPurchaseFlow(_activity,
						identifier,
						ACTIVITY_RESULT_CODE,
						_listener_purchase_finished,
						"bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ"
					);
				}
			}
		);
    }
	

	/**
	 * Reports details for the found ids, products first and then subscriptions, each in array
	 * order, followed by one NativeOnRefresh; a failed query sends no callback at all.
	 */
	public static void refresh(String[] identifieres, String[] subscriptionIdentifieres)
	{
		if (_helper == null || _helper.getSetupDone()==false) {
            log("Helper not initialized");
            return;
        }
        
        if (!_helper.getSetupDone()) {
            return;
        }
	    
        // Kept in static fields so the listener and a later restore can read them; Arrays.asList
        // gives fixed-size views backed by the arrays.
        _savedIds = Arrays.asList(identifieres);
		_savedIdsSubscriptions = Arrays.asList(subscriptionIdentifieres);

        _activity.runOnUiThread(
			new Runnable() 
			{
			    public void run() 
			    {
			        _helper.queryInventoryAsync(_savedIds, _savedIdsSubscriptions,
			            new IabHelper.QueryInventoryFinishedListener() {

							@Override
							public void onQueryInventoryFinished(IabResult result,
									Inventory inventory) {
								
								if (result.isSuccess()) {
                                    for (int i=0;i<_savedIds.size();i++) {
                                        SkuDetails myProduct = inventory.getSkuDetails(_savedIds.get(i));
                                        if (myProduct != null) {
                                            NativeOnItemDetail(_savedIds.get(i), myProduct.getPrice(), (float)myProduct.getPriceValue(), myProduct.getCurrencyCode(), myProduct.getType());
                                        }
                                        else {
                                            log("item with id '" + _savedIds.get(i) + "' couldn't be found.");
                                        }
                                    }
									
									for (int i=0;i<_savedIdsSubscriptions.size();i++) {
										SkuDetails myProduct = inventory.getSkuDetails(_savedIdsSubscriptions.get(i));
										if (myProduct != null) {
											NativeOnItemDetail(_savedIdsSubscriptions.get(i), myProduct.getPrice(), (float)myProduct.getPriceValue(), myProduct.getCurrencyCode(), myProduct.getType());
										}
										else {
											log("item with id '" + _savedIdsSubscriptions.get(i) + "' couldn't be found.");
										}
									}

                                    // Called only after a successful query, and after every item
                                    // callback.
                                    NativeOnRefresh();
								}
							}
				});
			    }
			}
        );
	}

	/**
	 * NativeOnSubscriptionReceiptUpdateStarted fires before the request; Finished or Failed
	 * follows only when the returned item type is "subs", so a non-subscription result ends with
	 * no closing callback.
	 */
	public static void refreshSubscriptionProductReceipt(final String identifier, final String purchaseToken)
	{
		if (_helper == null || _helper.getSetupDone()==false) {
			log("Helper not initialized");
			return;
		}

		_activity.runOnUiThread(
				new Runnable()
				{
					public void run()
					{
						NativeOnSubscriptionReceiptUpdateStarted(identifier);
						_helper.refreshSubscriptionProductReceipt(identifier, purchaseToken,new IabHelper.RefreshProductReceipFinishedListener() {
							@Override
							public void onRefreshProductReceipFinished(IabResult result, ReceiptInfo info) {
								if(result.isSuccess()) {
									if ("subs".equals(info.getItemType())) {
										NativeUpdateSubscriptionItemIAP(info.getSku(), info.getExpiryTimeMillis(), info.getAutoRenewing(), info.getPaymentState());
										NativeOnSubscriptionReceiptUpdateFinished(info.getSku());
									}
								} else {
                                    if ("subs".equals(info.getItemType())) {
                                        NativeOnSubscriptionReceiptUpdateFailed(info.getSku());
                                    }
                                }
							}
						});
					}
				}
		);
	}
	
    /**
     * No setup check here; init must already have created _helper.
     */
    public static void setVerifyStrategy(int strategy, String option)
    {
        _strategy = strategy;
        _option = option;
        _helper.setVerifyStrategy(_strategy, _option);
    }
    
    /**
     * After the first completed query, further calls only fire NativeOnRestore; only product ids
     * from refresh are checked, not subscription ids.
     */
    public static void restore()
    {
    	if (_helper == null || _helper.getSetupDone()==false) {
            log("Helper not initialized");
            return;
        }
		
        // Purchases are restored only once per install
	    if (_preferences.contains("PURCHASES_RESTORED")) {
	        log ("Restores are completed");
	        NativeOnRestore();
	        return;
	    }
        
        _activity.runOnUiThread(
			new Runnable() 
			{
			    public void run() 
			    {
			        _helper.queryPurchasesAsync(new IabHelper.QueryPurchasesFinishedListener() {
			            
						@Override
						public void onQueryPurchasesFinished(IabResult result, Inventory inv) {
						    
						    
							if (result.isSuccess()) {
    			                for (int i=0;i<_savedIds.size();i++) {
    			                    
                                    Purchase purchase = inv.getPurchase(_savedIds.get(i));
                                    
                                    // Only purchases with state 0 are reported; their type comes
                                    // from the purchase rather than from refresh.
                                    if (purchase != null && purchase.getPurchaseState()==0) {
    			                        NativeOnItemDetail(_savedIds.get(i), "", 0, "", purchase.getItemType());
    			                    }
    			                    else {
    			                        log("item with id '" + _savedIds.get(i) + "' couldn't be found.");
    			                    }
    			                }
							}
							
							// NativeOnRestore and the flag write happen even when the query
							// failed, so later calls will not query again.
							NativeOnRestore();
							
					        SharedPreferences.Editor editor = _preferences.edit();
					        editor.putString("PURCHASES_RESTORED", "YES");
					        // commit writes the flag synchronously before the callback thread
					        // moves on.
					        editor.commit();
				        }
				    });
				}
			
			}
		);
    }
	
    /**
     * Only posts the helper's own cancel view to the UI thread once setup is done.
     */
    public static void showCancelSubscriptionView() {
        if (_helper == null || _helper.getSetupDone()==false) {
            log("Helper not initialized");
            return;
        }

        _activity.runOnUiThread(
                new Runnable()
                {
                    public void run()
                    {
                        _helper.showCancelSubscriptionView();
                    }
                }
        );
    }
}
