package com.welletec.fatappframework.billing;

/**
 * A product as the store describes it, handed to the game by onDataReceived.
 */
public class ProductData
{
	public String mProduct;
	public String mTitle;
	public String mDescription;
	public String mPrice;
}
