package com.welletec.fatappframework.billing.util;

/**
 * The outcome of an IabHelper operation: a response code (the store's, 0 and up, or one of
 * IabHelper's own, below -1000) and a message saying what happened.
 */
public class IabResult {

  int mResponse;
  String mMessage;

  /**
   * The message is followed by the code's description, e.g. "Unable to buy item (response: 4:Item
   * Unavailable)". With no message, the description alone is kept.
   */
  public IabResult(int response, String message) {
    mResponse = response;
    if (message == null || message.trim().length() == 0) {
      mMessage = IabHelper.getResponseDesc(response);
    } else {
      mMessage = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
    }
  }

  public int getResponse() { return mResponse; }
  public String getMessage() { return mMessage; }
  public boolean isSuccess() { return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK; }

  @Override
  public String toString() { return "IabResult: " + getMessage(); }
}
