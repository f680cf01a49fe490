// Stand-in for the relinker's loader instance under its shipped name (ReLinkerInstance in
// com.getkeepsafe.relinker): hands on to the served ReLinker 1.4.5.
package d.d.a;

import android.content.Context;

import com.getkeepsafe.relinker.ReLinkerInstance;

public class d_2 {

	private final ReLinkerInstance mInstance;

	d_2( ReLinkerInstance instance )
	{
		mInstance = instance;
	}

	/**
	 * Forces a fresh relink: a later load that the system loader cannot do copies the library out
	 * of the APK again even if a copy from an earlier run is there.
	 */
	public d_2 a()
	{
		mInstance.force();
		return this;
	}

	/**
	 * Loads the library (name without "lib" and ".so"), relinking it from the APK if the system
	 * loader fails. Throws if it cannot be loaded.
	 */
	public void a( Context context, String library )
	{
		mInstance.loadLibrary( context, library );
	}
}
