package com.welletec.fatappframework.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the store lists them (its JSON from getSkuDetails). The price is
 * formatted by the store, currency included.
 */
public class SkuDetails {

  String mSku;
  String mTitle;
  String mDescription;
  String mPrice;

  public SkuDetails(String jsonSkuDetails) throws JSONException {
    JSONObject o = new JSONObject(jsonSkuDetails);
    mSku = o.getString("productId");
    mTitle = o.optString("title");
    mDescription = o.optString("description");
    mPrice = o.optString("price");
  }

  public String getSku() { return mSku; }
  public String getTitle() { return mTitle; }
  public String getDescription() { return mDescription; }
  public String getPrice() { return mPrice; }
}
