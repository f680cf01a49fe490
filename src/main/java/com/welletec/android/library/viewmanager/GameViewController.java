/*
 * Keeps audio, rendering and the game's paused state in step with the activity lifecycle and
 * window focus. Lifecycle callbacks and the low-battery listener set a few flags and then call
 * interpretControllerState. Between onCreate and onDestroy, the same method is also registered as
 * an app-state task with the main-thread handler, so shared flags such as frame drawn, audio ready
 * and audio resource failure can trigger it. Each resource has its own flag, so resume and pause
 * calls go out only on a change. The GL view is driven through its onResume and onPause, and the
 * game through Gateway.mainThreadPauseResume.
 */
package com.welletec.android.library.viewmanager;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;

import com.welletec.android.library.AudioResourceWarning;
import com.welletec.android.library.FatApp;
import com.welletec.android.library.Gateway;
import com.welletec.android.library.LowBatteryWarning;
import com.welletec.android.library.MainActivity;
import com.welletec.fatappframework.FatAppProcess;
import com.welletec.fatappframework.FatAppUtils;
import com.welletec.fatapptrunk.lifecycle.DefaultLifecycleActor;

public class GameViewController extends DefaultLifecycleActor
        implements LowBatteryWarning.Listener {
    private static final String kTag = "GameViewController";

    /**
     * This is false, so none of the lifecycle Log.i calls run.
     */
    private boolean gLogLifecycle = false;
    final private MainActivity mActivity;
    final private GLView mView;

    /**
     * Kept so onDestroy removes the same runnable that onCreate added to the handler.
     */
    private Runnable mAppStateTask;

    /**
     * Each flag records whether its resume action has been done, so interpretControllerState acts
     * only on transitions and never resumes or pauses twice.
     */
    private boolean mAudioResumed;
    private boolean mAudioWarningIssued;
    private boolean mControllerResumed;
    private boolean mGameResumed;
    private boolean mRenderResumed;
    private boolean mWindowHasFocus;

    private LowBatteryWarning mLowBatteryWarning;
    private SensorManager mSensorMgr;

    public GameViewController(MainActivity activity, GLView view) {
        if (gLogLifecycle) {
            Log.i(kTag, identityTail() + " <init>");
        }

        mSensorMgr = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        mLowBatteryWarning = new LowBatteryWarning(activity, this);
        mActivity = activity;
        mView = view;
    }

    protected String identityTail() {
        return FatAppUtils.getIdentityTail(this);
    }

    /**
     * Brings audio, rendering and the game's pause/resume state in line with
     * the activity state (mControllerResumed), the window focus, and the
     * app state flags (frame drawn, audio ready, audio resource failure).
     */
    void interpretControllerState() {
        // While the controller is resumed, audio is resumed once a frame has
        // been drawn and audio is ready, and rendering is resumed once the
        // window has focus.

        if (mControllerResumed) {
            // Audio waits for the first drawn frame as well as audio readiness; the renderer sets
            // mFrameDrawn after Gateway reports a drawn frame.
            if (!mAudioResumed) {
                if (FatApp.gAppState.mFrameDrawn && FatApp.gAppState.mAudioReady) {
                    mActivity.forwardLocalNotificationInfo();

                    FatApp.gAudioManager.onAudioResume();
                    mAudioResumed = true;
                }
            }

            // The warning dialog appears at most once per render resume, because the flag is
            // cleared only when rendering pauses.
            if (!mAudioWarningIssued) {
                if (FatApp.gAppState.mAudioResourceFailure) {
                    AudioResourceWarning.presentDialog();
                    mAudioWarningIssued = true;
                }
            }

            // Rendering is started if it has not already been started.

            if (!mRenderResumed) {
                // Without focus, rendering stays paused; onWindowFocusChanged reruns this method
                // when focus arrives.
                if (mWindowHasFocus) {
                    if (gLogLifecycle) {
                        Log.i(kTag, identityTail() + " render resume");
                    }
                    mView.onResume();
                    mRenderResumed = true;
                }
            }
        } else {
            // Renderer control is stopped if it has been started
            if (mRenderResumed) {
                if (gLogLifecycle) {
                    Log.i(kTag, identityTail() + " pause render");
                }
                // mFrameDrawn is cleared right after the view pauses, so after the next resume the
                // audio branch waits for a fresh frame.
                mView.onPause();

                // A new frame must be drawn before audio resumes again.
                FatApp.gAppState.mFrameDrawn = false;

                mRenderResumed = false;
                mAudioWarningIssued = false;
            }

            // Audio control is relinquished if it has been given.
            if (mAudioResumed) {
                mActivity.clearLocalNotificationInfo();

                FatApp.gAudioManager.onAudioPause();
                mAudioResumed = false;
            }
        }

        // The game runs only while rendering is resumed and the window has focus.
        boolean want = false;

        // Resumed with focus gives true. Losing focus leaves mRenderResumed true but want false,
        // so the game pauses while the GL view keeps rendering.
        want = mRenderResumed && mWindowHasFocus;

        if (mGameResumed) {
            if (!want) {
                Gateway.mainThreadPauseResume(false);
                mGameResumed = false;
            }
        } else {
            if (!mGameResumed && want) {
                // Resume game
                Gateway.mainThreadPauseResume(true);
                mGameResumed = true;
            }
        }
    }
    /**
     * Activity callbacks
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (gLogLifecycle) {
            Log.i(kTag, identityTail() + " onCreate");
        }

        // The runnable calls back into this controller so the handler can re-evaluate state;
        // onDestroy removes it.
        mAppStateTask = new Runnable() {
            public void run() {
                interpretControllerState();
            }
        };
        FatApp.gMainThreadHandler.addAppStateTask(mAppStateTask);
    }

    @Override
    public void onDestroy() {
        if (gLogLifecycle) {
            Log.i(kTag, identityTail() + " onDestroy");
        }

        FatApp.gMainThreadHandler.removeAppStateTask(mAppStateTask);

        // On destroy, only the view is paused if still running; audio and game flags are left as
        // they are.
        if (mRenderResumed) {
            mView.onPause();
            mRenderResumed = false;
        }
    }

    @Override
    public void onLowBatteryWarning() {
        if (gLogLifecycle) {
            Log.i(kTag, identityTail() + " onLowBatteryWarning");
        }

        // Simulate a pause/resume cycle of a running game.

        if (mGameResumed) {
            // Only a running game gets this pause then resume pair, and mGameResumed ends true as
            // it began.
            mGameResumed = false;
            Gateway.mainThreadPauseResume(mGameResumed);
            mGameResumed = true;
            Gateway.mainThreadPauseResume(mGameResumed);
        }
    }

    @Override
    public void onPause() {
        if (gLogLifecycle) {
            Log.i(kTag, identityTail() + " onPause");
        }

        // The audio manager, battery receiver and accelerometer listener are released first.
        // Re-evaluating with mControllerResumed false then pauses rendering, which makes want
        // false and pauses the game, and it also pauses audio.
        FatApp.gAudioManager.onActivityPause();
        mLowBatteryWarning.unregister();
        mSensorMgr.unregisterListener(FatAppProcess.getInstance().mInputQueue);

        mControllerResumed = false;
        interpretControllerState();
    }

    @Override
    public void onRestart() {
        if (gLogLifecycle) {
            Log.i(kTag, identityTail() + " onRestart");
        }
    }

    @Override
    public void onResume() {
        if (gLogLifecycle) {
            Log.i(kTag, identityTail() + " onResume");
        }

        // register app's input event queue
        FatApp.gAudioManager.onActivityResume();
        // The shared input queue receives accelerometer readings at game rate while the activity
        // is resumed; onPause unregisters it.
        mSensorMgr.registerListener(FatAppProcess.getInstance().mInputQueue,
                mSensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_GAME
        );
        mLowBatteryWarning.register();

        mControllerResumed = true;
        interpretControllerState();
    }

    @Override
    public void onStart() {
        if (gLogLifecycle) {
            Log.i(kTag, identityTail() + " onStart");
        }
    }

    @Override
    public void onStop() {
        if (gLogLifecycle) {
            Log.i(kTag, identityTail() + " onStop");
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (gLogLifecycle) {
            Log.i(kTag, identityTail() + " onWindowFocusChanged:" + hasFocus);
        }

        // Focus alone can resume rendering and the game once the controller is resumed, or pause
        // the game while rendering continues.
        mWindowHasFocus = hasFocus;
        interpretControllerState();
    }
}
