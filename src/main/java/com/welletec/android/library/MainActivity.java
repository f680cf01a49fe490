/*
 * Hosts the game in a single Android activity that claims the process-wide Lifecycle.gActivity
 * slot; a second instance finishes at once, and most callbacks on a non-owning instance return
 * early. Lifecycle calls are forwarded to a LifecycleBuffer. startGame() marks the buffer's
 * precondition as met, and finding a blacklisted process marks it as broken. Start-up happens in
 * stages: onCreate shows the splash and requests run level 0; native initialisation calls
 * onNativeCodeInitialised, which requests run level 1; and readiness calls onNativeCodeReady,
 * which starts the game. The splash hides only when the game covers it and its minimum time has
 * passed.
 */
package com.welletec.android.library;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.Menu;
import android.view.WindowManager;

import com.welletec.android.config.BuildConfig;
import com.welletec.android.library.viewmanager.ViewManager;
import com.welletec.android.modules.ADFBannerAdView;
import com.welletec.android.modules.AnalyticsModule;
import com.welletec.fatappframework.FatAppAlerts;
import com.welletec.fatappframework.FatAppUtils;
import com.welletec.fatapptrunk.Lifecycle;
import com.welletec.fatapptrunk.lifecycle.LifecycleBuffer;
import com.welletec.fatapptrunk.lifecycle.LifecycleMultiActor;
import com.welletec.notifications.LocalNotification;

import java.lang.ref.WeakReference;

abstract public class MainActivity extends Activity
{
	private static final String kTag = "MainActivity";
	private static final boolean gLogLifecycle = true;

    /**
     * Minimum splash display time in milliseconds, counted from each onStart.
     */
    private static final int MINSPLASHTIME = 3000;

	static final int iabRequestCode = 65546;

    /**
     * The splash is hidden only when it is shown, its minimum time has run out (mSplashHasTime
     * false) and the game view no longer needs it as cover (mSplashIsCovering false).
     */
    protected boolean mSplashShown;
    protected boolean mSplashHasTime;
    protected boolean mSplashIsCovering;

    /**
     * Checked by deferred callbacks and by startGame, because these can run after onDestroy.
     */
    protected boolean mDestroyed = false;

	public final LifecycleMultiActor mLifecycleMultiActor = new LifecycleMultiActor();

    public ViewManager mViewManager = null;
    protected LifecycleBuffer mLifecycleBuffer;
    protected Runnable mSplashRunnable;
    protected Runnable mIntentResponse;

    /**
     * Notification details are filled in by mIntentResponse and cleared by
     * forwardLocalNotificationInfo or clearLocalNotificationInfo.
     */
    String mIncomingLNTag = null;
    String mIncomingLNIdentifier = null;
    boolean mIncomingLNLaunched = false;

    /**
     * Runs once when the class is loaded, before any instance is created.
     */
    static
    {
		AnalyticsModule.oneTimeInit(BuildConfig.getFlurryAppID(), false);
    }
    
    /**
     * Called from both the splash timer and startGame, so whichever finishes second hides the
     * splash; for example, if the game starts at 1.2 s, the splash stays until the 3000 ms timer
     * runs.
     */
    private void updateSplashVisibility()
    {
        if (mSplashShown && !mSplashHasTime && !mSplashIsCovering)
        {
            mViewManager.hideSplashScreen();
            // Clearing this makes any later call a no-op.
            mSplashShown = false;
        }
    }

	public void clearLocalNotificationInfo()
	{
		mIncomingLNTag = null;
		mIncomingLNIdentifier = null;
	}

	public void exitGame()
	{
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * Does nothing unless a tag is stored; mIncomingLNLaunched is not cleared here, so it keeps
	 * its last value.
	 */
	public void forwardLocalNotificationInfo()
	{
		if (mIncomingLNTag != null)
		{
			Gateway.inputLocalNotificationAction(mIncomingLNTag, mIncomingLNIdentifier, mIncomingLNLaunched);
			mIncomingLNTag = null;
			mIncomingLNIdentifier = null;
		}
	}

    protected String identityTail()
    {
        return FatAppUtils.getIdentityTail(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (gLogLifecycle)
        {
            Log.i(kTag, identityTail() + " onActivityResult");
        }
		// A duplicate instance that is finishing ignores the result.
		if (Lifecycle.gActivity != this)
		{
			return;
		}
        mLifecycleBuffer.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        if (gLogLifecycle)
        {
            Log.i(kTag, identityTail() + " onBackPressed");
        }
		if (Lifecycle.gActivity != this)
		{
			return;
		}
        // Before the game has started, Back always leaves the activity.
        if (mLifecycleBuffer.m_bPreconditionMet)
        {
			if (FatApp.gBlacklistedProcessDetected)
			{
				exitGame();
			}
			else
			{
				// When the buffer does not handle Back, the press goes to native code with uptime
				// in seconds; for example, 12345 ms becomes 12.345.
				if (!mLifecycleBuffer.onBackPressed())
				{
					// Held as a double so that dividing by 1000 keeps the fraction.
					double uptimeSeconds = SystemClock.uptimeMillis();
					uptimeSeconds /= 1000;
					Gateway.inputBackButtonPress(uptimeSeconds);
				}
			}
        }
        else
        {
            exitGame();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        if (gLogLifecycle)
        {
            Log.i(kTag, identityTail() + " onConfigurationChanged");
        }
		if (Lifecycle.gActivity != this)
		{
			return;
		}
        super.onConfigurationChanged(newConfig);
        mViewManager.onConfigurationChanged(newConfig);
    }
    
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
        if (gLogLifecycle)
        {
            Log.i(kTag, identityTail() + " onCreate");
        }
		super.onCreate(savedInstanceState);
       
        // Another instance already owns the shared state, so this one finishes with
        // RESULT_CANCELED before touching any of it.
        if (Lifecycle.gActivity != null)
        {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

		// Stays registered until onDestroy removes it, so every later intent delivered through
		// gLauncherIntent passes through it.
		mIntentResponse = new Runnable()
		{
			public void run()
			{
				Intent intent = Lifecycle.gLauncherIntent.mIntent;

				String tag = LocalNotification.readTag(intent);
				String identifier = LocalNotification.readNotificationId(intent);

				// An intent without a tag leaves any stored notification unchanged.
				if (tag != null)
				{
					// Stash the incoming notification details until the native code can take them.
					mIncomingLNTag = tag;
					mIncomingLNIdentifier = identifier;
					mIncomingLNLaunched = false;
				}
			}
		};
		Lifecycle.gLauncherIntent.addResponder(mIntentResponse);
		// Only a tag already stored at this point marks the notification as the one that launched
		// the activity; a tag stored later by the responder sets the flag back to false.
		mIncomingLNLaunched |= (mIncomingLNTag != null);
	       
        // Must exist before setContentView and before it is published as Lifecycle.gContentView.
        mViewManager = new ViewManager(this, getResources().getConfiguration());
        mViewManager.showSplashScreen();

        mSplashShown = true;
        mSplashHasTime = true;
        mSplashIsCovering = true;

        setContentView(ADFBannerAdView.encloseForBannerPlacement(this, mViewManager.getContentView()));
        
        mLifecycleBuffer = new LifecycleBuffer(mLifecycleMultiActor);
		// From here on, any new instance is rejected in onCreate and the guards in the other
		// callbacks let this one through.
		Lifecycle.gActivity = this;
		Lifecycle.gContentView = mViewManager;
        mLifecycleMultiActor.addActor(Lifecycle.gActors);
        // Actors are added before onCreate is forwarded through the buffer.
        mLifecycleBuffer.onCreate(savedInstanceState);

        Gateway.onActivityCreate(this);
        
        FatApp.mainThreadInitialise(null, null);
		// The engine starts at run level 0, after the launch options (DELAY_MAIN_LAUNCH) and a
		// 5 second wait for a native debugger (DEBUG) when those are built in.
		final Runnable mainLaunch = new Runnable()
		{
			public void run()
			{
				mViewManager.hideDelayForNativeDebuggerMessage();
				FatAppGameThread.requestRunLevel(0);
			}
		};
		// With DELAY_MAIN_LAUNCH, the option dialogs are shown first and mainLaunch runs as their
		// completion callback.
		Runnable launch = !BuildConfig.DELAY_MAIN_LAUNCH ? mainLaunch : new Runnable()
		{
			public void run()
			{
				new LaunchOptions(MainActivity.this, mainLaunch);
			}
		};
		// Debug builds wait 5000 ms on the handler before launching; other builds launch
		// immediately on this thread.
		if (BuildConfig.DEBUG)
		{
			mViewManager.showDelayForNativeDebuggerMessage();
			Lifecycle.gHandler.postDelayed(launch, 5000);
		}
		else
		{
			launch.run();
		}
        
		// When a blacklisted process has been detected, the native-initialised callback is never
		// registered, so the game never starts in this instance.
		if (!FatApp.gBlacklistedProcessDetected)
		{
            // A weak reference lets a pending callback skip a collected activity; mDestroyed
            // covers one that has been destroyed but not yet collected.
            final WeakReference<MainActivity> activityRef = new WeakReference<>(this);
            FatAppGameThread.runOnMainThreadWhenInitialised(new Runnable()
            {
                @Override
                public void run()
                {
                    MainActivity activity = activityRef.get();

                    if (activity != null && !activity.mDestroyed)
                    {
                        activity.onNativeCodeInitialised();
                    }
                }
            });
		}
        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}
	
	@Override
	public void onDestroy()
	{
        if (gLogLifecycle)
        {
            Log.i(kTag, identityTail() + " onDestroy");
        }

        // Set first so that pending callbacks and startGame stop before doing any work.
        mDestroyed = true;

        // Only the owner tears down shared state; a rejected duplicate just calls super.
        if (Lifecycle.gActivity == this)
        {
			Lifecycle.gLauncherIntent.removeResponder(mIntentResponse);
            mIntentResponse = null;

			FatApp.gGameRequestedAudioFocus = false;

            Gateway.onActivityDestroy();
            FatAppGameThread.requestRunLevel(0);

            mLifecycleBuffer.onDestroy();
			// Freeing the slot lets the next activity claim it in onCreate.
			Lifecycle.gActivity = null;
			Lifecycle.gContentView = null;
        }

        super.onDestroy();
	}

	/**
	 * Registers the readiness callback before the activity is passed to the native side.
	 */
	void onNativeCodeInitialised()
	{
        Log.i(kTag, identityTail() + " (onNativeCodeInitialised)");
    			
		FatAppGameThread.requestRunLevel(1);
		final WeakReference<MainActivity> activityRef = new WeakReference<>(this);
        FatAppGameThread.runOnMainThreadWhenReady(new Runnable()
        {
            @Override
            public void run()
            {
                MainActivity activity = activityRef.get();

                if (activity != null && !activity.mDestroyed)
                {
                    activity.onNativeCodeReady();
                }
            }
        });

		Gateway.nativeActivityCreate(NativeGateway.class, Lifecycle.gApplicationContext);
		FatApp.mainThreadActivityReady();
	}

    void onNativeCodeReady()
    {
        Log.i(kTag, identityTail() + " (onNativeCodeReady)");

        startGame();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // setIntent makes getIntent() return the newest intent, and deliver() passes it to the
        // registered responders, including mIntentResponse.
        setIntent(intent);
        Lifecycle.gLauncherIntent.deliver(intent);
    }

    @Override
    public void onPause()
    {
        if (gLogLifecycle)
        {
            Log.i(kTag, identityTail() + " onPause");
        }
        super.onPause();
		if (Lifecycle.gActivity != this)
		{
			return;
		}
        mLifecycleBuffer.onPause();
		// Focus given up here is requested again in onResume only if gGameRequestedAudioFocus is
		// set.
		FatApp.gAudioFocus.abandonAudioFocus();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if (gLogLifecycle)
        {
            Log.i(kTag, identityTail() + " onPrepareOptionsMenu");
        }
		if (Lifecycle.gActivity != this)
		{
			return false;
		}
        if (mLifecycleBuffer.m_bPreconditionMet)
        {
            // Every path returns false, so no menu is shown; the press only reaches native code,
            // as an uptime in seconds.
            double uptimeSeconds = SystemClock.uptimeMillis();
            uptimeSeconds /= 1000;
            Gateway.inputOptionsButtonPress(uptimeSeconds);
            return false;
        }
        else
        {
            return false;
        }
    }

    @Override
    public void onRestart()
    {
        if (gLogLifecycle)
        {
            Log.i(kTag, identityTail() + " onRestart");
        }
        super.onRestart();
		if (Lifecycle.gActivity != this)
		{
			return;
		}
        mLifecycleBuffer.onRestart();
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
		if (Lifecycle.gActivity != this)
		{
			return;
		}
        mLifecycleBuffer.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        if (gLogLifecycle)
        {
            Log.i(kTag, identityTail() + " onResume");
        }
        super.onResume();
		if (Lifecycle.gActivity != this)
		{
			return;
		}
        mLifecycleBuffer.onResume();

        if (mLifecycleBuffer.m_bPreconditionMet)
        {
			// The |= makes detection sticky: once a blacklisted process has been seen, the flag
			// stays set.
			FatApp.gBlacklistedProcessDetected |= FatApp.checkForBlacklistedProcesses(this);
			if (FatApp.gBlacklistedProcessDetected)
			{
		        // Breaking the precondition and discarding the game view means later Back presses
		        // take the exitGame path.
		        mLifecycleBuffer.preconditionBroken();
				mViewManager.discardGameView();
			}
		}

		mViewManager.onActivityResume(getWindow().getDecorView());

		if (FatApp.gGameRequestedAudioFocus)
		{
			FatApp.gAudioFocus.requestAudioFocus();
		}
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
		if (Lifecycle.gActivity != this)
		{
			return;
		}
        mLifecycleBuffer.onSaveInstanceState(outState);
    }

    @Override
    public void onStart()
    {
        if (gLogLifecycle)
        {
            Log.i(kTag, identityTail() + " onStart");
        }
        super.onStart();
		if (Lifecycle.gActivity != this)
		{
			return;
		}
        mLifecycleBuffer.onStart();

		// Each onStart posts a new timer, and only the timer still held in mSplashRunnable acts;
		// onStop clears the field, so an older timer does nothing. For example, a stop at 1 s and
		// a restart at 2 s start a new 3 s wait.
		if (mSplashHasTime)
		{
            final WeakReference<MainActivity> activityRef = new WeakReference<>(this);
			mSplashRunnable = new Runnable()
			{
                @Override
                public void run()
                {
                    MainActivity activity = activityRef.get();

                    if (activity != null && activity.mSplashRunnable == this)
                    {
                        activity.mSplashHasTime = false;
                        activity.updateSplashVisibility();
                    }
                }
            };
			Lifecycle.gHandler.postDelayed(mSplashRunnable, MINSPLASHTIME);
		}
    }

    @Override
    public void onStop()
    {
        if (gLogLifecycle)
        {
            Log.i(kTag, identityTail() + " onStop");
        }
        super.onStop();
		if (Lifecycle.gActivity != this)
		{
			return;
		}
        mLifecycleBuffer.onStop();

		// Cancels the pending splash timer through the identity check in its run().
		mSplashRunnable = null;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        if (gLogLifecycle)
        {
            Log.i(kTag, identityTail() + " onWindowFocusChanged");
        }
        super.onWindowFocusChanged(hasFocus);
		if (Lifecycle.gActivity != this)
		{
			return;
		}
        mLifecycleBuffer.onWindowFocusChanged(hasFocus);
        mViewManager.onWindowFocusChanged(hasFocus, getWindow().getDecorView());
    }

    /**
     * Order matters: keep the screen on, start the game view, clear the covering flag, try to hide
     * the splash, and only then mark the precondition as met, so input forwarding starts after the
     * view exists.
     */
    void startGame()
    {
        if (mDestroyed)
        {
            return;
        }

        FatAppAlerts.checkAutohaptic();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mViewManager.startGameViewController();

        mSplashIsCovering = false;

        updateSplashVisibility();
     
        mLifecycleBuffer.preconditionMet();
    }
}
