/*
 * Wraps an IabResult as a checked exception: the result's message becomes the exception message,
 * and the whole result, including its response code, stays available through getResult().
 */
package com.welletec.fatappframework.billing.util;

public class IabException extends Exception {

  IabResult mResult;

  public IabException(IabResult r) {
    this(r, null);
  }
  public IabException(int response, String message) {
    this(new IabResult(response, message));
  }
  public IabException(IabResult r, Exception cause) {
    super(r.getMessage(), cause);
    mResult = r;
  }
  public IabException(int response, String message, Exception cause) {
    this(new IabResult(response, message), cause);
  }

  /** Returns the IabResult (and specifically, the response code) that caused the exception. */
  public IabResult getResult() { return mResult; }
}
