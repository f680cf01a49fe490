package com.welletec.fatappframework.billing.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What an inventory query found: the verified purchases the user owns and the details of the
 * products asked about, each keyed by product ID.
 */
public class Inventory {

  Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
  Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

  Inventory() {
  }

  /** Null if the store gave no details for sku. */
  public SkuDetails getSkuDetails(String sku) { return mSkuMap.get(sku); }

  public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }

  public boolean hasPurchase(String sku) { return mPurchaseMap.containsKey(sku); }

  List<String> getAllOwnedSkus() { return new ArrayList<String>(mPurchaseMap.keySet()); }

  void addSkuDetails(SkuDetails d) { mSkuMap.put(d.getSku(), d); }

  void addPurchase(Purchase p) { mPurchaseMap.put(p.getSku(), p); }
}
