/*
 * Static entry points that reach Android services for the rest of the app: they read the locale,
 * check installed packages, schedule or cancel local notifications, open links and leave the app.
 * Calls that start activities for links are queued through Gateway.queueEvent, and the
 * initialisation result is posted to the main thread handler in FatApp.
 */
package com.welletec.android.library;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.annotation.Keep;

import com.welletec.fatapptrunk.Lifecycle;
import com.welletec.notifications.LocalNotification;

import java.util.Locale;

@Keep
class NativeGateway
{
    public static void cancelAllLocalNotifications()
    {
        LocalNotification.cancelAll( Gateway.getActivity().getApplicationContext() );
    }

    public static String getCurrentLanguage()
    {
        return Locale.getDefault().getLanguage();
    }

    /**
     * getLaunchIntentForPackage returns null when the package is missing or has no launchable
     * activity, so both count as not installed.
     */
    public static boolean isAppInstalled( String target )
    {
        PackageManager pm = Lifecycle.gActivity.getPackageManager();
        Intent i = pm.getLaunchIntentForPackage( target );
        return i != null;
    }

    public static void openMarket( final String theURL )
    {
        Gateway.queueEvent( new Runnable()
        {
            public void run()
            {
                Intent i = new Intent( Intent.ACTION_VIEW, Uri.parse( theURL ) );
                Gateway.getActivity().startActivity( i );
            }
        });
    }

    public static void openURL( final String theURL )
    {
        Gateway.queueEvent( new Runnable()
        {
            public void run()
            {
                Intent i = new Intent( Intent.ACTION_VIEW, Uri.parse( theURL ) );
                // The chooser, titled "webPage", lets the user pick which app opens the link,
                // while openMarket hands the intent straight to the default handler.
                Gateway.getActivity().startActivity(Intent.createChooser(i, "webPage"));
            }
        } );
    }

    public static void postInitialisationOnMainThread( final boolean initialised )
    {
        FatApp.gMainThreadHandler.post(new Runnable()
        {
            public void run()
            {
                Gateway.mainThreadOnInitialisation( initialised );
            }
        } );
    }

    /**
     * Each notification gets the fixed title "untitled"; the delay is in days, and the time of day
     * is given by theHours and theMinutes.
     */
    public static void queueLocalNotification( int theDaysDelay, String theMessage, int theHours, int theMinutes )
    {
        LocalNotification.schedule(
                Gateway.getActivity().getApplicationContext(),
                "untitled",
                theDaysDelay,
                theMessage,
                theHours,
                theMinutes );
    }

    public static void requestToExit( boolean ask )
    {
        if( ask )
        {
            RequestExitConfirmation.askForConfirmation();
        }
        else
        {
            // Without confirmation the home screen is brought forward as a new task, which moves
            // the app to the background rather than closing it.
            Intent startMain = new Intent( Intent.ACTION_MAIN );
            startMain.addCategory( Intent.CATEGORY_HOME );
            startMain.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
            Gateway.getActivity().startActivity( startMain );
        }
    }
}
