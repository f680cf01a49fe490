package com.welletec.fatappframework.billing;

import java.util.List;

/**
 * A store's billing, as the game sees it. Results come back through the IBillingCallback the
 * manager was created with.
 */
public interface IBilling
{
	/**
	 * Connects to the store. Activity results with requestCode belong to the purchase flow.
	 */
	void bind(int requestCode);

	/**
	 * Returns false if nothing was started.
	 */
	boolean cancelPurchases();

	/**
	 * The first nConsumables product IDs are consumables, the rest non-consumables.
	 */
	void requestData(List<String> productIdsStartingWithConsumables, int nConsumables);

	/**
	 * Returns false if no restore was started, in which case onRestoreFinished does not follow.
	 */
	boolean restorePurchases();

	/**
	 * Returns false if the purchase could not be started.
	 */
	boolean startPurchase(String productId);
}
