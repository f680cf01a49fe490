/*
 * Static key-value store over the game-save SharedPreferences from FatAppProcess. Reads go
 * straight to the preferences. Writes are staged in one shared Editor and only take effect when
 * commit writes them synchronously and starts a new batch. gMonitor serializes every access. The
 * static block needs FatAppProcess.asyncInit to have opened the container before this class is
 * first used; otherwise getGameSaveContainer returns null and edit() throws.
 */
package com.welletec.fatappframework;

import android.content.SharedPreferences;

import androidx.annotation.Keep;

public class FatAppLocalSaveContainer {

	private final static SharedPreferences gContainer ;
	private static SharedPreferences.Editor gEditor ;
	private static final Object gMonitor = new Object();

	static
	{
		synchronized ( gMonitor ) {
			gContainer = FatAppProcess.getInstance().getGameSaveContainer();
			gEditor = gContainer.edit();
		}
	}

	@Keep
	public static void commit()
	{
		synchronized ( gMonitor ) {
			gEditor.commit();
			// A fresh editor is started, so later puts form the next batch.
			gEditor = gContainer.edit();
		}
	}

	@Keep
	public static boolean contains( String key )
	{
		synchronized ( gMonitor ){
			// Staged writes are not visible to any getter here until commit.
			return gContainer.contains( key ) ;
		}
	}

	@Keep
	public static boolean getBool( String key )
	{
		synchronized ( gMonitor ){
			// Missing keys read as false, 0 or null below, following these defaults.
			return gContainer.getBoolean( key, false ) ;
		}
	}

	@Keep
	public static double getDouble( String key )
	{
		synchronized ( gMonitor ){
			// A missing key gives bits 0, which is 0.0; raw bits round-trip every double exactly,
			// including NaN payloads.
			return Double.longBitsToDouble( gContainer.getLong( key, 0 ) ) ;
		}
	}

	@Keep
	public static int getInteger( String key )
	{
		synchronized ( gMonitor ){
			return gContainer.getInt( key, 0 );
		}
	}

	@Keep
	public static String getString( String key )
	{
		synchronized ( gMonitor ){
			return gContainer.getString( key, null );
		}
	}

	@Keep
	public static void remove( String key )
	{
		synchronized ( gMonitor ) {
			// Removal is staged like the setters and applied at commit.
			gEditor.remove(key);
		}
	}

	@Keep
	public static void setBool( String key, boolean value	)
	{
		synchronized ( gMonitor ){
			gEditor.putBoolean(	key, value ) ;
		}
	}

	@Keep
	public static void setDouble( String key, double value	)
	{
		// Doubles are stored as their raw long bit patterns.
		long l = Double.doubleToRawLongBits( value ) ;
		synchronized ( gMonitor ) {
			gEditor.putLong(key, l);
		}
	}

	@Keep
	public static void setInteger( String key, int value	)
	{
		synchronized ( gMonitor ){
			gEditor.putInt(	key, value ) ;
		}
	}

	@Keep
	public static void setString( String key, String value	)
	{
		synchronized ( gMonitor ){
			gEditor.putString(	key, value ) ;
		}
	}
}
