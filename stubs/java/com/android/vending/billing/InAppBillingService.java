// Stand-in for the Play Store's in-app billing service (version 3, in-app products), the service
// IabHelper binds to with "com.android.vending.billing.InAppBillingService.BIND". It answers
// unpaid: it knows the products it is given (addProduct), owns nothing but the purchases a test
// gives it (addPurchase), consumes what it owns, and its purchase screen takes no payment, so a
// purchase flow can only end by being closed (RESULT_CANCELED).
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class InAppBillingService extends IInAppBillingService.Stub
{
	private static final int RESULT_OK = 0;
	private static final int RESULT_BILLING_UNAVAILABLE = 3;
	private static final int RESULT_ITEM_UNAVAILABLE = 4;
	private static final int RESULT_ITEM_ALREADY_OWNED = 7;
	private static final int RESULT_ITEM_NOT_OWNED = 8;

	private final Context mContext;
	// Product ID to its details JSON
	private final Map<String, String> mProducts = new LinkedHashMap<String, String>();
	// Owned purchases: {purchase data JSON, signature, product ID, token}
	private final ArrayList<String[]> mPurchases = new ArrayList<String[]>();

	public InAppBillingService(Context context)
	{
		mContext = context;
	}

	public synchronized void addProduct(String sku, String title, String description, String price)
	{
		try
		{
			JSONObject o = new JSONObject();
			o.put("productId", sku);
			o.put("type", "inapp");
			o.put("title", title);
			o.put("description", description);
			o.put("price", price);
			mProducts.put(sku, o.toString());
		}
		catch (JSONException e)
		{
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * The purchase data is the store's JSON (productId, purchaseToken, developerPayload, ...), the
	 * signature its base64 signature.
	 */
	public synchronized void addPurchase(String purchaseData, String signature)
	{
		try
		{
			JSONObject o = new JSONObject(purchaseData);
			mPurchases.add(new String[] { purchaseData, signature, o.getString("productId"), o.optString("purchaseToken") });
		}
		catch (JSONException e)
		{
			throw new IllegalArgumentException(e);
		}
	}

	@Override
	public synchronized int isBillingSupported(int apiVersion, String packageName, String type)
	{
		return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}

	@Override
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
	{
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
		{
			if (mProducts.containsKey(sku))
			{
				details.add(mProducts.get(sku));
			}
		}
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", RESULT_OK);
		b.putStringArrayList("DETAILS_LIST", details);
		return b;
	}

	/**
	 * The buy intent opens the store's purchase screen for sku, carrying sku and developerPayload.
	 */
	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		Bundle b = new Bundle();
		if (!mProducts.containsKey(sku))
		{
			b.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
			return b;
		}
		for (String[] purchase : mPurchases)
		{
			if (purchase[2].equals(sku))
			{
				b.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
				return b;
			}
		}
		Intent screen = new Intent("com.android.vending.billing.PURCHASE");
		screen.setPackage("com.android.vending");
		screen.putExtra("sku", sku);
		screen.putExtra("developerPayload", developerPayload);
		b.putInt("RESPONSE_CODE", RESULT_OK);
		b.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		return b;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (String[] purchase : mPurchases)
		{
			data.add(purchase[0]);
			signatures.add(purchase[1]);
			skus.add(purchase[2]);
		}
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", RESULT_OK);
		b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return b;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken)
	{
		for (Iterator<String[]> it = mPurchases.iterator(); it.hasNext();)
		{
			if (it.next()[3].equals(purchaseToken))
			{
				it.remove();
				return RESULT_OK;
			}
		}
		return RESULT_ITEM_NOT_OWNED;
	}
}
