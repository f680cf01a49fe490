/*
 * Routes analytics from native code to Flurry and Countly. The static oneTimeInit, or u, must run
 * first: it sets the console logging flag and, given a key, starts Flurry and registers a
 * lifecycle actor for its sessions. Native requests then arrive through a to set the Countly
 * server, initialise with an app ID, and log events. Countly is started lazily by
 * evaluateCountlyInit whenever the requested server differs from the current one, which is checked
 * at init and on each start and stop. logEvent builds a segmentation map from key/value pairs and
 * sends the event to each enabled service selected by the mask bits.
 */
package com.welletec.android.modules;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.annotation.Keep;

import com.flurry.android.FlurryAgent;
import com.welletec.fatapptrunk.Lifecycle;
import com.welletec.fatapptrunk.NativeLibraries;
import com.welletec.fatapptrunk.lifecycle.DefaultLifecycleActor;

import ly.count.android.sdk.Countly;
import ly.count.android.sdk.DeviceId;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class AnalyticsModule {

    public static final int kEventUntimed = 0;
    public static final int kEventStartTime = 1;
    public static final int kEventEndTime = 2;
    /**
     * These are bit flags for logEvent's inMask; a mask of 3 selects both services.
     */
    public static final int kMaskFlurry = 1;
    public static final int kMaskCountly = 2;

    public static final int
            kRequestCountlyServer = 0,
            kRequestInit = 1,
            kRequestLogEvent = 2;

    /**
     * Set by oneTimeInit and read by MyLog and init to switch on console and Countly debug output.
     */
    private static boolean gEnableOutputToConsole = false;
    /**
     * This static flag is updated only by evaluateCountlyInit, and logEvent sends to Countly only
     * while it is true.
     */
    private static boolean gCountlyEnabled = false;
    private static boolean gFlurryEnabled = false;
    /**
     * Static, so it is shared by every instance. u and the public oneTimeInit overload check it,
     * so setup runs once.
     */
    private static boolean gOneTimeInitCalled = false;

    /**
     * Countly starts only when the requested server differs from the current one. Both start
     * empty, so nothing happens until a non-empty server is requested.
     */
    private String mRequestedCountlyServer = "";
    private String mCurrentCountlyServer = "";
    private String mCountlyAppID = "";

    /**
     * Relink exceptions are only printed, so the instance is still created when the relink fails.
     */
    AnalyticsModule() {
        try {
            NativeLibraries.PerformReLink(Lifecycle.gApplicationContext, "fatappanalytics");
        } catch (IOException e) {
            e.printStackTrace();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    static void MyLog(String inMessage)
    {
        if (gEnableOutputToConsole)
        {
            Log.i("FatApp", "Analytics:" + inMessage);
        }
    }

    // Handles requests coming from native code
    @Keep
    private void a(int request, Object[] params)
    {
        // The first two requests read a single string from params[0]. kRequestLogEvent expects, in
        // order, the mask, type, count, sum, name and the String[] of pairs.
        switch(request) {
            case kRequestCountlyServer:
                setCountlyServer((String) params[0]);
                break;
            case kRequestInit:
                init((String) params[0]);
                break;
            case kRequestLogEvent:
                logEvent((Integer)params[0], (Integer)params[1], (Integer)params[2], (Double)params[3], (String) params[4], (String[])params[5]);
                break;
        }
    }

    public static void oneTimeInit(String inFlurryApiKey, boolean inEnableOutputToConsole)
    {
        if (gOneTimeInitCalled == false)
        {
            // This entry uses the application context, whereas u passes the activity instead.
            oneTimeInit(inFlurryApiKey, inEnableOutputToConsole, Lifecycle.gApplicationContext);
        }
    }

    // One-time init using the activity as context
    @Keep
    public static void u(String inFlurryApiKey, boolean inEnableOutputToConsole)
    {
        if (gOneTimeInitCalled == false)
        {
            oneTimeInit(inFlurryApiKey, inEnableOutputToConsole, Lifecycle.gActivity);
        }
    }

    /**
     * This method does not check gOneTimeInitCalled itself; both public callers do. The flag is
     * set even when Flurry is skipped, so init can still proceed.
     */
    private static void oneTimeInit(String inFlurryApiKey, boolean inEnableOutputToConsole, Context inContext)
    {
        gEnableOutputToConsole = inEnableOutputToConsole;
        // Flurry starts only with a non-null, non-empty key; otherwise only a log line is written.
        if ((inFlurryApiKey != null) && (inFlurryApiKey.equals("") == false))
        {
            FlurryAgent.Builder flurryBuilder = new FlurryAgent.Builder()
                    .withLogEnabled(inEnableOutputToConsole);
            if (inEnableOutputToConsole)
            {
                flurryBuilder = flurryBuilder.withLogLevel(Log.INFO);
            }
            flurryBuilder.build(inContext, inFlurryApiKey);
            // Sessions open and close with the activity's start and stop through the shared
            // lifecycle actor list.
            Lifecycle.gActors.addActor(new DefaultLifecycleActor()
            {
                @Override
                public void onStart()
                {
                    FlurryAgent.onStartSession(Lifecycle.gActivity);
                }

                @Override
                public void onStop()
                {
                    FlurryAgent.onEndSession(Lifecycle.gActivity);
                }
            });
            gFlurryEnabled = true;
        }
        else
        {
            Log.i("FatApp", "Analytics:not initialising Flurry : flurry identifier has not been supplied");
        }

        gOneTimeInitCalled = true;
    }

    void setCountlyServer(String inServer)
    {
        mRequestedCountlyServer = inServer;
    }

    void init(String inApiKey)
    {
        // init must follow oneTimeInit; otherwise it logs and throws.
        if (!gOneTimeInitCalled)
        {
            Log.i("FatApp", "Analytics:developer error:oneTimeInit() not called");
            throw new RuntimeException();
        }
        if ((inApiKey != null) && (inApiKey.length() > 0))
        {
            if (gEnableOutputToConsole)
            {
                MyLog("enabling countly debug output");
                Countly.sharedInstance().setLoggingEnabled(true);
            }
            mCountlyAppID = inApiKey;
            // The server is re-evaluated on each start and stop, so a server set after init takes
            // effect at the next one. Evaluation runs before onStart and after onStop, so Countly
            // is initialised before a session begins.
            Lifecycle.gActors.addActor(new DefaultLifecycleActor()
            {
                @Override
                public void onStart()
                {
                    evaluateCountlyInit();
                    if (gCountlyEnabled)
                    {
                        Countly.sharedInstance().onStart(Lifecycle.gActivity);
                    }
                }

                @Override
                public void onStop()
                {
                    if (gCountlyEnabled)
                    {
                        Countly.sharedInstance().onStop();
                    }
                    evaluateCountlyInit();
                }
            });
            // It also evaluates once immediately, for a server requested before init.
            evaluateCountlyInit();
        }
        else
        {
            Log.i("FatApp", "Analytics:not initialising Countly : app ID has not been supplied");
        }
    }

    void logEvent(int inMask, int inEventType, int inCount, double inSum, String inEventName, String[] inMarkerPairs)
    {
        Map<String, String> segmentationData = new HashMap<String, String>();

        // Reads alternating key and value entries, stopping at a key with no value, an empty key
        // or an empty value, and dropping everything after it. For example, {level, 3, mode} gives
        // {level=3}, while {a, "", b, c} gives an empty map.
        for (int i = 0; i < inMarkerPairs.length;)
        {
            String key = inMarkerPairs[i];
            i++;
            if (i >= inMarkerPairs.length)
            {
                break;
            }
            if (key.length() == 0)
            {
                break;
            }
            String value = inMarkerPairs[i];
            i++;
            if (value.length() == 0)
            {
                break;
            }
            segmentationData.put(key, value);
        }
        MyLog("mask:" + inMask + ":event:" + inEventName);
        if ((inMask & kMaskFlurry) != 0)
        {
            if (gFlurryEnabled)
            {
                // Untimed and start-time events both go through logEvent, with the boolean
                // choosing a timed event. End-time events close the timed event by name.
                if (inEventType == kEventUntimed)
                {
                    MyLog("flurry:logEvent:" + FlurryAgent.logEvent(inEventName, segmentationData, false));
                }
                else if (inEventType == kEventStartTime)
                {
                    MyLog("flurry:logEvent:" + FlurryAgent.logEvent(inEventName, segmentationData, true));
                }
                else if (inEventType == kEventEndTime)
                {
                    FlurryAgent.endTimedEvent(inEventName, segmentationData);
                    MyLog("flurry:endTimedEvent");
                }
            }
        }
        if ((inMask & kMaskCountly) != 0)
        {
            if (gCountlyEnabled)
            {
                // Countly records only untimed events, so start and end types are dropped for it.
                if (inEventType == kEventUntimed)
                {
                    Countly.sharedInstance().recordEvent(inEventName, segmentationData, inCount, inSum);
                    MyLog("countly:recordEvent");
                }
            }
        }
    }

    void evaluateCountlyInit()
    {
        // This runs on every start and stop but acts only when the server changes. An empty
        // request just clears the flag. A non-empty one initialises the shared Countly instance
        // with the stored app ID and the advertising ID as the device ID type.
        if (mCurrentCountlyServer.equals(mRequestedCountlyServer) == false)
        {
            if (mRequestedCountlyServer.isEmpty())
            {
                MyLog("disabling logging to countly");
                gCountlyEnabled = false;
            }
            else
            {
                MyLog("enabling logging to countly server " + mRequestedCountlyServer);
                DeviceId.Type device_id_type = DeviceId.Type.ADVERTISING_ID;
                Countly.sharedInstance().init(Lifecycle.gApplicationContext, mRequestedCountlyServer, mCountlyAppID, null, device_id_type);
                gCountlyEnabled = true;
            }
            // Recording the applied server makes repeated evaluations no-ops until the request
            // changes again.
            mCurrentCountlyServer = mRequestedCountlyServer;
        }
    }
}
