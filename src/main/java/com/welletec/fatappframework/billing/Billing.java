package com.welletec.fatappframework.billing;

/**
 * Creates the billing manager for this build's store.
 */
public class Billing
{
	/**
	 * userId starts the developer payload of every purchase the manager makes.
	 */
	public static IBilling CreateManager(IBillingCallback callback, String userId)
	{
		return new BillingManager(callback, userId);
	}
}
