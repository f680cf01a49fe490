/*
 * Root frame layout of the activity. It holds the GL view and, on request, a splash view and a
 * debugger-delay message on top. An inner manager counts splash requests. The first show adds a
 * SplashScreenView when the app has a drawable named splash, and the hide that brings the count
 * back to zero releases it. On KitKat and later the window is kept in immersive full screen, and
 * the system bars are hidden again after a delay whenever they reappear while the window has
 * focus. Configuration changes run the registered orientation tasks only when the orientation
 * differs from the last one seen.
 */
package com.welletec.android.library.viewmanager;

import android.annotation.TargetApi;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.welletec.android.library.MainActivity;
import com.welletec.fatapptrunk.Lifecycle;

import java.util.ArrayList;

public class ViewManager extends FrameLayout
{
	final private static String kTag = "ViewManager";

	final private static boolean kLogCoverScreenTiming = true;
	final private static boolean kLogOrientationActivity = true;
	protected int mOrientation;
	/**
	 * These run in insertion order on the thread that delivers onConfigurationChanged.
	 * SplashScreenView adds its own entry and removes it on release.
	 */
	public ArrayList<Runnable> mOrientationChangeTasks = new ArrayList<Runnable>(); 

	/**
	 * Private implementation of CoverManager
	 */

	private class CoverScreenManager
	{
		public void decRequest()
		{
			// Hides pair with shows. Two shows then two hides take the count through 1, 2, 1, 0,
			// and only the last hide releases the splash. A hide with no prior show takes the
			// count to -1, and the next show then only raises it to 0 without adding a splash.
			--mRequestCount;

			if (0 == mRequestCount)
			{
				if (kLogCoverScreenTiming)
					Log.i(kTag, "hideCover action");

				if (null != mScreenView)
				{
					mScreenView.release();
					mScreenView = null;
				}
			}
		}

		public void hideNativeDebuggerMessage()
		{
			if (null != mNativeDebuggerMessageView)
			{
				removeView(mNativeDebuggerMessageView);
				mNativeDebuggerMessageView = null;
			}
		}

		public void incRequest()
		{
			// Post-increment tests the old value, so only the request that raises the count from
			// zero builds the splash view.
			if (0 == mRequestCount++)
			{
				if (kLogCoverScreenTiming)
					Log.i(kTag, "showCover action");

				// Show the splash drawable if the app provides one
				int splashImageId = mActivity
						.getResources().getIdentifier(
								"splash", "drawable",
								mActivity.getPackageName());
				// getIdentifier returns 0 when no such drawable exists; the count still rises, but
				// nothing is shown.
				if (0 != splashImageId)
				{
					mScreenView = new SplashScreenView(mActivity,
							ViewManager.this, splashImageId);
					mScreenView.show();
				}
			}
		}

		public void showNativeDebuggerMessage()
		{
			// A second show while the message is up does nothing, and hide does nothing when the
			// message is not shown.
			if (null == mNativeDebuggerMessageView)
			{
				TextView messageView = new TextView(
						mActivity);
				messageView
						.setLayoutParams(new ViewGroup.LayoutParams(
								LayoutParams.WRAP_CONTENT,
								LayoutParams.WRAP_CONTENT));
				messageView.setBackgroundColor(Color.RED);
				messageView.setTextColor(Color.WHITE);

				messageView.setGravity(Gravity.CENTER);
				messageView.setTextSize(
						TypedValue.COMPLEX_UNIT_DIP, 48);
				messageView.setText("5 second delay for native debugger to connect...");
				addView(messageView);
				mNativeDebuggerMessageView = messageView;
			}
		}

		private View mNativeDebuggerMessageView;

		private int mRequestCount;
		private SplashScreenView mScreenView;
	}

	final private static int kHideSystemUIDelay = 500;

	final public MainActivity mActivity;

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void hideSystemUI_API19 (View decorView) {

		// Only an attached view is changed. The first call hides the bars without the immersive
		// flag, and the second adds IMMERSIVE_STICKY, so a swipe brings the bars back only
		// briefly.
		if (decorView.isAttachedToWindow())
		{
			decorView.setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE|
							View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|
							View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|
							View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|
							View.SYSTEM_UI_FLAG_FULLSCREEN);

			decorView.setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE|
							View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|
							View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|
							View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|
							View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|
							View.SYSTEM_UI_FLAG_FULLSCREEN);
		}
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void initSystemUI_API19 (final View decorView) {

		// At start only layout flags are set, so content is laid out behind the bars; the bars
		// themselves are hidden once focus arrives.
		decorView.setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

		decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
		{
			public void onSystemUiVisibilityChange(int visibility)
			{
				// A cleared FULLSCREEN flag means the bars are visible again, so hiding is queued
				// rather than done at once.
				if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
				{
					queueHideSystemUI(decorView);
				}
			}
		});
	}

	final private CoverScreenManager mCoverManager;

	private GLView mGLView;

	private boolean mHasFocus;

	private Runnable mSystemUIRunnable;

	public ViewManager(MainActivity activity, Configuration config) {
		super(activity);
		// Seeded from the starting configuration so the first change event is compared against it.
		mOrientation = config.orientation;
		mActivity = activity;
		mCoverManager = new CoverScreenManager();

		setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		mGLView = new GLView(activity);
		addView(mGLView);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			initSystemUI_API19(mActivity.getWindow().getDecorView());
		}
	}

	/**
	 * Repeated calls do nothing once mGLView is null.
	 */
	public void discardGameView() {
		if (null != mGLView) {
			removeView(mGLView);
			mGLView = null;
		}
	}

	public void hideDelayForNativeDebuggerMessage()
	{
		mCoverManager.hideNativeDebuggerMessage();
	}

	public void hideSplashScreen()
	{
		mCoverManager.decRequest();
	}

	public void onActivityResume(View anyViewSolelyForGettingRotation) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// Bars are hidden on resume only if the window already has focus; the passed view is
			// the one whose flags are set.
			if (mHasFocus) {
				hideSystemUI_API19(anyViewSolelyForGettingRotation);
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (kLogOrientationActivity) {
			Log.i(kTag, "orientation change " + newConfig.orientation);
		}

		// Repeat notifications with the same orientation run no tasks.
		if (mOrientation != newConfig.orientation) {
			mOrientation = newConfig.orientation;

			for (Runnable r : mOrientationChangeTasks) {
				r.run();
			}
		}
	}

	private void queueHideSystemUI(final View decorView) {
		// Each call replaces mSystemUIRunnable, but earlier posted runnables are not cancelled and
		// still run. Focus is checked when a runnable runs 500 ms later, not when it is queued.
		mSystemUIRunnable = new Runnable()
		{
			public void run()
			{
				if (mHasFocus)
				{
					hideSystemUI_API19(decorView);
				}
			}
		};

		Lifecycle.gHandler.postDelayed(mSystemUIRunnable,
				kHideSystemUIDelay);
	}

	public void onWindowFocusChanged(boolean hasFocus,
			View anyViewSolelyForGettingRotation) {
		// Focus is stored before hiding, so queued runnables and onActivityResume see the current
		// value.
		mHasFocus = hasFocus;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			if (mHasFocus) {
				hideSystemUI_API19(anyViewSolelyForGettingRotation);
			}
		}
	}

	public void showDelayForNativeDebuggerMessage()
	{
		mCoverManager.showNativeDebuggerMessage();
	}

	public void showSplashScreen()
	{
		mCoverManager.incRequest();
	}

	public void startGameViewController() {
		// The controller receives the current mGLView, which is null after discardGameView, and is
		// added as a lifecycle actor of the activity.
		mActivity.mLifecycleMultiActor
				.addActor(new GameViewController(mActivity, mGLView));
	}

	public View getContentView() {
		return this;
	}
}
