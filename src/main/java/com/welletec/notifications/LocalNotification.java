package com.welletec.notifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Local notifications set by the game. schedule() sets an alarm that brings the notification to
 * this receiver when it falls due; the notification it shows opens the app's launcher activity,
 * whose intent carries the notification's tag and id (readTag, readNotificationId).
 *
 * The game names a notification only by its message, so the message is its tag. Its id is a
 * number counted up from 1 across launches; it also tells the alarms and notifications apart.
 */
public class LocalNotification extends BroadcastReceiver {

	private static final String kPrefs = "com.welletec.notifications.LocalNotification";
	private static final String kNextId = "NextId";
	// Ids whose alarm is set and has not yet fallen due, so cancelAll can find them.
	private static final String kPending = "Pending";

	private static final String kExtraTitle = "com.welletec.notifications.title";
	private static final String kExtraMessage = "com.welletec.notifications.message";
	private static final String kExtraTag = "com.welletec.notifications.tag";
	private static final String kExtraId = "com.welletec.notifications.id";

	private static final String kChannel = "local_notifications";

	/**
	 * Shows the notification "days" days from today at hours:minutes, local time. A time already
	 * past is due at once.
	 */
	public static void schedule( Context context, String title, int days, String message, int hours, int minutes )
	{
		Calendar when = Calendar.getInstance();
		when.add( Calendar.DAY_OF_YEAR, days );
		when.set( Calendar.HOUR_OF_DAY, hours );
		when.set( Calendar.MINUTE, minutes );
		when.set( Calendar.SECOND, 0 );
		when.set( Calendar.MILLISECOND, 0 );

		int id = addPending( context );

		Intent intent = new Intent( context, LocalNotification.class );
		intent.putExtra( kExtraTitle, title );
		intent.putExtra( kExtraMessage, message );
		intent.putExtra( kExtraTag, message );
		intent.putExtra( kExtraId, Integer.toString( id ) );

		AlarmManager alarms = (AlarmManager) context.getSystemService( Context.ALARM_SERVICE );
		alarms.set( AlarmManager.RTC_WAKEUP, when.getTimeInMillis(), alarmIntent( context, id, intent ) );
	}

	/**
	 * Cancels every notification that has not yet fallen due. Ones already shown stay.
	 */
	public static void cancelAll( Context context )
	{
		AlarmManager alarms = (AlarmManager) context.getSystemService( Context.ALARM_SERVICE );
		for( String id : takeAllPending( context ) )
		{
			PendingIntent pi = alarmIntent( context, Integer.parseInt( id ), new Intent( context, LocalNotification.class ) );
			alarms.cancel( pi );
			pi.cancel();
		}
	}

	/**
	 * The tag of the notification that opened the app with this intent, or null.
	 */
	public static String readTag( Intent intent )
	{
		return intent.getStringExtra( kExtraTag );
	}

	public static String readNotificationId( Intent intent )
	{
		return intent.getStringExtra( kExtraId );
	}

	/**
	 * The alarm has fallen due: show the notification.
	 */
	@Override
	public void onReceive( Context context, Intent intent )
	{
		String id = readNotificationId( intent );
		removePending( context, id );

		Intent open = context.getPackageManager().getLaunchIntentForPackage( context.getPackageName() );
		open.putExtra( kExtraTag, readTag( intent ) );
		open.putExtra( kExtraId, id );
		PendingIntent content = PendingIntent.getActivity( context, Integer.parseInt( id ), open,
				PendingIntent.FLAG_UPDATE_CURRENT | immutableFlag() );

		NotificationManager manager = (NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE );
		Notification.Builder builder;
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
		{
			manager.createNotificationChannel( new NotificationChannel( kChannel, "Notifications", NotificationManager.IMPORTANCE_DEFAULT ) );
			builder = new Notification.Builder( context, kChannel );
		}
		else
		{
			builder = new Notification.Builder( context );
		}

		// The manifest gives the app no icon, and a notification needs one.
		int icon = context.getApplicationInfo().icon;
		if( icon == 0 )
		{
			icon = android.R.drawable.sym_def_app_icon;
		}

		builder.setSmallIcon( icon )
				.setContentTitle( intent.getStringExtra( kExtraTitle ) )
				.setContentText( intent.getStringExtra( kExtraMessage ) )
				.setContentIntent( content )
				.setAutoCancel( true );

		manager.notify( Integer.parseInt( id ), builder.build() );
	}

	/**
	 * Alarms are told apart by id; the intent's extras do not count when cancelling.
	 */
	private static PendingIntent alarmIntent( Context context, int id, Intent intent )
	{
		return PendingIntent.getBroadcast( context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | immutableFlag() );
	}

	private static int immutableFlag()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
	}

	private static SharedPreferences prefs( Context context )
	{
		return context.getSharedPreferences( kPrefs, Context.MODE_PRIVATE );
	}

	private static synchronized int addPending( Context context )
	{
		SharedPreferences prefs = prefs( context );
		int id = prefs.getInt( kNextId, 1 );
		Set<String> pending = new HashSet<>( prefs.getStringSet( kPending, Collections.<String>emptySet() ) );
		pending.add( Integer.toString( id ) );
		prefs.edit().putInt( kNextId, id + 1 ).putStringSet( kPending, pending ).commit();
		return id;
	}

	private static synchronized void removePending( Context context, String id )
	{
		SharedPreferences prefs = prefs( context );
		Set<String> pending = new HashSet<>( prefs.getStringSet( kPending, Collections.<String>emptySet() ) );
		pending.remove( id );
		prefs.edit().putStringSet( kPending, pending ).commit();
	}

	private static synchronized Set<String> takeAllPending( Context context )
	{
		SharedPreferences prefs = prefs( context );
		Set<String> pending = new HashSet<>( prefs.getStringSet( kPending, Collections.<String>emptySet() ) );
		prefs.edit().remove( kPending ).commit();
		return pending;
	}
}
