/*
 * Bridges an IBilling manager to the mNative proxy, tracking at most one pending data request, one
 * purchase and one restore under mRequestLock. Request methods claim their slot, post the manager
 * call to the main-thread handler and return whether the slot was free. Manager callbacks queue
 * Runnables under mResponseLock, and the pre-render task registered in the constructor drains them
 * in arrival order, forwarding each result to mNative and releasing the matching slot.
 */
package com.welletec.android.library;

import com.welletec.fatappframework.billing.Billing;
import com.welletec.fatappframework.billing.IBilling;
import com.welletec.fatappframework.billing.IBillingCallback;
import com.welletec.fatappframework.billing.ProductData;

import java.util.ArrayList;
import java.util.List;

public class BillingBridge implements IBillingCallback {
	/**
	 * Query and request codes form one sequence from 0 to 6.
	 */
	public final static int kQueryIsBillingSupported = 0;
	public final static int kQueryExposesData = 1;
	public final static int kQueryIsBusy = 2;

	public final static int kRequestData = 3;
	public final static int kRequestPurchaseItem = 4;
	public final static int kRequestRestorePurchases = 5;
	public final static int kRequestConnect = 6;

	/**
	 * Response codes are a separate set from 0 to 4, passed as the first argument of mNative.a by
	 * the queued responses.
	 */
	public final static int kResponseDataReceived = 0;
	public final static int kResponsePurchaseCanceled = 1;
	public final static int kResponsePurchaseFailed = 2;
	public final static int kResponsePurchaseSuccess = 3;
	public final static int kResponsePurchaseRefunded = 4;
	
	private c_2 mNative = new c_2(this);
	
	private IBilling mManager;
	
	public BillingBridge(String p) {
		mManager = Billing.CreateManager(this, p);
		// Registering the drain task here means the queued responses run from that task rather
		// than on the callback's thread.
		FatApp.gMainThreadHandler.addPreRenderTask(mProcessPurchasesRunnable);
	}
	
	public Object getNativeProxy() {
		return mNative;
	}
	
	@Override
	public void onAutoRestoreStarted() {
	}

	@Override
	public void onCanPurchaseChanged(boolean canPurchase) {
	}

	@Override
	public void onDataReceived(final ProductData[] data) {
		synchronized(mResponseLock) {
			mPurchaseResponses.add(new Runnable() {
				@Override
				public void run() {
					mNative.a(kResponseDataReceived, data, false);
					// Clearing mDataRequest after forwarding lets isBusy report false and
					// requestData accept a new request.
					synchronized(mRequestLock) {
						mDataRequest = null;
					}
				}
			});
		}
	}

	@Override
	public void onDataNotReceived(final String sku) {
	}

	@Override
	public void onPurchaseCanceled(final String sku) {
		synchronized(mResponseLock) {
			mPurchaseResponses.add(new Runnable() {
				@Override
				public void run() {
					// The cancel is forwarded only when sku matches the pending purchase; a
					// mismatched sku is dropped and the pending purchase stays set.
					if(purchaseRequestEnded(sku)) {
						mNative.a(kResponsePurchaseCanceled, sku, false);
					}
				}
			});
		}
	}

	@Override
	public void onPurchaseFailed(final String sku) {
		synchronized(mResponseLock) {
			mPurchaseResponses.add(new Runnable() {
				@Override
				public void run() {
					if(purchaseRequestEnded(sku)) {
						mNative.a(kResponsePurchaseFailed, sku, false);
					}
				}
			});
		}
	}

	@Override
	public void onPurchaseInProgress(String sku) {
	}

	@Override
	public void onPurchaseRefunded(final String sku) {
		synchronized(mResponseLock) {
			mPurchaseResponses.add(new Runnable() {
				@Override
				public void run() {
					// Unlike cancel and failure, refunds and successes are always forwarded, even
					// for a sku other than the pending purchase; the slot is cleared only on a
					// match.
					mNative.a(kResponsePurchaseRefunded, sku, false);
					purchaseRequestEnded(sku);
				}
			});
		}
	}

	@Override
	public void onPurchaseSuccess(final String sku, final boolean isNew) {
		synchronized(mResponseLock) {
			mPurchaseResponses.add(new Runnable() {
				@Override
				public void run() {
					mNative.a(kResponsePurchaseSuccess, sku, isNew);
					purchaseRequestEnded(sku);
				}
			});
		}
	}

	@Override
	public void onRestoreFinished() {
		// Runs directly in the callback rather than being queued, so the restore slot frees at
		// once.
		synchronized(mRequestLock) {
			mRestoreRequest = false;
		}
	}

	@SuppressWarnings("static-method")
	boolean isBillingSupported() {
		return true;
	}

	@SuppressWarnings("static-method")
	boolean exposesData() {
		return true;
	}

	boolean isBusy() {
		synchronized(mRequestLock) {
			return mDataRequest != null || mProductId != null || mRestoreRequest;
		}
	}
	
	boolean purchaseItem(final String sku) {	
		// A second purchase while one is pending returns false without touching the manager.
		synchronized(mRequestLock) {
			if(mProductId == null) {
				mProductId = sku;
			} else {
				return false;
			}
		}
		FatApp.gMainThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				// A refused start goes through onPurchaseFailed, so its queued response clears the
				// slot: purchaseItem("x"), then startPurchase false, then the drain sees
				// mProductId "x", clears it and reports kResponsePurchaseFailed.
				if(!mManager.startPurchase(sku)) {
					onPurchaseFailed(sku);
				}
			}
		});
		return true;
	}
	
	private boolean mConnected;
	void requestConnect() {
		// Binds only once, because mConnected stays true afterwards.
		if(!mConnected) {
			mManager.bind(MainActivity.iabRequestCode);
			mConnected = true;
		}
	}

	boolean requestData(final List<String> data, final int consumablesStartAt) {
		synchronized(mRequestLock) {
			if(mDataRequest == null) {
				mDataRequest = data;
			} else {
				return false;
			}
		}
		FatApp.gMainThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				mManager.requestData(data, consumablesStartAt);
			}
		});
		return true;
	}
	
	boolean restorePurchases() {
		synchronized(mRequestLock) {
			if(mRestoreRequest  == false) {
				mRestoreRequest = true;
			} else {
				return false;
			}
		}
		FatApp.gMainThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				// If the manager cannot start a restore, onRestoreFinished frees the slot
				// immediately.
				if(!mManager.restorePurchases()) {
					onRestoreFinished();
				}
			}
		});
		return true;
	}

	
	/**
	 * Guards the three request slots below; null or false means a slot is free.
	 */
	private Object mRequestLock = new Object();
	private List<String> mDataRequest;
	private String mProductId;
	private boolean mRestoreRequest;
	
	/**
	 * Guards mPurchaseResponses. processPurchases holds it while each response runs and takes
	 * mRequestLock, so the lock order is response then request.
	 */
	private Object mResponseLock = new Object();
	private Runnable mProcessPurchasesRunnable = new Runnable() {
		@Override
		public void run() {
			processPurchases();
		}
	};
	private ArrayList<Runnable> mPurchaseResponses = new ArrayList<Runnable>();

	private void processPurchases() {
		synchronized(mResponseLock) {
			while(!mPurchaseResponses.isEmpty()) {
				// Removing from the front runs responses in the order the callbacks queued them.
				mPurchaseResponses.remove(0).run();
			}
		}
	}
	
	private boolean purchaseRequestEnded(String sku) {
		synchronized(mRequestLock) {
			boolean ret;
			// A null pending purchase, or a null or different sku, returns false and leaves the
			// slot unchanged.
			if(mProductId != null && mProductId.equals(sku)) {
				mProductId = null;
				ret = true;
			} else {
				ret = false;
			}
			return ret;
		}
	}
}
