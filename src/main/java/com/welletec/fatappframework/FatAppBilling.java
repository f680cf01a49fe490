package com.welletec.fatappframework;

/**
 * Switches for the billing framework.
 */
public class FatAppBilling {

	/**
	 * When set, BillingManager and its IabHelper log what they do.
	 */
	public static boolean gLogActivity = false;
}
