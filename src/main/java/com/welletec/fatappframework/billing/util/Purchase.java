package com.welletec.fatappframework.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase as the store reports it, read from the purchase data JSON it signs.
 */
public class Purchase {

  String mSku;
  String mDeveloperPayload;
  String mToken;

  public Purchase(String jsonPurchaseInfo) throws JSONException {
    JSONObject o = new JSONObject(jsonPurchaseInfo);
    mSku = o.getString("productId");
    mDeveloperPayload = o.optString("developerPayload");
    mToken = o.optString("purchaseToken");
  }

  public String getSku() { return mSku; }
  public String getDeveloperPayload() { return mDeveloperPayload; }
  /** The token that consumes the purchase; empty if the store gave none. */
  public String getToken() { return mToken; }

  @Override
  public String toString() { return "Purchase(" + mSku + ")"; }
}
