package com.welletec.fatappframework.billing;

/**
 * What an IBilling reports. Product IDs name the product each call is about.
 */
public interface IBillingCallback
{
	void onAutoRestoreStarted();

	void onCanPurchaseChanged(boolean canPurchase);

	void onDataReceived(ProductData[] data);

	void onDataNotReceived(String sku);

	void onPurchaseCanceled(String sku);

	void onPurchaseFailed(String sku);

	void onPurchaseInProgress(String sku);

	void onPurchaseRefunded(String sku);

	void onPurchaseSuccess(String sku, boolean isNew);

	void onRestoreFinished();
}
