/*
 * Wraps an IabHelper so the app can list products, buy, restore and cancel them, and report each
 * outcome through IBillingCallback. bind registers a lifecycle actor that creates the helper on
 * onStart and forwards activity results to it. When setup succeeds, the helper is marked ready, a
 * Consumer is built, purchasing is announced, and any data request made earlier is replayed. Each
 * public operation queries the inventory asynchronously. Owned non-consumables are reported
 * directly, while owned or newly bought consumables go to the Consumer, which consumes them one
 * batch at a time. requestData must run first to sort product ids into the two sets the other
 * operations read.
 */
package com.welletec.fatappframework.billing;

import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.welletec.fatappframework.FatAppBilling;
import com.welletec.fatappframework.FatAppProcess;
import com.welletec.fatappframework.billing.util.IabHelper;
import com.welletec.fatappframework.billing.util.IabResult;
import com.welletec.fatappframework.billing.util.Inventory;
import com.welletec.fatappframework.billing.util.Purchase;
import com.welletec.fatappframework.billing.util.SkuDetails;
import com.welletec.fatapptrunk.Lifecycle;
import com.welletec.fatapptrunk.lifecycle.DefaultLifecycleActor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class BillingManager implements IBilling
{
	private static final String kTag = "IABGoogle3";

	/**
	 * These sets are filled only by requestData and never shrink. Ids missing from both are
	 * ignored by cancelPurchases and restorePurchases, and after a purchase they are reported as
	 * non-consumable successes.
	 */
	private Set<String> mConsumableProductIds = new HashSet<String>(16);
	private Set<String> mNonConsumableProductIds = new HashSet<String>(16);

	private final IBillingCallback mCallback;
	private final String mUserID;

	/**
	 * Set only by createHelper, which runs while this is null. The setup listener compares its own
	 * helper against this field to drop callbacks from a helper that was replaced.
	 */
	private IabHelper mHelper;
	private int mRequestCode;
	private boolean mHelperSetUpDone;
	/**
	 * Created on the first successful setup, before mHelperSetUpDone is set. Every path that uses
	 * it is gated on that flag, so it is non-null whenever it is read.
	 */
	private Consumer mConsumer;

	/**
	 * Only the latest request made before setup is kept, so a second early call overwrites the
	 * first.
	 */
	private List<String> mDeferredDataRequest_productIdsStartingWithConsumables;
	private int mDeferredDataRequest_nConsumables;

	BillingManager(
		final IBillingCallback callback,
		final String userId)
	{
		mCallback = callback;
		mUserID = userId;
	}

	private void createHelper()
	{
		final String kKey = FatAppProcess.getInstance().getNativeConfigString(45654);
		final IabHelper helper = new IabHelper(Lifecycle.gApplicationContext, kKey);

		// Stored before startSetup so the identity check in the setup listener sees this helper as
		// current.
		mHelper = helper;

		if (FatAppBilling.gLogActivity)
		{
			helper.enableDebugLogging(true, kTag + "-Helper");
		}

		helper.startSetup(new IabHelper.OnIabSetupFinishedListener()
		{
			@Override
			public void onIabSetupFinished(final IabResult result)
			{
				// Ignore setups finishing for a helper that is no longer current
				if (helper != mHelper)
				{
					return;
				}

				if (FatAppBilling.gLogActivity)
				{
					if (result.isSuccess())
					{
						Log.d(kTag, "IAB setup succeeded.");
					}
					else
					{
						Log.d(kTag, "IAB setup failed: " + result);
					}
				}

				// The !mHelperSetUpDone guard stops a repeated success from creating a second
				// Consumer and losing its queued purchases.
				if (result.isSuccess() && !mHelperSetUpDone)
				{
					mConsumer = new Consumer();
					mCallback.onCanPurchaseChanged(true);
					
					// Set before the deferred request is replayed, so requestData takes the live
					// path instead of deferring again.
					mHelperSetUpDone = true;

					if (mDeferredDataRequest_productIdsStartingWithConsumables != null)
					{
						requestData(mDeferredDataRequest_productIdsStartingWithConsumables, mDeferredDataRequest_nConsumables);

						mDeferredDataRequest_productIdsStartingWithConsumables = null;
						mDeferredDataRequest_nConsumables = 0;
					}
				}
			}
		});
	}

	@Override
	public void bind(int requestCode)
	{
		mRequestCode = requestCode;

		// createHelper is reached only from this actor's onStart. Forwarding onActivityResult is
		// how the purchase flow launched with mRequestCode reports its result back to the helper.
		Lifecycle.gActors.addActor(new DefaultLifecycleActor()
		{
			@Override
			public void onActivityResult(int requestCode, int resultCode, Intent data)
			{
				if (mHelper != null)
				{
					mHelper.handleActivityResult(requestCode, resultCode, data);
				}
			}

			@Override
			public void onStart()
			{
				if (mHelper == null)
				{
					createHelper();
				}
			}
		});
	}

	@Override
	public boolean cancelPurchases()
	{
		if (!mHelperSetUpDone)
		{
			return false;
		}

		// Queries ownership only, without product details. On failure an empty set is passed to
		// cancel, which still polls any work already waiting.
		mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener()
		{
			@Override
			public void onQueryInventoryFinished(final IabResult result, final Inventory inventory)
			{
				final boolean success = result.isSuccess();

				if (FatAppBilling.gLogActivity && !success)
				{
					Log.d(kTag, "IAB queryInventoryAsync failed: " + result);
				}

				final Set<Purchase> purchases = new HashSet<Purchase>(8);

				if (success)
				{
					for (final String productId : mNonConsumableProductIds)
					{
						if (inventory.hasPurchase(productId))
						{
							purchases.add(inventory.getPurchase(productId));
						}
					}

					for (final String productId : mConsumableProductIds)
					{
						if (inventory.hasPurchase(productId))
						{
							purchases.add(inventory.getPurchase(productId));
						}
					}
				}

				mConsumer.cancel(purchases);
			}
		});

		return true;
	}

	@Override
	public void requestData(List<String> productIdsStartingWithConsumables, int nConsumables)
	{
		if (!mHelperSetUpDone)
		{
			mDeferredDataRequest_productIdsStartingWithConsumables = productIdsStartingWithConsumables;
			mDeferredDataRequest_nConsumables = nConsumables;
			return;
		}

		// Remember which of the requested products are consumables and which
		// are non-consumables; the first nConsumables entries are consumables
		for (int i = 0; i < nConsumables; ++i)
		{
			mConsumableProductIds.add(productIdsStartingWithConsumables.get(i));
		}

		// Reuses nConsumables as the index. With ids [a, b, c] and nConsumables 1, a becomes
		// consumable and b and c non-consumable. nConsumables must not exceed the list size, or
		// get throws.
		for (; nConsumables < productIdsStartingWithConsumables.size(); ++nConsumables)
		{
			mNonConsumableProductIds.add(productIdsStartingWithConsumables.get(nConsumables));
		}

		// The true flag asks for SKU details as well. Ids whose details come back null are
		// skipped, so they produce no ProductData and no purchase handling.
		mHelper.queryInventoryAsync(true, productIdsStartingWithConsumables, new IabHelper.QueryInventoryFinishedListener()
		{
			@Override
			public void onQueryInventoryFinished(final IabResult result, final Inventory inventory)
			{
				if (FatAppBilling.gLogActivity && !result.isSuccess())
				{
					Log.d(kTag, "IAB queryInventoryAsync failed: " + result);
				}

				final List<ProductData> productData = new ArrayList<ProductData>(productIdsStartingWithConsumables.size());
				final Set<Purchase> purchases = new HashSet<Purchase>(8);

				if (result.isSuccess())
				{
					for (String productId : productIdsStartingWithConsumables)
					{
						ProductData data = new ProductData();
						SkuDetails details = inventory.getSkuDetails(productId);
	
						if (details == null)
						{
							continue;
						}
	
						data.mProduct = details.getSku();
						data.mTitle = stripAppendedProjectName(details.getTitle());
						data.mDescription = details.getDescription();
						data.mPrice = details.getPrice();
	
						productData.add(data);
	
						// Also issue granted purchase callbacks so customers can restore
						// purchases that were made but then lost. i.e. this is only non-
						// consumables
						if (mNonConsumableProductIds.contains(productId) && inventory.hasPurchase(productId))
						{
							mCallback.onPurchaseSuccess(productId, false);
						}
	
						// Owned consumables still need to be consumed, so they are
						// handed to the consumer to be resumed
						if (mConsumableProductIds.contains(productId) && inventory.hasPurchase(productId))
						{
							final Purchase purchase = inventory.getPurchase(productId);
							purchases.add(purchase);
						}
					}
				}
				
				// Called on failure too, with an empty set, so consumption already waiting is
				// still polled.
				mConsumer.resume(purchases);

				if (result.isSuccess())
				{
					mCallback.onDataReceived(productData.toArray(new ProductData[productData.size()]));
				}
				else
				{
					mCallback.onDataNotReceived(result.getMessage());
				}
			}
		});
	}

	@Override
	public boolean restorePurchases()
	{
		if (!mHelperSetUpDone)
		{
			return false;
		}

		mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener()
		{
			@Override
			public void onQueryInventoryFinished(final IabResult result, final Inventory inventory)
			{
				final boolean success = result.isSuccess();

				if (FatAppBilling.gLogActivity && !success)
				{
					Log.d(kTag, "IAB queryInventoryAsync failed: " + result);
				}

				final Set<Purchase> purchases = new HashSet<Purchase>(8);

				if (success)
				{
					for (final String productId : mNonConsumableProductIds)
					{
						if (inventory.hasPurchase(productId))
						{
							// The false flag marks these as restored rather than newly bought. The
							// same id is reported again on every restore.
							mCallback.onPurchaseSuccess(productId, false);
						}
					}

					for (final String productId : mConsumableProductIds)
					{
						if (inventory.hasPurchase(productId))
						{
							final Purchase purchase = inventory.getPurchase(productId);
							purchases.add(purchase);
						}
					}
				}

				mConsumer.resume(purchases);
				// Fires once resume has queued the consumables; their consume results arrive later
				// through Consumer.post.
				mCallback.onRestoreFinished();
			}
		});

		return true;
	}

	@Override
	public boolean startPurchase(final String productId)
	{
		if (!mHelperSetUpDone)
		{
			return false;
		}

		if (FatAppBilling.gLogActivity)
		{
			Log.d(kTag, "Starting check for unobserved purchase");
		}

		// Reported before the asynchronous inventory check, so the caller sees progress while
		// ownership is still unknown.
		mCallback.onPurchaseInProgress(productId);

		mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener()
		{
			@Override
			public void onQueryInventoryFinished(final IabResult result, final Inventory inventory)
			{
				final boolean success = result.isSuccess();

				if (FatAppBilling.gLogActivity && !success)
				{
					Log.d(kTag, "IAB queryInventoryAsync failed: " + result);
				}

				if (success)
				{
					// An existing purchase of this product is completed instead
					// of starting a new purchase flow
					if (inventory.hasPurchase(productId))
					{
						if (FatAppBilling.gLogActivity)
						{
							Log.d(kTag, "Detected existing purchase - not starting purchase flow");
						}
						
						if (mNonConsumableProductIds.contains(productId))
						{
							mCallback.onPurchaseSuccess(productId, false);
						}
						
						if (mConsumableProductIds.contains(productId))
						{
							// Consumer.start ignores ids already requested, so a purchase already
							// being consumed is not submitted again.
							mConsumer.start(inventory.getPurchase(productId));
						}
					}
					// Launch purchase flow if there isn't an existing purchase of this product
					else if (!launchPurchaseFlow(productId))
					{
						mCallback.onPurchaseFailed(productId);
					}
				}
				// Inventory check failed - cannot check whether fresh purchases
				// are being made. Error here
				else
				{
					mCallback.onPurchaseFailed(productId);
				}
			}
		});

		return true;
	}

	private boolean launchPurchaseFlow(final String theItem)
	{
		if (!mHelperSetUpDone)
		{
			return false;
		}

		// Joins the user id and uptime in milliseconds, e.g. user "u1" at 12345 ms gives
		// "u112345". The finished listener accepts the purchase only if the returned payload
		// equals this exact string.
		final String payload = mUserID + SystemClock.uptimeMillis();

		if (FatAppBilling.gLogActivity)
		{
			Log.d(kTag, "IAB launch purchase flow:");
			Log.d(kTag, "  Activity: " + Lifecycle.gActivity);
			Log.d(kTag, "  Item: " + theItem);
			Log.d(kTag, "  RequestCode: " + mRequestCode);
		}

		mHelper.launchPurchaseFlow(Lifecycle.gActivity, theItem, mRequestCode, new IabHelper.OnIabPurchaseFinishedListener()
			{
				@Override
				public void onIabPurchaseFinished(final IabResult result, final Purchase purchase)
				{
					if (result.isSuccess())
					{
						if (purchase.getDeveloperPayload().equals(payload))
						{
							// A consumable reports success only after consumption succeeds, via
							// Consumer.post. Anything else reports success at once with true.
							if (mConsumableProductIds.contains(theItem))
							{
								mConsumer.start(purchase);
							}
							else
							{
								mCallback.onPurchaseSuccess(theItem, true);
							}
						}
						else
						{
							if (FatAppBilling.gLogActivity)
							{
								Log.d(kTag, "Purchase developerPayload does not match:");
								Log.d(kTag, " " + purchase.getDeveloperPayload() + " vs. " + payload);
							}

							mCallback.onPurchaseFailed(theItem);
						}
					}
					else
					{
						if (FatAppBilling.gLogActivity && !result.isSuccess())
						{
							Log.d(kTag, "Error purchasing: " + result);
						}

						final int kCode = result.getResponse();

						// Both user-cancelled codes are treated as the user cancelling
						if (kCode == IabHelper.IABHELPER_USER_CANCELLED || kCode == IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED)
						{
							mCallback.onPurchaseCanceled(theItem);
						}
						else
						{
							mCallback.onPurchaseFailed(theItem);
						}
					}
				}
			}, payload);

		return true;
	}

	/**
	 * Drops a trailing parenthesised suffix and one space before it, e.g. "Gold Pack (My Game)"
	 * becomes "Gold Pack". A title whose last "(" is at index 0 is returned unchanged, as is one
	 * ending in ")" with no "(" (index -1).
	 */
	private String stripAppendedProjectName(String theTitle)
	{
		// Remove the appended project name
		// e.g. The item (Project Name)
		if (theTitle.endsWith(")"))
		{
			final int kIdx = theTitle.lastIndexOf("(");
			if (kIdx > 0)
			{
				theTitle = theTitle.substring(0, theTitle.charAt(kIdx - 1) == ' ' ? kIdx - 1 : kIdx);
			}
		}

		return theTitle;
	}

	/**
	 * Purchases queue in mWaiting, and at most one batch sits in mSubmitted at a time. An id in
	 * mRequested is not queued again until post clears it. mCancelled suppresses the outcome
	 * callback for its ids, and mResumed stops resume from reporting progress twice for one id.
	 */
	private class Consumer
	{
		Set<String> mRequested;
		Set<String> mResumed;
		Set<String> mCancelled;

		Set<Purchase> mWaiting;
		Set<Purchase> mSubmitted;

		Consumer()
		{
			mRequested = new HashSet<String>();
			mResumed = new HashSet<String>();
			mCancelled = new HashSet<String>();

			mWaiting = new HashSet<Purchase>();
			mSubmitted = new HashSet<Purchase>();
		}

		private void poll()
		{
			// We don't want to submit multiple lists
			if (mSubmitted.isEmpty() && !mWaiting.isEmpty())
			{
				// Move all waiting items to the current submitted bucket
				mSubmitted.addAll(mWaiting);
				mWaiting.clear();

				// Consume the current list
				if (mSubmitted.size() > 1)
				{
					// The listener pairs purchases and results by index, so it depends on both
					// lists having the same order and length.
					mHelper.consumeAsync(new ArrayList<Purchase>(mSubmitted), new IabHelper.OnConsumeMultiFinishedListener()
					{
						@Override
						public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results)
						{
							for (int i = 0; i < purchases.size(); ++i)
							{
								post(purchases.get(i), results.get(i));
							}

							// Clearing before the recursive poll lets the next waiting batch go
							// out; the recursion ends once mWaiting is empty.
							mSubmitted.clear();
							poll();
						}
					});
				}
				else
				{
					// A batch of exactly one uses the single-purchase consume call.
					mHelper.consumeAsync(mSubmitted.iterator().next(), new IabHelper.OnConsumeFinishedListener()
					{
						@Override
						public void onConsumeFinished(Purchase purchase, IabResult result)
						{
							post(purchase, result);

							mSubmitted.clear();
							poll();
						}
					});
				}
			}
		}

		private void post(final Purchase purchase, final IabResult result)
		{
			final String productId = purchase.getSku();

			// If the purchase was cancelled then just ignore the purchase.
			// It is OK if they purchase later, just not now
			if (!mCancelled.contains(productId))
			{
				if (result.isSuccess())
				{
					mCallback.onPurchaseSuccess(productId, true);
				}
				else
				{
					mCallback.onPurchaseFailed(productId);
				}
			}
			else
			{
				Log.d(kTag, "Cancelled purchase: " + productId);
			}

			// Always avoid polling again on this purchase
			mCancelled.remove(productId);
			mResumed.remove(productId);
			mRequested.remove(productId);
		}

		// Cancel any pending purchases - for now we will wait until they have fully
		// completed before we can start again
		void cancel(Set<Purchase> purchases)
		{
			// Each id is marked cancelled once; its purchase is queued only if not already
			// requested. An id already in flight just has its callback suppressed when post runs.
			for (final Purchase purchase : purchases)
			{
				final String productId = purchase.getSku();

				if (!mCancelled.contains(productId))
				{
					mCancelled.add(productId);

					if (!mRequested.contains(productId))
					{
						mWaiting.add(purchase);
						mRequested.add(productId);
					}
				}
			}

			poll();
		}

		// Resume a purchase that wasn't seen before (e.g. from inventory check)
		void resume(Set<Purchase> purchases)
		{
			for (final Purchase purchase : purchases)
			{
				final String productId = purchase.getSku();

				// Progress is reported once per id until post clears mResumed. The purchase is
				// queued unless start or cancel already requested it.
				if (!mResumed.contains(productId))
				{
					mCallback.onPurchaseInProgress(purchase.getSku());

					mResumed.add(productId);

					if (!mRequested.contains(productId))
					{
						mWaiting.add(purchase);
						mRequested.add(productId);
					}
				}
			}

			poll();
		}

		// Start tracking a specific purchase
		void start(Purchase purchase)
		{
			final String productId = purchase.getSku();

			// Queues and polls only for an id not already requested, so repeated starts for one
			// product are ignored until post finishes it.
			if (!mRequested.contains(productId))
			{
				mWaiting.add(purchase);
				mRequested.add(productId);

				poll();
			}
		}
	}
}
