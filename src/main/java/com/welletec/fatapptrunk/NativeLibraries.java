/*
 * Loads a group of native libraries through ReLinker and keeps a text file in the cache directory
 * recording which app version last forced loading of each group. The file holds one
 * "libraryName:versionCode:versionName" line per group. When the group's line is missing or
 * differs from the installed package, loading is forced and the line is rewritten. The
 * two-argument PerformReLink reads the file list from an asset and delegates to the three-argument
 * one.
 */
package com.welletec.fatapptrunk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.annotation.Keep;

import com.getkeepsafe.relinker.ReLinker;
import com.getkeepsafe.relinker.ReLinkerInstance;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

public class NativeLibraries {

	/**
	 * Loads each file in fileNames through the relinker. relinker.force() is called first only when
	 * the cache has no "libraryName:version" line matching the installed package.
	 */
	@Keep
	public static void PerformReLink ( Context context, String libraryName, String[] fileNames ) throws IOException, PackageManager.NameNotFoundException
	{
		PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		// Both versionCode and versionName make up the key, for example "12:1.4.0", so a change to
		// either one forces a relink.
		String version = pinfo.versionCode + ":" + pinfo.versionName;
		
		List<String> lines = new ArrayList<String>();
		int lineForLibrary = -1;
		boolean bNeedReLink = true;

		File cacheFile = new File( context.getCacheDir(), "fatapp_relink_cache.txt");

		if( cacheFile.exists() )
		{
			String libPrefix = libraryName + ":";
			lines = readNonEmptyLinesFromStream( new FileInputStream ( cacheFile ) );

			for( int nLine = 0; nLine < lines.size(); ++nLine )
			{
				// Only the first line with this prefix counts; its index is kept so that line can
				// be replaced in place.
				if( lines.get(nLine).startsWith( libPrefix ) )
				{
					String LibVersion = lines.get(nLine).substring( libPrefix.length() );

					if( LibVersion.equals( version ) )
					{
						bNeedReLink = false;
					}

					lineForLibrary = nLine;
					break;
				}
			}
		}
		
		ReLinkerInstance relinker = ReLinker.recursively();

		if( bNeedReLink == true )
		{
			// force() is set before any loadLibrary call, so it applies to every file in this
			// group.
			relinker.force();
		}
		for( String lib : fileNames )
		{
			relinker.loadLibrary( context, lib );
		}
		
		// The cache is written only after all loadLibrary calls have returned, so an exception
		// while loading leaves the old entry and the next run forces again.
		if( bNeedReLink == true ) {
			if( lineForLibrary < 0 ) {
				lineForLibrary = lines.size();
				lines.add("");
			}
			
			lines.set( lineForLibrary, libraryName + ":" + version );

			writeLinesToStream( new FileOutputStream( cacheFile ), lines );
		}
		
	}
	
	private static List<String> readNonEmptyLinesFromStream( InputStream stream ) throws IOException
	{
		BufferedReader reader = new BufferedReader( new InputStreamReader( stream ) );
		List<String> lines = new ArrayList<String>();
		// Blank lines are dropped, so the returned list holds only the non-blank lines.
		while( reader.ready() )
		{
			String line = reader.readLine();
			if( line.trim().isEmpty() == false )
			{
				lines.add( line );
			}
		}
		reader.close();
		
		return lines;
	}
	
	@Keep
	public static void PerformReLink( Context context, String libraryName ) throws IOException, PackageManager.NameNotFoundException
	{
		String[] array = null;
		{
			// The asset "<libraryName>-jni-lib.txt" lists one library file name per non-blank
			// line, and they are loaded in that order.
			List<String> libLines = readNonEmptyLinesFromStream( context.getAssets().open(libraryName+"-jni-lib.txt") );
			array = new String[libLines.size()];
			array = libLines.toArray( array );
		}
		
		PerformReLink( context, libraryName, array );
	}
	
	private static void writeLinesToStream( OutputStream os, List<String> lines ) throws IOException {
		BufferedWriter writer = new BufferedWriter( new OutputStreamWriter(os) );

		// Every line, the last included, is followed by the platform line separator.
		for( int nLine = 0; nLine < lines.size(); ++nLine )
		{
			writer.write( lines.get( nLine) );
			writer.newLine();
		}
		writer.close();
	}
}
