/*
 * Wraps the store's billing service for the game. startSetup sets mService, which every later call
 * uses, so queries, consumes and purchases need setup to have connected first. Queries and
 * consumes are queued on mWorker, which builds an Inventory from paged getPurchases calls and
 * batched getSkuDetails calls, or consumes purchases one by one, then posts the listener to
 * mHandler. A purchase is split across two calls: launchPurchaseFlow records mRequestCode and
 * mPurchaseListener, and handleActivityResult takes them back, so only one flow can wait at a
 * time. Each failure becomes an IabResult with either a store code or one of the helper's negative
 * codes.
 */
package com.welletec.fatappframework.billing.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Talks to the store's in-app billing service (version 3, in-app products only).
 *
 * startSetup binds to the service. Inventory queries and consumes then run one at a time, in the
 * order they were asked for, on a worker thread; every listener is called on the main thread. The
 * purchase flow starts the store's purchase screen, whose result must be passed to
 * handleActivityResult.
 *
 * Purchases are checked against the base64 RSA public key given to the constructor. A purchase
 * whose signature does not verify is left out of the inventory, and a purchase flow that ends
 * with one fails. Without a key nothing verifies.
 */
public class IabHelper {

  // The store's response codes
  public static final int BILLING_RESPONSE_RESULT_OK = 0;
  public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
  public static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;
  public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
  public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
  public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
  public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
  public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
  public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

  // The helper's own codes
  public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
  /**
   * The helper's codes are negative, so they never clash with the store's codes 0 to 8 in one
   * IabResult.
   */
  public static final int IABHELPER_BAD_RESPONSE = -1002;
  public static final int IABHELPER_VERIFICATION_FAILED = -1003;
  public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
  public static final int IABHELPER_USER_CANCELLED = -1005;
  public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
  public static final int IABHELPER_MISSING_TOKEN = -1007;
  public static final int IABHELPER_UNKNOWN_ERROR = -1008;

  // Keys of the service's bundles and of the purchase screen's result
  public static final String RESPONSE_CODE = "RESPONSE_CODE";
  public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
  public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
  public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
  public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
  public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
  public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
  public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
  /**
   * Key of the product ID list in the bundle sent to getSkuDetails, not of a response.
   */
  public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

  /**
   * The only product type the helper passes to the service; every service call here uses it.
   */
  public static final String ITEM_TYPE_INAPP = "inapp";

  /**
   * Billing API version passed to isBillingSupported and to every later service call.
   */
  private static final int API_VERSION = 3;
  // The service answers at most this many products per getSkuDetails call
  private static final int SKU_DETAILS_BATCH = 20;

  private final Context mContext;
  /**
   * Kept encoded; verifyPurchase decodes and parses it again for each purchase it checks.
   */
  private final String mSignatureBase64;
  /**
   * Listeners are posted here so they run on the main thread whatever thread did the work.
   */
  private final Handler mHandler = new Handler(Looper.getMainLooper());
  // One worker thread, started when needed and ended when idle, so operations run in order
  private final Executor mWorker = new ThreadPoolExecutor(0, 1, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

  private boolean mDebugLog = false;
  private String mDebugTag = "IabHelper";

  /**
   * Set on the main thread when the service connects and read on the worker thread, hence
   * volatile; it stays null until setup connects.
   */
  private volatile IInAppBillingService mService;
  /**
   * Replaced by each startSetup call.
   */
  private ServiceConnection mServiceConn;

  // The purchase flow waiting for its activity result
  private int mRequestCode;
  /**
   * Non-null only while a flow waits; handleActivityResult clears it before calling it, so a
   * second result with the same request code returns false.
   */
  private OnIabPurchaseFinishedListener mPurchaseListener;

  public interface OnIabSetupFinishedListener {
    void onIabSetupFinished(IabResult result);
  }

  public interface QueryInventoryFinishedListener {
    /** inventory is null when the query failed. */
    void onQueryInventoryFinished(IabResult result, Inventory inventory);
  }

  public interface OnIabPurchaseFinishedListener {
    /** purchase is null when the purchase failed. */
    void onIabPurchaseFinished(IabResult result, Purchase purchase);
  }

  public interface OnConsumeFinishedListener {
    /**
     * Takes the purchase first and the result second, the opposite order to
     * OnIabPurchaseFinishedListener.
     */
    void onConsumeFinished(Purchase purchase, IabResult result);
  }

  public interface OnConsumeMultiFinishedListener {
    /** results.get(i) is the result for purchases.get(i). */
    void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
  }

  /**
   * Neither argument is checked; ctx supplies the package name, the package manager and the
   * binding, and a null or empty key makes every signature check fail.
   */
  public IabHelper(Context ctx, String base64PublicKey) {
    mContext = ctx;
    mSignatureBase64 = base64PublicKey;
  }

  /**
   * tag is also the tag of the warnings on failed signature checks, which are logged whether or
   * not debug logging is on.
   */
  public void enableDebugLogging(boolean enable, String tag) {
    mDebugLog = enable;
    mDebugTag = tag;
  }

  /**
   * Binds to the store's billing service and checks that it supports in-app products. The
   * listener hears the result once the service is connected, or at once if there is no service
   * to bind to. If the service restarts, the check runs again and the listener hears it again.
   */
  public void startSetup(final OnIabSetupFinishedListener listener) {
    logDebug("Starting in-app billing setup.");

    // Built anew on each call, so each startSetup binds with its own connection and listener.
    mServiceConn = new ServiceConnection() {
      @Override
      public void onServiceDisconnected(ComponentName name) {
        // Nothing is cleared here: mService keeps the last binder until the service connects
        // again.
        logDebug("Billing service disconnected.");
      }

      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
        logDebug("Billing service connected.");
        mService = IInAppBillingService.Stub.asInterface(service);

        IabResult result;
        try {
          // Asks whether version 3 in-app products are supported for this package; a non-zero
          // answer such as 3, BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, is passed on as the
          // result's code.
          int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
          if (response == BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
          } else {
            result = new IabResult(response, "Error checking for billing v3 support.");
          }
        } catch (RemoteException e) {
          result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
        }
        // Runs on the main thread, where the system delivers onServiceConnected.
        listener.onIabSetupFinished(result);
      }
    };

    Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
    // Setting the package makes the intent match only the store's own service.
    serviceIntent.setPackage("com.android.vending");

    // With no matching service bindService is not even tried; with none, or when bindService
    // returns false, the listener hears BILLING_UNAVAILABLE at once, before this method returns.
    List<ResolveInfo> services = mContext.getPackageManager().queryIntentServices(serviceIntent, 0);
    if (services == null || services.isEmpty()
        || !mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
      listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
    }
  }

  /**
   * Starts the store's purchase screen for sku with startIntentSenderForResult on act. Its result,
   * passed to handleActivityResult, ends the flow. If the screen can't be started, the listener
   * hears the failure at once. extraData is the developer payload, which the store returns in the
   * purchase.
   */
  public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
    logDebug("Constructing buy intent for " + sku);

    IabResult result;
    try {
      // extraData goes to the store here; the answer holds a response code and, on success, the
      // pending intent for the purchase screen.
      Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
      int response = getResponseCodeFromBundle(buyIntentBundle);
      if (response != BILLING_RESPONSE_RESULT_OK) {
        result = new IabResult(response, "Unable to buy item");
      } else {
        PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
        logDebug("Launching buy intent for " + sku + ". Request code: " + requestCode);
        // Recorded before the screen starts so handleActivityResult can match the result; a later
        // launch overwrites both, leaving only the newest flow able to finish.
        mRequestCode = requestCode;
        mPurchaseListener = listener;
        // The empty Intent and zero flags add nothing to the pending intent; the result reaches
        // the activity's onActivityResult with requestCode.
        act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        return;
      }
    } catch (IntentSender.SendIntentException e) {
      // The flow was recorded above, so it is dropped again; the listener hears the failure below
      // rather than through handleActivityResult.
      mPurchaseListener = null;
      result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
    } catch (RemoteException e) {
      result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
    }
    logDebug("Purchase flow not started: " + result);
    // purchase is null on every failure path, as the listener's contract says.
    listener.onIabPurchaseFinished(result, null);
  }

  /**
   * Ends the purchase flow with the purchase screen's result. Returns false if the result is not
   * for a purchase flow that is waiting for one.
   */
  public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
    // Also filters results meant for other activities: any other request code, or no waiting flow,
    // leaves the result to the caller.
    if (requestCode != mRequestCode || mPurchaseListener == null) {
      return false;
    }
    OnIabPurchaseFinishedListener listener = mPurchaseListener;
    // Cleared before any checks so the flow ends on every path below, failures included.
    mPurchaseListener = null;

    IabResult result;
    Purchase purchase = null;

    // Checks run in order: the screen's result code, then the data, then the store's response,
    // then the signature, then parsing; the first that fails sets the result. E.g. RESULT_OK with
    // a response of 7 gives code 7, ITEM_ALREADY_OWNED, and no purchase.
    if (resultCode == Activity.RESULT_CANCELED) {
      result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
    } else if (resultCode != Activity.RESULT_OK) {
      result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
    } else if (data == null) {
      result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
    } else {
      // With no extras getResponseCodeFromBundle returns OK, and the null checks on the purchase
      // data and signature decide instead.
      int response = getResponseCodeFromBundle(data.getExtras());
      String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
      String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

      if (response != BILLING_RESPONSE_RESULT_OK) {
        result = new IabResult(response, "Problem purchasing item.");
      } else if (purchaseData == null || signature == null) {
        result = new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB returned null purchaseData or dataSignature");
      } else if (!verifyPurchase(mSignatureBase64, purchaseData, signature)) {
        Log.w(mDebugTag, "Purchase signature verification FAILED");
        result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
      } else {
        try {
          purchase = new Purchase(purchaseData);
          result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
        } catch (JSONException e) {
          result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
        }
      }
    }

    logDebug("Purchase finished: " + result);
    // Runs on whatever thread called handleActivityResult, unlike the query and consume listeners,
    // which are posted to the main thread.
    listener.onIabPurchaseFinished(result, purchase);
    return true;
  }

  /**
   * Queries the owned purchases only.
   */
  public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
    // A null moreSkus is fine here: with querySkuDetails false it is never read.
    queryInventoryAsync(false, null, listener);
  }

  /**
   * Queries the owned purchases and, if querySkuDetails, the details of the owned products and of
   * moreSkus. moreSkus is read on the worker thread, so it must not change until the listener is
   * called.
   */
  public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
    // Queued behind any earlier query or consume, since mWorker runs one task at a time.
    mWorker.execute(new Runnable() {
      @Override
      public void run() {
        // Starts as success and is replaced by the exception's result on failure, in which case
        // inventory stays null.
        IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
        Inventory inventory = null;
        try {
          inventory = queryInventory(querySkuDetails, moreSkus);
        } catch (IabException e) {
          result = e.getResult();
        }

        // Final copies so the posted Runnable can read them.
        final IabResult fResult = result;
        final Inventory fInventory = inventory;
        mHandler.post(new Runnable() {
          @Override
          public void run() {
            listener.onQueryInventoryFinished(fResult, fInventory);
          }
        });
      }
    });
  }

  public void consumeAsync(Purchase purchase, final OnConsumeFinishedListener listener) {
    // Wrapped in a one-item list so single and multiple consumes share one path; the only result
    // is unwrapped below.
    final List<Purchase> purchases = new ArrayList<Purchase>(1);
    purchases.add(purchase);
    consumeAsyncInternal(purchases, new OnConsumeMultiFinishedListener() {
      @Override
      public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
        listener.onConsumeFinished(purchases.get(0), results.get(0));
      }
    });
  }

  public void consumeAsync(List<Purchase> purchases, OnConsumeMultiFinishedListener listener) {
    consumeAsyncInternal(purchases, listener);
  }

  /**
   * One result per purchase, in the same order; a failed consume does not stop the rest. E.g.
   * three purchases where the second has no token give OK, MISSING_TOKEN, OK.
   */
  private void consumeAsyncInternal(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
    mWorker.execute(new Runnable() {
      @Override
      public void run() {
        final List<IabResult> results = new ArrayList<IabResult>(purchases.size());
        for (Purchase purchase : purchases) {
          try {
            consume(purchase);
            results.add(new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
          } catch (IabException e) {
            results.add(e.getResult());
          }
        }

        mHandler.post(new Runnable() {
          @Override
          public void run() {
            // purchases is the same list object the caller passed, handed back as given.
            listener.onConsumeMultiFinished(purchases, results);
          }
        });
      }
    });
  }

  /**
   * Throws rather than returning a result so consumeAsyncInternal can record each failure against
   * its purchase; a null or empty token fails before the service is called.
   */
  private void consume(Purchase purchase) throws IabException {
    String token = purchase.getToken();
    String sku = purchase.getSku();
    if (TextUtils.isEmpty(token)) {
      throw new IabException(IABHELPER_MISSING_TOKEN, "Purchase is missing token for sku: " + sku);
    }

    logDebug("Consuming sku: " + sku);
    int response;
    try {
      response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), token);
    } catch (RemoteException e) {
      throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming sku: " + sku, e);
    }
    // Any other response, e.g. 8 for ITEM_NOT_OWNED, becomes the exception's code.
    if (response != BILLING_RESPONSE_RESULT_OK) {
      throw new IabException(response, "Error consuming sku " + sku);
    }
  }

  /**
   * Owned purchases come first because the details query also asks for every owned product.
   */
  private Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
    Inventory inventory = new Inventory();
    queryPurchases(inventory);
    if (querySkuDetails) {
      querySkuDetails(inventory, moreSkus);
    }
    return inventory;
  }

  private void queryPurchases(Inventory inventory) throws IabException {
    logDebug("Querying owned items");
    // null asks for the first page; each answer may carry a token for the next, and a missing or
    // empty token ends the loop.
    String continueToken = null;
    do {
      Bundle ownedItems;
      try {
        ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
      } catch (RemoteException e) {
        throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
      }

      int response = getResponseCodeFromBundle(ownedItems);
      if (response != BILLING_RESPONSE_RESULT_OK) {
        throw new IabException(response, "Error refreshing inventory (querying owned items).");
      }
      ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
      ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
      // Both lists must be present; they are read in parallel, entry i of the signatures belonging
      // to entry i of the purchase data.
      if (purchaseDataList == null || signatureList == null) {
        throw new IabException(IABHELPER_BAD_RESPONSE, "Bundle returned from getPurchases() doesn't contain required fields.");
      }

      for (int i = 0; i < purchaseDataList.size(); ++i) {
        String purchaseData = purchaseDataList.get(i);
        if (!verifyPurchase(mSignatureBase64, purchaseData, signatureList.get(i))) {
          // Treated as not owned
          Log.w(mDebugTag, "Purchase signature verification FAILED. Not adding item.");
          continue;
        }
        try {
          // A purchase that fails to parse fails the whole query, unlike one with a bad signature,
          // which is only skipped.
          inventory.addPurchase(new Purchase(purchaseData));
        } catch (JSONException e) {
          throw new IabException(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.", e);
        }
      }

      continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
    } while (!TextUtils.isEmpty(continueToken));
  }

  private void querySkuDetails(Inventory inventory, List<String> moreSkus) throws IabException {
    logDebug("Querying SKU details.");
    // Owned products first, then moreSkus in order without repeats; e.g. owned [a] and moreSkus
    // [a, b] ask for [a, b].
    ArrayList<String> skus = new ArrayList<String>(inventory.getAllOwnedSkus());
    if (moreSkus != null) {
      for (String sku : moreSkus) {
        if (!skus.contains(sku)) {
          skus.add(sku);
        }
      }
    }

    // Batches of at most 20: 45 products give calls for entries 0 to 19, 20 to 39 and 40 to 44.
    // With no products no call is made and no details are added.
    for (int start = 0; start < skus.size(); start += SKU_DETAILS_BATCH) {
      Bundle querySkus = new Bundle();
      // The sublist is copied because putStringArrayList takes an ArrayList.
      querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST,
          new ArrayList<String>(skus.subList(start, Math.min(start + SKU_DETAILS_BATCH, skus.size()))));

      Bundle skuDetails;
      try {
        skuDetails = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, querySkus);
      } catch (RemoteException e) {
        throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while querying SKU details.", e);
      }

      // A failing batch fails the whole query, and the details from earlier batches are dropped
      // with the inventory.
      int response = getResponseCodeFromBundle(skuDetails);
      if (response != BILLING_RESPONSE_RESULT_OK) {
        throw new IabException(response, "Error querying SKU details.");
      }
      ArrayList<String> responseList = skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
      if (responseList == null) {
        throw new IabException(IABHELPER_BAD_RESPONSE, "Bundle returned from getSkuDetails() doesn't contain a details list.");
      }

      for (String json : responseList) {
        try {
          inventory.addSkuDetails(new SkuDetails(json));
        } catch (JSONException e) {
          throw new IabException(IABHELPER_BAD_RESPONSE, "Failed to parse SKU details.", e);
        }
      }
    }
  }

  /**
   * The store leaves the response code out when it is OK.
   */
  private static int getResponseCodeFromBundle(Bundle b) {
    // A null bundle also counts as OK, so callers rely on the bundle's other keys to catch a bad
    // answer.
    Object o = b == null ? null : b.get(RESPONSE_CODE);
    if (o == null) {
      return BILLING_RESPONSE_RESULT_OK;
    }
    // Read through Number so the code is taken whatever numeric type it arrives as.
    return ((Number) o).intValue();
  }

  /**
   * True only if signature is a valid SHA1withRSA signature of signedData (UTF-8) by the key.
   * Without a key, data or signature nothing verifies.
   */
  private static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
    if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
      return false;
    }
    try {
      // The key is decoded and parsed on each call; bad base64 throws IllegalArgumentException and
      // a malformed key a GeneralSecurityException, and both are caught below as a failed check.
      PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
      Signature sig = Signature.getInstance("SHA1withRSA");
      sig.initVerify(key);
      sig.update(signedData.getBytes(StandardCharsets.UTF_8));
      // The signature is base64 too; its bytes are checked against the UTF-8 bytes of signedData.
      return sig.verify(Base64.decode(signature, Base64.DEFAULT));
    } catch (GeneralSecurityException | IllegalArgumentException e) {
      return false;
    }
  }

  /**
   * A code's description, e.g. "4:Item Unavailable".
   */
  public static String getResponseDesc(int code) {
    // Codes outside both sets give Unknown, e.g. 9 gives "9:Unknown".
    String desc;
    switch (code) {
      case BILLING_RESPONSE_RESULT_OK: desc = "OK"; break;
      case BILLING_RESPONSE_RESULT_USER_CANCELED: desc = "User Canceled"; break;
      case BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE: desc = "Service Unavailable"; break;
      case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE: desc = "Billing Unavailable"; break;
      case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE: desc = "Item Unavailable"; break;
      case BILLING_RESPONSE_RESULT_DEVELOPER_ERROR: desc = "Developer Error"; break;
      case BILLING_RESPONSE_RESULT_ERROR: desc = "Error"; break;
      case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED: desc = "Item Already Owned"; break;
      case BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED: desc = "Item Not Owned"; break;
      case IABHELPER_REMOTE_EXCEPTION: desc = "Remote Exception"; break;
      case IABHELPER_BAD_RESPONSE: desc = "Bad Response"; break;
      case IABHELPER_VERIFICATION_FAILED: desc = "Verification Failed"; break;
      case IABHELPER_SEND_INTENT_FAILED: desc = "Send Intent Failed"; break;
      case IABHELPER_USER_CANCELLED: desc = "User Cancelled"; break;
      case IABHELPER_UNKNOWN_PURCHASE_RESPONSE: desc = "Unknown Purchase Response"; break;
      case IABHELPER_MISSING_TOKEN: desc = "Missing Token"; break;
      case IABHELPER_UNKNOWN_ERROR: desc = "Unknown Error"; break;
      default: desc = "Unknown"; break;
    }
    return code + ":" + desc;
  }

  /**
   * Only debug messages pass through here; the signature warnings call Log.w directly.
   */
  private void logDebug(String msg) {
    if (mDebugLog) {
      Log.d(mDebugTag, msg);
    }
  }
}
