package com.welletec.fatappframework.util;

import java.util.Collection;
import java.util.HashMap;

/**
 * Gives each stored object a non-zero int handle, so 0 can mean "no handle". Handles count up
 * from 1 and a released handle is not given out again until the count wraps around, so a stale
 * handle finds nothing rather than a newer object. Not synchronized: callers hold their own lock.
 */
public class HandleMap<T> {

	private final HashMap<Integer, T> mMap = new HashMap<>() ;
	private int mLastHandle = 0 ;

	public int assign_handle( T value )
	{
		do {
			mLastHandle++ ;
		} while( mLastHandle == 0 || mMap.containsKey( mLastHandle ) ) ;

		mMap.put( mLastHandle , value ) ;
		return mLastHandle ;
	}

	/**
	 * Null for an unknown or released handle.
	 */
	public T get( int handle )
	{
		return mMap.get( handle ) ;
	}

	public void release_handle( int handle )
	{
		mMap.remove( handle ) ;
	}

	public Collection<T> values()
	{
		return mMap.values() ;
	}
}
