/*
 * Process-wide singleton that holds integer-keyed config strings, the game-save preferences, the
 * bundle version and the input queue. The static block turns off HTTP keep-alive before creating
 * the instance. asyncInit has to run after Lifecycle has its application context and activity. It
 * fills config keys 4122, 16553 and 20010, records the version code, opens the game-save
 * preferences and then relinks the native libraries. The private static accessors hand out the
 * context, the main handler and config lookups. mConfigMonitor guards the config map.
 */
package com.welletec.fatappframework;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.Display;

import androidx.annotation.Keep;

import com.welletec.fatapptrunk.Lifecycle;
import com.welletec.fatapptrunk.NativeLibraries;

import java.io.IOException;
import java.util.UUID;

public class FatAppProcess {

	/**
	 * Null until asyncInit opens it; FatAppLocalSaveContainer reads it once when that class loads.
	 */
	private SharedPreferences mGameSaveContainer ;
	private String mGameSaveContainerName ;
	/**
	 * Version code from the package manager; stays 0 until asyncInit runs or if the lookup fails.
	 */
	private int mBundleVersion ;

	// Looks up config strings on the native side
	public native String[] b( int[] keys ) ;
	/* package */ static native void e();

	private final Object mConfigMonitor = new Object() ;
	/**
	 * Key to value; read by getConfigString, g(int[]) and, through the app-name key,
	 * FatAppDownload's User-Agent prefix.
	 */
	private final SparseArray<String> mConfigStringMap = new SparseArray<>( 16 ) ;

	private static final FatAppProcess gInstance ;
	public final InputQueue mInputQueue = new InputQueue();

	static {
		System.setProperty("http.keepAlive", "false");
		gInstance = new FatAppProcess() ;
	}

	public void appendConfigString( int key , String value ){
		synchronized( mConfigMonitor ){
			// SparseArray.append behaves like put for a key that is not the largest, so a repeated
			// key replaces its value.
			mConfigStringMap.append( key , value ) ;
		}
	}

	// Application context, for native callers
	@Keep
	private static Object d(){
		return Lifecycle.gApplicationContext ;
	}

	// Main thread handler, for native callers
	@Keep
	private static Handler g(){
		return Lifecycle.gHandler ;
	}

	// Config strings for the given keys, for native callers
	@Keep
	private static String[] g( int[] keys ){
		// Returns one entry per key, in order, with null for absent keys; the single lock makes
		// the batch one consistent snapshot.
		String[] values = new String[ keys.length ] ;
		synchronized( gInstance.mConfigMonitor ){
			for( int i = 0 ; i < keys.length ; i++ ){
				values[ i ] = gInstance.mConfigStringMap.get( keys[ i ] ) ;
			}
		}
		return values ;
	}

	public void asyncInit(){
		Context ctx = Lifecycle.gApplicationContext ;

		SharedPreferences prefs = ctx.getSharedPreferences( "com.welletec.android.framework.FatAppProcess" , Context.MODE_PRIVATE );

		Resources resources = ctx.getResources();
		String package_name = ctx.getPackageName() ;

		// Needs Lifecycle.gActivity to be set; the display is handed to the input queue.
		Display display = Lifecycle.gActivity.getWindowManager().getDefaultDisplay() ;
		mInputQueue.mDisplay = display ;

		int bundle_version ;
		synchronized( mConfigMonitor ){
			{ // UNIQUE USER ID
				// Generated once and committed synchronously, so later launches read back the same
				// id.
				String unique_user_id = prefs.getString("UniqueUserID", null );
				if (unique_user_id == null) {
					SharedPreferences.Editor editor = prefs.edit();
					unique_user_id = UUID.randomUUID().toString();
					editor.putString("UniqueUserID", unique_user_id);
					editor.commit();
				}
				mConfigStringMap.append(4122, unique_user_id);
			}

			{ // APP NAME
				int stringId = resources.getIdentifier( "app_name" , "string" ,	package_name ) ;
				// getIdentifier returns 0 when there is no app_name string, giving "??".
				String app_name = stringId == 0 ? "??" : resources.getString( stringId ) ;

				mConfigStringMap.append( 16553 , app_name ) ;
			}

			{ // BUILD VERSION CODE
				// Stays 0 when the package lookup fails.
				bundle_version = 0 ;
				try {
					PackageInfo pinfo =	ctx.getPackageManager().getPackageInfo(	package_name ,0	);
					bundle_version = pinfo.versionCode ;
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}

			{ // BUILD API VERSION STRING
				String string = "";
				try {
					PackageInfo pinfo =	ctx.getPackageManager().getPackageInfo(	package_name ,0	);
					string = pinfo.versionName ;
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				// Empty string when the lookup fails.
				mConfigStringMap.append(20010,string);
			}
		}
		
		// setGameSaveContainerName only takes effect if called before this; the default is the
		// activity's local class name plus "$gamesave".
		if( null == mGameSaveContainerName ){
			mGameSaveContainerName = Lifecycle.gActivity.getLocalClassName() + "$gamesave" ;
		}
		mGameSaveContainer = ctx.getSharedPreferences( mGameSaveContainerName , Context.MODE_PRIVATE ) ;
		mBundleVersion = bundle_version ;

		// Errors are printed and initialization still counts as finished.
		try {
			NativeLibraries.PerformReLink(Lifecycle.gApplicationContext, "fatapp", new String[]{
					"FatApp"
			});
			NativeLibraries.PerformReLink(Lifecycle.gApplicationContext, "fatapptrunk");
		} catch ( IOException|PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	public static FatAppProcess getInstance(){
		return gInstance ;
	}

	public int getBundleVersion(){
		return mBundleVersion ;
	}

	public String getConfigString( int key ) {
		synchronized( mConfigMonitor ){
			return mConfigStringMap.get( key ) ;
		}
	}

	public SharedPreferences getGameSaveContainer() {
		return mGameSaveContainer ;
	}

	public String getNativeConfigString( int k ){
		// Wraps the key in a one-element array and returns the first element of b's result.
		return b( new int[]{ k } )[ 0 ] ;
	}

	public void setGameSaveContainerName( String name ){
		// Read only by asyncInit, so set the name before it runs.
		mGameSaveContainerName = name ;
	}

	private static native void h( Runnable r ) ;

	// Wraps a native callback pointer in a Runnable
	@Keep
	private static Runnable i(final long cb ){

		// Each run passes cb unchanged to c.
		return new Runnable() {
			@Override
			public void run(){
				c(cb);
			}
		} ;
	}

	private static native void c( long cb ) ;

	public static void throwExceptionIfNotOnMainThread(){

		// A thread without a looper has null here and also throws.
		if( Looper.myLooper() != Looper.getMainLooper() ){
			throw new RuntimeException("Only expecting calls from main thread.");
		}
	}
}
