// Stand-in for Google Play services' Task: the result of a call into the Play Games and Sign-In
// stand-ins. Every such task is already complete (a result or an exception); listeners are
// called on the main thread, after the call that adds them returns, as the real ones are.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {

	private final TResult mResult;
	private final Exception mException;

	/**
	 * A task that failed with exception, or, when exception is null, succeeded with result.
	 */
	public Task(TResult result, Exception exception) {
		mResult = result;
		mException = exception;
	}

	public boolean isSuccessful() {
		return mException == null;
	}

	public TResult getResult() {
		if (mException != null) {
			throw new RuntimeException(mException);
		}
		return mResult;
	}

	/**
	 * Throws the failure itself if it is of the given type.
	 */
	public <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X {
		if (exceptionType.isInstance(mException)) {
			throw exceptionType.cast(mException);
		}
		return getResult();
	}

	public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
		post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(Task.this);
			}
		});
		return this;
	}

	/**
	 * The task is already complete, so the activity's scope makes no difference here.
	 */
	public Task<TResult> addOnCompleteListener(Activity activity, OnCompleteListener<TResult> listener) {
		return addOnCompleteListener(listener);
	}

	public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
		if (isSuccessful()) {
			post(new Runnable() {
				@Override
				public void run() {
					listener.onSuccess(mResult);
				}
			});
		}
		return this;
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
