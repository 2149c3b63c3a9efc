/*
 * Sets up in-app billing for the chosen store and connects purchase and consume results to
 * IAPMarket's shared static state and native callbacks. init stores the key, activity and
 * preferences, picks a helper from the store string, and builds two listeners that work as a pair:
 * a purchase result with response 7 sets _errorRePurchase and consumes _lastPurchaseIdentifier,
 * and the consume listener then buys again or reports an empty payment. The listeners are assigned
 * before the helper null check, so they exist even when setup is skipped. Helper setup then runs
 * on the UI thread, and its result is only logged.
 */
package com.renroto.tools;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.util.Log;

import com.renroto.pxltools.IAPMarket;
import com.renroto.pxltools.inapputils.IabHelper;
import com.renroto.pxltools.inapputils.IabHelperAmazon;
import com.renroto.pxltools.inapputils.IabResult;
import com.renroto.pxltools.inapputils.Purchase;

public class myIapMarket extends IAPMarket
{
	public static void init(final String key, final Activity activity, String store)
	{
		_key = key;
		_activity = activity;
		_preferences = PreferenceManager.getDefaultSharedPreferences(_activity.getApplication());
		// store must be non-null because equals is called on it; a value other than "google" or
		// "amazon" leaves _helper as it was.
		if (store.equals("google")) _helper = new myIabHelperGoogle(_activity, key);
		if (store.equals("amazon")) _helper = new IabHelperAmazon(_activity, key);

		// The outcome of a consume only matters while _errorRePurchase is set, meaning the consume
		// was started by a purchase retry.
		_listener_consumed_for_purchase_action_finished = new IabHelper.OnConsumeFinishedListener()
		{
			@Override
			public void onConsumeFinished(Purchase purchase, IabResult result)
			{
				if (result.isSuccess())
				{
					Log.e("myIapMarket", "consume: All Ok");
					if (_errorRePurchase)
					{
						// The flag is cleared before purchasing again, so a later consume counts
						// as a retry only if the purchase listener sets it again.
						_errorRePurchase = false;
						IAPMarket.purchase(_lastPurchaseIdentifier);
					}
				} else
				{
					Log.e("myIapMarket", "consume: Failure");
					if (_errorRePurchase)
					{
						_errorRePurchase = false;
						// An empty sku and token tell native code that the payment did not happen.
						IAPMarket.NativeOnPayment("", "");
					}
				}
			}
		};

		_listener_purchase_finished = new IabHelper.OnIabPurchaseFinishedListener()
		{
			public void onIabPurchaseFinished(IabResult result, Purchase purchase)
			{
				if (result.getResponse() == 7)
				{
					Log.e("myIapMarket", "retrying... " + (purchase != null));
					_errorRePurchase = true;
					IAPMarket.consume(_lastPurchaseIdentifier);
				} else
				{
					if (result.isFailure())
					{
						// Every other failure code is reported as an empty payment with no retry.
						IAPMarket.NativeOnPayment("", "");
					} else
					{
						if (purchase.getItemType() == "subs")
						{
							// Subscriptions also push expiry, renewal and payment state before the
							// payment is reported.
							IAPMarket.NativeUpdateSubscriptionItemIAP(purchase.getSku(), purchase.getExpiryTimeMillis(), purchase.getAutoRenewing(), purchase.getPaymentState());
						}

						final String sku = purchase.getSku();
						final String purchaseToken = purchase.getToken();
						IAPMarket.NativeOnPayment(sku, purchaseToken);
					}
				}
			}
		};

		if (_helper == null)
		{
			log("Helper not initialized");
			return;
		}

		// init returns before setup finishes, and nothing waits for the setup result.
		_activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				_helper.startSetup(new IabHelper.OnIabSetupFinishedListener()
				{
					@Override
					public void onIabSetupFinished(IabResult result)
					{
						if (!result.isSuccess())
						{
							Log.e("myIapMarket", "In-app Billing setup failed: " + result);
						} else
						{
							Log.e("myIapMarket", "In-app Billing is set up OK");
						}
					}
				});
			}
		});
	}
}
